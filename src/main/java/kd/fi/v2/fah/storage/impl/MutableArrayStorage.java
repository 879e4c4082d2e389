/*
 * Keeps elements in a typed array that grows on demand, with values as the backing array,
 * __current_store_pos as the next slot to append to, and _clazzType as the element class used when
 * arrays are created. Appends go through set into ensureCapacity, which allocates or widens the
 * array; batchAdd first infers a common type with foundClassType. Removals build shorter arrays
 * and lower the counter. The JSON hooks read and write the array under the name "datas", and
 * setJsonSerializeV and foundMatchClassType rebuild it from either a single object or an
 * enumerable one. size() reports the array length, while isEmpty and addEx use the counter.
 */
package kd.fi.v2.fah.storage.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.bd.util.iterators.impl.ArrayIterator;
import kd.fi.v2.fah.serializer.ICustomJsonSerialize;
import kd.fi.v2.fah.storage.IOpenDataStorage;
import kd.fi.v2.fah.utils.ICommonDataValueUtil;

public class MutableArrayStorage<V> implements IOpenDataStorage<V> , ICustomJsonSerialize {

    /**
     * Can be null until first written, and can be longer than the filled count because
     * ensureCapacity grows it to the highest index written.
     */
    @JSONField(name = "datas")
    protected V[] values; //数值

    @JSONField(serialize = false)
    @JsonIgnore
    protected int __current_store_pos;//当前元素个数
    
    /**
     * Can be null; ensureCapacity needs it or its argument when values is null, and createArray
     * and reset use it as the component type.
     */
    protected Class<V> _clazzType;

    public MutableArrayStorage() {
        this.__current_store_pos = 0;
        _clazzType = null;
    }

    /**
     * Stores the given array reference itself and counts every slot as filled, null slots
     * included.
     */
    public MutableArrayStorage(V[] values, Class clazzType) {
        this.values = values;
        this.__current_store_pos = (values != null ? values.length : 0);
        this._clazzType = clazzType;
    }

    /**
     * Array.newInstance throws NegativeArraySizeException for a negative size; the counter starts
     * at 0, so the first addEx writes slot 0.
     */
    public MutableArrayStorage(int initialSize, Class<V> clazzType) {
        this._clazzType = clazzType;
        values = (V[]) Array.newInstance(clazzType, initialSize);
        this.__current_store_pos = 0;
    }

    public static MutableArrayStorage<Object> getObjectArrayStorage(int initialSize) {
        // Goes through the array constructor, so all initialSize slots count as filled. With
        // initialSize 4, the first addEx writes index 4 and grows the array to length 5.
        return new MutableArrayStorage<>(new Object[initialSize] , Object.class);
    }

    protected boolean validateIndex(int index) {
        // Checks the array bounds, not the filled count, so reading an unfilled slot gives null
        // rather than failing.
        return this.values != null && index >= 0 && index < values.length;
    }

    /**
     * Takes the class of the first non-null element and caches it in _clazzType; it returns null
     * when there is no type and no non-null element.
     */
    protected Class<V> getItemClazzType() {
        if (this._clazzType != null) {
            return this._clazzType;
        }
        if (this.values != null) {
            for (int i= 0; i < this.values.length ; i++) {
                if (this.values[i] != null) {
                    return this._clazzType = (Class<V>) values[i].getClass();
                }
            }
        }
        return null;
    }

