/*
 * Clears the custom entity and custom field maps of the task context, lets the plug-in proxy fill
 * them, then drops each field whose entity key names a custom entity the plug-ins did not declare.
 * The two maps live on the task context, so what is left in them after this step is what later
 * steps see, and the final counts are written to the build log.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 收集插件为凭证模板增加的自定义实体和自定义字段。编译模板时，公式中引用的自定义字段按这里登记的字段取值，
 * 因此必须在编译之前执行
 */
public class AddCustFieldsAction extends AbstractSingleTaskAction {

    private static final Log log = LogFactory.getLog(AddCustFieldsAction.class);

    public AddCustFieldsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始加载插件的自定义字段", "AddCustFieldsAction_0", "fi-ai-mservice"));
        // Both maps are emptied first so they hold only what the plug-ins add in this call.
        taskContext.getCustEntities().clear();
        taskContext.getCustFields().clear();
        taskContext.getPlugProxy().FireAddCustFields(taskContext);

        // A custom field belongs either to the source entity (no entity key) or to a custom
        // entity the plug-ins declared; any other field cannot be read and is dropped.
        List<String> unknownFields = new ArrayList<>();
        // Keys are gathered here and removed after the loop, because removing entries from a map
        // while iterating its entry set can break the iteration.
        for (Map.Entry<String, PlugCustField> field : taskContext.getCustFields().entrySet()) {
            String entityKey = field.getValue().getEntityKey();
            // Example: a field with a blank entity key is kept, and so is one whose key "x" is a
            // declared custom entity; if "x" is not declared, the field is dropped.
            if (StringUtils.isNotBlank(entityKey) && !taskContext.getCustEntities().containsKey(entityKey)) {
                unknownFields.add(field.getKey());
            }
        }
        for (String key : unknownFields) {
            taskContext.getCustFields().remove(key);
        }
        if (!unknownFields.isEmpty()) {
            log.warn("--DAP--custom fields of undeclared custom entities are dropped: " + unknownFields);
        }

        String message = ResManager.loadKDString("插件增加了{0}个自定义实体、{1}个自定义字段", "AddCustFieldsAction_1",
                "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, taskContext.getCustEntities().size(),
                taskContext.getCustFields().size()));
    }
}
