package kd.fi.v2.fah.formbuilder.builder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LongField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelDiff;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Creates, updates and deletes the entity and form design of a published external data model
 * through the metadata store.
 * <p>
 * The entity is named and stored after the model ("fah_e_" + model number). The fields of the
 * system and header groups are columns of its header table; each entry group (an entry type group
 * below the top level) becomes an entry with the group's table, nested under its parent entry
 * group when it lies deeper. Every field is stored in the column "f" + field number.
 * <p>
 * Create and update answer a map with "success" (Boolean), "formid" (String, the id of the saved
 * form design) and "message" (String, why it failed).
 */
public final class DynamicFormModelBuilder {

    private static final Log log = LogFactory.getLog(DynamicFormModelBuilder.class);

    private static final String RESULT_SUCCESS = "success";
    private static final String RESULT_FORM_ID = "formid";
    private static final String RESULT_MESSAGE = "message";

    /**
     * Entity the assistant data fields refer to.
     */
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";

    /**
     * Header field with the status of a record: "C" when it passed validation, "F" when it is kept
     * although it failed. Model fields may not use this number.
     */
    private static final String FIELD_BILL_STATUS = "billstatus";

    /**
     * Header field with the version of the record, copied from the imported data.
     */
    private static final String FIELD_VERSION_NUM = "versionnum";

    /**
     * Scale of a decimal field without a scale property, as the model uses for its sample values.
     */
    private static final int DEFAULT_DECIMAL_SCALE = 2;

    /**
     * The tables of the published models are in the "fi" database.
     */
    private static final DBRoute DB_ROUTE = FAHCommonConstant.FI;

    private DynamicFormModelBuilder() {
    }

    /**
     * Creates the entity and form design of the model and registers the entity, which creates its
     * tables.
     *
     * @param config config built with the model's fields
     * @return the result map; "formid" is the id of the new form design
     */
    public static Map<String, Object> createDynamicForm(DynamicFormConfig config) throws InvocationTargetException, IllegalAccessException {
        // A null entity id makes the save create a new entity.
        return saveDynamicForm(config, null);
    }

    /**
     * Replaces the stored entity and form design with the ones built from the config, keeping
     * their ids. The config holds the new version of the model, so the fields and entries the diff
     * deletes are left out, and the modified fields and enlarged text lengths are taken from it.
     * The tables keep their rows; columns and entry tables of deleted fields and groups are not
     * dropped.
     *
     * @param config config built with the model's fields; without a form id, the form design
     *               with the form number is updated
     * @param diff   changes against the published version; null when none are known
     * @return the result map; "formid" is the id of the form design
     */
    public static Map<String, Object> updateDynamicForm(DynamicFormConfig config, DataModelDiff diff) throws InvocationTargetException, IllegalAccessException {
        // A config built for a new form has no form id; looking it up lets the save keep the
        // stored design's id.
        if (config.getFormId() == null) {
            config.setFormId(MetadataDao.getIdByNumber(config.getFormNumber(), MetaCategory.Form));
        }
        if (diff != null) {
            // The diff is only logged; the designs come from the config alone, so nothing the diff
            // lists is applied separately.
            log.info("Update form {} of model {}: {}", config.getFormNumber(), config.getModelId(), describeDiff(diff));
        }
        // The entity shares the form number, so its id is looked up by the same number under the
        // entity category.
        return saveDynamicForm(config, MetadataDao.getIdByNumber(config.getFormNumber(), MetaCategory.Entity));
    }

    /**
     * Deletes the entity and form design and unregisters the entity.
     *
     * @param config      the form's config; with the model's fields, the entry tables are known
     * @param deleteTable whether the header table and the entry tables are dropped too
     */
    public static void deleteBillFormModel(DynamicFormConfig config, boolean deleteTable) {
        // With no config or an empty form number, nothing is deleted and no table is dropped.
        if (config == null || StringUtils.isEmpty(config.getFormNumber())) {
            return;
        }
        // The metadata goes before the tables, so a failing drop leaves the metadata already
        // deleted.
        MetadataDao.delete(config.getFormNumber());
        if (deleteTable) {
            // Deeper entry tables go first and the header table last.
            for (String tableName : getTableNames(config)) {
                // "if exists" makes a table that was never created no error.
                DB.execute(DB_ROUTE, "drop table if exists " + tableName);
            }
        }
    }

