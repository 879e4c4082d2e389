/*
 * Writes the header fields that come straight from the task and the bill rather than from template
 * rules. These are the source bill entity, the bill id as a long, the bill number read from the
 * first row, the template id, and the book's organization, book and selected period. The bill
 * number is looked up first through the property map and then on the row itself. That way it is
 * found whether or not the field was among the selected variables.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Fills the header fields that do not depend on template settings: the source bill, its id and
 * number, the template, and the accounting organization, book and period of the task.
 */
public class VchConstSetHandle extends SetHeaderValueHandle {

    /**
     * The names are tried in this order and the first non-null value wins. So a row that has both
     * fields uses billno.
     */
    private static final String[] BILL_NO_FIELDS = {"billno", "number"};

    public VchConstSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        voucherHeader.setSourceBill(taskContext.getSourceBill().getEntityNumber());
        // A null id or one that does not parse as a number becomes 0, so the header is still
        // filled.
        voucherHeader.setSourceBillId(toLong(billContext.getSrcBillId()));
        voucherHeader.setSourceBillNo(readBillNo(fldProperties, sourceRow));
        voucherHeader.setTemplateId(taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId());
        // The book info is read with no null check, unlike the template. A task must carry a book
        // for this handle.
        AcctBookInfo book = taskContext.getBookInfo();
        voucherHeader.setOrgId(book.getAcctOrgId());
        voucherHeader.setBookId(book.getBookId());
        voucherHeader.setPeriodId(book.getSelectPeriodId());
    }

    /**
     * The bill number of the first row: its "billno", or "number" for base data and external data.
     */
    private static String readBillNo(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        if (sourceRow == null) {
            return "";
        }
        for (String field : BILL_NO_FIELDS) {
            DynamicProperty property = fldProperties == null ? null : fldProperties.get(field);
            // A property from the map is read fast. Otherwise the row's own property is used if
            // the row has one. A field found in neither gives null, and the next name is tried.
            Object value = property != null ? property.getValueFast(sourceRow)
                    : sourceRow.containsProperty(field) ? sourceRow.get(field) : null;
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    /**
     * Examples: a Long 1001 gives 1001, the text " 1001 " gives 1001 after trimming, and "abc" or
     * null gives 0.
     */
    private static Long toLong(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
