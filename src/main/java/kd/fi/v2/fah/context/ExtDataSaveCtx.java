/*
 * Collects the state built up while saving external data records across several data models and
 * orgs. initCtx selects a per-model, per-org Ctx as the current one and loads the model
 * configuration and per-field validator chains once per model number; most other methods read or
 * write that current Ctx, so initCtx must come first. addErrorMsg marks a record number as failed,
 * records a lock id and files the message under the record and the field's parent, up to a
 * configurable count. addSuccessOrFailedExtDataSdo then sorts each record into success or failure
 * lists grouped by model number, and getAllErrorMsgInfoNeedSave gathers the flagged messages from
 * every Ctx.
 */
package kd.fi.v2.fah.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.cache.cacheservice.DataModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.converters.basedata.IDConverterHelper;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.utils.ExtDataSdoHelper;
import kd.fi.v2.fah.validator.AbValidator;
import kd.fi.v2.fah.validator.MsgInfo;
import kd.fi.v2.fah.validator.ValidatorFactory;

/**
 * 存储保存外部数据过程中的上下文
 *
 */
public class ExtDataSaveCtx {
    public static final int DEFAULT_CAPACITY = 8;
    /**
     * Fallback passed to SysParamConfig.get for the per-group message cap, so ten messages are
     * kept per group unless the parameter is set.
     */
    private static final String DEFAULT_ERROR_MSG_MAX_COUNT = "10";
    /*
     * [modelnum, [orgid,ctx]]
     * */
    private Map<String, Map<Long, Ctx>> ctxMap = new HashMap(DEFAULT_CAPACITY);
    /**
     * Filled together with metaModelMap in prepareFieldCfgAndValidatorsMap; if two models share a
     * main table, metaModelMap keeps the model prepared last.
     */
    private Map<String, String> modelMetaMap = new HashMap(DEFAULT_CAPACITY);//[模型，实体]
    private Map<String, String> metaModelMap = new HashMap(DEFAULT_CAPACITY);//[实体，模型]
    private List<String> headErrorList = new LinkedList<>();//头校验错误的外部数据编码
    private Set<Object> lockIds = new HashSet(DEFAULT_CAPACITY);//保存入库加锁的值
    /**
     * Entries are the model master id joined to the record number as text, for example master id
     * 100 and number "A1" give "100A1".
     */
    private Set<Object> errorLockIds = new HashSet(DEFAULT_CAPACITY);//错误的外部数据对应枷锁的值
    private List<MsgInfo> allMsgInfo = new LinkedList<>();//所有校验错误的信息
    private List<MsgInfo> allMsgInfoNeedSave = new LinkedList<>();//所有需要入库保存的校验错误的信息
    private List<ExtendedDataEntity> allSuccessExtData = new LinkedList<>();//所有校验正确的外部数据
    private List<ExtendedDataEntity> allFailedExtData = new LinkedList<>();//所有校验错误的外部数据
    private Map<String, List<SimpleDynamicObject>> allSuccessExtDatasdoMap = new HashMap<>(DEFAULT_CAPACITY);//所有校验正确的外部数据sdo [modelnum,[ sdo ] ]
    private Map<String, List<SimpleDynamicObject>> allFailedExtDatasdoMap = new HashMap<>(DEFAULT_CAPACITY);//所有校验错误的外部数据sdo[modelnum,[ sdo ] ]
    private ModelCfgAndValidators modelCfgAndValidators = new ModelCfgAndValidators();
    private DataModelCfgCacheService dataModelCfgCacheService = FAHDataCacheMgr.instance.getDataModelCfgCacheService();
    /**
     * Null until setHasVoucher is called.
     */
    private Map<Object, Set<String>> hasVoucherEvts;//已经存在凭证的字段信息
    //暂存错误信息的最大条数
    private int errorMsgMaxCount = Integer.parseInt(SysParamConfig.get("fi.fah.extdata.error.msg.max.count", DEFAULT_ERROR_MSG_MAX_COUNT));

    /**
     * The helper receives this object while currentCtx is still null.
     */
    private ExtDataSdoHelper extDataSdoHelper = new ExtDataSdoHelper(this);
    private Ctx currentCtx;

