/*
 * Turns a set-value handle's report request into one error-report entry on the build reporter. It
 * fills in the bill number, the template id and the build voucher type from the task and bill
 * contexts, and uses empty or null placeholders where a value is missing. Handles reach it through
 * SetHeaderValueHandle.writeReportDetail.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;

/**
 * Report line of a set-value handle about the bill being built.
 */
final class SetValueReport {

    private SetValueReport() {
    }

    static void write(ISingleTaskContext taskContext, ISingleBillContext billContext, SingleBillResult billResult,
            VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        // With no build context or no reporter there is nowhere to write, so the report is dropped
        // and the build carries on.
        if (taskContext.getBuildVchContext() == null || taskContext.getBuildVchContext().getReporter() == null) {
            return;
        }
        // The bill number is taken from the business voucher already created for the bill. When no
        // voucher exists yet, it becomes an empty string.
        Object billNo = billResult == null || billResult.getNewBizVoucher() == null ? null
                : billResult.getNewBizVoucher().getSourceBillNo();
        // Falls back to "0" when the book or its build voucher type is missing. Otherwise the
        // type's value is passed as text; for example, a value of 2 becomes "2".
        String buildVoucherType = taskContext.getBookInfo() != null && taskContext.getBookInfo().getBuildVoucherType() != null
                ? String.valueOf(taskContext.getBookInfo().getBuildVoucherType().getValue()) : "0";
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                billContext == null ? null : billContext.getSrcBillId(), billNo == null ? "" : billNo.toString(),
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem, errLevel, message,
                taskContext.getBuildType(), buildVoucherType);
    }
}
