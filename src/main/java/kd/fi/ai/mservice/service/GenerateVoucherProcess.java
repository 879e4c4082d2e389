/*
 * Generates general-ledger vouchers for one batch of source bills of a single bill type or
 * external data type. generateVoucher reads options from the JSON parameters and checks that the
 * type takes part in voucher generation. It selects the voucher templates that match the bills,
 * resolves each bill's accounting books and splits the batch into groups keyed by book, operation
 * and template. Each group becomes a BuildVchScheme, split again per selected book, and runs
 * through BuildVchServiceImpl, with outcomes collected in GenerateVoucherResult objects.
 * Afterwards it trims build reports, rolls back vouchers of bills that succeeded only in some
 * books of an organisation, reports bills left without vouchers and can renumber the saved
 * vouchers.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.ai.AcctBook;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.GenerateVoucherResult;
import kd.fi.ai.SingleSplitAcctBook;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBookHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.event.PkEntryPkPair;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchService;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.reporter.BuildVchReportUtils;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.mservice.service.helper.SortTemplateDy;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.operation.AutoBuildVchSchemeHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.EventVchTemplateUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.bd.service.voucher.TempVoucherService;

import org.apache.commons.collections4.ListUtils;

/**
 * 生成凭证类
 * 
 *
 */
public class GenerateVoucherProcess {
	private static Log logger = LogFactory.getLog(GenerateVoucherProcess.class);
	/** 核算组织->会计账簿对应关系 */
	private Map<Long, Set<AcctBook>> acctOrg2acctOrgCache = new HashMap<>();
	/** 组织+业务账薄类型- ->会计账簿的对应关系 */
	private Map<String, Set<AcctBook>> bizBook2AcctBookCache = new HashMap<>();
	/**
	 * 凭证模板数据临时缓存
	 */
	private Map<Long, VchTemplateMainData> vchtemplateDataCache = new HashMap<>();
	/**
	 * Created in initGenVoucherParams over bizBook2AcctBookCache and acctOrg2acctOrgCache, so the
	 * book lookups it makes fill the same maps that are later handed to every scheme.
	 */
	private DapBookHelper bookHelper;
	/**
	 * 组织名称缓存
	 */
	private Map<Long, String> orgNameCache = new HashMap<>();
	/** billTypeKey */
	private String billTypeKey;
	/**
	 * 单据id
	 */
	private Set<Long> billids;
	/**
	 * 是否实时生成
	 */
	private boolean onTime;
	/**
	 * paramJson
	 */
	private String paramJson;
	/**
	 * Only consulted when choosing the "already generated in all books" message after the group
	 * loop, and in logging.
	 */
	private boolean iep;
	/**
	 * schemaPack
	 */
	private BuildVchScheme defScheme;
	/**
	 * Must be set through the setter before generateVoucher; when non-null it limits the template
	 * query to templates whose oper equals it and is passed on to every scheme.
	 */
	private String onTimeOperateKey = null;
	/**
	 * Taken from the caller's scheme when that scheme carries one, otherwise from the constructor
	 * argument.
	 */
	private String opr = null;
	/**
	 * 生成凭证类型
	 */
	private String buildType = null;
	/**
	 * 外部数据类型ID
	 */
	private Long eventClass = 0L;
	/** 生成凭证操作类型，生成预制凭证时为4 */
	private String BuildVoucherType = "0";
	/**
	 * When true, the single-bill tracker check is skipped, each scheme gets its custom unique
	 * keys, and sortAndDiplicateData drops bills already tracked under the same template, org,
	 * book type and operation.
	 */
	private boolean multiDap = false;
	/**
	 * Becomes true whenever the inner parameter map holds the key, whatever its value; it reaches
	 * the schemes only when a preview page id is present.
	 */
	private boolean vchtemplatePrevoucher = false;
	/**
	 * Set by the mere presence of the key; when true, sortAndDiplicateData skips removing bills
	 * that already have trackers.
	 */
	private boolean ignoreTemplateUnique = false;
	/**
	 * Passed unchanged to AutoBuildVchSchemeHelper.buildScheme.
	 */
	private String mergeCode = null;
	/**
	 * When set, every split scheme gets this page id, and generateVoucher returns null as soon as
	 * the distributed cache holds the key previewPageid + "_perviewvoucher".
	 */
	private String previewPageid = null;
	/**
	 * When true (and buildBizvoucherFromMidle is false) the finally block deletes this bill type's
	 * business vouchers for the batch that still have glvoucherid 0.
	 */
	private boolean isBizGenGlVch = false;
	/**
	 * Set when the bill type has build-voucher operations configured; it is only logged here.
	 */
	private boolean hasReOper = false;
	/**
	 * Copied onto each scheme before building.
	 */
	private boolean ignoreBillStatus = false;
	/**
	 * Read only when multiDap is false; when true sortAndDiplicateData returns the matches without
	 * any de-duplication.
	 */
	private boolean openalltemplate = false;
	/**
	 * True when the batch holds exactly one bill; together with !multiDap it turns on the check
	 * for existing trackers per book.
	 */
	private boolean isSingleBill = false;
	/** 任务汇总信息 */
	private GenVoucherMemoryMergeTask gvMemory;
	/**
	 * Template ids chosen by the caller, keyed by an arbitrary key; only the list under the first
	 * entry the iterator yields is used.
	 */
	private Map<Object, List<Object>> tempSelect = new HashMap<Object, List<Object>>(8);
	/**
	 * Set by the presence of the preBuild key; it also sets BuildVoucherType to "4", forces
	 * single-voucher union and clears the template cache at the end.
	 */
	private boolean preBuild = false;
	/**
	 * When true, the tracker check is skipped and neither the rollback of this task's data nor the
	 * business-voucher cleanup runs.
	 */
	private boolean buildBizvoucherFromMidle = false;

	/**
	 * @param billTypeKey
	 *            单据类型key
	 * @param billids
	 *            单据id
	 * @param onTime
	 *            是否实时生成
	 * @param paramJson
	 *            生成凭证参数
	 * @param iep
	 *            iep
	 * @param defScheme
	 *            生成凭证方案
	 * @param opr
	 *            opr
	 * @param buildType
	 *            buildType
	 * @param gvMemory
	 *            任务汇总信息
	 * @param eventClass
	 *            外部类型ID
	 */
	public GenerateVoucherProcess(String billTypeKey, Set<Long> billids, boolean onTime, String paramJson, boolean iep,
			BuildVchScheme defScheme, String opr, String buildType, GenVoucherMemoryMergeTask gvMemory, Long eventClass) {
		this.billTypeKey = billTypeKey;
		this.billids = billids;
		this.onTime = onTime;
		this.paramJson = paramJson;
		this.iep = iep;
		this.defScheme = defScheme;
		// The caller's scheme wins for build type and operator when it supplies them; with a null
		// scheme the arguments are used as given.
		this.buildType = defScheme != null && defScheme.getBuildType() != null ? defScheme.getBuildType() : buildType;
		this.opr = defScheme != null && defScheme.getOpr() != null ? defScheme.getOpr() : opr;
		this.gvMemory = gvMemory;
		// Must not be null, because it is unboxed wherever it is compared with 0; 0 selects the
		// plain bill path, any other value the external data type path (ai_eventclass config,
		// "number" as bill number field).
		this.eventClass = eventClass;
	}

