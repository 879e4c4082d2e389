/*
 * Turns a batch of source bills into business vouchers by running every bill through staged
 * single-bill actions, with batch steps between the stages that all bills feed into. Per-bill
 * passes collect functions, assist items and flex data into the shared task context and each
 * bill's result. Between passes, functions are evaluated together, assist-item master ids are
 * resolved with one query per entity, and flex data is saved in one batch. Cash-flow items come
 * next, then the check, update and merge actions, and the results move into the task result. The
 * flag "batchFunctionAvailable" in ThreadCache is present only while the passes after function
 * evaluation run, so the step order must stay as it is.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.CRExpressionContext;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.function.BatchFuncParser;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountView;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.function.Function;
import kd.fi.ai.function.IBatchFunctionHandler;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.SingleBillContext;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.builder.singlebillaction.AbstractSingleBillAction;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.BuildVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.CheckVoucherHeader;
import kd.fi.ai.mservice.builder.singlebillaction.GetEntryFunction;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillContext;
import kd.fi.ai.mservice.builder.singlebillaction.InitBillVariable;
import kd.fi.ai.mservice.builder.singlebillaction.LoadAssItems;
import kd.fi.ai.mservice.builder.singlebillaction.MergeToGLVoucher;
import kd.fi.ai.mservice.builder.singlebillaction.SelectTplGroup;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherEntry;
import kd.fi.ai.mservice.builder.singlebillaction.UpdateVoucherHeader;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.ai.util.CashFlowMainAsstUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;

/**
 * One instance handles one task: it reads the inherited taskContext, adds to taskResult, and keeps
 * a context and result for each bill in a local list for the duration of DoAction.
 */
public class BuildBizVoucherAction extends AbstractSingleTaskAction {

    /**
     * Field initializers run after the super constructor returns, so taskContext and taskResult
     * are already set when these actions are built; the same action instances are reused for every
     * bill in the batch.
     */
    private List<AbstractSingleBillAction> actions = CreateLogicActions();//创建业务"翻译"行为（取FI数据、产生各行数据）;
    private final static Log log = LogFactory.getLog(BuildBizVoucherAction.class);

    public BuildBizVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        // The base action runs first, before any bill is touched.
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始逐张处理业务单据，生成凭证", "BuildBizVoucherAction_0", "fi-ai-mservice"));
        BeginNetControl();

