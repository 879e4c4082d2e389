/*
 * Saves, for one accounting book, the business vouchers and general-ledger vouchers that a single
 * task built, then records which source bills succeeded. DoAction drives the sequence: it totals,
 * sorts, assigns ids, entry ids and numbers, saves GL vouchers through handleOperation, and keeps
 * only the business vouchers whose GL voucher was saved or handed to the memory merge task. It
 * then saves business vouchers, rows in the middle table, DAP tracker rows with custom keys and
 * reports, and registers a distributed write-back. saveDapTracker fills the field map, which the
 * write-back step in DoAction reads afterwards. BuildSuccessReport fills needChangeNum, which
 * changeVoucherNumber applies before trackers are built. In pre-build mode everything is done
 * inside a transaction that is finally marked for rollback, so results stay in memory only.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.DapTracker;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.MidleBizVoucher;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.factory.IVoucherSort;
import kd.fi.ai.mservice.builder.factory.VchSortFactory;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.plugin.VchPlugProxy;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.service.voucher.TempVoucherService;

import org.apache.commons.collections4.ListUtils;

/**
 * <h3>保存凭证任务结果</h3>
 */
public class SaveBookTasksResult extends AbstractSingleTaskAction {
	/**
	 * 待DAP反写的数据，key 来源单据实体标识，val 单据id与凭证
	 */
	private Map<String, Map<Long, Voucher>> map = new HashMap<>();

	/**
	 * 用于记录需要变更的凭证编号
	 */
	private Map<Long, String> needChangeNum = new HashMap<>(16);


	private static Log logger = LogFactory.getLog(SaveBookTasksResult.class);
	/**
	 * 凭证预生成，只在内存中生成不保存
	 */
	private boolean isPreBuild = false;

