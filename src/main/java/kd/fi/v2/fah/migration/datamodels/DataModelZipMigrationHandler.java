/*
 * Exports and imports data model configurations through zip archives. On export, an iterator walks
 * the requested keys and loads each configuration from the cache. It fills auxiliary-property
 * fields with their group number and sets the zip entry name and comment. On import, each entry's
 * text is parsed into a configuration, then validated, placed in a group, saved as a new record,
 * and published unless warnings or errors stop it. Models with conditional required fields are
 * collected in a list that lasts across imports until reset clears it.
 */
package kd.fi.v2.fah.migration.datamodels;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.FileHeader;
import kd.bos.zip.model.ZipParameters;
import kd.fi.ai.util.IOUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.cacheservice.DataModelCfgCacheService;
import kd.fi.v2.fah.cache.cacheservice.FAHDataCacheMgr;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IMigrationDataProcessor;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;
import kd.fi.v2.fah.migration.zip.AbstractZipMigrationHandler;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.validator.processor.IMasterDataBatchValidateProcessor;
import kd.fi.v2.fah.validator.processor.MasterDataBatchValidateProcessor;

public class DataModelZipMigrationHandler extends AbstractZipMigrationHandler<DataModelCfg>
        implements IMigrationDataProcessor<ZipFile, DataModelCfg> {

    /**
     * The category is the simple class name of the configuration type, and getMigrateDataCategory
     * returns it.
     */
    public DataModelZipMigrationHandler() {
        this.migrateDataCategory = DataModelCfg.class.getSimpleName();
    }

    /**
     * The empty iterator is created once and shared, and it is returned whenever the key
     * collection is null or empty.
     */
    private static final List<PairTuple<DataModelCfg, ZipParameters>> emptyList = new LinkedList<>();
    private static final Iterator<PairTuple<DataModelCfg, ZipParameters>> emptyIterator = emptyList.iterator();
    /**
     * Holds the numbers of models whose automatic publish is skipped. processMigrationData fills
     * it and only reset clears it, so without a reset the entries carry over to later imports.
     */
    protected List<String> skipPublishModels = new LinkedList<>();

    public void reset() {
        skipPublishModels.clear();
    }

    /**
     * The version stamped on exported data is the new-app version code, turned into a string.
     */
    public String getDataVersion() {
        return String.valueOf(AppVersionEnum.NEW_APP.getCode());
    }

    protected <Long> Iterator<PairTuple<DataModelCfg, ZipParameters>> getMirgationData(Collection<Long> pks) {
        if (pks == null || pks.isEmpty())
            return emptyIterator;

        return new Iterator<PairTuple<DataModelCfg, ZipParameters>>() {
            // The keys are copied into a list first, so later changes to the given collection do
            // not affect the walk.
            final Iterator<Long> pkIds = new ArrayList<>(pks).iterator();
            final DataModelCfgCacheService cfgCacheService = FAHDataCacheMgr.instance.getDataModelCfgCacheService();
            private final ZipParameters zipParameter = new ZipParameters();
            // One tuple and one zip parameter object are reused, and each next call overwrites
            // them, so the caller must write the current entry before asking for the next.
            private final PairTuple<DataModelCfg, ZipParameters> buffer = new PairTuple<>(null, zipParameter);

            @Override
            public boolean hasNext() {
                return pkIds.hasNext();
            }

            @Override
            public PairTuple<DataModelCfg, ZipParameters> next() {
                // Null keys and keys missing from the cache are skipped. If none of the remaining
                // keys resolves, next returns null even though hasNext returned true.
                while (pkIds.hasNext()) {
                    Long pk;
                    DataModelCfg dataModelCfg;
                    if (((pk = pkIds.next()) != null) && ((dataModelCfg = cfgCacheService.loadFromCache(pk)) != null)) {
                        //这里需要处理辅助属性的字段
                        for (DataModelFieldCollection dataModelFields : dataModelCfg.getCollections()) {
                            BaseMutableArrayMapStorage<String, DataModelFieldCfg> fieldCfgs = dataModelFields.getCollections();
                            if (null != fieldCfgs) {
                                for (Iterator iterator = fieldCfgs.iterator(); iterator.hasNext(); ) {
                                    DataModelFieldCfg fieldCfg = (DataModelFieldCfg) iterator.next();
                                    // For an auxiliary-property field, the referenced assistant
                                    // data group is looked up by id and its number is stored as
                                    // the base-property reference, so the exported field also
                                    // carries that number. When no group matches, the field is
                                    // left unchanged.
                                    if (fieldCfg.getDataType() == DataValueTypeEnum.AssistProp) {
                                        QFilter gFilter = new QFilter("id", "=", fieldCfg.getRefAssistProp());
                                        DynamicObject detail = QueryServiceHelper.queryOne("bos_assistantdatagroup", "number", new QFilter[]{gFilter});
                                        if (null != detail) {
                                            fieldCfg.setRefBaseProp(detail.getString("number"));
                                        }
                                    }
                                }
                            }
                        }
                        // The entry path is built from the model number, and the entry comment is
                        // the model name.
                        zipParameter.setFileNameInZip(MigrateDataTypeEnum.Migrate_Data.buildFilePath(dataModelCfg.getNumber()));
                        zipParameter.setFileComment(dataModelCfg.getName());
                        buffer.setKey(dataModelCfg);
                        return buffer;
                    }
                }

                return null;
            }
        };
    }


    @Override
    public Collection<String> initFromMigrationFile(ZipFile srcMigrationFile) {
        return null;
    }

    @Override
    public DataModelCfg parseFromMigrateFile(FileHeader fileHeader, InputStream inputStream) {
        // A null stream or empty text yields null instead of a configuration.
        if (inputStream == null)
            return null;
        String fileBuffer = IOUtils.readFully(inputStream);
        if (StringUtils.isEmpty(fileBuffer))
            return null;

        return FahSerializeHelper.getInstance().parse(fileBuffer, DataModelCfg.class);
    }

    @Override
    public PairTuple<LogLevelEnum, List<String>> processMigrationData(DataModelCfg srcData,
                                                                      BaseBackgroundTaskContext<Object> taskContext, Object... params) {
        // A null configuration gives a null result rather than an Info result with no messages.
        if (srcData == null)
            return null;

        // The result starts at Info with an empty message list, and later steps raise the level
        // and append messages.
        PairTuple<LogLevelEnum, List<String>> result = new PairTuple<LogLevelEnum, List<String>>(LogLevelEnum.Info, new LinkedList<String>());
        Long orgId = null;
        IDataMigrationLogHandler logHandler = new DataModelMigrationLogHandler();
        // Validation runs with a null organization id and reports through a
        // DataModelMigrationLogHandler.
        IMasterDataBatchValidateProcessor validateProcessor = new MasterDataBatchValidateProcessor(orgId, logHandler, false, taskContext);
        //迁移单据的过程需要进行重复性校验
        DataModelUtils.registerValiateMasterData(srcData, validateProcessor);
        setRealGroup(srcData);
        validateProcessor.doQueryAndValidate(taskContext);
        //处理校验信息
        List<String> warnInfoList = new ArrayList<>();
        for (DataModelFieldCollection dataModelFields : srcData.getCollections()) {
            BaseMutableArrayMapStorage<String, DataModelFieldCfg> fieldCfgs = dataModelFields.getCollections();
            if (null != fieldCfgs) {
                for (Iterator iterator = fieldCfgs.iterator(); iterator.hasNext(); ) {
                    DataModelFieldCfg fieldCfg = (DataModelFieldCfg) iterator.next();
                    String requiredCondition = fieldCfg.getRequiredCondition();
                    // Every field with a non-empty required condition is listed. For a field named
                    // Amount with number amt, the entry starts from Amount(amt) and is then
                    // expanded to its full name within the model.
                    if (StringUtils.isNotEmpty(requiredCondition)) {
                        String fieldName = fieldCfg.getName() + "(" + fieldCfg.getNumber() + ")";
                        DataModelFieldCollection parent = fieldCfg.getParent();
                        String fieldFullName = DataModelUtils.getFieldFullName(fieldName, srcData, parent);
                        warnInfoList.add(fieldFullName);
                    }
                }
            }
        }
        //如果存在条件必填项，则跳过自动发布
        if (!warnInfoList.isEmpty()) {
            // Adding the number here is what stops publishing further down, through the contains
            // check on the skip list.
            skipPublishModels.add(srcData.getNumber());
        }
        //查询未发布的数据模型，存在则删除
        DynamicObject model = DataModelDaoImpl.queryUnpublishedRecordByNumber(srcData.getNumber());
        if (null != model) {
            DataModelDaoImpl.deleteModelAndGroupEntryInfo(model.getLong("id"));
        }

        // Clearing the id and master id makes the save create a new record. When a published
        // version exists, the new record takes that version's master id and is saved once here to
        // get an id before the main save.
        srcData.setId(null);
        srcData.setMasterId(null);
        DynamicObject latestPublishedModel = DataModelDaoImpl.getLatestPublishedVersion(srcData.getNumber());
        boolean isPublished = (null != latestPublishedModel);
        if (isPublished) {
            srcData.setMasterId(latestPublishedModel.getLong("masterid"));
            //已发布，新保存一次，为最后发布保存数据做准备
            long newId = DataModelDaoImpl.saveNewDataModelForImport(srcData);
            srcData.setId(newId);
        }
        //保存之前先验证
        List<String> errorMsgList = DataModelDaoImpl.validateCanSave(srcData);
        Long modelId = null;
        if (errorMsgList.isEmpty()) {
            modelId = DataModelDaoImpl.save(srcData);
            boolean checkStatus = true;
            // Messages left in the task context turn the result into a Warning and block
            // publishing.
            List<String> errorMsg = taskContext.getErrorMsg();
            if (null != errorMsg && !errorMsg.isEmpty()) {
                result.setKey(LogLevelEnum.Warning);
                result.getValue().addAll(errorMsg);
                checkStatus = false;
            }
            // Publishing is also blocked when the model number is in the skip list. The message
            // names every field with a required condition, joined by commas, and its wording
            // depends on whether a published version already exists.
            if (skipPublishModels.contains(srcData.getNumber())) {
                String msg;
                if (isPublished) {
                    msg = ResManager.loadKDString("字段【%s】存在必录条件，请点击修改后进入草稿页面，重新配置必录条件后手动发布，否则可能会发生未知异常。",
                            "DataModelZipMigrationHandler_1", "fi-ai-business", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("字段【%s】存在必录条件，需要重新配置必录条件后手动发布，否则可能会发生未知异常。",
                            "DataModelZipMigrationHandler_0", "fi-ai-business", new Object[0]);
                }
                result.setKey(LogLevelEnum.Warning);
                result.getValue().add(String.format(msg, StringUtils.join(warnInfoList.toArray(), ", ")));
                checkStatus = false;
            }
            if (checkStatus) {
                //发布
                DynamicObject newModel = DataModelDaoImpl.loadSingleDataModelById(modelId);
                Object publishResult;
                try {
                    publishResult = DataModelDaoImpl.publish(newModel);
                } catch (Exception e) {
                    publishResult = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // A String result or an exception message is logged directly; a Map result is
                // converted to a message. An exception with a null message is logged by its
                // description.
                if (null != publishResult) {
                    // Only a null publish result leaves the level unchanged, and any other value
                    // sets Error.
                    result.setKey(LogLevelEnum.Error);
                    if (publishResult instanceof String) {
                        result.getValue().add((String) publishResult);
                    } else if (publishResult instanceof Map) {
                        result.getValue().add(DataModelDaoImpl.getMsgOfResult((Map) publishResult));
                    }
                }
            }
        } else {
            // When validation fails, the validation messages are returned as errors. A record that
            // was pre-saved for a published version is deleted so it does not remain.
            result.setKey(LogLevelEnum.Error);
            result.getValue().addAll(errorMsgList);
            if (isPublished && null != srcData.getId()) {
                DataModelDaoImpl.deleteModelAndGroupEntryInfo(srcData.getId());
            }
        }
        return result;
    }

    /**
     * Resolves the group id from the configured group number, falling back to the group numbered
     * DefaultGroup. For example, a number that matches no group leads to the default group's id,
     * and if the default group is also missing, the group is set to null.
     */
    private static void setRealGroup(DataModelCfg srcData) {
        Long newGroup = null;
        if (null != srcData.getGroupNumber()) {//导入时，可配置指定的分组，如果不存在时，走的默认分组
            DynamicObject group = QueryServiceHelper.queryOne("fah_ext_datamodel_group", "id", new QFilter[]{new QFilter("number", "=", srcData.getGroupNumber())});
            if (null != group) {
                newGroup = group.getLong("id");
            }
        }
        if (null == newGroup) {//如果不存在时，走的默认分组
            DynamicObject defaultGroup = QueryServiceHelper.queryOne("fah_ext_datamodel_group", "id",
                    new QFilter[]{new QFilter("number", "=", "DefaultGroup")});
            if (null != defaultGroup) {
                newGroup = defaultGroup.getLong("id");

            }
        }
        srcData.setGroup(newGroup);
    }

    @Override
    public Collection<String> completeMigrationProcess(ZipFile srcMigrationFile) {
        // Nothing is done after all entries are processed, so an empty message list is returned.
        return Collections.emptyList();
    }

    /**
     * Configurations are parsed and serialized as DataModelCfg.
     */
    protected Class<DataModelCfg> getSerializeClass() {
        return DataModelCfg.class;
    }

    public String getMigrateDataCategory() {
        return migrateDataCategory;
    }
}
