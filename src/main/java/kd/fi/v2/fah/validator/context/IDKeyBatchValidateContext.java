package kd.fi.v2.fah.validator.context;

import java.util.Map;

import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.validator.IUpdatableRef;

/**
 * Validation context that identifies master data by id: keys are matched on the row's pk, and
 * assistant data groups are given by their id.
 *
 * @param <DATA_VALUE> type of the referenced value
 * @param <REF>        type of the referring objects
 */
public class IDKeyBatchValidateContext<DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>>
        extends AbstractMasterDataValidateContext<Long, Long, DATA_VALUE, REF> {

    public IDKeyBatchValidateContext(MasterDataGroupTypeEnum masterDataGrpType) {
        super(masterDataGrpType);
    }

    @Override
    protected String getKeyProperty() {
        // The pk is both the key matched here and the value the references take.
        return Pk_Property;
    }

    @Override
    protected String getDataTypeProperty() {
        // The group is read as a reference; toId takes its id from the nested row.
        return "group";
    }

    @Override
    protected Long toDataKey(Object rowValue) {
        return toId(rowValue);
    }

    @Override
    protected Long toDataType(Object rowValue) {
        return toId(rowValue);
    }

    /**
     * A reference read as a nested row gives the id of that row.
     */
    private static Long toId(Object rowValue) {
        if (rowValue instanceof Map) {
            // For example, a group read as {id=1001, ...} gives 1001. A plain value is converted
            // directly.
            rowValue = ((Map<?, ?>) rowValue).get(Pk_Property);
        }
        return ObjectConverterFactory.getLong(rowValue);
    }
}