    //确保可以容纳所需容量
    public boolean ensureCapacity(int requiredSize, Class<V> clazzType) {
        // Returns false only for a non-positive size, and never shrinks an existing array.
        if (requiredSize <= 0) {
            return false;
        }
        if (values == null) {
            if (_clazzType == null) {
                _clazzType = clazzType;
            }
            if (_clazzType == null) {
                throw new IllegalArgumentException("Unknown Class Type!");
            }
            values = (V[]) Array.newInstance(_clazzType, requiredSize);
        }else {
            if (requiredSize > values.length) {
                // When the incoming class differs from the array's runtime class, the copy is made
                // as Object[] so an element of another class fits. With a String[] of length 2,
                // set(3, anInteger) needs 4 slots; Integer[] differs from String[], so values
                // becomes an Object[] of length 4.
                if (clazzType != null
                        && !values.getClass().equals(
                                Array.newInstance(clazzType, 0).getClass())) {
                    values = (V[]) Arrays.copyOf(values, requiredSize, Object[].class);
                }else {
                    // With no class given, or a matching one, copyOf keeps the current runtime
                    // array type.
                    values = Arrays.copyOf(values, requiredSize);
                }
            }
        }
        return true;
    }

    @Override
    public V get(int index) {
        return validateIndex(index) ? values[index] : null;
    }

    @Override
    public V set(int index, V value) {
        // Grows to index + 1 slots using the value's class. A negative index makes the required
        // size 0 or less, so nothing is written and null comes back; the counter is left
        // unchanged.
        return ensureCapacity(index + 1, (value != null ? (Class<V>) value.getClass() : null)) ? (values[index] = value) : null;
    }

    @Override
    public int addEx(V value) {
        set(__current_store_pos , value);
        return __current_store_pos++;
    }

    /**
     * Records the nearest class that all non-null elements share, only when no type is set yet. A
     * type already set is kept even if it does not match.
     */
    protected Class<V> foundClassType(Collection<V> newValues){
        if (this._clazzType == null) {
            for (V val: newValues)
            {
                if (val != null) {
                    if (this._clazzType == null) {
                        this._clazzType = (Class<V>) val.getClass();
                    }
                    // Climbs the superclass chain until the value fits, ending at Object at worst;
                    // interfaces are not considered. Integer followed by Long gives Number.
                    while (!this._clazzType.isInstance(val)) {
                        this._clazzType = (Class<V>) this._clazzType.getSuperclass();
                    }
                }
            }
        }
        return this._clazzType;
    }