    /**
     * Builds the designs from the config and saves them; a null entity id saves a new entity.
     */
    private static Map<String, Object> saveDynamicForm(DynamicFormConfig config, String entityId) {
        DataModelCfg modelCfg = config.getModelCfg();
        // Without fields the designs cannot be built; the failure comes back in the result map,
        // not as an exception.
        if (modelCfg == null) {
            return result(false, null, String.format(ResManager.loadKDString("未加载外部数据模型的字段，无法生成动态表单%s。",
                    "DynamicFormModelBuilder_0", "fi-ai-common"), config.getFormNumber()));
        }
        try {
            EntityMetadata entity = buildEntityMetadata(config, modelCfg);
            // Must run before buildFormMetadata, which copies the entity id into the form.
            entity.setId(entityId);
            FormMetadata form = buildFormMetadata(config, entity);
            String formId = MetadataDao.save(entity, form);
            // Later calls with this config see the saved id.
            config.setFormId(formId);
            return result(true, formId, "");
        } catch (RuntimeException e) {
            log.error("Save form " + config.getFormNumber() + " of model " + config.getModelId() + " failed", e);
            // The message is whatever the exception carries and may be null.
            return result(false, null, e.getMessage());
        }
    }

    private static Map<String, Object> result(boolean success, String formId, String message) {
        // Room for the three result entries.
        Map<String, Object> result = new HashMap<>(4);
        result.put(RESULT_SUCCESS, success);
        result.put(RESULT_FORM_ID, formId);
        result.put(RESULT_MESSAGE, message);
        return result;
    }

    private static EntityMetadata buildEntityMetadata(DynamicFormConfig config, DataModelCfg modelCfg) {
        EntityMetadata entity = new EntityMetadata();
        entity.setKey(config.getFormNumber());
        entity.setName(new LocaleString(config.getFormName()));
        entity.setTableName(config.getTableName());
        entity.setDBRouteKey(DB_ROUTE.getRouteKey());
        entity.setBizAppId(config.getBizAppId());

        // Entries by group long number, so that a deeper entry group finds its parent entry.
        Map<String, EntryEntity> entries = new HashMap<>(8);
        // Sorted so that a parent entry is already in the map when its child groups are built.
        for (DataModelFieldCollection group : getSortedGroups(modelCfg)) {
            List<Field> fields;
            if (isEntryGroup(group)) {
                EntryEntity entry = new EntryEntity();
                // The key is derived from the group number, while the map below is keyed by the
                // full group number.
                entry.setKey(DataModelUtils.getNumber(group.getNumber()));
                entry.setTableName(group.getTableName());
                // Only groups deeper than level 1 look for a parent; a missing parent, or a parent
                // that is not an entry group, puts the entry at the top level.
                EntryEntity parent = group.getGroupLevel() > 1 ? entries.get(DataModelUtils.getParentLongNumber(group.getNumber())) : null;
                if (parent != null) {
                    parent.getEntries().add(entry);
                } else {
                    entity.getEntries().add(entry);
                }
                entries.put(group.getNumber(), entry);
                fields = entry.getFields();
            } else {
                fields = entity.getFields();
            }
            for (DataModelFieldCfg fieldCfg : group) {
                // Null entries are skipped, and so is every field buildField returns null for.
                Field field = fieldCfg == null ? null : buildField(fieldCfg);
                if (field != null) {
                    fields.add(field);
                }
            }
        }

        // Added only when no model field already has this key, compared ignoring case; length 1
        // holds "C" or "F".
        if (!containsField(entity.getFields(), FIELD_BILL_STATUS)) {
            TextField billStatus = new TextField();
            billStatus.setKey(FIELD_BILL_STATUS);
            billStatus.setName(new LocaleString(ResManager.loadKDString("数据状态", "DynamicFormModelBuilder_1", "fi-ai-common")));
            billStatus.setMaxLength(1);
            entity.getFields().add(billStatus);
        }
        // Likewise added only when no model field already has this key.
        if (!containsField(entity.getFields(), FIELD_VERSION_NUM)) {
            IntegerField versionNum = new IntegerField();
            versionNum.setKey(FIELD_VERSION_NUM);
            versionNum.setName(new LocaleString(ResManager.loadKDString("版本号", "DynamicFormModelBuilder_2", "fi-ai-common")));
            entity.getFields().add(versionNum);
        }
        return entity;
    }

