// Stand-in for the host platform: a long integer field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class LongField extends Field {
    @Override
    protected String getStoreType() {
        return "long";
    }
}
