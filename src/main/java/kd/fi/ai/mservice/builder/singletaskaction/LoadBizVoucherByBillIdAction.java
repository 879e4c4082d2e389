/*
 * Works out, for one build task (one book and one source bill type), which selected source bills
 * need business vouchers built and which related bills go with each of them. DoAction loads the
 * business vouchers already stored for the selected bills, deletes those whose general-ledger
 * voucher no longer exists, and groups the rest by bill in the task result's history map.
 * needRebuild then decides per bill whether to build again. Related bill ids are found through
 * bill tracking (getRelationBill, getRelationBills) or matching field values (getCommonField,
 * getReCommonField), and all are written into the task result's second-bill map. putSecondBillcol
 * then locks those related bills and filters them by status.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.ext.fi.ai.dap.customfilter.RelationBillCustomFilterImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.SysParamConfig;

/**
 * 根据源单Id加载源单已生成的业务凭证，并以此判定待生成业务凭证的源单集合
 * 新增判断：
 * 1、查找待生成凭证单据的关联单据
 * 2、使用关联单据，批量锁定
 */
public class LoadBizVoucherByBillIdAction extends AbstractSingleTaskAction {

    /**
     * Assigned in DoAction before LoadBizVoucherIds runs, because that method reads its primary
     * key type to choose how the id list is written into SQL.
     */
    private MainEntityType srcEntityType;
    private static Log log = LogFactory.getLog(LoadBizVoucherByBillIdAction.class);
    /**
     * System parameter read in getReCommonField that caps how many related bill ids one source
     * bill may collect; when the parameter is not set, the cap is 100000.
     */
    private static final String REBILL_MAXSIZE = "rebillmaxsize";
    public LoadBizVoucherByBillIdAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("加载源单已经生成好的业务凭证", "LoadBizVoucherByBillIdAction_0", "fi-ai-mservice", new Object[0]));

        // Copies the context's custom keys and the template's relation bill type list into the
        // result, so later actions can read them from the result.
        this.taskResult.getCustomKey().putAll(this.taskContext.getCustomKey());
        this.taskResult.getRelationshipSourcebillcol().addAll(this.taskContext.getTemplate().getRelationshipSourcebillcol());
        if(taskContext.getShowInfo()) {
            log.info("--DAP--this.taskResult.getCustomKey().size:" + this.taskResult.getCustomKey().size());
        }
        if(taskContext.getShowInfo()) {
            log.info("--DAP--this.taskResult.getCustomKey():" + this.taskResult.getCustomKey());
        }

        this.srcEntityType = this.taskContext.getSrcEntityType();

        // Ids of business vouchers already stored for this book, this source bill type and the
        // selected source bill ids.
        List<Long> bizVoucherIds = LoadBizVoucherIds();

        Map<Object, List<BizVoucher>> histBizVouchers = this.taskResult.getHistBizVouchers();
        if (bizVoucherIds.size() > 0) {
            if(this.taskContext.getShowInfo()) {
                log.info("加载读取所选源单，当前账簿、期间，已经生成的业务凭证内码：{}", bizVoucherIds);
            }
            IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
            Object[] bizVouchers = BusinessDataServiceHelper.load(bizVoucherIds.toArray(), bizVoucherType);

            List<BizVoucher> notNeedDeleteBizvoucher = new ArrayList<>();
            // Gathers the linked general-ledger voucher ids of all loaded business vouchers, then
            // asks gl_voucher which of them still exist.
            Set<Long> voucherIds = new HashSet<>(bizVouchers.length);
            List<Object> exsitVoucheIds = new ArrayList<>(bizVouchers.length);
            for (Object item : bizVouchers) {
                voucherIds.add(((BizVoucher) item).getGlVoucherId());
            }
            exsitVoucheIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter("id", "in", voucherIds).toArray(), null, -1);
            List<Object> needDeleteBizVoucherIds = new ArrayList<>();
            for (Object item : bizVouchers) {
                BizVoucher bizVoucher = (BizVoucher)item;
                Long glVoucherId = bizVoucher.getGlVoucherId();
                // A business voucher whose positive GL voucher id is missing from gl_voucher is
                // queued for deletion; id 0 means no GL voucher was made yet, so such a voucher is
                // kept. When building from the middle layer, kept vouchers are not added to the
                // history map, so every selected bill falls through to the build list below.
                if (glVoucherId > 0 && !exsitVoucheIds.contains(glVoucherId)) {
                    needDeleteBizVoucherIds.add(bizVoucher.getId());
                }
                else if(!this.taskContext.isBuildBizvoucherFromMidle()){
                   notNeedDeleteBizvoucher.add(bizVoucher);
                }
            }
            DeleteServiceHelper.delete(bizVoucherType, needDeleteBizVoucherIds.toArray());

            for (BizVoucher bizVoucher : notNeedDeleteBizvoucher) {
                bizVoucher.setTmpGuid(UUID.randomUUID().toString());
                // Groups each kept voucher under the source bill id resolved by the result's
                // handle, giving histBizVouchers the shape bill id to voucher list.
                Object billId = this.taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
                List<BizVoucher> billBizs = histBizVouchers.get(billId);
                if (billBizs == null) {
                    billBizs = new ArrayList<>();
                    histBizVouchers.put(billId, billBizs);
                }
                billBizs.add(bizVoucher);
            }
        }

        // Values may be null when tracking finds nothing; those entries are dropped when copied
        // into the result.
        Map<Long, Set<Long>> batchSecond = new HashMap<>();// 源单id，需要生成的二级单据id
        for (Object billId : this.taskContext.getSrcBillIds()) {
            // A bill with history is built only if needRebuild says so, and then all its old
            // voucher ids are queued for deletion. A bill with no history is always built.
            if (this.taskResult.getHistBizVouchers().containsKey(billId)) {
                List<BizVoucher> billBizs = histBizVouchers.get(billId);
                if (needRebuild(billBizs)) {
                    this.taskResult.getSrcBillIdsNeedBuild().add(billId);
                    for (BizVoucher bv : billBizs)
                        this.taskResult.getDelBizVoucherIds().add(bv.getId());
                }
            } else {
                this.taskResult.getSrcBillIdsNeedBuild().add(billId);
            }
            // Related bills are looked up only for bills that will be built. Single-type tracking
            // runs only when no source field is configured, because field matching is handled
            // later by getCommonField. Multi-type tracking runs only when no source/target field
            // pairs are configured, because those are handled by getReCommonField.
            if (this.taskResult.getSrcBillIdsNeedBuild().contains(billId)) {
                // 查找生成凭证单据的关联单据
                if(StringUtils.isNotBlank(this.taskContext.getTemplate().getRelationshipSourcebill())) {
                    if(StringUtils.isBlank(this.taskContext.getTemplate().getSourceField()))
                        getRelationBill(billId, batchSecond);
                }

                // 查找生成凭证单据的多个关联单据
                if(this.taskContext.getTemplate().getRelationshipSourcebillcol()!=null
                   && this.taskContext.getTemplate().getRelationshipSourcebillcol().size()>0){
                    if(this.taskContext.getTemplate().getSourceAndTargetFieldcol().isEmpty()) {
                        getRelationBills(billId, batchSecond);
                    }
                }
            }
        }
        if (this.taskContext.getShowInfo()) {
            log.info(ResManager.loadKDString("需要生成凭证的源单集合：{}", "LoadBizVoucherByBillIdAction_11", "fi-ai-mservice", new Object[0]),
                    this.taskResult.getSrcBillIdsNeedBuild());
        }
        // Turns each non-null id set into a list keyed by source bill id, the form the result's
        // second-bill map stores.
        if(!batchSecond.isEmpty()){
            Map<Object, List<Long>> bscol = new HashMap<>();
            batchSecond.entrySet().stream().filter(f -> f.getValue() != null).forEach(f->{
                bscol.put(f.getKey(), new ArrayList<>(f.getValue()));
            });
            this.taskResult.getSecondBillId().putAll(bscol);
        }

        // 查找生成凭证单据的关联单据：按源单字段与关联单据字段相同值关联
        if (StringUtils.isNotBlank(this.taskContext.getTemplate().getSourceField())
        && StringUtils.isNotBlank(this.taskContext.getTemplate().getTargetField()))
        {
            getCommonField(this.taskResult.getSrcBillIdsNeedBuild());
        }
        // 支持多单号单据
        if(this.taskContext.getTemplate().getSourceAndTargetFieldcol()!=null
        && this.taskContext.getTemplate().getSourceAndTargetFieldcol().size()>0){
            getReCommonField(this.taskResult.getSrcBillIdsNeedBuild());
        }

        // 校验关联单据锁定
        if(!this.taskResult.getSecondBillId().isEmpty()) {
            putSecondBillcol(this.taskResult.getSecondBillId());
        }

        if (this.taskContext.getShowInfo()) {
            log.info(ResManager.loadKDString("需要生成凭证的关联单据集合：{}", "LoadBizVoucherByBillIdAction_12", "fi-ai-mservice", new Object[0]),
                    this.taskResult.getSecondBillId().values());
        }

        if (this.taskContext.getShowInfo()) {
            log.info(ResManager.loadKDString("需要生成凭证的关联单据集合大小：{}", "LoadBizVoucherByBillIdAction_13", "fi-ai-mservice", new Object[0]),
                    this.taskResult.getSecondBillId().size());
        }

        // {1} is the number of source bills in the history map and {2} the number of voucher ids
        // queued for deletion. Example: 10 selected bills, 4 with history, one of them needing
        // rebuild with one old voucher, gives 10, 4, 1 and 7 (6 bills without history plus the
        // rebuilt one).
        String message = ResManager.loadKDString("共有{0}张源单，已生成{1}张业务凭证（其中{2}张需要重新生成），本次需要处理{3}张源单", "LoadBizVoucherByBillIdAction_1", "fi-ai-mservice", new Object[0]);
        message = MessageFormat.format(message, new Object[]{Integer.valueOf(this.taskContext.getSrcBillIds().size()), Integer.valueOf(this.taskResult.getHistBizVouchers().size()), Integer.valueOf(this.taskResult.getDelBizVoucherIds().size()), Integer.valueOf(this.taskResult.getSrcBillIdsNeedBuild().size())});
        WriteInfoLog(message);
        if(this.taskContext.getShowInfo()) {
            log.info("--DAP--" + message);
        }
    }

    /**
     * Book id and source bill type are bound parameters, while the id list is written into the SQL
     * text. String keys are wrapped in single quotes with inner quotes doubled and matched on
     * fstrsourcebillid, so ids A'1 and B become in ('A''1','B'). Other keys are joined with commas
     * and matched on fsourcebillid. The query runs on the gl route.
     */
    private List<Long> LoadBizVoucherIds() {
        StringBuilder sqlReadBDInfo = new StringBuilder();
        sqlReadBDInfo.append("select fid from t_ai_bizvoucher ");
        sqlReadBDInfo.append("where fbookid = ? and fsourcebill = ? ");
        Object[] params = new Object[2];
        params[0] = this.taskContext.getBookInfo().getBookId();
        params[1] = this.taskContext.getSourceBill().getEntityNumber();

        String idString = null;
        if (this.srcEntityType.getPrimaryKey() instanceof VarcharProp) {
            // 字符串主键拼入SQL前转义单引号
            idString = StringUtils.join(this.taskContext.getSrcBillIds().stream()
                    .map(id -> String.valueOf(id).replace("'", "''")).toArray(), "','");
            sqlReadBDInfo.append(" and fstrsourcebillid in ('").append(idString).append("')");
        } else {
            idString = StringUtils.join(this.taskContext.getSrcBillIds().toArray(), ",");
            sqlReadBDInfo.append(" and fsourcebillid in (").append(idString).append(")");
        }

        List<Long> bizVoucherIds = DB.query(DBRoute.of("gl"), sqlReadBDInfo.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet reader) throws Exception {
                List<Long> rows = new ArrayList(1000);
                while (reader.next()) {
                    Long bizVoucherId = Long.valueOf(reader.getLong("fid"));
                    rows.add(bizVoucherId);
                }
                return rows;
            }
        });
        return bizVoucherIds;
    }

    /**
     * Multi-DAP bills: unless template uniqueness is ignored, a bill is not rebuilt when any of
     * its vouchers has a positive GL voucher id and the current template id, compared ignoring
     * case. Every other multi-DAP case is rebuilt. Other bills: only the first voucher is checked,
     * and the bill is rebuilt only when it has GL voucher id 0 and is in error. For example, id 0
     * with error rebuilds, and id 0 without error does not.
     */
    private boolean needRebuild(List<BizVoucher> bizVouchers) {
        if (this.taskContext.getSourceBill().isMultiDap()) {
            if (!this.taskContext.getSourceBill().isIgnoreTemplateUnique()) {
                for (BizVoucher bv : bizVouchers) {
                    if ((bv.getGlVoucherId() > 0L) && bv
                            .getTemplateId().equalsIgnoreCase(this.taskContext.getTemplate().getId()))
                        return false;
                }
            }
            return true;
        }
        BizVoucher bizVoucher = bizVouchers.get(0);
        boolean reBuild = false;
        long glVoucherId = bizVoucher.getGlVoucherId();
        boolean exStatus = bizVoucher.isError();

        // Held at true, so the rebuild test depends only on the GL voucher id and the error flag.
        boolean autoCoverExBizVch = true;

        if ((glVoucherId == 0L) && exStatus && autoCoverExBizVch)
            reBuild = true;
        return reBuild;
    }

    /**
     * Searches upstream bills of the source bill for the template's relation bill type, then
     * downstream bills if none was found, and stores the hit (possibly null) under the bill id,
     * which must parse as a long. If still nothing, it looks at the upstream bills of each
     * downstream bill. For example, if source S has downstream T and T's upstream includes
     * relation bill R, then R's ids are attached to S.
     */
    private void getRelationBill(Object billId,Map<Long, Set<Long>> batchSecond) {
        Map<String, HashSet<Long>> sourceBill = BFTrackerServiceHelper.findSourceBills(this.taskContext.getTemplate().getSourceBill(),new Long[] {Long.parseLong(String.valueOf(billId))});
        Set<Long> secondIds= null;
        if(!sourceBill.isEmpty()) {
            secondIds = sourceBill.get(this.taskContext.getTemplate().getRelationshipSourcebill());
        }
        if(secondIds==null) {
            sourceBill = BFTrackerServiceHelper.findTargetBills(this.taskContext.getTemplate().getSourceBill(), new Long[] {Long.parseLong(String.valueOf(billId))});
            secondIds = sourceBill.get(this.taskContext.getTemplate().getRelationshipSourcebill());
        }
        // Stored before the fallback so the fallback loop can find and extend this entry.
        batchSecond.put(Long.parseLong(billId.toString()),secondIds);

        if(secondIds==null) {
            Map<String, HashSet<Long>> otherUpInfo = null;
            for (Map.Entry<String,HashSet<Long>> entry:sourceBill.entrySet()) {
                String key = entry.getKey();
                otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[]{}));
                if(otherUpInfo.isEmpty()) continue;
                secondIds = otherUpInfo.get(this.taskContext.getTemplate().getRelationshipSourcebill());
                // The first fallback pass finds null here and starts a new set; later passes reuse
                // the set put back at the end of the loop body.
                Set<Long> setCol = batchSecond.get(Long.parseLong(billId.toString()))!=null
                ?((HashSet)batchSecond.get(Long.parseLong(billId.toString())))
                :new HashSet<Long>();
                if(secondIds!=null){
                    setCol.addAll(secondIds);
                }
                batchSecond.put(Long.parseLong(billId.toString()),setCol);
            }
        }
    }

    /**
     * Collects ids of every configured relation bill type from both upstream and downstream
     * tracking into one set. The fallback runs only when that union is empty, and then walks the
     * upstream bills of each downstream bill, since sourceBill now holds the downstream map.
     */
    private void getRelationBills(Object billId,Map<Long, Set<Long>> batchSecond) {
        List<String> relationshipSourcebillcol = this.taskContext.getTemplate().getRelationshipSourcebillcol();
        Map<String, HashSet<Long>> sourceBill = BFTrackerServiceHelper.findSourceBills(this.taskContext.getTemplate().getSourceBill(),new Long[] {Long.parseLong(String.valueOf(billId))});
        Set<Long> secondIds= new HashSet<>();
        if(!sourceBill.isEmpty()) {
            for(String relationbill:relationshipSourcebillcol) {
                if(sourceBill.get(relationbill)!=null) {
                    secondIds.addAll(sourceBill.get(relationbill));
                }
            }
        }

        sourceBill = BFTrackerServiceHelper.findTargetBills(this.taskContext.getTemplate().getSourceBill(), new Long[] {Long.parseLong(String.valueOf(billId))});
        if(!sourceBill.isEmpty()) {
            for(String relationbill:relationshipSourcebillcol) {
                if(sourceBill.get(relationbill)!=null) {
                    secondIds.addAll(sourceBill.get(relationbill));
                }
            }
        }

        // secondIds is the same set object placed in the map, so the later addAll calls on it
        // already update this entry.
        batchSecond.put(Long.parseLong(billId.toString()),secondIds);

        if(secondIds.isEmpty()){
            Map<String, HashSet<Long>> otherUpInfo = null;
            for (Map.Entry<String,HashSet<Long>> entry:sourceBill.entrySet()) {
                String key = entry.getKey();
                otherUpInfo = BFTrackerServiceHelper.findSourceBills(key, entry.getValue().toArray(new Long[]{}));
                if(otherUpInfo.isEmpty()) continue;
                for(String relationbill:relationshipSourcebillcol) {
                    if(otherUpInfo.get(relationbill)!=null) {
                        secondIds.addAll(otherUpInfo.get(relationbill));
                    }
                }
                Set<Long> setCol = batchSecond.get(Long.parseLong(billId.toString()))!=null
                ?((HashSet)batchSecond.get(Long.parseLong(billId.toString())))
                :new HashSet<Long>();
                setCol.addAll(secondIds);
                batchSecond.put(Long.parseLong(billId.toString()),setCol);
            }
        }
    }

    /**
     * Records the related ids only when none of them appears in ai_daptracker with the template's
     * relation bill type.
     */
    private void putSecondBill(Object billId,Set<Long> secondIds){
        if(secondIds!=null){
            QFilter typeQF = new QFilter("billtype", "=", this.taskContext.getTemplate().getRelationshipSourcebill());
            QFilter sourcebillidsQF = new QFilter("sourcebillid", "in", secondIds);
            boolean isGenVoucher = QueryServiceHelper.exists("ai_daptracker", new QFilter[] {sourcebillidsQF, typeQF});

            if(!isGenVoucher) {
                this.taskResult.getSecondBillId().put(billId, new ArrayList<Long>(secondIds));
            }
        }
    }

    /**
     * Groups related ids by bill type, gathers vouchers already made for them, and sets aside
     * types configured as only-get-data. It then locks the remaining types, checks bill status,
     * and rebuilds the second-bill map from what passed.
     */
    private void putSecondBillcol(Map<Object, List<Long>> secondBillId){
        List<String> relationshipSourcebillcol = this.taskContext.getTemplate().getRelationshipSourcebillcol();
        String relationshipSourcebill = this.taskContext.getTemplate().getRelationshipSourcebill();
        if(relationshipSourcebill!=null
           && !relationshipSourcebill.equals("")
           && !relationshipSourcebill.equals(" ")) {
           // Appends the single relation bill type to the list taken from the template, so
           // grouping, locking and the status check cover it alongside the multi-type list.
           relationshipSourcebillcol.add(relationshipSourcebill);
        }
        //按billtype分组
        Map<String, List<Long>> multiRelationGroupMap = AiCommonFieldUtils.multiRelationGroupMap(
        secondBillId, relationshipSourcebillcol);

        Map<Object, List<Long>> onlyGetDataCol = new HashMap<>(16);
        Map<Object, List<Long>> secondBillVoucherId = new HashMap<>(16);
        Map<Long, List<Long>> buildVchIds = new HashMap<>();
        for(Map.Entry<String, List<Long>> mrg : multiRelationGroupMap.entrySet()) {
            String billtype = mrg.getKey();
            // Keyed by related bill id, with the ids of vouchers built from that bill as values;
            // this is how buildVchIds is looked up at the end.
            Map<Long, List<Long>> localBuildVchIds = AiCommonFieldUtils.getBuildVchIds(billtype, mrg.getValue());
            // 生成凭证的billId
            buildVchIds.putAll(localBuildVchIds);
            // One list per bill type under the key type plus -voucher; every found voucher id also
            // goes under gl_voucher in onlyGetDataCol.
            List<Long> voucherIds = secondBillVoucherId.computeIfAbsent(billtype+"-voucher", m -> new ArrayList<>(8));
            // 构造需要锁定的原始数据集合 map<单据类型, 单据id>
            if(!localBuildVchIds.isEmpty()) {
                for(List<Long> bv : localBuildVchIds.values()) {
                    if(!bv.isEmpty()) {
                        onlyGetDataCol.computeIfAbsent("gl_voucher", m -> new ArrayList<>(8)).addAll(bv);
                        voucherIds.addAll(bv);
                    }
                }
            }
        }
        taskResult.setSecondBillVoucherId(secondBillVoucherId);
        List<Object> billtypeCol = new ArrayList<>(multiRelationGroupMap.size());
        // 过滤只取数关联单据
        try(DataSet queryDataSet = QueryServiceHelper.queryDataSet(LoadBizVoucherByBillIdAction.class.getName(),
        "ai_dapconfig", "onlygetdata,billentity,billentity.id",
        new QFilter("billentity", "in", multiRelationGroupMap.keySet()).toArray(), null)){
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Boolean isonlygetdata = false;
                try {
                    Object ogd = row.get("onlygetdata");
                    isonlygetdata = StringUtils.isNotBlank(ogd)
                    ? ((Boolean) ogd).booleanValue()
                    : false;
                } catch (Exception e) {
                    isonlygetdata = false;
                }
                if(isonlygetdata){// 只取数单锁定原始单据
                    Object object = row.get("billentity.id");
                    // Only-get-data types keep their related ids in onlyGetDataCol and are removed
                    // from grouping below, so they are neither locked nor built again.
                    onlyGetDataCol.put(object,multiRelationGroupMap.get(object));
                    billtypeCol.add(object.toString());
                }
            }
        }

        if(taskContext.getShowInfo()) {
            log.info("--DAP--onlyGetDataCol:" + onlyGetDataCol + ";size:" + onlyGetDataCol.size());
        }
        this.taskResult.getOnlygetDataIds().putAll(onlyGetDataCol);
        for (Object bill : billtypeCol) {
            multiRelationGroupMap.remove(bill);//只过账单据不重新生成凭证
        }
        // 批量锁定需要生成凭证的关联单据
        Map<Long, Set<Long>> batchTryLockData = BuildVoucherUtils.batchRequireLockData_mutext(
        this.taskContext, secondBillId, multiRelationGroupMap);

        Long bookTypeId = this.taskContext.getBookInfo().getBookTypeId();
        if(taskContext.getShowInfo()) {
            log.info("--DAP--batchTryLockData:" + batchTryLockData + ";billtypes:" + relationshipSourcebillcol + ";booktype:" + bookTypeId);
        }
        // 校验单据状态是否满足生成凭证
        Map<Long, List<Long>> checkNeedBuildVoucherBillStatus = AiCommonFieldUtils.checkNeedBuildVoucherBillStatus(
        batchTryLockData, relationshipSourcebillcol, bookTypeId, !this.taskContext.isBuildBizvoucherFromMidle());

        Map<Object, List<Long>> rebillCol = new HashMap<>(secondBillId.size());
        List<Long> allonlygetdatacol = new ArrayList<>(8);
        for (List<Long> values:onlyGetDataCol.values()) {
            allonlygetdatacol.addAll(values);
        }

        // Rebuilds each source bill's list: status-checked ids, plus its related ids held in the
        // only-get-data collection, plus voucher ids already built from its related bills.
        // Example: source 1 with related [10, 11], where 10 passes the status check, 11 is
        // only-get-data and 10 has voucher 900, ends as [10, 11, 900]. Sources whose list stays
        // empty are dropped.
        for(Map.Entry<Object,List<Long>> sbl : secondBillId.entrySet()){
            List<Long> reids = sbl.getValue();
            Object id = sbl.getKey();
            List<Long> checkSuccBill = checkNeedBuildVoucherBillStatus.get(id)!=null
            ?checkNeedBuildVoucherBillStatus.get(id)
            :new ArrayList<Long>(8);
            for (Long ri : reids) {
                if(allonlygetdatacol.contains(ri)) { // 只过账关联单据
                    checkSuccBill.add(ri);
                }
                if(buildVchIds.containsKey(ri)) {
                    checkSuccBill.addAll(buildVchIds.get(ri)); // 重新生成凭证的关联单据
                }
            }
            if(!checkSuccBill.isEmpty()) {
                rebillCol.put(id,checkSuccBill);
            }
        }
        // Cleared before refilling, so source bills with no surviving related ids disappear from
        // the map.
        this.taskResult.getSecondBillId().clear();
        if(taskContext.getShowInfo()) {
            log.info("--DAP--rebillCol.size:" + rebillCol.size() + ";rebillCol:" + rebillCol);
        }
        this.taskResult.getSecondBillId().putAll(rebillCol);
    }

    /**
     * Groups source bill ids by their value in the source field. It then reads relation bills
     * whose target field holds one of those values and pairs ids that share a value. Example:
     * sources 1 and 2 with value X and relation bills 7 and 8 with X both map to [7, 8]; values
     * with no match add nothing.
     */
    private void getCommonField(HashSet<Object> billIds){
        String sourceF = this.taskContext.getTemplate().getSourceField();
        String targetF = this.taskContext.getTemplate().getTargetField();

        Map<Object,List<Long>> sourceFieldInfo = new HashMap<>();
        DynamicObjectCollection sourceField = QueryServiceHelper.query(this.taskContext.getTemplate().getSourceBill(),
        "id,"+sourceF,
        new QFilter("id","in",billIds).toArray());
        for(DynamicObject field : sourceField){
            List<Long> list = sourceFieldInfo.computeIfAbsent(field.get(sourceF), k -> (new ArrayList<>()));
            list.add(field.getLong("id"));
        }

        Map<Object,List<Long>> targetFieldInfo = new HashMap<>();
        DynamicObjectCollection targetField = QueryServiceHelper.query(this.taskContext.getTemplate().getRelationshipSourcebill(),
        "id,"+targetF,
        new QFilter(targetF,"in",sourceFieldInfo.keySet()).toArray());
        for(DynamicObject field : targetField){
            List<Long> list = targetFieldInfo.computeIfAbsent(field.get(targetF), k -> (new ArrayList<>()));
            list.add(field.getLong("id"));
        }
        for(Map.Entry<Object,List<Long>> entry : sourceFieldInfo.entrySet()){
            if(targetFieldInfo.get(entry.getKey())!=null){
                for(Long id:entry.getValue()){
                    this.taskResult.getSecondBillId().put(id,targetFieldInfo.get(entry.getKey()));
                }
            }
        }
    }
    /**
     * 某个字段同时关联某单据某字段和另一张单据的某字段为同一个值  如按单号分录自定义过滤时
     * @Param billIds 源单据内码集合
     * */
    private void getReCommonField(HashSet<Object> billIds){
        // Each entry except key str holds JSON with one key contained in the source bill type and
        // one that is not. Their values take the form prefix-field, and the part after the first
        // hyphen is used, so bill-billno gives billno. An entry lacking either side makes get()
        // throw.
        String sourceBill = this.taskContext.getTemplate().getSourceBill();//源单据
        // 存放源单据字段和关联单据字段的基础资料 Tuple<关联单据标识,字段标识>
        Map<String, Tuple<String, String>> sourceAndTargetFieldMap = new HashMap<>(8);
        this.taskContext.getTemplate().getSourceAndTargetFieldcol().entrySet().stream()
        .filter(f->!f.getKey().equalsIgnoreCase("str") && f.getValue()!=null)
        .forEach(m->{
            Map<Object, Object> fieldMap = (Map<Object, Object>) SerializationUtils.fromJsonString(m.getValue(), Map.class);//单据字段转map
            String key_str = ((Map.Entry) fieldMap
            .entrySet().stream()
            .filter(f->StringUtils.containsIgnoreCase(sourceBill,f.getKey().toString()))
            .findFirst().get()).getValue().toString();
            Map.Entry<Object, Object> value = fieldMap
            .entrySet().stream()
            .filter(f->!StringUtils.containsIgnoreCase(sourceBill,f.getKey().toString()))
            .findFirst().get();
            Tuple<String, String> valueData = new Tuple<String, String>(value.getKey().toString(),value.getValue().toString().split("-")[1]);
            // Keyed by source field, so a later entry naming the same source field replaces an
            // earlier one.
            sourceAndTargetFieldMap.put(key_str.split("-")[1], valueData);
        });
        Set<String> sourceFieldSet = sourceAndTargetFieldMap.keySet().stream().collect(Collectors.toSet());
        sourceFieldSet.add("id");// 源单据的所有字段
        // 不排除重复数据值遍历map查询确保源单据id与目标单据的对应关系不变 Map<Tuple<关联单据标识,关联单据字段标识>,Map<源单据id,源单据字段值>>
        Map<Tuple<String, String>, Map<Long, Object>> targetFieldMap = new HashMap<>(billIds.size());
        try(DataSet queryDataSet = QueryServiceHelper.queryDataSet(LoadBizVoucherByBillIdAction.class.getName(),
        sourceBill, StringUtils.join(sourceFieldSet.toArray(),","),
        new QFilter("id","in",billIds).toArray(), null)){
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long id = row.getLong("id");
                sourceAndTargetFieldMap.entrySet().forEach(f->{
                    Object data1 = row.get(f.getKey());
                    Tuple<String, String> new_key = f.getValue();
                    targetFieldMap.computeIfAbsent(new_key, v -> (new HashMap<>()))
                    .put(id,data1);
                });
            }
        }
        int maxSize = Integer.parseInt(SysParamConfig.get(REBILL_MAXSIZE, "100000"));

        Map<Object, List<Long>> result = new HashMap<>();
        Iterator<Map.Entry<Tuple<String, String>, Map<Long, Object>>> iterator = targetFieldMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Tuple<String, String>, Map<Long, Object>> entry = iterator.next();
            String tarBillName = entry.getKey().item1;
            String tarField = entry.getKey().item2;
            Map<Long, Object> valueMap = entry.getValue();
            // Queries the relation bill for rows whose field holds any source value, narrowed by
            // the custom relation filter when one exists. Each row is matched by equals against
            // every source value, and null values never match. Example: with maxSize 2 and three
            // matching rows, only the first two ids are kept.
            QFilter qFilter = new QFilter(tarField, "in", valueMap.values());
            // 关联自定义过滤
            QFilter relationBillCustomFilter = new RelationBillCustomFilterImpl()
            .getRelationBillCustomFilter(tarBillName);
            if(relationBillCustomFilter != null) {
                qFilter.and(relationBillCustomFilter);
            }
            DynamicObjectCollection query = queryData(tarBillName, "id," + tarField, qFilter);
            for(DynamicObject data:query){
                Long tId = data.getLong("id");
                Object tarFieldValue = data.get(tarField);
                valueMap.entrySet().stream()
                .filter(f->f.getValue() != null && f.getValue().equals(tarFieldValue))
                .forEach(kdata->{
                    Long key = kdata.getKey();
                    List<Long> valueList = result.computeIfAbsent(key, v -> (new ArrayList<>()));
                    if (valueList.size() < maxSize) {
                        valueList.add(tId);
                    }
                });
            }
        }
        // Replaces any entry already held for the same source bill id.
        this.taskResult.getSecondBillId().putAll(result);
    }

    // 查詢
    private DynamicObjectCollection queryData(String billName, String selector, QFilter qfilter) {
        return QueryServiceHelper.query(billName, selector, qfilter.toArray());
    }
}
