/*
 * Resolves one value-source property path against the metadata of a named related bill, not the
 * current bill, and keeps the result as the variable mode for that path. The constructor stores
 * reBillName before resolving, because the lookup reads it. setPropName is overridden to do
 * nothing, so the path is resolved only once, by the private method at the end of the constructor.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustField;

public class ReAutoMode <T> extends AutoMode <T> {
    protected String reBillName;
    public ReAutoMode( ISingleTaskContext taskContext,String propName,String reBillName) {
        super(taskContext,propName);
        this.reBillName = reBillName;
        // Must run after reBillName is assigned, since the resolution loads that bill's entity
        // metadata.
        setPropNameForRebill(propName);
    }

    /**
     * Left empty on purpose, so a later property-name change does not re-resolve the path against
     * the wrong entity.
     */
    @Override
    public void setPropName(String propName) {

    }

    private void setPropNameForRebill(String propName) {
        this.propName = propName;
        if (StringUtils.isBlank(propName))
            return;
        // A path such as "customer.name" splits into ["customer", "name"], and only the first
        // segment is looked up below.
        String[] keyItems = StringUtils.split(propName, ".");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.reBillName);
        IDataEntityProperty property = mainEntityType.findProperty(keyItems[0]);
        // When the task's template has a nonzero event class and the path is exactly "number", the
        // property comes from the ai_event metadata instead of the related bill.
        if (this.taskContext.getTemplate() != null && this.taskContext.getTemplate().getEventClassId()!=0L && "number".equals(propName)){
            MainEntityType aiEntityType = MetadataServiceHelper.getDataEntityType("ai_event");
            property = aiEntityType.findProperty(keyItems[0]);
        }
        // Precedence is an entity property first, then a custom field whose key is the first
        // segment, and otherwise an unknown-variable mode, so a path always gets a mode.
        if (property != null) {
            this.var = new SourceBillFieldMode(propName, keyItems, property);
        } else if (this.taskContext.getCustFields().containsKey(keyItems[0])) {
            this.var = new CustFieldMode(propName, keyItems, this.taskContext.getCustFields().get(keyItems[0]));
        } else {
            this.var = new UnknownVariableMode(propName, keyItems);
        }
        // Every resolved mode is appended to vars, as well as being kept as the current var.
        this.vars.add(this.var);
    }
}
