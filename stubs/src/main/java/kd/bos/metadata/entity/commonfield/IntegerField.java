// Stand-in for the host platform: an integer field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {

    @Override
    protected String getStoreType() {
        return "int";
    }
}
