/*
 * Writes error reports for voucher generation outside a build task, using a fresh BuildVchReporter
 * saved on the "gl" route. One form takes bills of one entity and records the same error message
 * for each; the other takes ReportData holders that carry their own book, bill, template, check
 * item, level and message. Because BeginTask is never called, headers have no transaction id, and
 * each bill id is stored by its runtime type.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * @Desc 生成凭证报告工具类
 */
public class DapReportUtil {

    /**
     * Plain holder for one error row's inputs, read field by field by the array saveReport.
     */
    public static class ReportData {
        private AcctBookInfo book;
        private SourceBillInfo sourceBill;
        private Object sourceBillId;
        private String sourceBillNo;
        private String vchTemplateID;
        private VoucherCheckItem checkItem;
        private VoucherErrLevel errLevel;
        private String errMessage;

        public AcctBookInfo getBook() {
            return book;
        }

        public void setBook(AcctBookInfo book) {
            this.book = book;
        }

        public SourceBillInfo getSourceBill() {
            return sourceBill;
        }

        public void setSourceBill(SourceBillInfo sourceBill) {
            this.sourceBill = sourceBill;
        }

        public Object getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Object sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public String getSourceBillNo() {
            return sourceBillNo;
        }

        public void setSourceBillNo(String sourceBillNo) {
            this.sourceBillNo = sourceBillNo;
        }

        public String getVchTemplateID() {
            return vchTemplateID;
        }

        public void setVchTemplateID(String vchTemplateID) {
            this.vchTemplateID = vchTemplateID;
        }

        public VoucherCheckItem getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(VoucherCheckItem checkItem) {
            this.checkItem = checkItem;
        }

        public VoucherErrLevel getErrLevel() {
            return errLevel;
        }

        public void setErrLevel(VoucherErrLevel errLevel) {
            this.errLevel = errLevel;
        }

        public String getErrMessage() {
            return errMessage;
        }

        public void setErrMessage(String errMessage) {
            this.errMessage = errMessage;
        }

    }

    public static void saveReport(final String entityKey, final DynamicObject[] billDatas, final String sb, final String buildType, final String buildVoucherType) {
        final IBuildVchReporter reporter = new BuildVchReporter();
        final SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(entityKey);
        for (final DynamicObject billData : billDatas) {
            // A failed bill-number lookup is swallowed and the header keeps an empty bill number.
            String billNumber = "";
            try {
                billNumber = billData.getString(DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey));
            } catch (final Exception exception) {
            }
            // Every bill gets an Error-level row with check item Other and template "0", keyed by
            // its Long id and without an account book.
            reporter.AddErrorReport(null, billInfo, Long.valueOf(billData.getLong("id")), billNumber, "0", VoucherCheckItem.Other, VoucherErrLevel.Error, sb, buildType, buildVoucherType);
        }
        reporter.SaveReoprt("gl");
    }

    public static void saveReport(final ReportData data, final String buildType, final String buildVoucherType) {
        // Wraps the single holder in an array so it follows the same path as a batch.
        saveReport(new ReportData[]{data}, buildType, buildVoucherType);
    }

    public static void saveReport(final ReportData[] datas, final String buildType, final String buildVoucherType) {
        // One reporter for the whole array, so holders with the same source bill id share one
        // header.
        final IBuildVchReporter reporter = new BuildVchReporter();
        for (final ReportData data : datas) {
            reporter.AddErrorReport(data.book, data.sourceBill,
                    data.sourceBillId, data.sourceBillNo, data.vchTemplateID, data.checkItem,
                    data.errLevel, data.errMessage, buildType, buildVoucherType);
        }
        reporter.SaveReoprt("gl");

    }
}
