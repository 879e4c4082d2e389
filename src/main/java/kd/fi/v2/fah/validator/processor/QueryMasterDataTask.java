/*
 * Runs one master-data query as a Callable and passes each returned row to the shared validation
 * context's processValidateResult. It returns a map describing the task and its outcome. The
 * constructor rejects a null group type, context or error handler, and the factory methods fix the
 * group type. call() first records the task inputs, then branches on the group type: Base_Prop
 * queries base data by dataTypeKey and org, Assist_Prop queries assistant data, and any other type
 * goes to doCustomQuery. It then adds the context's error messages and the row count. taskResult
 * and queryTimeCost stay null and zero until call() has run.
 */
package kd.fi.v2.fah.validator.processor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.log.ILogHandler;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.validator.context.AbstractMasterDataValidateContext;

/**
 * @Description Migration Processor Master Data 校验及数据查询
 **/
public class QueryMasterDataTask<DATA_TYPE> implements Callable<Map<String, Object>> {
    /**
     * Decides which query branch call() takes; checked non-null in the constructor.
     */
    final MasterDataGroupTypeEnum masterDataGrpType;
    /**
     * For Base_Prop, call() casts this to String as the base data type and passes it to
     * processValidateResult for every row; the Assist_Prop and GL_Account factories leave it null.
     */
    DATA_TYPE dataTypeKey;
    final Long orgId;
    final ILogHandler<MigrationProcessStageEnum> errorHandler;
    final AbstractMasterDataValidateContext <DATA_TYPE, ?, ?, ?> srcValidateModel;
    final QFilter[] filter;
    /**
     * Passed to every processValidateResult call; it is true after construction and can be changed
     * with the setter before call() runs.
     */
    private boolean autoUpdateRef;
    private long queryTimeCost;
    private Map<String, Object> taskResult;

    /**
     * Arguments in order are prefix, group type, data type key, org, row count and elapsed
     * milliseconds.
     */
    static final String TimeCost_Log_Template =
        "%s Query [MasterData:%s: Group:%s, Org:%s] Cnt=%d, TimeCost=%d(ms)";

    /**
     * Each field is assigned before its null check, but the constructor still throws
     * IllegalArgumentException for a null group type, context or handler; orgId, dataTypeKey and
     * filter may be null.
     */
    public QueryMasterDataTask(MasterDataGroupTypeEnum masterDataGrpType, DATA_TYPE dataTypeKey, Long orgId,
        AbstractMasterDataValidateContext srcValidateModel,
        ILogHandler<MigrationProcessStageEnum> errorHandler, QFilter[] filter) {
        this.masterDataGrpType = masterDataGrpType;
        if (masterDataGrpType == null) {
            throw new IllegalArgumentException("Master Data Group Type cannot be null!");
        }
        this.srcValidateModel = srcValidateModel;
        if (srcValidateModel == null) {
            throw new IllegalArgumentException("Source Validation Model cannot be null!");
        }
        this.errorHandler = errorHandler;
        if (errorHandler == null) {
            throw new IllegalArgumentException("Thread Error Handler cannot be null!");
        }
        this.dataTypeKey = dataTypeKey;
        this.orgId = orgId;
        this.autoUpdateRef = true;
        this.filter = filter;
    }

    public QueryMasterDataTask(MasterDataGroupTypeEnum masterDataGrpType, Long orgId,
                               AbstractMasterDataValidateContext srcValidateModel,
                               ILogHandler<MigrationProcessStageEnum> errorHandler, QFilter[] filter) {
        this(masterDataGrpType, null, orgId, srcValidateModel, errorHandler, filter);
    }

    /**
     * The handler's type parameter differs from the field's, so it is passed as a raw type;
     * dataTypeKey must be a String, because call() casts it for the Base_Prop query.
     */
    public static <DATA_TYPE> QueryMasterDataTask createQueryBasePropTask(Long orgId, DATA_TYPE dataTypeKey,
                                                                          AbstractMasterDataValidateContext srcValidateModel,
                                                                          ILogHandler<MasterDataGroupTypeEnum> errorHandler,
                                                                          QFilter[] filter) {
        return new QueryMasterDataTask<>(MasterDataGroupTypeEnum.Base_Prop, dataTypeKey, orgId,
            srcValidateModel, (ILogHandler)errorHandler, filter);
    }

