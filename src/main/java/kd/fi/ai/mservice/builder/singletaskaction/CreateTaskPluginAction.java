package kd.fi.ai.mservice.builder.singletaskaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 创建任务的生成凭证插件代理，分录检查等动作通过它触发插件事件
 */
public class CreateTaskPluginAction extends AbstractSingleTaskAction {

    public CreateTaskPluginAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        // The proxy is kept on the task context, not the task result. A source bill with an empty
        // plug-in list still gets a proxy object.
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始创建任务的生成凭证插件", "CreateTaskPluginAction_0", "fi-ai-mservice"));
        // The proxy is not serialized with the context, so every task creates its own from the
        // source bill's plug-in list.
        taskContext.setPlugProxy(new BuildVchPlugProxy(taskContext.getSourceBill().getPluginDefines()));
    }
}
