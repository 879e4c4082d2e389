package kd.fi.v2.fah.validator.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import kd.fi.v2.fah.validator.IUpdatableRef;

/**
 * Master data references of one group (base data, assistant data or accounts) collected for a
 * batch validation: per data type, e.g. the base data entity or the assistant data group, the
 * registered keys with their referring objects. The rows of the master data query are matched
 * against the keys; subclasses tell which property of a row holds the key.
 * <p>
 * Registration runs in one thread. Rows of different data types may be processed in parallel, one
 * thread per data type.
 *
 * @param <DATA_TYPE>  type of the data type key
 * @param <DATA_KEY>   type of the master data key
 * @param <DATA_VALUE> type of the referenced value
 * @param <REF>        type of the referring objects
 */
public abstract class AbstractMasterDataValidateContext<DATA_TYPE, DATA_KEY, DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>> {

    /**
     * Row property of the master data pk, whose value the references take.
     */
    protected static final String Pk_Property = "id";

    protected final MasterDataGroupTypeEnum masterDataGrpType;

    /**
     * LinkedHashMap keeps data types and keys in registration order, so filters and messages
     * follow that order.
     */
    protected final Map<DATA_TYPE, Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>>> values = new LinkedHashMap<>();

    /**
     * Data types whose query filter was handed out; only their references are reported, so a data
     * type that was not queried yet does not count as not found.
     */
    protected final Set<Object> queriedDataTypes = ConcurrentHashMap.newKeySet();

    protected AbstractMasterDataValidateContext(MasterDataGroupTypeEnum masterDataGrpType) {
        // Fails fast, because the group type decides the group filter, the fallback lookup and the
        // messages.
        if (masterDataGrpType == null) {
            throw new IllegalArgumentException("Master Data Group Type cannot be null!");
        }
        this.masterDataGrpType = masterDataGrpType;
    }

    /**
     * Row property that holds the master data key, also used in the query filter.
     */
    protected abstract String getKeyProperty();

    /**
     * Row property that holds the assistant data group, also used in the query filter.
     */
    protected abstract String getDataTypeProperty();

    /**
     * Converts a row value of {@link #getKeyProperty()} to a key; null when there is none.
     */
    protected abstract DATA_KEY toDataKey(Object rowValue);

    /**
     * Converts a row value of {@link #getDataTypeProperty()} to a data type; null when there is
     * none.
     */
    protected abstract DATA_TYPE toDataType(Object rowValue);

    public MasterDataGroupTypeEnum getMasterDataGrpType() {
        return masterDataGrpType;
    }

    /**
     * Registers a key to validate. A key registered again keeps its first value and gets the
     * further referring object.
     *
     * @param dataType data type of the key, e.g. the base data entity
     * @param dataKey  master data key
     * @param value    value the referring object holds now
     * @param ref      referring object, may be null
     * @return the reference info of the key
     */
    @SuppressWarnings("unchecked")
    public BasePropReferenceInfo<DATA_VALUE, REF> registerValidateData(Object dataType, DATA_KEY dataKey, DATA_VALUE value, REF ref) {
        // The cast is unchecked, so a data type of another class is stored as given. A key that is
        // already registered keeps its first value, and that value is the oldValue handed to
        // updateReference.
        BasePropReferenceInfo<DATA_VALUE, REF> referenceInfo = values
                .computeIfAbsent((DATA_TYPE) dataType, k -> new LinkedHashMap<>())
                .computeIfAbsent(dataKey, k -> new BasePropReferenceInfo<>(value));
        referenceInfo.addReference(ref);
        return referenceInfo;
    }

    public Map<DATA_TYPE, Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>>> getValues() {
        return values;
    }

