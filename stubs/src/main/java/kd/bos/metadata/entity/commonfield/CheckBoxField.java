// Stand-in for the host platform: a check box of an entity design.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
    @Override
    protected String getStoreType() {
        return "boolean";
    }
}
