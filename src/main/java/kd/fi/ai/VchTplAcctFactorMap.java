package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A factor of an account mapping and where the source bill gives its value: a field
 * (SourceFieldKey) or, for an expression, the entity of the value it yields (Expvalentity).
 */
@DataEntityTypeAttribute(name = "VchTplAcctFactorMap")
public class VchTplAcctFactorMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The factor entity id, as listed in the field map entries of the account mapping type.
     */
    private String factor;

    /**
     * Set when the factor value is read from a field of the source bill.
     */
    private String sourceFieldKey;

    /**
     * Names only the entity of the value an expression yields. This class holds no expression
     * text.
     */
    private String expvalentity;

    @SimplePropertyAttribute(name = "Factor")
    public String getFactor() {
        return factor;
    }

    public void setFactor(String factor) {
        this.factor = factor;
    }

    @SimplePropertyAttribute(name = "SourceFieldKey")
    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    @SimplePropertyAttribute(name = "Expvalentity")
    public String getExpvalentity() {
        return expvalentity;
    }

    public void setExpvalentity(String expvalentity) {
        this.expvalentity = expvalentity;
    }
}
