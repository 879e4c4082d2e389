/*
 * Drives both directions of a zip-based data migration and keeps per-type result counts.
 * createMigrationFile asks a provider for migrate, index and custom entries in turn, streams each
 * into the archive, then stamps a JSON comment of metadata. parseMigrationFile lets a parser
 * initialise from the archive, deserializes each migrate-data entry and hands it to a processor,
 * reporting progress on the task context and through the optional log handler. Neither run clears
 * processResult or stageCode first, so counts accumulate across runs until resetCount is called.
 */
package kd.fi.v2.fah.migration.zip;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.zip.ZipFile;
import kd.bos.zip.model.FileHeader;
import kd.bos.zip.model.ZipParameters;
import kd.fi.ai.util.IOUtils;
import kd.fi.bd.indexing.constant.CDCStageEnum;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.IDataMigrationHandler;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IMigrationDataProcessor;
import kd.fi.v2.fah.migration.enums.MigrateDataTypeEnum;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.DateValueUtils;
import kd.fi.v2.fah.utils.FahSerializeHelper;

/**
 * <p>ZIP压缩文件格式的数据迁移的帮助工具类
 *
 * @param <MODEL>
 */
public class ZipFormatMigrationHelper<MODEL> implements IDataMigrationHandler<ZipFile, MODEL> {

	/**
	 * 全局参数：任务上下文
	 */
	protected BaseBackgroundTaskContext<Object> taskContext;

	/**
	 * Counters indexed first by a MigrateDataTypeEnum code, then by a ResultCountTypeEnum code;
	 * for example, a skipped migrate entry adds one to processResult[Migrate_Data code][Skip_Cnt
	 * code].
	 */
	protected int[][] processResult;
	/**
	 * Progress marker that starts at Waiting_Start and ends at Completed or Canceled, passing
	 * through Started and Processing.
	 */
	protected CDCStageEnum stageCode;
	/**
	 * Optional: every call on it is guarded by a null check, so a null handler means nothing is
	 * logged and errors take the default path.
	 */
	protected IDataMigrationLogHandler errorHandler;

	public BaseBackgroundTaskContext getTaskContext() {
		return taskContext;
	}

	public void setTaskContext(BaseBackgroundTaskContext taskContext) {
		this.taskContext = taskContext;
	}

	public ZipFormatMigrationHelper(BaseBackgroundTaskContext taskContext, IDataMigrationLogHandler errorHandler) {
		this();
		this.taskContext = taskContext;
		this.errorHandler = errorHandler;
	}

	public ZipFormatMigrationHelper(IDataMigrationLogHandler errorHandler) {
		this();
		this.errorHandler = errorHandler;
	}

	protected ZipFormatMigrationHelper() {
		// The row count passed is the number of data types, and rows are later indexed by each
		// type's code.
		this.processResult = ResultCountTypeEnum
				.getResultCountArray(MigrateDataTypeEnum.values().length);
		resetCount();
	}

	@JSONField(serialize = false)
	@JsonIgnore
	public void resetCount() {
		for (int[] grp : processResult) {
			for (int i = 0; i < grp.length; i++) {
				grp[i] = 0;
			}
		}
		this.stageCode = CDCStageEnum.Waiting_Start;
	}

	protected void updateStage(final CDCStageEnum newStage) {
		this.stageCode = newStage;
	}

	protected int updateResultCount(final int grpType, final int resultCntType, final int addCnt) {
		return (this.processResult[grpType][resultCntType] += addCnt);
	}

	protected int updateResultCount(final int grpType, final int resultCntType) {
		return updateResultCount(grpType, resultCntType, 1);
	}

