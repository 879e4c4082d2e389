package kd.fi.ai.operation;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;

/**
 * Compiles a date setting of a template (the voucher date) so that the date of each bill can be
 * worked out before the bills are split into books and periods: the value handle of the setting,
 * and the source fields it reads with their select string, so the bills can be queried for them.
 */
public class VchDateComplier {

    private final ISingleTaskContext taskContext;

    private final VchExpireDateGetHandle dateGetHandler;

    private final SelectedSourceEntity selectedSourceEntity = new SelectedSourceEntity();

    public VchDateComplier(ISingleTaskContext taskContext, VchExpireDate vchExpireDate) {
        this.taskContext = taskContext;
        this.dateGetHandler = new VchExpireDateGetHandle(taskContext, vchExpireDate);
        // Compiling in the constructor means the handle, the selected fields and the select string
        // are ready as soon as the object exists.
        compile();
    }

    private void compile() {
        // A LinkedHashMap keeps the variables in the order the handle gives them, so the selected
        // fields and the select string follow that order.
        Map<String, IVariableMode> sourceFields = new LinkedHashMap<>();
        BuildHelper.AddVarsToFldList(sourceFields, dateGetHandler.getVars());
        // This stays null when no variable reads a source bill field; the main entity type of the
        // task is then used instead.
        EntityType sourceEntityType = null;
        for (IVariableMode variable : sourceFields.values()) {
            if (variable instanceof SourceBillFieldMode) {
                EntityType fieldEntityType = (EntityType) ((SourceBillFieldMode) variable).getSourceField().getParent();
                // The entity types of all source fields are combined pairwise, so one entity type
                // is chosen for the whole query.
                sourceEntityType = BuildHelper.ComparerEntity(sourceEntityType, fieldEntityType);
            }
        }
        MainEntityType mainEntityType = taskContext.getSrcEntityType();
        selectedSourceEntity.setEntityType(sourceEntityType == null ? mainEntityType : sourceEntityType);
        for (Map.Entry<String, IVariableMode> entry : sourceFields.entrySet()) {
            if (entry.getValue() instanceof SourceBillFieldMode) {
                // Only source bill fields are selected; other variable modes take no part in the
                // query.
                selectedSourceEntity.getSelectedFields().put(entry.getKey(), (SourceBillFieldMode) entry.getValue());
            }
        }
        SelectTemplateUtil.buildSelectString(selectedSourceEntity, mainEntityType);
    }

    /**
     * The fields the date setting reads, with their select string and, once rows are read, their
     * row properties.
     */
    public SelectedSourceEntity getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    /**
     * Maps each selected field to the property of the rows read, found by the field's alias.
     */
    public void buildSourceRowPropsDictory(DynamicObjectType dType) {
        // Clearing first drops properties mapped from an earlier row type.
        selectedSourceEntity.getFldProperties().clear();
        for (Map.Entry<String, String> fldAliasItem : selectedSourceEntity.getFldAlias().entrySet()) {
            DynamicProperty property = dType.getProperty(fldAliasItem.getValue());
            // Aliases with no property in the row type are skipped, so this map can hold fewer
            // entries than the alias map.
            if (property != null) {
                selectedSourceEntity.getFldProperties().put(fldAliasItem.getKey(), property);
            }
        }
        String entryPKAlias = selectedSourceEntity.getFldAlias().get(selectedSourceEntity.getEntryPKPropName());
        // With no alias for the entry key, the entry key property is set to null.
        selectedSourceEntity.setEntryPKProperty(entryPKAlias == null ? null : dType.getProperty(entryPKAlias));
    }

    /**
     * The value handle of the date setting.
     */
    public VchExpireDateGetHandle getDateGetHandler() {
        return dateGetHandler;
    }
}