    public void setHasVoucher(Map<Object, Set<String>> hasVoucherEvts) {
        this.hasVoucherEvts = hasVoucherEvts;
    }

    public Map<Object, Set<String>> getHasVoucherEvts() {
        return this.hasVoucherEvts;
    }

    /**
     * Must run before any method that reads the current context, which is null until then. Every
     * call sets the current context, reusing the one already kept for the same model and org.
     * Model config and validators are loaded once per model
     * number and then reused.
     */
    public void initCtx(String modelNum, Long orgId) {
        // Two-level lookup: initCtx("M", 1L) followed by initCtx("M", 2L) leaves two Ctx objects
        // under "M", and calling initCtx("M", 1L) again returns the first one with its records and
        // errors intact.
        this.currentCtx = ctxMap.computeIfAbsent(modelNum, k -> new HashMap<>()).computeIfAbsent(orgId, k -> new Ctx(modelNum, orgId));
        // The back reference is needed because MsgInfoGroup reads errorMsgMaxCount and allMsgInfo
        // through its Ctx's parent.
        currentCtx.setParent(this);
        prepareFieldCfgAndValidatorsMap(modelNum);
    }

    /**
     * Loads the model from the cache service only the first time its number is seen, records the
     * mapping both ways between the model and its main table, and builds the field validators for
     * it.
     */
    private void prepareFieldCfgAndValidatorsMap(String modelNum) {
        if (modelCfgAndValidators.contains(modelNum)) {
            return;
        } else {
            DataModelCfg modelCfg = this.dataModelCfgCacheService.loadFromCache(modelNum);
            String metaEntityNum = modelCfg.getMainTableName();
            modelMetaMap.put(modelNum, metaEntityNum);
            metaModelMap.put(metaEntityNum, modelNum);
            modelCfgAndValidators.add(new ModelCfgAndValidator(modelCfg));
        }
    }

    /**
     * Returns the cached map for the current model, shared across all calls rather than rebuilt.
     */
    public Map<String, Tuple<DataModelFieldCfg, AbValidator>> getFieldCfgAndValidatorsMap() {
        return modelCfgAndValidators.getFieldCfgAndValidatorsMap(currentCtx.modelNum);
    }

    public DataModelFieldCfg getFieldCfg(String fieldNum) {
        ModelCfgAndValidator modelCfgAndValidator = modelCfgAndValidators.modelMap.get(currentCtx.modelNum);
        return modelCfgAndValidator.fieldCfgMap.get(fieldNum);
    }

    public IDConverterHelper getConverterHelper() {
        return this.currentCtx.converterHelper;
    }

    public void addRequiredConditionField(String fieldNum) {
        currentCtx.addRequiredConditionField(fieldNum);
    }

    /**
     * The lock id uses the master id reached through the field's parent's parent and the root
     * record's number; it is added even when the message itself is later dropped by the per-group
     * cap.
     */
    public void addErrorMsg(String msg, DataModelFieldCfg fieldCfg, SimpleDynamicObject sdo, Object fieldValue) {
        Long modelId = fieldCfg.getParent().getParent().getMasterId();
        String extDataNum = getExtDataNum(sdo);
        this.addErrorLockId(modelId + extDataNum);
        currentCtx.addErrorMsg(msg, fieldCfg, sdo, fieldValue);
    }

    /**
     * Callers pass the same model-id-plus-number form as addErrorLockId.
     */
    public void addHeadError(String modelIdAndDataNum) {
        headErrorList.add(modelIdAndDataNum);
    }

    public List<String> getHeadErrorList() {
        return headErrorList;
    }

    public void addErrorLockId(String modelIdAndDataNum) {
        this.errorLockIds.add(modelIdAndDataNum);
    }

    public Set<Object> getErrorLockIds() {
        return this.errorLockIds;
    }

    /**
     * 加入外部数据
     *
     * @param extDataNum    外部数据单据编码
     * @param extData       外部数据
     */
    public void addExtData(String extDataNum, ExtendedDataEntity extData) {
        // A second record with the same number in the same Ctx replaces the first.
        this.currentCtx.dataNumMap.put(extDataNum, extData);
    }

