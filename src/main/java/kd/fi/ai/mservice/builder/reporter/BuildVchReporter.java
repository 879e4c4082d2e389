/*
 * Collects voucher-build results per source bill during one build task and then writes them as
 * report headers with detail rows. Errors and successes go into separate maps keyed by source bill
 * id, each holding one ReportHeader with ReportEntry rows. BeginTask must run first so the
 * transaction context and bill-id setter exist. FinishTask puts this task's error report into
 * CacheHelper, MergeTaskReport pulls other tasks' cached reports into this one, and SaveReoprt
 * folds errors into matching successes, removes duplicate messages, assigns sequence ids, saves
 * and logs everything, then clears both maps.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.fs.util.StringUtils;
import kd.bos.logorm.LogORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.util.ContextUtil;

public class BuildVchReporter implements IBuildVchReporter {

	private IBuildVchContext context;
	private ISingleTaskContext taskContext;
	/**
	 * Error headers keyed by source bill id; this object is what FinishTask publishes to the cache
	 * and what MergeTaskReport extends.
	 */
	private SingleTaskErrReport taskErrReport = new SingleTaskErrReport();
	/**
	 * Success headers keyed by the same source bill ids, so one bill can sit in both maps until
	 * SaveReoprt merges them.
	 */
	private Map<Object, ReportHeader> successReport = new HashMap<>();

	/**
	 * Chosen in BuildSetBillIdFunc from the source entity's primary key type; stays null if
	 * BeginTask was never called.
	 */
	private ISetSourceBillId setBillId;

	@Override
	public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
							   String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, String errMessage,
							   String buildType, String buildvouchertype) {
		ReportHeader reportHeader;
		// 单据首次出错时创建错误报告头
		if (!taskErrReport.getErrorReports().containsKey(sourceBillId)) {
			reportHeader = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
			reportHeader.setBuildState("1");
			taskErrReport.getErrorReports().put(sourceBillId, reportHeader);
		} else {
			reportHeader = taskErrReport.getErrorReports().get(sourceBillId);
			// Later errors for a bill fill in the number and template only when they are
			// non-empty, so an earlier value is not blanked.
			if (StringUtils.isNotEmpty(sourceBillNo))
				reportHeader.setSourceBillNo(sourceBillNo);
			if (StringUtils.isNotEmpty(vchTemplateID))
				reportHeader.setVchTemplateID(vchTemplateID);
		}
		// 单据报告最多保存10明细警告行
		if (reportHeader.getEntryRows().size() > 10 && VoucherErrLevel.Warning == errLevel)
			return;

		// With 11 rows already on the header a further warning is dropped, but errors are still
		// appended, so a header can grow past 11 rows.
		ReportEntry reportEntry = CreateReportEntry(checkItem, errLevel, errMessage);
		reportHeader.getEntryRows().add(reportEntry);
	}

	@Override
	public void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
								 String vchTemplateID, long bizVoucherId, long glVoucherId,
								 String glVoucherNo, String bizVoucherNo,
								 String buildType, String buildvouchertype) {
		ReportHeader reportHeader;
		// A repeated success for the same bill reuses its header and overwrites the voucher ids
		// and numbers below.
		if (!successReport.containsKey(sourceBillId)) {
			reportHeader = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
			// 生成成功的报告，报告状态为0
			reportHeader.setBuildState("0");
			successReport.put(sourceBillId, reportHeader);
		} else {
			reportHeader = successReport.get(sourceBillId);
		}

		reportHeader.setBizVoucherId(bizVoucherId);
		reportHeader.setGlVoucherId(glVoucherId);

		// 确保凭证号不会大于字段长度
		if (glVoucherNo != null && glVoucherNo.length() > 30)
			glVoucherNo = glVoucherNo.substring(0, 30);
		// For example a 35-character general-ledger voucher number keeps only its first 30
		// characters.
		if (bizVoucherNo != null && bizVoucherNo.length() > 80)
			bizVoucherNo = bizVoucherNo.substring(0, 80);

		reportHeader.setGlVoucherNo(glVoucherNo);
		reportHeader.setBizVoucherNo(bizVoucherNo);
	}

	@Override
	public void BeginTask(ISingleTaskContext taskContext) {
		// Must run before any Add call, because CreateReportHeader reads the context and the
		// bill-id setter built here.
		this.context = taskContext.getBuildVchContext();
		this.taskContext = taskContext;
		BuildSetBillIdFunc();
	}

	@Override
	public void FinishTask() {
		// Stored under transaction id and task id so another task's MergeTaskReport can fetch it.
		CacheHelper.putTaskErrReport(context.getTransId(), taskContext.getTaskId(), taskErrReport);
	}

	@Override
	public void MergeTaskReport(List<String> taskIds, Map<Long, DapTracker> trackers) {
		// First pass drops this task's own headers whose template differs, case-insensitively,
		// from the tracker's template; headers with no tracker or a null template stay.
		Set<Object> removeKeys = new HashSet<>();
		for (Entry<Object, ReportHeader> entry : this.taskErrReport.getErrorReports().entrySet()) {
			DapTracker track = trackers.get(entry.getKey());
			if (track != null) {
				String tpID = track.getVchtemplateid();
				if (entry.getValue().getVchTemplateID() != null && !entry.getValue().getVchTemplateID().equalsIgnoreCase(tpID)) {
					removeKeys.add(entry.getKey());
				}
			}
		}

		// Removal happens after the loop, since removing during iteration over the entry set would
		// throw ConcurrentModificationException.
		for (Object key : removeKeys) {
			this.taskErrReport.getErrorReports().remove(key);
		}

		for (String taskId : taskIds) {
			if (taskId.equalsIgnoreCase(taskContext.getTaskId()))
				continue;

			SingleTaskErrReport taskErrReport = CacheHelper.getTaskErrReport(context.getTransId(), taskId);
			for (Entry<Object, ReportHeader> entry : taskErrReport.getErrorReports().entrySet()) {
				Object srcBillId = entry.getKey();
				ReportHeader reportHeader = entry.getValue();
				// Keys are turned into Long through their string form when the primary key is a
				// LongProp, so they match tracker keys and this reporter's keys.
				if (taskContext.getSrcEntityType().getPrimaryKey() instanceof LongProp) {
					srcBillId = Long.valueOf(srcBillId.toString());
				}

				DapTracker track = trackers.get(srcBillId);
				if (track != null) {
					String tpID = track.getVchtemplateid();
					if (entry.getValue().getVchTemplateID() != null && !entry.getValue().getVchTemplateID().equalsIgnoreCase(tpID)) {
						continue;
					}
				}

				// A bill already reported here gets the other task's rows appended instead of a
				// second header.
				if (this.taskErrReport.getErrorReports().containsKey(srcBillId)) {
					List<ReportEntry> entryRows = this.taskErrReport.getErrorReports().get(srcBillId).getEntryRows();
					// 最大明细为1000
					if (entryRows.size() >= 1000) {
						entryRows =
								entryRows.stream().filter(re -> !re.getErrLevel().equals(Integer.toString(VoucherErrLevel.Warning.getValue())))
										.collect(Collectors.toList());
					}
					if (entryRows.size() < 1000) {
						entryRows.addAll(reportHeader.getEntryRows());
					}
					continue;
				}

				// A bill not yet reported here takes the other task's header object as is.
				this.taskErrReport.getErrorReports().put(srcBillId, reportHeader);
			}
		}
	}

	@Override
	public void SaveReoprt(String dbRouteKey) {
		List<ReportHeader> reports = new ArrayList<>();
		List<DynamicObject> reportsList = new ArrayList();
		List<ReportEntry> rptRows = new ArrayList<>();
		List<DynamicObject> rptRowsList = new ArrayList();

		Map<Object, ReportHeader> errorReports = taskErrReport.getErrorReports();

		Set<Object> succkeys = successReport.keySet();
		Set<Object> removeObjs = new HashSet<>();
		// Starts with every success key, so any error header sharing a key with a success header
		// is dropped once its rows have moved over.
		removeObjs.addAll(succkeys);
		for (Entry<Object, ReportHeader> oEntrySet : errorReports.entrySet()) {
			Object o = oEntrySet.getKey();
			ReportHeader errorRep = oEntrySet.getValue();

			if (succkeys.contains(o)) {
				ReportHeader succRep = successReport.get(o);
				if (succRep != null) {
					successReport.get(o).getEntryRows().addAll(errorRep.getEntryRows());
					removeObjs.add(o);
				}

				continue;
			} else if (o == null || kd.bos.dataentity.utils.StringUtils.isEmpty(o.toString())) {
				Set<Entry<Object, ReportHeader>> succEntry = successReport.entrySet();
				for (Entry<Object, ReportHeader> e : succEntry) {
					ReportHeader succRep = e.getValue();
					if (succRep.getSourceBill().equalsIgnoreCase(errorRep.getSourceBill())) {

						List<ReportEntry> entrys = errorRep.getEntryRows();
						List<ReportEntry> entrysClone = new ArrayList<ReportEntry>();
						for (ReportEntry entry : entrys) {
							try {
								// Clones give each success header its own entry objects, so the
								// ids, head ids and seq numbers set later do not collide.
								entrysClone.add(entry.clone());
							} catch (CloneNotSupportedException e1) {
								throw new RuntimeException(e1);
							}
						}
						succRep.getEntryRows().addAll(entrysClone);
						removeObjs.add(o);
					}
				}
			}
		}
		for (Object o : removeObjs) {
			errorReports.remove(o);
		}

		// Only error headers get duplicate messages removed; success headers keep all their rows.
		replaceMultiMessageTip(taskErrReport.getErrorReports());
		reports.addAll(taskErrReport.getErrorReports().values());
		reports.addAll(successReport.values());
		// Returning here avoids reading sequence ids when there is nothing to save.
		if (reports.size() == 0)
			return;

		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		// One header id per report from the T_AI_BuildReport sequence; index i links ids[i] to
		// reports.get(i) and stamps it on that header's rows.
		Long[] ids = sReader.getSequences(new Long[reports.size()], "T_AI_BuildReport", reports.size());
		for (int i = 0; i < ids.length; i++) {
			List<ReportEntry> rptRowTmp = new ArrayList<>();
			ReportHeader report = reports.get(i);
			report.setId(ids[i]);
			// rptRows gathers rows header by header, so the entry ids fetched next follow the same
			// order.
			rptRows.addAll(report.getEntryRows());
			rptRowTmp.addAll(report.getEntryRows());
			for (ReportEntry entry : rptRowTmp)
				entry.setBuildreportheadid(ids[i]);
		}

		if (rptRows.size() > 0) {
			Long[] entryIds = sReader.getSequences(new Long[rptRows.size()], "T_AI_BuildReportEntry", rptRows.size());
			for (int i = 0; i < entryIds.length; i++) {
				ReportEntry row = rptRows.get(i);
				row.setEntryId(entryIds[i]);
			}
		}

		reports.forEach(e -> {
			// 保存明细序号
			int i = 1;
			List<ReportEntry> entries = e.getEntryRows();
			for (ReportEntry re : entries) {
				re.setSeq(i++);
			}
		});

		IDataEntityType dType = OrmUtils.getDataEntityType(ReportHeader.class);
		// Headers are saved through the ORM first, then the same headers and rows are converted
		// and inserted through LogORM.
		SaveServiceHelper.save(dType, reports.toArray());

		final LogORM logORM = LogORM.create();
		reportsList = BuildVchReportUtils.genNewVchBuildReportByHeads(reports);
		for (ReportHeader head : reports) {
			rptRowsList.addAll(BuildVchReportUtils.genNewVchBuildReportByEntrys(head.getEntryRows()));
		}
		logORM.insert(reportsList);
		logORM.insert(rptRowsList);
		// 保存后要清除已保存的错误
		taskErrReport.getErrorReports().clear();
		successReport.clear();
	}

	private void replaceMultiMessageTip(Map<Object, ReportHeader> errorReports) {
		// Keeps the first row for each message text and removes later rows with the same text; for
		// example messages A, B, A leave A, B.
		for (ReportHeader errorReport : errorReports.values()) {
			//构造一个参照集合，用于判断是否有重复得消息
			List<Object> messageCol = new ArrayList<>(errorReport.getEntryRows().size());
			//这里需要一个副本，保证不会出现越界问题
			List<ReportEntry> entryRows = new ArrayList<>(errorReport.getEntryRows());
			for (ReportEntry reportRow : entryRows) {
				if (messageCol.contains(reportRow.getMessage())) {
					errorReport.getEntryRows().remove(reportRow);
					continue;
				}
				messageCol.add(reportRow.getMessage());
			}
		}
	}

	/**
	 * 创建生成凭证报告
	 */
	private ReportHeader CreateReportHeader(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
											String vchTemplateID, String buildType, String buildvouchertype) {
		// context is null when BeginTask was not called, as in DapReportUtil, and the transaction
		// id then stays unset.
		ReportHeader reportHeader = new ReportHeader();
		if (context != null)
			reportHeader.setTransId(context.getTransId());
		reportHeader.setCreatorId(ContextUtil.getUserId());
		if (book != null)
			reportHeader.setOrgId(book.getAcctOrgId());
		reportHeader.setCreateTime(TimeServiceHelper.now());
		reportHeader.setBuildType(buildType);
		reportHeader.setBuildVouchertype(buildvouchertype);
		if (book != null) {
			reportHeader.setBookId(book.getBookId());
			reportHeader.setPeriodId(book.getSelectPeriodId());
		}
		reportHeader.setSourceSys(sourceBill.getBizAppName());
		reportHeader.setSourceBill(sourceBill.getEntityNumber());
		reportHeader.setSourceBillNo(sourceBillNo);
		// The task-specific setter is used when present and the id is not blank; otherwise the
		// id's runtime type picks the Long or String field.
		if (setBillId != null && sourceBillId != null
				&& kd.bos.dataentity.utils.StringUtils.isNotBlank(sourceBillId.toString())
		) setBillId.SetValue(reportHeader, sourceBillId);
		else if (sourceBillId instanceof Long) {
			reportHeader.setSourceBillId((Long) sourceBillId);
		} else if (sourceBillId instanceof String) {
			reportHeader.setStrSourceBillId((String) sourceBillId);
		}

		// An empty template id is stored as "0".
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(vchTemplateID)) {
			reportHeader.setVchTemplateID(vchTemplateID);
		} else {
			reportHeader.setVchTemplateID("0");
		}
		return reportHeader;
	}

	private ReportEntry CreateReportEntry(VoucherCheckItem checkItem, VoucherErrLevel errLevel, String message) {
		ReportEntry reportEntry = new ReportEntry();
		// Check item and error level are stored as the string form of their enum values.
		reportEntry.setCheckItem(Integer.toString(checkItem.getValue()));
		reportEntry.setErrLevel(Integer.toString(errLevel.getValue()));
		reportEntry.setMessage(message);
		return reportEntry;
	}

	private void BuildSetBillIdFunc() {
		// A varchar primary key stores ids in the string field; any other key type expects a Long
		// id and skips null.
		if (taskContext.getSrcEntityType().getPrimaryKey() instanceof VarcharProp) {
			setBillId = new ISetSourceBillId() {

				@Override
				public void SetValue(ReportHeader report, Object billId) {
					report.setStrSourceBillId((String) billId);
				}
			};
		} else {
			setBillId = new ISetSourceBillId() {

				@Override
				public void SetValue(ReportHeader report, Object billId) {
					if (billId != null)
						report.setSourceBillId((Long) billId);
				}
			};
		}
	}

	public SingleTaskErrReport getTaskErrReport() {
		return taskErrReport;
	}

	@Override
	public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object sourceBillId, String sourceBillNo,
							   String vchTemplateID, VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> errMessage,
							   String buildType, String buildvouchertype) {

		// Unlike the String overload, an existing header keeps its first bill number and template.
		ReportHeader reportHeader =
				taskErrReport.getErrorReports().computeIfAbsent(sourceBillId,
						key -> {
							ReportHeader rh = CreateReportHeader(book, sourceBill, sourceBillId, sourceBillNo, vchTemplateID, buildType, buildvouchertype);
							rh.setBuildState("1");
							return rh;
						});

		// 单据报告最多保存约100条明细，其余不要了
		if (reportHeader.getEntryRows().size() > 100)
			return;
		// The Supplier is only called when the row is kept; once a header has more than 100 rows,
		// further rows of any level are dropped unevaluated.
		ReportEntry reportEntry = this.CreateReportEntry(checkItem, errLevel, errMessage.get());
		reportHeader.getEntryRows().add(reportEntry);
	}

	public void reMoveSuccReport(List<Object> sids) {
		// Removes success headers for the given bill ids so SaveReoprt will not save them.
		if (sids.isEmpty()) {
			return;
		}
		sids.stream().forEach(v -> successReport.remove(v));
	}


}
