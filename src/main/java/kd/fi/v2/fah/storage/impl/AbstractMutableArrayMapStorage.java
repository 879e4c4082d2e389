/*
 * Keeps elements in the parent's growable array plus a key-to-slot map, so items can be reached by
 * index or by the key a subclass's getItemKey derives from each item. Writes reuse a known key's
 * slot or append at __current_store_pos. Removals, sorts, cache flushes and deserialization each
 * call __rebuildIndex from the first slot that may have changed, because the map only mirrors the
 * array. The map is created lazily, and its keys ignore letter case when caseSensitive is false.
 */
package kd.fi.v2.fah.storage.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.collections.IKeyedCollectionBase;
import kd.fi.bd.util.iterators.impl.ArrayIterator;
import kd.fi.v2.fah.models.common.SimpleMapEntry;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 能够像Map一样随机存取的存储器
 * 数据缓存在内部数组中，键到数组位置的映射保存在索引表里
 * 如果新增时元素超过已分配的容量，则会引起数组扩容（也可以在初始化时指定合适的初始化容量）
 * 数组索引能力的功能，由专门的数组存储器 {@link MutableArrayStorage} 提供
 *
 * @param <K>
 * @param <V>
 */
public abstract class AbstractMutableArrayMapStorage<K, V> extends CacheableMutableArrayStorage<V>
        implements IKeyedCollectionBase<K, V>, Serializable {

    /**
     * Chooses the map type in createIndexMap; changing it later does not convert a map that
     * already exists.
     */
    protected boolean caseSensitive;

    @JSONField(serialize = false)
    @JsonIgnore
    protected Map<K, Integer> indexMap;

    protected AbstractMutableArrayMapStorage() {
        super();
        this.caseSensitive = true;
    }

    public AbstractMutableArrayMapStorage(V[] values, Class clazzType) {
        this(values, clazzType, true);
    }

    /**
     * The index is built from slot 0, so every non-null item of the given array can be found by
     * key at once.
     */
    public AbstractMutableArrayMapStorage(V[] values, Class clazzType, boolean caseSensitive) {
        super(values, clazzType);
        this.caseSensitive = caseSensitive;
        __rebuildIndex(0);
    }

    public AbstractMutableArrayMapStorage(int initialSize, Class<V> clazzType, boolean caseSensitive) {
        super(initialSize, clazzType);
        this.caseSensitive = caseSensitive;
        this.indexMap = createIndexMap();
    }

    @Override
    public String toString() {
        return "AbstractMutableArrayMapStorage{" +
            "caseInsensitive=" + caseSensitive +
            ", indexMap=" + indexMap +
            ", values=" + Arrays.toString(values) +
            ", __current_store_pos=" + __current_store_pos +
            '}';
    }

    private Map<K, Integer> createIndexMap() {
        // When case-insensitive, keys that differ only in letter case resolve to one entry, so
        // adding such a key overwrites the earlier item.
        return caseSensitive ? new HashMap<>(4) : (Map) new CaseInsensitiveMap<>(4);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int getIndexSize() {
        return indexMap != null ? indexMap.size() : 0;
    }

    protected int put(K key, V element) {

        int valIndex;
        if (this.indexMap == null) {
            this.indexMap = createIndexMap();
        }

        // computeIfAbsent returns the key's known slot, or registers and returns the next free
        // one. With __current_store_pos at 3, a known key at 1 gives 1 and overwrites in place. A
        // new key gives 3, is written through the parent's set and moves the position to 4.
        if ((valIndex = this.indexMap.computeIfAbsent(key, k -> __current_store_pos)) < __current_store_pos) {
            // 如果是覆盖的元素，则不擅自递增store pos
            set(valIndex, element);
        } else {
            super.set(valIndex, element);
            __current_store_pos++;
        }
        return valIndex;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    protected abstract K getItemKey(V item);

    /**
     * put writes brand-new tail slots through the parent's set, so they bypass this validateIndex
     * check.
     */
    @Override
    public V set(int index, V value) {
        if (!validateIndex(index)) {
            throw new IndexOutOfBoundsException(String.format("Index=%s, Value=%s", index, value));
        }
        return super.set(index, value);
    }

    @Override
    public int addEx(V value) {
        K key = getItemKey(value);
        return key != null ? put(key, value) : -1;
    }

    /**
     * Returns the overwritten slot, or put's slot when the key is new and autoAdd is true. It
     * returns -1 when the key is null, or when the key is new and autoAdd is false.
     */
    public int update(V value, boolean autoAdd) {
        K key = getItemKey(value);

        if (key == null) {
            return -1;
        }

        int valIndex = -1;

        if (this.indexMap == null) {
            if (autoAdd) {
                return put(key, value);
            }
        } else if ((valIndex = this.indexMap.getOrDefault(key, -1)) == -1) {
            if (autoAdd) {
                return put(key, value);
            }
        } else {
            this.set(valIndex, value);
        }
        return valIndex;
    }

    @Override
    public int batchAdd(Collection<V> newValues) {

        if (newValues == null || newValues.isEmpty()) {
            return -1;
        }

        // Buffers items with unseen keys in first-seen order; a later item with the same new key
        // replaces the buffered value but keeps its place, so the last one wins.
        LinkedHashMap<K, Object[]> newAddBuf = new LinkedHashMap<>(newValues.size());

        K itemKey;
        int index;

        if (this.indexMap == null) {
            this.indexMap = createIndexMap();
        }

        for (V val : newValues) {

            if ((itemKey = getItemKey(val)) == null) {
                continue;
            }
            // The element class is taken from the first keyed item when none is known and is
            // passed on to ensureCapacity.
            if (this._clazzType == null) {
                this._clazzType = (Class<V>) val.getClass();
            }
            if ((index = this.indexMap.getOrDefault(itemKey, -1)) >= 0) { // 如果是已存在的键，直接更新
                super.set(index, val);
            } else {  // 如果是新增的键，则添加到缓冲区
                newAddBuf.put(itemKey, new Object[]{itemKey, val});
            }
        }

        // New keys are appended only after capacity is ensured. With the position at 2 and input
        // [b known at 0, a, a2 also keyed a], b overwrites slot 0, a2 lands in slot 2, and 3 is
        // returned: the used count, not an index.
        if (ensureCapacity(__current_store_pos + newAddBuf.size(), this._clazzType)) { // 扩容成功，将新增的值添加进去
            for (Object[] buf : newAddBuf.values()) {
                this.indexMap.put((K) buf[0], __current_store_pos);
                this.values[__current_store_pos++] = (V) buf[1];
            }
        }
        return __current_store_pos;
    }

    /**
     * After the parent removes the element, its key is dropped and slots are re-recorded from
     * index onward, so the map matches the array from that point.
     */
    @Override
    public V removeByIndex(int index) {
        V result = super.removeByIndex(index);
        if (result != null) {
            this.indexMap.remove(getItemKey(result));
            __rebuildIndex(index);
        }
        return result;
    }

    public V removeEx(K key) {
        return removeByIndex(this.getIndex(key));
    }

    /**
     * Does the same upkeep as removeByIndex for a range: every removed item's key leaves the map,
     * then the index is rebuilt from start.
     */
    @Override
    public List<V> batchRemoveByRange(int start, int end) {
        List<V> result = super.batchRemoveByRange(start, end);
        if (result != null && !result.isEmpty()) {
            for (V item : result) {
                this.indexMap.remove(getItemKey(item));
            }
            __rebuildIndex(start);
        }
        return result;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public void clear() {
        super.clear();
        if (indexMap != null) {
            indexMap.clear();
        }
    }

    /**
     * Unlike the parent's flush, this one sends cached items through this class's batchAdd, so
     * items with keys already stored overwrite their slots. The rebuild from the old store
     * position then records the keys of the appended or newly built part.
     */
    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean flush() {

        int startReIndexPos = __current_store_pos;

        if (cachedSize > 0) {

            if (null == values) {
                values = cacheListToArray();
                __current_store_pos = cachedSize;
            } else {
                batchAdd(cacheList);
            }
            __rebuildIndex(startReIndexPos);
            cachedSize = 0;
            cacheList = null;
            return true;
        }
        return false;
    }

    /**
     * Re-records the key of every non-null slot from startPos to the array's end, including slots
     * past __current_store_pos. It never deletes keys, so callers remove stale ones first. It does
     * nothing without an array or when startPos lies outside it.
     */
    private void __rebuildIndex(int startPos) {

        if (values == null || startPos < 0 || startPos >= values.length) {
            return;
        }

        if (indexMap == null) {
            indexMap = createIndexMap();
        }

        Object buf;
        for (int i = startPos; i < values.length; i++) {
            if ((buf = values[i]) != null) {
                indexMap.put(getItemKey((V) buf), i);
            }
        }
    }

    public void rebuildIndex(int startPos) {
        __rebuildIndex(startPos);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Iterator<Map.Entry<K, V>> getMapEntryIterator() {
        // Each call to next returns the same entry object reset to new contents, so callers that
        // keep an entry must copy it.
        return new Iterator<Map.Entry<K, V>>() {

            // Iterates the raw array, including any unused trailing slots, which yield a null key.
            final ArrayIterator<V> srcIt = new ArrayIterator<>(values);

            final SimpleMapEntry<K, V> entryBuf = new SimpleMapEntry<>();

            @Override
            public boolean hasNext() {
                return srcIt.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                V buf = srcIt.next();
                return entryBuf.reset(buf != null ? getItemKey(buf) : null, buf);
            }
        };
    }

    @Override
    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Map<K, Integer> getIndexMap() {
        return indexMap;
    }

    public void setIndexMap(Map<K, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    public boolean containsKey(K key) {
        return indexMap != null && indexMap.containsKey(key);
    }

    @Override
    public V get(K key) {
        if (indexMap == null) {
            return null;
        }
        return super.get(indexMap.getOrDefault(key, -1));
    }

    public int getIndex(K key) {
        return indexMap == null ? -1 : indexMap.getOrDefault(key, -1);
    }

    /**
     * Sorting moves items between slots, so after a successful sort the map is rebuilt from 0, or
     * from fromIndex for the range sort below.
     */
    @Override
    public boolean sort(Comparator comparator) {
        if (super.sort(comparator)) {
            __rebuildIndex(0);
            return true;
        }
        return false;
    }

    @Override
    public boolean sort(int fromIndex, int toIndex, Comparator comparator) {
        if (super.sort(fromIndex, toIndex, comparator)) {
            __rebuildIndex(fromIndex);
            return true;
        }
        return false;
    }

    @Override
    @JSONField(name = "data")
    public void setJsonSerializeV(Object values, Class clazzType, boolean caseSensitive) {
        // Set before super, so the index rebuilt by its flush follows the new case setting.
        this.caseSensitive = caseSensitive;
        // A fresh map discards the keys of the previous contents before the parent reloads the
        // data.
        this.indexMap = createIndexMap();
        super.setJsonSerializeV(values, clazzType, caseSensitive);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean rebuildAfterDeSerialize() {
        __rebuildIndex(0);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AbstractMutableArrayMapStorage<?, ?> that = (AbstractMutableArrayMapStorage<?, ?>) o;
        return caseSensitive == that.caseSensitive &&
            Objects.equals(indexMap, that.indexMap);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), caseSensitive, indexMap);
    }
}
