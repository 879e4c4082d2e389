package kd.fi.ai.mservice.builder.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * Compiles the must-input rules of an external data model (event class): per field, the condition
 * under which the field must have a value (a blank condition: always). The selected fields are the
 * data's number, every ruled field and every field the conditions read.
 */
public class AiEventMustInputCompiler extends AbstractCompiler {

    private static final String NUMBER_FIELD = "number";

    /**
     * May be null; then no conditions are compiled and only the number field is selected.
     */
    private final Map<String, String> fieldFilterMap;

    /**
     * The compiled condition per field.
     */
    private final Map<String, ConditionGetHandle> fieldConditionMap = new LinkedHashMap<>();

    /**
     * @param fieldFilterMap per field of the model, the condition expression of its must-input rule
     */
    public AiEventMustInputCompiler(ISingleTaskContext taskContext, Map<String, String> fieldFilterMap) {
        super(taskContext);
        this.fieldFilterMap = fieldFilterMap;
    }

    @Override
    protected void DoCompolier() {
        super.DoCompolier();
        // Cleared so that a second compile starts afresh.
        fieldConditionMap.clear();
        if (fieldFilterMap == null) {
            return;
        }
        for (Map.Entry<String, String> fieldFilter : fieldFilterMap.entrySet()) {
            // One handle per ruled field, kept in the iteration order of fieldFilterMap; every
            // condition gets the same Boolean.TRUE argument.
            fieldConditionMap.put(fieldFilter.getKey(), new ConditionGetHandle(taskContext, fieldFilter.getValue(), Boolean.TRUE));
        }
    }

    @Override
    protected void DoParseFields() {
        super.DoParseFields();
        // The number is selected even when there are no rules.
        BuildHelper.AddVarsToFldList(selectedFields, new AutoMode<Object>(taskContext, NUMBER_FIELD).getVars());
        for (Map.Entry<String, ConditionGetHandle> fieldCondition : fieldConditionMap.entrySet()) {
            // The ruled field itself is selected, not only what its condition reads, so its own
            // value is on hand when the rule is checked.
            BuildHelper.AddVarsToFldList(selectedFields, new AutoMode<Object>(taskContext, fieldCondition.getKey()).getVars());
            BuildHelper.AddVarsToFldList(selectedFields, fieldCondition.getValue().getVars());
        }
    }

    public Map<String, ConditionGetHandle> getFieldConditionMap() {
        return fieldConditionMap;
    }
}
