/*
 * Runs one validator on a field value and, when it returns a message, records that message with
 * the field config, row object and raw value in the current ext-data save context.
 */
package kd.fi.v2.fah.validator;

import kd.fi.v2.fah.context.ExtDataSaveCtxHelper;
import kd.fi.v2.fah.models.dynamic.SimpleDynamicObject;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;

/**
 * @Description: Simple filed value validator helper
 */
public class FieldValueValidateHelper {

    private static final String ALL_MUSTINP = "allmustinp";

    public static boolean validate(DataModelFieldCfg fieldCfg, AbValidator validator, Object fieldValue, SimpleDynamicObject sdo) {
        String msg = validator.validate(fieldValue);
        buildMsgInfo(fieldCfg, msg, sdo, fieldValue);
        // A null message means the value passed; any non-null text counts as a failure.
        return null == msg;
    }

    private static void buildMsgInfo(DataModelFieldCfg fieldCfg, String msg, SimpleDynamicObject sdo, Object fieldValue) {
        if (null == msg) {
            return;
        }
        ExtDataSaveCtxHelper.getExtDataSaveCtx().addErrorMsg(msg, fieldCfg, sdo, fieldValue);
    }

}
