/*
 * Builds SimpleDynamicObject instances from external JSON for a data model and reports problems
 * into the shared ExtDataSaveCtx instead of throwing. Each object first gets its configured
 * default values. JSON fields that exist on the object type are then validated and converted using
 * the field config and validator held in the context, and a second pass flags required fields that
 * are still empty. Entry arrays recurse into child rows numbered by "seq". Base and assistant data
 * codes are collected into the context's IDConverterHelper while parsing, so convertBasedata,
 * which resolves them to ids, belongs after parsing.
 */
package kd.fi.v2.fah.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.v2.fah.constant.enums.CreateTypeEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.context.ExtDataSaveCtx;
import kd.fi.v2.fah.converters.ObjectConvertHelper;
import kd.fi.v2.fah.converters.basedata.IDConverterHelper;
import kd.fi.v2.fah.models.dynamic.SimpleBasedataProp;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicCollectionProperty;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicMetadata;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObjectType;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicProperty;
import kd.fi.v2.fah.models.dynamic.SimpleEntityPropertyCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.validator.AbValidator;
import kd.fi.v2.fah.validator.FieldValueValidateHelper;

/**
 * 外部数据对象构造帮助类
 */
public class ExtDataSdoHelper {

    private static final Log logger = LogFactory.getLog(ExtDataSdoHelper.class);

    /**
     * Seq offset for rows parsed from a full JSON document, so rows get seq 1..n.
     */
    private static final int DEFAULT_ENTRY_START_INDEX = 0;

    /**
     * Shared with the caller and read by every method: field configs, validators, the error list,
     * required-condition fields and the code converter.
     */
    private ExtDataSaveCtx extDataSaveCtx;
    /**
     * Only parseWithCheck reads this. In AppendEntries mode an empty required field that has a
     * condition is reported at once instead of being deferred.
     */
    private ExtDataApiTypeEnum apiType = ExtDataApiTypeEnum.ImportData;


    public ExtDataSdoHelper(ExtDataSaveCtx extDataSaveCtx) {
        this.extDataSaveCtx = extDataSaveCtx;
    }

    /**
     * 根据json字符串解析为动态对象
     *
     * @param sdo        动态对象
     * @param jsonString json字符串
     */
    public void parseFromJsonString(SimpleDynamicObject sdo, String jsonString) {
        JSONObject jsonObject = JSON.parseObject(jsonString);

        // Defaults go in before JSON values, so any field present in the JSON overwrites its
        // default. Absent fields keep the default, and the missing-required pass then sees them as
        // non-null.
        this.setDefaultValue(sdo);

        this.parseWithCheck(sdo, jsonObject);

    }

    /**
     * Two passes. The first handles fields present in the JSON; the second handles configured
     * fields that the JSON and the defaults both left null.
     */
    private void parseWithCheck(SimpleDynamicObject sdo, JSONObject jsonObject) {
        Map<String, Tuple<DataModelFieldCfg, AbValidator>> fieldCfgAndValidatorsMap = this.extDataSaveCtx.getFieldCfgAndValidatorsMap();

        SimpleEntityPropertyCollection props = sdo.getDynamicObjectType().getProps();

        /**
         * 没有配置的字段,不需要检查，此处记录获取的字段，方便后期填充未获取的必填字段到错误信息，触发填补默认值问题
         */
        final Set<String> fieldInJsonSet = new HashSet<>(props.size());

        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            String fieldNum = entry.getKey();
            Object fieldValue = entry.getValue();

            // JSON keys with no matching property are dropped silently.
            SimpleDynamicProperty prop = props.get(fieldNum);

            //对象不存在该字段
            if (null == prop) {
                continue;

            }
            //记录已传入的字段，方便后期检查未传入的必填字段
            fieldInJsonSet.add(fieldNum.toLowerCase());

            // Both conditions must hold. A collection property given a non-array value falls into
            // the else branch and is treated like a plain field.
            if (prop instanceof SimpleDynamicCollectionProperty && fieldValue instanceof JSONArray) {

                //分录字段，逐行解析
                SimpleDynamicCollectionProperty propsCollection = (SimpleDynamicCollectionProperty) prop;
                JSONArray fieldValueArray = (JSONArray) fieldValue;

                // The row parent is this object. Nested entry arrays recurse through parse and
                // parseWithCheck.
                SimpleDynamicObject[] entries = this.parseEntry(propsCollection, fieldValueArray, sdo);
                propsCollection.setValueFast(sdo, entries);
            } else {
                // 校验数据
                Tuple<DataModelFieldCfg, AbValidator> dataModelFieldCfgAbValidatorTuple = fieldCfgAndValidatorsMap.get(fieldNum);
                // A field with no config is not written, so any default set earlier stays.
                if(null == dataModelFieldCfgAbValidatorTuple){
                    if(DebugTrace.enable()){
                        logger.info("字段[{}]没有对应配置信息, 模型字段: [{}]", fieldNum, fieldCfgAndValidatorsMap.keySet());
                    }
                    continue;
                }
                DataModelFieldCfg fieldCfg = dataModelFieldCfgAbValidatorTuple.item1;
                if (StringUtils.isEmpty(fieldValue) && fieldCfg.isRequired()) {
                    // 如果有条件校验，则不需要进行精确必录性校验
                    if (!StringUtils.isEmpty(fieldCfg.getRequiredCondition()) && apiType != ExtDataApiTypeEnum.AppendEntries) {
                        // 需要动态校验
                        this.extDataSaveCtx.addRequiredConditionField(fieldNum);
                        continue;
                    }

                    String msg = String.format(ResManager.loadKDString(
                            "字段“%1$s”为空", "ExtDataSdoHelper_0", "fi-ai-common"),
                            fieldNum);
                    // The property keeps whatever setDefaultValue gave it.
                    this.extDataSaveCtx.addErrorMsg(msg, fieldCfg, sdo, fieldValue);
                    continue;
                }
                AbValidator validator = dataModelFieldCfgAbValidatorTuple.item2;

                // If validation fails, null is written, which also clears any default set earlier.
                Object newValue = null;
                if (FieldValueValidateHelper.validate(fieldCfg, validator, fieldValue, sdo)) {
                    // The stored value is converted to the property's type, but collectNum
                    // receives the raw JSON value.
                    newValue = ObjectConvertHelper.convert(prop.getPropertyType(), fieldValue);
                    // 需要收集基础资料编码
                    this.collectNum(fieldCfg, fieldValue);
                }
                prop.setValueFast(sdo, newValue);
            }
        }

