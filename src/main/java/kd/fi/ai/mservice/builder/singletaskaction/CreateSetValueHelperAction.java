/*
 * Creates the task's value-setting helper from the task context, the task result and the template
 * compiler already stored on the result, then saves the helper on the result for the later steps.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SetValueHelper;

/**
 * 按编译好的凭证模板创建任务的赋值处理器（凭证头和分录各字段的赋值），供逐张单据生成凭证时使用
 */
public class CreateSetValueHelperAction extends AbstractSingleTaskAction {

    public CreateSetValueHelperAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始创建凭证赋值处理器", "CreateSetValueHelperAction_0", "fi-ai-mservice"));
        // The template compiler must already be on the task result when this step runs, because it
        // is passed straight into the helper.
        taskResult.setSetValueHelper(new SetValueHelper(taskContext, taskResult, taskResult.getTplCompiler()));
    }
}
