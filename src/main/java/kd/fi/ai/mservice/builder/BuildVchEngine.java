/*
 * Drives voucher generation for one BuildVchScheme. BuildVoucher creates and initialises a
 * BuildVchContext, then walks each book, each source bill and its templates. For every template it
 * runs a fixed chain of single-template actions against a shared BuildVchResult. The context is
 * then cached and the progresser's initialisation is closed; after that, the progresser's task ids
 * decide how work runs. A single task runs inline through BuildVchServiceImpl. Otherwise each task
 * is submitted as a TaskRuner to either the platform ThreadService or a static fixed pool, chosen
 * by a flag kept in the wizard cache. Progress goes to two distributed caches, failures leave as
 * DapException, and the context cache is cleared in finally.
 */
package kd.fi.ai.mservice.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.BuildVchResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTplResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTplContext;
import kd.fi.ai.mservice.builder.singletplaction.AbstractSingleTemplateAction;
import kd.fi.ai.mservice.builder.singletplaction.BeginNetControlAction;
import kd.fi.ai.mservice.builder.singletplaction.BuildFilterAction;
import kd.fi.ai.mservice.builder.singletplaction.CheckRightAction;
import kd.fi.ai.mservice.builder.singletplaction.CreatePluginAction;
import kd.fi.ai.mservice.builder.singletplaction.CreateQueryParemeterAction;
import kd.fi.ai.mservice.builder.singletplaction.InitVariableAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadBizVoucherByBookAction;
import kd.fi.ai.mservice.builder.singletplaction.LoadSourceBillIdsAction;
import kd.fi.ai.mservice.builder.singletplaction.SplitTaskAction;
import kd.fi.v2.fah.utils.ParamUtils;

/***
 * @Description 外部发起生成凭证入口
 * 
 */
public class BuildVchEngine {

	private static Log log = LogFactory.getLog(BuildVchEngine.class);
	// 获得JVM可用的CPU数
	private static int cpu = Runtime.getRuntime().availableProcessors();
	// 线程数取可用CPU数，限定在4到8之间
	private static ThreadPool threadPoolCash = ThreadPools.newFixedThreadPool("fi/ai/buildvoucher", cpu < 4 ? 4 : (cpu > 8 ? 8 : cpu));
	/**
	 * cache holds the thread-pool flag and the per-asyncId counters, while distributeCache holds
	 * the JSON progress map of single-task runs.
	 */
	DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
	kd.bos.ext.fi.ai.dap.cache.DistributeCache distributeCache = kd.bos.ext.fi.ai.dap.cache.CacheHelper
			.getDistributeCache(kd.bos.ext.fi.ai.dap.cache.CacheModule.GenerateVoucherTaskProcess);
	private static String newthreadPool = "fi.ai.buildVoucher.newthreadPool";

