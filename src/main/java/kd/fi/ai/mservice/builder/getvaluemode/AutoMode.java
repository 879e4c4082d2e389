package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Value mode that reads one property path of the source bill ("billno", "entryentity.amount",
 * "customer.number"). The path becomes a single variable: a field of the source bill, a plug-in
 * custom field, or an unknown variable whose value is null.
 *
 * @param <T> type of the value
 */
public class AutoMode<T> implements IGetValueMode<T> {

    protected ISingleTaskContext taskContext;

    protected String propName;

    protected IVariableMode var;

    /**
     * Holds at most one entry, and that entry is the object in var. setPropName clears it first.
     */
    protected List<IVariableMode> vars = new ArrayList<>(1);

    public AutoMode(ISingleTaskContext taskContext, String propName) {
        this.taskContext = taskContext;
        setPropName(propName);
    }

    /**
     * Resolves the path against the task's source entity type; only the first segment picks the
     * property, so "customer.number" is looked up as "customer".
     */
    public void setPropName(String propName) {
        this.propName = propName;
        this.var = null;
        this.vars.clear();
        // With a blank path, var stays null. GetValue then returns null and getVars is empty.
        if (StringUtils.isBlank(propName)) {
            return;
        }
        String[] keyItems = StringUtils.split(propName, ".");
        MainEntityType entityType = taskContext.getSrcEntityType();
        // Without a source entity type, the path can only match a custom field or stay unknown.
        IDataEntityProperty property = entityType == null ? null : entityType.findProperty(keyItems[0]);
        if (property != null) {
            this.var = new SourceBillFieldMode(propName, keyItems, property);
        } else if (taskContext.getCustFields() != null && taskContext.getCustFields().containsKey(keyItems[0])) {
            this.var = new CustFieldMode(propName, keyItems, taskContext.getCustFields().get(keyItems[0]));
        } else {
            this.var = new UnknownVariableMode(propName, keyItems);
        }
        this.vars.add(this.var);
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        if (var == null) {
            return null;
        }
        // The cast converts nothing. A value of another type fails only where the caller assigns
        // it to T.
        return (T) var.GetValue(fldProperties, sourceRow, extRow);
    }
}
