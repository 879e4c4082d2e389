/*
 * Checks that external event data supplies the fields that the event class's mapping rules mark as
 * required. The constructor compiles the field filter rules against a simulated voucher-building
 * context whose template is flagged as an event template. The compiler then supplies the fields to
 * query and a condition for each required field. doMustInputValidation loads the given events'
 * rows with only those fields, evaluates every condition per row, and checks the value of each
 * field whose condition holds. Failures go to a callback with the row's number plus the failing
 * field's key and display name.
 */
package kd.fi.ai.validate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.event.AiEventData;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.mservice.builder.compiler.AiEventMustInputCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.util.AiEventMetaUtil;

/**
 * 外部数据映射源字段必录校验类
 *
 */
public class AiEventClassMustInputValidator {

    private List<AiEventData> eventData;
    private Long eventClassPK;
    private MainEntityType eventType;
    private AiEventMustInputCompiler compiler;
    private Map<String, String> numberAndName;

    /**
     * numberAndName maps a field key to the display name passed to the callback; eventData limits
     * which events are loaded.
     */
    public AiEventClassMustInputValidator(Map<String, String> fieldFilterMap, Long eventClassPK, List<AiEventData> eventData, Map<String, String> numberAndName) {
        this.eventData = eventData;
        this.numberAndName = numberAndName;
        this.eventClassPK = eventClassPK;
        eventType = AiEventMetaUtil.getEntityType(eventClassPK);
        ISingleTaskContext simulateTaskContext = new SingleTaskContext();
        VCHTemplate simulateTemplate = new VCHTemplate();
        simulateTemplate.setEvent(true);
        simulateTemplate.setEventClassId(eventClassPK);
        simulateTaskContext.setTemplate(simulateTemplate);
        simulateTaskContext.setSrcEntityType(eventType);
        simulateTaskContext.setBuildVchContext(new BuildVchContext());
        compiler = new AiEventMustInputCompiler(simulateTaskContext, fieldFilterMap);
        // Compiling here makes getSelectedFields and getFieldConditionMap ready before any
        // validation call.
        compiler.Compolier();
    }

    /**
     * The one-argument overload stops at the first failing row, so the returned map holds at most
     * one entry. That entry is keyed by the row's number, with a message naming the field key and
     * name.
     */
    public Map<String, String> validateMustInput() {
        Map<String, String> validateResult = new HashMap<>(16);
        doMustInputValidation((extDataNum, checkResult) -> validateResult.put(extDataNum, String.format(ResManager.loadKDString("字段%1$s和字段%2$s为必录字段，请检查必录的数据是否录入或录入的数据是否合法", "AiEventClassMustInputValidator_1", "fi-ai-opplugin", new Object[0]), checkResult[0], checkResult[1])));
        return validateResult;
    }

    public boolean doMustInputValidation(BiConsumer<String, String[]> consumer, boolean continueOnValidationFailed) {
        SelectedSourceEntity selectedSourceEntity = buildSelectedSourceEntity(eventType, compiler.getSelectedFields());
        DynamicObjectCollection rows;
        // The rows are copied into a plain collection inside try, so they stay readable after the
        // DataSet is closed.
        try (DataSet dataSet = DataSourceFactory.getDataSource().getEventData(eventClassPK, selectedSourceEntity.getSelectString(), eventData)) {
            rows = ORM.create().toPlainDynamicObjectCollection(dataSet);
        }
        boolean validateResult = true;
        if (rows != null && rows.size() > 0) {
            DynamicObjectType dType = rows.getDynamicObjectType();
            // Binds each field key to the property of its alias column (for example "f1") in the
            // result type, so later lookups by field key read the right column.
            for (Map.Entry<String, String> fldAliasItem : selectedSourceEntity.getFldAlias().entrySet()) {
                selectedSourceEntity.getFldProperties().put(fldAliasItem.getKey(), dType.getProperty(fldAliasItem.getValue()));
            }
            for (DynamicObject sourceRow : rows) {
                // The callback key is the row's value read through the property registered under
                // "number".
                if (!doFieldMustInputConditionCheck(selectedSourceEntity, sourceRow, (num, name) -> consumer.accept(sourceRow.getString((IDataEntityProperty) selectedSourceEntity.getFldProperties().get("number")), new String[]{num, name}))) {
                    // With continueOnValidationFailed false the method returns at the first
                    // failing row; with true it reports every failing row and returns false at the
                    // end.
                    if (!continueOnValidationFailed) {
                        return false;
                    }
                    if (validateResult) {
                        validateResult = false;
                    }
                }

            }
        }
        return validateResult;
    }

