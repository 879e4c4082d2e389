// Stand-in for the host platform: a text field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    protected String defValue;
    protected int maxLength;

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    protected String getStoreType() {
        return "text";
    }
}
