package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;

/**
 * 创建当前源单的生成凭证插件代理，后续动作（如构建取数条件）通过它触发插件事件
 */
public class CreatePluginAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始创建源单的生成凭证插件", "CreatePluginAction_0", "fi-ai-mservice",
                new Object[0]));
        // The plug-in list of the source bill holds the common bill plug-in first, followed by the
        // plug-ins registered for this bill type (see SourceBillHelper).
        BuildVchPlugProxy plugProxy = new BuildVchPlugProxy(templateContext.getSourceBill().getPluginDefines());
        // Later actions take the proxy from the template context, so this step must run before
        // them.
        templateContext.setPlugProxy(plugProxy);
    }
}