    /**
     * Has no org and no data type key; call() takes each row's key from its "group.number" value
     * instead.
     */
    public static QueryMasterDataTask createQueryAssistPropTask(AbstractMasterDataValidateContext srcValidateModel,
                                                                          ILogHandler<MigrationProcessStageEnum> errorHandler,
                                                                         QFilter[] filter) {
        return new QueryMasterDataTask<>(MasterDataGroupTypeEnum.Assist_Prop, null, srcValidateModel, errorHandler, filter);
    }

    /**
     * GL_Account has no case in call()'s switch, so it runs doCustomQuery, which returns 0 unless
     * a subclass overrides it.
     */
    public static QueryMasterDataTask createQueryGlAccountTask(Long orgId,
                                                                   AbstractMasterDataValidateContext srcValidateModel,
                                                                   ILogHandler<MasterDataGroupTypeEnum> errorHandler,
                                                                   QFilter[] filter) {
        return new QueryMasterDataTask<>(MasterDataGroupTypeEnum.GL_Account, orgId,
            srcValidateModel, (ILogHandler)errorHandler, filter);
    }

    /**
     * For example, prefix "Base", result 120 and a start 350 ms ago give "Base Query
     * [MasterData:Base_Prop: Group:<key>, Org:<org>] Cnt=120, TimeCost=350(ms)".
     */
    protected String getTimeCostLog(String prefix, int result, long startTime) {
        return String.format(TimeCost_Log_Template, prefix, masterDataGrpType, dataTypeKey, orgId, result,
            System.currentTimeMillis() - startTime);
    }

    @Override
    public Map<String, Object> call() throws Exception {
        // Stores the start time in milliseconds, which getQueryTimeCost returns.
        queryTimeCost = System.currentTimeMillis();
        // A new map is built on each call, so calling again replaces the earlier result.
        taskResult = new HashMap<>(4);
        taskResult.put("masterDataGrpType", this.masterDataGrpType);
        taskResult.put("dataTypeKey", this.dataTypeKey);
        taskResult.put("orgId", this.orgId);
        taskResult.put("model", this.srcValidateModel);
        taskResult.put("filter", this.filter);
        int queryResult = 0;
        switch (masterDataGrpType) {
            case Base_Prop:
                // The DAO hands each row to the context under the fixed dataTypeKey; its return
                // value becomes the "result" entry.
                queryResult = SysBasePropDataDaoImpl.queryBaseDataPkAndNumber((String)dataTypeKey, orgId,
                    rowData -> srcValidateModel.processValidateResult(dataTypeKey, rowData, autoUpdateRef),
                    filter);
                break;
            case Assist_Prop:
                // The key is each row's group number converted to String, so one query covers rows
                // of all assistant groups.
                queryResult = SysBasePropDataDaoImpl.queryAssistantPkAndNumber(
                    rowData -> srcValidateModel.processValidateResult(
                        ObjectConverterFactory.convert(rowData.get("group.number"), String.class),
                        rowData, autoUpdateRef),
                    filter);
                break;
            default:
                    queryResult = doCustomQuery(filter);
                    break;
        }
        // Read after the query, so messages added while the rows above were processed are
        // included.
        Collection<String> errorMsgs = srcValidateModel.getRefPropReferenceInfoErrorMsgs();
        taskResult.put("errorMsgs", errorMsgs);
        taskResult.put("result", queryResult);
        return taskResult;
    }

    //子类覆盖此方法，实现定制化的数据查询请求
    protected int doCustomQuery(QFilter[] filter) {
        return 0;
    }

    public MasterDataGroupTypeEnum getMasterDataGrpType() {
        return masterDataGrpType;
    }

    public Object getDataTypeKey() {
        return dataTypeKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public ILogHandler<MigrationProcessStageEnum> getErrorHandler() {
        return errorHandler;
    }

    public AbstractMasterDataValidateContext getSrcValidateModel() {
        return srcValidateModel;
    }

    public long getQueryTimeCost() {
        return queryTimeCost;
    }

    public boolean isAutoUpdateRef() {
        return autoUpdateRef;
    }

    public void setAutoUpdateRef(boolean autoUpdateRef) {
        this.autoUpdateRef = autoUpdateRef;
    }

    public Map<String, Object> getTaskResult() {
        return taskResult;
    }

}
