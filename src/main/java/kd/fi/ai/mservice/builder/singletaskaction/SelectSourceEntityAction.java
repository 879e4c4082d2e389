package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.CustFieldMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 根据编译好的凭证模板确定要读取的源单实体和字段：单据头（凭证头取数）一个实体，
 * 各模板分录按其取数实体（单据头、分录、子分录，或关联单据的实体）各一个实体，
 * 并为每个实体构建查询字段串。凭证头的字段在每个同单据的实体行上都能读取，因此也加入这些实体的查询。
 */
public class SelectSourceEntityAction extends AbstractSingleTaskAction {

    private static final Log log = LogFactory.getLog(SelectSourceEntityAction.class);

    /**
     * 会计事件实体，单据编号取 number 字段
     */
    private static final String ENTITY_EVENT = "ai_event";

    public SelectSourceEntityAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始确定需要读取的源单实体和字段", "SelectSourceEntityAction_0", "fi-ai-mservice"));
        Map<String, SelectedSourceEntity> selectedEntities = taskResult.getSelectedEntities();
        // The map is rebuilt from scratch, so entities left from an earlier run of this step on
        // the same result do not linger.
        selectedEntities.clear();

        MainEntityType mainType = taskContext.getSrcEntityType();
        TplCompiler tplCompiler = taskResult.getTplCompiler();
        VCHTemplate template = tplCompiler.getVchTemplate();

        // The fields the voucher header reads: the template header and the source bill itself
        // (id, number, merge key).
        Map<String, IVariableMode> headerFields = new LinkedHashMap<>(tplCompiler.getSelectedFields());
        // Without a source bill compiler, only the template header's fields decide the header
        // entity.
        if (taskResult.getSourceBillCompiler() != null) {
            headerFields.putAll(taskResult.getSourceBillCompiler().getSelectedFields());
        }

        // The header entity: its rows give the voucher header, one bill at a time. A header field
        // lying in an entry makes the header rows the rows of that entry.
        EntityType headerEntity = mainType;
        // The header entity only moves down. A field in an entry below the current entity moves it
        // to that entry. A field in a sibling entry is ignored because it is not on the path. So
        // with header fields in entries A and then B, the header rows stay the rows of A.
        for (IVariableMode var : headerFields.values()) {
            EntityType fieldEntity = getFieldEntity(var);
            // Fields of other bills, such as related bills, never move the header entity.
            if (fieldEntity != null && getRoot(fieldEntity) == mainType && isOnPath(headerEntity, fieldEntity)) {
                headerEntity = deeper(headerEntity, fieldEntity);
            }
        }
        SelectedSourceEntity mainEntity = new SelectedSourceEntity();
        mainEntity.setEntityType(headerEntity);
        addFields(mainEntity, headerFields);
        // The bill number comes from the bill itself, even when the header rows are entry rows.
        addBillNoField(mainEntity, mainType);
        // Keyed by the bill's name. A template entry whose source entity key equals that name
        // reuses this entity.
        selectedEntities.put(mainType.getName(), mainEntity);

        // One entity for each source entity the template entries read.
        for (TplGroupCompiler groupCompiler : tplCompiler.getTplGroupCompilers()) {
            for (TplEntryCompiler entryCompiler : groupCompiler.getTplEntryCompilers()) {
                // Entries that failed to compile or are not in use read nothing.
                if (entryCompiler.isCompileError() || !entryCompiler.getVchTempEntry().getIsuse()) {
                    continue;
                }
                String entityKey = entryCompiler.getSourceEntityKey(entryCompiler, template);
                EntityType entityType = entryCompiler.getSelectedSourceEntity();
                if (StringUtils.isBlank(entityKey) || entityType == null) {
                    continue;
                }
                // Entries reading the same source entity share one selected entity, and their
                // fields accumulate on it.
                SelectedSourceEntity selectedEntity = selectedEntities.get(entityKey);
                if (selectedEntity == null) {
                    selectedEntity = new SelectedSourceEntity();
                    selectedEntity.setEntityType(entityType);
                    // For an entity of a related bill, this is that bill's number, not the main
                    // bill's.
                    addBillNoField(selectedEntity, getRoot(entityType));
                    selectedEntities.put(entityKey, selectedEntity);
                }
                addFields(selectedEntity, entryCompiler.getSelectedFields());
                // The header values are read on each entry row as well. addFields keeps only those
                // reachable from this entity.
                addFields(selectedEntity, headerFields);
                addCustEntity(selectedEntity, entryCompiler);
            }
        }

        // The select strings are built only after every entry has added its fields, since a later
        // entry may add to an earlier entity.
        for (SelectedSourceEntity selectedEntity : selectedEntities.values()) {
            buildSelectString(selectedEntity);
        }
        if (taskContext.getShowInfo()) {
            for (Map.Entry<String, SelectedSourceEntity> entry : selectedEntities.entrySet()) {
                log.info("--DAP--SelectSourceEntityAction " + entry.getKey() + ": " + entry.getValue().getSelectString());
            }
        }
        String message = ResManager.loadKDString("共需要读取{0}个源单实体", "SelectSourceEntityAction_1", "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, selectedEntities.size()));
    }

