package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One factor of a main cash-flow item mapping: the factor and where its value comes from, a bill
 * field (isField) or an expression.
 */
@DataEntityTypeAttribute(name = "VchMainDataMapping")
public class VchMainDataMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String factorkey;

    private String factorsource;

    /**
     * Selects which source is read: true reads factorsource, false reads expkey. The default false
     * means an unset flag reads expkey. Both values may be stored, but only one is used.
     */
    private boolean field;

    private String expkey;

    @SimplePropertyAttribute(name = "Factorkey")
    public String getFactorkey() {
        return factorkey;
    }

    public void setFactorkey(String factorkey) {
        this.factorkey = factorkey;
    }

    /**
     * The bill field giving the factor value, read when isField is true.
     */
    @SimplePropertyAttribute(name = "Factorsource")
    public String getFactorsource() {
        return factorsource;
    }

    public void setFactorsource(String factorsource) {
        this.factorsource = factorsource;
    }

    @SimplePropertyAttribute(name = "Field")
    public boolean isField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    /**
     * The expression giving the factor value, read when isField is false.
     */
    @SimplePropertyAttribute(name = "Expkey")
    public String getExpkey() {
        return expkey;
    }

    public void setExpkey(String expkey) {
        this.expkey = expkey;
    }
}
