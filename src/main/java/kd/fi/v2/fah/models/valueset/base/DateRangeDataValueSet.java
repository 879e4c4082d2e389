package kd.fi.v2.fah.models.valueset.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.BitSet;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * One parameter row of a mapping import: the parameter columns first, then fixed columns with row
 * data such as the effective and expiry dates.
 * <p>
 * Adding a value to a column that already holds one merges both into a collection made by the
 * merge collection supplier, which turns the row into a multi-valued row. Without a supplier, a
 * later value replaces the earlier one.
 */
public class DateRangeDataValueSet extends SimpleBaseValueSet<Object> {

    protected transient Supplier<Collection<Object>> valueMergeCollectionSupplier;

    /**
     * Columns whose collection was created here by merging; only these are extended in place, so
     * a collection handed in by a caller is never modified.
     */
    protected BitSet mergedColumns;

    public DateRangeDataValueSet(int columnCnt) {
        super(columnCnt, Object.class);
    }

    /**
     * With isAdd false the value replaces the column; with isAdd true it is merged with the value
     * already in the column (see the class comment). Returns the column index.
     */
    @Override
    public int setColumnValue(int colIdx, Object newValue, boolean isAdd) {
        Object oldValue;
        // An empty column takes the first added value as is; only a second add creates the merge
        // collection.
        if (!isAdd || valueMergeCollectionSupplier == null || (oldValue = _storageData.get(colIdx)) == null) {
            _storageData.set(colIdx, newValue);
            if (mergedColumns != null) {
                // Cleared so a collection a caller sets here later is not taken for a merged one
                // and extended in place.
                mergedColumns.clear(colIdx);
            }
            return colIdx;
        }
        Collection<Object> merged;
        if (mergedColumns != null && mergedColumns.get(colIdx)) {
            // The cast holds because the bit is only set for a collection taken from the supplier.
            merged = (Collection<Object>) oldValue;
        } else {
            merged = valueMergeCollectionSupplier.get();
            // A collection already in the column is copied element by element, so the caller's
            // collection stays unchanged.
            addMergeValue(merged, oldValue);
            _storageData.set(colIdx, merged);
            if (mergedColumns == null) {
                mergedColumns = new BitSet();
            }
            mergedColumns.set(colIdx);
        }
        // For example adding 1, 2 and then [3, 4] to an empty column, with a list supplier, leaves
        // one list [1, 2, 3, 4].
        addMergeValue(merged, newValue);
        return colIdx;
    }

    private static void addMergeValue(Collection<Object> merged, Object value) {
        if (value instanceof Collection) {
            merged.addAll((Collection<?>) value);
        } else {
            merged.add(value);
        }
    }

    @Override
    public int addColumnValue(int colIdx, Object newValue) {
        return setColumnValue(colIdx, newValue, true);
    }

    /**
     * A row is multi-valued when any column holds a collection.
     */
    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isHasMulValue() {
        // Without storage the row counts as single-valued.
        Object[] values = _storageData != null ? _storageData.getValues() : null;
        if (values == null) {
            return false;
        }
        for (Object value : values) {
            if (value instanceof Collection) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Supplier<Collection<Object>> getValueMergeCollectionSupplier() {
        return valueMergeCollectionSupplier;
    }

    @Override
    public void setValueMergeCollectionSupplier(Supplier<Collection<Object>> valueMergeCollectionSupplier) {
        this.valueMergeCollectionSupplier = valueMergeCollectionSupplier;
    }
}
