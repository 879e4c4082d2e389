package kd.fi.ai.mservice.builder.compiler;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.DynamicTextGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * Compiles what the task reads of the source bill itself: its id, its number ("billno", or
 * "number" for base data and external data) and its union key, the values of the source bill's
 * union fields joined by '|', by which bills are merged into one general ledger voucher.
 */
public class SourceBillCompiler extends AbstractCompiler {

    private SourceFieldGetHandle<Object> pkGetHandle;

    private SourceFieldGetHandle<String> billNoGetHandle;

    private DynamicTextGetHandle unionKeyGetHandle;

    public SourceBillCompiler(ISingleTaskContext taskContext) {
        super(taskContext);
    }

    @Override
    protected void DoCompolier() {
        super.DoCompolier();
        MainEntityType entityType = taskContext.getSrcEntityType();
        // A missing entity type or primary key falls back to "id".
        String pkName = entityType == null || entityType.getPrimaryKey() == null ? "id" : entityType.getPrimaryKey().getName();
        pkGetHandle = new SourceFieldGetHandle<>(taskContext, pkName, null);
        // && binds tighter than ||, so "number" is used for base data and for any other type
        // without a "billno" property. A null entity type gets "billno".
        String billNoField = entityType instanceof BasedataEntityType || entityType != null && entityType.findProperty("billno") == null
                ? "number" : "billno";
        // The bill number defaults to "", while the primary key above defaults to null.
        billNoGetHandle = new SourceFieldGetHandle<>(taskContext, billNoField, "");
        // buildUnionKeyText may return null, when there are no usable union fields.
        unionKeyGetHandle = new DynamicTextGetHandle(taskContext, buildUnionKeyText(), "");
    }

    @Override
    protected void DoParseFields() {
        super.DoParseFields();
        // Relies on DoCompolier having set all three handles; calling this alone throws on null
        // handles.
        BuildHelper.AddVarsToFldList(selectedFields, pkGetHandle.getVars());
        BuildHelper.AddVarsToFldList(selectedFields, billNoGetHandle.getVars());
        BuildHelper.AddVarsToFldList(selectedFields, unionKeyGetHandle.getVars());
    }

    /**
     * "{f1}|{f2}" for the union fields "f1,f2"; null (an empty key) without union fields.
     */
    private String buildUnionKeyText() {
        String unionFields = taskContext.getSourceBill() == null ? null : taskContext.getSourceBill().getUnionFields();
        if (StringUtils.isBlank(unionFields)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Blank pieces are skipped, names are trimmed, and '|' goes only between kept fields: "
        // billno, ,org " gives "{billno}|{org}".
        for (String field : unionFields.split(",")) {
            if (StringUtils.isBlank(field)) {
                continue;
            }
            if (text.length() > 0) {
                text.append('|');
            }
            text.append('{').append(field.trim()).append('}');
        }
        // A list made only of blanks, such as " , ", gives null, the same as no union fields.
        return text.length() == 0 ? null : text.toString();
    }

    public SourceFieldGetHandle<Object> getPkGetHandle() {
        return pkGetHandle;
    }

    public SourceFieldGetHandle<String> getBillNoGetHandle() {
        return billNoGetHandle;
    }

    public DynamicTextGetHandle getUnionKeyGetHandle() {
        return unionKeyGetHandle;
    }
}
