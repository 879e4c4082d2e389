package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * Sets the voucher type chosen by the template's voucher type rules. With no matching rule the type
 * stays 0 (to be defaulted later) and, when the template has rules, a warning is reported.
 */
public class VchTypeSetHandle extends SetHeaderValueHandle {

    public VchTypeSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
            BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Null and 0 both become 0L, so the header never receives a null type id and later code
        // has only one "no type" value to check.
        Long vchTypeId = tplCompiler.getVchTypeGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        if (vchTypeId == null || vchTypeId == 0L) {
            vchTypeId = 0L;
        }
        // Only a template with voucher type rules of which none matched is worth a warning.
        if (vchTypeId == 0L && !tplCompiler.getVchTemplate().getVoucherTypes().getItems().isEmpty()) {
            // The warning does not stop the build; the voucher goes on with type 0.
            writeReportDetail(billContext, billResult, VoucherCheckItem.VoucherType, VoucherErrLevel.Warning,
                    ResManager.loadKDString("未获取到凭证类型，请检查凭证模板上的凭证类型配置。", "VchTypeSetHandle_0", "fi-ai-mservice"));
        }
        // The id is written even when it is 0, so a type set earlier on the header is replaced by
        // 0 when no rule matches.
        voucherHeader.setVchTypeId(vchTypeId);
    }
}
