// Stand-in for the host platform: an integer field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
    protected int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected String getStoreType() {
        return "int";
    }
}
