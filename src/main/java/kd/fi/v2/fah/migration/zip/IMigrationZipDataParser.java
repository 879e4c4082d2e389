package kd.fi.v2.fah.migration.zip;

import java.io.InputStream;
import java.util.Collection;

import kd.bos.zip.ZipFile;
import kd.bos.zip.model.FileHeader;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;

/**
 * Reads migrated objects from the entries of a zip migration file.
 *
 * @param <MODEL> type of the migrated objects
 */
public interface IMigrationZipDataParser<MODEL> {

    /**
     * Tells the kind of data an entry holds, from the entry path.
     */
    MigrateDataTypeEnum parseDataType(FileHeader fileHeader);

    /**
     * Prepares the parser from the whole file before the entries are read.
     *
     * @return fatal error messages; null or empty when the file can be read
     */
    Collection<String> initFromMigrationFile(ZipFile srcMigrationFile);

    /**
     * Reads the object of one entry.
     *
     * @return the object, null when the entry holds none
     */
    MODEL parseFromMigrateFile(FileHeader fileHeader, InputStream inputStream);
}