	/**
	 * @param dataProvider  模型对象Provider接口
	 * @param outputFile    输出数据压缩文件
	 * @param fileComments  创建时候设置zip文件的元数据
	 * @param pks           读取的数据的主键值列表
	 * @throws IOException
	 */
	@Override
	public ZipFile createMigrationFile(final IMigrationZipDataProvider<MODEL> dataProvider, final File outputFile,
									   final Map<String, String> fileComments, final String creator, final Collection<?> pks) throws IOException {
		if (outputFile == null || dataProvider == null) {
			throw new IllegalArgumentException("Output Zip File or Data Provider cannot be null!");
		}

		final boolean hasErrorHandler = errorHandler != null;
		updateStage(CDCStageEnum.Started);

		final String outputFileName = outputFile.getName();
		MigrationProcessStageEnum stageEnum = MigrationProcessStageEnum.Create_File;
		String errorMsgBuf = String.format("Error on Create Zip [%s]", outputFileName);
		MODEL model = null;

		final ZipFile zipFile = new ZipFile(outputFile);
		final Map<String, String> zipFileComments = new LinkedHashMap<>(4);
		// Caller entries go in first, so the four fixed keys below overwrite any caller entry with
		// the same name.
		if (fileComments != null && !fileComments.isEmpty()) {
			zipFileComments.putAll(fileComments);
		}
		zipFileComments.put("Data-Category", dataProvider.getMigrateDataCategory());
		zipFileComments.put("Data-Version", dataProvider.getDataVersion());
		zipFileComments.put("File-Create-Time", DateValueUtils.dateToString(new Date(System.currentTimeMillis()), "yyyy.MM.dd HH:mm:ss"));
		zipFileComments.put("Creator", creator);

		updateStage(CDCStageEnum.Processing);
		int dataGrpCode, idx;
		Iterator<PairTuple<MODEL, ZipParameters>> iterator;
		ZipParameters zipParameters;
		InputStream inputStream = null;
		// Types are visited in enum declaration order; only the migrate-data call receives the
		// keys, and the others get null.
		for (MigrateDataTypeEnum fileType : MigrateDataTypeEnum.values()) {
			dataGrpCode = fileType.getCode();
			switch (fileType) {
				case Migrate_Data:
					iterator = dataProvider.getOutputDataEx(fileType, pks);
					stageEnum = MigrationProcessStageEnum.Append_Migrate_Data;
					break;
				case Index_Data:
					stageEnum = MigrationProcessStageEnum.Append_Index_Data;
					iterator = dataProvider.getOutputDataEx(fileType, null);
					break;
				case Custom_Data:
					stageEnum = MigrationProcessStageEnum.Append_Customized_Data;
					iterator = dataProvider.getOutputDataEx(fileType, null);
					break;
				default:
					continue;
			}

			// idx counts only the entries written for this type and is used to number error
			// messages.
			idx = 0;
			inputStream = null;
			while (iterator.hasNext()) {
				try {
					PairTuple<MODEL, ZipParameters> buf;
					// A null tuple, model or parameter set counts as a skip, not a failure, and
					// writes nothing.
					if ((buf = iterator.next()) == null || (model = buf.getKey()) == null || (zipParameters = buf.getValue()) == null) {
						updateResultCount(dataGrpCode, ResultCountTypeEnum.Skip_Cnt.getCode());
						continue;
					}

					// Built before the write so that a failure message names the entry being
					// appended.
					errorMsgBuf = String.format("%d).Error on append [%s] data into Zip [%s]: [%s]", idx, fileType.name(), outputFileName, zipParameters.getFileNameInZip());
					inputStream = dataProvider.getDataInputStream(model, zipParameters);
					zipFile.addStream(inputStream, zipParameters);
					idx++;
					updateResultCount(dataGrpCode, ResultCountTypeEnum.Success_Cnt.getCode());
				} catch (Exception ex) {
					updateResultCount(dataGrpCode, ResultCountTypeEnum.Failed_Cnt.getCode());
					// If the handler returns true, the loop goes on with the next entry; otherwise
					// the stage becomes Canceled and the cause is rethrown as an IOException,
					// ending the whole run.
					if (hasErrorHandler && errorHandler.onError(stageEnum, model, errorMsgBuf, taskContext)) {
						continue;
					}
					this.stageCode = CDCStageEnum.Canceled;
					throw new IOException(ex.getLocalizedMessage(), ex);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			}
		}

		try {
			stageEnum = MigrationProcessStageEnum.Finalize_Customized_Output_File;
			errorMsgBuf = String.format("Error on Finalize Customized Zip File[%s]", outputFile);
			// The provider's completion hook runs before the comment is set; any exception here is
			// reported as fatal rather than as a skippable error.
			dataProvider.onCompletedOutputMigrationFile(zipFile);
			updateStage(CDCStageEnum.Completed);
			zipFile.setComment(FahSerializeHelper.getInstance().toJSONString(zipFileComments, true));
			return zipFile;
		} catch (Exception ex) {
			if (hasErrorHandler) {
				errorHandler.onFatal(stageEnum, model, errorMsgBuf, taskContext);
			}
			this.stageCode = CDCStageEnum.Canceled;
			throw new IOException(ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * @param sourceFile    数据压缩文件
	 * @param dataParser    数据迁移数据转换接口
	 * @param migrateProcessor
	 */
	@Override
	public void parseMigrationFile(final ZipFile sourceFile, IMigrationZipDataParser<MODEL> dataParser,
								   IMigrationDataProcessor<ZipFile, MODEL> migrateProcessor) throws IOException {
		// Missing arguments end the call quietly with no status change; taskContext, by contrast,
		// is dereferenced without a check and must be set.
		if (sourceFile == null || dataParser == null || migrateProcessor == null) {
			return;
		}
		taskContext.setTaskStatus(TaskStatusEnum.PROCESSING);
		// The expected total counts every header, including directories and non-migrate entries,
		// while successes are counted only for processed migrate entries.
		taskContext.setTaskPoints(ResultCountTypeEnum.Total_Expect_Cnt, sourceFile.getFileHeaders().size());
		BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import, taskContext.getTaskStatus(),
				null, taskContext);
		updateStage(CDCStageEnum.Started);

		final boolean hasErrorHandler = errorHandler != null;
		MigrationProcessStageEnum stageEnum = MigrationProcessStageEnum.Init_Parse_File;
		final Collection<String> errorMsg = dataParser.initFromMigrationFile(sourceFile);
		// Init errors abort the run only when a handler exists to receive them; with no handler
		// the messages are dropped and parsing continues.
		if (hasErrorHandler && errorMsg != null && !errorMsg.isEmpty()) {
			errorHandler.onErrorEx(LogLevelEnum.Fatal, stageEnum, null, errorMsg, taskContext);
			updateStage(CDCStageEnum.Canceled);
			return;
		}

		updateStage(CDCStageEnum.Processing);
		// All counts from this run go to the migrate-data row; idx numbers entries in messages and
		// advances only on success.
		int idx = 1, resultCntGrp = MigrateDataTypeEnum.Migrate_Data.getCode();

		TaskStatusEnum totalTaskStatus = null;
		for (FileHeader fileHeader : sourceFile.getFileHeaders()) {
			// Only files the parser classifies as migrate data are parsed; index and custom
			// entries are skipped here.
			if (fileHeader.isDirectory() || MigrateDataTypeEnum.Migrate_Data != dataParser.parseDataType(fileHeader)) {
				continue;
			}
			stageEnum = MigrationProcessStageEnum.Parse_Migrate_Data;
			final String errorMsgBuf = String.format("Error on Parse (%d) File: [%s]", idx, fileHeader.getFileName());
			MODEL model;
			// A null model, which the base parser returns for a missing stream or empty content,
			// counts as failed, and the loop moves on.
			if ((model = dataParser.parseFromMigrateFile(fileHeader, sourceFile.getInputStream(fileHeader))) == null) {
				updateResultCount(resultCntGrp, ResultCountTypeEnum.Failed_Cnt.getCode());
				if (hasErrorHandler) {
					errorHandler.onError(stageEnum, fileHeader, errorMsgBuf, taskContext);
				}
				continue;
			}

			stageEnum = MigrationProcessStageEnum.Process_Migrate_Data;
			taskContext.setErrorMsg(null);
			PairTuple<LogLevelEnum, List<String>> result = migrateProcessor.processMigrationData(model, taskContext);
			// The failure branch needs a handler and a non-empty message list, so a non-null
			// result must carry a non-null list.
			if (hasErrorHandler && result != null && !result.getValue().isEmpty()) {
				updateResultCount(resultCntGrp, ResultCountTypeEnum.Failed_Cnt.getCode());
				LogLevelEnum logLevelEnum = result.getKey();
				errorHandler.onErrorEx(logLevelEnum, stageEnum, model, result.getValue(), taskContext);
				// FAILURE is sticky: a Warning sets WAIN only while no Error has been seen, and
				// other levels change nothing. For example, Warning then Error ends as FAILURE,
				// and Error then Warning stays FAILURE.
				if (totalTaskStatus != TaskStatusEnum.FAILURE) {
					if (LogLevelEnum.Warning == logLevelEnum) {
						totalTaskStatus = TaskStatusEnum.WAIN;
					} else if (LogLevelEnum.Error == logLevelEnum) {
						totalTaskStatus = TaskStatusEnum.FAILURE;
					}
				}
				continue;
			}
			// Success is tallied on the task context and on the local counter per entry.
			final int successCnt = taskContext.getTaskPoints(ResultCountTypeEnum.Success_Cnt);
			taskContext.setTaskPoints(ResultCountTypeEnum.Success_Cnt, successCnt + 1);
			if (hasErrorHandler) {
				errorHandler.onInfo(LogLevelEnum.Info, stageEnum, model, taskContext);
			}
			idx++;
			updateResultCount(resultCntGrp, ResultCountTypeEnum.Success_Cnt.getCode());
		}

		// Any warning or error marks the run Canceled and sets the task to WAIN or FAILURE; the
		// final onErrorEx call passes the init messages, not the per-entry ones.
		if (null != totalTaskStatus) {
			taskContext.setTaskStatus(totalTaskStatus);
			if (hasErrorHandler) {
				errorHandler.onErrorEx(LogLevelEnum.Error, stageEnum, null, errorMsg, taskContext);
			}
			updateStage(CDCStageEnum.Canceled);
		} else {
			taskContext.setTaskStatus(TaskStatusEnum.COMPLETED);
			if (hasErrorHandler) {
				errorHandler.onInfo(LogLevelEnum.Info, stageEnum, null, taskContext);
			}
			updateStage(CDCStageEnum.Completed);
		}
	}

	/**
	 * @param srcInputStream 数据压缩包的二进制数据
	 * @param outputFile     输出的数据压缩文件
	 */
	@Override
	public ZipFile inputStreamToMigrationFile(InputStream srcInputStream, File outputFile) throws IOException {
		// Copies the stream to outputFile first and then opens the archive on that file, so the
		// returned ZipFile reads from disk.
		IOUtils.inputStreamToFile(srcInputStream, outputFile);
		return new ZipFile(outputFile);
	}

	@Override
	public IDataMigrationLogHandler getErrorHandler() {
		return this.errorHandler;
	}

	@Override
	public void setErrorHandler(IDataMigrationLogHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public int getProcessResult(final int grp, final ResultCountTypeEnum resultCntType) {
		// A null count type reads as 0; grp must be a valid row index, or the array access throws.
		return resultCntType == null ? 0 : this.processResult[grp][resultCntType.getCode()];
	}
}
