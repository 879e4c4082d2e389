package kd.fi.v2.fah.migration.common;

import java.util.Collection;
import java.util.Collections;

import kd.fi.v2.fah.log.ILogHandler;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;

/**
 * Log handler of a data migration; the steps are {@link MigrationProcessStageEnum} constants. The
 * shortcuts below all end in {@link #onErrorEx(LogLevelEnum, Object, Object, Collection, Throwable,
 * BaseBackgroundTaskContext)}.
 */
public interface IDataMigrationLogHandler extends ILogHandler<MigrationProcessStageEnum> {

    /**
     * Records an error without a cause.
     */
    default boolean onErrorEx(LogLevelEnum logLevel, MigrationProcessStageEnum stage, Object srcModel,
                              Collection<String> errorMsg, BaseBackgroundTaskContext<Object> taskContext) {
        // The cause is passed as null, so this records the same as the six-argument call without a
        // throwable.
        return onErrorEx(logLevel, stage, srcModel, errorMsg, null, taskContext);
    }

    /**
     * Records one error message at level Error.
     *
     * @return true when the record was taken, so the migration may go on with the next object
     */
    default boolean onError(MigrationProcessStageEnum stage, Object srcModel, String errorMsg,
                            BaseBackgroundTaskContext<Object> taskContext) {
        // The level is fixed at Error. A null message is passed as a null list, not as a list
        // holding null.
        return onErrorEx(LogLevelEnum.Error, stage, srcModel,
                errorMsg == null ? null : Collections.singletonList(errorMsg), null, taskContext);
    }

    /**
     * Records one message at level Fatal, without a cause.
     */
    default boolean onFatal(MigrationProcessStageEnum stage, Object srcModel, String errorMsg,
                            BaseBackgroundTaskContext<Object> taskContext) {
        // The five-argument call resolves to the inherited onFatal, not to this four-argument one,
        // so it does not recurse. That method wraps the message and records it at level Fatal.
        return onFatal(stage, srcModel, errorMsg, null, taskContext);
    }
}
