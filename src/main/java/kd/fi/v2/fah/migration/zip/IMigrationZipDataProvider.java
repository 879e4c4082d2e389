package kd.fi.v2.fah.migration.zip;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;

/**
 * Supplies the objects written into a zip migration file.
 *
 * @param <MODEL> type of the migrated objects
 */
public interface IMigrationZipDataProvider<MODEL> {

    /**
     * Category of the migrated data, written into the file comment.
     */
    String getMigrateDataCategory();

    /**
     * Version of the data format, written into the file comment.
     */
    String getDataVersion();

    /**
     * Returns the objects of one kind of data, each with the parameters of its zip entry.
     *
     * @param dataType kind of data
     * @param pks      primary keys of the objects to export; null for kinds that are not chosen by key
     */
    <PK> Iterator<PairTuple<MODEL, ZipParameters>> getOutputDataEx(MigrateDataTypeEnum dataType, Collection<PK> pks);

    /**
     * Content of the zip entry of an object.
     */
    InputStream getDataInputStream(MODEL sourceData, ZipParameters zipParameters);

    /**
     * Runs after every entry was written.
     *
     * @return true when the file is complete
     */
    boolean onCompletedOutputMigrationFile(ZipFile migrationFile);
}