    public Map<String, ExtendedDataEntity> getExtDataMap() {
        return this.currentCtx.dataNumMap;
    }

    public String getCurrentModelNum() {
        return currentCtx.modelNum;
    }

    public ExtDataSdoHelper getExtDataSdoHelper() {
        return this.extDataSdoHelper;
    }

    public Map<String, DataModelFieldCfg> getFieldCfgMap() {
        return modelCfgAndValidators.modelMap.get(currentCtx.modelNum).fieldCfgMap;
    }

    /**
     * Translates the entity name to a model number first, so it only works for models already
     * prepared by initCtx.
     */
    public Map<String, DataModelFieldCfg> getFieldCfgMap(String metaEntityNum) {
        String modelNum = metaModelMap.get(metaEntityNum);
        return modelCfgAndValidators.modelMap.get(modelNum).fieldCfgMap;
    }

    public String transToModelNum(String metaEntityNum) {
        return metaModelMap.get(metaEntityNum);
    }

    public String transToMetaNum(String modelNum) {
        return modelMetaMap.get(modelNum);
    }

    /**
     * A record counts as failed if any error was recorded for its number in the current Ctx.
     * Failed records are collected only when saveDefault is true: the entity gets status "3" and
     * the sdo gets billstatus "F"; otherwise they are left out of both lists. A successful
     * record's entity comes from dataNumMap, so it is null unless addExtData was called for that
     * number.
     */
    public void addSuccessOrFailedExtDataSdo(SimpleDynamicObject extDataSdo, boolean saveDefault) {
        String extDataNum = extDataSdo.getString("number");
        if (this.currentCtx.errorExtDataSet.contains(extDataNum)) {
            if (saveDefault) {
                ExtendedDataEntity errorData = this.currentCtx.dataNumMap.get(extDataNum);
                errorData.setValue("status", "3");
                allFailedExtData.add(errorData);
                extDataSdo.set("billstatus", "F");
                allFailedExtDatasdoMap.computeIfAbsent(this.currentCtx.modelNum,
                        k -> new LinkedList<>()).add(extDataSdo);
            }
        } else {
            getAllSuccessExtData().add(this.currentCtx.dataNumMap.get(extDataNum));
            allSuccessExtDatasdoMap.computeIfAbsent(this.currentCtx.modelNum,
                    k -> new LinkedList<>()).add(extDataSdo);
        }
    }

    public List<MsgInfo> getAllErrorMsgInfo() {
        return this.allMsgInfo;
    }

    /**
     * Looks up the given model and org rather than the current context; it needs an earlier
     * initCtx for that pair, and the lookup fails with a NullPointerException otherwise.
     */
    public ExtendedDataEntity getExtDataEntity(String modelNum, Long orgId, String extDataNum) {
        return this.ctxMap.get(modelNum).get(orgId).dataNumMap.get(extDataNum);
    }

    public Set<String> getRequiredFields() {
        return this.currentCtx.requiredCheckConditionFields;
    }

    /**
     * Reads the number from the root object, so errors on entry rows are charged to the record
     * that owns them.
     */
    private static String getExtDataNum(SimpleDynamicObject sdo) {
        return sdo.getRoot().getString("number");
    }

    public void setLockIds(Set<Object> lockIds) {
        this.lockIds = lockIds;
    }

    public Set<Object> getLockIds() {
        return this.lockIds;
    }

    /**
     * @return 需要入库保存的所有校验错误的信息
     */
    public List<MsgInfo> getAllErrorMsgInfoNeedSave() {
        // Walks every Ctx, every record and every field group, appending messages whose save flag
        // is set; the target list is a field kept between calls, so each call adds to what earlier
        // calls collected.
        for (Map<Long, Ctx> orgGroup : this.ctxMap.values()) {
            for (Ctx ctx : orgGroup.values()) {
                for (Ctx.MsgInfoGroup msgInfoGroup : ctx.msgInfoGroupMap.values()) {
                    for (List<MsgInfo> msgInfoList : msgInfoGroup.msgInfoGroupMap.values()) {
                        for (MsgInfo msgInfo : msgInfoList) {
                            if (msgInfo.getSaveFlag()) {
                                this.allMsgInfoNeedSave.add(msgInfo);
                            }
                        }
                    }
                }
            }
        }

        return this.allMsgInfoNeedSave;
    }

