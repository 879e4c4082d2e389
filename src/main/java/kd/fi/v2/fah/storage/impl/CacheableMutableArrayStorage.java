/*
 * Extends the array storage with a staging list: cache appends items to a list and counts them,
 * and flush later moves them into the array in one step. It either builds the array from the list
 * when none exists yet or makes one batchAdd call. cachedSize is kept beside the list, both are
 * reset by flush, and cachedSize alone decides whether flush and clearCache act. Deserialization
 * reuses this path by loading the data into the cache and flushing it.
 */
package kd.fi.v2.fah.storage.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.v2.fah.storage.ICacheableOpenDataStorage;

/**
 * 一个可以优化的存储器，可以先缓存一组数据，随后进行一次性的对外存储动作
 * 而不是对于每一个对象都需要从一开始就调用{@link #batchAdd(java.util.Collection)}
 *
 * @param <V>
 */
public class CacheableMutableArrayStorage<V> extends MutableArrayStorage<V> implements ICacheableOpenDataStorage<V> {

    protected transient List<V> cacheList;

    protected transient int cachedSize = 0;

    public CacheableMutableArrayStorage() {
        super();
    }

    public CacheableMutableArrayStorage(V[] values, Class<V> clazzType) {
        super(values, clazzType);
    }

    public CacheableMutableArrayStorage(int initialSize, Class<V> clazzType) {
        super(initialSize, clazzType);
    }

    @Override
    public String toString() {
        return "CacheableMutableArrayStorage{" +
            "cacheList=" + cacheList +
            ", cachedSize=" + cachedSize +
            ", values=" + Arrays.toString(values) +
            ", __current_store_pos=" + __current_store_pos +
            '}';
    }

    @JSONField(serialize = false)
    @JsonIgnore
    protected List<V> createCacheList() {
        return new LinkedList<>();
    }

    @Override
    public int cache(V value) {
        if (cacheList == null) {
            cacheList = createCacheList();
        }
        // Returns the cached count after adding, for example 3 for the third cached item, or -1 if
        // the list refuses the value.
        return cacheList.add(value) ? ++cachedSize : -1;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public int cachedSize() {
        return cachedSize;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public boolean flush() {
        if (cachedSize > 0) {
            if (null == values) {
                values = cacheListToArray();
                // With no array yet, the built array becomes the storage and the store position
                // moves to its end.
                __current_store_pos = cachedSize;
            } else {
                super.batchAdd(cacheList);
            }
            cachedSize = 0;
            cacheList = null;
            return true;
        }
        return false;
    }

    /**
     * When no item class is known, the class of the last non-null cached item is used, and an
     * exception is thrown when every item is null. The result has one slot per cached entry, with
     * null entries left as null slots at the same positions. An empty or absent list gives null.
     */
    protected V[] cacheListToArray() {
        if (cacheList != null && !cacheList.isEmpty()) {
            // 1.查询泛型
            Class<V> _itemClass = this.getItemClazzType();
            if (_itemClass == null) {
                V itemBuf;
                for (Iterator<V> it = cacheList.iterator(); it.hasNext(); ) {
                    if ((itemBuf = it.next()) == null) {
                        continue;
                    }
                    _itemClass = (Class<V>) itemBuf.getClass();
                }
            }

            if (_itemClass == null) {
                throw new IllegalArgumentException("Cannot found Valid Item Class Type");
            }

            if (null == super._clazzType) {
                super._clazzType = _itemClass;
            }

            // 2.数据填充
            V[] buffer = (V[]) Array.newInstance(_itemClass, cacheList.size());
            int i = 0;
            V itemBuf;
            for (Iterator<V> it = cacheList.iterator(); it.hasNext(); i++) {
                if ((itemBuf = it.next()) != null) {
                    buffer[i] = itemBuf;
                }
            }
            return buffer;
        }
        return null;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public boolean clearCache() {
        if (cachedSize > 0) {
            cacheList.clear();
            cachedSize = 0;
            return true;
        }
        return false;
    }

    @Override
    @JSONField(name = "data")
    public void setJsonSerializeV(Object values, Class clazzType, boolean caseSensitive) {
        // Loading clears the stored array and position first, so the flush below rebuilds storage
        // from the incoming items only.
        this._clazzType = clazzType;
        this.values = null;
        this.__current_store_pos = 0;

        if (IDataValueUtil.getObjectEnumType(values) > 0) {
            if (cacheList == null) {
                this.cacheList = createCacheList();
            }
            final int oldCacheLength = this.cacheList.size();
            IDataValueUtil.enumerateObject(values, (index, item) -> this.cacheList.add((V) item));
            // Counts only the items added by the enumeration, so items already waiting in the
            // cache stay counted.
            this.cachedSize += (this.cacheList.size() - oldCacheLength);
            this.flush();
        }

    }

    @JSONField(serialize = false)
    @JsonIgnore
    public List<V> getCacheList() {
        // Returns a read-only view, or an empty list when nothing is cached.
        return cacheList != null && !cacheList.isEmpty() ? Collections.unmodifiableList(cacheList) : Collections.EMPTY_LIST;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int getTotalRowCnt() {
        // Counts the stored elements plus the cached ones.
        return __current_store_pos + cachedSize;
    }
}