    /**
     * Filter of the master data query: the registered keys of the data type, or of all data types
     * when it is null. Assistant data is also filtered by its group. The data types covered are
     * marked as queried.
     */
    public QFilter[] getQueryFilter(DATA_TYPE dataType) {
        List<QFilter> filters = new ArrayList<>(2);
        List<Object> keys = new ArrayList<>();
        // Only assistant data gets the group filter; for the other groups the key filter alone is
        // used.
        boolean filterByGroup = masterDataGrpType == MasterDataGroupTypeEnum.Assist_Prop;
        if (dataType == null) {
            for (Map.Entry<DATA_TYPE, Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>>> en : values.entrySet()) {
                keys.addAll(en.getValue().keySet());
                queriedDataTypes.add(en.getKey());
            }
            if (filterByGroup) {
                // Copied into a list, so the filter holds the data types as they are now rather
                // than a live key set.
                filters.add(new QFilter(getDataTypeProperty(), "in", new ArrayList<>(values.keySet())));
            }
        } else {
            Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>> keyMap = values.get(dataType);
            if (keyMap != null) {
                keys.addAll(keyMap.keySet());
            }
            // Marked as queried even when no key is registered, in which case the key filter is an
            // empty "in" list.
            queriedDataTypes.add(dataType);
            if (filterByGroup) {
                filters.add(new QFilter(getDataTypeProperty(), "=", dataType));
            }
        }
        // Inserted at index 0, so the key filter always comes first, with or without the group
        // filter.
        filters.add(0, new QFilter(getKeyProperty(), "in", keys));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Matches one row of the master data query against the registered keys and counts the match.
     * An assistant data row whose data type is not registered in the given form is looked up by
     * its group in the form of this context.
     *
     * @param dataType      data type of the row
     * @param rowData       row with the key property and the pk ("id")
     * @param autoUpdateRef whether the referring objects take the pk of the row
     * @return true when the row matched a registered key
     */
    @SuppressWarnings("unchecked")
    public boolean processValidateResult(Object dataType, Map<String, Object> rowData, boolean autoUpdateRef) {
        if (rowData == null || rowData.isEmpty()) {
            return false;
        }
        Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>> keyMap = values.get(dataType);
        // For assistant data, the row's own group, converted by toDataType, picks the key map when
        // the given dataType has none.
        if (keyMap == null && masterDataGrpType == MasterDataGroupTypeEnum.Assist_Prop) {
            keyMap = values.get(toDataType(rowData.get(getDataTypeProperty())));
        }
        if (keyMap == null) {
            return false;
        }
        DATA_KEY dataKey = toDataKey(rowData.get(getKeyProperty()));
        // A row without a key, or with a key that is not registered, is not counted.
        BasePropReferenceInfo<DATA_VALUE, REF> referenceInfo = dataKey == null ? null : keyMap.get(dataKey);
        if (referenceInfo == null) {
            return false;
        }
        // The row's pk becomes the new value. A second row for the same key only raises the count,
        // which makes the key ambiguous.
        referenceInfo.update((DATA_VALUE) rowData.get(Pk_Property), autoUpdateRef);
        return true;
    }

    /**
     * Messages of the references of queried data types whose key was not matched exactly once,
     * as the referring objects word them.
     */
    public Collection<String> getRefPropReferenceInfoErrorMsgs() {
        List<String> errorMsgs = new LinkedList<>();
        for (Map.Entry<DATA_TYPE, Map<DATA_KEY, BasePropReferenceInfo<DATA_VALUE, REF>>> en : values.entrySet()) {
            // Data types never queried are skipped, even though their keys still have a count of
            // 0.
            if (!queriedDataTypes.contains(en.getKey())) {
                continue;
            }
            for (BasePropReferenceInfo<DATA_VALUE, REF> referenceInfo : en.getValue().values()) {
                // Both not found (0) and ambiguous (2 or more) are reported, once per referring
                // object. A key with no referring object gives no message.
                if (referenceInfo.getUpdatedCnt() == 1) {
                    continue;
                }
                for (REF ref : referenceInfo.getReferences()) {
                    String msg = ref.getUpdateErrorMsg(masterDataGrpType, en.getKey(), referenceInfo);
                    if (msg != null) {
                        errorMsgs.add(msg);
                    }
                }
            }
        }
        return errorMsgs;
    }

    public void clear() {
        values.clear();
        queriedDataTypes.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "masterDataGrpType=" + masterDataGrpType +
                ", dataTypes=" + values.keySet() +
                '}';
    }
}