    public List<ExtendedDataEntity> getAllSuccessExtData() {
        return allSuccessExtData;
    }

    public List<ExtendedDataEntity> getAllFailedExtData() {
        return allFailedExtData;
    }

    public Map<String, List<SimpleDynamicObject>> getAllFailedExtDataSdoMap() {
        return allFailedExtDatasdoMap;
    }

    public Map<String, List<SimpleDynamicObject>> getAllSuccessExtDataSdoMap() {
        return allSuccessExtDatasdoMap;
    }

    public Map<String, String> getModelTables() {
        return modelMetaMap;
    }

    public DataModelCfg getModelCfg() {
        String modelNum = currentCtx.modelNum;
        return modelCfgAndValidators.modelMap.get(modelNum).modelCfg;
    }

    /**
     *需要对modelCfg 和fieldCfgAndValidatorsMap做成员缓存
     */
    private static class ModelCfgAndValidators {
        private Map<String, ModelCfgAndValidator> modelMap = new HashMap<>(DEFAULT_CAPACITY);

        public ModelCfgAndValidators() {
        }

        public void add(ModelCfgAndValidator modelCfgAndValidator) {
            modelMap.put(modelCfgAndValidator.modelNumber, modelCfgAndValidator);
        }

        public boolean contains(String modelNum) {
            return modelMap.containsKey(modelNum);
        }

        public Map<String, Tuple<DataModelFieldCfg, AbValidator>> getFieldCfgAndValidatorsMap(String modelNum) {
            ModelCfgAndValidator modelCfgAndValidator = modelMap.get(modelNum);
            return modelCfgAndValidator.fieldCfgAndValidatorsMap;
        }
    }

    private static class ModelCfgAndValidator {
        protected String modelNumber;
        private DataModelCfg modelCfg;
        private Map<String, DataModelFieldCfg> fieldCfgMap;//fieldnum-fieldcfg
        private Map<String, Tuple<DataModelFieldCfg, AbValidator>> fieldCfgAndValidatorsMap;//fieldnum-(fieldcfg,validator)

        /**
         * Builds one validator chain per field, keyed by the field's item key, and keeps the
         * config's own field map for plain lookups.
         */
        public ModelCfgAndValidator(DataModelCfg modelCfg) {
            this.modelNumber = modelCfg.getNumber();
            this.modelCfg = modelCfg;
            Map<String, DataModelFieldCfg> fieldCfgMap = modelCfg.allFieldCfgMap();
            Map<String, Tuple<DataModelFieldCfg, AbValidator>> fieldCfgAndValidatorsMap = new HashMap<>(fieldCfgMap.size());
            for (DataModelFieldCfg fieldCfg : fieldCfgMap.values()) {
                fieldCfgAndValidatorsMap.put(fieldCfg.getItemKey(), Tuple.create(fieldCfg, chooseValidator(fieldCfg)));
            }
            this.fieldCfgMap = fieldCfgMap;
            this.fieldCfgAndValidatorsMap = fieldCfgAndValidatorsMap;
        }
    }

