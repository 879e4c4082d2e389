// Stand-in for the host platform: a decimal field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
    protected int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    protected String getStoreType() {
        return "decimal";
    }
}
