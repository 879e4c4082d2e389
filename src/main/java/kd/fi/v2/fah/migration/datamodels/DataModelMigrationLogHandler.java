/*
 * Routes data model migration log events to the background task log. Error events go to the error
 * log together with their messages and throwable, and info events go to the info log, both tied to
 * the given task context.
 */
package kd.fi.v2.fah.migration.datamodels;

import java.util.Collection;

import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;

public class DataModelMigrationLogHandler implements IDataMigrationLogHandler {
    @Override
    public boolean onErrorEx(LogLevelEnum logLevel, MigrationProcessStageEnum migrationProcessStageEnum, Object srcModel,
                             Collection<String> errorMsg, Throwable throwable, BaseBackgroundTaskContext<Object> taskContext) {
        // The boolean reported by the DAO for the save is passed back to the caller unchanged.
        return BgTaskLogDao.saveErrorLog(logLevel, migrationProcessStageEnum, srcModel, errorMsg, throwable, taskContext);
    }

    @Override
    public boolean onInfo(LogLevelEnum logLevel, MigrationProcessStageEnum migrationProcessStageEnum, Object srcModel,
                          BaseBackgroundTaskContext<Object> taskContext) {
        return BgTaskLogDao.saveInfoLog(logLevel, migrationProcessStageEnum, srcModel, taskContext);
    }
}