    public boolean doMustInputValidation(BiConsumer<String, String[]> consumer) {
        return doMustInputValidation(consumer, false);
    }

    private boolean doFieldMustInputConditionCheck(SelectedSourceEntity selectedSourceEntity, DynamicObject sourceRow, BiConsumer<String, String> consumer) {
        for (Map.Entry<String, ConditionGetHandle> fieldConditionEntry : compiler.getFieldConditionMap().entrySet()) {
            // A null or false result means the field is not required for this row, so it is not
            // checked.
            Boolean bool = fieldConditionEntry.getValue().GetVchFldValue(selectedSourceEntity.getFldProperties(), sourceRow, null);
            if (bool != null && bool) {
                String field = fieldConditionEntry.getKey();
                DynamicProperty prop = selectedSourceEntity.getFldProperties().get(field);
                Object value = prop.getValueFast(sourceRow);
                // BigDecimal values are only tested for blankness and are not compared with a type
                // default, unlike the last branch.
                if (BigDecimal.class == prop.getPropertyType()) {
                    if (StringUtils.isBlank(value)) {
                        consumer.accept(field, numberAndName.get(field));
                        return false;
                    }

                } else if (Boolean.class == prop.getPropertyType()) {
                    // Boolean fields are never reported as missing.
                    continue;
                } else if (StringUtils.isBlank(value) || value.equals(ObjectConverter.convert(null, prop.getPropertyType(), prop.isEnableNull()))) {
                    consumer.accept(field, numberAndName.get(field));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the select list and the field-to-alias map. The primary key keeps its own name, then
     * each source bill field gets alias f1, f2, … in map order. E.g. key "id" with fields whose
     * vars are a, b, a gives "id,<full name of a> f1,<full name of b> f2". The repeated a is still
     * stored in selected fields but adds no column.
     */
    private static SelectedSourceEntity buildSelectedSourceEntity(EntityType mainEntityType, Map<String, IVariableMode> selectedFields) {
        SelectedSourceEntity result = new SelectedSourceEntity();


        result.setEntityType(mainEntityType);

        // With no entity type only the type is set, and the select string stays unset.
        if (mainEntityType == null) {
            return result;
        }

        List<String> selectFldStrings = new LinkedList<>();
        Map<String, String> fieldAliasMap = result.getFldAlias();
        Map<String, SourceBillFieldMode> selectedFieldsMap = result.getSelectedFields();
        int fldIndex = 0;
        String pkPropName = mainEntityType.getPrimaryKey().getName();
        result.getFldAlias().put(pkPropName, pkPropName);
        selectFldStrings.add(pkPropName);
        fldIndex++;

        for (Map.Entry<String, IVariableMode> fldItem : selectedFields.entrySet()) {
            if (!(fldItem.getValue() instanceof SourceBillFieldMode)) {
                // Fields not read from the source bill add neither a column nor a selected-field
                // entry.
                continue;
            }
            SourceBillFieldMode fldMode = (SourceBillFieldMode) fldItem.getValue();
            selectedFieldsMap.put(fldItem.getKey(), fldMode);
            String fieldVar = fldMode.getVar();
            if (fieldAliasMap.containsKey(fieldVar)) {
                continue;
            }
            fieldAliasMap.put(fieldVar, "f" + fldIndex);
            selectFldStrings.add(fldMode.getFullPropName() + " " + "f" + fldIndex);
            fldIndex++;
        }
        String selectString = StringUtils.join(selectFldStrings.toArray(new Object[fldIndex]), ",");
        result.setSelectString(selectString);
        return result;
    }

}
