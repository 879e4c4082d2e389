package kd.fi.v2.fah.models.dynamic;

/**
 * A base data reference. Its own slot holds the number as given in the data and is never stored;
 * the id is kept by the companion reference id property, which owns the column.
 */
public class SimpleBasedataProp extends SimpleDynamicProperty {
    private SimpleDynamicProperty refIdProp;

    public SimpleBasedataProp(String name, SimpleDynamicProperty refIdProp) {
        // No alias, so the property is dbIgnore and its String number is never written; the flag
        // marks it as base data.
        super(name, null, String.class);
        this.refIdProp = refIdProp;
        setConfigFlag(BaseConfigFlag.IsBaseData, true);
    }

    public SimpleDynamicProperty getRefIdProp() {
        return refIdProp;
    }

    void setRefIdProp(SimpleDynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }
}
