package kd.fi.ai.builder;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.fi.ai.DapTracker;

/**
 * The voucher-generation report: what happened to each source bill, errors and warnings per check,
 * and the vouchers built.
 */
public interface IBuildVchReporter {

    /**
     * Starts the report of a task.
     */
    void BeginTask(ISingleTaskContext taskContext);

    /**
     * Records an error or warning of a source bill.
     */
    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
            String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String errMessage,
            String buildType, String buildvouchertype);

    /**
     * Records an error or warning of a source bill, the text made only when it is kept.
     */
    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
            String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> errMessage,
            String buildType, String buildvouchertype);

    /**
     * Records the vouchers built for a source bill.
     */
    void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
            String vchTemplateID, long bizVoucherId, long glVoucherId, String glVoucherNo, String bizVoucherNo,
            String buildType, String buildvouchertype);

    /**
     * Ends the report of the current task, leaving it for the task that merges the book.
     */
    void FinishTask();

    /**
     * Takes in the reports of the other tasks of the book.
     */
    void MergeTaskReport(List<String> taskIds, Map<Long, DapTracker> trackers);

    /**
     * Saves the report through the given database route.
     */
    void SaveReoprt(String dbRouteKey);
}
