package kd.fi.ai.builder.plugin.events;

import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * Arguments of the event in which voucher build plug-ins check a business voucher before its
 * general-ledger voucher is built. A plug-in that rejects the voucher sets it invalid with a
 * message and the level the message is reported at.
 */
public class ValidateVoucherEventArgs {

    private final BizVoucher bizVoucher;

    /**
     * Starts true; the voucher is rejected only when a plug-in calls setValid(false).
     */
    private boolean valid = true;

    /**
     * Null until a plug-in sets a message.
     */
    private String errorMsg;

    /**
     * Defaults to Error, so a plug-in that rejects a voucher without setting a level has its
     * message reported as an error.
     */
    private VoucherErrLevel errorLevel = VoucherErrLevel.Error;

    public ValidateVoucherEventArgs(BizVoucher bizVoucher) {
        this.bizVoucher = bizVoucher;
    }

    public BizVoucher getBizVoucher() {
        return bizVoucher;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public VoucherErrLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(VoucherErrLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
