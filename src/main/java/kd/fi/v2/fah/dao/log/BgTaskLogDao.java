/*
 * Writes background-task log records of the FAH_BGTASK_LOG form. Each record is a header holding
 * task type, status, work points and times, plus an entry collection of per-step messages.
 * saveTaskLog creates a new record and takes its id from the task context when one is given.
 * saveInfoLog and saveErrorLog load the record by that context's task id, so they only find it
 * after a saveTaskLog with the same context has run. Each update appends at most one entry row,
 * refreshes status and completion time, and saves the whole record outside the caller's
 * transaction.
 */
package kd.fi.v2.fah.dao.log;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.enums.MigrationProcessStageEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.task.status.ResultCountTypeEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class BgTaskLogDao {

	public static void saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum taskStatus,
                                     List<Object[]> detailInfoList) {
		// Without a context the record gets no preset id and no work points, so later info or
		// error calls cannot reload it by task id.
		saveTaskLog(taskType, taskStatus, detailInfoList, null);
	}

	@SuppressWarnings("Duplicates")
	public static void saveTaskLog(BackgroundTaskTypeEnum taskType, TaskStatusEnum taskStatus,
                                     List<Object[]> detailInfoList, BaseBackgroundTaskContext<Object> taskContext) {
        DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_BGTASK_LOG);

        if (null != taskContext) {
            taskLog.set("id", taskContext.getTaskId());
        }

        taskLog.set("tasktype", taskType.getStringValue());
        taskLog.set("taskname", taskType.getName());
        taskLog.set("instanceid", Instance.getInstanceId());
        taskLog.set("creatorid", RequestContext.get().getCurrUserId());

        if (null != taskContext) {
	        // Work points are read from the context's success and expected-total counters;
	        // saveInfoLog refreshes cmpworkpoint again later.
	        taskLog.set("cmpworkpoint", taskContext.getTaskPoints(ResultCountTypeEnum.Success_Cnt));
	        taskLog.set("totalworkpoint", taskContext.getTaskPoints(ResultCountTypeEnum.Total_Expect_Cnt));
        }
        Date current = new Date();
        taskLog.set("createtime", current);
        taskLog.set("taskstatus", taskStatus.getStringValue());

        // Statuses whose code is above 2 get a completion time equal to the creation time; lower
        // codes leave comptime empty.
        if (taskStatus.getCode() > 2) {
            taskLog.set("taskstatus", taskStatus.getStringValue());
            taskLog.set("comptime", current);
        }

        if (null != detailInfoList && !detailInfoList.isEmpty()) {
        	DynamicObjectCollection entryEntity = taskLog.getDynamicObjectCollection("entryentity");
	        // Each detail array is read by position: [0] a LogLevelEnum, [1] a TaskStatusEnum, [2]
	        // a String message or null; any other types throw ClassCastException at the casts.
	        for (int i = 0; i < detailInfoList.size(); i++) {
		        DynamicObject row = entryEntity.addNew();
		        Object[] detailInfo = detailInfoList.get(i);
		        // Here seq starts at 0, whereas the appending methods below use the 1-based row
		        // count.
		        row.set("seq", i);
		        row.set("loglevel", ((LogLevelEnum)detailInfo[0]).getStringValue());
		        row.set("taskstepstatus", ((TaskStatusEnum)detailInfo[1]).getStringValue());
		        String msg = (String)detailInfo[2];
		        // A null message leaves both message fields of the row empty.
		        if (null != msg) {
		        	// msg holds at most 255 characters and msg_tag holds the full text; a
		        	// 300-character message keeps its first 255 characters in msg.
		        	row.set("msg", (msg.length() > 255 ? msg.substring(0, 255) : msg));
		        	row.set("msg_tag", msg);
		        }
	        }
        }

        // TX.notSupported runs the save outside any transaction the caller holds, so the log is
        // written even if that transaction rolls back.
        try(TXHandle h = TX.notSupported()){
            SaveServiceHelper.save(new DynamicObject[]{taskLog});
        }
    }

    @SuppressWarnings("Duplicates")
	public static boolean saveInfoLog(LogLevelEnum logLevel, MigrationProcessStageEnum migrationProcessStageEnum,
									  Object srcModel, BaseBackgroundTaskContext<Object> taskContext) {
		// Returns false and saves nothing when no context is given or no log record exists for its
		// task id.
		if (null != taskContext) {
			DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(taskContext.getTaskId(),
					FormConstant.FAH_BGTASK_LOG);
			if (null != taskLog) {
				DynamicObjectCollection entryEntity = taskLog.getDynamicObjectCollection("entryentity");
				taskLog.set("cmpworkpoint", taskContext.getTaskPoints(ResultCountTypeEnum.Success_Cnt));

				// A null context status keeps the status already stored.
				if (null != taskContext.getTaskStatus()) {
					taskLog.set("taskstatus", taskContext.getTaskStatus().getStringValue());
				}

				taskLog.set("comptime", new Date());

				// srcModel must be a DataModelCfg, and only its number goes into the localized
				// success message; with a null srcModel the header is still updated and saved, but
				// no row is added.
				if (null != srcModel) {
					DynamicObject newRow = entryEntity.addNew();
					// seq is read after addNew, so it is the 1-based position: with 3 existing
					// rows the new one gets seq 4.
					newRow.set("seq", entryEntity.size());
					newRow.set("loglevel", logLevel.getStringValue());
					newRow.set("taskstepstatus", TaskStatusEnum.COMPLETED.getStringValue());

					String msg = String.format(ResManager.loadKDString("外部数据模型 %1$s 迁入成功", "BgTaskLogDao_0",
							"fi-ai-common"), ((DataModelCfg)srcModel).getNumber());
					if (null != msg) {
						newRow.set("msg", (msg.length() > 255 ? msg.substring(0, 255) : msg));
						newRow.set("msg_tag", msg);
					}
				}

				try(TXHandle h = TX.notSupported()){
					SaveServiceHelper.save(new DynamicObject[]{taskLog});
				}
				return true;
			}
		}

		return false;
    }

    @SuppressWarnings("Duplicates")
    public static boolean saveErrorLog(LogLevelEnum logLevel, MigrationProcessStageEnum migrationProcessStageEnum,
									   Object srcModel, Collection<String> errorMsg, Throwable throwable,
									   BaseBackgroundTaskContext<Object> taskContext) {
		// Unlike saveInfoLog, this returns true whenever a context is given, including when no
		// record is found and nothing is saved.
		if (null != taskContext) {
			DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(taskContext.getTaskId(),
					FormConstant.FAH_BGTASK_LOG);
			if (null != taskLog) {
				DynamicObjectCollection entryEntity = taskLog.getDynamicObjectCollection("entryentity");

				// Without a context status the record is marked FAILURE.
				if (null != taskContext.getTaskStatus()) {
					taskLog.set("taskstatus", taskContext.getTaskStatus().getStringValue());
				} else {
					taskLog.set("taskstatus", TaskStatusEnum.FAILURE.getStringValue());
				}

				taskLog.set("comptime", new Date());

				// A null errorMsg skips the row; an empty collection still adds one, with an empty
				// error list in the text.
				if (null != errorMsg) {
					DynamicObject newRow = entryEntity.addNew();
					newRow.set("seq", entryEntity.size());
					newRow.set("loglevel", logLevel.getStringValue());

					String msg;
					// Warning level marks the step WAIN and uses the imported-but-publish-failed
					// text; every other level marks it FAILURE with the import-failed text.
					if (logLevel == LogLevelEnum.Warning) {
						newRow.set("taskstepstatus", TaskStatusEnum.WAIN.getStringValue());
						msg = ResManager.loadKDString(
								"外部数据模型 %1$s 迁入成功，发布失败：%2$s", "BgTaskLogDao_1", "fi-ai-common");
					} else {
						newRow.set("taskstepstatus", TaskStatusEnum.FAILURE.getStringValue());
						msg = ResManager.loadKDString(
								"外部数据模型 %1$s 迁入失败：%2$s", "BgTaskLogDao_2", "fi-ai-common");
					}

					// The first placeholder gets the model number, or an empty string when
					// srcModel is null, and the second gets the error messages joined by commas,
					// e.g. [a, b] becomes a,b.
					String msgInfo = String.format(msg, (null != srcModel ? ((DataModelCfg)srcModel).getNumber() : ""),
							StringUtils.join(errorMsg.toArray(), ","));
					if (null != msgInfo) {
						newRow.set("msg", (msgInfo.length() > 255 ? msgInfo.substring(0, 255) : msgInfo));
						newRow.set("msg_tag", msgInfo);
					}
				}

				try(TXHandle h = TX.notSupported()){
					SaveServiceHelper.save(new DynamicObject[]{taskLog});
				}
			}

			return true;
		}

		return false;
    }

}
