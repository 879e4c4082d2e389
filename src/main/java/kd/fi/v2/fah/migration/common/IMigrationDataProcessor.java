package kd.fi.v2.fah.migration.common;

import java.util.Collection;
import java.util.List;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;

/**
 * Imports the objects read from a migration file.
 *
 * @param <FILE>  type of the migration file
 * @param <MODEL> type of the migrated objects
 */
public interface IMigrationDataProcessor<FILE, MODEL> {

    /**
     * Imports one object.
     *
     * @return the worst level reached and the messages to log; an empty message list means the
     * object was imported without remarks
     */
    PairTuple<LogLevelEnum, List<String>> processMigrationData(MODEL srcData, BaseBackgroundTaskContext<Object> taskContext,
                                                               Object... params);

    /**
     * Runs after every object of the file was processed.
     *
     * @return error messages, empty when there are none
     */
    Collection<String> completeMigrationProcess(FILE srcMigrationFile);
}
