/*
 * Only logs the current template's source entity number and bill count and takes no lock; it needs
 * just the template context that Do sets.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开始网络控制。源单的网络互斥由生成凭证入口在调用引擎之前统一申请（BuildVoucherServiceImpl 对待生成单据加互斥锁），
 * 关联单据在任务中按单据加锁（LoadBizVoucherByBillIdAction），因此模板级只记录网控状态，不再重复加锁；
 * 与 BuildBizVoucherAction 中的 BeginNetControl 一致。
 */
public class BeginNetControlAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        // Passing no arguments to loadKDString leaves the placeholders intact for MessageFormat to
        // fill below.
        String message = ResManager.loadKDString("源单 {0} 的网络控制由生成凭证入口统一处理，共 {1} 张单据", "BeginNetControlAction_0",
                "fi-ai-mservice", new Object[0]);
        WriteInfoLog(MessageFormat.format(message, templateContext.getSourceBill().getEntityNumber(),
                templateContext.getSourceBill().getBillIds().size()));
    }
}
