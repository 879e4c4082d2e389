// Stand-in for the host platform: a date field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field {
    @Override
    protected String getStoreType() {
        return "date";
    }
}
