/*
 * Merges general-ledger vouchers that share a group key, then saves the merged vouchers and points
 * every related record at the voucher that survives. mergeGLVouchers groups the input by template
 * id and then by account book, and passes each group to mergeGLVoucherByOneTemplate. That method
 * folds vouchers with equal group keys into the first one seen, numbers the entries, saves
 * everything in a new transaction, and rewrites tracker, business-voucher, entry and report rows
 * from absorbed ids to survivor ids. It then runs the save operation, and the submit operation
 * when needed, in batches. Failed vouchers are reported, deleted and their merge rolled back; a
 * final cleanup removes entry rows whose head no longer exists.
 */
package kd.fi.ai.mservice.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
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
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.ec.ECSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.VchTplEntryNewSortOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.ContextData;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.factory.EntrySortFactory;
import kd.fi.ai.mservice.builder.factory.IVoucherEntrySort;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReportUtils;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.builder.singlebillaction.UnionGLVoucherHelper;
import kd.fi.ai.mservice.dtxservice.response.VoucherParam;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.MergeUtil;
import kd.fi.ai.util.TccUtil;
import kd.fi.ai.util.VoucherCashFlowUtils;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.bd.service.budgetaccounting.BudgetAccountingService;
import kd.fi.bd.service.voucher.TempVoucherService;

import org.apache.commons.collections4.ListUtils;

public class MergeGLVoucherServiceUtil {

    /**
     * One static logger shared by every method, used mainly for timing and id traces.
     */
    private static Log logger = LogFactory.getLog(MergeGLVoucherServiceUtil.class);

