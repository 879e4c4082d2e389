/*
 * Loads the historical business vouchers whose ids the task context lists and prepares them for
 * voucher building. For each loaded voucher it assigns a fresh temporary guid. It attaches to each
 * entry row the two common assist values read directly from t_ai_bizvoucherentry. It then files
 * the voucher under its source bill id in the task result's historical voucher map. The assist
 * values are prefetched in one query into a cache keyed "voucherId-entryId", which must be built
 * before the entry rows are walked.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.AiCommonFieldUtils;

/**
 * 加载业务凭证分录行
 */
public class LoadBizVoucherRowsAction extends AbstractSingleTaskAction {
    public LoadBizVoucherRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {

        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("加载需要处理的业务凭证详细数据", "LoadBizVoucherRowsAction_0", "fi-ai-mservice", new Object[0]));

        //批量加载业务凭证
        IDataEntityType bizVoucherType = OrmUtils.getDataEntityType(BizVoucher.class);
        Object[] bizVouchers = BusinessDataServiceHelper.load(taskContext.getHistBizVchIds().toArray(),
                bizVoucherType);
        // The common assist items for the book's account table supply the value source recorded
        // with each assist slot.
        Long accountTableId = taskContext.getBookInfo().getAccountTableId();
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(accountTableId);
        Map<String, ComAssistResultDataCol> comassistCache = preGetComassistResultData(taskContext.getHistBizVchIds(), comAssist);
        Map<Object, List<BizVoucher>> histBizVouchers = taskResult.getHistBizVouchers();
        for (Object item : bizVouchers) {
            BizVoucher bizVoucher = (BizVoucher) item;
            // 生成临时guid
            bizVoucher.setTmpGuid(UUID.randomUUID().toString());
            long id = bizVoucher.getId();
            List<BizVoucherEntry> entryRows = bizVoucher.getEntryRows();
            for (BizVoucherEntry er : entryRows) {
                // The key must match the format built in preGetComassistResultData. For example,
                // voucher 100 with entry 7 looks up "100-7". An entry with no matching row gets a
                // null assist.
                String key = id + "-" + er.getEntryId();
                ComAssistResultDataCol comAssistResultDataCol = comassistCache.get(key);
                er.setComAssist(comAssistResultDataCol);
            }

            // Vouchers are grouped by the bill id that the result's handle extracts. The list is
            // created on the first voucher of a bill, and later vouchers of the same bill are
            // appended to it.
            Object billId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
            List<BizVoucher> billBizs = histBizVouchers.get(billId);
            if (billBizs == null) {
                billBizs = new ArrayList<>();
                histBizVouchers.put(billId, billBizs);
            }
            billBizs.add(bizVoucher);
        }
    }

    /**
     * Reads fid, fentryid and both common assist columns for every entry of the given vouchers in
     * a single query on the "fi" route. Each entry becomes a two-item assist column.
     */
    private Map<String, ComAssistResultDataCol> preGetComassistResultData(
            List<Long> histBizVchIds, List<CommonAssistItem> comAssist) {
        Map<String, ComAssistResultDataCol> comassistCache = new HashMap<>(16);
        // A slot keeps the empty value source when no item has that sequence. Items with a
        // sequence other than 1 or 2 are ignored, and a later duplicate sequence overwrites an
        // earlier one.
        String vs1 = "";
        String vs2 = "";
        // 默认只有2个辅助
        for (CommonAssistItem cai : comAssist) {
            if (cai.getSeq() == 1) {
                vs1 = cai.getValuesource().toString();
            } else if (cai.getSeq() == 2) {
                vs2 = cai.getValuesource().toString();
            }
        }
        // The ids are inlined into the IN list. For example, [100, 101] gives "fid in (100,101)".
        String join = StringUtils.join(histBizVchIds.toArray(), ",");
        String sql = "select fid,fentryid,fcomassist1id,fcomassist2id from t_ai_bizvoucherentry where fid in ("+join+")";
        // The try-with-resources block closes the DataSet even if reading a row throws.
        try (DataSet queryDataSet = DB.queryDataSet(LoadBizVoucherRowsAction.class.getName(), DBRoute.of("fi"),
                sql)) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long id = row.getLong("fid");
                Long eid = row.getLong("fentryid");
                Object cr1 = row.get("fcomassist1id");
                Object cr2 = row.get("fcomassist2id");
                String key = id + "-" + eid;
                ComAssistResultDataCol crd = new ComAssistResultDataCol();
                // Each entry always gets slot 1 and then slot 2 in that order, even when the
                // column value is null.
                ComAssistData cad1 = new ComAssistData(1, vs1, cr1);
                ComAssistData cad2 = new ComAssistData(2, vs2, cr2);
                crd.getResult().add(cad1);
                crd.getResult().add(cad2);
                comassistCache.put(key, crd);
            }
        }
        return comassistCache;
    }

}
