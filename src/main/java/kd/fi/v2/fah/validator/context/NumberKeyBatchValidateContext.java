package kd.fi.v2.fah.validator.context;

import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.validator.IUpdatableRef;

/**
 * Validation context that identifies master data by number: keys are matched on the row's
 * number, and assistant data groups are given by their number.
 *
 * @param <DATA_VALUE> type of the referenced value
 * @param <REF>        type of the referring objects
 */
public class NumberKeyBatchValidateContext<DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>>
        extends AbstractMasterDataValidateContext<String, String, DATA_VALUE, REF> {

    public NumberKeyBatchValidateContext(MasterDataGroupTypeEnum masterDataGrpType) {
        super(masterDataGrpType);
    }

    @Override
    protected String getKeyProperty() {
        return "number";
    }

    @Override
    protected String getDataTypeProperty() {
        // The group's number is read through the reference, so group keys are numbers as strings.
        return "group.number";
    }

    @Override
    protected String toDataKey(Object rowValue) {
        // String.valueOf lets a numeric row value such as 1001 match the registered key "1001".
        return rowValue == null ? null : String.valueOf(rowValue);
    }

    @Override
    protected String toDataType(Object rowValue) {
        return rowValue == null ? null : String.valueOf(rowValue);
    }
}