    /**
     * Passes an empty build-context string, so no accounts or cash-flow items are loaded, and a
     * fresh inserted-id map that the caller never sees afterwards.
     */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry) {
        return mergeGLVouchers(glVouchers, billEntityKey, vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry, "", new HashMap<>());
    }

    /**
     * Returns null when no group reports an error; otherwise a localized merge-failed message that
     * wraps the last non-null group message, since earlier ones are overwritten.
     * glVoucher_seq_entry is read and written: for each surviving voucher id it holds the next
     * entry sequence. insertedVoucherIds gathers entry ids per voucher for budget books.
     */
    public static String mergeGLVouchers(List<GLVoucher> glVouchers, String billEntityKey, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave, Map<Long, Integer> glVoucher_seq_entry, String buildVchContext, Map<Long, Set<Long>> insertedVoucherIds) {
        // Returning here skips the finally cleanup, so the IN query below never runs with an empty
        // id list.
        if (glVouchers.isEmpty()) {
            return null;
        }
        // templateGrpVoucher groups vouchers by template id; allGLVoucherIds keeps every input id
        // for the cleanup in the finally block.
        Map<Long, List<GLVoucher>> templateGrpVoucher = new HashMap<>(2);
        Set<Long> allGLVoucherIds = new HashSet<>(glVouchers.size());
        for (GLVoucher v : glVouchers) {
            templateGrpVoucher.computeIfAbsent(v.getTemplateId(), k -> new ArrayList<>()).add(v);
            allGLVoucherIds.add(v.getId());
        }
        String result = null;
        try {
            // All templates for the batch are loaded in one query; the merge option of each
            // template decides how head and entry rows are combined.
            Map<Long, VCHTemplate> tps = loadVchTemplates(templateGrpVoucher.keySet());
            for (Map.Entry<Long, List<GLVoucher>> gp : templateGrpVoucher.entrySet()) {
                VCHTemplate tp = tps.get(gp.getKey());
                // Merging only happens inside one template and one book, so vouchers from
                // different books never combine even when their group keys match.
                Map<Long, List<GLVoucher>> bookGrpVoucher = new HashMap<>(2);
                for (GLVoucher v : gp.getValue()) {
                    bookGrpVoucher.computeIfAbsent(v.getBookId(), k -> new ArrayList<>()).add(v);
                }
                for (Map.Entry<Long, List<GLVoucher>> bvs : bookGrpVoucher.entrySet()) {
                    // Each template and book pair is persisted in its own requiresNew transaction
                    // inside the callee. An exception from one pair stops this loop, but the
                    // finally cleanup still runs.
                    String tpr = mergeGLVoucherByOneTemplate(tp.getEntryMergeOption(), billEntityKey, bvs.getValue(),
                        vch_tpl_entry_sort, trackersNotToSave, glVoucher_seq_entry, bvs.getKey(), buildVchContext,
                        insertedVoucherIds);
                    if (tpr != null) {
                        result = String.format(
                            ResManager.loadKDString("合并失败:%s", "MergeGLVoucherServiceUtil_0", "fi-ai-mservice", new Object[0]),
                            new Object[] {tpr});
                    }
                }
            }
            return result;
        } finally {
            // 清理凭证头已不存在的凭证分录
            SqlBuilder sbd = new SqlBuilder();
            // Finds the input ids that have no row in t_gl_voucher by querying all of them and
            // removing the ids returned. Absorbed vouchers, whose heads are never saved, and
            // vouchers deleted after a failed operation end up here. This also runs when merging
            // threw.
            sbd.append("select fid from t_gl_voucher where ");
            sbd.appendIn("fid", new ArrayList<>(allGLVoucherIds));
            List<Object> existIDs = new ArrayList<>(16);
            try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl", DBRoute.of("fi"),
                sbd)) {
                for (Row row : queryDataSet) {
                    existIDs.add(row.getLong("fid"));
                }
            }
            allGLVoucherIds.removeAll(existIDs);
            if (allGLVoucherIds.size() > 0) {
                // Ids are flushed in groups of up to 1,000. For example, 2,500 missing ids give
                // batches of 1,000, 1,000 and 500; the size check flushes the last partial group.
                Set<Long> tmpIDs = new HashSet<>(1000);
                int i = 0;
                for (Long glid : allGLVoucherIds) {
                    tmpIDs.add(glid);
                    i++;
                    if (i % 1000 == 0 || i == allGLVoucherIds.size()) {
                        List<Object[]> params =
                            tmpIDs.stream().map((l) -> new Object[] {l}).collect(Collectors.toList());
                        // Each id becomes one parameter row of a batched delete of entries on the
                        // gl route.
                        wrap(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid = ?", params);
                        tmpIDs.clear();
                    }
                }
            }
        }
    }

    /**
     * Merges one template and book group and persists it. Returns null unless errors occurred and
     * no voucher succeeded, in which case it returns the first error message. Any throwable rolls
     * the transaction back and is rethrown.
     */
    private static String mergeGLVoucherByOneTemplate(VchTplEntryMergeOption entryOption, String billEntityKey,
        List<GLVoucher> glVouchers, String vch_tpl_entry_sort, List<DynamicObject> trackersNotToSave,
        Map<Long, Integer> glVoucher_seq_entry, Long bookId, String buildVchContext,
        Map<Long, Set<Long>> insertedVoucherIds) {
        String result_message = null;
        // If even one voucher in the group has issubmit set, every merged voucher of the group is
        // submitted after it is saved.
        List<GLVoucher> isSubmitGlVoucherCol =
            glVouchers.stream().filter(v -> v.getIssubmit()).collect(Collectors.toList());
        String mergeOp = isSubmitGlVoucherCol.isEmpty() ? "save" : "submit";
        logger.info("####mergeGLVoucherByOneTemplate:mergeOp-" + mergeOp);
        AcctBookInfo acctBookInfo = new AcctBookInfo();
        // The book's exchange-rate table and budget flag fill AcctBookInfo, which the union helper
        // and the task context both use.
        DynamicObject qubook = QueryServiceHelper.queryOne("gl_accountbook", "id,exratetable.id,isbudget",
            (new QFilter("id", "=", bookId)).toArray());
        acctBookInfo.setExchangeTableID(Long.valueOf(qubook.getLong("exratetable.id")));
        acctBookInfo.setBookId(bookId);
        acctBookInfo.setBudget(qubook.getBoolean("isbudget"));
        UnionGLVoucherHelper unionHelper = new UnionGLVoucherHelper(acctBookInfo, entryOption);
        // result maps each group key to its surviving voucher, the first one seen. gl2gl maps
        // every input id to its survivor id, and a survivor maps to itself. gl2glSet maps each
        // survivor to all ids folded into it, itself included, and is used for rollback.
        // voucherIdAndSourcebillIds feeds the failure report.
        Map<GLVoucherGroupKey, GLVoucher> result = new HashMap<>(glVouchers.size());
        Map<Long, Long> gl2gl = new HashMap<>(glVouchers.size());
        Map<Long, Set<Long>> gl2glSet = new HashMap<>(16);
        Map<Long, Set<Long>> voucherIdAndSourcebillIds = new HashMap<>(16);
        for (GLVoucher glVoucher : glVouchers) {
            // Example: vouchers A, B and C with keys k1, k1 and k2. A is kept, B is merged into A,
            // and C is kept. This gives gl2gl = {A:A, B:A, C:C} and gl2glSet = {A:{A,B}, C:{C}}.
            if (result.containsKey(glVoucher.getGroupKey())) {
                GLVoucher oldVoucher = result.get(glVoucher.getGroupKey());
                GLVoucher newVoucher = glVoucher;
                // Entry maps are rebuilt from the current survivor on every merge, so rows added
                // by earlier merges are matched as well.
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows =
                    BuildVoucherUtils.rebuildEntryGroupKey(oldVoucher, unionHelper);
                Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows =
                    BuildVoucherUtils.rebuildEntryGroupKey(newVoucher, unionHelper);
                mergeOneVoucher(oldVoucher, oldRows, newVoucher, newRows, unionHelper);
                gl2gl.put(newVoucher.getId(), oldVoucher.getId());
                gl2glSet.compute(oldVoucher.getId(), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>();
                    }
                    v.add(newVoucher.getId());
                    return v;
                });
                // Under the absorbed voucher's id this records the surviving voucher's source bill
                // id.
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(newVoucher.getId(), v -> new HashSet<>(16));
                idsSet.add(oldVoucher.getSourceBillId());
            } else {
                result.put(glVoucher.getGroupKey(), glVoucher);
                gl2gl.put(glVoucher.getId(), glVoucher.getId());
                gl2glSet.compute(glVoucher.getId(), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>();
                    }
                    v.add(glVoucher.getId());
                    return v;
                });
                Set<Long> idsSet = voucherIdAndSourcebillIds.computeIfAbsent(glVoucher.getId(), v -> new HashSet<>(16));
                idsSet.add(glVoucher.getSourceBillId());
            }
        }
        // The task context carries the book info and any accounts and cash-flow items deserialized
        // from the buildVchContext JSON. Entry sorting, bill numbering and conversion to
        // DynamicObject all use it.
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setBookInfo(acctBookInfo);
        IBuildVchContext bvc = new BuildVchContext();
        if (StringUtils.isNotBlank(buildVchContext)) {
            ContextData data = SerializationUtils.fromJsonString(buildVchContext, ContextData.class);
            bvc.setAccounts(data.getAccounts());
            bvc.setCashflowItems(data.getCashflowItems());
        }
        taskContext.setBuildVchContext(bvc);
        // Starts with the numbers the vouchers had before numbering, and is refreshed after
        // DapBillnoUtil assigns bill numbers. updateDap and setNewBvMap read the refreshed values.
        Map<Long, String> glVoucherNoMap = new HashMap<>(result.size());
        for (GLVoucher gv : result.values()) {
            glVoucherNoMap.put(gv.getId(), gv.getNumber());
        }
        DBRoute glRoute = DBRoute.of("gl");
        // Batch size for the save and submit operations and for tracker lookups. It defaults to
        // 500 and can be overridden by the system property dap.daptracker.querybatch; a
        // non-numeric value throws NumberFormatException.
        int batch = 500;
        String querybatch = System.getProperty("dap.daptracker.querybatch");
        if (StringUtils.isNotEmpty(querybatch)) {
            batch = Integer.parseInt(querybatch);
        }
        long s1 = System.currentTimeMillis();
        // A copy of the survivor ids. On error it is narrowed to the failed ids, and deleteVoucher
        // may shrink it further.
        Set<Object> glVoucherIds = new HashSet<>(glVoucherNoMap.keySet());
        // The EC session gathers DapService registrations for the DAP step and is rolled back in
        // the catch block on any failure.
        ECSession ecSession = DtxFactory.createEC("generate_voucher");
        ecSession.setDbRoute(DBRoute.of("ai"));
        String sortType = vch_tpl_entry_sort;
        // A positive integer string such as "3" selects a preset sort through getEntrySort.
        // Anything else, including "0" or a JSON object, is parsed as VchTplEntryNewSortOption.
        // Sorting walks every input voucher, absorbed ones included.
        if (StringUtils.isNotBlank(vch_tpl_entry_sort)) {
            if (!isInteger(vch_tpl_entry_sort)) {
                VchTplEntryNewSortOption op =
                    SerializationUtils.fromJsonString(sortType, VchTplEntryNewSortOption.class);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntryNewSort(op, taskContext);
                if (entrySort != null) {
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            } else {
                int type = Integer.parseInt(sortType);
                IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(type, taskContext);
                if (entrySort != null) {
                    for (IVoucher<?> glVoucher : glVouchers) {
                        entrySort.SortVchEntryRows(glVoucher);
                    }
                }
            }
        }
        // Every write below shares one new transaction, which the catch block marks for rollback.
        try (TXHandle x = TX.requiresNew()) {
            try {
                // Only the tracker objects whose voucherid belongs to this group are saved here,
                // all under the entity type of the first one.
                List<DynamicObject> trackersToSave = new ArrayList<>(trackersNotToSave.size());
                Set<Long> voucherIds = glVouchers.stream().map(m -> m.getId()).collect(Collectors.toSet());
                List<DynamicObject> fcol =
                    trackersNotToSave.stream().filter(f -> voucherIds.contains(f.getLong("voucherid")))
                        .collect(Collectors.toList());
                trackersToSave.addAll(fcol);
                if (trackersToSave.size() > 0) {
                    SaveServiceHelper.save(trackersToSave.get(0).getDataEntityType(), trackersToSave.toArray());
                }
                // Cash-flow and supplementary data are cleared on each survivor before it is
                // saved.
                result.values().stream()
                    .forEach(f -> VoucherCashFlowUtils.clearCashFlowAndSupData(f, new BuildVchContext(), true));
                // For each survivor, zero-amount rows are dropped unless the org's parameter keeps
                // them. Entries then get the voucher id and consecutive sequence numbers that
                // start at the stored value or at 1. For example, a stored 5 and three entries
                // give sequences 5, 6 and 7, and 8 is stored back.
                result.values().forEach(v -> {
                    List<GLVoucherEntry> entries = v.getEntryRows();
                    logger.info("合并后的凭证" + v.getId() + "分录数量：" + entries.size());
                    boolean systemParamsForZeroAmount =
                        DapBuildVoucherCommonUtil.getSystemParamsForZeroAmount(v.getOrgId());
                    // The context is shared, so when vouchers are converted at save time it holds
                    // the value set for the last voucher processed here.
                    taskContext.setZeroAmount(systemParamsForZeroAmount);
                    if (!systemParamsForZeroAmount) {
                        delZeroAmountRows(v);
                    }
                    Integer integer = glVoucher_seq_entry.get(v.getId());
                    int seq = (integer != null) ? integer.intValue() : 1;
                    for (GLVoucherEntry ge : entries) {
                        ge.setId(v.getId());
                        ge.setSeq(seq++);
                    }
                    glVoucher_seq_entry.put(v.getId(), seq);
                    // 分录过多时先单独保存分录，再清空内存中的分录
                    if (entries.size() > 10000) {
                        // Vouchers with more than 10,000 entries have their entries saved directly
                        // by org and period. For budget books their entry ids are recorded before
                        // the list is cleared, so that budget posting still finds them; the head
                        // is saved later without these rows in memory.
                        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
                        List<DynamicObject> dynCollection = glD.getDynamicObjectCollection("entries");
                        VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId().longValue(), v.getPeriodId().longValue(),
                            dynCollection);
                        if (acctBookInfo.isBudget()) {
                            Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
                            v.getEntryRows().forEach(vouchereEntry -> set.add(vouchereEntry.getEntryId()));
                        }
                        entries.clear();
                    }
                });
                // Bill numbers are assigned to all survivors in one call, then copied into
                // glVoucherNoMap for the tracker and report updates.
                DapBillnoUtil.setGLVoucherBillNo("gl_voucher", new ArrayList<>(result.values()), taskContext);
                result.values().forEach(v -> {
                    long id = v.getId();
                    String number = v.getNumber();
                    glVoucherNoMap.put(Long.valueOf(id), number);
                });
                // Saves all survivor heads, with any entries still in memory, in a single call.
                SaveServiceHelper.save(
                    result.values().stream().map(e -> e.toDynamicObjectVoucher(taskContext))
                        .collect(Collectors.toList()).toArray(new DynamicObject[0]));
                // For budget books each survivor's entry ids are posted to budget accounting after
                // the vouchers are saved.
                if (acctBookInfo.isBudget()) {
                    Collection<GLVoucher> values = result.values();
                    for (GLVoucher voucher : values) {
                        generateBudgetAccunt(bookId, voucher, insertedVoucherIds);
                    }
                }
                logger.info("保存凭证耗时：" + (System.currentTimeMillis() - s1));
                logger.info("保存合并后的凭证ID：" + glVoucherIds);
                s1 = System.currentTimeMillis();
                // Each parameter row is (survivor id, original id), identity pairs included. Rows
                // are flushed every 1,000 pairs and the remainder after the loop. For example,
                // 2,300 pairs go out as 1,000, 1,000 and 300.
                List<Object[]> params = new ArrayList<>(gl2gl.size());
                int i = 0;
                for (Map.Entry<Long, Long> me : gl2gl.entrySet()) {
                    params.add(new Object[] {me.getValue(), me.getKey()});
                    i++;
                    if (i % 1000 == 0) {
                        updateDap(glRoute, params, glVoucherNoMap);
                        params.clear();
                    }
                }
                if (params.size() > 0) {
                    updateDap(glRoute, params, glVoucherNoMap);
                }
                logger.info("保存凭证后更新Dap相关数据耗时：" + (System.currentTimeMillis() - s1));
                List<Object> succPks = new ArrayList<>();
                if (mergeOp != null) {
                    Map<Object, Object> errorCode = new HashMap<>(glVoucherIds.size());
                    s1 = System.currentTimeMillis();
                    // The save operation runs with isdap and isFirstOperation set, in batches of
                    // the configured size. It collects successful pks and maps each failing pk to
                    // its message.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isdap", "true");
                    option.setVariableValue("isFirstOperation", "true");
                    List<List<Object>> glVoucherIdsLists = ListUtils.partition(new ArrayList<>(glVoucherIds), batch);
                    List<IOperateInfo> error = new ArrayList<>();
                    for (List<Object> glVoucherIdsList : glVoucherIdsLists) {
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "gl_voucher",
                            glVoucherIdsList.toArray(), option);
                        succPks.addAll(saveResult.getSuccessPkIds());
                        saveResult.getAllErrorOrValidateInfo().stream()
                            .forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                        error.addAll(saveResult.getAllErrorOrValidateInfo());
                    }
                    logger.info("保存凭证操作耗时：" + (System.currentTimeMillis() - s1));
                    s1 = System.currentTimeMillis();
                    // Submit runs only on the ids that saved successfully and without
                    // isFirstOperation; succPks is rebuilt from the submit successes.
                    if (("submit".equals(mergeOp)) && glVoucherIds != null && !glVoucherIds.isEmpty()) {
                        option.removeVariable("isFirstOperation");
                        List<List<Object>> succPksLists = ListUtils.partition(new ArrayList<>(succPks), batch);
                        succPks.clear();
                        for (List<Object> succPksList : succPksLists) {
                            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "gl_voucher",
                                succPksList.toArray(), option);
                            submitResult.getAllErrorOrValidateInfo().stream()
                                .forEach(v -> errorCode.put(v.getPkValue(), v.getMessage()));
                            succPks.addAll(submitResult.getSuccessPkIds());
                            error.addAll(submitResult.getAllErrorOrValidateInfo());
                            succPks.removeAll(error);
                        }
                    }
                    logger.info("提交凭证操作耗时：" + (System.currentTimeMillis() - s1));
                    // On any error, glVoucherIds is narrowed to the vouchers that did not succeed.
                    // The build type is read from one failed voucher's build report before the
                    // failure report is written. The failed vouchers are then deleted, and the
                    // merge data of every id folded into them is rolled back through gl2glSet.
                    if (!error.isEmpty()) {
                        glVoucherIds.removeAll(succPks);
                        DynamicObject queryOne = QueryServiceHelper.queryOne("ai_buildreport", "buildtype",
                            (new QFilter("glvoucher", "=", (Long)glVoucherIds.iterator().next())).toArray());
                        buildFailReport(error, billEntityKey, queryOne.getString("buildtype"), voucherIdAndSourcebillIds);
                        s1 = System.currentTimeMillis();
                        deleteVoucher(glVoucherIds);
                        logger.info("回滚数据删除凭证操作耗时：" + (System.currentTimeMillis() - s1));
                        Set<Object> rollBackGLVouherIDs = new HashSet<>(16);
                        for (Object id : glVoucherIds) {
                            rollBackGLVouherIDs.addAll(gl2glSet.get(id));
                        }
                        logger.info("####glVoucherIds:" + glVoucherIds + ";rollBackGLVouherIDs:" + rollBackGLVouherIDs);
                        MergeUtil.rollbackMergeDataByGlVoucher(rollBackGLVouherIDs);
                        // An error message is returned only when no voucher succeeded at all;
                        // partial success returns null.
                        if (succPks.isEmpty()) {
                            result_message = error.get(0).getMessage();
                        }
                    }
                }
                // Source bill type maps to source bill id, which maps to a Voucher holding the
                // survivor id, reoper and number; this is the payload for DapService.
                Map<String, Map<Long, Voucher>> newBvMap = new HashMap<>(16);
                if (succPks.size() > 0) {
                    // Pks are converted to long through toString before being split into batches
                    // for the tracker queries.
                    List<List<Long>> keyLists =
                        ListUtils.partition((List)succPks.stream().map(v -> Long.parseLong(v.toString()))
                            .collect(Collectors.toList()), batch);
                    for (List<Long> kl : keyLists) {
                        setNewBvMap(gl2gl, glVoucherNoMap, glRoute, newBvMap, kl);
                    }
                    if ("submit".equals(mergeOp)) {
                        // For submitted vouchers, rows with billstatus B are read back, and their
                        // billno replaces the number held in the matching Voucher objects.
                        try (DataSet ds = QueryServiceHelper.queryDataSet(
                            "kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil", "gl_voucher", "id,billno",
                            new QFilter[] {(new QFilter("id", "in", succPks)),
                                (new QFilter("billstatus", "=", "B"))},
                            (String)null)) {
                            Map<Long, String> needChangeNum = new HashMap<>(succPks.size());
                            ds.forEach(v -> needChangeNum.put(Long.valueOf(v.getLong("id")), v.getString("billno")));
                            for (Map<Long, Voucher> bvMap : newBvMap.values()) {
                                bvMap.entrySet().stream()
                                    .filter(e -> needChangeNum.containsKey(e.getValue().getId()))
                                    .forEach(e -> e.getValue()
                                    .setVoucherNo(needChangeNum.get(e.getValue().getId())));
                            }
                        }
                    }
                    // When DTX is enabled, one DapService Create call is registered per source
                    // bill type, keyed by the first source bill id in the map. A registration
                    // failure becomes a KDException, which the outer catch rolls back.
                    if (TccUtil.isDtxEnable()) {
                        String cloudId = "fi";
                        String appId = "ai";
                        try {
                            for (Map.Entry<String, Map<Long, Voucher>> nbvMap : newBvMap.entrySet()) {
                                String sbilltype = nbvMap.getKey();
                                Map<Long, Voucher> bvMap = nbvMap.getValue();
                                VoucherParam voucherParam = new VoucherParam();
                                voucherParam.setBillEntityNumber(sbilltype);
                                voucherParam.setBillVoucherMap(bvMap);
                                voucherParam.setVoucherOperation(VoucherOperation.Create);
                                String sourceBillId = "";
                                Iterator<Long> iter = bvMap.keySet().iterator();
                                if (iter.hasNext()) {
                                    sourceBillId = Long.toString(iter.next().longValue());
                                }
                                logger.info("#" + sbilltype + "#" + "invorke DapService");
                                ecSession.register(cloudId, appId, "DapService", voucherParam, null, sourceBillId);
                            }
                        } catch (Exception tccEx) {
                            logger.error("tcc log localtx table error.", tccEx);
                            throw new KDException(BosErrorCode.systemError, "tcc log localtx table error.", tccEx);
                        }
                    }
                }
            } catch (Throwable e1) {
                logger.error("#MergeGLVoucher保存凭证进入数据库失败");
                x.markRollback();
                logger.error(e1);
                if (e1 instanceof Exception) {
                    Exception ext = (Exception)e1;
                    try (TXHandle xc = TX.requiresNew()) {
                        try {
                            DapVoucherUtil.generateNewExceptionReport(ext, billEntityKey, e1.getMessage(), null);
                        } catch (Throwable t) {
                            xc.markRollback();
                        }
                    }
                }
                try {
                    ecSession.rollback();
                } catch (Exception exception) {
                    logger.error("tcc rollback error.", exception);
                }
                throw e1;
            }
        }
        return result_message;
    }

    /**
     * Adds this voucher's entry ids to its set in insertedVoucherIds, which may already hold ids
     * saved early for large vouchers. It then posts them to budget accounting in chunks of 10,000,
     * using the voucher's period. An empty set makes no call.
     */
    private static void generateBudgetAccunt(Long bookId, GLVoucher v, Map<Long, Set<Long>> insertedVoucherIds) {
        Set<Long> set = insertedVoucherIds.computeIfAbsent(v.getId(), k -> new HashSet<>());
        v.getEntryRows().forEach(vouchereEntry -> set.add(vouchereEntry.getEntryId()));
        if (!set.isEmpty()) {
            logger.info("开始调用预算会计服务,凭证id:{}", v.getId());
            long start = System.currentTimeMillis();
            List<List<Long>> pts = ListUtils.partition(new ArrayList<>(set), 10000);
            for (List<Long> el : pts) {
                Long bookedPeriodId = v.getPeriodId();
                BudgetAccountingService.get().appendBudgetEntriesFromEntryIds(el, bookId, bookedPeriodId);
            }

            long end = System.currentTimeMillis();
            logger.info("结束调用预算会计服务,耗时:{}", end - start);
        }
    }

    /**
     * Changes oldVoucher and oldRows in place. The head is merged by the helper, and the four
     * local debit and credit totals, saved and unsaved, are summed. A new row with a matching key
     * is merged into the old row; any other row is appended to both the old voucher's entries and
     * oldRows, so later rows with that key merge into it.
     */
    private static void mergeOneVoucher(GLVoucher oldVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry> oldRows,
        GLVoucher newVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry> newRows, UnionGLVoucherHelper unionHelper) {
        unionHelper.MergeHead((IVoucher)oldVoucher, (IVoucher)newVoucher);
        oldVoucher.setCreditlocamount(oldVoucher.getCreditlocamount().add(newVoucher.getCreditlocamount()));
        oldVoucher.setDebitlocamount(oldVoucher.getDebitlocamount().add(newVoucher.getDebitlocamount()));
        oldVoucher.setCreditlocamount_saved(
            oldVoucher.getCreditlocamount_saved().add(newVoucher.getCreditlocamount_saved()));
        oldVoucher
            .setDebitlocamount_saved(oldVoucher.getDebitlocamount_saved().add(newVoucher.getDebitlocamount_saved()));
        for (Map.Entry<GLVoucherEntryGroupKey, GLVoucherEntry> newItem : newRows.entrySet()) {
            if (oldRows.containsKey(newItem.getKey())) {
                GLVoucherEntry oldEntryRow = oldRows.get(newItem.getKey());
                GLVoucherEntry newEntryRow = newItem.getValue();
                unionHelper.MergeVchEntryRow((IVoucher)oldVoucher, oldEntryRow, newEntryRow);
            } else {
                oldRows.put(newItem.getKey(), newItem.getValue());
                oldVoucher.getEntryRows().add(newItem.getValue());
            }
        }
    }

    /**
     * Runs one query for all ids. Rows with blank fxml are left out of the map. Templates are
     * taken from DapCache by id and XML, and a non-blank newsortorder is deserialized onto the
     * template as its new sort option.
     */
    private static Map<Long, VCHTemplate> loadVchTemplates(Collection<Long> tmpIDs) {
        DynamicObjectCollection objs =
            QueryServiceHelper.query("ai_vchtemplate", "id,fxml,newsortorder", new QFilter[] {
                new QFilter("id", "in", tmpIDs)});
        Map<Long, VCHTemplate> tps = new HashMap<>();
        for (DynamicObject dynamicObject : objs) {
            DynamicObject obj = dynamicObject;
            String toJson = obj.getString("fxml");
            if (!StringUtils.isBlank(toJson)) {
                VCHTemplate vchTemplate = DapCache.getTemplate(obj.getLong("id"), toJson);
                vchTemplate.setId(obj.getString("id"));
                if (StringUtils.isNotBlank(obj.get("newsortorder"))) {
                    String newSortObj = (String)obj.get("newsortorder");
                    VchTplEntryNewSortOption op =
                        SerializationUtils.fromJsonString(newSortObj, VchTplEntryNewSortOption.class);
                    vchTemplate.setEntryNewSortOption(op);
                }
                tps.put(Long.valueOf(obj.getLong("id")), vchTemplate);
            }
        }
        return tps;
    }

    /**
     * Reads the tracker rows for the voucher ids in kl, with the ids joined into the SQL text.
     * Each row becomes a Voucher carrying the survivor id from gl2gl and its number. If the same
     * bill type and bill id appear twice, the later row replaces the earlier one.
     */
    private static void setNewBvMap(final Map<Long, Long> gl2gl, final Map<Long, String> glVoucherNoMap,
        final DBRoute glRoute, final Map<String, Map<Long, Voucher>> newBvMap, List<Long> kl) {
        DB.query(glRoute,
            "select fsourcebillid,fvoucherid,freoper,fbilltype from t_ai_daptracker where fvoucherid in("
                + StringUtils.join(kl.toArray(), ",") + ")", e -> {
                    while (e.next()) {
                        long billid = e.getLong("fsourcebillid");
                        long voucherid = e.getLong("fvoucherid");
                        String reoper = e.getString("freoper");
                        String billtype = e.getString("fbilltype");
                        // updateDap has already repointed fvoucherid, so this usually looks up a
                        // survivor, which gl2gl maps to itself.
                        long realVoucherID = gl2gl.get(Long.valueOf(voucherid)).longValue();
                        Voucher vch = new Voucher();
                        vch.setId(realVoucherID);
                        vch.setReoper(reoper);
                        vch.setVoucherNo(glVoucherNoMap.get(Long.valueOf(realVoucherID)));
                        newBvMap.computeIfAbsent(billtype, v -> new HashMap<>(16)).put(Long.valueOf(billid), vch);
                    }
                    return null;
                });
    }

    /**
     * Matches only a positive decimal without a leading zero. "12" matches; "0", "012", "-3" and "
     * 5" do not. The pattern is compiled on every call.
     */
    private static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[1-9]\\d*$");
        return pattern.matcher(str).matches();
    }

    /**
     * Runs the parameterized statement as one batch on the given route.
     */
    private static void wrap(DBRoute db, String sql, List<Object[]> params) {
        DB.executeBatch(db, sql, params);
    }

    /**
     * Each parameter row (new id, old id) repoints tracker rows, business vouchers and voucher
     * entries. Build report rows then get the survivor id and its number, and the build-report log
     * records are queried by the old ids and updated through LogORM. For example, a row for B
     * becomes A with A's number.
     */
    private static void updateDap(DBRoute glRoute, List<Object[]> params, Map<Long, String> glVoucherNoMap) {
        DB.executeBatch(glRoute, "update t_ai_daptracker set fvoucherid=? where fvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_ai_bizvoucher set fglvoucherid=? where fglvoucherid=?", params);
        DB.executeBatch(glRoute, "update t_gl_voucherentry set fid=? where fid=?", params);
        List<Object[]> reportParams = new ArrayList<>(params.size());
        List<Long> glvoucherids = new ArrayList<>(params.size());
        for (Object[] param : params) {
            // Report parameters are (survivor id, survivor number, old id), and the old id is used
            // to match log records below.
            Object[] rpParam = {param[0], glVoucherNoMap.get(param[0]), param[1]};
            reportParams.add(rpParam);
            glvoucherids.add((Long)param[1]);
        }
        DB.executeBatch(glRoute, "update t_ai_buildreport set fglvoucherid=?,fglvoucherno=? where fglvoucherid=?", reportParams);
        List<DynamicObject> list = BuildVchReportUtils.queryNewVchbuildReportByGlvoucherIds(glvoucherids);
        // 同步更新生成报告中的凭证ID和凭证号
        for (DynamicObject object : list) {
            // A log record whose glvoucher equals an old id takes the survivor's id and number.
            reportParams.stream().filter(param -> param[2].equals(object.get("glvoucher"))).forEach(param -> {
                object.set("glvoucher", param[0]);
                object.set("glvoucherno", param[1]);
            });
        }
        if (!list.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.update(list);
        }
    }

    /**
     * Adds to voucherIdAndSourcebillIds the source bills linked to each failed voucher through
     * t_ai_bizvoucher. It then writes one error entry per source bill for each error and saves the
     * report to gl.
     */
    private static void buildFailReport(List<IOperateInfo> errorlist, String billtype, String buildType,
        Map<Long, Set<Long>> voucherIdAndSourcebillIds) {
        logger.info("--DAP--start  buildFailReport");
        List<Object> failids =
            errorlist.stream().map(v -> v.getPkValue()).collect(Collectors.toList());
        logger.info("--DAP--FailReport failids:" + failids + ";voucherIdAndSourcebillIds" + voucherIdAndSourcebillIds);
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billtype);
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fsourcebillid as sid,fglvoucherid as gid from t_ai_bizvoucher where ");
        sbd.appendIn("fglvoucherid", failids);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.service.MergeGLVoucherImpl",
            DBRoute.of("fi"), sbd)) {
            for (Row row : queryDataSet) {
                Set<Long> sidcol = voucherIdAndSourcebillIds.computeIfAbsent(row.getLong("gid"), v -> new HashSet<>(16));
                sidcol.add(row.getLong("sid"));
            }
        }
        logger.info("--DAP--FailReport  voucherIdAndSourcebillIds:" + voucherIdAndSourcebillIds);
        for (IOperateInfo error : errorlist) {
            String msg = error.getMessage();
            // The id set combines the bills recorded while merging with those found by the query
            // above.
            Set<Long> ids = voucherIdAndSourcebillIds.get((Long)error.getPkValue());
            for (Long id : ids) {
                reporter.AddErrorReport(null, billInfo, id, null, null, VoucherCheckItem.Bill, VoucherErrLevel.Error, msg,
                    buildType, "");
            }
        }
        reporter.SaveReoprt("gl");
    }

    /**
     * Deletes through the delete operation first. If that is not fully successful, succeeded ids
     * are removed from the caller's set, so the caller later iterates only the remainder. The
     * remaining ids are then removed directly: heads, temp vouchers, business vouchers with their
     * entries, and trackers with their entries.
     */
    private static void deleteVoucher(Set<Object> ids) {
        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
        operateOption.setVariableValue("isFirstOperation", "true");
        OperationResult operationResult =
            OperationServiceHelper.executeOperate("delete", "gl_voucher", ids.toArray(), operateOption);
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", new Object[] {Integer.valueOf(size)}));
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                size = DeleteServiceHelper.delete("gl_voucher", (new QFilter("id", "in", ids)).toArray());
                TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
                logger.info(String.format("通过数据库删除的记录有---%s---条", new Object[] {Integer.valueOf(size)}));
                String joinids = StringUtils.join(ids.toArray(), ',');
                logger.info("开始删除失败的业务凭证");
                // Entry rows are deleted before their heads, because the subquery needs the head
                // rows to find them.
                DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher where fglvoucherid in ("
                        + joinids + "))");
                DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_bizvoucher where fglvoucherid in (" + joinids + ")");
                logger.info("开始删除失败的DAP关系");
                DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where fvoucherid in ("
                        + joinids + "))");
                DB.execute(DBRoute.of("gl"),
                    "delete from t_ai_daptracker where fvoucherid in (" + joinids + ")");
                logger.info(String.format("总记录有---%s---条", new Object[] {Integer.valueOf(ids.size())}));
            }
        }
    }

    /**
     * Walks the rows backwards so removing a row does not shift indices not yet visited. A row is
     * removed only when local debit and local credit both compare equal to zero, which ignores
     * scale so 0.00 counts, and BuildHelper reports its quantity equal to zero.
     */
    private static void delZeroAmountRows(GLVoucher glVoucher) {
        BigDecimal zero = new BigDecimal(Integer.toString(0));
        int rowCount = glVoucher.getEntryRows().size();
        for (int i = rowCount - 1; i >= 0; i--) {
            GLVoucherEntry row = glVoucher.getEntryRows().get(i);
            boolean isAmount =
                row.getLocalDebit().compareTo(zero) == 0 && row.getLocalCredit().compareTo(zero) == 0;
            boolean isQty = BuildHelper.isEquals(row.getQty(), BigDecimal.ZERO);
            if (isAmount && isQty) {
                glVoucher.getEntryRows().remove(i);
            }
        }
    }
}
