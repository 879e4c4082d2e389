// Stand-in for the host platform: writes the voucher-generation report (ai_buildreport) of a run
// that failed with an exception, one failed report per bill.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DapVoucherUtil {

    public static void generateExceptionReport(Exception e, String billType, List<Object> billIds, String message,
            String templateId, Long bookId, Boolean isEventClass, String stack, Date start) {
        java.util.logging.Logger.getLogger(DapVoucherUtil.class.getName()).log(java.util.logging.Level.WARNING, message, e);
        List<DynamicObject> reports = new ArrayList<>();
        for (Object billId : billIds) {
            DynamicObject report = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
            report.set("sourcebill", billType);
            report.set("fsourcebillid", billId instanceof Number ? ((Number) billId).longValue() : 0L);
            report.set("strsourcebillid", String.valueOf(billId));
            report.set("vchtemplate", templateId == null || templateId.isEmpty() ? 0L : Long.parseLong(templateId));
            report.set("book", bookId == null ? 0L : bookId);
            report.set("buildstate", "1");
            report.set("createtime", start == null ? new Date() : start);
            DynamicObject row = report.getDynamicObjectCollection("entryentity").addNew();
            row.set("errlevel", "2");
            row.set("message", message == null ? String.valueOf(e) : message);
            reports.add(report);
        }
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
    }

    public static void generateNewExceptionReport(Exception e, String billType, String message, Long bookId) {
        generateNewExceptionReport(e, billType, message, null, bookId);
    }

    public static void generateNewExceptionReport(Exception e, String billType, String message, String templateId,
            Long bookId) {
        generateExceptionReport(e, billType, Collections.singletonList(""), message, templateId, bookId, false, null,
                null);
    }
}
