/*
 * Batches master data references into one validate context per group type, creating each context
 * when the first value of that group is registered, and later runs query tasks over every
 * populated context. Assist property and GL account contexts are queried by a single task called
 * inline, while base property contexts get one task per data type, run serially or submitted to
 * the thread service when parallel mode is on. Error messages returned by base property tasks are
 * copied into the shared task context, and any failure is logged as fatal and rethrown.
 */
package kd.fi.v2.fah.validator.processor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Future;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import org.jetbrains.annotations.NotNull;
import kd.fi.v2.fah.log.ILogHandler;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.validator.IUpdatableRef;
import kd.fi.v2.fah.validator.context.AbstractMasterDataValidateContext;
import kd.fi.v2.fah.validator.context.BasePropReferenceInfo;
import kd.fi.v2.fah.validator.context.IDKeyBatchValidateContext;
import kd.fi.v2.fah.validator.context.NumberKeyBatchValidateContext;

public class MasterDataBatchValidateProcessor<DATA_KEY, DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>, LOG extends ILogHandler> implements IMasterDataBatchValidateProcessor<DATA_KEY, DATA_VALUE, REF> {
    protected LOG logHandler;
    protected BaseBackgroundTaskContext<Object> taskContext;
    protected boolean enableParallel;
    /**
     * Indexed by MasterDataGroupTypeEnum.getCode(); a slot stays null until a value of that group
     * is registered.
     */
    protected AbstractMasterDataValidateContext<?, DATA_KEY, DATA_VALUE, REF>[] valueGroup;
    protected Long orgId;

    public MasterDataBatchValidateProcessor(Long orgId, LOG logHandler, boolean enableParallel, BaseBackgroundTaskContext<Object> taskContext) {
        this.orgId = orgId;
        this.logHandler = logHandler;
        this.enableParallel = enableParallel;
        this.taskContext = taskContext;
        // Sized by the enum's constant count, so each group's getCode must fall between zero and
        // that count minus one or the array access throws.
        this.valueGroup = new AbstractMasterDataValidateContext[MasterDataGroupTypeEnum.values().length];
    }

    /**
     * Clears the contexts but keeps them in their slots, so later registrations reuse the same
     * context objects and their key kind.
     */
    public void clear() {
        for(int i = 0; i < this.valueGroup.length; ++i) {
            if (this.valueGroup[i] != null) {
                this.valueGroup[i].clear();
            }
        }

    }

    public BasePropReferenceInfo<DATA_VALUE, REF> registerValidateData(@NotNull MasterDataGroupTypeEnum dataGrpType, @NotNull Object dataType, @NotNull DATA_KEY dataKey, DATA_VALUE dataValue, REF ref) {
        AbstractMasterDataValidateContext model = this.valueGroup[dataGrpType.getCode()];
        if (model == null) {
            // The first registration decides the context's key kind from the class of dataType;
            // later registrations in the same group reuse that context whatever their dataType.
            model = this.valueGroup[dataGrpType.getCode()] = this.createMasterDataValidateModel(dataGrpType, dataType);
        }
        return model.registerValidateData(dataType, dataKey, dataValue, ref);
    }

    protected AbstractMasterDataValidateContext createMasterDataValidateModel(@NotNull MasterDataGroupTypeEnum dataGrpType, Object masterDataType) {
        // A String data type gets a number-keyed context and a Long one an ID-keyed context; any
        // other class, including null, throws IllegalArgumentException.
        if (masterDataType instanceof String) {
            return new NumberKeyBatchValidateContext(dataGrpType);
        } else if (masterDataType instanceof Long) {
            return new IDKeyBatchValidateContext(dataGrpType);
        } else {
            throw new IllegalArgumentException(String.format("Unknown Master Data [Grp=%s, Type=%s]", dataGrpType, masterDataType));
        }
    }

