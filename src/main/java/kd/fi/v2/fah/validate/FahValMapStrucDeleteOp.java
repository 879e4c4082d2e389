/*
 * Guards and cascades the delete of mapping structure definitions. The validator at index 4 of the
 * default list is removed and replaced by a check that blocks deletion while any
 * fah_valmap_typenew record refers to the structure through struc.id. After the operation
 * transaction ends, FormConstant.FAH_FLEX_STRUC rows whose parentid is a deleted id are deleted
 * too.
 */
package kd.fi.v2.fah.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;

/**
 * 映射结构定义删除前校验
 */
public class FahValMapStrucDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        //移除默认校验器中的第5个
        validators.remove(4);
        e.getValidators().add(new FahValMapStrucDeleteValidator());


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
            // Ids must be Long to pass the cast; every deleted record's key is gathered for one
            // bulk delete of child rows.
            deleteIdSet.add((Long)deleteDate.getPkValue());
        }
        DeleteServiceHelper.delete(FormConstant.FAH_FLEX_STRUC,new QFilter[]{
                new QFilter("parentid", "in",deleteIdSet)});
    }

    public static class FahValMapStrucDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] entities = getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                Long id = (Long) entity.getValue("id");
                // Only the single referencing mapping number returned by queryOne is shown; a null
                // result means the structure may be deleted.
                DynamicObject fahValueSetType = QueryServiceHelper.queryOne("fah_valmap_typenew", "number",
                        new QFilter[]{
                                new QFilter("struc.id", "=", id)
                        });
                if (fahValueSetType!=null) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("该映射结构定义被业财数据映射【%1$s】引用，不允许删除。","FahValMapStrucDeleteOp_1","fi-ai-opplugin",new Object[0]), fahValueSetType.getString("number")));
                }
            }
        }
    }


}