        // When the task builds from the middle table, existing business vouchers recorded in
        // ai_midlebizvoucher are loaded first. They must match the bill ids, template, source bill
        // type, org, book type, opr and reoper, and they are stored by source bill id for later
        // per-bill actions to read.
        if (taskContext.isBuildBizvoucherFromMidle()) {

            List<Long> bizVoucherIds = new ArrayList<>(8);
            List<QFilter> qfilters = new ArrayList<>(8);
            qfilters.add(new QFilter("sourcebillid", "in", taskContext.getSrcBillIds()));
            qfilters.add(new QFilter("vchtemplateid", "=", Long.parseLong(taskContext.getTemplate().getId())));
            qfilters.add(new QFilter("billtype.id", "=", taskContext.getTemplate().getSourceBill()));
            qfilters.add(new QFilter("org.id", "=", taskContext.getBookInfo().getAcctOrgId()));
            qfilters.add(new QFilter("booktype.id", "=", taskContext.getBookInfo().getBookTypeId()));
            qfilters.add(new QFilter("opr", "=", taskContext.getOpr()));
            qfilters.add(new QFilter("reoper", "=", taskContext.getReOper()));

            //查询中间表业务凭证ID
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_midlebizvoucher", "id,bizvoucherid", qfilters.toArray(new QFilter[0]), null)) {
                // The DataSet is closed by try-with-resources once every bizvoucherid has been
                // read.
                for (Row row : ds) {
                    bizVoucherIds.add(row.getLong("bizvoucherid"));
                }
            }
            IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
            // The ids are loaded as BizVoucher entities through the ORM type derived from the
            // BizVoucher class.
            Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(), bizVoucherType);
            //根据ID加载业务凭证
            for (Object bv : bizVouchers) {
                BizVoucher b = (BizVoucher) bv;
                // If two loaded vouchers share a source bill id, the one that comes later in load
                // order replaces the earlier one in the map.
                taskContext.getMidBizVoucher().put(b.getSourceBillId(), b);
            }
        }

        // Each element pairs a bill context at index 0 with its result at index 1; every later
        // pass casts these two slots back, so the layout must stay fixed.
        List<Object[]> sgBills = new ArrayList<>();
        // Only ids that read as whole numbers can match a tracker's source bill id, so a
        // non-numeric varchar id is left out here.
        Set<Long> srcIds = taskContext.getSrcBillIds().stream().filter(v -> DapUtil.isNumeric(v.toString()))
                .map(v-> Long.parseLong(v.toString())).collect(Collectors.toSet());
        // The custom keys found for the numeric ids and the source entity number are added to the
        // task context's getDulipyCustomkeyCol collection before any bill is processed.
        Set<String> customKeyForTask = DapBuildVoucherCommonUtil.getAllCustomKeyForTask(srcIds, taskContext.getSourceBill().getEntityNumber());
        this.taskContext.getDulipyCustomkeyCol().addAll(customKeyForTask);

        // The flag is removed before the first pass so that pass runs without it; it is put back
        // only after batchCallFunction has filled the batch results.
        try {
            //组装context和action到List，备下面循环用
            ThreadCache.remove("batchFunctionAvailable");
            //开始循环单据
            for (Object billId : taskContext.getSrcBillIds()) {

                WriteInfoLog(String.format(ResManager.loadKDString("开始处理业务单据（内码）：%s", "BuildBizVoucherAction_1",
                        "fi-ai-mservice"), billId.toString()));

                if (taskContext.getShowInfo()) {
                    log.info(String.format("开始处理业务单据（内码）：%s", billId.toString()));
                }

                // Each bill gets its own context, linked to the task context, and a fresh result
                // linked to taskResult.
                ISingleBillContext billContext = CreateBillContext(billId);
                SingleBillResult billResult = CreateBillResult();
                sgBills.add(new Object[]{billContext, billResult});

                //顺序执行各"动作"
                for (AbstractSingleBillAction action : actions) {
                    // First pass, in list order: InitBillContext, SelectTplGroup, then
                    // GetEntryFunction.
                    action.Do(billContext, billResult);
                }
            }

            //预先调用所有凭证函数
            batchCallFunction();
            // Functions are called in batch only after every bill has finished the first pass, so
            // each function collected from all bills is evaluated in one handler call per function
            // name.
            try {
                // The inner finally removes the flag even when a later step throws, so it never
                // leaks into other work on this thread.
                ThreadCache.put("batchFunctionAvailable", "batchFunctionAvailable");
                // 分析核算项目
                List<AbstractSingleBillAction> itemActs = createAssItemActions();
                // Second pass runs LoadAssItems for every bill before batchLoadMasterid resolves
                // master ids across all of them in one go.
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    for (AbstractSingleBillAction action : itemActs) {
                        action.Do(billContext, billResult);
                    }
                }

                //批量更新核算项目的mainerid
                batchLoadMasterid();

                // Header and entry building starts only after master ids for the whole batch have
                // been resolved.
                List<AbstractSingleBillAction> buildActs = createBuildActions();

                //顺序执行各"动作"
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    // Order within a bill: InitBillVariable, BuildVoucherHeader, then
                    // BuildVoucherEntry.
                    for (AbstractSingleBillAction action : buildActs) {
                        action.Do(billContext, billResult);
                    }
                }

                //以下是本次批处理的代码
                batchLoadGrp(sgBills);     //根据挂载缓存的pojo对象来处理分录上的Flex

                //调用现金流量函数设置分录上现金流量信息
                updateVoucherEntry(sgBills);

                // The first batchLoadGrp cleared every flex object it saved, so this second call
                // saves only flex data set afterwards, during updateVoucherEntry.
                batchLoadGrp(sgBills);
                //顺序执行各"动作"
                List<AbstractSingleBillAction> acts = CreateCheckActions();
                // Check actions run per bill in order: CheckVoucherEntry, CheckVoucherHeader,
                // UpdateVoucherHeader, then MergeToGLVoucher.
                for (Object[] sgBill : sgBills) {
                    ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
                    SingleBillResult billResult = (SingleBillResult) sgBill[1];
                    Object billId = billContext.getSrcBillId();
                    for (AbstractSingleBillAction action : acts) {
                        action.Do(billContext, billResult);
                    }

                    // A bill that is skipped but still produced a voucher has its tracker and its
                    // voucher removed from taskResult, by source bill id and by temp guid.
                    if (billResult.isSkipBuildBizVch() && billResult.getNewBizVoucher() != null) {//生成中间表，本张单据不生成业务凭证
                        // 处理DAP关系
                        taskResult.getDapTrackers().remove(billContext.getSrcBillId());
                        taskResult.getNewBizVouchers().remove(billResult.getNewBizVoucher().getTmpGuid());
                    }

                    //处理结果(放入taskResult)
                    if (!billResult.isSkipBuildBizVch()) {
                        // Vouchers are stored by temp guid; when the bill's tracker map is merged
                        // in, keys already present in taskResult are overwritten by this bill's
                        // entries.
                        BizVoucher bizVoucher = billResult.getNewBizVoucher();
                        taskResult.getNewBizVouchers().put(bizVoucher.getTmpGuid(), bizVoucher);
                        if (taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult：%1$s,MapSize %2$s", billId.toString(),
                                    billResult.getDapTrackers().size()));
                        }
                        taskResult.getDapTrackers().putAll(billResult.getDapTrackers());
                        if (taskContext.getShowInfo()) {
                            log.info(String.format("将本单DAP关系加入taskResult后：%1$s, taskResult getDapTrackers MapSize %2$s", billId.toString(), taskResult.getDapTrackers().size()));
                        }
                    }
                    // Progress is reported for every bill after its checks, skipped ones included.
                    context.getProgresser().FinishSingleBill(billId);
                }
            }
            finally {
                ThreadCache.remove("batchFunctionAvailable");
            }
        } catch (Throwable e) {
            // Any error is logged and rethrown unchanged; the summary message below is then not
            // written.
            WriteErrorLog(e.getMessage());
            throw e;
        } finally {
            // Runs whether or not the batch failed.
            CommitNetControl();
        }

        //记录本次处理信息
        String message = ResManager.loadKDString("本批次业务单据处理完毕，共处理{0}张业务单据，生成{1}张业务凭证，合并为{2}张总账凭证",
                "BuildBizVoucherAction_4", "fi-ai-mservice");
        // The first count is the number of source bill ids, skipped bills included. For example,
        // three bills with one skipped, and no earlier vouchers in taskResult, give 3 bills and 2
        // vouchers.
        message = MessageFormat.format(message, taskContext.getSrcBillIds().size(), taskResult.getNewBizVouchers().size(),
                taskResult.getNewGLVouchers().size());
        if (taskContext.getShowInfo()) {
            log.info("--DAP--" + message);
        }
        WriteInfoLog(message);
    }

    /**
     * 更新凭证行信息：
     * 主现金流量科目、补充现金流量科目、主要科目行现金流量金额、补充现金流量金额
     *
     * @param sgBills List<Object[]>，要处理的单据
     */
    private void updateVoucherEntry(List<Object[]> sgBills) {
        // Two passes. The first runs UpdateVoucherEntry for each bill and takes cash-flow items
        // from the row or from the cached preset lookup, queueing a request for each row still
        // without one. After one batch lookup, the second pass fills the rows that are still
        // unset.
        AbstractSingleBillAction updateVoucherEntryAction = new UpdateVoucherEntry(taskContext, taskResult);
        // Requests from all bills are gathered here so the preset lookup runs once for the whole
        // batch.
        Set<PresetCashFlowItemParam> items = new HashSet<>(8);
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            // Skipped bills are left out of both passes.
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            ISingleBillContext billContext = (ISingleBillContext) sgBill[0];
            updateVoucherEntryAction.Do(billContext, billResult);

            BizVoucher voucherHeader = billResult.getNewBizVoucher();
            if (voucherHeader == null) {
                continue;
            }
            List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();//获取凭证行的集合

            // The local-set flag is decided per voucher from its org and booked date and passed to
            // the amount setters.
            boolean isLocalSet =
                    CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());

            PresetCashFlowItemParam item = null;
            AccountView account = null;

            if (taskContext.getShowInfo()) {
                log.info("--DAP--this.taskContext.getBookInfo().isNeed_del_cashFlowItem():" + this.taskContext.getBookInfo().isNeed_del_cashFlowItem());
            }

            for (BizVoucherEntry row : allRows) {
                Long accountID = row.getAccountId();
                AccountView accountView = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), accountID);
                // Rows whose account is not marked isAccheck lose their expire date and business
                // number; this happens even for rows with zero amounts.
                if (accountView != null && !accountView.isAccheck()) {
                    row.setExpireDate(null);
                    row.setBusinessNum(null);
                }

                // Rows with zero local debit and zero local credit get no cash-flow item or
                // amount.
                if (BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO))
                    continue;
                Long maincfitemID = 0l;
                // An id of 0 means unset; the cache lookup uses type "1" for the main item, while
                // "3" below is used for the supplementary one.
                if (row.getMaincfitemID() == 0l) {
                    //加载账簿现金流量主表类型相匹配的预置现金流量项目ID
                    maincfitemID = BaseDataLoader.loadPresetCfItemFromCache(this.context,
                            voucherHeader.getOrgId(), row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "1");
                } else {
                    maincfitemID = row.getMaincfitemID();
                }
                if (taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetMaincfItem--ThreadCache--maincfitemID:" + maincfitemID + "; rowId:" + row.getEntryId());
                }

                Long supcfitemID = 0l;
                if (row.getSupcfitemID() == 0l) {
                    supcfitemID = BaseDataLoader.loadPresetCfItemFromCache(this.context,
                            voucherHeader.getOrgId(), row.getAccountId(), row.getAssgrpId(), row.getDcDirectory(), "3");//加载账簿现金流量辅表类型相匹配的预置现金流量项目ID
                } else {
                    supcfitemID = row.getSupcfitemID();
                }
                if (taskContext.getShowInfo()) {
                    log.info("--DAP--startToSetSupcfItem--ThreadCache--SupcfitemID:" + supcfitemID);
                }

                // The main item is applied only when the book's isNeed_del_cashFlowItem flag is
                // off. Its amount is then computed, and the main assist group is derived from the
                // account's assist data only when the row has neither a main cash-flow assgrp nor
                // main flex data.
                if (maincfitemID != 0l && !this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                    row.setMaincfitemID(maincfitemID);
                    setMainAmount(row, isLocalSet);
                    if (row.getMaincfassgrp() == 0l && row.getMainGrpFlexData() == null) {
                        CashFlowMainAsstUtil cashUtil = new CashFlowMainAsstUtil(row, maincfitemID, this.taskContext);
                        cashUtil.getMainAsstFromAcctAsst();
                    }
                }
                else {
                    // With the flag on, the row gets no main item and nothing is queued for it.
                    if (this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {//主表现金流量预置属性是删除的，需要删除

                    } else {//主表现金流量预置属性不是删除的,需要取预置值
                        // A type "1" request carries the account long number, assgrp id, direction
                        // as text and account id, so the batch lookup can match it back to the
                        // row.
                        account = BaseDataLoader.loadAccount(this.context, row.getAccountId());
                        item = new PresetCashFlowItemParam();
                        item.setAcctLongnumber(account.getLongNumber());
                        item.setAssgrp(row.getAssgrpId());
                        item.setDc(row.getDcDirectory() + "");
                        item.setItemType("1");
                        item.setAcctId(row.getAccountId());
                        items.add(item);
                    }
                }

                // The supplementary item is not gated by the delete flag; when it is still 0, a
                // type "3" request is queued instead.
                if (supcfitemID != 0l) {
                    row.setSupcfitemID(supcfitemID);
                    setSupAmount(row, isLocalSet);
                } else {//辅表现金流量预置属性没有设置，取预置值
                    account = BaseDataLoader.loadAccount(this.context, row.getAccountId());
                    item = new PresetCashFlowItemParam();
                    item.setAcctLongnumber(account.getLongNumber());
                    item.setAssgrp(row.getAssgrpId());
                    item.setDc(row.getDcDirectory() + "");
                    item.setItemType("3");
                    item.setAcctId(row.getAccountId());
                    items.add(item);
                }
            }
        }


        // The batch lookup is made only when at least one row queued a request.
        if (items.size() > 0) {
            Map<String, Long> cfItemIDs = BaseDataLoader.batchLoadPresetCfItemID(this.context,
                    this.taskContext.getBookInfo().getAcctOrgId(), this.taskContext.getTemplate().getAcctTableId(), items);
            if (taskContext.getShowInfo()) {
                log.info("--DAP--setMaincfitemInfo--cfItemIDs:" + cfItemIDs);
            }
            //查找所有没有设置现金流的科目，看看是否需要从账簿预置中取得
            for (Object[] sgBill : sgBills) {
                SingleBillResult billResult = (SingleBillResult) sgBill[1];
                // The second pass skips the same bills and vouchers as the first and clears expire
                // date and business number again for non-checked accounts.
                if (billResult.isSkipBuildBizVch()) {
                    continue;
                }
                BizVoucher voucherHeader = billResult.getNewBizVoucher();
                if (voucherHeader == null) {
                    continue;
                }
                List<BizVoucherEntry> allRows = voucherHeader.getEntryRows();//获取凭证行的集合
                boolean isLocalSet =
                        CashflowLocalSetUtil.isLocalSetThread(voucherHeader.getOrgId(), voucherHeader.getBookedDate());

                for (BizVoucherEntry row : allRows) {
                    Long accountID = row.getAccountId();
                    AccountView accountView = BaseDataLoader.loadAccount(this.taskContext.getBuildVchContext(), accountID);
                    if (accountView != null && !accountView.isAccheck()) {
                        row.setExpireDate(null);
                        row.setBusinessNum(null);
                    }
                    // isAmount is true when both local amounts are zero; such rows are left
                    // unchanged here, as in the first pass.
                    boolean isAmount = BuildHelper.isEquals(row.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(row.getLocalCredit(), BigDecimal.ZERO);

                    // The key joins org id, account id, assgrp id and direction with no separator,
                    // then adds "1" or "3". Example: org 100, account 2001, assgrp 0, direction 1
                    // give "100200101", so the main key is "1002001011". A row is filled only
                    // where the returned map uses the same concatenation.
                    String key = voucherHeader.getOrgId() + "" + row.getAccountId() + row.getAssgrpId() + row.getDcDirectory();
                    String key_main = key + "1";
                    String key_sup = key + "3";
                    if (isAmount == false && row.getMaincfitemID() == 0l) {
                        // Here the main item is set and its assist group derived before the amount
                        // is computed, still only when the delete flag is off.
                        if (cfItemIDs.get(key_main) != null && !this.taskContext.getBookInfo().isNeed_del_cashFlowItem()) {
                            row.setMaincfitemID(cfItemIDs.get(key_main));
                            CashFlowMainAsstUtil cashUtil = new CashFlowMainAsstUtil(row, cfItemIDs.get(key_main), this.taskContext);
                            cashUtil.getMainAsstFromAcctAsst();
                            setMainAmount(row, isLocalSet);
                        }
                    }
                    // A supplementary item is filled only when the row still has none and the
                    // lookup returned one for its key.
                    if (isAmount == false && row.getSupcfitemID() == 0l) {
                        if (cfItemIDs.get(key_sup) != null) {
                            row.setSupcfitemID(cfItemIDs.get(key_sup));
                            if (taskContext.getShowInfo()) {
                                log.info("--DAP--batchLoadPresetCfItemID--supcfitemID:" + cfItemIDs.get(key_sup) + ";rowId:" + row.getEntryId());
                            }
                            if (row.getSupcfitemID() != 0l) {
                                setSupAmount(row, isLocalSet);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers the group and main-group flex data of every non-skipped voucher and saves them in
     * one batch. It then copies the saved ids onto the entries and sets the flex objects to null,
     * so a later call handles only flex data added since.
     */
    private void batchLoadGrp(List<Object[]> sgBills) {
        //统计
        List<FlexEntireData> flexList = new ArrayList<>(8);
        // Both flex objects of an entry go into the same list, so an entry can add zero, one or
        // two items.
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null){
                for (BizVoucherEntry be: bv.getEntryRows()) {
                    if (be.getGrpFlexData() != null){
                        flexList.add(be.getGrpFlexData());
                    }
                    if (be.getMainGrpFlexData() != null){
                        flexList.add(be.getMainGrpFlexData());
                    }
                }
            }
        }
        // An empty batch returns without calling the flex service.
        if (flexList.size() == 0){
            return;
        }
        //批量保存
        flexList = flexList.stream().map(m-> BaseDataLoader.checkFlexEntireData(m)).collect(Collectors.toList());
        // Locking on the class object serialises batch flex saves across all instances of this
        // action in the JVM.
        synchronized (BuildBizVoucherAction.class) {
            try{
                FlexService.batchSaveFlexData(2, flexList);
            }catch (Exception e){
                // If the first save throws, the same list is saved once more; an exception from
                // this second call propagates.
                FlexService.batchSaveFlexData(2, flexList);
            }
        }

        //赋值
        for (Object[] sgBill : sgBills) {
            SingleBillResult billResult = (SingleBillResult) sgBill[1];
            if (billResult.isSkipBuildBizVch()) {
                continue;
            }
            BizVoucher bv = billResult.getNewBizVoucher();
            if (bv != null){
                for (BizVoucherEntry be: bv.getEntryRows()) {
                    if (be.getMainGrpFlexData() != null){
                        // The main-group id is copied even when it is 0.
                        be.setMaincfassgrp(be.getMainGrpFlexData().getId());
                        be.setMainGrpFlexData(null);
                    }
                    if (be.getGrpFlexData() != null){
                        // A group id of 0 leaves the entry's current assgrp id and context
                        // unchanged; otherwise both are set, for example id 123 gives assgrpId 123
                        // and context "123".
                        long assgrpid = be.getGrpFlexData().getId();
                        if (assgrpid != 0) {
                            be.setAssgrpId(assgrpid);
                            be.setAcctItemsContext(Long.toString(assgrpid));
                        }
                        be.setGrpFlexData(null);
                    }
                }
            }
        }
    }


    /**
     * For each entity key in the task's assist-item map, fills the master id cache under keys made
     * of entity key, org id, optional group id and item id. A missing item, or one the org's base
     * data query does not return, is cached as 0. Long-number entries already present in the
     * task's long-number map are refreshed.
     */
    private void batchLoadMasterid() {
        Map<String, Map<Object, Object>> assItemMaps = this.taskContext.getAssItemMasterIDs();
        IBuildVchContext buildvchContext = this.taskContext.getBuildVchContext();
        Map<String, Object> masterCache = buildvchContext.getAcctItemMasterIDCache();
        Map<String, String> longNumberCache = this.taskContext.getMappingTreeFactorLongNumber();

        // Every cache key starts with the entity key followed by the accounting org id of the
        // book.
        long orgid = this.taskContext.getBookInfo().getAcctOrgId();
        for (Map.Entry<String, Map<Object, Object>> e : assItemMaps.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }

            String entityKey = e.getKey();

            // The select list grows with the entity: longnumber when the entity has one, group.id
            // for assistant data.
            StringBuilder selectSql = new StringBuilder("id,masterid");

            //核算项是否包含longNumber
            boolean containLongNumber = BaseDataLoader.entityHasLongNumber(this.taskContext, entityKey);
            if (containLongNumber) {
                selectSql.append(",longnumber");
            }

            //判断核算项目是否是辅助资料,如果是，查询要加上辅助资料分组。
            //这里辅助资料分组指具体的某个辅助资料分组，比如辅助资料里的部门分组
            boolean isAssData = "bos_assistantdata_detail".equals(entityKey);
            if (isAssData) {
                selectSql.append(",group.id");
            }
            // Metadata for the key is read as basedata type to check its masterid type.
            BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityKey);

            //银行账户系列 & 期初取值的辅助资料
            if ("bd_accountbanks".equalsIgnoreCase(entityKey) || "cas_accountcash".equalsIgnoreCase(entityKey) || "am_accountbank".equalsIgnoreCase(entityKey)
                    || entityType.getMasteridType() == 0) {

                // Bank and cash account entities, and entities whose masterid type is 0, need no
                // master lookup: an id found by this query is cached as its own master id, and an
                // id not found is cached as 0. Example: entity bd_accountbanks, org 5, id 77 gives
                // key "bd_accountbanks577" with value 77.
                DynamicObjectCollection idQueryCol = QueryServiceHelper.query(entityKey, selectSql.toString(), new QFilter[]
                        {new QFilter("id", "in", e.getValue().keySet())});

                Map<Object, DynamicObject> id2DyObj = idQueryCol.stream().collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));
                for (Object id : e.getValue().keySet()) {
                    StringBuilder cacheKey = new StringBuilder();
                    cacheKey.append(entityKey).append(orgid).append(id);
                    if (id2DyObj.containsKey(id)) {
                        masterCache.put(cacheKey.toString(), id);

                        // Only long-number keys that already exist are refreshed; a found row with
                        // no long number yields an empty string.
                        if (containLongNumber && longNumberCache.containsKey(cacheKey.toString())) {
                            DynamicObject bd = id2DyObj.get(id);
                            longNumberCache.put(cacheKey.toString(), bd != null ? bd.getString("longnumber") : "");
                        }
                    } else {
                        masterCache.put(cacheKey.toString(), 0l);
                    }
                }

            } else {
                //有masterid 的资料，需要处理mastertid，并判断当核算的基础资料是否有辅助属性
                Set<Object> newIds = new HashSet<>(16);
                Set<Object> errorData = new HashSet<>(16);
                for (Object id : e.getValue().keySet()) {//先过滤一遍，以免后面去查询基础资料发生错误
                    // Null and non-numeric ids are reported once per entity as a warning, are not
                    // queried, and get no cache entry.
                    if (id == null || !DapUtil.isNumeric(id.toString())) {//id 不是一般的数字类型
                        errorData.add(id);
                    } else {
                        newIds.add(id);
                    }
                }

                if (!errorData.isEmpty()) {
                    String msg = ResManager.loadKDString("根据模板获取到核算维度的数据存在有问题的数据:", "BuildBizVoucherAction_5", "fi-ai-mservice");
                    context.getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), 0l, null,
                            taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(),
                            VoucherCheckItem.AcctItem, VoucherErrLevel.Warning, entityKey + msg + errorData,
                            taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                }

                Map<Object, DynamicObject> datas = new HashMap<>(newIds.size());
                // Above 2000 ids the query is split using a chunk size argument of 1000; 2000 ids
                // or fewer go in a single query.
                if (newIds.size() > 2000) {//分批查询，避免IN查询语句过长
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(newIds.stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()), 1000);
                    for (Set<Long> s : splitSet) {
                        Map<Object, DynamicObject> splitQueryData = QueryServiceHelper.query(entityKey, selectSql.toString(), new QFilter[]{new QFilter("id", "in", s)}).stream().collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));
                        datas.putAll(splitQueryData);
                    }

                } else {
                    datas = QueryServiceHelper.query(entityKey, selectSql.toString(),
                            new QFilter[]{new QFilter("id", "in", newIds)}).stream().collect(Collectors.toMap(dyObj -> dyObj.get("id"), dyObj -> dyObj));
                }

                Map<Object, Object> id2MasterId = new HashMap<>();

                for (Object id : newIds) {
                    StringBuilder cacheKey = new StringBuilder();
                    cacheKey.append(entityKey).append(orgid);

                    DynamicObject baseData;
                    // String ids are parsed to Long before lookup, so an id "42" finds the row
                    // keyed 42.
                    if (id instanceof String) {
                        baseData = datas.get(Long.parseLong(id.toString()));
                    } else {
                        baseData = datas.get(id);
                    }
                    // For assistant data the group id joins the key when the row exists; a missing
                    // row is cached without it.
                    if (isAssData && baseData != null) {
                        cacheKey.append(baseData.getString("group.id"));
                    }
                    if (baseData != null) {
                        id2MasterId.put(id, baseData.getLong("masterid"));
                    } else {
                        cacheKey.append(id);
                        masterCache.put(cacheKey.toString(), 0l);//防止重复校验
                    }
                }
                // When no id resolved to a row, the entity has nothing left to cache.
                if (id2MasterId.isEmpty()) {
                    continue;
                }

                DynamicObjectCollection result = new DynamicObjectCollection();
                // The masterid query uses the same 2000 threshold and 1000 chunk argument as the
                // id query.
                if (id2MasterId.size() > 2000) {//分批查询，避免IN查询语句过长
                    List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(id2MasterId.values().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()), 1000);
                    for (Set<Long> s : splitSet) {
                        // Rows come from BaseDataServiceHelper.queryBaseData for this org, so the
                        // result can hold fewer master ids than were asked for.
                        DynamicObjectCollection queryBaseData = BaseDataServiceHelper.queryBaseData(entityKey, orgid, new QFilter("masterid", "in", s), selectSql.toString());
                        result.addAll(queryBaseData);
                    }
                } else {
                    result = BaseDataServiceHelper.queryBaseData(entityKey, orgid,
                            new QFilter("masterid", "in", id2MasterId.values()), selectSql.toString());
                }

                List<Object> maserIds = result.stream().map(d -> d.get("masterid")).collect(Collectors.toList());
                // Master ids that were asked for but not returned are collected as noPermIds, and
                // their items are cached as 0.
                Set<Object> noPermIds = new HashSet<>(id2MasterId.values());
                noPermIds.removeAll(maserIds);
                for (Map.Entry<Object, Object> me : id2MasterId.entrySet()) {
                    StringBuilder cacheKey = new StringBuilder();
                    cacheKey.append(entityKey).append(orgid);

                    DynamicObject baseData = me.getKey() instanceof String
                            ? datas.get(Long.parseLong(me.getKey().toString())) : datas.get(me.getKey());
                    if (isAssData) {
                        cacheKey.append(baseData.getLong("group.id"));
                    }

                    String cacheKeyPrefix = cacheKey.toString();
                    // The cache maps each original id to its master id. Example: prefix "bd_x5",
                    // id 42, master 9 gives key "bd_x542" with value 9.
                    if (noPermIds.contains(me.getValue())) {
                        masterCache.put(cacheKeyPrefix + me.getKey(), 0l);
                    } else {
                        masterCache.put(cacheKeyPrefix + me.getKey(), me.getValue());
                        // An existing long-number entry is moved from the id key to the master id
                        // key, for example from "bd_x542" to "bd_x59", with the row's long number
                        // as its value.
                        if (containLongNumber && longNumberCache.containsKey(cacheKeyPrefix + me.getKey())) {
                            longNumberCache.remove(cacheKeyPrefix + me.getKey());
                            longNumberCache.put(cacheKeyPrefix + me.getValue(), baseData.getString("longnumber"));
                        }
                    }
                }
            }

        }

    }

    /**
     * First-pass actions, run per bill before functions are evaluated in batch.
     */
    private List<AbstractSingleBillAction> CreateLogicActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new InitBillContext(taskContext, taskResult));
        actions.add(new SelectTplGroup(taskContext, taskResult));
        actions.add(new GetEntryFunction(taskContext, taskResult));
        return actions;
    }

    /**
     * Build actions, run per bill after master ids are resolved.
     */
    private List<AbstractSingleBillAction>createBuildActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new InitBillVariable(taskContext, taskResult));
        actions.add(new BuildVoucherHeader(taskContext, taskResult));
        actions.add(new BuildVoucherEntry(taskContext, taskResult));
        return actions;
    }

    /**
     * Check and merge actions, run per bill after cash-flow items and the second flex save.
     */
    private List<AbstractSingleBillAction> CreateCheckActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new CheckVoucherEntry(taskContext, taskResult));
        actions.add(new CheckVoucherHeader(taskContext, taskResult));
        actions.add(new UpdateVoucherHeader(taskContext, taskResult));//更新凭证抬头（币别、凭证类别、业务日期刷新等）
        actions.add(new MergeToGLVoucher(taskContext, taskResult));
        return actions;
    }

    /**
     * Assist-item actions, run per bill just before batchLoadMasterid.
     */
    private List<AbstractSingleBillAction> createAssItemActions() {
        List<AbstractSingleBillAction> actions = new ArrayList<>();
        actions.add(new LoadAssItems(taskContext, taskResult));//需要对核算项目批量加载Masterid
        return actions;
    }

    private ISingleBillContext CreateBillContext(Object billId) {

        ISingleBillContext billContext = new SingleBillContext();
        billContext.setTaskContext(taskContext);
        billContext.setSrcBillId(billId);
        return billContext;
    }

    private SingleBillResult CreateBillResult() {
        SingleBillResult billResult = new SingleBillResult();
        billResult.setTaskResult(taskResult);
        return billResult;
    }

    private void BeginNetControl() {

    }

    private void CommitNetControl() {

    }

    /**
     * 在凭证构造的时候，先批量调用函数，类似预加载
     */
    private void batchCallFunction() {
        // The keys of this map are the functions gathered during the first pass; this method
        // writes their values into the same map.
        Map<Function, Object> batchFunValues = this.taskContext.getBatchFunValues();

        //需要递归已替换的函数，这种更复杂的函数，按层级去批量算
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
        Map<Function, Object> nestedFuncs = new HashMap<>(8);
        // Functions with no inner function are grouped by name, so each name's handler runs once.
        // A nested function is precomputed only when its inner functions can be batched, and the
        // others are left out here.
        for (Function fc : batchFunValues.keySet()) {
            if (!fc.isHasInnerFunction()) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(fc.getName(), key -> new HashSet<>());
                fcSet.add(fc);
                continue;
            }

            //只处理内层函数可批量执行的嵌套函数
            if (fc.isInnerFunctionBatch()) {
                // Parameter substitution happens on a deep clone, so the original function, used
                // as a map key, is not changed.
                fc.setCalObject(fc.deepClone());
                nestedFuncs.put(fc, null);
            }
        }
        //执行
        batchExecuteFunc(batchFunValues, batchFunMap);
        // Plain functions run first so their values exist before nested functions need them as
        // parameters.
        batchExecuteNestedFunc(batchFunValues, nestedFuncs);

        // Platform batch functions are evaluated separately by BatchFuncParser, using an
        // expression context built from nulls and the task's function library; its results
        // overwrite the stored values.
        Map<BatchFuncRunParam, Object> bosBatchFunValues = this.taskContext.getBosBatchFunValues();
        BatchFuncParser batchFuncParser = new BatchFuncParser();
        Map<BatchFuncRunParam, Object> batchRunResult = batchFuncParser.batchCall(bosBatchFunValues.keySet(), new CRExpressionContext(null, null, null), this.taskContext.getFuncLib());
        bosBatchFunValues.putAll(batchRunResult);
    }

    /**
     * Evaluates nested functions layer by layer. Each clone's Function parameters that already
     * have values are replaced by those values, clones with at least one replacement run in batch,
     * and each original takes its clone's value and leaves the pending set. For example, f(g(x))
     * with g(x)=5 runs f's clone as f(5); h(f(g(x))) is then resolved on the next recursion.
     */
    private void batchExecuteNestedFunc(Map<Function, Object> batchFunValues, Map<Function, Object> nestedFuncs) {
        Map<String, Set<Function>> batchFunMap = new HashMap<>(4);
        for (Function fc : nestedFuncs.keySet()) {
            Function calObject = fc.getCalObject();
            //参数赋值
            List<Object> params = calObject.getParams();

            boolean replaceSucc = false;
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                if (p instanceof Function) {
                    Function fp = (Function) p;
                    if (batchFunValues.containsKey(fp)) {
                        Object value = batchFunValues.get(fp);
                        // A null value leaves the Function object in the parameter list.
                        if (value != null) {
                            params.set(i, value);
                            replaceSucc = true;
                        }
                    }
                }
            }

            if (replaceSucc) {
                Set<Function> fcSet = batchFunMap.computeIfAbsent(calObject.getName(), key -> new HashSet<>());
                fcSet.add(calObject);
            }
        }

        // With no replacement at all, the recursion stops and the remaining nested functions stay
        // without values.
        if (batchFunMap.size() > 0) {
            //执行
            batchExecuteFunc(batchFunValues, batchFunMap);

            Set<Function> calcedFuncs = new HashSet<>(8);
            for (Function fc : nestedFuncs.keySet()) {
                Function calObject = fc.getCalObject();
                // The result is looked up by the clone, so the handler must return values keyed by
                // the clone objects it was given.
                Object value = batchFunValues.get(calObject);
                if (value != null) {
                    batchFunValues.put(fc, value);
                    calcedFuncs.add(fc);
                }
            }

            //递归执行
            if (calcedFuncs.size() > 0) {
                for (Function fc : calcedFuncs) {
                    nestedFuncs.remove(fc);
                }
            }

            // Recurses while nested functions remain, so values found in this layer can fill the
            // next layer's parameters.
            if (nestedFuncs.size() > 0) {
                batchExecuteNestedFunc(batchFunValues, nestedFuncs);
            }
        }
    }

    /**
     * Each function name gets its own batch handler; a null result map adds nothing for that name.
     */
    private void batchExecuteFunc(Map<Function, Object> batchFunValues, Map<String, Set<Function>> batchFunMap) {
        //遍历所有函数
        for (Map.Entry<String, Set<Function>> entry : batchFunMap.entrySet()) {
            //获得批量执行该函数的处理器
            IBatchFunctionHandler handler = Function.getBatchFunctionHandler(entry.getKey());
            //批量执行函数
            Map<Function, Object> vals = handler.execute(entry.getValue());
            //一次性将所有结果业务（注意必须返回所有key的）
            if (vals != null) {
                batchFunValues.putAll(vals);
            }
        }
    }

    /**
     * 设置补充现金流量金额
     *
     * @param row 凭证行
     * @param isLocalSet 现金流量本地设置标识
     */
    private void setSupAmount(BizVoucherEntry row, boolean isLocalSet) {
        // Three cases. An account whose isIssunyi flag is set takes debit minus credit, for
        // example 100 and 0 give 100. With no main item, the amount is credit minus debit, giving
        // -100. Otherwise the main amount is used, negated when the main item's direction is "o".
        AccountView loadAccount = BaseDataLoader.loadAccount(this.context, row.getAccountId());
        if (loadAccount.isIssunyi())
        {
            // 损益类科目：补充现金流量金额=借方-贷方
            BigDecimal supCfAmount = row.getLocalDebit().subtract(row.getLocalCredit());
            row.setSupcfamount(supCfAmount);
        }
        else if (row.getMaincfitemID() == 0) {
            // With no main item the sign is credit minus debit, the opposite of the isIssunyi
            // case.
            BigDecimal supCfAmount = row.getLocalCredit().subtract(row.getLocalDebit());
            row.setSupcfamount(supCfAmount);
        } else {
            CashFlowItem cfi =
                    BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(), row.getMaincfitemID());

            if (cfi != null) {
                // Example: main amount 100 with direction "o" gives -100, and any other direction
                // gives 100.
                BigDecimal supCfAmount = "o".equals(cfi.getDirection()) ?
                        row.getMaincfamount().negate() : row.getMaincfamount();
                row.setSupcfamount(supCfAmount);
            } else {
                // If the main item cannot be loaded, the row falls back to credit minus debit.
                BigDecimal supCfAmount = row.getLocalCredit().subtract(row.getLocalDebit());
                row.setSupcfamount(supCfAmount);
            }

        }
        if (taskContext.getShowInfo()) {
            log.info("--DAP--setMaincfitemInfo -31- supfcamount:" + row.getSupcfamount() + ";rowId:" + row.getEntryId() + ";SupcfitemID:" + row.getSupcfitemID() + ";issunyi:" + loadAccount.isIssunyi());
        }
    }


    /**
     * 设置主表现金流量金额
     *
     * @param voucherEntryRow 凭证行
     * @param isLocalSet true 时mainfcamount取反
     */
    private void setMainAmount(BizVoucherEntry voucherEntryRow, boolean isLocalSet) {

        // Nothing is set when the main cash-flow item cannot be loaded, so the row keeps whatever
        // main amount it had.
        CashFlowItem cfi =
                BaseDataLoader.loadCashflowItem(this.taskContext.getBuildVchContext(), voucherEntryRow.getMaincfitemID());
        if (cfi != null) {
            //根据cfi设置方向，以控制mainCFAmount的正负
            BigDecimal cfDC = "o".equals(cfi.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            //调整凭证行金额的正负（正的借,负的贷）
            BigDecimal mainfcamount = BigDecimal.ZERO;

            // Example: local amount 200, direction 1 and item direction "o" give -200 times -1,
            // which is 200.
            BigDecimal localAmount = voucherEntryRow.getLocalAmount();
            //因为voucherEntryRow.getLocalAmount()是取行放向的绝对值，而凭证行里的金额，借为正，贷为负，
            // 所以当voucherEntryRow为贷方时，需要反过来，取反（贷-借 的值取正）
            if (voucherEntryRow.getDcDirectory() == 1) {
                mainfcamount = localAmount.negate().multiply(cfDC);
            } else {
                mainfcamount = localAmount.multiply(cfDC);
            }

            // With the local-set flag on, the result is negated once more, so the example above
            // ends as -200.
            voucherEntryRow.setMaincfamount(isLocalSet ? mainfcamount.negate() : mainfcamount);
        }


    }
}