        // 检查未传入且无值的必填字段
        for (SimpleDynamicProperty prop : props) {
            final String fieldNum = prop.getName().toLowerCase();
            if (fieldInJsonSet.contains(fieldNum)) {
                continue;
            }

            Object fieldValue = prop.getValueFast(sdo);
            if (null != fieldValue) {
                continue;
            }

            Tuple<DataModelFieldCfg, AbValidator> dataModelFieldCfgAbValidatorTuple = fieldCfgAndValidatorsMap.get(fieldNum);
            if(null == dataModelFieldCfgAbValidatorTuple){
                if(DebugTrace.enable()){
                    logger.info("字段[{}]没有对应配置信息, 模型字段: [{}]", fieldNum, fieldCfgAndValidatorsMap.keySet());
                }
                continue;
            }

            DataModelFieldCfg fieldCfg = dataModelFieldCfgAbValidatorTuple.item1;
            boolean isSystem = CreateTypeEnum.SYSTEM.getName().equals(fieldCfg.getCreateType());
            // System-created base or assistant data fields are exempt here, which matches
            // setDefaultValue never giving them defaults.
            boolean isBaseDataNum = isSystem && (DataValueTypeEnum.BaseProp == fieldCfg.getDataType() || DataValueTypeEnum.AssistProp == fieldCfg.getDataType());
            if (!isBaseDataNum && fieldCfg.isRequired()) {

                // Unlike the first pass, a conditional requirement here is always deferred,
                // whatever apiType is.
                if (StringUtils.isEmpty(fieldCfg.getRequiredCondition())) {
                    String msg = String.format(ResManager.loadKDString(
                            "字段“%1$s”为空", "ExtDataSdoHelper_0", "fi-ai-common"),
                            fieldNum);

                    this.extDataSaveCtx.addErrorMsg(msg, fieldCfg, sdo, null);
                } else {
                    // 需要动态校验
                    this.extDataSaveCtx.addRequiredConditionField(fieldNum);
                }
            }
        }
    }
    /**
     * 收集基础资料的编码
     *
     * @param fieldCfg
     * @param fieldValue
     */
    private void collectNum(DataModelFieldCfg fieldCfg, Object fieldValue) {
        if (null == fieldCfg) {
            return;
        }
        IDConverterHelper converterHelper = this.extDataSaveCtx.getConverterHelper();
        // Only base and assistant data types are collected; other types are ignored. Their value
        // must be a String, or the casts below throw ClassCastException. The codes are batched in
        // the converter for lookup in convertBasedata.
        if (fieldCfg.getDataType() == DataValueTypeEnum.BaseProp) {
            converterHelper.collectBasedataNumber(fieldCfg.getRefBaseProp(), (String) fieldValue);
        } else if (fieldCfg.getDataType() == DataValueTypeEnum.AssistProp) {
            converterHelper.collectAssistantNumber(fieldCfg.getRefAssistProp(), (String) fieldValue);
        }

    }

    /**
     * Creates one entry row: the parent is linked first, then defaults are set, then the JSON is
     * applied, in the same order as the top-level parse.
     */
    private SimpleDynamicObject parse(SimpleDynamicObjectType dt, JSONObject jsonObject, SimpleDynamicObject parent) {
        SimpleDynamicObject sdo = new SimpleDynamicObject(dt);
        sdo.setParent(parent);

        setDefaultValue(sdo);
        this.parseWithCheck(sdo, jsonObject);
        return sdo;
    }

    /**
     * 设置默认值
     *
     * @param sdo
     */
    private void setDefaultValue(SimpleDynamicObject sdo) {
        SimpleDynamicObjectType dt = sdo.getDynamicObjectType();
        // Configs are looked up by the root entity name, so entry rows share the header's config
        // map.
        Map<String, DataModelFieldCfg> fieldCfgMap = extDataSaveCtx.getFieldCfgMap(dt.getRoot().getName());

        for (SimpleDynamicProperty prop : dt.getProps()) {
            String fieldNum = prop.getName();

            DataModelFieldCfg fieldCfg = fieldCfgMap.get(fieldNum);
            // Unconfigured fields and fields that already hold a value are left as they are.
            if (null == fieldCfg || null != prop.getValueFast(sdo)) {
                continue;
            }

            // 系统弄概念的基础资料不能使用默认值
            if (CreateTypeEnum.SYSTEM.getName().equals(fieldCfg.getCreateType()) && (fieldCfg.getDataType() == DataValueTypeEnum.BaseProp || fieldCfg.getDataType() == DataValueTypeEnum.AssistProp)) {
                continue;
            }

            // DEFVALUE wins over DEFVALUEDESIGN. Only the DEFVALUEDESIGN value goes through
            // collectNum, so its code is resolved later like an input code.
            DataModelFieldPropCfg defaultValuePropCfg = fieldCfg.getProps().get(FieldPropEnum.DEFVALUE.getNumber());
            if (null != defaultValuePropCfg) {
                prop.setValueFast(sdo, defaultValuePropCfg.valueByType());
                continue;
            }
            DataModelFieldPropCfg bdDefaultValuePropCfg = fieldCfg.getProps().get(FieldPropEnum.DEFVALUEDESIGN.getNumber());
            if (null != bdDefaultValuePropCfg) {
                Object bdDefaultValue = bdDefaultValuePropCfg.valueByType();
                prop.setValueFast(sdo, bdDefaultValue);

                // 需要处理存在基础资料编码，需要收集处理
                this.collectNum(fieldCfg, bdDefaultValue);
            }
        }
    }

    private SimpleDynamicObject[] parseEntry(SimpleDynamicCollectionProperty propsCollection, JSONArray fieldValueArray, SimpleDynamicObject parent) {
        return this.parseEntry(propsCollection, fieldValueArray, parent, DEFAULT_ENTRY_START_INDEX);
    }

    /**
     * Each row's seq is index + 1 + startIndex. For example, startIndex 3 with a two-element array
     * gives seq 4 and 5.
     */
    private SimpleDynamicObject[] parseEntry(SimpleDynamicCollectionProperty propsCollection, JSONArray fieldValueArray, SimpleDynamicObject parent,int startIndex) {
        SimpleDynamicObject[] entries = new SimpleDynamicObject[fieldValueArray.size()];
        SimpleDynamicObjectType collectionItemPropertyType = propsCollection.getCollectionItemPropertyType();
        for (int index = 0; index < fieldValueArray.size(); index++) {
            JSONObject entryJsonObject = fieldValueArray.getJSONObject(index);
            SimpleDynamicObject entry = this.parse(collectionItemPropertyType, entryJsonObject, parent);
            entry.set("seq", index + 1 + startIndex);
            entries[index] = entry;
        }

        return entries;
    }

    /**
     * 基础资料转换
     *
     * @param sdo 动态对象类型
     */
    public void convertBasedata(SimpleDynamicObject sdo) {
        // Uses the no-argument config map, unlike setDefaultValue, which asks by root entity name.
        Map<String, DataModelFieldCfg> fieldCfgMap = this.extDataSaveCtx.getFieldCfgMap();

        IDConverterHelper converterHelper = this.extDataSaveCtx.getConverterHelper();

        SimpleDynamicObjectType dt = sdo.getDynamicObjectType();
        SimpleEntityPropertyCollection props = dt.getProps();

        for (SimpleDynamicProperty prop : props) {
            if (prop instanceof SimpleDynamicCollectionProperty) {
                SimpleDynamicCollectionProperty propsCollection = (SimpleDynamicCollectionProperty) prop;
                SimpleDynamicObject[] entries = sdo.getEntries(propsCollection);
                // Entry rows are converted recursively before this property's own base data check.
                for (SimpleDynamicObject entry : entries) {
                    this.convertBasedata(entry);
                }
            }
            if (prop.getConfigFlag(SimpleDynamicMetadata.BaseConfigFlag.IsBaseData) && prop instanceof SimpleBasedataProp) {
                DataModelFieldCfg fieldCfg = fieldCfgMap.get(prop.getName());

                // System-created fields are skipped, just as they are never collected or
                // defaulted.
                if (CreateTypeEnum.SYSTEM.getName().equals(fieldCfg.getCreateType())) {
                    // 系统创建不用转换基础资料
                    continue;
                }
                Object value = prop.getValueFast(sdo);
                // Empty values are skipped without any error.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }

                List<Object> ids = null;
                String msg1 = null;
                String msg2 = null;
                // Both messages are built ahead of time; at most one is used below.
                if (fieldCfg.getDataType() == DataValueTypeEnum.BaseProp) {
                    ids = converterHelper.convertBasedataNumber(fieldCfg.getRefBaseProp(), (String) value);

                    msg1 = String.format(ResManager.loadKDString(
                            "基础资料“%1$s”中没有找到编码为“%2$s”的数据", "ExtDataSdoHelper_1",
                            "fi-ai-common"), fieldCfg.getRefBaseProp(), value);

                    msg2 = String.format(ResManager.loadKDString(
                            "基础资料“%1$s”中找到多行编码为“%2$s”的数据", "ExtDataSdoHelper_2",
                            "fi-ai-common"), fieldCfg.getRefBaseProp(), value);

                } else if (fieldCfg.getDataType() == DataValueTypeEnum.AssistProp) {
                    ids = converterHelper.convertAssistantNumber(fieldCfg.getRefAssistProp(), (String) value);
                    // Converts the assistant group reference to its group number, used only in the
                    // messages.
                    String assistantGroupNumber = converterHelper.convertToBaseDataNumber("bos_assistantdatagroup", fieldCfg.getRefAssistProp());
                    msg1 = String.format(ResManager.loadKDString(
                            "辅助资料“%1$s”中没有找到编码为“%2$s”的数据", "ExtDataSdoHelper_3",
                            "fi-ai-common"), assistantGroupNumber, value);

                    msg2 = String.format(ResManager.loadKDString(
                            "辅助资料“%1$s”中找到多行编码为“%2$s”的数据", "ExtDataSdoHelper_4",
                            "fi-ai-common"), assistantGroupNumber, value);
                }
                // No ids means the code was not found, and more than one id means it is ambiguous.
                // Only exactly one id is written to the reference id property.
                if (null == ids || ids.isEmpty()) {
                    this.extDataSaveCtx.addErrorMsg(msg1, fieldCfg, sdo, value);
                } else if (ids.size() > 1) {
                    this.extDataSaveCtx.addErrorMsg(msg2, fieldCfg, sdo, value);
                } else {
                    ((SimpleBasedataProp) prop).getRefIdProp().setValueFast(sdo, ids.get(0));
                }
            }
        }
    }

    /**
     * Returns an empty object with no defaults applied. The model number is first mapped to a
     * metadata entity number through the context.
     */
    public SimpleDynamicObject create(String modelNum) {
        // 简单对象
        String metaEntityNum = extDataSaveCtx.transToMetaNum(modelNum);
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(metaEntityNum);
        SimpleDynamicObjectType dt = SimpleDynamicObjectType.getSimpleDynamicObjectType(type);
        return new SimpleDynamicObject(dt);
    }

    /**
     * Rows are numbered after currentEntrySize; for example, currentEntrySize 5 gives seq 6, 7 and
     * so on. The collection is set to the array built from jsonArray. entryname must name a
     * collection property, or the cast throws.
     */
    public void parseAppendEntries(SimpleDynamicObject sdo, String entryname, JSONArray jsonArray,int currentEntrySize) {
        SimpleEntityPropertyCollection props = sdo.getDynamicObjectType().getProps();
        SimpleDynamicCollectionProperty propsCollection = (SimpleDynamicCollectionProperty) props.get(entryname);
        SimpleDynamicObject[] entries = this.parseEntry(propsCollection, jsonArray, sdo,currentEntrySize);
        propsCollection.setValueFast(sdo, entries);
    }

    /**
     * Call before parsing so the append-mode rule applies. Nothing switches the mode back.
     */
    public void setApiTypeAppendEntries(){
        this.apiType = ExtDataApiTypeEnum.AppendEntries;
    }

    private enum ExtDataApiTypeEnum {
        ImportData, AppendEntries
    }
}
