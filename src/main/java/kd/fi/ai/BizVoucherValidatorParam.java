package kd.fi.ai;

import java.math.BigDecimal;

/**
 * What the save check of a business voucher gathers over its entries: which kinds of accounts
 * and cash flow items occur, the cash flow totals, and the debit and credit totals.
 */
public class BizVoucherValidatorParam {

    private boolean checkOriAmount;

    private boolean mainCF;

    private boolean suppCF;

    private boolean hashCash;

    private boolean hasPL;

    private boolean notC_NotPL;

    private boolean needDesign;

    private boolean plMainCf;

    private boolean includeBWAccount;

    /**
     * Cash totals: [0] cash account net amount, [1] main cash flow amount, [2] main cash flow
     * amount of the items also checked against the accounts, [3] profit and loss net amount, [4]
     * supplementary cash flow amount.
     */
    private final BigDecimal[] cashAmt = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.ZERO };

    /**
     * Entry totals: [0] debit, [1] credit; [x][0] original currency, [x][1] local currency.
     */
    private final BigDecimal[][] amounts = { { BigDecimal.ZERO, BigDecimal.ZERO },
            { BigDecimal.ZERO, BigDecimal.ZERO } };

    public boolean isCheckOriAmount() {
        return checkOriAmount;
    }

    public void setCheckOriAmount(boolean checkOriAmount) {
        this.checkOriAmount = checkOriAmount;
    }

    public boolean isMainCF() {
        return mainCF;
    }

    public void setMainCF(boolean mainCF) {
        this.mainCF = mainCF;
    }

    public boolean isSuppCF() {
        return suppCF;
    }

    public void setSuppCF(boolean suppCF) {
        this.suppCF = suppCF;
    }

    public boolean isHashCash() {
        return hashCash;
    }

    public void setHashCash(boolean hashCash) {
        this.hashCash = hashCash;
    }

    public boolean isHasPL() {
        return hasPL;
    }

    public void setHasPL(boolean hasPL) {
        this.hasPL = hasPL;
    }

    public boolean isNotC_NotPL() {
        return notC_NotPL;
    }

    public void setNotC_NotPL(boolean notC_NotPL) {
        this.notC_NotPL = notC_NotPL;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isIncludeBWAccount() {
        return includeBWAccount;
    }

    public void setIncludeBWAccount(boolean includeBWAccount) {
        this.includeBWAccount = includeBWAccount;
    }

    /**
     * Returns the array itself. BigDecimal does not change, so a total is updated by storing the
     * sum back, as in cashAmt[1] = cashAmt[1].add(x).
     */
    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    /**
     * Returns the array itself. For example, amounts[0][1] is the local-currency debit total and
     * amounts[1][0] the original-currency credit total.
     */
    public BigDecimal[][] getAmounts() {
        return amounts;
    }
}