    /**
     * The form shows the visible header fields and the entries.
     */
    private static FormMetadata buildFormMetadata(DynamicFormConfig config, EntityMetadata entity) {
        FormMetadata form = new FormMetadata();
        // Null for a new form.
        form.setId(config.getFormId());
        form.setKey(config.getFormNumber());
        form.setName(new LocaleString(config.getFormName()));
        form.setEntityId(entity.getId());
        form.setBizAppId(config.getBizAppId());

        // Collects hidden numbers from every group, entry groups included, but only header fields
        // are checked against it.
        Set<String> hiddenFields = new LinkedHashSet<>();
        DataModelCfg modelCfg = config.getModelCfg();
        for (DataModelFieldCollection group : modelCfg) {
            for (DataModelFieldCfg fieldCfg : group) {
                if (fieldCfg != null && !fieldCfg.isVisible()) {
                    hiddenFields.add(fieldCfg.getNumber());
                }
            }
        }
        for (Field field : entity.getFields()) {
            // Compared case-sensitively, unlike containsField; the status and version fields are
            // shown unless a hidden model field has the same number.
            if (!hiddenFields.contains(field.getKey())) {
                form.getItems().add(field.getKey());
            }
        }
        for (EntryEntity entry : entity.getEntries()) {
            // Only top-level entries are listed; nested entries are reached through their parents.
            form.getItems().add(entry.getKey());
        }
        return form;
    }

    /**
     * The field design of a model field; null for a field without number or data type, and for
     * entry type fields, which are groups rather than values.
     */
    private static Field buildField(DataModelFieldCfg fieldCfg) {
        DataValueTypeEnum dataType = fieldCfg.getDataType();
        if (dataType == null || dataType == DataValueTypeEnum.Entry || StringUtils.isEmpty(fieldCfg.getNumber())) {
            return null;
        }
        Field field;
        switch (dataType) {
            case BaseProp:
                BasedataField basedataField = new BasedataField();
                // The referenced base entity is taken as configured, with no check here.
                basedataField.setBaseEntityId(fieldCfg.getRefBaseProp());
                field = basedataField;
                break;
            case AssistProp:
                BasedataField assistantField = new BasedataField();
                assistantField.setBaseEntityId(ASSISTANT_DATA_ENTITY);
                field = assistantField;
                break;
            default:
                field = buildValueField(fieldCfg, DataValueTypeEnum.convertToCommonDataType(dataType));
                break;
        }
        if (fieldCfg.getId() != null) {
            // A field without an id is left for the save to assign one.
            field.setId(String.valueOf(fieldCfg.getId()));
        }
        field.setKey(fieldCfg.getNumber());
        field.setName(new LocaleString(fieldCfg.getName()));
        // Column name from the field's db number, e.g. number 12 gives column "f12".
        field.setFieldName("f" + fieldCfg.getDbFieldNum());
        // A field with a required condition is checked when the data is saved, not by the entity.
        field.setMustInput(fieldCfg.isRequired() && StringUtils.isEmpty(fieldCfg.getRequiredCondition()));
        return field;
    }

    /**
     * The field design for a plain value of the given type; text for anything else.
     */
    private static Field buildValueField(DataModelFieldCfg fieldCfg, ObjectConverterFactory.CommonDataTypeEnums valueType) {
        switch (valueType) {
            case Date:
            case Timestamp:
                return new DateField();
            case Boolean:
                return new CheckBoxField();
            case BigDecimal:
                DecimalField decimalField = new DecimalField();
                // A scale property that is missing gives DEFAULT_DECIMAL_SCALE, i.e. 2 digits.
                decimalField.setScale(ObjectConverterFactory.getInteger(getPropValue(fieldCfg, FieldPropEnum.SCALE), DEFAULT_DECIMAL_SCALE));
                return decimalField;
            case Byte:
            case Short:
            case Integer:
                return new IntegerField();
            case Long:
                return new LongField();
            default:
                TextField textField = new TextField();
                Integer maxLength = ObjectConverterFactory.getInteger(getPropValue(fieldCfg, FieldPropEnum.MAXLENGTH));
                // Without a max length property the TextField keeps its own default length.
                if (maxLength != null) {
                    textField.setMaxLength(maxLength);
                }
                Object defValue = getPropValue(fieldCfg, FieldPropEnum.DEFVALUE);
                // An empty default value sets nothing; any other value is stored as its
                // String.valueOf text.
                if (!StringUtils.isEmpty(defValue)) {
                    textField.setDefValue(String.valueOf(defValue));
                }
                return textField;
        }
    }

