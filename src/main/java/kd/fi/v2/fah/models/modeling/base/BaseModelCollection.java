/*
 * Keyed model collection whose values carry their own key through IDataItemKey, backed by a
 * BaseMutableArrayMapStorage that holds both the values and a key-to-index map. Key lookups, index
 * queries and updates forward to that storage and return null, -1, 0 or false while it has not
 * been created.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.collections.IKeyedCollectionBase;
import kd.fi.v2.fah.storage.IDataItemKey;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 基于可缓存集合的对象引用；
 *
 * @param <V>
 */
public class BaseModelCollection<K, V extends IDataItemKey<K>>
        extends AbstractCacheableArrayModelCollection<V, BaseMutableArrayMapStorage<K, V>>
        implements IKeyedCollectionBase<K, V> {
    public BaseModelCollection() {
        super();
    }

    public BaseModelCollection(final Long id, final String number, final String name) {
        super(id, number, name);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String toString() {
        return "BaseModelCollection{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", collections=" + collections +
                '}';
    }

    @Override
    protected BaseMutableArrayMapStorage<K, V> __createStorage() {
        return new BaseMutableArrayMapStorage<K, V>();
    }

    @Override
    protected BaseMutableArrayMapStorage<K, V> __createStorage(int newSize, Class valueClazz) {
        return new BaseMutableArrayMapStorage<K, V>(newSize, valueClazz, true);
    }

    public int update(final V value, final boolean autoAdd) {
        // Unlike addEx, update does not create the storage, so on a fresh collection it returns -1
        // even with autoAdd true; the parent link is set only on a non-negative result.
        int result = collections != null ? collections.update(value, autoAdd) : -1;
        if (result >= 0) {
            updateValueReference(value, false);
        }
        return result;
    }

    public boolean containsKey(final K k) {
        return collections != null && collections.containsKey(k);
    }

    @Override
    public V get(K k) {
        return collections != null ? collections.get(k) : null;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public int getIndexSize() {
        return collections != null ? collections.getIndexSize() : 0;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Iterator<Map.Entry<K, V>> getMapEntryIterator() {
        // Returns null, not an empty iterator, when no storage exists, so callers must check
        // before iterating.
        return collections != null ? collections.getMapEntryIterator() : null;
    }

    /**
     * 从指定位置起重建key->index映射索引关系；
     *
     * @param startPos
     */
    protected void rebuildIndex(final int startPos) {
        if (collections != null) {
            collections.rebuildIndex(startPos);
        }
    }

    public int getIndex(final K key) {
        return collections != null ? collections.getIndex(key) : -1;
    }

    public V removeEx(final K key) {
        // Resolves the key to its index first and then removes by that index; an unknown key or a
        // missing storage passes -1 to removeByIndex.
        return removeByIndex(getIndex(key));
    }
}
