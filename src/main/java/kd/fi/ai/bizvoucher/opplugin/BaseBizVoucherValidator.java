package kd.fi.ai.bizvoucher.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Base of the validators of business vouchers (event-library vouchers). For each voucher the
 * header check and the entry checks run; what the header check writes to the error message and
 * what the entry checks write to the entry message are reported on the voucher, each as one
 * message. Checks may also report a message straight away.
 */
public abstract class BaseBizVoucherValidator extends AbstractValidator {

    private StringBuilder errorMsg;

    private StringBuilder entryMsg;

    /**
     * Prepares the message buffers; subclasses call it from their constructor.
     */
    protected void init() {
        errorMsg = new StringBuilder();
        entryMsg = new StringBuilder();
    }

    /**
     * Checks one voucher and reports what the checks found.
     */
    protected void validateHandle(ExtendedDataEntity dataEntity) {
        // Buffers are created here if a subclass constructor did not call init.
        if (errorMsg == null) {
            init();
        }
        // The buffers are instance fields reused for every voucher, so they are cleared first;
        // otherwise one voucher's problems would be reported again on the next.
        errorMsg.setLength(0);
        entryMsg.setLength(0);
        // The header check runs first, and the entries are checked even when it found a problem.
        baseValidate(dataEntity.getDataEntity());
        entryValidate(dataEntity);
        // Each non-empty buffer becomes exactly one message, header before entries.
        if (errorMsg.length() > 0) {
            addMessage(dataEntity, errorMsg.toString());
        }
        if (entryMsg.length() > 0) {
            addMessage(dataEntity, entryMsg.toString());
        }
    }

    /**
     * Checks the voucher header; problems are appended to {@link #getErrorMsg()}.
     */
    protected abstract void baseValidate(DynamicObject voucher);

    /**
     * Checks the voucher entries; problems are appended to {@link #getEntryMsg()} or reported
     * straight away.
     */
    public abstract void entryValidate(ExtendedDataEntity dataEntity);

    /**
     * Problems of the voucher header found so far.
     */
    protected StringBuilder getErrorMsg() {
        return errorMsg;
    }

    /**
     * Problems of the voucher entries found so far.
     */
    protected StringBuilder getEntryMsg() {
        return entryMsg;
    }
}