	public void BuildVoucher(BuildVchScheme scheme) throws Exception {
		// Stored first so that asynExecuteTasks can read it back; it is later compared with the
		// string "true".
		cache.put(newthreadPool, ParamUtils.isNewThred());
		IBuildVchContext context = CreateContext(scheme);
		BuildVchResult buildVchResult = new BuildVchResult();
		try {
			context.getLogger().info(ResManager.loadKDString("开始生成凭证", "BuildVchEngine_0", "fi-ai-mservice", new Object[0]));
			// 1、初始化参数
			context.getLogger().info(ResManager.loadKDString("开始初始化参数", "BuildVchEngine_1", "fi-ai-mservice", new Object[0]));
			context.getProgresser().Forward(0, ResManager.loadKDString("正在初始化参数", "BuildVchEngine_2", "fi-ai-mservice", new Object[0]));
			// Must run before getBooks is read, since the loop below walks what this parsing set
			// up.
			context.ParseInputParameter();
			
			// 2、遍历业务数据
			context.getLogger().info(ResManager.loadKDString("逐个账簿、源单、凭证模板，进行循环，读取符合条件，需要处理的数据", "BuildVchEngine_3", "fi-ai-mservice", new Object[0]));
			context.getProgresser().Forward(1, ResManager.loadKDString("正在读取符合条件的源单数据", "BuildVchEngine_4", "fi-ai-mservice", new Object[0]));
			for (Map.Entry<Long, AcctBookInfo> bookEntry : context.getBooks().entrySet()) {
				AcctBookInfo book = bookEntry.getValue();
				// 循环账簿
				for (Map.Entry<String, SourceBillInfo> billEntry : book.getSourceBills().entrySet()) {
					SourceBillInfo sourceBill = billEntry.getValue();
					// 循环源单
					DoEverySourceBill(context, buildVchResult, book, sourceBill);
				}
			}
			// 3、完成解析
			context.getProgresser().Forward(2, ResManager.loadKDString("待处理源单已经读取完毕，开始分批处理", "BuildVchEngine_5", "fi-ai-mservice", new Object[0]));
			
			// 4、分批执行
			putCache(context);
			// Logs each task's template, entity, book and source bill ids once putCache has closed
			// initialisation.
			context.getProgresser().getTaskInfos().forEach(
					v -> log.info("---BuildVchEngine---Progresser:templateid:" + v.getTemplateId() + ";  entrynumber:" + v.getEntityNumber() + ";  bookid:" + v.getBookId()
							+ ";  srcbills:" + StringUtils.join(v.getSrcBillIds(), ",")));
			context.getLogger().info(ResManager.loadKDString("开始分批执行任务", "BuildVchEngine_6", "fi-ai-mservice", new Object[0]));
			context.getProgresser().Forward(1, ResManager.loadKDString("正在分批启动生成凭证小任务", "BuildVchEngine_7", "fi-ai-mservice", new Object[0]));

			// 5、执行任务
			boolean isAsync = "C".equals(scheme.getBuildType()) && null != (cache.get(scheme.getAsyncId() + "isFinish"));
			// Counters are kept only for build type "C" when the cache already holds an "isFinish"
			// entry for the asyncId; the task count is stored as a string.
			if (isAsync) {
				cache.put(scheme.getAsyncId() + "taskCount", context.getProgresser().getTaskIds().size() + "");
			}
			scheme.getGvMemory().setSingle_currTaskSize(context.getProgresser().getTaskIds().size());
			// Exactly one task runs inline in the caller's thread. With zero tasks the async path
			// submits nothing and waits for nothing.
			if (context.getProgresser().getTaskIds().size() == 1) {
				synExecuteTasks(context, buildVchResult);
			} else {
				asynExecuteTasks(context, buildVchResult);
			}
		} catch (Exception e) {
			// A DapException passes through unchanged. One wrapped as the cause is rebuilt with
			// the same message, bill ids, book, template and stack, so callers always see a
			// DapException at the top.
			if (e instanceof DapException) {
				throw e;
			}
			if (e.getCause() instanceof DapException) {
				DapException dep = (DapException) e.getCause();
				DapException dapException = new DapException(dep.getMassage(), dep.getBillids(), dep.getBookid(),
						dep.getTemplateid(), dep);
				dapException.setExceptionstack(dep.getExceptionstack());
				throw dapException;
			}

			context.getLogger().error(e);
			log.error(e);
			// The failing bill is not known here, so every selected bill id of every selected book
			// is attached to the exception.
			List<Object> idscol = new ArrayList<>(16);
			for (SelectedAcctBook sab : scheme.getSelectedBooks()) {
				sab.getSelectedSourceBills().stream().forEach(v -> idscol.addAll(new ArrayList(v.getBillIds())));
			}
			DapException dapException = null;
			// Messages longer than 50 characters are cut to 50, preferring the cause's message
			// when the cause is an Exception. For example, an 80-character message with no such
			// cause keeps its first 50 characters. Shorter or null messages are passed as they
			// are.
			if (e.getMessage() != null && e.getMessage().length() > 50) {
				if (e.getCause() instanceof Exception) {
					Exception ec = (Exception) e.getCause();
					String message = "";
					if (ec.getMessage() != null && ec.getMessage().length() > 50) {
						message = StringUtils.substring(ec.getMessage(), 0, 50);
					} else {
						message = ec.getMessage();
					}
					dapException = new DapException(message, idscol.toArray(), null, null, ec);
					dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(ec));
				} else {
					String message = StringUtils.substring(e.getMessage(), 0, 50);
					dapException = new DapException(message, idscol.toArray(), null, null, e);
					dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			} else {
				dapException = new DapException(e.getMessage(), idscol.toArray(), null, null, e);
				dapException.setExceptionstack(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
			throw dapException;
		} finally {
			// Runs on success and on failure; the cast relies on CreateContext always building a
			// BuildVchContext.
			kd.fi.ai.mservice.builder.helper.CacheHelper.ClearCache((BuildVchContext) context);
		}
	}

	/** 单个源单生成处理逻辑 */
	private void DoEverySourceBill(IBuildVchContext context, BuildVchResult buildVchResult, AcctBookInfo book, SourceBillInfo sourceBill) {
		// 仅生成总账凭证时只取第一个凭证模板
		if (book.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
			context.getLogger()
					.info(String.format(ResManager.loadKDString("开始读取来源单据 【%s】 已经生成的业务凭证", "BuildVchEngine_8", "fi-ai-mservice", new Object[0]),
							sourceBill.getBillName().toString()));
			// Only the first template in the map's iteration order is used, and iterator().next()
			// throws if the map is empty.
			DoEveryTemplate(context, buildVchResult, book, sourceBill,
					sourceBill.getVchTemplates().values().iterator().next());
		} else {
			for (Map.Entry<String, VCHTemplate> entry : sourceBill.getVchTemplates().entrySet()) {
				VCHTemplate template = entry.getValue();
				context.getLogger().info(
						String.format(ResManager.loadKDString("开始读取凭证模板 【%s】 符合条件的源单数据", "BuildVchEngine_9", "fi-ai-mservice", new Object[0]),
								template.getDescription().toString()));
				DoEveryTemplate(context, buildVchResult, book, sourceBill, template);
			}
		}

	}

	/** 单个模板处理业务逻辑 */
	private void DoEveryTemplate(IBuildVchContext context, BuildVchResult buildVchResult, AcctBookInfo book, SourceBillInfo sourceBill,
			VCHTemplate template) {
		// A new action list and template context are made for every template, so no action
		// instance is reused across templates.
		List<AbstractSingleTemplateAction> logicUnits = CreateLogicUnits(book);
		SingleTplContext tplContext = CreateTplContext(context, book, sourceBill, template);
		SingleTplResult tplResult = new SingleTplResult();
		tplResult.setBuildVchResult(buildVchResult);
		// Actions run strictly in list order on the same tplContext. Their output goes into
		// tplResult, which points at the run-wide buildVchResult.
		for (AbstractSingleTemplateAction logicUnit : logicUnits) {
			logicUnit.Do(tplContext, tplResult);
		}
	}

	/** 更新单任务生成凭证进度缓存 */
	private void updateSingleTaskCache(GenVoucherMemoryMergeTask gvMemory) {
		// Only single-task runs report here. Existing cached JSON is read first so other keys
		// survive; only currProgress and its _info text are overwritten.
		if (gvMemory.isSingleTask()) {
			String cacheData = distributeCache.get(gvMemory.getGenerateVoucherTaskProcess());
			Map<String, Object> cacheDataMap = new HashMap<>(8);
			if (cacheData != null) {
				cacheDataMap = SerializationUtils.fromJsonString(cacheData, Map.class);
			}
			String currTaskKey = "currProgress";
			// For example, with 1 of 3 books done and 2 of 5 tasks done, the text shows group 2,
			// "2 / 5" tasks and "1 / 3" groups.
			String progressinfo = String.format(
					ResManager.loadKDString("正在执行第  %1$s 组第  %2$s 个子任务，已完成 %3$s 组任务",
							"BuildVchEngine_11", "fi-ai-mservice", new Object[0]),
					gvMemory.getSingle_currAcctBookHasDone() + 1,
					gvMemory.getSingle_currTaskHasDone() + " / " + gvMemory.getSingle_currTaskSize(),
					gvMemory.getSingle_currAcctBookHasDone() + " / " + gvMemory.getSingle_currAcctBookSize());
			cacheDataMap.put(currTaskKey, gvMemory.getCurr_progress());
			cacheDataMap.put(currTaskKey + "_info", progressinfo);
			distributeCache.put(gvMemory.getGenerateVoucherTaskProcess(),SerializationUtils.toJsonString(cacheDataMap));
		}
	}

	/** 异步执行 */
	private void asynExecuteTasks(IBuildVchContext context, BuildVchResult buildVchResult) throws Exception {
		List<Future<Boolean>> resultList = new ArrayList<>(10);
		// One lock object is shared by every TaskRuner of this run; each task gets only the
		// transaction id and its task id, plus a thread-pool request context and trace id.
		Object lock = new Object();
		String flag = cache.get(newthreadPool);
		for (String taskId : context.getProgresser().getTaskIds()) {
			if ("true".equals(flag)) {
				log.info("正在使用新的线程池生成凭证。");
				Future<Boolean> future = ThreadService.submit(
						new TaskRuner(context.getTransId(), taskId, RequestContextCreator.createForThreadPool(), lock,
								TraceIdUtil.getCurrentTraceIdString()),
						TaskType.AI_BUILD_VOUCHER);
				resultList.add(future);
			} else {
				log.info("正在使用老的线程池生成凭证。");
				Future<Boolean> future = threadPoolCash.submit(new TaskRuner(context.getTransId(), taskId,
						RequestContextCreator.createForThreadPool(), lock, TraceIdUtil.getCurrentTraceIdString()));
				resultList.add(future);
			}
		}
		int taskDone = 0;
		int gv_taskDone = 0;
		BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
		boolean isAsync = "C".equals(scheme.getBuildType()) && null != (cache.get(scheme.getAsyncId() + "isFinish"));
		// Futures are awaited in submission order. taskDoneCount rises only for a TRUE result,
		// while the single-task progress counts every completed future. The first failure stops
		// the waiting for later futures.
		for (Future<Boolean> taskResult : resultList) {
			try {
				Boolean result = taskResult.get();
				if (isAsync && Boolean.TRUE.equals(result)) {
					cache.put(scheme.getAsyncId() + "taskDoneCount", ++taskDone + "");
				}
				if (scheme.getGvMemory().isSingleTask()) {
					gv_taskDone++;
					scheme.getGvMemory().currTaskToDone(gv_taskDone);
					updateSingleTaskCache(scheme.getGvMemory());
				}
			} catch (Exception e) {
				context.getLogger().error(e);
				log.error(e);
				if (e.getCause() instanceof Exception) {
					// Unwraps the ExecutionException so that the task's own exception becomes the
					// cause BuildVoucher inspects, letting a DapException thrown in a task be
					// rebuilt there.
					throw new Exception(e.getCause());
				} else {
					throw e;
				}
			}
		}
	}

	/** 同步执行 */
	private void synExecuteTasks(IBuildVchContext context, BuildVchResult buildVchResult) {
		Object lock = new Object();
		int taskDone = 0;
		int gv_taskDone = 0;
		BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
		boolean isAsync = "C".equals(scheme.getBuildType()) && null != (cache.get(scheme.getAsyncId() + "isFinish"));
		for (String taskId : context.getProgresser().getTaskIds()) {
			// The inline path creates a fresh service per task but shares one lock, as the pooled
			// path does.
			BuildVchServiceImpl buildVchService = new BuildVchServiceImpl(lock);
			buildVchService.BuildSingleTask(context.getTransId(), taskId);
			if (isAsync) {
				cache.put(scheme.getAsyncId() + "taskDoneCount", ++taskDone + "");
			}
			if (scheme.getGvMemory().isSingleTask()) {
				gv_taskDone++;
				scheme.getGvMemory().currTaskToDone(gv_taskDone);
				updateSingleTaskCache(scheme.getGvMemory());
			}
		}
	}

	private IBuildVchContext CreateContext(BuildVchScheme scheme) {
		BuildVchContext context = new BuildVchContext();
		context.setScheme(scheme);
		// Initialize runs after setScheme, since the scheme must be set on the context first.
		context.Initialize();
		return context;
	}

	private SingleTplContext CreateTplContext(IBuildVchContext context, AcctBookInfo book, SourceBillInfo sourceBill,
			VCHTemplate template) {
		SingleTplContext tempContext = new SingleTplContext();
		tempContext.setBuildVchContext(context);
		tempContext.setBook(book);
		tempContext.setSourceBill(sourceBill);
		tempContext.setVchTemplate(template);
		return tempContext;
	}

	private void putCache(IBuildVchContext context) {
		// The context is cached before EndInitialize, so the context is in the cache when task
		// execution starts.
		kd.fi.ai.mservice.builder.helper.CacheHelper.putContext((BuildVchContext) context);
		context.getProgresser().EndInitialize();
	}

	private List<AbstractSingleTemplateAction> CreateLogicUnits(AcctBookInfo bookInfo) {
		List<AbstractSingleTemplateAction> logicUnits = new ArrayList<>();
		// Both chains start with plugin creation, variables, rights check and net control, and end
		// with SplitTaskAction. GL-only books load existing business vouchers by book; others
		// build query parameters and a filter, then load source bill ids.
		if (bookInfo.getBuildVoucherType() == BuildVoucherType.OnlyGLVoucher) {
			logicUnits.add(new CreatePluginAction());
			logicUnits.add(new InitVariableAction());
			logicUnits.add(new CheckRightAction());
			logicUnits.add(new BeginNetControlAction());

			logicUnits.add(new LoadBizVoucherByBookAction());
			logicUnits.add(new SplitTaskAction());
		} else {
			logicUnits.add(new CreatePluginAction());
			logicUnits.add(new InitVariableAction());

			logicUnits.add(new CheckRightAction());
			logicUnits.add(new BeginNetControlAction());
			logicUnits.add(new CreateQueryParemeterAction());
			logicUnits.add(new BuildFilterAction());

			logicUnits.add(new LoadSourceBillIdsAction());
			logicUnits.add(new SplitTaskAction());
		}
		return logicUnits;
	}
}