    @Override
    public int batchAdd(Collection<V> newValues) {
        if (newValues!= null && !newValues.isEmpty()) {
            // Copies in the collection's iteration order and returns the new counter; a null or
            // empty collection returns -1 and changes nothing.
            if (ensureCapacity(__current_store_pos + newValues.size() , foundClassType(newValues))) {
                for (V val : newValues)
                {
                    values[__current_store_pos++] = val;
                }
            }
            return __current_store_pos;
        }
        return -1;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public V[] getValues(){
        return values;
    }

    @SuppressWarnings("unchecked")
    public V[] getValues(V[] reserveColumnDatas, int reserveColumnPosition){
        if (values == null)
        {
            return null;
        }
        // Returns null when nothing is stored; otherwise the merge is done by
        // ICommonDataValueUtil.combineArray.
        return ICommonDataValueUtil.<V>combineArray(reserveColumnDatas, values, reserveColumnPosition);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public IOpenDataStorage memberClone() {
        // Copies the element references into an Object[]. Through the array constructor, the
        // clone's counter becomes the full array length, not this counter.
        Object[] newValues = new Object[values.length];
        System.arraycopy(values,0,newValues,0,values.length);
        return new MutableArrayStorage(newValues, _clazzType);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String toString() {
        return Arrays.toString(values);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int size() {
        // Counts every array slot, unfilled ones included.
        return (values != null ? values.length : 0);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isEmpty() {
        return __current_store_pos < 1;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public void clear() {
        if (values != null) {
            // Keeps the component type in a zero-length array; _clazzType is not touched.
            values = (V[]) Array.newInstance(values.getClass().getComponentType(), 0);
        }
           
        this.__current_store_pos = 0;
    }

    @Override
    public void reset(int newSize, Class<V> clazzType) {
        this._clazzType = clazzType;
        values = (V[]) Array.newInstance(clazzType, newSize);
        this.__current_store_pos = 0;
    }
    
    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public Iterator<V> iterator() {
        return new ArrayIterator(this.values);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int getCurrentStorePos() {
        return this.__current_store_pos;
    }

    @SuppressWarnings("unchecked")
    protected V[] createArray(int size)
    {
        // Array.newInstance throws NullPointerException if _clazzType is still null.
        return (V[]) Array.newInstance(_clazzType, size);
    }

    @SuppressWarnings("unchecked")
    @Override
    public V removeByIndex(int index) {
        V result = null;
        if (values != null && index >= 0 && index < values.length) {
            result = values[index];
            // copyOf keeps the runtime type and prefix; the second copy shifts the tail left. For
            // [a,b,c,d] and index 1, copyOf gives [a,b,c], then copying from 2 with length 2 into
            // position 1 gives [a,c,d].
            V[] newArray = Arrays.copyOf(values , values.length-1);
            if (newArray.length > 0) {
                if (index > 0) {
                    System.arraycopy(values, 0, newArray, 0, index);
                }
                System.arraycopy(values,index+1,newArray,index,(values.length-1-index));
            }
            values = newArray;
            __current_store_pos--;
        }
        return result;
    }

    @Override
    public List<V> batchRemoveByRange(int start, int end) {
        // An immutable empty list is returned when values is null, start is negative or start is
        // past the end.
        List<V> resultList = Collections.EMPTY_LIST;
        if (values != null && start >= 0) {
            int oldLength = values.length;
            if (start >= oldLength) {
                return resultList;
            }
            // end is inclusive. A removal reaching the last slot is capped at endPos == oldLength - 1.
            final int endPos = Math.min(end , oldLength - 1);
            // A one-slot array keeps its length: slot 0 is cleared and returned whatever end is.
            if (oldLength == 1) {
                resultList = Collections.singletonList(values[0]);
                values[0] = null;
                this.__current_store_pos = 0;
            }else {
                int removeLength = endPos - start + 1;
                // Removing everything still leaves an array of length 1, with that slot cleared.
                if (removeLength >= oldLength) {
                    // The list wraps the old array, which is then replaced, so it keeps the
                    // removed contents.
                    resultList = Arrays.asList(values);
                    values = Arrays.copyOf(values, 1);
                    values[0] = null;
                    this.__current_store_pos = 0;
                }else {
                    // copyOf only supplies an array of the right runtime type and length; the loop
                    // then overwrites it with the removed range.
                    V[] removed = Arrays.copyOf(values, removeLength);
                    for (int i=start,j= 0; i<= endPos ; i++ , j++)
                    {
                        removed[j] = values[i];
                    }
                    resultList = Arrays.asList(removed);
                    this.__current_store_pos -= removeLength;
                    if (endPos == oldLength - 1) {
                        // Removing through the last slot just truncates at start.
                        values = Arrays.copyOf(values , start);
                    }else {
                        // With length 5, start 1 and end 2: two items go, the new length is 3,
                        // slot 0 is kept, and the two items from index 3 move to position 1,
                        // giving [v0,v3,v4].
                        V[] newArray = Arrays.copyOf(values, oldLength - removeLength);
                        if (start > 0) {
                            System.arraycopy(values, 0, newArray, 0, start);
                        }
                        System.arraycopy(values,endPos+1,newArray,start, oldLength-1-endPos);
                        values = newArray;
                    }
                }
            }
        }
        return resultList;
    }

    @Override
    public boolean sort(Comparator<V> comparator) {
        if (values == null) {
            return false;
        }
        // Sorts every slot, so any unfilled null slot is passed to the comparator.
        Arrays.sort(values,comparator);
        return true;
    }

    @Override
    public boolean sort(int fromIndex, int toIndex, Comparator<V> comparator) {
        if (values == null) {
            return false;
        }
        // fromIndex is inclusive and toIndex exclusive, as in Arrays.sort, which throws for an
        // out-of-range bound.
        Arrays.sort(values,fromIndex , toIndex, comparator);
        return true;
    }

    @Override
    @JSONField(name = "datas")
    public Object getJsonSerializeV(){
        return values;
    }
    @JSONField(name = "datas")
    public void setValues(V[] values){
        // A null array leaves the counter as it was.
        this.values = values;
        if (values != null){
            this.__current_store_pos = values.length;
        }
    }

    @Override
    @JSONField(name = "datas")
    public void setJsonSerializeV(Object values,Class clazzType,boolean caseSensitive){
        // The type is recorded first, because both branches create their array from clazzType.
        this._clazzType = clazzType;
        if (values == null)
        {
            this.values = null;
            this.__current_store_pos = 0;
        }else
        {
            int i = 0;
            // A positive result from IDataValueUtil.getObjectEnumType selects the enumerating
            // branch; any other result stores values as the only element.
            if (IDataValueUtil.getObjectEnumType(values) > 0) {
                List<V> bufList = new LinkedList<>();
                IDataValueUtil.<V>enumerateObject(values, (index,item)->{
                    bufList.add(item);
                });
                this.values = bufList.toArray((V[]) Array.newInstance(clazzType, 0));
                this.__current_store_pos = this.values.length;

            }else {
                this.values = (V[]) Array.newInstance(clazzType, 1);
                this.values[0] = (V)values;
                this.__current_store_pos = 1;
            }
        }
    }


    public Class foundMatchClassType(Object v){
        // Null input clears the counter and type but leaves values in place.
        if (v == null)
        {
            this.__current_store_pos = 0;
            _clazzType = null;
        }else {
            if (IDataValueUtil.getObjectEnumType(v) > 0) {
                Set<Class> classTypes = new HashSet<>(4);
                int[] cnt = new int[]{0};
                IDataValueUtil.<V>enumerateObject(v, (index,item)->{
                    cnt[0]++;
                    if (item != null) {
                        classTypes.add(item.getClass());
                    }
                });
                // One distinct non-null class becomes the type; none or several fall back to
                // Object. For items 1 and "a", the type becomes Object and an Object[] of length 2
                // is built.
                if (classTypes.size() == 1) {
                    this._clazzType = (Class<V>) classTypes.iterator().next();
                }else {
                    try {
                        this._clazzType = (Class<V>) Object.class;
                    }catch (Exception ex){
                        throw new IllegalArgumentException("Current Storage Type Not Support Object Type, but found multiple class type!",ex);
                    }
                }
                // Sized from the first pass's count of all items, nulls included; the second pass
                // places each item at the index the enumerator reports.
                V[] newArray = (V[]) Array.newInstance(_clazzType, cnt[0]);
                IDataValueUtil.<V>enumerateObject(v, (index,item)->{
                    newArray[index] = item;
                });
                this.values = newArray;
            }else {
                this._clazzType = (Class<V>) v.getClass();
                this.values = (V[]) Array.newInstance(_clazzType, 1);
                this.values[0] = (V) v;
            }
            this.__current_store_pos = this.values.length;
        }
        return this._clazzType;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public Class getCustomSerializeClass() {
        return this._clazzType;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean needToSerialize() {
        // Nothing is serialized for a null or zero-length array.
        return this.values != null && this.values.length > 0;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public void setCustomSerializeClass(Class<V> _clazzType){
        this._clazzType = _clazzType;
    }
    

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MutableArrayStorage<?> that = (MutableArrayStorage<?>) o;
        // Requires the exact same class and compares the counter, the array elements one by one,
        // and the recorded type.
        return __current_store_pos == that.__current_store_pos &&
               Arrays.equals(values, that.values) &&
               Objects.equals(_clazzType, that._clazzType);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        int result = Objects.hash(__current_store_pos, _clazzType);
        result = 31 * result + Arrays.hashCode(values);
        return result;
    }
}
