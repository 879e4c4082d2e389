/*
 * Checks a batch of event-library voucher records before deletion and, as part of the check,
 * deletes the general-ledger vouchers they link to. It reads each record's id and looks up the
 * linked voucher id in T_AI_BIZVOUCHER on the ai route. Records with no linked voucher are
 * rejected. It then reads gl_voucher status and rejects records whose voucher status is C. Every
 * voucher id left over goes to one gl_voucher delete operation, and any failures it reports are
 * attached to the originating records through a voucher-id-to-entity map built in the first pass.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 事件库凭证删除校验
 */
public class BizGlVoucherDeleteValidator extends AbstractValidator {

    // language=SQL
    private static final String QUERY_SQL
            = "SELECT FID,FGLVOUCHERID FROM T_AI_BIZVOUCHER WHERE ";

    @Override
    public void validate() {
        List<Long> bizVoucherIdList = getBizVoucherId(this.dataEntities);
        // Records with no row in T_AI_BIZVOUCHER get no map entry, so the null check below rejects
        // them as it does a zero voucher id.
        Map<Long, Long> voucherMap = getBizVoucherBill(bizVoucherIdList);

        List<Long> glIdList = new ArrayList<>(this.dataEntities.length);
        // Keyed by voucher id: if two records link the same voucher, the later one overwrites the
        // earlier and is the only one to receive errors for it, while glIdList holds the id twice.
        Map<Long, ExtendedDataEntity> entityMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject dynamic = entity.getDataEntity();
            Long bizId = dynamic.getLong("id");
            Long glvoucherId = voucherMap.get(bizId);
            if (glvoucherId == null || 0 == glvoucherId) {
                // 凭证id为空或0，凭证未生成，不能删除
                this.addErrorMessage(entity
                        , ResManager.loadKDString("凭证未生成，删除失败。", "BizGlVoucherDeleteValidator_0",
                                "fi-ai-opplugin",
                                new Object[0]));
                continue;
            }
            // 记录可删除的凭证
            glIdList.add(glvoucherId);
            entityMap.put(glvoucherId, entity);
        }

        if (!glIdList.isEmpty()) {
            // 查询凭证状态
            Map<Long, String> map = getVoucherStatus(glIdList);
            // An explicit iterator lets rejected ids be removed while walking; removing through
            // the list itself would throw ConcurrentModificationException.
            Iterator<Long> iterator = glIdList.iterator();
            while (iterator.hasNext()) {
                Long glId = iterator.next();
                // Calling equalsIgnoreCase on the constant tolerates a null status for a voucher
                // absent from gl_voucher; such ids stay in the list and reach the delete call.
                if ("C".equalsIgnoreCase(map.get(glId))) {
                    // 凭证已审核，不能删除
                    this.addErrorMessage(entityMap.get(glId)
                            , ResManager.loadKDString("凭证已审核，删除失败。",
                                    "BizGlVoucherDeleteValidator_1", "fi-ai-opplugin",
                                    new Object[0]));
                    // 删除未通过校验的数据
                    iterator.remove();
                }
            }
        }
        // Checked again because the status filter may have removed every id.
        if (!glIdList.isEmpty()) {
            this.bizDeleteGlVoucher(glIdList, entityMap);
        }

    }

    /**
     * Runs the actual gl_voucher delete inside validation and passes isBizDeleteVoucher=true as an
     * option variable. On failure, each error or validation message's primary key is cast to Long
     * and used to find the record that linked that voucher.
     */
    private void bizDeleteGlVoucher(List<Long> glIdList, Map<Long, ExtendedDataEntity> entityMap) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isBizDeleteVoucher", "true");
        OperationResult result
                = OperationServiceHelper.executeOperate("delete", "gl_voucher", glIdList.toArray(),
                operateOption);
        if (!result.isSuccess()) {
            List<IOperateInfo> allInfo = result.getAllErrorOrValidateInfo();
            for (IOperateInfo info : allInfo) {
                Long glvoucherId = (Long) info.getPkValue();
                this.addErrorMessage(entityMap.get(glvoucherId), info.getMessage());
            }
        }
    }

    /**
     * Returns voucher id to billstatus. An empty id list skips the query and yields an empty map,
     * and ids not found in gl_voucher get no entry.
     */
    private Map<Long, String> getVoucherStatus(List<Long> ids) {
        Map<Long, String> map = new HashMap<>(this.dataEntities.length);
        if (!ids.isEmpty()) {
            QFilter fid = new QFilter("id", "in", ids);
            // 凭证id : 单据状态
            DataSet ds
                    = QueryServiceHelper.queryDataSet(BizGlVoucherDeleteValidator.class.getName(), "gl_voucher"
                    , "id,billstatus", new QFilter[]{fid}, null);
            // try-with-resources closes the DataSet even if reading a row throws.
            try (ds) {
                for (Row row : ds) {
                    map.put(row.getLong("id"), row.getString("billstatus"));
                }
            }
        }
        return map;
    }

    /**
     * Maps record id to linked voucher id through an IN clause on FID. The ids are copied into a
     * new list before being passed to appendIn.
     */
    private Map<Long, Long> getBizVoucherBill(List<Long> billIds) {
        // 单据id : 凭证id
        Map<Long, Long> map = new HashMap<>(billIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL);
        sqlBuilder.appendIn("FID", new ArrayList<>(billIds));
        DataSet qd = DB.queryDataSet(BizGlVoucherDeleteValidator.class.getName(), DBRoute.of("ai"),
                sqlBuilder);
        try (qd) {
            for (Row row : qd) {
                map.put(row.getLong("FID"), row.getLong("FGLVOUCHERID"));
            }
        }
        return map;
    }

    /**
     * Collects the id field of each entity in input order, keeping duplicates.
     */
    private List<Long> getBizVoucherId(ExtendedDataEntity[] dataEntities) {
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            ids.add(dynamicObject.getLong("id"));
        }
        return ids;
    }
}