    /**
     * Each chain starts with a no-op validator, then setNext is called first with a type check and
     * then with a limit read from the field's props: MAXLENGTH for text and base-data types, SCALE
     * for numeric types and DATEFORMAT for dates. Booleans get only a type check and any other
     * type gets only the no-op. A missing prop causes a NullPointerException when its value is
     * read.
     */
    private static AbValidator chooseValidator(DataModelFieldCfg fieldCfg) {
        AbValidator validator = ValidatorFactory.createNothingValidator();
        DataModelFieldPropCfg propCfg;
        switch (fieldCfg.getDataType()) {
            case BaseProp:
            case AssistProp:
            case String:
                validator.setNext(ValidatorFactory.createStringTypeValidator());
                propCfg = fieldCfg.getProps().get(FieldPropEnum.MAXLENGTH.getNumber());
                // For example, a MAXLENGTH prop value of "50" gives a length validator with a
                // limit of 50.
                validator.setNext(ValidatorFactory.createTextLengthValidator(Integer.parseInt(propCfg.getPropValue().toString())));
                break;
            case Decimal:
            case Int:
            case Amount:
                validator.setNext(ValidatorFactory.createNumberTypeValidator());
                propCfg = fieldCfg.getProps().get(FieldPropEnum.SCALE.getNumber());
                validator.setNext(ValidatorFactory.createPrecisionValidator(Integer.parseInt(propCfg.getPropValue().toString())));
                break;
            case Date:
                validator.setNext(ValidatorFactory.createStringTypeValidator());
                propCfg = fieldCfg.getProps().get(FieldPropEnum.DATEFORMAT.getNumber());
                validator.setNext(ValidatorFactory.createDateValidator(propCfg.getPropValue().toString()));
                break;
            case Bool:
                validator.setNext(ValidatorFactory.createBoolTypeValidator());
                break;
            default:
                break;
        }
        return validator;
    }

    /**
     * Holds the state for one model and org: the records added, which record numbers failed, the
     * required fields and the grouped error messages.
     */
    private static class Ctx {
        private String modelNum;
        private Long orgId;
        //保存错误外部数据的单据编码
        private Set<String> errorExtDataSet = new HashSet(DEFAULT_CAPACITY);
        private Map<String, ExtendedDataEntity> dataNumMap = new HashMap<>(DEFAULT_CAPACITY);//保存外部数据信息
        private IDConverterHelper converterHelper;
        private Set<String> requiredCheckConditionFields = new HashSet(DEFAULT_CAPACITY);
        //错误信息列表[外部数据编码 , errorMsgList]
        private Map<String, MsgInfoGroup> msgInfoGroupMap = new HashMap<>(DEFAULT_CAPACITY);
        private ExtDataSaveCtx parent;

        public Ctx(String modelNum, Long orgId) {
            this.modelNum = modelNum;
            this.orgId = orgId;
            // The converter is tied to this Ctx's org id, so conversions follow the org chosen in
            // initCtx.
            this.converterHelper = new IDConverterHelper(this.orgId);
        }

        public void setParent(ExtDataSaveCtx parent) {
            this.parent = parent;
        }

        public void addRequiredConditionField(String fieldNum) {
            this.requiredCheckConditionFields.add(fieldNum);
        }

        public void addErrorMsg(String msg, DataModelFieldCfg fieldCfg, SimpleDynamicObject sdo, Object fieldValue) {
            String extDataNum = getExtDataNum(sdo);
            // The number is marked failed before the cap check, so a record still fails even when
            // its message is discarded.
            this.errorExtDataSet.add(extDataNum);
            msgInfoGroupMap.computeIfAbsent(extDataNum, k -> new MsgInfoGroup(this)).addErrorMsg(msg, fieldCfg, sdo, fieldValue);
        }

        private static class MsgInfoGroup {
            private Ctx parent;
            /**
             * Keyed by the number of the field's parent configuration, so the cap applies
             * separately to each group within one record.
             */
            private Map<String, List<MsgInfo>> msgInfoGroupMap;

            public MsgInfoGroup(Ctx parent) {
                this.parent = parent;
                this.msgInfoGroupMap = new HashMap(DEFAULT_CAPACITY);
            }

            public void addErrorMsg(String msg, DataModelFieldCfg fieldCfg, SimpleDynamicObject sdo, Object fieldValue) {
                String groupKey = fieldCfg.getParent().getNumber();
                List<MsgInfo> msgInfoList = this.msgInfoGroupMap.computeIfAbsent(groupKey, k -> new LinkedList());
                int errorMsgCount = msgInfoList.size();
                // With the default cap of 10, the eleventh message for the same record and group
                // is discarded and never reaches allMsgInfo.
                if (errorMsgCount >= parent.parent.errorMsgMaxCount) { //超过最大错误数量，剔除（快速失败）
                    return;
                }
                MsgInfo msgInfo = new MsgInfo(msg, fieldCfg, sdo, fieldValue);
                msgInfoList.add(msgInfo);
                this.parent.parent.allMsgInfo.add(msgInfo);
            }
        }
    }
}
