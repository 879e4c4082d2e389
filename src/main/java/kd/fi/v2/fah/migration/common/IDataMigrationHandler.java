package kd.fi.v2.fah.migration.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;

import kd.fi.v2.fah.migration.zip.IMigrationZipDataParser;
import kd.fi.v2.fah.migration.zip.IMigrationZipDataProvider;

/**
 * Writes objects into a migration file and reads them back from one.
 *
 * @param <FILE>  type of the migration file
 * @param <MODEL> type of the migrated objects
 */
public interface IDataMigrationHandler<FILE, MODEL> {

    /**
     * Creates the migration file from the objects the provider returns.
     *
     * @param dataProvider supplies the objects and their file entries
     * @param outputFile   file to create
     * @param fileComments extra entries of the file comment, may be null
     * @param creator      user who creates the file
     * @param pks          primary keys of the objects to migrate
     * @return the created file
     */
    FILE createMigrationFile(IMigrationZipDataProvider<MODEL> dataProvider, File outputFile,
                             Map<String, String> fileComments, String creator, Collection<?> pks) throws IOException;

    /**
     * Reads the objects of a migration file and hands each one to the processor.
     */
    void parseMigrationFile(FILE sourceFile, IMigrationZipDataParser<MODEL> dataParser,
                            IMigrationDataProcessor<FILE, MODEL> migrateProcessor) throws IOException;

    /**
     * Writes the stream to the output file and opens it as a migration file.
     */
    FILE inputStreamToMigrationFile(InputStream srcInputStream, File outputFile) throws IOException;

    /**
     * Returns the log handler that the steps of a migration run report their problems to.
     */
    IDataMigrationLogHandler getErrorHandler();

    /**
     * Replaces the log handler. Whether null is accepted is left to the implementation.
     */
    void setErrorHandler(IDataMigrationLogHandler errorHandler);
}
