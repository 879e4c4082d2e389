package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * How a voucher template merges the entries of the vouchers it builds: entries with the same
 * account, currency and dimensions are merged; these options loosen that rule.
 */
@DataEntityTypeAttribute(name = "VchTplEntryMergeOption")
public class VchTplEntryMergeOption implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false, so unless it is set, entries whose explanations differ stay separate.
     */
    private boolean mergeDiffExplanation;

    /**
     * Defaults to false, so unless it is set, a debit and a credit entry stay separate even when
     * everything else matches.
     */
    private boolean mergeDebitCredit;

    /**
     * Whether entries whose explanations differ are merged too; the merged entry keeps the first
     * explanation.
     */
    @SimplePropertyAttribute(name = "MergeDiffExplanation")
    public boolean isMergeDiffExplanation() {
        return mergeDiffExplanation;
    }

    public void setMergeDiffExplanation(boolean mergeDiffExplanation) {
        this.mergeDiffExplanation = mergeDiffExplanation;
    }

    /**
     * Whether a debit and a credit entry are merged into one entry on the side of their balance;
     * otherwise only entries of the same direction are merged.
     */
    @SimplePropertyAttribute(name = "MergeDebitCredit")
    public boolean isMergeDebitCredit() {
        return mergeDebitCredit;
    }

    public void setMergeDebitCredit(boolean mergeDebitCredit) {
        this.mergeDebitCredit = mergeDebitCredit;
    }
}