    private static Object getPropValue(DataModelFieldCfg fieldCfg, FieldPropEnum prop) {
        // Props are keyed by prop number; a missing prop gives null.
        DataModelFieldPropCfg propCfg = fieldCfg.getProps().get(prop.getNumber());
        return propCfg == null ? null : propCfg.valueByType();
    }

    private static boolean containsField(List<Field> fields, String key) {
        for (Field field : fields) {
            // The constant key is on the left, so a field with a null key raises no error.
            if (key.equalsIgnoreCase(field.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups with entries (entry type below the top level) have their own table.
     */
    private static boolean isEntryGroup(DataModelFieldCollection group) {
        // Entry-type groups at level 0 fail this test, so their fields go to the header.
        return DefaultDataFieldGroupEnum.ENTRY == group.getGroupType() && group.getGroupLevel() >= 1;
    }

    /**
     * Groups by level and then by sequence, so that a parent group comes before its children.
     */
    private static List<DataModelFieldCollection> getSortedGroups(DataModelCfg modelCfg) {
        List<DataModelFieldCollection> groups = new ArrayList<>();
        for (DataModelFieldCollection group : modelCfg) {
            if (group != null) {
                groups.add(group);
            }
        }
        // Level first puts parents before children; List.sort is stable, so groups with equal
        // level and sequence keep their iteration order.
        groups.sort(Comparator.comparingInt(DataModelFieldCollection::getGroupLevel)
                .thenComparingInt(DataModelFieldCollection::getGroupSeq));
        return groups;
    }

    /**
     * Tables of the form: the entry tables, deepest first, then the header table.
     */
    private static List<String> getTableNames(DynamicFormConfig config) {
        List<String> tableNames = new LinkedList<>();
        if (config.getModelCfg() != null) {
            for (DataModelFieldCollection group : getSortedGroups(config.getModelCfg())) {
                if (isEntryGroup(group) && !StringUtils.isEmpty(group.getTableName())) {
                    // Inserting at the front reverses the sorted order, e.g. level 1 then level 2
                    // gives [level 2, level 1], so children go before parents.
                    tableNames.add(0, group.getTableName());
                }
            }
        }
        if (!StringUtils.isEmpty(config.getTableName())) {
            // The header table is added last, after every entry table.
            tableNames.add(config.getTableName());
        }
        return tableNames;
    }

    /**
     * Short text of a diff for the log: the deleted groups and fields, the modified fields and the
     * text fields whose max length grew.
     */
    private static String describeDiff(DataModelDiff diff) {
        List<String> deleted = new LinkedList<>();
        if (diff.getDeletedCfgs() != null) {
            for (DataModelFieldCollection group : diff.getDeletedCfgs()) {
                // A deleted group with no fields is logged as the whole group; otherwise each of
                // its fields is listed as group.field.
                if (group.isEmpty()) {
                    deleted.add(group.getNumber());
                } else {
                    for (DataModelFieldCfg fieldCfg : group) {
                        deleted.add(group.getNumber() + "." + fieldCfg.getNumber());
                    }
                }
            }
        }
        List<String> modified = new LinkedList<>();
        if (diff.getModifiedCfgs() != null) {
            for (DataModelFieldCollection group : diff.getModifiedCfgs()) {
                for (DataModelFieldCfg fieldCfg : group) {
                    modified.add(group.getNumber() + "." + fieldCfg.getNumber());
                }
            }
        }
        return "deleted=" + deleted + ", modified=" + modified + ", maxLengthEnlarged=" + diff.getMaxLengthUpdateNumber();
    }
}
