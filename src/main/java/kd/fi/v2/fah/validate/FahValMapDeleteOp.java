/*
 * Guards and cascades the delete of data mapping records. onAddValidators removes the validator at
 * index 4 of the default list and adds a check that fails any record whose id appears as text
 * inside a voucher template's XML. After the operation transaction ends, fah_flex_mapval rows
 * whose maptypeid matches a deleted id are deleted as well.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 业财数据映射删除前校验
 */
public class FahValMapDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        //移除默认校验器中的第5个
        validators.remove(4);
        e.getValidators().add(new FahValMapDeleteValidator());


    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        Set<Long> deleteIdSet=new HashSet<>(4);
        for(DynamicObject deleteDate: e.getDataEntities()){
            // Primary keys are cast to Long, so they must be Long values; the set gathers all
            // deleted keys for one bulk delete.
            deleteIdSet.add((Long)deleteDate.getPkValue());
        }
        DeleteServiceHelper.delete("fah_flex_mapval",new QFilter[]{
                new QFilter("maptypeid", "in",deleteIdSet)});
    }

    public static class FahValMapDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] entities = getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                DataSet dataSet=getVchtemplateQuote((Long)entity.getValue("id"));
                // Collects every matching template number so the message lists all of them, joined
                // by commas, e.g. T01,T02.
                List<String> message=new LinkedList<>();
                try {
                    while (dataSet.hasNext()){
                        Row row =dataSet.next();
                        message.add(row.getString("fnumber"));
                    }
                } finally {
                    // Closed in finally so the data set is released even if reading a row fails.
                    dataSet.close();
                }
                if (!message.isEmpty()) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("该业财数据映射被凭证模板【%1$s】引用，不允许删除。", "FahValMapDeleteOp_1", "fi-ai-opplugin", new Object[0]), String.join(",",message)));
                }
            }
        }

        /**
         * Matches the id as a substring of fxml through a bound parameter; for example, id 123
         * becomes the pattern %123%. The query runs on the route given by FAHCommonConstant.AI.
         */
        private DataSet getVchtemplateQuote(Long id) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fnumber from t_ai_vchtemplate where fxml like ?",new Object[]{
                    "%"+id+"%"
            });
            return DB.queryDataSet(FahValMapDeleteValidator.class.getName(), FAHCommonConstant.AI, sql);
        }
    }


}
