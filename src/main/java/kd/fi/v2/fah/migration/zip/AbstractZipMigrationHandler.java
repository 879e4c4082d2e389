/*
 * Base for a handler that both writes and reads one kind of model in a zip-based migration. On
 * output, getOutputDataEx routes each data type to its own iterator of model and zip-entry
 * parameters, and getDataInputStream turns each model into a JSON stream for its entry. On input,
 * parseDataType sorts entries by path prefix, and parseFromMigrateFile reads an entry's text and
 * deserializes it into the class from getSerializeClass. Subclasses must supply the keyed data
 * iterator and that class; index and custom data default to nothing.
 */
package kd.fi.v2.fah.migration.zip;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import kd.bos.orm.query.QFilter;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.FileHeader;
import kd.bos.zip.model.ZipParameters;
import kd.fi.ai.util.IOUtils;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.migration.common.IMigrationDataProcessor;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @param <MODEL>
 */
public abstract class AbstractZipMigrationHandler<MODEL> implements IMigrationZipDataProvider<MODEL>,
		IMigrationZipDataParser<MODEL>, IMigrationDataProcessor<ZipFile, MODEL> {
	private static final String Default_Version_Number = "1.0";

	protected String dataVersion;
	protected String migrateDataCategory;

	/**
	 * Shared iterator over an empty list; it never yields, so one instance can be returned for
	 * every type that has no data.
	 */
	protected final Iterator<PairTuple<MODEL, ZipParameters>> emptyIterator = new LinkedList<PairTuple<MODEL, ZipParameters>>().iterator();

	protected AbstractZipMigrationHandler() {
		this.dataVersion = Default_Version_Number;
	}

	@Override
	public MigrateDataTypeEnum parseDataType(FileHeader fileHeader) {
		if (fileHeader == null) {
			return null;
		}
		// Lower-cased with Locale.ROOT so the prefix tests do not depend on the default locale; a
		// name matching neither prefix counts as custom data.
		final String filePath = fileHeader.getFileName().toLowerCase(Locale.ROOT);
		if (filePath.startsWith(MigrateDataTypeEnum.Migrate_Data.getPathPrefix())) {
			return MigrateDataTypeEnum.Migrate_Data;
		}

		if (filePath.startsWith(MigrateDataTypeEnum.Index_Data.getPathPrefix())) {
			return MigrateDataTypeEnum.Index_Data;
		}
		return MigrateDataTypeEnum.Custom_Data;
	}

	@Override
	public InputStream getDataInputStream(MODEL sourceData, ZipParameters zipParameters) {
		return FahSerializeHelper.getInstance().getJsonInputStream(sourceData);
	}

	@Override
	public <PK> Iterator<PairTuple<MODEL, ZipParameters>> getOutputDataEx(MigrateDataTypeEnum dataType,
																		  final Collection<PK> pks) {
		if (dataType != null) {
			switch (dataType) {
				case Migrate_Data:
					return getMirgationData(pks);
				case Index_Data:
					return getIndexData();
				case Custom_Data:
					return getCustomData();
				default:
					break;
			}
		}

		// A null type, or one with no case above, yields no entries.
		return emptyIterator;
	}

	@Override
	public boolean onCompletedOutputMigrationFile(ZipFile migrationFile) {
		return true;
	}

	protected Iterator<PairTuple<MODEL, ZipParameters>> getMirgationData(QFilter filter, String[] orderBys) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Receives the keys exactly as they were passed to getOutputDataEx for migrate data.
	 */
	protected abstract <PK> Iterator<PairTuple<MODEL, ZipParameters>> getMirgationData(Collection<PK> pks);

	/**
	 * 获取索引数据
	 *
	 * @return {@link Iterator}
	 */
	protected Iterator<PairTuple<MODEL, ZipParameters>> getIndexData() {
		return emptyIterator;
	}

	/**
	 * 获取定制化数据对象集合
	 *
	 * @return {@link Iterator}
	 */
	protected Iterator<PairTuple<MODEL, ZipParameters>> getCustomData() {
		return emptyIterator;
	}

	@Override
	public Collection<String> initFromMigrationFile(final ZipFile srcMigrationFile) {
		return Collections.emptyList();
	}

	@Override
	public MODEL parseFromMigrateFile(FileHeader fileHeader, InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}

		// The whole entry is read into one string; empty content returns null, the same as a
		// missing stream.
		final String fileBuffer = IOUtils.readFully(inputStream);

		if (StringUtils.isEmpty(fileBuffer)) {
			return null;
		}

		return FahSerializeHelper.getInstance().parse(fileBuffer, getSerializeClass());
	}

	protected abstract Class<MODEL> getSerializeClass();

	@Override
	public String getDataVersion() {
		return dataVersion;
	}
}
