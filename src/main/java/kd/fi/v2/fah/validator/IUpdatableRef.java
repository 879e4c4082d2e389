package kd.fi.v2.fah.validator;

import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.validator.context.BasePropReferenceInfo;

/**
 * An object that refers to master data and can take the value of the master data found in a
 * batch validation, e.g. a field whose default value refers to base data.
 *
 * @param <V> type of the referenced value
 */
public interface IUpdatableRef<V> {

    /**
     * Replaces the referenced value.
     *
     * @return true when the reference holds the new value
     */
    boolean updateReference(V oldValue, V newValue);

    /**
     * Message for a reference that was not matched exactly once.
     *
     * @param masterDataGrpType group of the master data
     * @param dataTypeKey       data type of the master data, e.g. the base data entity
     * @param referenceInfo     the registered reference with its match count
     * @return the message, null when there is nothing to report
     */
    String getUpdateErrorMsg(MasterDataGroupTypeEnum masterDataGrpType, Object dataTypeKey,
                             BasePropReferenceInfo<V, ?> referenceInfo);
}