    /**
     * Adds the bill fields among the variables that can be read on the rows of the entity: fields
     * of the entity itself or of the entities above it in the same bill. Fields of other entries
     * cannot be read on these rows and are left out.
     */
    private void addFields(SelectedSourceEntity selectedEntity, Map<String, IVariableMode> vars) {
        EntityType entityType = selectedEntity.getEntityType();
        for (Map.Entry<String, IVariableMode> var : vars.entrySet()) {
            // Only bill fields are queried here; custom plug-in fields go through addCustEntity.
            if (!(var.getValue() instanceof SourceBillFieldMode)) {
                continue;
            }
            EntityType fieldEntity = getFieldEntity(var.getValue());
            // Fields without a known entity, of another bill, or of an entry not above this one
            // are skipped.
            if (fieldEntity == null || getRoot(fieldEntity) != getRoot(entityType) || !isAncestorOrSelf(fieldEntity, entityType)) {
                continue;
            }
            selectedEntity.getSelectedFields().put(var.getKey(), (SourceBillFieldMode) var.getValue());
        }
    }

    /**
     * The bill number is always read, since reports and vouchers name the bill by it.
     */
    private void addBillNoField(SelectedSourceEntity selectedEntity, MainEntityType billType) {
        if (billType == null) {
            return;
        }
        // For accounting events, or any template with an event class, the number field is
        // "number". Otherwise it is the bill's configured number field.
        String billNoField = ENTITY_EVENT.equals(taskContext.getSourceBill().getEntityNumber())
                || taskContext.getTemplate().getEventClassId() != 0L ? "number"
                : DapBuildVoucherCommonUtil.getBillNoFormBill(billType.getName());
        // A number field already selected is kept as it is.
        if (StringUtils.isBlank(billNoField) || selectedEntity.getSelectedFields().containsKey(billNoField)) {
            return;
        }
        IDataEntityProperty property = billType.findProperty(billNoField);
        if (property == null) {
            return;
        }
        selectedEntity.getSelectedFields().put(billNoField,
                new SourceBillFieldMode(billNoField, new String[]{billNoField}, property));
    }

    /**
     * Registers the plug-in entity the template entry reads custom fields of, with those fields.
     */
    private void addCustEntity(SelectedSourceEntity selectedEntity, TplEntryCompiler entryCompiler) {
        PlugCustEntity custEntity = entryCompiler.getSelectedCustEntity();
        if (custEntity == null) {
            return;
        }
        // One entry per plug-in entity key. Custom fields of several template entries accumulate
        // on it.
        SelectedCustEntity selectedCustEntity = selectedEntity.getSelectedCustEntities()
                .computeIfAbsent(custEntity.getEntityKey(), k -> new SelectedCustEntity(custEntity));
        for (Map.Entry<String, IVariableMode> var : entryCompiler.getSelectedFields().entrySet()) {
            if (var.getValue() instanceof CustFieldMode) {
                selectedCustEntity.getSelectedFields().put(var.getKey(), var.getValue());
            }
        }
    }

    /**
     * Builds the query fields of an entity afresh (see SelectTemplateUtil.buildSelectString); the
     * aliases are recorded so that the row properties can be found after the query.
     */
    private void buildSelectString(SelectedSourceEntity selectedEntity) {
        // Cleared first so that aliases from an earlier build are not kept alongside the new ones.
        selectedEntity.getFldAlias().clear();
        SelectTemplateUtil.buildSelectString(selectedEntity, getRoot(selectedEntity.getEntityType()));
    }

    /**
     * Null for variables that are not bill fields, and for fields whose parent is not an entity
     * type.
     */
    private static EntityType getFieldEntity(IVariableMode var) {
        if (!(var instanceof SourceBillFieldMode)) {
            return null;
        }
        IDataEntityProperty field = ((SourceBillFieldMode) var).getSourceField();
        Object parent = field == null ? null : field.getParent();
        return parent instanceof EntityType ? (EntityType) parent : null;
    }

    /**
     * The bill an entity belongs to.
     */
    private static MainEntityType getRoot(EntityType entityType) {
        EntityType entity = entityType;
        // Null when the parent chain ends without reaching a main entity.
        while (entity != null && !(entity instanceof MainEntityType)) {
            entity = entity.getParent();
        }
        return (MainEntityType) entity;
    }

    /**
     * Whether one of the two entities lies above (or is) the other, so that their fields can be
     * read on one row.
     */
    private static boolean isOnPath(EntityType first, EntityType second) {
        return isAncestorOrSelf(first, second) || isAncestorOrSelf(second, first);
    }

    private static boolean isAncestorOrSelf(EntityType ancestor, EntityType entity) {
        EntityType current = entity;
        while (current != null) {
            // An entity also matches when it is a different object with the same name in the same
            // bill.
            if (current == ancestor || current.getName().equals(ancestor.getName()) && getRoot(current) == getRoot(ancestor)) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * The lower of two entities on one path.
     */
    private static EntityType deeper(EntityType first, EntityType second) {
        // Meaningful only for two entities on one path; otherwise the first is returned.
        return isAncestorOrSelf(first, second) ? second : first;
    }
}
