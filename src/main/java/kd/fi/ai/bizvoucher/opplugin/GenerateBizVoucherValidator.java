/*
 * Reruns business voucher generation for the validated records. It first checks each record's
 * referenced gl_voucher and business voucher against the database. Records whose voucher no longer
 * exists, or whose business voucher already has entries, are deleted as useless headers. The
 * remaining records are grouped by bill type and voucher template, and the "generatevoucher"
 * operation runs once per group on their source bill ids. Any errors that operation reports are
 * mapped back to the records through entityMap, which is keyed by source bill id.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class GenerateBizVoucherValidator extends AbstractValidator{
    @Override public void validate(){
        int length = dataEntities.length;
        //保存 sourcebillid 到 ExtendedDataEntity 的映射，用于添加错误信息。
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(length);
        // key: billtyp & vchtemplateid, value: list of sourcebillid
        Map<String, Set<Long>> billTypAndBillids = new HashMap<>(2);
        // Both maps are keyed by the record's own id, not by sourcebillid, so the second loop can
        // look up each record's voucher and business voucher ids.
        Map<Long, Long> billToVoucherID = new HashMap<>(length);
        Map<Long, Long> billToBizVoucherID = new HashMap<>(length);

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            billToVoucherID.put(bill.getLong("id"), bill.getLong("voucherid"));
            billToBizVoucherID.put(bill.getLong("id"), bill.getLong("bizvoucherid"));
        }
        // One batched query returns only the voucher ids that still exist, so each record's check
        // below is an in-memory lookup.
        List<Object> existVids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",  //没删除的凭证ID列表
                new QFilter[]{new QFilter("id", "in", billToVoucherID.values())}, null, -1);
        Set<Long> hasEntry = this.hasEntryBizVoucherIds(billToBizVoucherID.values()); //有分录的业务凭证 ID 列表
        Set<Long> invalidIDs = new HashSet<>(2);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // 过滤掉 凭证已删除 或 已存在分录 的信息,直接删除无用的业务凭证头信息。
            if (!existVids.contains(billToVoucherID.get(bill.getLong("id")))) { //引用的凭证id已删除不存在
                invalidIDs.add(bill.getLong("id"));
            }else if(hasEntry.contains(billToBizVoucherID.get(bill.getLong("id")))){ //业务凭证已存在分录
                invalidIDs.add(bill.getLong("id"));
            }else {
                // The key joins the two ids with "&", and genBizVoucher splits on "&" and reads
                // parts 0 and 1. For example, bill type "ar_finarbill" with template 100 gives
                // "ar_finarbill&100".
                String key = bill.getString("billtype.id") + "&" + bill.getString("vchtemplateid");
                final Set<Long> billIds = billTypAndBillids.computeIfAbsent(key, k -> new HashSet<>());
                billIds.add(bill.getLong("sourcebillid"));
                // If two records share a sourcebillid, the later one overwrites the earlier, and
                // errors for that bill go to the later record.
                entityMap.put(bill.getLong("sourcebillid"), entity); //sourcebillid是单据id
            }
        }
        // 删除无效信息
        if(invalidIDs.size() > 0) { DeleteServiceHelper.delete(dataEntities[0].getDataEntity().getDataEntityType(),invalidIDs.toArray()); }

        // 按单据类型和凭证模板分组生成业务凭证
        for (Map.Entry<String, Set<Long>> entry : billTypAndBillids.entrySet()) {
            // Deletion has already finished at this point, so generation only sees records that
            // passed both checks.
            genBizVoucher(entry, entityMap);
        }
    }
    /**
     * Splits the group key back into the entity name and the template id, calls generatevoucher on
     * that entity for all of the group's bill ids, and turns failure messages into validator
     * errors.
     */
    private void genBizVoucher(Map.Entry<String, Set<Long>> entry, Map<Long, ExtendedDataEntity> entityMap) {
        String key = entry.getKey();
        String entityName = key.split("&")[0];
        String vchtemplateid = key.split("&")[1];      // 凭证模板id
        Set<Long> billIds = entry.getValue(); // 单据id
        OperateOption operateOption = OperateOption.create();
        Map<Object, List<Object>> map = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        // The template id is kept as the String taken from the key.
        ids.add(vchtemplateid); //凭证模板id
        // "tempInfo" carries a single entry, the first bill id mapped to [template id]. For example,
        // bills {7, 9} give a map with one key, 7 or 9, depending on set order.
        Object id = billIds.iterator().next(); //取第一个单据id
        map.put(id, ids);
        operateOption.setVariableValue("tempInfo", SerializationUtils.toJsonString(map));
        // 值为1是凭证下推
        operateOption.setVariableValue("BuildVoucherType", "1");      //内置字段
        // 值为true,表生成标识,生成标识与业务凭证标识一对多
        operateOption.setVariableValue("buildBizvoucherFromMidle", "true");  //内置字段
        // entityName is the bill type id from the key, used as the form to operate on; the
        // operation receives the bill ids of the whole group in a single call.
        OperationResult result =
                OperationServiceHelper.executeOperate("generatevoucher", entityName, billIds.toArray(), operateOption);
        if (!result.isSuccess()) {     // 失败只会收到提示信息，不会抛出异常
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                // Each error's primary key is cast to Long and used to find the record in
                // entityMap; a key missing from the map yields a null entity.
                Long sourceId = (Long)info.getPkValue();
                this.addErrorMessage(entityMap.get(sourceId), info.getMessage());
            }
        }
    }
    // 查询已存在分录的业务凭证id
    private Set<Long> hasEntryBizVoucherIds(Collection<Long> bizVoucherIdList) {
        // 正常的业务凭证id
        Set<Long> normalIds = new HashSet<>(16);
        // The EXISTS subquery keeps only header ids that have at least one row in
        // t_ai_bizvoucherentry, and the IN clause limits the query to the ids passed in.
        SqlBuilder sqlBuilder = new SqlBuilder();
        // 查被引用的业务凭证id 没删除且 存在分录
        sqlBuilder.append("select b.fid as id from t_ai_bizvoucher as b where ")
                .appendIn(" b.fid",new ArrayList<>(bizVoucherIdList))
                .append(" and exists ( select 1 from t_ai_bizvoucherentry as e where e.fid=b.fid )");
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()){
                Row row = it.next();
                normalIds.add(row.getLong("id"));
            }
        }
        return normalIds;
    }
}
