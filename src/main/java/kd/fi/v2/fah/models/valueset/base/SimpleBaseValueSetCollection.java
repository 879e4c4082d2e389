package kd.fi.v2.fah.models.valueset.base;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Supplier;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.valueset.IBaseSimpleValueSet;
import kd.fi.v2.fah.models.valueset.IGroupSimpleBaseValueSetCollection;
import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

/**
 * Value sets kept in data groups: one cacheable storage per group; value sets are cached first and
 * then written per group.
 * <p>
 * When a reserved column buffer is set, every value set cached here gets a reserve data supplier,
 * so its combined values carry the reserved columns, placed before the own values when
 * reserveColumnPosition is true and after them otherwise.
 *
 * @param <T> value set type
 */
public class SimpleBaseValueSetCollection<T extends IBaseSimpleValueSet> implements IGroupSimpleBaseValueSetCollection<T> {

    /**
     * One storage per data group, created by the constructors for every group index below
     * {@link #getTotalDataGroupCnt()}.
     */
    protected CacheableMutableArrayStorage<T>[] _storageDatas;

    protected int currentUsedDataGroupIndex;

    protected int columnCnt;

    /**
     * true puts the reserved columns before the own values of each value set, false after them.
     */
    protected boolean reserveColumnPosition;

    protected Object[] reserveColumnDataBuffer;

    /**
     * Runtime class of the first value set cached, used to type the arrays of groups that hold no
     * value set.
     */
    protected Class<T> valueClazzType;

    public SimpleBaseValueSetCollection() {
        this(0);
    }

    /**
     * Calls {@link #getTotalDataGroupCnt()} to size the storages, so an override must not depend on
     * fields set by a subclass constructor.
     */
    public SimpleBaseValueSetCollection(int columnCnt) {
        this.columnCnt = columnCnt;
        this.currentUsedDataGroupIndex = 0;
        // At least one group, so group 0 always exists even when getTotalDataGroupCnt returns 0 or
        // less.
        int grpCnt = Math.max(getTotalDataGroupCnt(), 1);
        this._storageDatas = (CacheableMutableArrayStorage<T>[]) new CacheableMutableArrayStorage[grpCnt];
        for (int i = 0; i < grpCnt; i++) {
            this._storageDatas[i] = new CacheableMutableArrayStorage<>();
        }
    }

    /**
     * @return the number of data groups, 1 by default
     */
    public int getTotalDataGroupCnt() {
        return 1;
    }

    public int getColumnCnt() {
        return columnCnt;
    }

    /**
     * Caches a value set in a data group; it can be read after {@link #flush(int)}.
     *
     * @return the number of cached value sets of the group
     */
    public int cache(int grpIdx, T value) {
        if (value != null) {
            if (valueClazzType == null) {
                // Taken once, from the first non-null value set of any group.
                valueClazzType = (Class<T>) value.getClass();
            }
            if (reserveColumnDataBuffer != null && reserveColumnDataBuffer.length > 0) {
                // Only value sets cached while the buffer is non-empty get a supplier; ones cached
                // before the buffer was set keep none.
                value.setReserveDataSupplier(createReserveDataSupplier());
            }
        }
        // An index at or beyond the number of groups throws ArrayIndexOutOfBoundsException; a null
        // value is passed on to the storage as well.
        return _storageDatas[grpIdx].cache(value);
    }

    /**
     * Reads the reserved columns when called, so later changes to the buffer are seen by value sets
     * cached earlier.
     */
    protected Supplier<PairTuple<Boolean, Object[]>> createReserveDataSupplier() {
        return () -> new PairTuple<>(reserveColumnPosition, reserveColumnDataBuffer);
    }

    /**
     * Writes the cached value sets of a group to its storage.
     *
     * @return true when values were written
     */
    public boolean flush(int grpIdx) {
        CacheableMutableArrayStorage<T> storage = _storageDatas[grpIdx];
        boolean result = storage.flush();
        // A group that never received a value set gets an empty array of the known type, so
        // getValues and row counts work on it too.
        if (storage.getValues() == null && valueClazzType != null) {
            storage.reset(0, valueClazzType);
        }
        return result;
    }

    /**
     * Writes the cached value sets of every group to their storages.
     *
     * @return true when any group wrote values
     */
    public boolean flush() {
        boolean result = false;
        for (int i = 0; i < _storageDatas.length; i++) {
            // |= rather than ||, so every group is flushed even after one has returned true.
            result |= flush(i);
        }
        return result;
    }

    /**
     * Returns the stored value sets of a group, not the ones still cached. An empty group gives an
     * empty array once a value set type is known, and null before that.
     */
    public T[] getValues(int grpIdx) {
        T[] values = _storageDatas[grpIdx].getValues();
        if (values == null && valueClazzType != null) {
            // A new empty array on each call.
            return (T[]) Array.newInstance(valueClazzType, 0);
        }
        return values;
    }

    public Iterator<T> iterator(int grpIdx) {
        CacheableMutableArrayStorage<T> storage = _storageDatas[grpIdx];
        // A group never flushed has no values array and gives an empty iterator here.
        return storage.getValues() != null ? storage.iterator() : Collections.emptyIterator();
    }

    /**
     * Walks the current data group.
     */
    @Override
    public Iterator<T> iterator() {
        return iterator(currentUsedDataGroupIndex);
    }

    /**
     * @return the value sets of the current data group
     */
    public T[] toArray() {
        return getValues(currentUsedDataGroupIndex);
    }

    @Override
    public int getCurrentUsedDataGroupIndex() {
        return currentUsedDataGroupIndex;
    }

    @Override
    public int moveToNextDataGroup() {
        // With three groups, calls from group 0 return 1, 2, then -1, and the index stays at 2;
        // there is no wrap-around.
        if (currentUsedDataGroupIndex + 1 < _storageDatas.length) {
            return ++currentUsedDataGroupIndex;
        }
        return -1;
    }
}