	/**
	 * Only forwards the task context and result to the base action; the fields in this class get
	 * their working values when DoAction runs.
	 */
	public SaveBookTasksResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
		super(taskContext, taskResult);
	}

	/**
	 * Runs the whole save in a fixed order: later steps read ids, numbers and success lists
	 * produced by earlier ones. An unexpected failure marks the outer transaction for rollback,
	 * rolls back the distributed session and rethrows. A duplicate custom key is caught and turned
	 * into an error report.
	 */
	@Override
	protected void DoAction() {
		super.DoAction();
		// Read before any other step because numbering, saving, DAP write-back, report handling
		// and the final rollback all branch on this flag.
		isPreBuild = taskContext.isPreBuild();

		WriteInfoLog(ResManager.loadKDString("保存账簿下生成的全部业务凭证、总账凭证", "SaveBookTasksResult_0",
				"fi-ai-mservice", new Object[0]));
		// key 总账凭证id，val 总账凭证编号
		Map<Long, String> glVoucherNoMap = new HashMap<>();

		// Only newly built business vouchers take part in id assignment, numbering and saving;
		// historical ones from the book result are handled only through their GL voucher link.
		List<IVoucher<?>> bizVouchers = new ArrayList<>();
		Collection<BizVoucher> newBizVouchers = taskResult.getBookResult().getNewBizVouchers().values();
		bizVouchers.addAll(newBizVouchers);
		List<IVoucher<?>> glVouchers = new ArrayList<>();
		glVouchers.addAll(taskResult.getBookResult().getGlVouchers().values());

		// Header debit and credit are the sums of the entries' local amounts, e.g. entries
		// debiting 100 and 50 give a header debit of 150; a voucher with no entries keeps its
		// header values.
		calcGLVoucherHeadAmt(glVouchers);

		// step0-0. 排序业务凭证分录、总账凭证分录
		sortVoucherData(bizVouchers, glVouchers);

		// step0-1. 为业务凭证及分录、总账凭证填写内码
		MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType("gl_voucher");
		// The gl_voucher route key is used for the business voucher sequences as well as for the
		// GL entry sequence calculation in step1.
		String dbRouteKey = glMainEntityType.getDBRouteKey();
		// SetVoucherId fills only ids that are still 0, so business vouchers that already carry an
		// id keep it.
		SetVoucherId(dbRouteKey, bizVouchers, "T_AI_BizVoucher");
		SetVoucherEntryId(dbRouteKey, bizVouchers, "T_AI_BizVoucherEntry");
		// GL voucher ids must exist before this point, because step1, numbering and glVoucherNoMap
		// all key on getId().
		VchPlugProxy.setVoucherId(glVouchers, taskContext, taskResult);
		// step0-2. 区分不合并生成的凭证与需要合并的凭证
		List<IVoucher<?>> noMergeVouchers = glVouchers.stream()
				.filter(v -> GLVoucherUnionType.Single == ((GLVoucher) v).getUnionType()).collect(Collectors.toList());
		// Vouchers whose union type is not Single go to the memory merge task instead of being
		// saved directly as they are.
		List<GLVoucher> mergeVouchers = glVouchers.stream()
				.filter(v -> (GLVoucherUnionType.Single != ((GLVoucher) v).getUnionType()))
				.map(e -> (GLVoucher) e).collect(Collectors.toList());

		// 单笔执行，所有都当不合并单据保存
		if (taskContext.getGenVoucherMemoryMergeTask().isSingleTask()) {
			// In single-task mode the merge list is emptied, so step3-1 below is skipped and every
			// GL voucher is saved on its own.
			noMergeVouchers.addAll(mergeVouchers);
			mergeVouchers.clear();
		}

		// step1. 计算不合并凭证的分录序号和分录内码
		for (IVoucher<?> gv : noMergeVouchers) {
			// Only vouchers in the no-merge list get entry sequence numbers and entry ids here,
			// all on the t_gl_voucher sequence of the same route.
			taskContext.getGenVoucherMemoryMergeTask().calculation_voucher_entrySeq_and_entryId(gv, gv.getId(), true,
					dbRouteKey, "t_gl_voucher");
		}
		// Cash flow and supplementary data are cleared only after entry ids are set, for the same
		// no-merge list.
		noMergeVouchers.stream().map(e -> (GLVoucher) e).forEach(f -> {
			VoucherCashFlowUtils.clearCashFlowAndSupData(f, context, taskContext.getShowInfo());
		});

		// 不直接提交的凭证，需要提前申请编号
		List<IVoucher<?>> toSaveVouchers = noMergeVouchers.stream().filter(e -> !e.getIssubmit())
				.collect(Collectors.toList());

		// step2. 计算编号
		if (isPreBuild) {
			// 凭证预生成单号置为凭证id
			for (IVoucher<?> voucher : bizVouchers) {
				// Pre-built vouchers take their id as number, e.g. id 123456 becomes "123456", so
				// no numbering service is used.
				voucher.setNumber(Long.toString(voucher.getId()));
			}
			for (IVoucher<?> voucher : noMergeVouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
		} else {
			// Vouchers that will be submitted get no number here; their final number is read back
			// in BuildSuccessReport and applied through needChangeNum.
			SetVoucherBillNo(bizVouchers);
			if (toSaveVouchers != null && toSaveVouchers.size() > 0) {
				VchPlugProxy.setGlvoucherBillNo(toSaveVouchers, new ArrayList<>(), taskContext);
			}
		}

		UpdateAccountBalance(taskResult.getBookResult().getGlVouchers().values());

		// Historical business vouchers are reported and relinked just like new ones, but they are
		// never saved again; only their GL voucher id is updated by UpdateGLVoucherId.
		Collection<BizVoucher> hisBizVouchers = taskResult.getBookResult().getHistBizVouchers().values();

		IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
		// Source bill id to source bill entity; a bill seen through several business vouchers is
		// kept once and later drives deletion from iep_businesstask.
		Map<Object, String> succBillMap = new HashMap<>();

		//步骤3： 总账凭证批量生成及删除处理
		boolean saveOperation = true;
		// Created before the transaction so that both the success path (begin and register) and
		// each failure path (rollback) use the same session.
		ECSession ecSession = DtxFactory.createEC("generate_voucher");
		ecSession.setDbRoute(DBRoute.of("ai"));
		List<Object> currSaveSuccessIds = new ArrayList<>();

		// 记录本次各环节成功的数据，后续环节根据这些数据处理
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO,
				new Object[] { taskContext.getcurr_succIds_cacheKey() });

		// The cache map is shared across steps under the task's success-id key; when nothing is
		// cached yet, an empty map is started and stored again near the end of the try block.
		Map<String, List<Object>> cacheMapData = (Map<String, List<Object>>) DapLocalCache.get(cacheKey, Map.class);
		cacheMapData = cacheMapData == null ? new HashMap<>() : cacheMapData;

		// Everything below joins this new outer transaction, so a rollback mark on h undoes the
		// deletes, voucher saves, tracker rows and task deletions together.
		try (TXHandle h = TX.requiresNew()) {
			try {
				// Old business vouchers are deleted only when the source bill is not multi-DAP,
				// the delete list is not empty and this is not a pre-build.
				if (!taskContext.getSourceBill().isMultiDap() && taskResult.getBookResult().getDelBizVoucherIds().size() > 0 && !isPreBuild) {
					DeleteServiceHelper.delete(bizVoucherType, taskResult.getBookResult().getDelBizVoucherIds().toArray());
				}
				// Ids of merge vouchers not taken into this save; they count as successful for
				// reports and business vouchers, but their trackers are kept aside instead of
				// saved.
				List<Object> currNotNeedSaveIds = new ArrayList<>();
				if (glVouchers.size() > 0) {
					for (IVoucher<?> voucher : glVouchers) {
						// Numbers are captured now; changeVoucherNumber later replaces those of
						// submitted vouchers with the numbers actually stored.
						glVoucherNoMap.put(voucher.getId(), voucher.getNumber());
					}

					// step3-1. 需要合并的凭证
					if (mergeVouchers.size() > 0) {
						// 将模板的分录排序方式传给合并任务
						if (taskContext.getTemplate() != null) {
							// The new entry sort option, as JSON, takes priority; otherwise the
							// entry order value is passed as a plain integer string, and with
							// neither nothing is set.
							if (taskContext.getTemplate().getEntryNewSortOption() != null) {
								VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
								taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(SerializationUtils.toJsonString(op));
							} else if (taskContext.getTemplate().getEntryOrder() != null) {
								int sortType = taskContext.getTemplate().getEntryOrder().getValue();
								taskContext.getGenVoucherMemoryMergeTask().setVch_tpl_entry_sort(sortType + "");
							}
						}

						// The merge task returns the merge vouchers that join this save. Example:
						// with A, B and C passed and [A] returned, A is saved below and the ids of
						// B and C go to currNotNeedSaveIds.
						List<GLVoucher> addCurrTaskVoucher = taskContext.getGenVoucherMemoryMergeTask()
								.addCurrTaskVoucher(mergeVouchers, taskContext);
						// 未加入本次保存的合并凭证不需要保存
						noMergeVouchers.addAll(addCurrTaskVoucher);
						currNotNeedSaveIds.addAll(mergeVouchers.stream().filter(f -> !addCurrTaskVoucher.contains(f)).map(v -> v.getId()).collect(Collectors.toSet()));
					}
					// step3-2.保存 总账凭证
					if (noMergeVouchers.size() > 0) {
						// TX.required joins the outer transaction, so marking rollback here also
						// dooms h; the exception is rethrown so the outer catch runs too.
						try (TXHandle x = TX.required()) {
							try {
								if (saveOperation) {
									// Returns only the ids whose save or submit operation
									// succeeded; failed ones have already been reported and
									// deleted inside handleOperation.
									List<Object> handleOperation = handleOperation(noMergeVouchers);
									if (!isPreBuild) {
										// 将暂存的凭证放入本次缓存数据
										List<Object> tempVouchers = (List) ThreadCache.get("SavedTempVoucher");
										if (tempVouchers != null) {
											cacheMapData.put("SavedTempVoucher", tempVouchers);
											cacheMapData.put("TaskContext", Collections.singletonList(taskContext));
											ThreadCache.remove("SavedTempVoucher");
										}
									}

									currSaveSuccessIds.addAll(handleOperation);
								} else {
									Object[] data = VchPlugProxy.saveGlvoucher(noMergeVouchers, taskContext);
									for (Object o : data) {
										GLVoucher v = (GLVoucher) o;
										currSaveSuccessIds.add(v.getId());
									}
								}

							} catch (Throwable e) {
								logger.error("#handleOperation#调用保存失败");
								logger.error(e);
								x.markRollback();
								throw e;
							}
						}
					}
					// 更新失败标识
					List<BizVoucher> succs = new ArrayList<>();
					// A business voucher succeeds when its GL voucher was saved now or deferred to
					// merging; otherwise its GL id is reset to 0 so it no longer points at a
					// voucher that was deleted.
					for (BizVoucher v : newBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0L);
						}
					}
					// Historical business vouchers follow the same rule, so UpdateGLVoucherId
					// later writes 0 for those whose GL voucher failed.
					for (BizVoucher v : hisBizVouchers) {
						if (currSaveSuccessIds.contains(v.getGlVoucherId()) || currNotNeedSaveIds.contains(v.getGlVoucherId())) {
							succs.add(v);
							succBillMap.put(v.getSourceBillId(), v.getSourceBill());
						} else {
							v.setGlVoucherId(0L);
						}
					}
					// 生成成功的报告
					BuildSuccessReport(succs);
					// Drops failed business vouchers from the save list; those just reset to 0
					// fall out, because 0 is not among the success ids.
					Iterator<?> bizIt = bizVouchers.iterator();
					while (bizIt.hasNext()) {
						BizVoucher bizv = (BizVoucher) bizIt.next();
						if (!currSaveSuccessIds.contains(bizv.getGlVoucherId()) && !currNotNeedSaveIds.contains(bizv.getGlVoucherId())) {
							bizIt.remove();
						}
					}
				} else {
					//清空所有
					bizVouchers.clear();
				}

				Object[] bizvouchers = null;
				// Counted after filtering, so the batching and the log message reflect only
				// business vouchers that will actually be saved.
				int bizVchSize = bizVouchers.size();
				// Decided once, because it controls both whether middle-table rows are written and
				// whether saveAndCheckBizVoucher runs.
				boolean isNeedInsetMidleTable = isNeedInsetMidleTable();

				if (!isPreBuild) {
					// 保存业务凭证
					try (TXHandle tx = TX.required()) {
						try {
							if (bizVchSize > 0) {
								// When the middle table is used, each business voucher also gets
								// one ai_midlebizvoucher row carrying its GL voucher id and this
								// task's template, book type and operators.
								if (isNeedInsetMidleTable) {//使用中间表
									List<MidleBizVoucher> midleBizVouchers = new ArrayList<>(bizVouchers.size());
									for (IVoucher<?> bizVoucher : bizVouchers) {
										MidleBizVoucher midleBizVoucher = new MidleBizVoucher();
										midleBizVoucher.setSourcebillid(bizVoucher.getSourceBillId());
										midleBizVoucher.setBilltype(bizVoucher.getSourceBill());
										midleBizVoucher.setVchtemplateid(taskContext.getTemplate().getId());
										midleBizVoucher.setBookTypeId(taskContext.getBookInfo().getBookTypeId());
										midleBizVoucher.setCreateTime(new Date());
										midleBizVoucher.setOrgId(bizVoucher.getOrgId());
										midleBizVoucher.setPeriodId(bizVoucher.getPeriodId());
										midleBizVoucher.setOpr(taskContext.getOpr());
										midleBizVoucher.setReoper(taskContext.getReOper());
										midleBizVoucher.setSourcebillno(bizVoucher.getSourceBillNo());
										midleBizVoucher.setVoucherid(((BizVoucher) bizVoucher).getGlVoucherId());
										midleBizVoucher.setBizvoucherid(bizVoucher.getId());
										midleBizVouchers.add(midleBizVoucher);
									}
									// 每2000条分批保存
									Set<DynamicObject> cache = new HashSet<>(2000);
									// Rows are flushed every 2000 and once more at the last one,
									// e.g. 4500 vouchers save as 2000, 2000 and 500.
									int i = 0;
									for (MidleBizVoucher midleBizVoucher : midleBizVouchers) {
										cache.add(genMidleBizVoucher(midleBizVoucher));
										i++;
										if (i % 2000 == 0 || i == bizVchSize) {
											SaveServiceHelper.save(cache.toArray(new DynamicObject[0]));
											cache.clear();
										}
									}
								}

								// Large lists are converted and saved in blocks of 2000 and the
								// saved objects are collected; smaller lists are saved in one
								// call. Both paths fill bizvouchers for saveAndCheckBizVoucher.
								if (bizVchSize > 2000) {
									Set<DynamicObject> cache = new HashSet<>(2000);
									List<Object> savedBizVouchers = new ArrayList<>(bizVchSize);
									int i = 0;
									// Totals and the header description must be set before
									// toDynamicObjectVoucher converts each voucher.
									calcBizVoucherHeadAmt(bizVouchers);
									for (IVoucher<?> bizVoucher : bizVouchers) {
										cache.add(bizVoucher.toDynamicObjectVoucher(taskContext));
										i++;
										if (i % 2000 == 0 || i == bizVchSize) {
											savedBizVouchers.addAll(Arrays.asList(SaveServiceHelper.save(cache.toArray(new DynamicObject[0]))));
											cache.clear();
										}
									}
									bizvouchers = savedBizVouchers.toArray();
								} else {
									calcBizVoucherHeadAmt(bizVouchers);
									bizvouchers = SaveServiceHelper
											.save(bizVouchers.stream().map(bv -> bv.toDynamicObjectVoucher(taskContext))
													.collect(Collectors.toList()).toArray(new DynamicObject[0]));
								}
							}
						} catch (Throwable e) {
							logger.error("#保存业务凭证逻辑失败");
							logger.error(e);
							tx.markRollback();
							throw e;
						}
					}
					// Runs only when the template builds business vouchers and no middle table is
					// used; it can remove ids from both success lists, so it must run before the
					// DAP step reads them.
					if (taskContext.getTemplate().isBuildbizvoucher() && !isNeedInsetMidleTable) {
						saveAndCheckBizVoucher(bizVouchers,currSaveSuccessIds, currNotNeedSaveIds, bizvouchers);
					}
					//反写历史业务凭证上的总账凭证ID
					UpdateGLVoucherId();
				}
				//生成报告
				if (isPreBuild) {
					// 预生成时报告在独立事务中保存
					try (TXHandle hx = TX.requiresNew()) {
						// In pre-build the report is saved in its own new transaction so it
						// outlives the rollback later marked on h; an error here does not stop the
						// task.
						context.getReporter().SaveReoprt(dbRouteKey);
					} catch (Exception e) {
					}
				} else {
					context.getReporter().SaveReoprt(dbRouteKey);
				}
				String logMessage = ResManager.loadKDString("业务凭证保存完毕，共保存{0}张业务凭证", "SaveBookTasksResult_1",
						"fi-ai-mservice", new Object[0]);
				// The business voucher count is the filtered bizVchSize, not the number originally
				// built.
				logMessage = MessageFormat.format(logMessage, bizVchSize);
				WriteInfoLog(logMessage);

				logMessage = ResManager.loadKDString("总账凭证保存完毕，共保存{0}张总账凭证", "SaveBookTasksResult_2",
						"fi-ai-mservice", new Object[0]);
				// This is the number of GL vouchers built for the book, including failed and
				// deferred ones.
				logMessage = MessageFormat.format(logMessage, glVouchers.size());
				WriteInfoLog(logMessage);

				if (!isPreBuild) {
					// 预生成不保存，也不反写DAP
					if (currSaveSuccessIds.size() > 0 || currNotNeedSaveIds.size() > 0) {
						// 保存数据到dap关系表
						changeVoucherNumber(glVoucherNoMap);
						// Saved and deferred ids go in together; saveDapTracker separates them
						// again through currNotNeedSaveIds.
						List<Object> allIds = new ArrayList<>(currSaveSuccessIds.size());
						allIds.addAll(currSaveSuccessIds);
						allIds.addAll(currNotNeedSaveIds);
						saveDapTracker(glVoucherNoMap, allIds, bizVouchers,currNotNeedSaveIds,cacheMapData);
					}

					// 从dap任务表中删除生成成功单据的任务
					Map<String, Set<Object>> iepGroup = new HashMap<>();
					// Groups succeeded bill ids by entity, e.g. {1:X, 2:X, 3:Y} becomes X:{1,2}
					// and Y:{3}, so one delete runs per entity.
					for (Map.Entry<Object, String> entry : succBillMap.entrySet()) {
						Set<Object> ids = iepGroup.get(entry.getValue());
						if (ids == null) {
							ids = new HashSet<>();
							iepGroup.put(entry.getValue(), ids);
						}
						ids.add(entry.getKey());
					}
					for (Map.Entry<String, Set<Object>> entry : iepGroup.entrySet()) {
						QFilter qf = new QFilter("business", "=", entry.getKey());
						QFilter qf2 = new QFilter("entityid", "in", entry.getValue());
						// Removes the pending business task rows of the succeeded bills so they
						// are not processed again.
						DeleteServiceHelper.delete("iep_businesstask", new QFilter[] { qf, qf2 });
					}
				}

				// 缓存本次各环节成功的数据
				DapLocalCache.put(cacheKey, cacheMapData);

				// 分布式事务部分, 如果有实际保存的凭证
				if (currSaveSuccessIds.size() > 0 && !isPreBuild && TccUtil.isDtxEnable()) {
					// 凭证业务唯一标识
					List<String> businessIds = new ArrayList<>();
					// The business ids are the GL voucher ids that saveDapTracker placed in map;
					// one voucher linked to several bills appears once per bill.
					for(Map.Entry<String, Map<Long, Voucher>> entry: map.entrySet()) {
						Map<Long, Voucher> voucherMap = entry.getValue();
						for(Map.Entry<Long, Voucher> voucherEntry: voucherMap.entrySet()) {
							Voucher voucher = voucherEntry.getValue();
							businessIds.add(Long.toString(voucher.getId()));
						}
					}
					try {
						// Business info is attached only when there are ids, but the session is
						// begun either way.
						if (!businessIds.isEmpty()) {
							ecSession.setBusinessType("voucher");
							ecSession.setBusinessInfo(businessIds);
						}
						// A failure to begin is wrapped in a KDException; the outer catch then
						// marks h for rollback and rolls back the session.
						ecSession.begin(true);
					} catch (Exception exception) {
						logger.error("tcc begin error.");
						throw new KDException(BosErrorCode.systemError, "tcc begin error.", exception);
					}
					// 调用DAP反写插件
					try {
						// One DapService registration per source entity. The id passed along is
						// the first key that the HashMap iteration yields, and is empty when the
						// entity's map has no entries.
						for(Map.Entry<String, Map<Long, Voucher>> entry: map.entrySet()) {
							// 来源单据实体标识
							String billEntity = entry.getKey();
							Map<Long, Voucher> voucherMap = entry.getValue();

							// 插入当前用户
							DapWriteAndBlackOpSetUtil.insertReOperToMap(voucherMap, taskContext.getReOper());

							VoucherParam voucherParam = new VoucherParam();
							voucherParam.setBillEntityNumber(billEntity);
							voucherParam.setBillVoucherMap(voucherMap);
							voucherParam.setVoucherOperation(VoucherOperation.Create);
							String sourceBillId = "";
							Iterator<Long> iter = voucherMap.keySet().iterator();
							if(iter.hasNext()) {
								sourceBillId = Long.toString(iter.next());
							}
							logger.info("#" + billEntity + "#调用DAP反写插件开始，非财务库单据，新开启一个事务");
							ecSession.register("fi", "ai", "DapService", voucherParam, null, sourceBillId);
						}
					} catch (Exception exc) {
						logger.error("tcc log localtx table error.", exc);
						throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", exc);
					}
				}
			} catch (Throwable e) {
				// A duplicate on the tracker custom-key index means this voucher was already
				// generated: all work is rolled back and an error report is kept, and the
				// exception is not rethrown, so the task goes on.
				if (e.getCause() instanceof SQLException && e.getCause().getMessage().contains(
						"index_ai_daptracker_customkey")
						&& e.getCause().getMessage().contains("duplicate key")) {
					// 自定义唯一标识组合的唯一索引重复，回滚数据，重复凭证不生成，并记录错误报告。
					logger.info("####自定义唯一标识组合的唯一索引重复，数据回滚，凭证生成失败。");
					h.markRollback();
					// The error report is saved in a new transaction so it survives the rollback
					// marked on h; if saving it fails, only that inner transaction is rolled back.
					try (TXHandle x = TX.requiresNew()) {
						try {
							addAndSaveErrorReport(VoucherCheckItem.Other, ResManager.loadKDString(
									"根据对应业务单据配置的唯一标识组合重复，本次生成凭证认为是重复生成凭证，生成数据回滚，凭证不生成，如果需要生成请修改DAP配置对应业务单据的自定义唯一标识控制字段。",
									"SaveBookTasksResult_27", "fi-ai-mservice",
									new Object[0]));
						} catch (Throwable t) {
							x.markRollback();
						}
					}
					try {
						// Rolls back the distributed session that may already be begun; a failure
						// here is only logged, so it does not hide the original outcome.
						ecSession.rollback();
					} catch (Exception exc) {
						logger.error("tcc rollback error.", exc);
					}
				} else {
					logger.error("##调用保存的逻辑失败");
					logger.error(e);
					// Any other failure dooms the whole outer transaction and is logged to the
					// task before being rethrown to the caller.
					h.markRollback();
					WriteErrorLog(e);
					try {
						ecSession.rollback();
					} catch (Exception exc) {
						logger.error("tcc rollback error.", exc);
					}
					throw e;
				}
			}
			// Pre-build always ends by marking rollback, even on success, so nothing built here is
			// kept in the database.
			if (isPreBuild) {
				h.markRollback();
			}
			// Runs after success and after a swallowed duplicate-key failure, while h is still
			// open, so the merge task always receives this context's accounts and cash flow items.
			mergeBuildVchContextToMemory(taskContext.getGenVoucherMemoryMergeTask(), context);
		}
	}

	/**
	 * 将构建上下文中的科目和现金流量项目合并到内存任务。
	 */
	private void mergeBuildVchContextToMemory(GenVoucherMemoryMergeTask genVoucherMemoryMergeTask,
			IBuildVchContext context) {
		// The merge task keeps the context as a JSON string: it is read, new entries are added and
		// it is written back. putAll lets this context's values replace existing keys, and a blank
		// string starts from an empty ContextData.
		String buildVchTask_contextData = genVoucherMemoryMergeTask.getBuildVchTask_contextData();
		ContextData data = new ContextData();
		if (StringUtils.isNotBlank(buildVchTask_contextData)) {
			data = SerializationUtils.fromJsonString(buildVchTask_contextData, ContextData.class);
		}
		data.getAccounts().putAll(context.getAccounts());
		data.getCashflowItems().putAll(context.getCashflowItems());
		genVoucherMemoryMergeTask.setBuildVchTask_contextData(SerializationUtils.toJsonString(data));
	}

	/**
	 * 生成业务凭证中间表数据
	 */
	private DynamicObject genMidleBizVoucher(MidleBizVoucher midleBizVoucher) {
		// Copies each field of the in-memory record onto a new ai_midlebizvoucher object; nothing
		// is saved here, the caller saves in batches.
		DynamicObject midleBizVoucherDyn = BusinessDataServiceHelper.newDynamicObject("ai_midlebizvoucher");
		midleBizVoucherDyn.set("billtype", midleBizVoucher.getBilltype());
		midleBizVoucherDyn.set("sourcebillid", midleBizVoucher.getSourcebillid());
		midleBizVoucherDyn.set("vchtemplateid", midleBizVoucher.getVchtemplateid());
		midleBizVoucherDyn.set("org", midleBizVoucher.getOrgId());
		midleBizVoucherDyn.set("createdate", midleBizVoucher.getCreateTime());
		midleBizVoucherDyn.set("booktype", midleBizVoucher.getBookTypeId());
		midleBizVoucherDyn.set("period", midleBizVoucher.getPeriodId());
		midleBizVoucherDyn.set("opr", midleBizVoucher.getOpr());
		midleBizVoucherDyn.set("reoper", midleBizVoucher.getReoper());
		midleBizVoucherDyn.set("sourcebillno", midleBizVoucher.getSourcebillno());
		midleBizVoucherDyn.set("voucherid", midleBizVoucher.getVoucherid());
		midleBizVoucherDyn.set("bizvoucherid", midleBizVoucher.getBizvoucherid());
		return midleBizVoucherDyn;
	}

	/**
	 * 是否要添加中间表
	 */
	private boolean isNeedInsetMidleTable() {
		// True only when business vouchers are enabled for the org or the DAP config saves
		// business voucher entries, AND delayed build is on, AND the book's build type value is
		// not 1. With no DAP config both flags are false, so the result is false.
		boolean isBizVoucher = taskContext.isEnableBizVoucherByOrg();
		//业务单据启用DAP配置
		DapConfig dapConfig =  DapCache.getDapConfigCache(taskContext.getSourceBill().getEntityNumber(), taskContext.getSourceBill().getEventClassID());
		boolean savebizvoucherentry = dapConfig != null ? dapConfig.isSavebizvoucherentry(): false;
		//业务单生成延迟
		boolean delaybuildevent = dapConfig != null ? dapConfig.isDelaybuildevent(): false;
		return (isBizVoucher || savebizvoucherentry)
				&& delaybuildevent
				 && taskContext.getBookInfo().getBuildVoucherType().getValue()!=1;
	}

	/**
	 * 对业务凭证执行保存操作，失败时删除对应的业务凭证和总账凭证并记录错误报告
	 */
	private void saveAndCheckBizVoucher(List<IVoucher<?>> bizVouchers, List<Object> noMergeSuccIds, List<Object> mergeId,
			Object[] bizvoucherc) {

		// bizvoucherc is null when no business voucher was saved, and this empty check returns
		// before it is read.
		if (bizVouchers.isEmpty()) {
			return;
		}
		// The org of the first voucher decides the system parameter for the whole list.
		long orgId = bizVouchers.get(0).getOrgId();

		if (!DapBuildVoucherCommonUtil.getEnableBizVoucherSystemParam(orgId)) {
			return;
		}

		// 取已保存业务凭证的id
		Set<Object> ids = new HashSet<>(bizvoucherc.length);
		for (Object voucher : bizvoucherc) {
			DynamicObject vch = (DynamicObject) voucher;
			ids.add(vch.get("id"));
		}
		String msg = "";

		OperateOption option = OperateOption.create();
		// The save operation runs on vouchers already stored; the errors and validation messages
		// it returns decide which ones are undone below.
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ai_bizvoucher", ids.toArray(),
				option);
		msg = saveResult.getMessage();
		List<IOperateInfo> error = saveResult.getAllErrorOrValidateInfo();
		// With no errors nothing changes. Each error removes its business voucher and, with it,
		// the GL voucher and every other business voucher linked to that GL voucher.
		if (!error.isEmpty()) {
			Map<Long, Long> bizIdAndGLIdCol = new HashMap<>(16);
			List<Object> needDelSourcebillidCol = new ArrayList<>(16);
			// 1. 获取业务凭证id与总账凭证id的对应
			Set<Long> bidcol = ids.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
			// Queries every checked id, not just the failed ones, so needDelSourcebillidCol holds
			// the source bill of each checked voucher and all of them are passed to
			// reMoveSuccReport.
			DataSet queryDataSet = QueryServiceHelper.queryDataSet(
					"kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult",
					"ai_bizvoucher"
					, "sourcebillid,glvoucherid,id"
					, new QFilter("id", "in", bidcol).toArray(), null);
			try {
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long gid = row.getLong("glvoucherid");
					Long bid = row.getLong("id");
					Long sbid = row.getLong("sourcebillid");
					bizIdAndGLIdCol.put(bid, gid);
					needDelSourcebillidCol.add(sbid);
				}
			} finally{
				if (queryDataSet != null) {
					queryDataSet.close();
				}
			}

			// 2. 获取总账凭证id与业务凭证列表的对应
			Map<Long, List<BizVoucher>> GLIdAndBizVchCol = new HashMap<>(8);
			// Groups in-memory business vouchers by GL id, so that one failure reaches every
			// business voucher that shares the GL voucher.
			List<BizVoucher> bizvchCol = bizVouchers.stream().map(v -> (BizVoucher) v).collect(Collectors.toList());
			bizvchCol.stream().forEach(v -> {
				List<BizVoucher> computeIfAbsent = GLIdAndBizVchCol.computeIfAbsent(v.getGlVoucherId(), mv -> new ArrayList<>(16));
				computeIfAbsent.add(v);
			});

			List<Long> needDelBizIdCol = new ArrayList<>(16);// 需要删除的业务凭证id集合
			Set<Object> needDelGlIdCol = new HashSet<>(16);// 需要删除的总账凭证id集合
			Set<Long> mergeId_needDel = new HashSet<>(16);
			// An error without a message falls back to the operation's overall message; the
			// error's primary key is a business voucher id.
			for (IOperateInfo oi : error) {
				String message = StringUtils.isBlank(oi.getMessage()) ? msg : oi.getMessage();
				Long bid = Long.parseLong(oi.getPkValue().toString());
				needDelBizIdCol.add(bid);
				Long vid = bizIdAndGLIdCol.get(bid);
				needDelGlIdCol.add(vid);
				// These lists are the caller's own success lists, so removing the GL id here keeps
				// the later DAP step from writing a tracker for it.
				noMergeSuccIds.remove(vid);
				// Deferred merge ids are collected separately so the merge task can be told to
				// delete those merged vouchers too.
				if(mergeId.contains(vid)) {
					mergeId.remove(vid);
					mergeId_needDel.add(vid);
				}

				// Each business voucher of the failed GL voucher gets an error report, loses its
				// DAP tracker and leaves the caller's list.
				for (BizVoucher bizVoucher : GLIdAndBizVchCol.get(vid)) {
					context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
							bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
							VoucherCheckItem.Other, VoucherErrLevel.Error, message, taskContext.getBuildType(),
							taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
					taskResult.getBookResult().getDapTrackers().remove(bizVoucher.getSourceBillId());
					bizVouchers.remove(bizVoucher);
				}
			}
			// 记录需要删除的合并凭证id
			taskContext.getGenVoucherMemoryMergeTask().addNeed_del_gl_id(mergeId_needDel);
			// 删除总账凭证
			VchPlugProxy.deleteVoucher(taskContext, needDelGlIdCol);
			// GL vouchers are deleted through the plug proxy, the business vouchers through the
			// delete operation on their ids.
			OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDelBizIdCol.toArray(),
					OperateOption.create());
			// 移除对应单据的成功报告
			BuildVchReporter reporter = (BuildVchReporter)context.getReporter();
			reporter.reMoveSuccReport(needDelSourcebillidCol);
		}

	}

	/**
	 * Sums local debit and credit and takes the header description from the first entry, e.g.
	 * entries with debit 80 and 20 give 100. Only vouchers with entries are marked as building a
	 * GL voucher.
	 */
	private void calcBizVoucherHeadAmt(List<IVoucher<?>> bizVouchers) {
		for (IVoucher<?> ivoucher : bizVouchers) {
			BizVoucher voucher = (BizVoucher) ivoucher;
			List<BizVoucherEntry> entries = voucher.getEntryRows();
			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;
			if (entries.size() > 0) {
				for (int i = 0; i < entries.size(); i++) {
					debitLoc = debitLoc.add(entries.get(i).getLocalDebit());
					creditLoc = creditLoc.add(entries.get(i).getLocalCredit());

					if (i == 0) {
						voucher.setVdescription(entries.get(i).getDescription());
					}
				}
				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);
				voucher.setBuildGlVoucher(true);
			}
		}
	}

	/**
	 * Only ids already present are overwritten. Example: needChangeNum {10:"N-2"} turns
	 * glVoucherNoMap {10:"N-1", 11:"M"} into {10:"N-2", 11:"M"}, and ids not in the map are not
	 * added.
	 */
	private void changeVoucherNumber(Map<Long, String> glVoucherNoMap) {
		for(Map.Entry<Long, String> entry : needChangeNum.entrySet()) {
			Long id = entry.getKey();
			if(glVoucherNoMap.containsKey(id)) {
				glVoucherNoMap.put(id, entry.getValue());
			}
		}
	}

	/**
	 * Stores all GL vouchers in one save, then runs the save operation on non-submitted ones and
	 * the submit operation in batches on submitted ones. Vouchers that fail either operation are
	 * reported against their business vouchers and deleted. Returns the ids that succeeded.
	 */
	public List<Object> handleOperation(List<IVoucher<?>> glVouchers) {
		List<DynamicObject> voucherDoList = new ArrayList<>();
		Set<Long> voucherIds = new HashSet<>();
		List<Long> needSubmitVoucher = new ArrayList<>();
		List<Long> needSaveVoucher = new ArrayList<>();
		// 构建所有凭证数据
		glVouchers.forEach(voucher -> {
			// In pre-build a voucher meant for submit gets bill status "B" directly, because the
			// submit operation's result is rolled back anyway.
			if(isPreBuild && voucher.getIssubmit()){
				((GLVoucher)voucher).setBillStatus("B");
			}
			voucherDoList.add(VchPlugProxy.genVoucherDynamicObject(voucher, taskContext));
			voucherIds.add(voucher.getId());
			if(voucher.getIssubmit()){
				needSubmitVoucher.add(voucher.getId());
			}else {
				needSaveVoucher.add(voucher.getId());
			}
		});
		//step1. 总账凭证入库
		Object[] vouchers = null;
		if(taskContext.getShowInfo()){
			logger.info("开始执行handleOperation保存凭证进入数据库,入库凭证id：{}",voucherIds);
		}
		// The raw save happens first so the save and submit operations below can work on ids that
		// already exist in the database.
		try (TXHandle x = TX.required()) {
			try {
				vouchers = SaveServiceHelper.save(voucherDoList.toArray(new DynamicObject[0]));
			} catch (Throwable e) {
				logger.error("#handleOperation保存凭证进入数据库失败");
				logger.error(e);
				x.markRollback();
				throw e;
			}
		}

		// For budget books every voucher's entry ids, merged into the set held by the merge task,
		// go to the budget accounting service; the returned set is filled in place.
		if (taskContext.getBookInfo().isBudget()){
			logger.info("开始调用预算会计服务,凭证id:{}",voucherIds);

			long start = System.currentTimeMillis();
			for (IVoucher<?> voucher : glVouchers) {
				Set<Long> entrySet = taskContext.getGenVoucherMemoryMergeTask().getInsertedEntryIdSet(voucher.getId());
				voucher.getEntryRows().forEach(vouchereEntry -> entrySet.add(vouchereEntry.getEntryId()));
				if (!entrySet.isEmpty()){
					Long bookId = voucher.getBookId();
					Long bookedPeriodId = voucher.getPeriodId();
					BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(entrySet, bookId, bookedPeriodId);
				}
			}
			long end = System.currentTimeMillis();
			logger.info("结束调用预算会计服务,耗时:{}",(end - start));
		}



		// Ids of all stored vouchers; after the operations, subtracting the succeeded ones leaves
		// the vouchers to delete.
		Set<Object> ids = new HashSet<>(vouchers.length);
		for (Object voucher : vouchers) {
			DynamicObject vch = (DynamicObject) voucher;
			ids.add(vch.get("id"));
		}

		List<Object> succPks = new ArrayList<>();
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("开始执行handleOperation凭证调用保存操作,调用凭证id为{}", "SaveBookTasksResult_17",
					"fi-ai-mservice", new Object[0]), ids);
		}
		try {
			// step2. 凭证保存、提交等操作
			OperateOption option = OperateOption.create();
			// Both flags travel with the save and submit operations below.
			option.setVariableValue("isdap", "true");
			option.setVariableValue("isFirstOperation", "true");

			List<IOperateInfo> error = new ArrayList<>();
			String message = "";
			if (!needSaveVoucher.isEmpty()) {
				OperationResult saveResult = VchPlugProxy.excuteOperationResult(this.taskContext, "save",
						needSaveVoucher.toArray(), option);
				// succPks takes the save result's list, and submit successes are added to the same
				// list.
				succPks = saveResult.getSuccessPkIds();
				if (!saveResult.isSuccess()) {
					message = saveResult.getMessage();
				}
				// 缓存保存成功的凭证
				if (succPks.size() > 0) {
					List<Object> tempVouchers = new ArrayList<>(succPks.size());
					for (IVoucher<?> voucher : glVouchers) {
						if (succPks.contains(voucher.getId())) {
							tempVouchers.add(voucher);
						}
					}
					// Picked up by DoAction right after this method returns, to put the saved
					// vouchers into the task cache.
					ThreadCache.put("SavedTempVoucher", tempVouchers);
				}

				error = saveResult.getAllErrorOrValidateInfo();
				WriteInfoLog(String.format(ResManager.loadKDString("保存总账凭证操作成功ID：%s", "SaveBookTasksResult_3",
						"fi-ai-mservice", new Object[0]), succPks));
				if (taskContext.getShowInfo()) {
					logger.info(ResManager.loadKDString("保存成功凭证id:{}", "SaveBookTasksResult_18",
							"fi-ai-mservice", new Object[0]), succPks);
				}
			}

			if (!needSubmitVoucher.isEmpty()) {
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation凭证调用提交操作,调用凭证id为{}", needSubmitVoucher);
				}

				// 按批次提交
				int batch = 500;
				// The default batch of 500 can be replaced by the dap.daptracker.querybatch system
				// property; a non-numeric value throws NumberFormatException.
				String querybatch = System.getProperty("dap.daptracker.querybatch");
				if (StringUtils.isNotEmpty(querybatch)) {
					batch = Integer.parseInt(querybatch);
				}
				// Example: 1200 ids with a batch of 500 give submit calls of 500, 500 and 200.
				List<List<Long>> nsVoucherLists = ListUtils.partition(needSubmitVoucher, batch);
				for(List<Long> nvVoucherList :nsVoucherLists) {
					OperationResult submitResult = VchPlugProxy.excuteOperationResult(this.taskContext, "submit",
							nvVoucherList.toArray(), option);
					succPks.addAll(submitResult.getSuccessPkIds());
					error.addAll(submitResult.getAllErrorOrValidateInfo());
					// Only the last failing batch's message is kept.
					if (!submitResult.isSuccess()) {
						message = submitResult.getMessage();
					}
				}
			}

			// Errors carry GL voucher ids, so new and historical business vouchers are grouped by
			// GL id to report the failure on each source bill involved.
			if (!error.isEmpty()) {
				Map<Long, List<BizVoucher>> gvId2BvMap = new HashMap<>(8);
				taskResult.getBookResult().getNewBizVouchers().values().stream().forEach(bv -> {
					List<BizVoucher> blist = gvId2BvMap.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(bv);
				});
				Map<Long, List<BizVoucher>> gvId2BvMapHis = new HashMap<>(8);
				taskResult.getBookResult().getHistBizVouchers().values().stream().forEach(bv -> {
					List<BizVoucher> blist = gvId2BvMapHis.computeIfAbsent(bv.getGlVoucherId(), k -> new ArrayList<>(8));
					blist.add(bv);
				});
				BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
				context.getScheme().getBatchCacheId();


				for (IOperateInfo info : error) {

					// The error's primary key is cast to Long, so GL voucher ids are expected as
					// Long values here.
					List<BizVoucher> bl = gvId2BvMap.get((Long) info.getPkValue());
					if (bl != null) {
						for (BizVoucher bizVoucher : bl) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
									bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
									VoucherCheckItem.Other, VoucherErrLevel.Error, info.getMessage(), taskContext.getBuildType(),
									taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}
					List<BizVoucher> blHis = gvId2BvMapHis.get((Long) info.getPkValue());
					if (blHis != null) {
						for (BizVoucher histBizVoucher : blHis) {
							this.context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
									histBizVoucher.getSourceBillId(), histBizVoucher.getSourceBillNo(),
									histBizVoucher.getTemplateId(), VoucherCheckItem.Other, VoucherErrLevel.Error,
									info.getMessage(), taskContext.getBuildType(),
									taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
						}
					}
				}
				// Every stored voucher that is not in succPks, whether it failed to save or to
				// submit, is deleted.
				ids.removeAll(succPks);
				if (taskContext.getShowInfo()) {
					logger.info("开始执行handleOperation错误凭证删除操作,调用凭证id为{}", ids.toArray());
				}
				VchPlugProxy.deleteVoucher(taskContext, ids);
			} else if (StringUtils.isNotBlank(message)) {
				// 保存失败，导致单据生成失败。
				for (BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
					// When there is a failure message but no per-voucher errors, only new business
					// vouchers whose GL voucher did not succeed are reported.
					if (!succPks.contains(bizVoucher.getGlVoucherId())) {
						context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
								bizVoucher.getSourceBillId(), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
								VoucherCheckItem.Other, VoucherErrLevel.Error, message, taskContext.getBuildType(),
								taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
					}
				}
				ids.removeAll(succPks);
				VchPlugProxy.deleteVoucher(taskContext, ids);
			}
		} catch (Exception exc) {
			throw exc;
		}

		return succPks;
	}

	/**
	 * Turns the task's DAP trackers into ai_daptracker rows for succeeded GL vouchers, including
	 * rows for related second bills. It builds the per-entity write-back map, fills custom keys
	 * and saves only rows of vouchers saved in this run. Rows of deferred merge vouchers go to the
	 * merge task instead.
	 */
	private void saveDapTracker(Map<Long, String> glVoucherNoMap, List<Object> succPks, List<IVoucher<?>> bizVouchers, List<Object> currNotNeedSaveIds, Map<String, List<Object>> cacheMapData) {
		// 保存DAP追踪信息
		Collection<DapTracker> values = taskResult.getBookResult().getDapTrackers().values();
		DapTracker[] trackers = values.toArray(new DapTracker[values.size()]);
		if (taskContext.getShowInfo()) {
			logger.info("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys {}",
					taskResult.getBookResult().getDapTrackers().keySet());
			logger.info("保存DAP关系前 trackers.length {},succPks.size:{}", trackers.length, succPks.size());
		}
		WriteInfoLog(String.format(
				ResManager.loadKDString("保存DAP关系前 taskResult.getBookResult().getDapTrackers().keys %s", "SaveBookTasksResult_4",
						"fi-ai-mservice", new Object[0]),
				taskResult.getBookResult().getDapTrackers().keySet()));
		WriteInfoLog(String.format(
				ResManager.loadKDString("保存DAP关系前 trackers.length %1$s,succPks.size:%2$s", "SaveBookTasksResult_5",
						"fi-ai-mservice", new Object[0]),
				trackers.length, succPks.size()));

		// 根据已成功生成凭证的业务凭证补全缺失的dap关系
		if (succPks != null && succPks.size() > 0 && trackers.length < succPks.size()) {
			Date date = new Date();
			List<DapTracker> lostList = new ArrayList<>();
			for (Object pk : succPks) {
				boolean exist = false;
				for (DapTracker o : trackers) {
					Long vchid = o.getVoucherid();
					if (pk.equals(vchid)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					for (IVoucher<?> bizv : bizVouchers) {
						BizVoucher bizvch = (BizVoucher) bizv;
						if (pk.equals(bizvch.getGlVoucherId())) {
							DapTracker dt = new DapTracker();
							dt.setBilltype(bizvch.getSourceBill());
							dt.setSourcebillid(bizvch.getSourceBillId());
							dt.setCreatedate(date);
							dt.setVoucherid(bizvch.getGlVoucherId());
							dt.setOrgid(bizvch.getOrgId());
							dt.setPeriodid(bizvch.getPeriodId());
							dt.setBooktypeid(taskContext.getBookInfo().getBookTypeId());
							lostList.add(dt);
						}

					}
				}
			}
			lostList.addAll(Arrays.asList(trackers));
			trackers = lostList.toArray(new DapTracker[lostList.size()]);
		}


		// Nothing is saved or written back when there are no trackers or no succeeded ids.
		if (trackers.length > 0 && succPks != null && succPks.size() > 0) {
			// 创建DAP关系单据
			List<DynamicObject> trackersToSave = new ArrayList<>();
			// key:来源单据实体标识, val:单据id与凭证
			Map<String, Map<Long, Voucher>> billReverseMap = new HashMap<>();
			if (taskContext.getShowInfo()) {
				logger.info("多关联单据的值大小：{}", taskResult.getBookResult().getSecondBillId().size());
			}
			// Groups second bill ids by related entity; entities listed in onlygetDataIds are
			// removed so they get no extra tracker rows.
			Map<String, List<Long>> multiRelationGroupMap = AiCommonFieldUtils
					.multiRelationGroupMap(taskResult.getBookResult().getSecondBillId(),
							taskResult.getRelationshipSourcebillcol());
			if (taskContext.getShowInfo()) {
				logger.info("多关联源单标识集合：{}", multiRelationGroupMap.keySet());
				logger.info("多关联单据id集合：{}", multiRelationGroupMap.values());
				logger.info("多关联单据id集合大小：{}", multiRelationGroupMap.size());
			}
			Map<Object, List<Long>> onlygetDataIds = taskResult.getOnlygetDataIds();
			if (taskContext.getShowInfo()) {
				logger.info("onlygetDataIds集合：{}", onlygetDataIds);
			}
			for (Object key : onlygetDataIds.keySet()) {
				multiRelationGroupMap.remove(key);
			}

			List<DynamicObject> trackersNotToSave = new ArrayList<>();

			for (DapTracker o : trackers) {
				Long vchid = o.getVoucherid();
				// Trackers of failed GL vouchers are skipped entirely.
				if (succPks.contains(vchid)) {
					String billtype = o.getBilltype();
					long billid = o.getSourcebillid();

					DynamicObject daptracker = genDapTracker(o, vchid, billtype, billid);
					// Deferred merge vouchers are neither saved nor written back now; their rows
					// are handed to the merge task below.
					boolean isNeedSave = !currNotNeedSaveIds.contains(vchid);

					// One Voucher object carries the GL id and final number for every bill this
					// tracker row links, including the related second bills.
					Voucher vch = new Voucher();
					vch.setId(vchid);
					vch.setVoucherNo(glVoucherNoMap.get(vchid));

					if (!isNeedSave) {
						trackersNotToSave.add(daptracker);
					} else {
						trackersToSave.add(daptracker);
						genWriteBackMap(billReverseMap, vch, billtype, billid);
					}

					List<Long> secondIds = taskResult.getBookResult().getSecondBillId().get(o.getSourcebillid());
					String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
					List<String> relationshipSourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
					// With a single related entity on the template, each second bill of this
					// source bill gets a copy of the tracker under that entity.
					if (StringUtils.isNotEmpty(relationBill) && secondIds != null) {
						for (Long secondId : secondIds) {
							DynamicObject cloneDaptracker = genDapTracker(o, vchid, relationBill, secondId);
							if (isNeedSave) {
								trackersToSave.add(cloneDaptracker);
								genWriteBackMap(billReverseMap, vch, relationBill, secondId);
							} else {
								trackersNotToSave.add(cloneDaptracker);
							}
						}
					}

					// With several related entities, a second bill gets a row under an entity only
					// when that entity's group contains its id.
					if (relationshipSourcebillcol != null && relationshipSourcebillcol.size() > 0
							&& secondIds != null) {
						for (Long secondId : secondIds) {
							for (String rsb : relationshipSourcebillcol) {
								List<Long> rsids = multiRelationGroupMap.get(rsb);
								if (rsids != null && rsids.contains(secondId)) {
									DynamicObject cloneDaptracker = genDapTracker(o, vchid, rsb, secondId);
									if (isNeedSave) {
										trackersToSave.add(cloneDaptracker);
										genWriteBackMap(billReverseMap, vch, rsb, secondId);
									} else {
										trackersNotToSave.add(cloneDaptracker);
									}
								}
							}
						}
					}
				}
			}
			// 接收反写总账凭证数据
			for (Map.Entry<String, Map<Long, Voucher>> billEntityEntrySet : billReverseMap.entrySet()) {
				Map<Long, Voucher> data = billEntityEntrySet.getValue();
				// Fills the field that DoAction reads for the distributed write-back; an entry
				// already stored for the same entity is replaced.
				map.put(billEntityEntrySet.getKey(), data);
			}

			// t_ai_daptracker 添加自定义唯一标识
			queryCustomKeyData(succPks, trackers);
			// Custom keys are set on the deferred rows too, so they carry the key when the merge
			// task saves them later.
			setDapCustomKeyData(trackersToSave);
			setDapCustomKeyData(trackersNotToSave);

			// Source bill ids of saved and deferred rows are appended to the task cache lists for
			// later steps.
			List<Object> has_save_voucher = trackersToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());
			List<Object> wait_merge_voucher = trackersNotToSave.stream().map(m -> m.get("sourcebillid")).collect(Collectors.toList());

			cacheMapData.computeIfAbsent(AiCommonFieldUtils.has_save_voucher, v -> new ArrayList<>()).addAll(has_save_voucher);
			cacheMapData.computeIfAbsent(AiCommonFieldUtils.wait_merge_voucher,v -> new ArrayList<>()).addAll(wait_merge_voucher);

			// All rows are saved in one call using the entity type of the first row; the
			// custom-key unique index can reject a row here with a duplicate, which DoAction
			// handles.
			if (trackersToSave.size() > 0) {
				// step4. 保存DAP关系表
				SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
			}

			// Deferred rows are left to the merge task, which saves them together with the merged
			// voucher.
			taskContext.getGenVoucherMemoryMergeTask().setTrackersNotToSave(trackersNotToSave);

			String logMessage = ResManager.loadKDString("DAP关系保存完毕，共保存{0}个关系", "SaveBookTasksResult_6",
					"fi-ai-mservice", new Object[0]);
			logMessage = MessageFormat.format(logMessage, trackersToSave.size());
			WriteInfoLog(logMessage);
			if (taskContext.getShowInfo()) {
				logger.info("--DAP--" + logMessage);
			}
		}
	}

	/**
	 * Takes one block of sequence values for the table and assigns them by position. Example:
	 * three vouchers with ids 0, 77, 0 and sequence values s1..s3 get s1, 77 and s3, leaving s2
	 * unused.
	 */
	private void SetVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String vchTabName) {
		WriteInfoLog(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice", new Object[0]));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为凭证填写内码", "SaveBookTasksResult_7", "fi-ai-mservice", new Object[0]));
		}
		if (vouchers.size() == 0) {
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		Long[] ids = sReader.getSequences(new Long[vouchers.size()], vchTabName, vouchers.size());
		for (int i = 0; i < ids.length; i++) {
			IVoucher<?> iVoucher = vouchers.get(i);
			if (iVoucher.getId() == 0) {
				iVoucher.setId(ids[i]);
			}
		}
	}

	/**
	 * With business vouchers enabled for the org the numbering utility assigns numbers; otherwise
	 * each number is the voucher id as text.
	 */
	private void SetVoucherBillNo(List<IVoucher<?>> vouchers) {
		WriteInfoLog(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice", new Object[0]));
		if (taskContext.getShowInfo()) {
			logger.info(ResManager.loadKDString("为业务凭证填写单据编号", "SaveBookTasksResult_8", "fi-ai-mservice", new Object[0]));
		}
		if (taskContext.isEnableBizVoucherByOrg()) {
			DapBillnoUtil.SetGLVoucherBillNo(vouchers, taskContext);
		} else {
			for (IVoucher<?> voucher : vouchers) {
				voucher.setNumber(Long.toString(voucher.getId()));
			}
		}
	}

	/**
	 * Sequence numbers restart at 1 for each voucher, while entry ids come from one block taken in
	 * voucher order. Example: vouchers with 3 and 2 rows get seq 1-3 and 1-2, and entry ids k to
	 * k+4.
	 */
	private void SetVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName) {
		WriteInfoLog(
				ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice", new Object[0]));
		if (taskContext.getShowInfo()) {
			logger.info(
					ResManager.loadKDString("为总账凭证分录填写内码、序号", "SaveBookTasksResult_9", "fi-ai-mservice", new Object[0]));
		}
		List<IVoucherEntry> allRows = new ArrayList<IVoucherEntry>();
		for (IVoucher<?> voucher : vouchers) {
			allRows.addAll(voucher.getEntryRows());

			// 设置分录序号
			int seq = 1;
			for (IVoucherEntry row : voucher.getEntryRows()) {
				row.setSeq(seq);
				seq++;
			}
		}

		if (allRows.size() == 0) {
			return;
		}
		SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
		Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
		for (int i = 0; i < entryIds.length; i++) {
			allRows.get(i).setEntryId(entryIds[i]);
		}
	}

	/**
	 * Reorders the voucher list only when the template has an entry order; the sorter is chosen by
	 * the template's union type, and no sorter means no change.
	 */
	private void SortVoucher(List<IVoucher<? extends IVoucherEntry>> vouchers) {
		if (taskContext.getTemplate() != null) {
			if (taskContext.getTemplate().getEntryOrder() != null) {
				IVoucherSort vchSort = VchSortFactory.getVchSort(taskContext.getTemplate().getUnionType().getValue());
				if (vchSort != null) {
					vchSort.SortVchRows(vouchers);
				}
			}
		}
	}

	private void SetAllGLVoucherId() {
		Map<String, GLVoucher> glVoucherMap = new HashMap<String, GLVoucher>(
				taskResult.getBookResult().getGlVouchers().size());
		for (GLVoucher glVoucher : taskResult.getBookResult().getGlVouchers().values()) {
			String glTmpGuid = glVoucher.getTmpGuid();
			glVoucherMap.put(glTmpGuid, glVoucher);
		}

		for (BizVoucher bizVoucher : taskResult.getBookResult().getNewBizVouchers().values()) {
			SetOneGLVoucherId(glVoucherMap, bizVoucher);
		}

		for (BizVoucher histBizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
			SetOneGLVoucherId(glVoucherMap, histBizVoucher);
		}
	}

	private void SetOneGLVoucherId(Map<String, GLVoucher> glVoucherMap, BizVoucher bizVoucher) {
		Map<String, String> bizGroupToGlMap = taskResult.getBookResult().getBizGroupToGlMap();
		Map<String, String> glGroupToGlMap = taskResult.getBookResult().getGlGroupToGlMap();
		String bizTmpGuid = bizVoucher.getTmpGuid();
		if (bizGroupToGlMap.containsKey(bizTmpGuid)) {
			String glTmpGuid1 = bizGroupToGlMap.get(bizTmpGuid);
			if (glGroupToGlMap.containsKey(glTmpGuid1)) {
				String glTmgGuid2 = glGroupToGlMap.get(glTmpGuid1);
				GLVoucher glVoucher = glVoucherMap.get(glTmgGuid2);

				bizVoucher.setBuildGlVoucher(true);
				bizVoucher.setGlVoucherId(glVoucher.getId());
			}
		}
	}

	/**
	 * Writes the current GL voucher id of each historical business voucher in one batch on the
	 * "gl" route and sets its build flag to '1'; ids reset to 0 after a failure are written as 0.
	 */
	private void UpdateGLVoucherId() {
		int size = taskResult.getBookResult().getHistBizVouchers().size();
		if (size == 0) {
			return;
		}
		String sql = "Update t_ai_bizvoucher set FBuildGLVoucher = '1', FGLVoucherId = ? where FId = ?";
		List<Object[]> rows = new ArrayList<Object[]>(size);
		for (BizVoucher bizVoucher : taskResult.getBookResult().getHistBizVouchers().values()) {
			Object[] row = new Object[2];
			row[0] = bizVoucher.getGlVoucherId();
			row[1] = bizVoucher.getId();
			rows.add(row);
		}
		DB.executeBatch(DBRoute.of("gl"), sql, rows);
	}

	/**
	 * Adds a success report for each business voucher whose GL voucher is in this book's result,
	 * and one more for every related second bill. It also links the DAP tracker to the GL voucher
	 * id that saveDapTracker later filters on. If any of them is a submit voucher, the stored
	 * numbers of all their GL vouchers are read into needChangeNum first.
	 */
	private void BuildSuccessReport(Collection<BizVoucher> bizVouchers) {
		Map<Long, DapTracker> daptrackers = taskResult.getBookResult().getDapTrackers();

		List<Long> collect = bizVouchers.stream().filter(f -> f.getIssubmit()).map(m -> m.getId()).collect(Collectors.toList());

		Boolean isSubmit = collect != null && !collect.isEmpty();

		if(isSubmit){
			List<Object> voucherIds = bizVouchers.stream().map(v -> v.getGlVoucherId()).collect(Collectors.toList());
			DataSet ds = VchPlugProxy.getSubmitVoucherDataset(voucherIds, taskContext);
			try {
				if(ds != null){
					ds.forEach(v -> needChangeNum.put(v.getLong("id"), v.getString("billno")));
				}
			} finally{
				if (ds != null) {
					ds.close();
				}
			}
		}

		for (BizVoucher bizVoucher : bizVouchers) {
			AcctBookInfo bookInfo = context.getBooks().get(bizVoucher.getBookId());
			SourceBillInfo sourceBill = bookInfo.getSourceBills().get(bizVoucher.getSourceBill());

			
			Object sourceBillId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);


			// GL ids reset to 0 or belonging to no voucher of this book give null, and that
			// business voucher gets no success report.
			GLVoucher glVoucher = this.loopGlVouchersById(bizVoucher.getGlVoucherId());
			if (glVoucher == null) {
				continue;
			}
			String glVoucherNumber = glVoucher.getNumber();
			String bizVoucherNumber = bizVoucher.getNumber();


			// Submitted vouchers receive their number in the submit operation, so the number read
			// back replaces the one captured in memory.
			if(isSubmit){
				String vn = needChangeNum.get(glVoucher.getId());
				glVoucherNumber = vn != null ? vn : glVoucherNumber;
			}

			// Trackers are keyed by the same source bill id that the id handle returns; the
			// template id of the report comes from this tracker, or null without one.
			DapTracker dynamicObject = daptrackers.get(sourceBillId);
			if (dynamicObject != null) {
				dynamicObject.setVoucherid(bizVoucher.getGlVoucherId());
			}

			String templateId = dynamicObject == null ? null : dynamicObject.getVchtemplateid();
			context.getReporter().AddSuccessReport(bookInfo, sourceBill, sourceBillId, bizVoucher.getSourceBillNo(),
					templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(), glVoucherNumber, bizVoucherNumber,
					taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");

			List<Long> secondIds = taskResult.getSecondBillId().get(sourceBillId);
			String relationBill = taskContext.getTemplate().getRelationshipSourcebill();
			// Second bills are reported with the same business and GL voucher data as their main
			// source bill.
			if (StringUtils.isNotEmpty(relationBill) && secondIds != null) {
				// The shared source bill info object gets the related entity number while
				// reporting the second bills, and its own entity number is restored afterwards.
				String srcEntityNumber = sourceBill.getEntityNumber();
				sourceBill.setEntityNumber(relationBill);
				this.getBizAppName(relationBill);
				for (Long secondId : secondIds) {
					context.getReporter().AddSuccessReport(bookInfo, sourceBill, secondId, bizVoucher.getSourceBillNo(),
							templateId, bizVoucher.getId(), bizVoucher.getGlVoucherId(), glVoucherNumber,
							bizVoucherNumber, taskContext.getBuildType(),
							taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
				}
				sourceBill.setEntityNumber(srcEntityNumber);
			}
		}
	}


	/**
	 * Linear scan over the book's GL vouchers that returns the first one with the given id, or
	 * null when none matches.
	 */
	private GLVoucher loopGlVouchersById(long glVoucherId) {
		Map<GLVoucherGroupKey, GLVoucher> glVouchers = taskResult.getBookResult().getGlVouchers();

		for (@SuppressWarnings("rawtypes")
		Iterator iterator = glVouchers.entrySet().iterator(); iterator.hasNext();) {
			@SuppressWarnings("unchecked")
			Map.Entry<GLVoucherGroupKey, GLVoucher> entry = (Map.Entry<GLVoucherGroupKey, GLVoucher>) iterator.next();

			GLVoucher glVoucher = entry.getValue();

			long id = glVoucher.getId();
			if (glVoucherId == id) {
				return glVoucher;
			}
		}

		return null;
	}

	private void UpdateAccountBalance(Iterable<GLVoucher> vouchers) {
	}

	/**
	 * Same totals as for business vouchers, e.g. credits of 30 and 70 give 100, but without
	 * setting a description or build flag.
	 */
	private void calcGLVoucherHeadAmt(List<IVoucher<?>> vouchers) {

		for (IVoucher<?> ivoucher : vouchers) {
			GLVoucher voucher = (GLVoucher) ivoucher;
			List<GLVoucherEntry> entries = voucher.getEntryRows();
			BigDecimal debitLoc = BigDecimal.ZERO;
			BigDecimal creditLoc = BigDecimal.ZERO;
			if (entries.size() > 0) {
				for (GLVoucherEntry entry : entries) {
					debitLoc = debitLoc.add(entry.getLocalDebit());
					creditLoc = creditLoc.add(entry.getLocalCredit());
				}
				voucher.setDebitlocamount(debitLoc);
				voucher.setCreditlocamount(creditLoc);
			}
		}
	}

	private void deleteVoucher(Set<Object> ids) {
		// 先通过删除操作删除凭证，删除失败的再直接删除相关数据
		OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_voucher", ids.toArray(), BuildVoucherUtils.createDeleteVoucherOpt());

		int size = operationResult.getSuccessPkIds().size();
		logger.info("通过删除操作删除的记录有---{}---条",size);
		if(!operationResult.isSuccess()) {
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if(successPkIds != null && !successPkIds.isEmpty()) {
				for (Object successPkId : successPkIds) {
					ids.remove(successPkId);
				}
			}
			if(!ids.isEmpty()) {
				size = DeleteServiceHelper.delete("gl_voucher", new QFilter("id", "in", ids).toArray());
				// 删除临时凭证
				TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
				logger.info("通过数据库删除的记录有---{}---条",size);

				// 删除业务凭证、DAP关系
				String joinids = StringUtils.join(ids.toArray(), ',');
				logger.info("开始删除失败的业务凭证");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("+joinids+"))");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in ("+joinids+")");
				logger.info("开始删除失败的DAP关系");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("+joinids+"))");
				DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in ("+joinids+")");
				logger.info(String.format("总记录有---%s---条", ids.size()));
			}
		}
	}

	/**
	 * Builds an unsaved ai_daptracker; bill type and source id are passed in, so one tracker can
	 * be cloned under a related entity and second bill id while keeping its voucher, org, period
	 * and operators.
	 */
	private DynamicObject genDapTracker(DapTracker tracker, Long vchid, String billType, Long sourceId) {
		DynamicObject daptracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
		daptracker.set("billtype", billType);
		daptracker.set("sourcebillid", sourceId);
		daptracker.set("createdate", tracker.getCreatedate());
		daptracker.set("vchtemplateid", tracker.getVchtemplateid());
		daptracker.set("voucherid", vchid);
		daptracker.set("org", tracker.getOrgid());
		daptracker.set("period", tracker.getPeriodid());
		daptracker.set("booktype", tracker.getBooktypeid());
		daptracker.set("opr", tracker.getOper());
		daptracker.set("reoper", tracker.getReoper());
		return daptracker;
	}

	/**
	 * One entry per bill id within an entity; a second call for the same bill replaces the voucher
	 * stored for it.
	 */
	private void genWriteBackMap(Map<String, Map<Long, Voucher>> billReverseMap, Voucher vch, String billTypeName,
			Long sourceId) {
		// key: 来源单据实体标识, val: 单据id -> 凭证
		Map<Long, Voucher> billVchMap = billReverseMap.get(billTypeName);
		if (billVchMap == null) {
			billVchMap = new HashMap<>();
			billReverseMap.put(billTypeName, billVchMap);
		}
		billVchMap.put(sourceId, vch);
	}

	/**
	 * 查询实体所属应用名称
	 *
	 * @param entityNumber 实体标识
	 * @return 应用名称
	 */
	private String getBizAppName(String entityNumber) {
		DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject",
				"bizappid.id,bizappid.name");
		String appName = entityInfo.getString("bizappid.name");
		return appName;
	}

	/**
	 * 查询凭证上自定义唯一标识需要的字段值
	 */
	private void queryCustomKeyData(List<Object> succPks, DapTracker[] trackers) {
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if (customKey.isEmpty()) {
			return;
		}
		// key: 单据类型-单据id, val: 凭证id
		Map<String, Long> sourcewithvoucherid = Arrays.asList(trackers).stream().filter(f -> f.getVoucherid() != null && succPks.contains(f.getVoucherid())).collect(Collectors.toMap(v -> v.getBilltype() + "-" + v.getSourcebillid(), k -> k.getVoucherid()));
		// The query covers the voucher ids of all trackers, not only the succeeded ones.
		List<Long> voucherids = Arrays.asList(trackers).stream().map(v -> v.getVoucherid()).collect(Collectors.toList());
		Set<String> voucherfieldscol = new HashSet<>(16);
		for (Map<String, Object> cv : customKey.values()) {
			if (cv.get("voucher") != null) {
				voucherfieldscol.addAll((List<String>) cv.get("voucher"));
			}
		}
		// These names are not voucher columns; they are filled in the loop below instead of being
		// queried.
		voucherfieldscol.remove("uuid");
		voucherfieldscol.remove("vchtemplate");
		voucherfieldscol.remove("oper");
		// 所有字段都不需查询时 至少要有一个id
		if (voucherfieldscol.isEmpty()) {
			// Without this the select list would be empty; the row id is always needed to match
			// rows to trackers.
			voucherfieldscol.add("id");
		}

		String join = String.join(",", voucherfieldscol);
		join = voucherfieldscol.contains("id") ? join : join + ",id";

		DataSet queryDataSet = VchPlugProxy.getVoucherDataset(join,voucherids,taskContext);

		try {
			if(queryDataSet != null){
				Iterator<Row> iterator = queryDataSet.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long vid = (Long) row.get("id");
					for (Map.Entry<String, Long> swvs : sourcewithvoucherid.entrySet()) {
						if (vid.equals(swvs.getValue())) {
							String key = swvs.getKey();
							if (customKey.get(key) != null && !customKey.get(key).isEmpty()) {
								Map<String, Object> paramcol = customKey.get(key);
								List<String> params = paramcol.get("voucher") != null ? (List<String>) paramcol.get("voucher") : new ArrayList<>();
								for (String param : params) {
									if (param.equals("uuid")) {
										// Each match gets a new random UUID, so this part of the
										// key differs on every run.
										paramcol.put("uuid", UUID.randomUUID());
									} else if (param.equals("vchtemplate")) {
										// nothing to do
									} else if (param.equals("oper")) {
										paramcol.put("oper", taskContext.getOpr());
									} else {
										paramcol.put(param, row.get(param));
									}
								}
								customKey.put(key, paramcol);
							}
						}
					}
				}
			}
		} finally {
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}
	}

	/**
	 * Builds each row's customkey by joining the field values in the order the rule gives.
	 * Example: rule ["2-billno","1-org"] with org 100 and billno ABC gives "100ABC". Rows without
	 * a custom-key entry are left unchanged.
	 */
	private void setDapCustomKeyData(List<DynamicObject> trackersToSave) {
		Map<String, Map<String, Object>> customKey = taskResult.getBookResult().getCustomKey();
		if (customKey.isEmpty()) {
			return;
		}
		if(taskContext.getShowInfo()){
			logger.info("--DAP--customkey.size:" +customKey.size());
		}
		if(taskContext.getShowInfo()){
			logger.info("--DAP--customkey:" +customKey);
		}
		if(taskContext.getShowInfo()){
			logger.info("--DAP--trackersToSave.size:" +trackersToSave.size());
		}
		if(taskContext.getShowInfo()){
			logger.info("--DAP--trackersToSave:" +trackersToSave);
		}
		for (DynamicObject tracker : trackersToSave) {
			String key = tracker.getString("billtype") + "-" + tracker.getString("sourcebillid");
			if (customKey.get(key) == null) {
				continue;
			}

			Map<String, Object> fieldscol = customKey.get(key);
			// 得到唯一标识组合规则
			List<String> customuniquekey = (List<String>) fieldscol.get("customuniquekey");
			int size = customuniquekey.size();
			Map<String, String> customuniquekeyMap = new HashMap<>(size);
			for (String c : customuniquekey) {
				// Each rule item must contain a hyphen, with the position before it and the field
				// name after it.
				String[] split = c.split("-");
				customuniquekeyMap.put(split[0], split[1]);
			}
			StringBuilder sbf = new StringBuilder();
			// Positions are looked up from 1 to the rule count; a missing position or a null field
			// value adds nothing.
			for (int i = 1; i <= size; i++) {
				String param = customuniquekeyMap.get(String.valueOf(i));
				String paramValue = fieldscol.get(param) != null ? fieldscol.get(param).toString() : "";
				sbf.append(paramValue);
			}
			String customkey = sbf.length() > 0 ? sbf.toString() : "";
			tracker.set("customkey", customkey);
		}
	}


	/**
	 * Vouchers are ordered first, then the entries of every GL and business voucher. The
	 * template's new sort option is preferred over its entry order, and nothing is sorted without
	 * a template or when the factory returns no sorter.
	 */
	private void sortVoucherData(List<IVoucher<?>> bizVouchers, List<IVoucher<?>> glVouchers) {
		// 排序业务凭证、总账凭证及其分录
		SortVoucher((List) bizVouchers);
		SortVoucher((List) glVouchers);
		if (taskContext.getTemplate() != null) {
			if (taskContext.getTemplate().getEntryNewSortOption() != null) {
				VchTplEntryNewSortOption op = taskContext.getTemplate().getEntryNewSortOption();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
			} else if (taskContext.getTemplate().getEntryOrder() != null) {
				int sortType = taskContext.getTemplate().getEntryOrder().getValue();
				IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType, taskContext);
				if (entrySort != null) {
					for (IVoucher<?> glVoucher : glVouchers) {
						entrySort.SortVchEntryRows(glVoucher);
					}
					for (IVoucher<?> bizVoucher : bizVouchers) {
						entrySort.SortVchEntryRows(bizVoucher);
					}
				}
			}
		}
	}
}
