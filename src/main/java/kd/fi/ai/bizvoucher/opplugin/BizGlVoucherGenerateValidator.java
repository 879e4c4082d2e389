/*
 * Checks a batch of event-library voucher records and, for those that pass, triggers voucher
 * generation on their source bills. It loads each record's source bill type, source bill id and
 * linked voucher id from T_AI_BIZVOUCHER. It also loads the set of records that have at least one
 * row in t_ai_bizvoucherentry. Records already linked to a voucher, or with no entries, are
 * rejected, and the rest contribute their source bill ids. If the loaded rows span more than one
 * source bill type, every entity is rejected and nothing is generated. Otherwise one
 * generatevoucher operation runs on that bill type, and its failures are mapped back through a
 * source-bill-id-to-entity map.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.BusVoucher;

/**
 * 事件库凭证生成校验器
 */
public class BizGlVoucherGenerateValidator extends AbstractValidator {

    // language=SQL
    private static final String QUERY_SQL =
            "SELECT FID,FSOURCEBILL,FSOURCEBILLID,FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE ";

    @Override
    public void validate() {
        int length = this.dataEntities.length;
        List<Long> bizVoucherIdList = new ArrayList<>(length);
        // Maps record id to entity so that database rows, which may come back in any order, can be
        // tied to their entity.
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();

            long bizId = dynamicObject.getLong("id");
            bizVoucherIdList.add(bizId);
            entityMap.put(bizId, entity);
        }
        // Ids with no T_AI_BIZVOUCHER row produce no BusVoucher, so they get no error and take no
        // part in generation.
        List<BusVoucher> bizVoucherList = getBizVoucherBill(bizVoucherIdList);

        int size = bizVoucherList.size();
        List<String> bills = new ArrayList<>(size);
        List<Long> sourcebillIds = new ArrayList<>(size);
        Map<Long, ExtendedDataEntity> sourcebillMap = new HashMap<>(length);
        // Loaded once before the loop, so the entry check is one set lookup per record.
        Set<Long> normalIds = loadNormalIds(bizVoucherIdList);
        for (BusVoucher busVoucher : bizVoucherList) {
            // Added before any rejection, so rejected rows still count toward the single-bill-type
            // rule below.
            bills.add(busVoucher.getSourcebill());

            Long glvoucherid = busVoucher.getGlvoucherid();
            // 存在凭证id，已经生成凭证，提示
            if (glvoucherid.compareTo(0L) != 0) {
                this.addErrorMessage(entityMap.get(busVoucher.getId())
                        , ResManager.loadKDString("已存在对应的凭证，操作失败。",
                                "BizGlVoucherGenerateValidator_0", "fi-ai-opplugin",
                                new Object[0]));
                continue;
            }

            if (!normalIds.contains(busVoucher.getId())) {
                // 校验分录是否生成
                this.addErrorMessage(entityMap.get(busVoucher.getId())
                        , ResManager.loadKDString("事件库未保存分录数据，请删除后由单据重新生成。",
                                "BizGlVoucherGenerateValidator_2", "fi-ai-opplugin",
                                new Object[0]));
                continue;
            }

            sourcebillIds.add(busVoucher.getSourcebillid());
            // Keyed by source bill id: two records sharing a source bill leave only the later
            // entity in the map, while the id appears twice in sourcebillIds.
            sourcebillMap.put(busVoucher.getSourcebillid(), entityMap.get(busVoucher.getId()));

        }
        // Example: rows with bill types A, A and B give a set of size 2, so every entity in the
        // batch gets this error, including ones already rejected above.
        Set<String> sourcetSet = new HashSet<>(bills);
        if (sourcetSet.size() > 1) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                this.addErrorMessage(dataEntity
                        , ResManager.loadKDString("生成凭证不允许存在多种单据类型。",
                                "BizGlVoucherGenerateValidator_1", "fi-ai-opplugin",
                                new Object[0]));
            }
            return;
        }
        // With no loaded rows, bills.get(0) throws IndexOutOfBoundsException. Otherwise all rows
        // share one type, so the first entry stands for all of them.
        this.generateVoucher(sourcebillIds, bills.get(0), sourcebillMap);

    }

    /**
     * Returns early when no record passed, so an empty id array never reaches executeOperate.
     * Otherwise runs generatevoucher on entityName with isBizGenerateVoucher=true set as an option
     * variable.
     */
    private void generateVoucher(List<Long> sourcebillIds, String entityName
            , Map<Long, ExtendedDataEntity> sourcebillMap) {
        if (sourcebillIds.isEmpty()) {
            return;
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isBizGenerateVoucher", "true");
        //根据单据类型生成凭证
        OperationResult result
                = OperationServiceHelper.executeOperate("generatevoucher", entityName,
                sourcebillIds.toArray(), operateOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                // The primary key is cast to Long, so it has to match the source bill id type used
                // as the map key, or the lookup finds no entity.
                Long sourceId = (Long) info.getPkValue();
                this.addErrorMessage(sourcebillMap.get(sourceId), info.getMessage());
            }
        }
    }

    /**
     * Builds one BusVoucher per T_AI_BIZVOUCHER row whose FID is in billIds, in the order the
     * DataSet returns them.
     */
    private List<BusVoucher> getBizVoucherBill(List<Long> billIds) {
        List<BusVoucher> busVoucherList = new ArrayList<>(billIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL);
        sqlBuilder.appendIn("FID", new ArrayList<>(billIds));
        DataSet qd = DB.queryDataSet(BizGlVoucherGenerateValidator.class.getName(), DBRoute.of("ai"),
                sqlBuilder);
        try (qd) {
            for (Row row : qd) {
                BusVoucher busVoucher = new BusVoucher();
                busVoucher.setId(row.getLong("FID"));
                busVoucher.setGlvoucherid(row.getLong("FGLVOUCHERID"));
                busVoucher.setSourcebill(row.getString("FSOURCEBILL"));
                busVoucher.setSourcebillid(row.getLong("FSOURCEBILLID"));

                busVoucherList.add(busVoucher);
            }
        }
        return busVoucherList;
    }

    /**
     * Returns the given ids whose T_AI_BIZVOUCHER row has at least one t_ai_bizvoucherentry row
     * with the same fid, found through a correlated EXISTS subquery.
     */
    private Set<Long> loadNormalIds(List<Long> bizVoucherIdList) {
        Set<Long> normalIds = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select b.fid as id from t_ai_bizvoucher as b where ")
                .appendIn(" b.fid", new ArrayList<>(bizVoucherIdList))
                .append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");
        DataSet qd
                = DB.queryDataSet(BizGlVoucherGenerateValidator.class.getName(), DBRoute.of("ai"),
                sqlBuilder);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (qd) {
            for (Row row : qd) {
                normalIds.add(row.getLong("id"));
            }
        }
        return normalIds;
    }
}
