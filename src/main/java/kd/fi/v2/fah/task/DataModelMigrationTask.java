/*
 * Runs a data-model migration as a scheduled background task, where the task type in the
 * parameters chooses between writing a migration zip for the listed model numbers and parsing an
 * existing zip. A single task context, with an id generated for t_fah_bgtask_log, is shared by the
 * helper and the log calls, so the status and counters set on it are passed along with each save.
 * The export saves its header log before building the file, then its completion info; the import
 * only parses.
 */
package kd.fi.v2.fah.task;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.datamodels.DataModelMigrationLogHandler;
import kd.fi.v2.fah.migration.datamodels.DataModelZipMigrationHandler;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.migration.zip.ZipFormatMigrationHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * Background task of the data-model migration zip. Parameters: taskType
 * (Ext_DataModel_Migration_Export or Ext_DataModel_Migration_Import), file (the zip) and, for the
 * export, numbers (the model numbers). Both leave their task log in fah_bgtask_log.
 */
public class DataModelMigrationTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // An unknown or missing taskType fails here with the exception of Enum.valueOf, before any
        // log is written.
        BackgroundTaskTypeEnum taskType = BackgroundTaskTypeEnum.valueOf((String) map.get("taskType"));
        File file = new File((String) map.get("file"));
        BaseBackgroundTaskContext<Object> taskContext = new BaseBackgroundTaskContext<>(DB.genLongId("t_fah_bgtask_log"), taskType);
        ZipFormatMigrationHelper<DataModelCfg> helper = new ZipFormatMigrationHelper<>(taskContext, new DataModelMigrationLogHandler());
        DataModelZipMigrationHandler handler = new DataModelZipMigrationHandler();
        try {
            if (BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export == taskType) {
                // The numbers are read only for the export; their count is recorded as the
                // expected total.
                Collection<?> numbers = (Collection<?>) map.get("numbers");
                // The header is saved first, so the errors of single models are added to it.
                taskContext.setTaskStatus(TaskStatusEnum.PROCESSING);
                taskContext.setTaskPoints(ResultCountTypeEnum.Total_Expect_Cnt, numbers.size());
                BgTaskLogDao.saveTaskLog(taskType, TaskStatusEnum.PROCESSING, null, taskContext);
                // The returned object is closed at once, before the completed status and the
                // success count are set.
                helper.createMigrationFile(handler, file, null, String.valueOf(RequestContext.get().getCurrUserId()), numbers).close();
                taskContext.setTaskStatus(TaskStatusEnum.COMPLETED);
                // The success count comes from the helper's result for the Migrate_Data type, not
                // from the number of requested models.
                taskContext.setTaskPoints(ResultCountTypeEnum.Success_Cnt,
                        helper.getProcessResult(MigrateDataTypeEnum.Migrate_Data.getCode(), ResultCountTypeEnum.Success_Cnt));
                BgTaskLogDao.saveInfoLog(LogLevelEnum.Info, MigrationProcessStageEnum.Finalize_Customized_Output_File, null, taskContext);
            } else {
                // The zip is closed even when parsing throws; this method sets no status or
                // counters for the import.
                try (ZipFile zip = new ZipFile(file)) {
                    helper.parseMigrationFile(zip, handler, handler);
                }
            }
        } catch (IOException e) {
            // An IOException from either branch is rethrown as a system-error KDException carrying
            // its message.
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }
    }
}