	/**
	 * 入口
	 * 
	 * @return 错误信息
	 */
	public String generateVoucher() {
		// The book and org-name caches are emptied so each call starts fresh; vchtemplateDataCache
		// is not cleared here, only overwritten per template id.
		acctOrg2acctOrgCache.clear();
		bizBook2AcctBookCache.clear();
		orgNameCache.clear();
		// Lower bound for every report, tracker and voucher query in the cleanup steps, so it has
		// to be taken before anything is built.
		Date start = new Date();
		// 初始化参数
		initGenVoucherParams();
		String errorMessage = null;
		// 检查指定的外部数据类型有没有打开DAP
		String message = ckeckHasOpenIsDap();
		if (message != null) {
			return message;
		}
		// 1.获取当前凭证生成任务所属的组织的模板信息
		List<VchTemplateMainData> vchTemData = getVchtemplateDataFromTaskInfo();
		// The list has already been reduced to templates that match at least one bill, so empty
		// means no template applies to any bill in the batch.
		if (vchTemData.isEmpty()) {
			return ResManager.loadKDString("请检查当前组织下的凭证模板及凭证模板的适用条件。",
					"GenerateVoucherProcess_20", "fi-ai-mservice");
		}
		// 缓存模板信息
		vchTemData.stream().forEach(f -> vchtemplateDataCache.put(f.getTemId(), f));
		// 拆分成独立账簿
		Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup = new HashMap<SingleSplitAcctBook, Set<Long>>();
		// Fills acctBookWithOperBillGroup with one entry per book, operation and template, each
		// mapped to its bill ids, or returns an error message and leaves generation undone.
		String spliterror = startToSplitTaskGroup(acctBookWithOperBillGroup, vchTemData);
		if (spliterror != null) {
			return spliterror;
		}
		// Turns true once a single-bill run finds a book where the bill has no tracker yet; while
		// it stays false the "already generated in all books" message is chosen.
		boolean singleBillNotHasBuild = false;
		// Counts groups for which buildScheme returned a scheme; groups with a null scheme are
		// still ended and counted in progress.
		int schemaCount = 0;
		// Collects every group's template id, including groups without a scheme, so the finally
		// block can clear their cache after a prebuild.
		List<Long> tpids = new ArrayList<>(2);
		try {
			List<GenerateVoucherResult> buildVoucherResult = new ArrayList<GenerateVoucherResult>(
					acctBookWithOperBillGroup.size());
			// The progress total equals the number of groups; gv_index is moved up once per group
			// so the last call reports that total.
			gvMemory.setSingle_currAcctBookSize(acctBookWithOperBillGroup.size());
			int gv_index = 0;
			// 按账簿拆分并单挑执行
			for (Entry<SingleSplitAcctBook, Set<Long>> singleBookData : acctBookWithOperBillGroup.entrySet()) {
				SingleSplitAcctBook bookData = singleBookData.getKey();
				Set<Long> billids = singleBookData.getValue();
				logger.info("--DAP--开始执行本批次任务，任务参数：booktype:" + bookData.getBookTypeID() + ";orgfield:"
						+ bookData.getBizOrgField() + ";oper:" + bookData.getOper() + ";orgId:" + bookData.getAcctOrgID()
						+ "bookId:" + bookData.getBookID() + ";vchtemplateId:" + bookData.getVchtemplateId()
						+ ";biliids.length:" + billids.size());
				// Each group gets its own result holding a copy of its bill ids; the scheme learns
				// its success cache key from this result.
				GenerateVoucherResult gvResult = new GenerateVoucherResult(bookData, new ArrayList<>(billids),
						billTypeKey, BuildVoucherType);
				buildVoucherResult.add(gvResult);
				// 组建生成方案
				BuildVchScheme scheme = AutoBuildVchSchemeHelper.buildScheme(bookData.getVchtemplate(), billTypeKey,
						bookData, billids, multiDap, ignoreTemplateUnique, mergeCode, eventClass, previewPageid,
						buildType, bookData.getOper(), BuildVoucherType, isBizGenGlVch,
						vchtemplateDataCache.get(bookData.getVchtemplateId()));
				tpids.add(bookData.getVchtemplateId());
				if (scheme != null) {
					schemaCount++;
					scheme.setPreBuild(preBuild);
					scheme.setBuildBizvoucherFromMidle(buildBizvoucherFromMidle);
					scheme.setCurr_succIds_cacheKey(gvResult.getCurr_succIds_cacheKey());
					scheme.setOnTimeOperateKey(getOnTimeOperateKey());
					scheme.setOpr(opr);
					scheme.setBuildType(buildType);
					scheme.setReoper(bookData.getOper());
					scheme.setIgnorebillstatus(ignoreBillStatus);
					if (multiDap) {
						setBilltypeAndcustomKey(scheme, billTypeKey);
					}
					// The generated scheme takes the build type and union settings of the caller's
					// scheme, always read from the first selected book and first source bill of
					// both schemes, so both must have at least one.
					if (defScheme != null) {
						SelectedAcctBook s = defScheme.getSelectedBooks().get(0);
						scheme.getSelectedBooks().get(0).setBuildVoucherType(s.getBuildVoucherType());
						SelectedSourceBill b = s.getSelectedSourceBills().get(0);
						SelectedSourceBill realB = scheme.getSelectedBooks().get(0).getSelectedSourceBills().get(0);
						realB.setUnionFields(b.getUnionFields());
						realB.setUnionType(b.getUnionType());
						// 预制凭证强制单条生成
						if (preBuild) {
							realB.setUnionFields(null);
							realB.setUnionType(GLVoucherUnionType.Single);
						}
					}
					// 判断是否是单单据条生成凭证，检查当前单据是否已经生成过凭证
					if (isSingleBill && !multiDap) {
						boolean exists = false;
						if (buildBizvoucherFromMidle) {
							exists = false;
						} else {
							// A tracker counts as existing only when bill, org, book type,
							// operation and bill type all match the current group.
							exists = QueryServiceHelper.exists("ai_daptracker", new QFilter[] {
								new QFilter("sourcebillid", "in", billids), new QFilter("org", "=", bookData.getAcctOrgID()),
								new QFilter("booktype", "=", bookData.getBookTypeID()),
								new QFilter("reoper", "=", bookData.getOper()),
								new QFilter("billtype", "=", billTypeKey)
							});
						}
						// 单据在当前组织账簿下已经生成过凭证则跳过
						if (exists) {
							// Not a failure of this book, so only the progress counter moves on.
							gv_index++;
							gvMemory.currAcctBookToDone(gv_index);
							continue;
						}
						singleBillNotHasBuild = true;
					}
					// 拆分scheme
					List<BuildVchScheme> splitScheme = splitScheme(scheme);
					// 生成凭证
					for (BuildVchScheme schema : splitScheme) {
						// 将转存的临时资源配置到每个scheme中
						schema.setGvMemory(gvMemory);
						// 打开本次预览生成凭证的模板预览
						if (previewPageid != null) {
							logger.info(
									"--DAP--previewPageid:" + previewPageid + ", vchtemplatePrevoucher:" + vchtemplatePrevoucher);
							schema.setPageId(previewPageid);
							schema.setVchTemplatePreVoucher(vchtemplatePrevoucher);
							// 检查本次的任务是否已经释放，释放了不允许生成凭证
							DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);
							Object object = cache.get(previewPageid + "_perviewvoucher");
							if (object != null) {
								// Returns from generateVoucher itself, so remaining groups,
								// taskToEnd and all report cleanup are skipped; only the finally
								// block still runs.
								return null;
							}
						}
						BuildVchService buildVchService = new BuildVchServiceImpl();
						try {
							// Every scheme reuses the instance's book maps, so lookups made for
							// one book are reused by the next.
							schema.setBizBook2AcctBookCache(bizBook2AcctBookCache);
							schema.setAcctOrg2acctOrgCache(acctOrg2acctOrgCache);
							buildVchService.BuildVoucher(schema);
							// Set only when building finishes without an exception; a failure is
							// reported and the loop goes on with the next scheme.
							gvResult.setThisBookBuildStatus(true);
						} catch (Exception e) {
							if (e instanceof DapException) {
								DapException de = (DapException)e;
								// Gathers the bill ids of every selected book and source bill in
								// the failing scheme so the report covers all of them.
								List<Object> asList = new ArrayList<>();
								for (SelectedAcctBook selectedBooks : schema.getSelectedBooks()) {
									for (SelectedSourceBill selectedSourceBills : selectedBooks.getSelectedSourceBills()) {
										asList.addAll(selectedSourceBills.getBillIds());
									}
								}
								Boolean ec = eventClass != 0;
								// When the exception carries its own extra text, that text is
								// prefixed to the standard message.
								String massage = de.getMassage() != null ? de.getMassage() + de.getMessage()
										: de.getMessage();
								DapVoucherUtil.generateExceptionReport(de, billTypeKey, asList, massage,
										de.getTemplateid(), de.getBookid(), ec, de.getExceptionstack(), start);
							} else {
								// Exceptions of any other type produce a generic report with no
								// bill ids, template or book.
								DapVoucherUtil.generateNewExceptionReport(e, billTypeKey, ResManager.loadKDString(
										"生成凭证失败，请查看凭证生成报告。",
										"GenerateVoucherProcess_4", "fi-ai-mservice"), null, null);
							}
						}
					}
				}
				// The progress counter runs for every book, including skipped ones, so gv_index
				// reaches the total number of books.
				gvResult.taskToEnd();
				// 当前账簿任务处理结束 , 发消息
				gv_index++;
				gvMemory.currAcctBookToDone(gv_index);
			}
			// 提示单据已经生成的消息
			if (!singleBillNotHasBuild && schemaCount > 0 && isSingleBill && !multiDap && !iep) {
				errorMessage = ResManager.loadKDString("单据在所有委托核算账簿下都已生成凭证。",
						"GenerateVoucherProcess_11", "fi-ai-mservice");
			}
			// 有生成关系的任务结果
			List<GenerateVoucherResult> bvResult = buildVoucherResult.stream()
					.filter(f -> f.getHasDaptrackerBillCol().size() > 0).collect(Collectors.toList());
			// The message is returned directly only when no group linked any bill; otherwise
			// cleanup and reporting still run and the message is returned at the end.
			if (bvResult.isEmpty() && errorMessage != null) {
				return errorMessage;
			}
			// 清理失败报告
			deleteFailBuildReport(buildVoucherResult, start);
			// 清理多账簿失败的记录
			if (buildVoucherResult.stream().filter(v -> v.getMultiFailsBillIds().size() > 0).count() > 0) {
				// 删除本批次生成的但是需要回退的凭证
				insertMultiBuildReport(buildVoucherResult, start);
			}
			// 查找所有没有生成凭证的单据
			buildErrorReport(buildVoucherResult, start);
			// 生成成功后重新排序凭证号
			String sortNumber = SysParamConfig.get("sortSavedVoucherNumber");
			if (null != sortNumber) {
				sortVoucherNo(buildVoucherResult);
			}
			logger.info("--DAP--执行生成凭证完毕：本次生成凭证共拆分了" + schemaCount + "个方案，共执行了" + this.billids.size()
					+ "张单据。");
		} catch (Exception e) {
			// The report covers the whole batch, since it is not known which group failed.
			List<Object> ids = new ArrayList<Object>(this.billids);
			Boolean ec = eventClass != 0;
			// The exception text is shown as is only when it is 6 to 49 characters long; a null,
			// 3-character or 120-character message yields the generic text instead.
			if (e.getMessage() != null && e.getMessage().length() > 5 && e.getMessage().length() < 50) {
				errorMessage = e.getMessage();
			} else {
				errorMessage = ResManager.loadKDString("生成凭证异常。",
						"GenerateVoucherProcess_5", "fi-ai-mservice");
			}
			// Runs in its own new transaction; any Throwable only marks it for rollback and is
			// swallowed, so the method still returns errorMessage.
			try (TXHandle x = TX.requiresNew()) {
				try {
					DapVoucherUtil.generateExceptionReport(e, billTypeKey, ids, e.getMessage(), null, null, ec, null,
							start);
					// 清理回退当前的数据
					if (!buildBizvoucherFromMidle) {
						// Reverts the data built for these bills since start; skipped when
						// business vouchers are built from the middle data.
						BuildVoucherUtils.rebackCurrTaskBuildVoucherData(this.billids, start, billTypeKey);
					}
				} catch (Throwable t) {
					x.markRollback();
				}
			}
			return errorMessage;
		} finally {
			// 删除没有生成凭证的也没有生成失败关系的业务凭证
			if (isBizGenGlVch && !buildBizvoucherFromMidle) {
				// Runs on every exit, including the early null return of a released preview.
				needDelFailBizVoucher(this.billids);
			}
			// 清理预制凭证生成的缓存
			if (preBuild) {
				// Prebuild templates are cached per id; each id collected above is cleared whether
				// or not its group built anything.
				tpids.forEach(id -> DapCache.clearTemplateCache(id));
			}
		}
		return errorMessage;
	}

	/**
	 * 重排凭证号
	 * 
	 * @param buildVoucherResult 任务信息
	 */
	private void sortVoucherNo(List<GenerateVoucherResult> buildVoucherResult) {
		// Returns when there are fewer than two results, even if one result holds several
		// vouchers.
		if (buildVoucherResult.size() <= 1) {
			return;
		}
		Map<Long, GLVoucher> allVouchers = new HashMap<>(8);
		for (GenerateVoucherResult re : buildVoucherResult) {
			List<Object> stv = re.getSavedTempVoucher();
			if (stv == null) {
				continue;
			}
			for (Object gv : stv) {
				GLVoucher g = (GLVoucher)gv;
				// Entry rows are cleared on the saved voucher objects held by the results; only
				// header fields are needed for renumbering.
				g.getEntryRows().clear();
				allVouchers.put(g.getId(), g);
			}
		}
		if (allVouchers.size() == 0) {
			return;
		}
		// 过滤出已经生成的凭证数据
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
				new QFilter("id", QCP.in, allVouchers.keySet()).toArray(), null, -1);
		allVouchers.keySet().retainAll(pks);
		if (allVouchers.size() == 0) {
			return;
		}
		// 按来源单据+账簿+会计期间+凭证类型分组
		Map<String, List<GLVoucher>> gp = new HashMap<>(2);
		for (GLVoucher v : allVouchers.values()) {
			// The group key is the four values concatenated as text without separators; only
			// groups with two or more vouchers get renumbered.
			gp.computeIfAbsent(v.getSourceBill() + v.getBookId() + v.getPeriodId() + v.getVchTypeId(),
					k -> new ArrayList<>(4)).add(v);
		}
		for (List<GLVoucher> l : gp.values()) {
			if (l.size() <= 1) {
				continue;
			}
			// The group's existing numbers are sorted in natural string order ("10" sorts before
			// "9") and handed out again in source bill number order.
			List<String> nums = l.stream().map(
				g -> g.getNumber()).collect(Collectors.toList());
			nums.sort(Comparator.naturalOrder());
			l.sort(new Comparator<GLVoucher>() {
				@Override
				public int compare(GLVoucher xVch, GLVoucher yVch) {
					return xVch.getSourceBillNo().compareTo(yVch.getSourceBillNo());
				}
			});
			List<Object[]> params = new ArrayList<>(2);
			List<Long> glvoucherids = new ArrayList<>(1);
			// Example: vouchers for bills B2 (number 0001) and B1 (0002) sort to [B1, B2] with
			// numbers [0001, 0002], so B1 gets 0001 and B2 gets 0002, and both are updated; a
			// voucher whose number stays the same is skipped.
			for (int i = 0; i < l.size(); i++) {
				GLVoucher v = l.get(i);
				if (!v.getNumber().equals(nums.get(i))) {
					params.add(new Object[] {
						nums.get(i), v.getId()
					});
					glvoucherids.add(v.getId());
				}
			}
			if (params.size() > 0) {
				// The voucher update, build report update and log update run in one transaction.
				try (TXHandle x = TX.required()) {
					// 执行更新
					HintCondition hintOrg = new HintCondition("forgid", "=", l.get(0).getOrgId());
					HintCondition hintPeroid = new HintCondition("fperiodid", "=", l.get(0).getPeriodId());
					try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {
						hintOrg, hintPeroid}).prepareShardingIndex()) {
						DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucher set fnumber = ? where fid = ? ;", params);
					}
					// 执行生成报告更新
					DB.executeBatch(DBRoute.of("ai"), "update t_ai_buildreport set fglvoucherno = ? where fglvoucherid = ? ;",
							params);
					// 执行审计日志更新
					List<DynamicObject> list = BuildVchReportUtils.queryNewVchbuildReportByGlvoucherIds(glvoucherids);
					// Each log record whose glvoucher equals a parameter's voucher id gets that
					// parameter's new number; LogORM writes them only when any were found.
					for (DynamicObject object : list) {
						params.stream().filter(param -> param[1].equals(object.get("glvoucher"))).forEach(param -> {
							object.set("glvoucher", param[1]);
							object.set("glvoucherno", param[0]);
						});
					}
					if (!list.isEmpty()) {
						LogORM logORM = LogORM.create();
						logORM.update(list);
					}
				}
			}
		}
	}

	/**
	 * 检查指定的外部数据类型有没有打开DAP
	 * 
	 * @return errormessage
	 */
	private String ckeckHasOpenIsDap() {
		// 检查指定的外部数据类型有没有打开DAP
		QFilter qf = new QFilter("isdap", QCP.equals, '1');
		// Events are configured under ai_eventclass, so the key ai_event is mapped to that entity.
		qf.and(new QFilter("billentity", QCP.equals, "ai_event".equals(billTypeKey) ? "ai_eventclass" : billTypeKey));
		// For external data types the configuration must also belong to this event class.
		if (eventClass != 0) {
			qf.and(new QFilter("eventclass", QCP.equals, eventClass));
		}
		Boolean isDap = QueryServiceHelper.exists("ai_dapconfig", qf.toArray());
		if (!isDap) {
			// The message names a bill type or an external data type depending on eventClass.
			if (eventClass == 0) {
				return ResManager.loadKDString("该单据类型的【参与生成凭证】按钮未勾选，请前往凭证模板列表设置。",
						"GenerateVoucherProcess_17", "fi-ai-mservice");
			} else {
				return ResManager.loadKDString("该外部数据类型的【参与生成凭证】按钮未勾选，请前往凭证模板列表设置。",
						"GenerateVoucherProcess_18", "fi-ai-mservice");
			}
		}
		return null;
	}

	/**
	 * 处理多账簿生成失败的单据：回退本批次已生成的凭证并记录失败报告
	 * 
	 * @param buildVoucherResult
	 *            任务执行结果
	 * @param start
	 *            开始时间
	 * @return 失败单据数
	 */
	@SuppressWarnings("unchecked")
	private int insertMultiBuildReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
		// Despite their names these three sets hold source bill ids: they are later retained
		// against failed bill ids and used as sourcebillid filters.
		Set<Long> has_save_voucher_col = new HashSet<>(8);
		Set<Long> wait_merge_voucher_col = new HashSet<>(8);
		Set<Long> has_save_bizvoucher_col = new HashSet<>(8);
		Map<Long, Map<Long, Set<Long>>> allTaskFailBills = new HashMap<>(8);
		Map<Long, Map<Long, Set<Long>>> allTaskSuccBills = new HashMap<>(8);
		for (GenerateVoucherResult gvr : buildVoucherResult) {
			// 已经保存凭证的ID
			has_save_voucher_col.addAll(gvr.getHas_save_voucher_col());
			// 等待合并的凭证id
			wait_merge_voucher_col.addAll(gvr.getWait_merge_voucher_col());
			// 已经保存的业务凭证ID
			has_save_bizvoucher_col.addAll(gvr.getHas_save_bizvoucher_col());
			Long mainOrg = gvr.getAcctBook().getAcctOrgID();
			Long bookTypeID = gvr.getAcctBook().getBookTypeID();
			// Both maps get an entry for every result's org and book type, so for each org the
			// fail and success maps share the same key set and failData.get(bt) below is never
			// null.
			allTaskFailBills.computeIfAbsent(mainOrg, v -> new HashMap<>()).computeIfAbsent(bookTypeID,
					v -> new HashSet<>()).addAll(gvr.getMultiFailsBillIds());
			allTaskSuccBills.computeIfAbsent(mainOrg, v -> new HashMap<>()).computeIfAbsent(bookTypeID,
					v -> new HashSet<>()).addAll(gvr.getHasDaptrackerBillCol());
		}
		Set<Long> failBillIds = new HashSet<>(8);
		// A bill counts as failed when it got a tracker under one book type of an org and failed
		// under another book type of the same org.
		for (Entry<Long, Map<Long, Set<Long>>> allFailData : allTaskFailBills.entrySet()) {
			Long currOrgId = allFailData.getKey();
			Map<Long, Set<Long>> failData = allFailData.getValue();
			Map<Long, Set<Long>> succData = allTaskSuccBills.get(currOrgId);
			Set<Long> bookTypeIds = new HashSet<>(failData.keySet());
			bookTypeIds.addAll(succData.keySet());
			for (Entry<Long, Set<Long>> sd : succData.entrySet()) {
				Long btid = sd.getKey();
				Set<Long> ids = sd.getValue();
				Set<Long> allfailids = new HashSet<>(16);
				// Example: org 1 with book type A success {10, 11} and fail {}, and book type B
				// success {10} and fail {11}; for A the other types' failures {11} kept within
				// {10, 11} give {11}, for B they give nothing, so failBillIds is {11}.
				for (Long bt : bookTypeIds) {
					if (bt.equals(btid)) {
						continue;
					}
					allfailids.addAll(failData.get(bt));
				}
				allfailids.retainAll(ids);
				failBillIds.addAll(allfailids);
			}
		}
		logger.info("生成凭证有过失败的id" + failBillIds);
		// 仅删除当前批次生成的
		QFilter timeFilter = new QFilter("createtime", QCP.large_equals, start);
		// 按生成状态过滤
		QFilter stateFilter = new QFilter("buildstate", QCP.equals, "0");
		QFilter idFilter = new QFilter("fsourcebillid", QCP.in, failBillIds);
		try (TXHandle x = TX.requiresNew()) {
			DeleteServiceHelper.delete("ai_buildreport",
					new QFilter[] {
							stateFilter, idFilter, timeFilter
					});
		}
		// Narrows each set to the failed bills, so only their vouchers are rolled back.
		has_save_voucher_col.retainAll(failBillIds);
		wait_merge_voucher_col.retainAll(failBillIds);
		has_save_bizvoucher_col.retainAll(failBillIds);
		if (!has_save_voucher_col.isEmpty()) {
			// 根据单据查询已经生成的凭证
			Set<Long> voucherids = new HashSet<>(8);
			QFilter qFilter_sid = new QFilter("sourcebillid", QCP.in, has_save_voucher_col);
			// Only vouchers linked after start are affected, so earlier vouchers of the same bills
			// stay.
			QFilter qFilter_date = new QFilter("createdate", QCP.large_than, start);
			DynamicObjectCollection doCol = QueryServiceHelper.query("ai_daptracker", "voucherid",
					new QFilter[] {
							qFilter_sid, qFilter_date
					});
			for (DynamicObject data : doCol) {
				voucherids.add(data.getLong("voucherid"));
			}
			logger.info("需要删除成功的凭证" + voucherids);
			if (!voucherids.isEmpty()) {
				// 根据凭证id删除生成的凭证
				OperationResult executeOperate = null;
				// Vouchers are deleted through the normal delete operation in a new transaction;
				// the three options are passed as "true" strings.
				try (TXHandle x = TX.requiresNew()) {
					OperateOption operateOption = OperateOption.create();
					// 补全删除操作需要的参数
					operateOption.setVariableValue("isTcc", String.valueOf(true));
					operateOption.setVariableValue("mechanism", String.valueOf(true));
					operateOption.setVariableValue("ishasright", String.valueOf(true));
					executeOperate = OperationServiceHelper.executeOperate("delete", "gl_voucher", voucherids.toArray(),
							operateOption);
				}
				if (executeOperate != null) {
					List<Object> successPkIds = executeOperate.getSuccessPkIds();
					logger.info("执行删除的凭证成功结果：size:" + successPkIds.size() + ";successPkIds:" + successPkIds);
					logger.info("删除凭证的失败信息" + executeOperate.getMessage() + "----"
							+ executeOperate.getValidateResult().getMessage() + "----" + (executeOperate.getAllErrorInfo().size() > 0
									? executeOperate.getAllErrorInfo().get(0).getMessage() : null));
					List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
					Set<Object> ids = new HashSet<>(16);
					// Primary keys the operation reported an error or validation message for are
					// collected for deletion at table level.
					for (IOperateInfo oi : allErrorOrValidateInfo) {
						ids.add(oi.getPkValue());
					}
					if (!ids.isEmpty()) {
						// Those vouchers are removed from gl_voucher and the temporary vouchers,
						// then their business voucher entries and headers and their tracker
						// entries and headers; entry rows go first because their subqueries find
						// the headers by voucher id.
						int size = DeleteServiceHelper.delete("gl_voucher",
								new QFilter("id", QCP.in, ids).toArray());
						TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
						logger.info(String.format("通过数据库删除的记录有---%s---条", size));
						String joinids = StringUtils.join(ids.toArray(), ',');
						logger.info("开始删除失败的业务凭证");
						DB.execute(DBRoute.of("gl"),
								"delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("
										+ joinids + "))");
						DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
						logger.info("开始删除失败的DAP关系");
						DB.execute(DBRoute.of("gl"), ("delete from t_ai_daptrackerentry where fid in (select fid from "
								+ "t_ai_daptracker where fvoucherid in (" + joinids + "))"));
						DB.execute(DBRoute.of("gl"),
								"delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
						logger.info(String.format("总记录有---%s---条", ids.size()));
					}
				}
			}
		}
		if (!wait_merge_voucher_col.isEmpty()) {
			// Vouchers of failed bills that still wait to merge are not saved yet, so their ids
			// come from the trackers in the task summary and are queued for later deletion.
			Set<Long> need_del_vids = gvMemory.getTrackersNotToSave().stream()
					.filter(f -> wait_merge_voucher_col.contains(f.get("sourcebillid")))
					.map(m -> m.getLong("voucherid")).collect(Collectors.toSet());
			gvMemory.addNeed_del_gl_id(need_del_vids);
		}
		if (!has_save_bizvoucher_col.isEmpty()) {
			// 根据单据查询已经生成的业务凭证
			Set<Long> bizvoucherids = new HashSet<>(8);
			QFilter qFilter_sid = new QFilter("sourcebillid", QCP.in, has_save_bizvoucher_col);
			// Only business vouchers created after start are deleted.
			QFilter qFilter_date = new QFilter("createtime", QCP.large_than, start);
			DynamicObjectCollection doCol = QueryServiceHelper.query("ai_bizvoucher", "id,sourcebillid",
					new QFilter[] {
							qFilter_sid, qFilter_date
					});
			for (DynamicObject data : doCol) {
				bizvoucherids.add(data.getLong("id"));
			}
			logger.info("需要删除成功的业务凭证" + bizvoucherids);
			if (!bizvoucherids.isEmpty()) {
				// 根据凭证id删除生成的凭证
				OperationResult executeOperate = null;
				try (TXHandle x = TX.requiresNew()) {
					executeOperate = OperationServiceHelper.executeOperate("delete", "ai_bizvoucher",
							bizvoucherids.toArray(), OperateOption.create());
				}
				if (executeOperate != null) {
					List<Object> successPkIds = executeOperate.getSuccessPkIds();
					logger.info("执行删除的凭证成功结果：size:" + successPkIds.size() + ";successPkIds:" + successPkIds);
					logger.info("删除凭证的失败信息" + executeOperate.getMessage() + "----"
							+ executeOperate.getValidateResult().getMessage() + "----" + (executeOperate.getAllErrorInfo().size() > 0
									? executeOperate.getAllErrorInfo().get(0).getMessage() : null));
					List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
					Set<Object> ids = new HashSet<>(16);
					for (IOperateInfo oi : allErrorOrValidateInfo) {
						ids.add(oi.getPkValue());
					}
					// Business vouchers the delete operation rejected are cleared at the table
					// level, matched by fid against the rejected primary keys.
					if (!ids.isEmpty()) {
						String joinids = StringUtils.join(ids.toArray(), ',');
						logger.info("开始删除失败的业务凭证");
						DB.execute(DBRoute.of("gl"),
								"delete from t_ai_bizvoucherentry where fid in (" + joinids + ")");
						DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fid in (" + joinids + ")");
					}
				}
			}
		}
		// Writes one error report per failed bill with a fixed message about multi-book
		// generation.
		if (!failBillIds.isEmpty()) {
			IBuildVchReporter create = new BuildVchReporter();
			// The bill type is taken from the first result.
			String billType = buildVoucherResult.get(0).getBillType();
			SourceBillInfo billInfo = new SourceBillInfo();
			billInfo.setEntityNumber(billType);
			// External data types use "number" as bill number field; otherwise the field comes
			// from the bill's configuration.
			String billno = eventClass != 0 ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billType);
			String selectcol = "id,"+ billno;
			Map<Object, String> idAndNo = new HashMap<>(billids.size());
			// Bill numbers are loaded for the whole batch, not only the failed bills.
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billType,
					selectcol, new QFilter("id", QCP.in, billids).toArray(), null)) {
				for (Row row : queryDataSet) {
					Object id = row.get("id");
					String no = row.getString(billno);
					idAndNo.put(id, no);
				}
			}
			String msg = ResManager.loadKDString(
					"当前组织多账簿机制凭证需同时生成成功，请检查参数设置或者查看凭证生成报告。",
					"GenerateVoucherProcess_7", "fi-ai-mservice");
			for (Long id : failBillIds) {
				create.AddErrorReport(null, billInfo, id, idAndNo.get(id), null, VoucherCheckItem.Bill,
						VoucherErrLevel.Error, msg, buildType, BuildVoucherType);
			}
			// Reports are collected in the reporter and saved in one call.
			create.SaveReoprt("gl");
		}
		return failBillIds.size();
	}

	/**
	 * 删除已有生成关系单据的失败报告
	 * 
	 * @param buildVoucherResult
	 *            任务执行结果
	 * @param start
	 *            开始时间
	 * @return
	 */
	private int deleteFailBuildReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
		// Collects, over all results, bills with trackers minus the ids that result marks as
		// multi-book need-success.
		Set<Long> neeDel = new HashSet<>(8);
		for (GenerateVoucherResult gvr : buildVoucherResult) {
			Set<Long> del = new HashSet<>();
			del.addAll(gvr.getHasDaptrackerBillCol());
			// 删除其他账簿成功生成凭证,但是部分账簿生成失败的单据
			del.removeAll(gvr.getMultiBookNeedSuccessIds());
			neeDel.addAll(del);
		}
		// 仅删除当前批次生成的
		QFilter timeFilter = new QFilter("createtime", QCP.large_equals, start);
		// 按生成状态过滤
		QFilter stateFilter = new QFilter("buildstate", QCP.equals, "1");
		QFilter idFilter = new QFilter("fsourcebillid", QCP.in, neeDel);
		try (TXHandle x = TX.requiresNew()) {
			DeleteServiceHelper.delete("ai_buildreport",
					new QFilter[] {
							stateFilter, idFilter, timeFilter
					});
		}
		return neeDel.size();
	}

	/**
	 * 初始化参数
	 */
	private void initGenVoucherParams() {
		// Must be created before the book lookups in startToSplitTaskGroup use it.
		bookHelper = new DapBookHelper(bizBook2AcctBookCache, acctOrg2acctOrgCache);
		logger.info("--DAP--paramJson:" + paramJson);
		Map<String, Object> params = null;
		Map<String, Object> preOrSelect = null;
		// The JSON is parsed twice: preOrSelect keeps the outer map, while params is replaced by
		// the inner "parameter" JSON when present.
		if (StringUtils.isNotBlank(paramJson)) {
			params = (Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);
			preOrSelect = (Map<String, Object>)SerializationUtils.fromJsonString(paramJson, Map.class);
			String opParams = (String)params.get("parameter");
			if (StringUtils.isNotBlank(opParams)) {
				params = (Map<String, Object>)SerializationUtils.fromJsonString(opParams, Map.class);
			}
		}
		// multidap prefers the inner map and falls back to the outer one; the value must be a JSON
		// boolean, since the cast throws for other types.
		if (params != null && params.get("multidap") != null) {
			multiDap = (boolean)params.get("multidap");
		} else if (preOrSelect != null && preOrSelect.get("multidap") != null) {
			multiDap = (boolean)preOrSelect.get("multidap");
		}
		if (params != null && params.get("vchtemplateprevoucher") != null) {
			// Only this flag is read from the inner map alone; the others come from the outer map.
			vchtemplatePrevoucher = true;
		}
		if (preOrSelect != null && preOrSelect.get("ignoretemplateunique") != null) {
			ignoreTemplateUnique = true;
		}
		if (preOrSelect != null && preOrSelect.get("mergeCode") != null) {
			mergeCode = (String)preOrSelect.get("mergeCode");
		}
		if (preOrSelect != null && preOrSelect.get("previewpageid") != null) {
			previewPageid = (String)preOrSelect.get("previewpageid");
		}
		if (preOrSelect != null && preOrSelect.get("isBizGenerateVoucher") != null) {
			isBizGenGlVch = Boolean.parseBoolean(preOrSelect.get("isBizGenerateVoucher").toString());
		}
		// The flag depends on the bill type's configuration, not on the JSON.
		if (!DapWriteAndBlackOpSetUtil.getBuildVoucherOptFromBill(billTypeKey).isEmpty()) {
			hasReOper = true;
		}
		if (preOrSelect != null && preOrSelect.get("ignorebillstatus") != null) {
			ignoreBillStatus = Boolean.parseBoolean(preOrSelect.get("ignorebillstatus").toString());
		}
		// 按照所有模板生成凭证逻辑
		if (preOrSelect != null && preOrSelect.get("openalltemplate") != null && !multiDap) {
			openalltemplate = Boolean.parseBoolean(preOrSelect.get("openalltemplate").toString());
		}
		// 指定的凭证模板
		if (preOrSelect != null && preOrSelect.get("tempInfo") != null) {
			// The value is turned into a string and parsed again as JSON.
			tempSelect = (Map<Object, List<Object>>)SerializationUtils.fromJsonString(
					preOrSelect.get("tempInfo") + "", Map.class);
		}
		if (billids.size() == 1) {
			isSingleBill = true;
		}
		// 生成预制凭证
		if (preOrSelect != null && preOrSelect.get("preBuild") != null) {
			preBuild = true;
			// 设置生成凭证生成类型
			BuildVoucherType = "4";
		}
		if (preOrSelect != null && preOrSelect.get("buildBizvoucherFromMidle") != null) {
			buildBizvoucherFromMidle = true;
		}
		logger.info("--DAP--initGenVoucherParams--multidap:" + multiDap + ";ignoretemplateunique:" + ignoreTemplateUnique
				+ ";isBizGenGlVch:" + isBizGenGlVch + ";ignorebillstatus:" + ignoreBillStatus + ";hasReOper:" + hasReOper
				+ ";billsize:" + billids.size() + ";billtype:" + billTypeKey + ";BuildVoucherType:" + BuildVoucherType + ";iep:"
				+ iep + ";previewPageid:" + previewPageid + ";openalltemplate:" + openalltemplate);
	}

	/**
	 * 删除没有生成凭证的业务凭证
	 * 
	 * @param ids
	 *            单据ID
	 */
	private void needDelFailBizVoucher(Set<Long> ids) {
		// Nothing to query for an empty batch.
		if (ids.isEmpty()) {
			return;
		}
		Set<Long> needDel = new HashSet<>(ids.size());
		// Selects this bill type's business vouchers for the given bills that still have
		// glvoucherid 0, with no time filter, so earlier ones qualify too.
		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(GenerateVoucherProcess.class.getName(),
				"ai_bizvoucher", "id,sourcebillid", new QFilter[] {
						new QFilter("sourcebillid", QCP.in, ids), new QFilter("glvoucherid", QCP.equals, 0L),
						new QFilter("sourcebill", QCP.equals, billTypeKey)
				}, null)) {
			for (Row row : queryDataSet) {
				Long id = row.getLong("id");
				needDel.add(id);
			}
		}
		if (!needDel.isEmpty()) {
			// Deleted through the normal delete operation; its result is not checked.
			OperationServiceHelper.executeOperate("delete", "ai_bizvoucher", needDel.toArray(), OperateOption.create());
		}
	}

	/**
	 * 构造错误报告
	 * 
	 * @param buildVoucherResult
	 *            任务执行结果
	 * @param start
	 *            开始时间
	 */
	private void buildErrorReport(List<GenerateVoucherResult> buildVoucherResult, Date start) {
		if (buildVoucherResult.isEmpty()) {
			return;
		}
		// Failed bills are the batch minus every bill that got a tracker in any group.
		Set<Long> failBillId = new HashSet<>(this.billids);
		Set<Long> hasSuccessBillId = new HashSet<>(8);
		for (GenerateVoucherResult gvr : buildVoucherResult) {
			hasSuccessBillId.addAll(gvr.getHasDaptrackerBillCol());
		}
		// 获取失败的单据
		failBillId.removeAll(hasSuccessBillId);
		if (!failBillId.isEmpty()) {
			IBuildVchReporter create = new BuildVchReporter();
			SourceBillInfo billInfo = new SourceBillInfo();
			billInfo.setEntityNumber(billTypeKey);
			String billno = eventClass != 0 ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billTypeKey);
			String selectcol = "id,"+ billno;
			Map<Object, String> idAndNo = new HashMap<>(billids.size());
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), billTypeKey,
					selectcol, new QFilter("id", QCP.in, failBillId).toArray(), null)) {
				for (Row row : queryDataSet) {
					Object id = row.get("id");
					String no = row.getString(billno);
					idAndNo.put(id, no);
				}
			}
			// Bills that already have a build report since start are skipped, so each such bill
			// keeps its existing report.
			Set<Long> hasBuild = new HashSet<>(8);
			// 已经有生成报告的单据
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(DapVoucherUtil.class.getName(), "ai_buildreport",
					"id,fsourcebillid", new QFilter[] {
							new QFilter("fsourcebillid", QCP.in, failBillId),
							new QFilter("createtime", QCP.large_equals, start)
					}, null)) {
				for (Row row : queryDataSet) {
					hasBuild.add(row.getLong("fsourcebillid"));
				}
			}
			// The caller's list is reversed in place, so the groups processed last are considered
			// first.
			Collections.reverse(buildVoucherResult);
			for (GenerateVoucherResult gve : buildVoucherResult) {
				String msg = gve.getAcctBookErrorMessage();
				logger.info("getAcctBookErrorMessage:" + msg);
				// Only results carrying a book error message report their bills; a failed bill in
				// several such groups gets one report per group.
				if (msg != null) {
					List<Long> sids = gve.getBillIds();
					for (Long billid : sids) {
						if (hasBuild.contains(billid) || !failBillId.contains(billid)) {
							continue;
						}
						create.AddErrorReport(null, billInfo, billid, idAndNo.get(billid), null, VoucherCheckItem.Bill,
								VoucherErrLevel.Error, msg, buildType, BuildVoucherType);
					}
				}
			}
			create.SaveReoprt("gl");
		}
	}

	/**
	 * 加载单据的组织和账簿信息，并按会计账簿分组
	 * 
	 * @param billTypeKey
	 *            单据类型ID
	 * @param billids
	 *            单据ID
	 * @param acctBookBillGroup
	 *            待维护账簿和单据id对应关系
	 * @param orgPropNames
	 *            原始单据组织字段
	 * @param bookPropName
	 *            原始业务账薄类型字段
	 * @param bookTypePropName
	 *            原始会计账簿种类分录
	 * @param eventClass
	 *            外部数据类型ID
	 */
	private void loadBillOrgAndBookType(String billTypeKey, Set<Long> billids,
			Map<AcctBook, Set<Long>> acctBookBillGroup, List<String> orgPropNames, String bookPropName,
			String bookTypePropName, Long eventClass) {
		// The selector always starts with id and the bill number field.
		StringBuilder selector = new StringBuilder();
		String billno = eventClass != 0 ? "number" : DapBuildVoucherCommonUtil.getBillNoFormBill(billTypeKey);
		selector.append("id,"+ billno);
		boolean eventEntryOrg = false;
		// 防止单据属性被多个条线的公司属性共用
		Set<String> dupilyProCol = new HashSet<>(8);
		for (String orgPropName : orgPropNames) {
			selector.append(",").append(orgPropName);
			String[] pops = orgPropName.split("\\.");
			if (pops.length > 1) {
				for (int i = 0; i < pops.length - 1; i++) {
					StringBuilder currprop = new StringBuilder();
					if (i > 0) {
						for (int j = 0; j < i; j++) {
							currprop.append(pops[j]).append(".");
						}
					}
					currprop.append(pops[i]).append(".id");
					String curop = currprop.toString();
					if (dupilyProCol.add(curop)) {
						selector.append(",").append(curop);
					}
				}
				// For external data types a dotted org field is treated as an entry field.
				if (eventClass != 0) {
					// 判断是不是单据体的字段
					eventEntryOrg = true;
				}
			} else {
				// For external data types a plain field missing from the main entity metadata is
				// also treated as an entry field.
				if (eventClass != 0) {
					// 判断是不是单据体的字段
					MainEntityType eventMeta = EntityMetadataCache.getDataEntityType(billTypeKey);
					if (null == eventMeta.getProperty(orgPropName)) {
						eventEntryOrg = true;
					}
				}
			}
		}
		// The book and book type fields get the same path expansion, without the duplicate check.
		if (StringUtils.isNotBlank(bookPropName)) {
			selector.append(",").append(bookPropName);
			String[] pops = bookPropName.split("\\.");
			if (pops.length > 1) {
				for (int i = 0; i < pops.length - 1; i++) {
					selector.append(",");
					if (i > 0) {
						for (int j = 0; j < i; j++) {
							selector.append(pops[j]).append(".");
						}
					}
					selector.append(pops[i]).append(".id");
				}
			}
		}
		if (StringUtils.isNotBlank(bookTypePropName)) {
			selector.append(",").append(bookTypePropName);
			String[] pops = bookTypePropName.split("\\.");
			if (pops.length > 1) {
				for (int i = 0; i < pops.length - 1; i++) {
					selector.append(",");
					if (i > 0) {
						for (int j = 0; j < i; j++) {
							selector.append(pops[j]).append(".");
						}
					}
					selector.append(pops[i]).append(".id");
				}
			}
		}
		// Bills are read in batches of at most 1000 ids.
		List<List<Long>> keyLists = ListUtils.partition(new ArrayList<>(billids), 1000);
		List<DapReportUtil.ReportData> reports = new ArrayList<DapReportUtil.ReportData>();
		logger.info("##############selector#########" + selector + "########orgPropNames#######" + orgPropNames);
		for (List<Long> ids : keyLists) {
			DynamicObjectCollection bills = null;
			// With an entry-level org, each batch's event entries are loaded one by one: a Map
			// becomes a PkEntryPkPair (pk defaults to "" when absent) and a Collection becomes a
			// HashSet before the rows are fetched.
			if (eventEntryOrg) {
				List<Object> batchEvtEntry = DataSourceFactory.getDataSource().batchEvtEntry(eventClass,
						new HashSet<>(ids));
				for (Object eventInfo : batchEvtEntry) {
					if (eventInfo instanceof Map) {
						Map<Object, Object> event = (Map)eventInfo;
						Object pk = "";
						Object entryPk = null;
						if (event.containsKey("pk")) {
							pk = event.get("pk");
						}
						if (event.containsKey("entryPk")) {
							entryPk = event.get("entryPk");
						}
						eventInfo = new PkEntryPkPair(pk, entryPk);
					} else if (eventInfo instanceof Collection) {
						Collection<Object> eic = (Collection)eventInfo;
						eventInfo = new HashSet<>(eic);
					}
					DynamicObjectCollection rows = DataSourceFactory.getDataSource()
							.getEventObjectCollection(eventClass, eventInfo, selector.toString());
					if (!rows.isEmpty()) {
						loadBookBatch(billTypeKey, acctBookBillGroup, orgPropNames, bookPropName, bookTypePropName, billno,
								reports, rows, eventClass);
					}
				}
				// Skips the bill-level query below for this batch.
				continue;
			} else {
				// Plain bill types, and external types with header-level org fields, are read by
				// id and passed on with event class 0.
				bills = QueryServiceHelper.query(billTypeKey, selector.toString(),
						new QFilter[] {
								new QFilter("id", QCP.in, ids)
						});
			}
			loadBookBatch(billTypeKey, acctBookBillGroup, orgPropNames, bookPropName, bookTypePropName, billno,
					reports, bills, 0L);
		}
		// Reports from all batches are saved once at the end.
		if (reports.size() > 0) {
			DapReportUtil.saveReport(reports.toArray(new DapReportUtil.ReportData[0]), buildType, BuildVoucherType);
		}
	}

	/**
	 * 批量拆分单据对应的会计账簿
	 * 
	 * @param billTypeKey
	 * @param acctBookBillGroup
	 * @param orgPropNames
	 * @param bookPropName
	 * @param bookTypePropName
	 * @param billno
	 * @param reports
	 * @param bills
	 * @param eventClassID
	 */
	private void loadBookBatch(String billTypeKey, Map<AcctBook, Set<Long>> acctBookBillGroup,
			List<String> orgPropNames, String bookPropName, String bookTypePropName, String billno,
			List<DapReportUtil.ReportData> reports, DynamicObjectCollection bills, long eventClassID) {
		for (DynamicObject bill : bills) {
			// The helper returns the books of one bill, and each bill id is added under each of
			// them, so one bill can appear in several groups.
			DapBookHelper.BilBookResult result = bookHelper.getSingleBillAcctBook(billTypeKey, orgPropNames, bookPropName,
					bookTypePropName, bill, eventClassID);
			Set<AcctBook> books = result.getAcctBooks();
			for (AcctBook book : books) {
				if (acctBookBillGroup.containsKey(book)) {
					acctBookBillGroup.get(book).add(bill.getLong("id"));
				} else {
					Set<Long> billIdSet = new HashSet<Long>();
					billIdSet.add(bill.getLong("id"));
					acctBookBillGroup.put(book, billIdSet);
				}
			}
			// A bill whose org could not be read gets one report, with template id "0".
			if (books.size() == 0 && result.isNoOrg()) {
				DapReportUtil.ReportData rep = new DapReportUtil.ReportData();
				SourceBillInfo billInfo = new SourceBillInfo();
				billInfo.setEntityNumber(billTypeKey);
				rep.setSourceBill(billInfo);
				rep.setSourceBillId(bill.getLong("id"));
				String billNumber = "";
				try {
					// If the bill number cannot be read, the report keeps an empty number.
					billNumber = bill.getString(billno);
				} catch (Exception e) {

				}
				rep.setSourceBillNo(billNumber);
				rep.setVchTemplateID("0");
				rep.setCheckItem(VoucherCheckItem.Other);
				rep.setErrLevel(VoucherErrLevel.Error);
				rep.setErrMessage(
						String.format(ResManager.loadKDString("根据凭证模板业务单元配置获取单据[%s]业务单元出错，请检查所有凭证模板业务单元配置。",
								"GenerateVoucherProcess_8", "fi-ai-mservice"), bill.getString(billno)));
				reports.add(rep);
			}
			// A bill whose orgs have no book gets one report per such org, naming the org.
			if (books.size() == 0 && result.getNoBookOrgs().size() > 0) {
				Set<Long> orgs = result.getNoBookOrgs();
				for (Long orgid : orgs) {
					String orgName = "";
					// Org names are cached for the whole call, so each org is loaded from bos_org
					// at most once.
					if (orgNameCache.containsKey(orgid)) {
						orgName = orgNameCache.get(orgid);
					} else {
						DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bos_org", "id,name");
						orgName = org.getString("name");
						orgNameCache.put(orgid, orgName);
					}
					DapReportUtil.ReportData rep = new DapReportUtil.ReportData();
					SourceBillInfo billInfo = new SourceBillInfo();
					billInfo.setEntityNumber(billTypeKey);
					rep.setSourceBill(billInfo);
					rep.setSourceBillId(bill.getLong("id"));
					String billNumber = "";
					try {
						billNumber = bill.getString(billno);
					} catch (Exception e) {

					}
					rep.setSourceBillNo(billNumber);
					rep.setVchTemplateID("0");
					rep.setCheckItem(VoucherCheckItem.Other);
					rep.setErrLevel(VoucherErrLevel.Error);
					String mesg = ResManager.loadKDString(
							"获取业务单元[%s]对应会计账簿失败，请检查总账会计账簿与业务账簿配置，或检查核算体系及记账范围设置。",
							"GenerateVoucherProcess_10", "fi-ai-mservice");
					rep.setErrMessage(String.format(mesg, orgName));
					reports.add(rep);
				}
			}
		}
	}

	/**
	 * 获取当前的操作键
	 * 
	 * @return
	 */
	public String getOnTimeOperateKey() {
		return onTimeOperateKey;
	}

	/**
	 * 设置当前的操作键
	 * 
	 * @param onTimeOperateKey
	 */
	public void setOnTimeOperateKey(String onTimeOperateKey) {
		this.onTimeOperateKey = onTimeOperateKey;
	}

	/**
	 * 获取自定义键
	 * 
	 * @param scheme
	 * @param billType
	 */
	private void setBilltypeAndcustomKey(BuildVchScheme scheme, String billType) {
		// A blank bill type leaves the scheme's map unchanged.
		if (StringUtils.isBlank(billType)) {
			return;
		}
		// 根据外部类型id去缓存中找
		Map<String, Map<String, List<String>>> billtypeAndCustomkey = scheme.getBilltypeAndCustomkey();
		// A non-empty entry already in the scheme's map is reused and no query is made.
		if (billtypeAndCustomkey.get(billType) != null && !billtypeAndCustomkey.get(billType).isEmpty()) {
			// 已经在缓存中，直接使用
			return;
		}
		// 没有在缓存中，需要查询
		String entityName = billType.equals("ai_event")? "ai_eventclass" : billType;
		logger.info("--DAP--start To Get CustomuniqueKey:" + entityName);
		String sql = "select fcustomuniquekey as ck from t_ai_dapconfig where fbillentity = ?";
		List<String> bill = new ArrayList<>();
		List<String> voucher = new ArrayList<>();
		List<String> customuniquekey = new java.util.ArrayList<>();
		try (DataSet queryDataSet = DB.queryDataSet(GenerateVoucherProcess.class.getName(), DBRoute.of("fi"), sql,
				new Object[] {entityName})) {
			for (Row row : queryDataSet) {
				String cks = row.getString("ck");
				if (StringUtils.isNotBlank(cks)) {
					// Spaces are removed and the key is split at "&&"; parts starting with "$" go
					// to the voucher list with "$" removed, the rest to the bill list, and each
					// also goes to customuniquekey with its 1-based position. Example: "a && $b"
					// gives bill [a], voucher [b], customuniquekey ["1-a", "2-b"].
					String ckrs = cks.replaceAll(" ", "");
					String[] split = ckrs.split("&&");
					// The position restarts at 1 for each configuration row.
					int index = 1;
					for (String s : split) {
						if (s.startsWith("$")) {
							String replace = s.replace("$", "");
							voucher.add(replace);
							customuniquekey.add(index + "-" + replace);
						} else {
							bill.add(s);
							customuniquekey.add(index + "-" + s);
						}
						index++;
					}
				}
			}
		}
		logger.info("--DAP--getCustomUniqueKeyValue: --bill:" + bill + ";voucher:" + voucher + ";customuniquekey:"
				+ customuniquekey);
		Map<String, List<String>> customKeyMap = new HashMap<>(2);
		customKeyMap.put("bill", bill);
		customKeyMap.put("voucher", voucher);
		customKeyMap.put("customuniquekey", customuniquekey);
		// Stored in the scheme's own map, so later calls with the same bill type find it.
		billtypeAndCustomkey.put(billType, customKeyMap);
	}

	/**
	 * 合并会计账簿和对应的单据
	 * 
	 * @param acctBookBillGroup
	 * @param acctBookWithOperBillGroup
	 * @param billids2
	 */
	private void mergeBookAndOperBill(Map<AcctBook, Set<Long>> acctBookBillGroup,
			Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup, Set<Long> billids2) {
		// Maps each operation key to the bill ids it applies to.
		Map<String, Set<Long>> splitReloperAndBilltype = DapWriteAndBlackOpSetUtil.splitReloperAndBilltype(billTypeKey, new HashSet<>(billids2));
		for (Iterator<Entry<AcctBook, Set<Long>>> iterator = acctBookBillGroup.entrySet().iterator(); iterator
				.hasNext();) {
			Entry<AcctBook, Set<Long>> next = iterator.next();
			AcctBook key = next.getKey();
			Set<Long> value = next.getValue();
			// Every book is paired with every operation and gets the bills common to both.
			// Example: book K with {1, 2} and operations X {1} and Y {3} give (K, X) {1} and (K,
			// Y) {}; empty sets are still stored.
			for (Entry<String, Set<Long>> sr : splitReloperAndBilltype.entrySet()) {
				String oper = sr.getKey();
				Set<Long> ids = sr.getValue();
				SingleSplitAcctBook abwo = new SingleSplitAcctBook(key, oper);
				Set<Long> newIds = new HashSet<Long>(value);
				newIds.retainAll(ids);
				acctBookWithOperBillGroup.put(abwo, newIds);
			}
		}
	}

	/**
	 * 当前的凭证生成方式
	 * 
	 * @return
	 */
	public String getBuildVoucherType() {
		return BuildVoucherType;
	}

	/**
	 * 设置当前的凭证生成方式
	 * 
	 * @param buildVoucherType
	 */
	public void setBuildVoucherType(String buildVoucherType) {
		BuildVoucherType = buildVoucherType;
	}

	/**
	 * 获取当前任务关联的模板
	 * 
	 * @return
	 */
	private List<VchTemplateMainData> getVchtemplateDataFromTaskInfo() {
		List<VchTemplateMainData> result = new ArrayList<>(8);
		// Explicitly chosen templates are only loaded, without matchTemplate; ids are parsed from
		// their string form.
		if (!tempSelect.isEmpty()) {
			// 只取第一组指定的模板
			List<Long> selectIds = tempSelect.entrySet().iterator().next().getValue().stream().map(
				v -> Long.parseLong(v.toString())).collect(Collectors.toList());
			DynamicObject[] templateCol = BusinessDataServiceHelper
					.loadFromCache(selectIds.toArray(), "ai_vchtemplate").values()
					.toArray(new DynamicObject[0]);
			result = Arrays.asList(templateCol).stream().map(
				m -> new VchTemplateMainData(m, billids, billTypeKey)).collect(Collectors.toList());
		} else {
			List<QFilter> filterList = new ArrayList<>();
			// Excludes templates whose enable is "0".
			filterList.add(new QFilter("enable", QCP.not_equals, "0"));
			if (eventClass != 0) {
				filterList.add(new QFilter("eventclass", QCP.equals, eventClass));
				// 来源单据为外部数据类型
				filterList.add(new QFilter("fsourcebill", QCP.equals, "ai_eventclass"));
			} else {
				// 加载指定的单据
				QFilter billTypeFilter = new QFilter("fsourcebill", QCP.equals, billTypeKey);
				// If the bill type's configuration names a parent bill, templates of the parent
				// bill are included too.
				DynamicObject dapConfig = BusinessDataServiceHelper.loadSingleFromCache("ai_dapconfig", "parentbill.id",
						new QFilter("billentity.id", QCP.equals, billTypeKey).toArray());
				if (dapConfig != null && StringUtils.isNotEmpty(dapConfig.getString("parentbill.id"))) {
					billTypeFilter.or(new QFilter("fsourcebill", QCP.equals, dapConfig.getString("parentbill.id")));
				}
				filterList.add(billTypeFilter);
			}
			if (onTimeOperateKey != null) {
				filterList.add(new QFilter("oper", QCP.equals, onTimeOperateKey));
			}
			DynamicObject[] templateCol = BusinessDataServiceHelper
					.loadFromCache("ai_vchtemplate", filterList.toArray(new QFilter[0])).values()
					.toArray(new DynamicObject[0]);
			result = Arrays.asList(templateCol).stream().map(
				m -> new VchTemplateMainData(m, billids, billTypeKey)).collect(Collectors.toList());
			// Applies each template's matching rules to the batch.
			result = SelectTemplateUtil.matchTemplate(result, billTypeKey, billids);
		}
		// 符合条件模板列表
		result = result.stream().filter(f -> !f.getMatchSourcebillid().isEmpty()).collect(Collectors.toList());
		for (VchTemplateMainData vt : result) {
			logger.info("--DAP--vchtemplatematchresult---vchid:" + vt.getTemId() + ";matchid:" + vt.getMatchSourcebillid());
		}
		return result;
	}

	/**
	 * 开始拆分凭证模板
	 * 
	 * @param acctBookWithOperBillGroup
	 *            拆分之后的任务分组线
	 * @param vchTemData
	 *            匹配条件后的凭证模板
	 * @return
	 */
	private String startToSplitTaskGroup(Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup,
			List<VchTemplateMainData> vchTemData) {
		// One entry per distinct business org field used by the matched templates.
		List<String> bizOrgFileCol = vchTemData.stream().map(
			v -> v.getBizOrgField()).distinct().collect(Collectors.toList());
		Map<AcctBook, Set<Long>> acctBookBillGroup = new HashMap<AcctBook, Set<Long>>();
		DapConfig cg = null;
		// External data types read their configuration under ai_eventclass by event class id.
		if (eventClass != 0) {
			cg = DapCache.getDapConfigCache("ai_eventclass", eventClass.longValue());
		} else {
			cg = DapCache.getDapConfigCache(billTypeKey);
		}
		String billBookTypeField = DapCache.getBillBookTypeField(billTypeKey);
		String billBookField = DapCache.getBillBookField(billTypeKey);
		// Requires a configuration and at least one org field; otherwise the "not enabled" message
		// is returned.
		if (cg != null && bizOrgFileCol.size() > 0) {
			logger.info("--DAP--############开始加载账簿MAP信息###########orgFile ===" + bizOrgFileCol);
			// The order matters: bills are grouped by book, then paired with operations, then
			// matched against templates.
			loadBillOrgAndBookType(billTypeKey, billids, acctBookBillGroup, bizOrgFileCol, billBookField, billBookTypeField,
					eventClass);
			mergeBookAndOperBill(acctBookBillGroup, acctBookWithOperBillGroup, billids);
			String error = dipliVchtemAndAcctBookOper(acctBookWithOperBillGroup, vchTemData);
			logger.info("--DAP--############取得账簿信息" + acctBookWithOperBillGroup.size() + "##############");
			if (error != null) {
				return error;
			}
			logger.info("--DAP--业务账簿和会计账簿缓存bizBook2AcctBookCache：" + bizBook2AcctBookCache);
			return null;
		} else {
			String orgFieldsStr = bizOrgFileCol != null ? bizOrgFileCol.toString() : "";
			logger.info("NoConfig:billTypeKey=" + billTypeKey + ",cg=" + cg + ",bizOrgFields=" + orgFieldsStr);
			return ResManager.loadKDString("获取单据的DAP配置失败，单据未开启参与生成凭证，请先开启参与生成凭证配置。",
					"GenerateVoucherProcess_19", "fi-ai-mservice");
		}
	}

	/**
	 * 匹配凭证模板的业务组织字段和会计核算体系信息
	 * 
	 * @param acctBookWithOperBillGroup
	 * @param vchTemData
	 */
	private String dipliVchtemAndAcctBookOper(Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup,
			List<VchTemplateMainData> vchTemData) {
		Set<Long> allBookTypeId = new HashSet<Long>(8);

		// 获取当前账簿维护的所有组织
		Set<Long> allOrgId = acctBookWithOperBillGroup.keySet().stream().map(
			m -> m.getAcctOrgID()).collect(Collectors.toSet());
		vchTemData.stream().forEach(f -> allBookTypeId.addAll(f.getBookTypeIds()));
		// 缓存的账簿缓存，只使用一次就丢弃
		Map<String, Long> bookIdCache = new HashMap<String, Long>(8);

		try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(GenerateVoucherProcess.class.getName(),
				"gl_accountbook", "id,org.id org,bookstype.id booktype", new QFilter[] {
						new QFilter("org.id", QCP.in, allOrgId),
						new QFilter("bookstype.id", QCP.in, allBookTypeId)
				}, null)) {
			for (Row row : queryDataSet) {
				// Key is org id and book type id concatenated without separator; the same format
				// is used for lookups below.
				String key = row.getString("org") + row.getString("booktype");
				bookIdCache.put(key, row.getLong("id"));
			}
		}

		// 需要在此处控制schema唯一
		Long schemaOrgId = 0L;
		Long schemaBooktypeId = 0L;
		Long schemaBookId = 0L;
		// With a caller's scheme, only its first selected book's org, book type and book are
		// accepted.
		if (defScheme != null) {
			long schemeBookID = defScheme.getSelectedBooks().get(0).getBookId();
			DynamicObject dyoBook = BusinessDataServiceHelper.loadSingle("gl_accountbook",
					"id,org.id,bookstype.id,bookstype.name", new QFilter[] {
							new QFilter("id", QCP.equals, schemeBookID)
					});
			// A missing book ends matching with an error message.
			if (dyoBook == null) {
				String msg = ResManager.loadKDString("找不到会计账簿的数据。",
						"GenerateVoucherProcess_13", "fi-ai-mservice");
				return msg;
			}
			schemaOrgId = dyoBook.getLong("org.id");
			schemaBooktypeId = dyoBook.getLong("bookstype.id");
			schemaBookId = schemeBookID;
		}
		// 获取所有的组织对应可用的模板
		Map<Long, List<Long>> temIdCache = new HashMap<Long, List<Long>>(8);

		// Each org's usable templates are loaded once here.
		allOrgId.stream().forEach(v -> temIdCache.put(v, getPreesionTemplateFormOrgId(v)));

		// 循环比对是否符合条件
		Map<SingleSplitAcctBook, Set<Long>> copyAcctBookData = new HashMap<>(acctBookWithOperBillGroup);
		if (copyAcctBookData.isEmpty()) {
			return ResManager.loadKDString("请检查当前组织下核算体系的记账范围。",
					"GenerateVoucherProcess_21", "fi-ai-mservice");
		}
		// 缓存匹配的数据
		Map<SingleSplitAcctBook, Set<Long>> copyBakData = new HashMap<>(acctBookWithOperBillGroup.size());
		acctBookWithOperBillGroup.clear();
		for (Entry<SingleSplitAcctBook, Set<Long>> cab : copyAcctBookData.entrySet()) {
			SingleSplitAcctBook sab = cab.getKey();
			Set<Long> ids = cab.getValue();
			List<Long> temId = temIdCache.get(sab.getAcctOrgID());
			// 指定方案时只处理方案账簿所属的组织
			if (defScheme != null && !schemaOrgId.equals(sab.getAcctOrgID())) {
				continue;
			}
			for (VchTemplateMainData vtm : vchTemData) {
				// 1.比对组织信息
				if (!temId.contains(vtm.getTemId()) || !sab.getBizOrgField().equals(vtm.getBizOrgField())) {
					continue;
				}
				// 2.比较账簿类型ID
				Set<Long> currBookTypeIdCol = new HashSet<>(8);
				if (defScheme != null) {
					// 部分生成凭证具体确认账簿
					for (Long btId : vtm.getBookTypeIds()) {
						if (!schemaBooktypeId.equals(btId)) {
							continue;
						}
						String key = "" + sab.getAcctOrgID() + btId;
						Long bookId = bookIdCache.get(key);
						if (schemaBookId.equals(bookId)) {
							currBookTypeIdCol.add(btId);
						}
					}
					if (currBookTypeIdCol.isEmpty()) {
						continue;
					}
				} else {
					// Book type 0 means the bill did not fix one, so all of the template's book
					// types are tried.
					if (sab.getBookTypeID() != 0) {
						if (!vtm.getBookTypeIds().contains(sab.getBookTypeID())) {
							continue;
						}
						currBookTypeIdCol.add(sab.getBookTypeID());
					} else {
						currBookTypeIdCol = new HashSet<>(vtm.getBookTypeIds());
					}
				}
				// 取模板匹配单据与当前分组单据的交集
				Set<Long> currTemSid = new HashSet<>(vtm.getMatchSourcebillid());
				currTemSid.retainAll(ids);
				// 模板与本次处理的单据匹配为空,忽略
				if (currTemSid.isEmpty()) {
					continue;
				}

				for (Long currBookTypeId : currBookTypeIdCol) {
					String currKey = "" + sab.getAcctOrgID() + currBookTypeId;
					Long bookid = bookIdCache.get(currKey);
					// Book types for which the org has no book are skipped.
					if (bookid == null) {
						continue;
					}
					// 3.构造匹配的账簿信息
					AcctBook ab = new AcctBook(sab.getAcctOrgID(), currBookTypeId, bookid, sab.getBizOrgID(),
							sab.getBizOrgField());
					// The template is part of the key, so each book, operation and template gets
					// its own group.
					SingleSplitAcctBook ssab = new SingleSplitAcctBook(ab, sab.getOper(), vtm.getTemId(),
							vtm.getVchTemplate());
					// 缓存匹配的数据
					// 如果原来存在相同的，则合并单据
					if (copyBakData.containsKey(ssab)) {
						currTemSid.addAll(copyBakData.get(ssab));
					}
					copyBakData.put(ssab, currTemSid);
				}
			}
		}

		int cindex = copyBakData.size();
		// 一个匹配的模板都没有
		if (cindex == 0) {
			return ResManager.loadKDString("当前单据符合条件模板匹配账簿失败，可能是模板配置对应的账簿不存在或者符合条件模板不存在。",
					"GenerateVoucherProcess_16", "fi-ai-mservice");
		}
		logger.info("--DAP--acctBookWithOperBillGroup2222:" + cindex);

		// 此处做模板和模板排序以及生成条件去重
		acctBookWithOperBillGroup.putAll(sortAndDiplicateData(copyBakData));

		int aindex = acctBookWithOperBillGroup.size();
		// 去重后为0,表示当前单据已生成凭证
		if (cindex > 0 && aindex == 0) {
			return ResManager.loadKDString("当前单据符合条件的凭证模板中，所有委托核算账簿下都已经生成凭证。",
					"GenerateVoucherProcess_15", "fi-ai-mservice");
		}
		return null;
	}

	/**
	 * 匹配之后的数据需要排序去重,去除重复的凭证模板和组织格式
	 * 
	 * @param acctBookWithOperBillGroup
	 * @return
	 */
	private Map<SingleSplitAcctBook, Set<Long>> sortAndDiplicateData(
			Map<SingleSplitAcctBook, Set<Long>> acctBookWithOperBillGroup) {
		// 按所有模板生成凭证时不去重
		if (openalltemplate) {
			return acctBookWithOperBillGroup;
		}
		Map<SingleSplitAcctBook, Set<Long>> result = new HashMap<>(8);
		// 多账簿控制时，剔除同一模板、组织、账簿类型和操作下已经生成过凭证的单据
		if (multiDap && !ignoreTemplateUnique) {
			Map<String, Set<Long>> hasGenVoucherVchtemplate = new HashMap<>(8);
			try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(SelectTemplateUtil.class.getName(),
					"ai_daptracker", "vchtemplateid,sourcebillid,org,org.id,booktype,booktype.id,reoper", new QFilter[] {
							new QFilter("sourcebillid", QCP.in, billids),
							new QFilter("billtype", QCP.equals, billTypeKey)
					}, null)) {
				for (Row row : queryDataSet) {
					String key = row.getLong("vchtemplateid") + "" + row.getLong("org.id") + ""
							+ row.getLong("booktype.id") + row.getString("reoper");
					Set<Long> list = hasGenVoucherVchtemplate.computeIfAbsent(key, v -> new HashSet<>());
					list.add(row.getLong("sourcebillid"));
				}
			}
			for (Entry<SingleSplitAcctBook, Set<Long>> act : acctBookWithOperBillGroup.entrySet()) {
				SingleSplitAcctBook row = act.getKey();
				String key = row.getVchtemplateId() + "" + row.getAcctOrgID() + "" + row.getBookTypeID() + row.getOper();
				Set<Long> hasBuildVchIds = hasGenVoucherVchtemplate.get(key);
				if (hasBuildVchIds != null) {
					act.getValue().removeAll(hasBuildVchIds);
				}
			}
		}
		// 按快速分组键分组
		Map<String, Map<SingleSplitAcctBook, Set<Long>>> MultiGroupAcctBookData = new HashMap<>(8);

		// Groups sharing toQuickGroupString are resolved together, each by sortAndDiplicate.
		for (Entry<SingleSplitAcctBook, Set<Long>> abg : acctBookWithOperBillGroup.entrySet()) {
			String key = abg.getKey().toQuickGroupString();
			Map<SingleSplitAcctBook, Set<Long>> map = MultiGroupAcctBookData.computeIfAbsent(key, v -> new HashMap<>(8));
			map.put(abg.getKey(), abg.getValue());
		}

		// 开始对每个分组数据进行处理
		for (Map<SingleSplitAcctBook, Set<Long>> mga : MultiGroupAcctBookData.values()) {
			result.putAll(sortAndDiplicate(mga));
		}
		return result;
	}

	/**
	 * 获取当前组织可用的凭证模板
	 * 
	 * @param orgId
	 *            组织ID
	 * @return
	 */
	private List<Long> getPreesionTemplateFormOrgId(Long orgId) {
		Boolean ec = eventClass != 0;
		List<Long> templateid = new ArrayList<Long>(16);
		// External data types add the event templates of the org before the base data templates.
		if (ec) {
			List<Long> templateids = EventVchTemplateUtil.getTemplate(orgId, "ai_vchtemplate");
			templateid.addAll(templateids);
		}

		// Template ids the org may use under base data control are added when returned.
		Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", orgId).getValue();
		if (value != null) {
			@SuppressWarnings("unchecked")
			Collection<Long> cc = (Collection<Long>)value;
			templateid.addAll(cc);
		}
		return templateid;
	}

	/**
	 * 根据模板修改时间和组织层级排序去重
	 * 
	 * @param MultiGroupAcctBook
	 *            已经分组的单据和凭证模板
	 * @return
	 */
	private static Map<SingleSplitAcctBook, Set<Long>> sortAndDiplicate(
			Map<SingleSplitAcctBook, Set<Long>> MultiGroupAcctBook) {
		if (MultiGroupAcctBook.isEmpty()) {
			return MultiGroupAcctBook;
		}
		// 缓存已经处理的模板数据
		Map<SingleSplitAcctBook, Set<Long>> result = new HashMap<SingleSplitAcctBook, Set<Long>>(8);
		// Each group is wrapped with its template's creating org and modify time for sorting.
		List<SortTemplateDy> sortVchDyCol = MultiGroupAcctBook.entrySet().stream().map(
			v -> new SortTemplateDy(v.getKey().getVchtemplate().getLong("createorg.id"),
					v.getKey().getVchtemplate().getDate("modifytime"),
					v.getKey().getVchtemplate(), v.getValue(), v.getKey())).collect(Collectors.toList());

		// The walk starts at the acct org of the first key the iterator yields.
		Long parentOrgId = MultiGroupAcctBook.keySet().iterator().next().getAcctOrgID();
		// 从当前组织开始逐级向上遍历父组织
		Set<Long> hasSortIds = new HashSet<>(16);
		// 父组织过滤条件
		QFilter f2 = new QFilter("view.number", QCP.equals, "10");
		// 同一组织下修改时间越晚越优先生成凭证
		do {
			Long currOrg = parentOrgId;
			// At each level the templates created by that org are sorted by modify time and taken
			// newest first; each bill goes to the first template that claims it. Example: T1
			// (newer) {1, 2} and T2 {2, 3} give T1 {1, 2} and T2 {3}.
			List<SortTemplateDy> hasSortDy = sortVchDyCol.stream().filter(f -> currOrg.equals(f.getOrgId())).sorted(
				Comparator.comparing(SortTemplateDy::getModifyTime)).collect(Collectors.toList());
			if (!hasSortDy.isEmpty()) {

				for (int i = hasSortDy.size() - 1; i >= 0; i--) {
					SortTemplateDy templateDy = hasSortDy.get(i);
					Set<Long> tids = new HashSet<Long>(templateDy.getIds());
					tids.removeAll(hasSortIds);
					if (!tids.isEmpty()) {
						result.put(templateDy.getSacctbook(), tids);
					}
					hasSortIds.addAll(tids);
					// Handled groups are removed so the walk stops once none are left.
					MultiGroupAcctBook.remove(templateDy.getSacctbook());
				}
			}
			QFilter f3 = new QFilter("org", QCP.equals, parentOrgId);
			// 查询父组织ID
			DynamicObject loadSingle = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent",
					new QFilter[] {
							f2, f3
					});
			DynamicObject porg = loadSingle != null ? loadSingle.getDynamicObject("parent") : null;
			// Without a parent, the loop ends with parent id 0.
			parentOrgId = porg != null ? porg.getLong("id") : 0L;
			if (parentOrgId != 0 && !MultiGroupAcctBook.isEmpty()) {
				continue;
			}
			break;
		} while (true);

		// 如果所有的组织都找完了，仍然有数据则按修改时间排序处理
		if (!MultiGroupAcctBook.isEmpty()) {
			List<SortTemplateDy> sortVchDyC = MultiGroupAcctBook.entrySet().stream().map(
				v -> new SortTemplateDy(v.getKey().getVchtemplate().getLong("createorg.id"),
						v.getKey().getVchtemplate().getDate("modifytime"),
						v.getKey().getVchtemplate(), v.getValue(), v.getKey())).collect(Collectors.toList()).stream()
					.sorted(Comparator.comparing(SortTemplateDy::getModifyTime)).collect(Collectors.toList());
			if (!sortVchDyC.isEmpty()) {
				for (int i = sortVchDyC.size() - 1; i >= 0; i--) {
					SortTemplateDy templateDy = sortVchDyC.get(i);
					Set<Long> tids = new HashSet<Long>(templateDy.getIds());
					tids.removeAll(hasSortIds);
					if (!tids.isEmpty()) {
						result.put(templateDy.getSacctbook(), tids);
					}
					hasSortIds.addAll(tids);
					MultiGroupAcctBook.remove(templateDy.getVchtemplate());
				}
			}
		}
		return result;
	}

	/**
	 * 将多账簿生成凭证拆分成执行每个账簿生成单独的生成方案
	 * 
	 * @param schema
	 *            当前方案
	 * @return
	 */
	private List<BuildVchScheme> splitScheme(BuildVchScheme schema) {
		// The original scheme is always the first element; with one book it is returned alone.
		List<BuildVchScheme> list = new ArrayList<>(schema.getSelectedBooks().size() + 1);
		list.add(schema);
		List<SelectedAcctBook> books = schema.getSelectedBooks();
		if (books.size() == 1) {
			return list;
		}
		// 拆分
		Set<SelectedAcctBook> toRemove = new HashSet<>(books.size());
		// Each book moves to a new scheme with its own transaction id and the shared settings and
		// caches. Example: three books give four schemes, the first one left without books.
		for (SelectedAcctBook book : books) {
			toRemove.add(book);
			BuildVchScheme schemeNew = new BuildVchScheme();
			schemeNew.setPreBuild(preBuild);
			schemeNew.setBuildBizvoucherFromMidle(buildBizvoucherFromMidle);
			schemeNew.setTransId(UUID.randomUUID().toString());
			schemeNew.setBatchCacheId(schema.getBatchCacheId());
			schemeNew.getSelectedBooks().add(book);
			schemeNew.setOnTimeOperateKey(schema.getOnTimeOperateKey());
			schemeNew.setAcctOrg2acctOrgCache(schema.getAcctOrg2acctOrgCache());
			schemeNew.setBizBook2AcctBookCache(schema.getBizBook2AcctBookCache());
			schemeNew.setOpr(schema.getOpr());
			schemeNew.setBuildType(schema.getBuildType());
			schemeNew.setReoper(schema.getReoper());
			schemeNew.setBilltypeAndCustomkey(schema.getBilltypeAndCustomkey());
			schemeNew.setCurr_succIds_cacheKey(schema.getCurr_succIds_cacheKey());
			list.add(schemeNew);
		}
		// Removing the moved books leaves the original scheme with an empty book list.
		schema.getSelectedBooks().removeAll(toRemove);
		return list;
	}

}
