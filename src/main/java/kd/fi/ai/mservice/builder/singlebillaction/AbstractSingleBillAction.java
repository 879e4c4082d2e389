/*
 * Base class for one step of the per-bill voucher build. The constructor captures task-level
 * context and results. Each call to Do binds the current bill's context and result, then runs the
 * subclass's DoAction unless an earlier step has flagged the bill to skip. The reporting and
 * logging helpers read these per-bill fields, so they are only meaningful while a DoAction call is
 * running.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 凭证生成器单个动作基类，加载构建过程中的上下文和结果，以及相关的工具方法
 *
 */
public abstract class AbstractSingleBillAction {
    /**
     * The build-level context, taken from the task context, supplies the reporter and logger used
     * by the helpers below.
     */
    protected IBuildVchContext context;
    protected ISingleTaskContext taskContext;
    /**
     * Set only by Do, so it stays null until the first bill is processed.
     */
    protected ISingleBillContext billContext;
    protected SingleTaskResult taskResult;
    protected SingleBillResult billResult;

    public AbstractSingleBillAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        this.context = taskContext.getBuildVchContext();
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * 执行单个动作
     */
    public void Do(ISingleBillContext billContext, SingleBillResult billResult) {
        // Each call rebinds both per-bill fields, replacing whatever the previous bill left
        // behind.
        this.billContext = billContext;
        this.billResult = billResult;
        // Earlier steps, such as VchDateSetHandle when a date is missing, set this flag to stop
        // all further actions for the bill.
        if (!this.billResult.isSkipBuildBizVch()) {
            DoAction();
        }
    }

    /**
     * Does nothing by default; subclasses put their per-bill work here.
     */
    protected void DoAction() {

    }

    /**
     * Finds the bill number from the first row of the bill result, then sends a report entry that
     * carries the book, source bill, template id and build type.
     */
    protected void WriteReportDetail(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
        String billNo = "";
        String entity = taskContext.getSourceBill().getEntityNumber();
        // Gives the field name that holds this entity's bill number; a null name leaves the bill
        // number empty.
        String billNoFormBill = DapBuildVoucherCommonUtil.getBillNoFormBill(entity);
        //对于事件来说，单据的源单ID是事件单据
        if("ai_event".equals(entity)){
            Object srcBillId = billContext.getSrcBillId();
            if(srcBillId!=null){
                String name = taskContext.getSrcEntityType().getName();
                if(StringUtils.isNotBlank(name)){
                    // The selected entity under this name must exist, because its properties are
                    // read without a null check.
                    SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(name);
                    Map<String, DynamicProperty> fldProperties = selectedEntity.getFldProperties();
                    DynamicProperty prop = fldProperties.get("number");
                    if(prop!=null){
                        billNo = (String)prop.getValueFast(billResult.getFirstRow());
                    }
                }
            }
        }else{
            // The bill number stays an empty string when no bill-number field is known or there is
            // no task result.
            if (billNoFormBill != null  && billResult.getTaskResult() != null) {
                SelectedSourceEntity selectedEntity = billResult.getTaskResult().getSelectedEntities().get(entity);
                Map<String, DynamicProperty> fldProperties = selectedEntity.getFldProperties();
                DynamicProperty prop = fldProperties.get(billNoFormBill);
                if(prop!=null){
                    billNo = (String)prop.getValueFast(billResult.getFirstRow());
                }
            }
        }
        // The build voucher type is sent as the text of its value, or "0" when the book has none.
        String buildVoucherType = taskContext.getBookInfo().getBuildVoucherType()!= null ? taskContext.getBookInfo().getBuildVoucherType().getValue() + "" : "0";
        // When there is no template, a null template id is reported.
        context.getReporter().AddErrorReport(
                taskContext.getBookInfo(),
                taskContext.getSourceBill(),
                billContext.getSrcBillId(),
                billNo,
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                checkItem,
                errLevel,
                message,
                taskContext.getBuildType(),
                buildVoucherType);
    }

    protected void WriteInfoLog(String message) {
        // 暂不使用
    }

    /**
     * Calls billContext.getSrcBillId().toString(), so the source bill id must be non-null whenever
     * a warning is logged.
     */
    protected void WriteWarnLog(String message) {
        context.getLogger().warn(
                taskContext.getTaskId(),
                taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(),
                taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(), message);
    }

    protected void WriteErrorLog(String message) {
        context.getLogger().error(
                taskContext.getTaskId(),
                taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(),
                taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(), message);
    }

    /**
     * Same identifiers as the message overload, but passes the throwable itself to the logger.
     */
    protected void WriteErrorLog(Throwable exp) {
        context.getLogger().error(
                taskContext.getTaskId(),
                taskContext.getBookInfo().getBookId(),
                taskContext.getSourceBill().getEntityNumber(),
                taskContext.getTemplateName(),
                billContext.getSrcBillId().toString(),
                exp);
    }
}