    /**
     * Walks groups in enum order and skips empty slots; the orgId argument, not the stored field,
     * goes to the queries, and the result is true whenever no exception escapes.
     */
    public boolean doQueryAndValidate(Long orgId, BaseBackgroundTaskContext<Object> taskContext) {
        MasterDataGroupTypeEnum[] groupTypes = MasterDataGroupTypeEnum.values();
        int groupCount = groupTypes.length;

        for(int i = 0; i < groupCount; ++i) {
            MasterDataGroupTypeEnum masterDataType = groupTypes[i];
            if (this.valueGroup[masterDataType.getCode()] != null) {
                queryMasterData(this.valueGroup[masterDataType.getCode()], orgId, this.logHandler, this.enableParallel);
            }
        }

        return true;
    }

    protected <DATA_TYPE> boolean queryMasterData(@NotNull AbstractMasterDataValidateContext<DATA_TYPE, DATA_KEY, DATA_VALUE, REF> dataValidateModel, Long orgId, LOG logHandler, boolean enableParallel) {
        MasterDataGroupTypeEnum masterDataGrpType = dataValidateModel.getMasterDataGrpType();

        try {
            switch(masterDataGrpType) {
                case Assist_Prop:
                    // Assist property queries take no org and a filter built with a null data
                    // type, covering the whole group at once.
                    QueryMasterDataTask task = QueryMasterDataTask.createQueryAssistPropTask(dataValidateModel, logHandler, dataValidateModel.getQueryFilter(null));
                    task.call();
                    break;
                case GL_Account:
                    QueryMasterDataTask task1 = QueryMasterDataTask.createQueryGlAccountTask(orgId, dataValidateModel, logHandler, dataValidateModel.getQueryFilter(null));
                    task1.call();
                    break;
                case Base_Prop:
                    List<Future<Map<String, Object>>> futureList = new LinkedList();
                    Iterator entryIterator = dataValidateModel.getValues().entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Entry<DATA_TYPE, Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>>> en = (Entry)entryIterator.next();
                        if (en != null) {
                            DATA_TYPE dataType = en.getKey();
                            // Each distinct data type key in the context's values map gets its own
                            // task with a filter for that type.
                            QueryMasterDataTask task2 = QueryMasterDataTask.createQueryBasePropTask(orgId, dataType, dataValidateModel, logHandler, dataValidateModel.getQueryFilter(dataType));
                            if (enableParallel) {
                                // In parallel mode tasks only start here; results are gathered
                                // after the loop, so queries for all data types can overlap.
                                futureList.add(ThreadService.submit(task2, TaskType.FAH_MASTER_DATA_VALIDATE));
                            } else {
                                // The serial path reads errorMsgs from the task result and
                                // copies them to the task context.
                                Map<String, Object> resultMap = task2.call();
                                Object errorMsgs = resultMap.get("errorMsgs");
                                if (null != errorMsgs) {
                                    this.taskContext.setErrorMsg((List)errorMsgs);
                                }
                            }
                        }
                    }

                    if (!futureList.isEmpty()) {
                        Iterator futureIterator = futureList.iterator();

                        while(futureIterator.hasNext()) {
                            Future<Map<String, Object>> future = (Future)futureIterator.next();
                            // Future.get blocks until each task finishes, in submission order; a
                            // task failure surfaces as ExecutionException and reaches the catch
                            // below.
                            Map<String, Object> futureResult = future.get();
                            Object futureErrorMsgs = futureResult.get("errorMsgs");
                            if (null != futureErrorMsgs) {
                                this.taskContext.setErrorMsg((List)futureErrorMsgs);
                            }
                        }
                    }
                    break;
                default:
                    // Group types without a branch return false without querying.
                    return false;
            }

            return true;
        } catch (Exception ex) {
            // Every failure, including one from a task or future, is logged as fatal under the
            // migrate stage and then rethrown with the org and context in the message.
            logHandler.onFatal(MigrationProcessStageEnum.Process_Migrate_Data, dataValidateModel, "Error on Create Query Task", ex, this.taskContext);
            throw new RuntimeException(String.format("Error on Execute Query Master Data Task:org=%s, model=%s,", orgId, dataValidateModel), ex);
        }
    }

    public LOG getLogHandler() {
        return this.logHandler;
    }

    public void setLogHandler(LOG logHandler) {
        this.logHandler = logHandler;
    }

    public boolean isEnableParallel() {
        return this.enableParallel;
    }

    public void setEnableParallel(boolean enableParallel) {
        this.enableParallel = enableParallel;
    }

    public Long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
