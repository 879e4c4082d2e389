/*
 * Stores one row of column values of type V in a MutableArrayStorage and reads and writes them by
 * column index. getCombineValues can put values from an optional reserve supplier together with
 * the stored row through ICommonDataValueUtil.combineArray. The hash code is computed from the
 * stored values the first time it is asked for and then reused. The no-argument constructor leaves
 * the storage null until set_storageData is called. Only isEmpty handles that null case.
 */
package kd.fi.v2.fah.models.valueset.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.models.valueset.IBaseSimpleWritableValueSet;
import kd.fi.v2.fah.storage.impl.MutableArrayStorage;
import kd.fi.v2.fah.utils.FastHashHelper;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;

/**
 * 内置最简单的BaseValueSet的实现，底层会使用MutableArrayStorage的实现
 */
public class SimpleBaseValueSet<V> implements IBaseSimpleWritableValueSet<V> {
    /**
     * Null until getHashCode first computes it or setHashCode assigns it. Being transient, it is
     * left out of Java serialization.
     */
    protected transient Long hashCode;
    /**
     * Supplies reserved values. The Boolean key of the pair is passed unchanged as the third
     * argument of combineArray.
     */
    protected transient Supplier<PairTuple<Boolean, V[]>> reserveDataSupplier;
    /**
     * Column slots are fixed by the colCount given to the constructor.
     */
    protected MutableArrayStorage<V> _storageData;

    public SimpleBaseValueSet() {
    }

    public SimpleBaseValueSet(int colCount, Class<V> clazzType) {
        this();

        _storageData = new MutableArrayStorage<>(colCount, clazzType);
    }

    @Override
    public String toString() {
        return "SimpleBaseValueSet{" +
                "hashCode=" + hashCode +
                ", reserveDataSupplier=" + reserveDataSupplier +
                ", _storageData=" + _storageData +
                '}';
    }

    @Override
    public int setColumnValue(int colIdx, V newValue, boolean addOrUpdate) {
        _storageData.set(colIdx, newValue);
        return colIdx;
    }

    @Override
    public int addColumnValue(int colIdx, V newValue) {
        _storageData.set(colIdx, newValue);
        return colIdx;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isEmpty() {
        // Storage that was never assigned counts as empty instead of throwing.
        return _storageData == null || _storageData.isEmpty();
    }

    @Override
    public V get(int colIndex) {
        return _storageData.get(colIndex);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public V[] getValues() {
        return _storageData.getValues();
    }

    @Override
    public V[] getCombineValues() {
        // 当前有效ValueSet上，没有预留名额的情况，则直接返回当前数据
        if (reserveDataSupplier != null) {
            // The supplier is called again on every call, so the reserve can change between calls.
            // A null pair would throw on getValue.
            PairTuple<Boolean, V[]> reserve = reserveDataSupplier.get();

            V[] reserveData;
            // The reserve is used only when its array is non-null and has at least one element.
            // Otherwise the plain stored values are returned.
            if (reserve.getValue() != null && (reserveData = reserve.getValue()) != null && reserveData.length > 0) {

                return ICommonDataValueUtil.combineArray(
                        reserveData,
                        getValues(),
                        reserve.getKey()
                );
            }
        }

        return getValues();
    }

    @Override
    public void setReserveDataSupplier(Supplier<PairTuple<Boolean, V[]>> reserveDataSupplier) {
        this.reserveDataSupplier = reserveDataSupplier;
    }

    @Override
    public Supplier<PairTuple<Boolean, V[]>> getReserveDataSupplier() {
        return reserveDataSupplier;
    }

    @Override
    public void _updateStorageValues(V[] newValues, boolean skipColumnCntCheck) {
        // A null array clears the storage instead of replacing it.
        if (newValues == null) {
            _storageData.clear();
        } else {
            // For example, storage of size 3 given a 4-element array throws unless
            // skipColumnCntCheck is true.
            if (!skipColumnCntCheck &&
                    _storageData.size() != newValues.length) {
                throw new IllegalArgumentException(String.format("New Data Column Count[%d] is not equal to required Column Count[%d]!",
                        newValues.length, _storageData.size()));
            }

            _storageData.setValues(newValues);
        }
    }

    @Override
    public Iterator<V> getValueIterator() {
        return _storageData.iterator();
    }

    @Override
    public void forEach(BiFunction<Integer, V, Boolean> valueConsumer) {
        if (valueConsumer == null) {
            return;
        }

        // Indexes follow the storage's iteration order starting at 0. The consumer's Boolean
        // result is not checked, so every value is visited.
        int colIdx = 0;

        for (V v : _storageData) {
            valueConsumer.apply(colIdx++, v);
        }
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public long getHashCode() {
        if (hashCode == null) {
            // The first call hashes the current values, and later calls return this cached number.
            hashCode = FastHashHelper.getHashCode(_storageData.getValues());
        }

        return hashCode;
    }

    public void setHashCode(Long hashCode) {
        this.hashCode = hashCode;
    }

    public MutableArrayStorage<V> get_storageData() {
        return _storageData;
    }

    public void set_storageData(MutableArrayStorage<V> _storageData) {
        this._storageData = _storageData;
    }
}
