package kd.fi.ai;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * A common dimension of an account table (there are two, seq 1 and 2): where its values come from
 * and whether it is required and kept in the balances. Items are equal when seq, value source type
 * and value source are equal, so they can key maps.
 */
@DataEntityTypeAttribute(name = "CommonAssistItem")
public class CommonAssistItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Position of the item in the account table: 1 or 2.
     */
    private int seq;

    /**
     * The base data entity of the values or, for value source type "2", the id of the assistant
     * data group.
     */
    private String valuesource;

    private String valuesourcetype;

    private boolean isrequire;

    /**
     * Neither isrequire nor isbalance takes part in equality.
     */
    private boolean isbalance;

    @SimplePropertyAttribute(name = "Seq")
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @SimplePropertyAttribute(name = "Valuesource")
    public String getValuesource() {
        return valuesource;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    @SimplePropertyAttribute(name = "Valuesourcetype")
    public String getValuesourcetype() {
        return valuesourcetype;
    }

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }

    @SimplePropertyAttribute(name = "Isrequire")
    public boolean isIsrequire() {
        return isrequire;
    }

    public void setIsrequire(boolean isrequire) {
        this.isrequire = isrequire;
    }

    @SimplePropertyAttribute(name = "Isbalance")
    public boolean isIsbalance() {
        return isbalance;
    }

    public void setIsbalance(boolean isbalance) {
        this.isbalance = isbalance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommonAssistItem)) {
            return false;
        }
        CommonAssistItem other = (CommonAssistItem) o;
        // Items that differ only in isrequire or isbalance are equal, so as map keys they fall on
        // the same entry. hashCode must use exactly these three fields.
        return seq == other.seq && Objects.equals(valuesourcetype, other.valuesourcetype)
                && Objects.equals(valuesource, other.valuesource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(seq, valuesourcetype, valuesource);
    }
}
