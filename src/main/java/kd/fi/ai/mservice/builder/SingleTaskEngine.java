/*
 * Runs one voucher-building task for a cached build transaction. BuildSingleTask loads the shared
 * build context by transaction id and asks its progresser for the current task. It converts that
 * task's source bill ids to the bill entity's primary key type, then builds a per-task context
 * from the book, source bill, voucher template and scheme settings, including custom-key field
 * values. It picks an ordered action list by build voucher type or preview page id and runs the
 * actions one after another against a single shared result object. Non-Dap exceptions are wrapped
 * with a shortened message, and bill locks recorded in the task context are released on every exit
 * once that context exists.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SingleTaskInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.lock.AiDistributedLockHelper;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.singletaskaction.AbstractSingleTaskAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddCustFieldsAction;
import kd.fi.ai.mservice.builder.singletaskaction.AddExpandFieldAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildBizVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildGLVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.CompileTemplateAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateSetValueHelperAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateTaskPluginAction;
import kd.fi.ai.mservice.builder.singletaskaction.HandleEventBlockAction;
import kd.fi.ai.mservice.builder.singletaskaction.InitTaskVariableAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherByBillIdAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadBizVoucherRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadSouceBillRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksLast;
import kd.fi.ai.mservice.builder.singletaskaction.MergeBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.PreviewVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.ReParationDapTrackerAction;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBizVoucherTaskResult;
import kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult;
import kd.fi.ai.mservice.builder.singletaskaction.SelectSourceEntityAction;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.FieldReplaceUtil;

public class SingleTaskEngine {

	private static Log log = LogFactory.getLog(SingleTaskEngine.class);

	/**
	 * The lock object is passed into the task context unchanged. The method returns quietly when
	 * the progresser reports no current task.
	 */
	public void BuildSingleTask(String transId, String taskId, Object lock) {

		// Initialize runs on the cached context before any progress call is made on it.
		IBuildVchContext context = CacheHelper.getContext(transId);
		context.Initialize();
		ISingleTaskContext taskContext = null;
		try {
			context.getProgresser().BeginTask(taskId);
			SingleTaskInfo taskInfo = context.getProgresser().getCurrTaskInfo();
			// Returning here leaves taskContext null, so the finally block has no locks to
			// release.
			if (taskInfo == null) {
				return;
			}

			// Ids must be converted before CreateTaskContext, because it copies them into the task
			// context and the custom-key query filters on them.
			fixIdDataType(taskInfo);
			taskContext = CreateTaskContext(context, taskInfo);
			taskContext.setLock(lock);
			// One result instance is handed to every action, so later actions see what earlier
			// ones stored.
			SingleTaskResult taskResult = CreateTaskResult(taskContext);

			// 通知上下文状态机，开始执行任务阶段
			context.getReporter().BeginTask(taskContext);
			List<AbstractSingleTaskAction> actions = CreateLogicActions(taskContext, taskResult);

			if (taskContext.getShowInfo()) {
				log.info(ResManager.loadKDString("构建逻辑单元完毕，开始逐个执行单元。", "SingleTaskEngine_0", "fi-ai-mservice", new Object[0]));
			}

			// Actions run strictly in list order; an exception from one stops all later ones.
			for (AbstractSingleTaskAction action : actions) {
				action.Do();
			}

		} catch (Exception exp) {
			log.info("--DAP--" + ExceptionUtils.getExceptionStackTraceMessage(exp));
			// A DapException is rethrown as it is, so its message and stack are not wrapped a
			// second time.
			if (exp instanceof DapException) {
				throw exp;
			}

			// Long messages are cut to their first 50 characters; an 80-character message keeps
			// characters 0 to 49, and a null message stays null.
			String message = (exp.getMessage() != null && exp.getMessage().length() > 50)
					? StringUtils.substring(exp.getMessage(), 0, 50) : exp.getMessage();
			DapException dexp = new DapException(message, exp);
			// The full stack trace is kept on the wrapper, since the message alone may be
			// truncated.
			dexp.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(exp));

			throw dexp;
		} finally {
			// This cleanup runs after success, the early return and any exception, but only once
			// the task context has been created.
			if (taskContext != null) {
				if (taskContext.getReBillLock().size() > 0) {
					AiDistributedLockHelper.batchReleaseIShareLock(taskContext.getReBillLock());
				}

				// Mutex locks are released once for each relationship source bill column of the
				// template, each time with the same set of bill ids.
				if (taskContext.getReBillLockFormMutexL().size() > 0) {
					List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();

					for (String v : relationshipSourcebillcol) {
						MutexRequireUtil.batchRelease(v, taskContext.getReBillLockFormMutexL());
					}
				}
			}

		}
	}

	/**
	 * The book is looked up by the task's book id, and the source bill by entity number within
	 * that book; scheme-level flags come from the concrete BuildVchContext.
	 */
	private ISingleTaskContext CreateTaskContext(IBuildVchContext context, SingleTaskInfo taskInfo) {
		ISingleTaskContext taskContext = new SingleTaskContext();
		taskContext.setTaskId(taskInfo.getTaskId());
		taskContext.setBuildVchContext(context);
		AcctBookInfo bookInfo = context.getBooks().get(taskInfo.getBookId());
		SourceBillInfo sourceBill = bookInfo.getSourceBills().get(taskInfo.getEntityNumber());

		MainEntityType srcEntityType = SourceBillHelper.getMainEntityType(taskInfo.getEntityNumber());

		VCHTemplate template = null;
		// A blank template id leaves template null, which skips the template load and the preview
		// union override below.
		if (!StringUtils.isBlank(taskInfo.getTemplateId())) {
			template = sourceBill.getVchTemplates().get(taskInfo.getTemplateId());
		}

		taskContext.setZeroAmount(DapBuildVoucherCommonUtil.getSystemParamsForZeroAmount(bookInfo.getAcctOrgId()));
		taskContext.setBookInfo(bookInfo);
		taskContext.setSourceBill(sourceBill);
		// A non-zero event class id makes the source entity type come from event metadata instead
		// of the bill entity type.
		if (template != null && template.getEventClassId() != 0) {
			taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(template.getEventClassId()));
		} else {
			taskContext.setSrcEntityType(srcEntityType);
		}
		taskContext.setTemplate(template);
		// Ids are added into the context's own collections, not assigned as references to the
		// task's lists.
		taskContext.getSrcBillIds().addAll(taskInfo.getSrcBillIds());
		taskContext.getHistBizVchIds().addAll(taskInfo.getHistBizVoucherIds());
		taskContext.setGroupEntryName(taskInfo.getGroupEntryName());
		taskContext.setAttachs(taskInfo.getAttachs());
		taskContext.getEntryIds().addAll(taskInfo.getEntryIds());
		taskContext.setShowInfo(bookInfo.getAcctOrgId(), 0L);
		// The cast requires the cached context to be a BuildVchContext; any other implementation
		// fails here.
		BuildVchContext bc = (BuildVchContext) context;
		taskContext.setOpr(bc.getScheme().getOpr());
		taskContext.setBuildType(bc.getScheme().getBuildType());
		taskContext.setReOper(bc.getScheme().getReoper());
		taskContext.setcurr_succIds_cacheKey(bc.getScheme().getCurr_succIds_cacheKey());
		taskContext.setGenVoucherMemoryMergeTask(bc.getScheme().getGvMemory());

        taskContext.setEnableBizVoucher();
        taskContext.setEnableBizVoucherByOrg(bookInfo.getAcctOrgId());
		taskContext.setVoucherByAcct(bookInfo.getAcctOrgId());

		// With no template this stays empty, so the comparison below is true for any non-empty
		// entity number and sets the template entity name to empty.
		String templateEntityNumber = "";
		if (template != null) {
			// Only the fsourcebill.id field of the stored template record is read, to learn which
			// entity the template was defined on.
			DynamicObject dyn = BusinessDataServiceHelper.loadSingle(template.getId(), "ai_vchtemplate",
					"fsourcebill.id");
			templateEntityNumber = dyn.getString("fsourcebill.id");
			// The stored entity number is read before the in-memory template is pointed at the
			// task's entity.
			template.setSourceBill(taskInfo.getEntityNumber());

		}
		// The match ignores case. When a template stored on bill_a runs for bill_b, the context
		// keeps bill_a and the field replacement map between the two entities.
		if (!taskInfo.getEntityNumber().equalsIgnoreCase(templateEntityNumber)) {
			taskContext.setTemplateEntityName(templateEntityNumber);
			Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(// 分录与头之间(或bill没有扩展)
																										// 字段替换关系
					templateEntityNumber, taskInfo.getEntityNumber());
			taskContext.setCommonAndSourceFieldcol(commonAndSourceFieldcol);
		}

		taskContext.setPreBuild(((BuildVchContext) context).getScheme().isPreBuild());// 预览
		taskContext.setBuildBizvoucherFromMidle(((BuildVchContext) context).getScheme().isBuildBizvoucherFromMidle());// 判断是否由中间态生成
		taskContext.setVchTemplatePreVoucher(((BuildVchContext) context).getScheme().isVchTemplatePreVoucher());// 生成凭证预览标记

		// In preview builds the template's union type is forced to Single.
		if (taskContext.isPreBuild() && template != null) {
			template.setUnionType(GLVoucherUnionType.Single);
		}
		inizCustomKeyInfoData(taskContext, bc.getScheme().getBilltypeAndCustomkey());
		return taskContext;
	}

	/**
	 * Builds a map from "entityNumber-id" to that bill's custom field values plus the voucher and
	 * customuniquekey lists. An empty scheme map returns before setCustomKey runs; otherwise a map
	 * is always set, possibly empty.
	 */
	@SuppressWarnings("unchecked")
	private void inizCustomKeyInfoData(ISingleTaskContext taskContext,
			Map<String, Map<String, List<String>>> billtypeAndCustomkey) {
		if (billtypeAndCustomkey.isEmpty()) {
			return;
		}

		String entityNumber = taskContext.getSourceBill().getEntityNumber();
		Map<String, List<String>> ifo = billtypeAndCustomkey.get(entityNumber);
		// The source bill ids are used as they are, already matching the primary key's own type.
		List<Object> ids = (List) taskContext.getSrcBillIds().stream()
				.collect(Collectors.toList());
		Map<String, Map<String, Object>> result = new HashMap<>(ids.size());
		if (taskContext.getShowInfo()) {
			log.info("--DAP--inizCustomKeyInfoData: --ifo:" + ifo + ";ids:" + ids);
		}

		// The bill branch needs a non-empty "bill" field list and at least one id; it takes
		// priority over the voucher-only branch.
		if (ifo != null && ifo.get("bill") != null && !ifo.get("bill").isEmpty() && !ids.isEmpty()) {
			/* 单据自定义字段 */

			List<String> params = ifo.get("bill");
			List<String> voucherparams = ifo.get("voucher");
			List<String> customuniquekey = ifo.get("customuniquekey");
			// "id" is appended when missing, because each row's id builds its result key.
			if (!params.contains("id")) {
				params.add("id");
			}
			String join = String.join(",", params);
			// One query selects the comma-joined fields for all task bill ids at once.
			DataSet queryDataSet = QueryServiceHelper.queryDataSet(SingleTaskEngine.class.getName(), entityNumber, join,
					new QFilter("id", "in", ids).toArray(), null);
			try {

				for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
					Row row = iterator.next();
					Object id = row.get("id");
					Map<String, Object> ps = new HashMap<>(params.size());
					for (String param : params) {
						ps.put(param, row.get(param));
					}
					ps.put("voucher", voucherparams);
					ps.put("customuniquekey", customuniquekey);
					// For entity ar_bill and row id 1001 the key is "ar_bill-1001"; a duplicate id
					// would overwrite the earlier entry.
					result.put(entityNumber + "-" + id, ps);
				}
			} finally {
				// The dataset is closed even if reading a row throws.
				queryDataSet.close();
			}

		} else if (ifo != null && ifo.get("voucher") != null && !ifo.get("voucher").isEmpty() && !ids.isEmpty()) {
			/* 凭证自定义字段 */

			List<String> voucherparams = ifo.get("voucher");
			List<String> customuniquekey = ifo.get("customuniquekey");
			for (Object id : ids) {
				Map<String, Object> ps = new HashMap<>(8);
				ps.put("voucher", voucherparams);
				ps.put("customuniquekey", customuniquekey);
				result.put(entityNumber + "-" + id, ps);
			}
		}
		taskContext.setCustomKey(result);
	}

	/**
	 * The task context is not read; every task starts from a fresh, empty result.
	 */
	private SingleTaskResult CreateTaskResult(ISingleTaskContext taskContext) {
		SingleTaskResult taskResult = new SingleTaskResult();
		return taskResult;
	}

	/**
	 * Branches are tested in order: OnlyGLVoucher, then OnlyBizVoucher, then a non-blank page id,
	 * and otherwise the default path. The chosen one-letter tag is logged so the path taken can be
	 * found in logs.
	 */
	private List<AbstractSingleTaskAction> CreateLogicActions(ISingleTaskContext taskContext,
			SingleTaskResult taskResult) {
		BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
		String pageId = context.getScheme().getPageId();
		// The capacity of 13 is only an initial size; the default branch adds 14 actions and the
		// list grows.
		List<AbstractSingleTaskAction> actions = new ArrayList<>(13);
		String tag = "";

		// The GL-only path loads existing biz voucher rows instead of loading by bill id, and adds
		// no expand fields, custom fields or set-value helper.
		if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
			tag = "G";
			actions.add(new InitTaskVariableAction(taskContext, taskResult));
			// 抽取插件代码
			actions.add(new CreateTaskPluginAction(taskContext, taskResult));
			actions.add(new LoadBizVoucherRowsAction(taskContext, taskResult));
			actions.add(new CompileTemplateAction(taskContext, taskResult));
			actions.add(new SelectSourceEntityAction(taskContext, taskResult));
			actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
			actions.add(new BuildGLVoucherAction(taskContext, taskResult));

			actions.add(new MergeBookTasksResult(taskContext, taskResult));
			actions.add(new ReParationDapTrackerAction(taskContext, taskResult));
			// ReParationDapTrackerAction runs after merging and before SaveBookTasksResult.
			actions.add(new SaveBookTasksResult(taskContext, taskResult));

		} else if (taskContext.getBookInfo().getBuildVoucherType() == BuildVoucherType.OnlyBizVoucher) {
			// This path saves through SaveBizVoucherTaskResult rather than SaveBookTasksResult.
			tag = "O";
			actions.add(new InitTaskVariableAction(taskContext, taskResult));
			// 抽取插件代码
			actions.add(new CreateTaskPluginAction(taskContext, taskResult));
			actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));
			actions.add(new AddExpandFieldAction(taskContext, taskResult));
			actions.add(new AddCustFieldsAction(taskContext, taskResult));
			actions.add(new CompileTemplateAction(taskContext, taskResult));
			actions.add(new SelectSourceEntityAction(taskContext, taskResult));
			actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
			actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
			actions.add(new BuildBizVoucherAction(taskContext, taskResult));
			actions.add(new MergeBookTasksResult(taskContext, taskResult));
			actions.add(new MergeBookTasksLast(taskContext, taskResult));
			actions.add(new SaveBizVoucherTaskResult(taskContext, taskResult));
		} else if (StringUtils.isNotBlank(pageId)) {
			tag = "P";
			actions.add(new InitTaskVariableAction(taskContext, taskResult));
			// 抽取插件代码
			actions.add(new CreateTaskPluginAction(taskContext, taskResult));
			actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));
			actions.add(new AddExpandFieldAction(taskContext, taskResult));
			actions.add(new AddCustFieldsAction(taskContext, taskResult));
			actions.add(new CompileTemplateAction(taskContext, taskResult));
			actions.add(new SelectSourceEntityAction(taskContext, taskResult));
			actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
			actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
			actions.add(new BuildBizVoucherAction(taskContext, taskResult));
			actions.add(new MergeBookTasksResult(taskContext, taskResult));
			actions.add(new PreviewVoucherAction(taskContext, taskResult));
		} else {
			// The default path saves book results and then runs HandleEventBlockAction last.
			tag = "B";
			actions.add(new InitTaskVariableAction(taskContext, taskResult));
			// 抽取插件代码
			actions.add(new CreateTaskPluginAction(taskContext, taskResult));
			actions.add(new LoadBizVoucherByBillIdAction(taskContext, taskResult));
			actions.add(new AddExpandFieldAction(taskContext, taskResult));
			actions.add(new AddCustFieldsAction(taskContext, taskResult));
			actions.add(new CompileTemplateAction(taskContext, taskResult));
			actions.add(new SelectSourceEntityAction(taskContext, taskResult));
			actions.add(new LoadSouceBillRowsAction(taskContext, taskResult));
			actions.add(new CreateSetValueHelperAction(taskContext, taskResult));
			actions.add(new BuildBizVoucherAction(taskContext, taskResult));
			actions.add(new MergeBookTasksResult(taskContext, taskResult));
			actions.add(new MergeBookTasksLast(taskContext, taskResult));
			actions.add(new SaveBookTasksResult(taskContext, taskResult));
			actions.add(new HandleEventBlockAction(taskContext, taskResult));
		}
		log.info("--DAP--actions:" + tag);
		
		return actions;
	}


	/**
	 * Rewrites the task's source bill ids in place to match the entity's primary key type. For a
	 * Varchar key each id becomes its string form; for a Long key, "1001" or 1001 becomes 1001L,
	 * and a non-numeric id throws NumberFormatException. Any other key type leaves the ids
	 * unchanged.
	 */
	private void fixIdDataType(SingleTaskInfo taskInfo) {
		// A copy is taken first, because the original list is cleared before it is refilled.
		List<Object> oldIds = new ArrayList<Object>();
		oldIds.addAll(taskInfo.getSrcBillIds());
		String entityId = taskInfo.getEntityNumber();
		MainEntityType mainEntityType = SourceBillHelper.getMainEntityType(entityId);
		IDataEntityProperty property = mainEntityType.getPrimaryKey();

		if (property instanceof VarcharProp) {
			taskInfo.getSrcBillIds().clear();
			for (Object id : oldIds) {
				taskInfo.getSrcBillIds().add(id.toString());
			}
		} else if (property instanceof LongProp) {
			taskInfo.getSrcBillIds().clear();
			for (Object id : oldIds) {
				taskInfo.getSrcBillIds().add(Long.valueOf(id.toString()));
			}
		}
	}
}
