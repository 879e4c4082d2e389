package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A factor of a dimension mapping and the source bill field that gives its value.
 */
@DataEntityTypeAttribute(name = "VchTplAsstDimFactorSource")
public class VchTplAsstDimFactorSource implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Key of the factor within its dimension mapping.
     */
    private String factorKey;

    private String factorName;

    /**
     * Bill field giving the factor's value; when it is not set, exp gives the value instead.
     */
    private String sourceFieldKey;

    /**
     * "0" when the factor is base data itself; other values stand for assistant data.
     */
    private String dataType;

    /**
     * The expression that gives the factor's value when no source field is set.
     */
    private String exp;

    @SimplePropertyAttribute(name = "FactorKey")
    public String getFactorKey() {
        return factorKey;
    }

    public void setFactorKey(String factorKey) {
        this.factorKey = factorKey;
    }

    @SimplePropertyAttribute(name = "FactorName")
    public String getFactorName() {
        return factorName;
    }

    public void setFactorName(String factorName) {
        this.factorName = factorName;
    }

    @SimplePropertyAttribute(name = "SourceFieldKey")
    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    @SimplePropertyAttribute(name = "DataType")
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @SimplePropertyAttribute(name = "Exp")
    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }
}
