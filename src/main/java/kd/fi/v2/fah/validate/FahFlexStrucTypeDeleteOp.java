/*
 * Adds a check to the delete operation of flex structure type definitions. A definition cannot be
 * deleted while any fah_valueset_type row refers to it through struc.id. onPreparePropertys makes
 * sure the id field read by the validator is loaded.
 */
package kd.fi.v2.fah.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 值集扩展字段定义删除前校验
 */
public class FahFlexStrucTypeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FahFlexStrucTypeDeleteValidator());


    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds id to the loaded fields that the validator reads through entity.getValue.
        e.getFieldKeys().add("id");
    }

    public static class FahFlexStrucTypeDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] entities = getDataEntities();
            for (ExtendedDataEntity entity : entities) {
                // One query runs per entity. Only the single referencing value set number returned
                // by queryOne goes into the message, and a null result lets the delete proceed.
                Long id = (Long) entity.getValue("id");
                DynamicObject fahValueSetType = QueryServiceHelper.queryOne("fah_valueset_type", "number",
                        new QFilter[]{
                                new QFilter("struc.id", "=", id)
                        });
                if (fahValueSetType!=null) {
                    addErrorMessage(entity, String.format(ResManager.loadKDString("该值集扩展字段定义被外部数据值集【%1$s】引用，不允许删除。","FahFlexStrucTypeDeleteOp_1","fi-ai-opplugin",new Object[0]), fahValueSetType.getString("number")));
                }
            }
        }

    }
}
