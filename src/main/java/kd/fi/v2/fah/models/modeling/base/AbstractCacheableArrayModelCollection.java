/*
 * Wraps a storage of type STORAGE inside a model that also carries id, number, name and
 * description, and forwards the storage operations to it. Adding, setting, caching, resetting,
 * iterating and getCollections create the storage on first use through the subclass factory
 * __createStorage. Read calls like size, get, isEmpty, flush and sort instead return 0, null, true
 * or false without creating it. After values are added, those that implement IHasParentHierarchy
 * get this collection set as their parent. Equality and hashing depend only on the stored
 * collection, not on the id or name.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.IDataStorage;
import kd.fi.v2.fah.models.modeling.IHasParentHierarchy;
import kd.fi.v2.fah.serializer.CustomJsonSerializer;
import kd.fi.v2.fah.storage.ICacheableOpenDataStorage;
import kd.fi.v2.fah.storage.IOpenDataStorage;
import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

/**
 * 基于可缓存集合的对象引用；
 *
 * @param <V>
 */
public abstract class AbstractCacheableArrayModelCollection<V, STORAGE extends CacheableMutableArrayStorage<V>> extends BasePropModelCfg
        implements ICacheableOpenDataStorage<V>, IOpenDataStorage<V> {
    /**
     * Serialized under the JSON key datas through CustomJsonSerializer in both directions; it
     * stays null until one of the lazy paths creates it, so every read checks for null first.
     */
    @JSONField(name = "datas", serializeUsing = CustomJsonSerializer.class, deserializeUsing = CustomJsonSerializer.class)
    protected STORAGE collections;

    protected AbstractCacheableArrayModelCollection() {
        super();
    }

    public AbstractCacheableArrayModelCollection(final Long id, final String number, final String name) {
        super(id, number, name);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String toString() {
        return "AbstractCacheableArrayModelCollection{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", collections=" + collections +
                '}';
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public Iterator<V> iterator() {
        if (collections == null) {
            collections = __createStorage();
        }
        return collections.iterator();
    }

    /**
     * No-argument factory used by the lazy paths to build an empty storage; subclasses choose its
     * concrete type and setup.
     */
    protected abstract STORAGE __createStorage();

    /**
     * Sized factory called only by reset, and only when no storage exists yet, with the requested
     * size and value class.
     */
    protected abstract STORAGE __createStorage(int newSize, Class valueClazz);

    /**
     * 存储值的预设数据类型，默认无
     *
     * @return
     */
    protected Class<V> getStoreValueClassType() {
        return null;
    }

    @Override
    public int cache(V value) {
        if (collections == null) {
            collections = __createStorage();
        }
        return collections.cache(value);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int cachedSize() {
        return ((collections == null) ? 0 : collections.cachedSize());
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean flush() {
        return (collections != null) ? collections.flush() : false;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean clearCache() {
        return (collections != null) ? collections.clearCache() : false;
    }

    /**
     * 处理父节点引用属性更新
     *
     * @param value
     * @return
     */
    protected V updateValueReference(V value, boolean asDelete) {
        // Only additions link the parent: when asDelete is true the value is returned untouched,
        // so a removed value keeps whatever parent it already had.
        if (!asDelete && value instanceof IHasParentHierarchy) {
            ((IHasParentHierarchy) value).setParent(this);
        }
        return value;
    }

    protected void batchUpdateValueReference(Iterator<V> value, boolean asDelete) {
        // A null iterator or a delete does nothing; otherwise the iterator is consumed and each
        // value implementing IHasParentHierarchy gets this collection as parent.
        if (!asDelete && value != null) {
            value.forEachRemaining(v -> {
                if (v instanceof IHasParentHierarchy) {
                    ((IHasParentHierarchy) v).setParent(this);
                }
            });
        }
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isEmpty() {
        return collections == null || collections.isEmpty();
    }

    @Override
    public V get(int index) {
        return collections != null ? collections.get(index) : null;
    }

    @Override
    public V set(int index, V value) {
        if (collections == null) {
            collections = __createStorage();
        }
        return updateValueReference(collections.set(index, value), false);
    }

    @Override
    public int addEx(V value) {
        // A null value is rejected with -1 before any storage is created, so adding null to a
        // fresh collection leaves collections null.
        if (value == null) {
            return -1;
        }
        if (collections == null) {
            collections = __createStorage();
        }
        int result = collections.addEx(value);
        // A negative result from the storage means nothing was added, so the parent link is set
        // only on success.
        if (result >= 0) {
            updateValueReference(value, false);
        }
        return result;
    }

    @Override
    public int batchAdd(Collection<V> newValues) {
        if (collections == null) {
            collections = __createStorage();
        }
        int result = collections.batchAdd(newValues);
        // On a non-negative result the parent link is applied by walking newValues again from its
        // start.
        if (result >= 0) {
            batchUpdateValueReference(newValues.iterator(), false);
        }
        return result;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public int size() {
        return collections != null ? collections.size() : 0;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public void clear() {
        if (collections != null) {
            collections.clear();
        }
    }

    @Override
    public void reset(int newSize, Class<V> valueClazz) {
        // With no storage yet the sized factory builds one directly; otherwise the existing
        // storage is resized through its own reset.
        if (collections == null) {
            collections = __createStorage(newSize, valueClazz);
        } else {
            collections.reset(newSize, valueClazz);
        }
    }

    @Override
    public List<V> batchRemoveByRange(int start, int end) {
        if (collections == null) {
            // Returns an immutable empty list rather than null when nothing was ever stored.
            return Collections.emptyList();
        }
        List<V> result = collections.batchRemoveByRange(start, end);
        // Removed values are passed with asDelete true, which leaves their parent references as
        // they were.
        if (result != null && !result.isEmpty()) {
            batchUpdateValueReference(result.iterator(), true);
        }
        return result;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public V[] getValues() {
        return collections != null ? collections.getValues() : null;
    }

    @Override
    public boolean sort(final int fromIndex, final int toIndex, final Comparator<V> comparator) {
        return collections != null ? collections.sort(fromIndex, toIndex, comparator) : false;
    }

    @Override
    public boolean sort(final Comparator<V> comparator) {
        return collections != null ? collections.sort(comparator) : false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public IDataStorage memberClone() {
        return (collections != null) ? collections.memberClone() : null;
    }

    public STORAGE getCollections() {
        if (collections == null) {
            collections = __createStorage();
        }
        return collections;
    }

    public void setCollections(final STORAGE collections) {
        // The given storage object is not kept: its values are appended into this collection's own
        // storage through batchAdd, which also links parents. A null or empty argument instead
        // clears the current storage if one exists.
        if (collections != null && !collections.isEmpty()) {
            batchAdd(Arrays.asList(collections.getValues()));
        } else if (this.collections != null) {
            this.collections.clear();
        }
    }

    protected String parseEntryParentNumber(final String entryLongNumber, final char pathSplitter) {
        // Cuts the long number at the last splitter: for "A|B|C" with '|' lastIndexOf gives 3 and
        // substring(0, 3) returns "A|B"; a number without any splitter yields null.
        int lastIndex = entryLongNumber.lastIndexOf(pathSplitter);
        return lastIndex >= 0 ? entryLongNumber.substring(0, lastIndex) : null;
    }

    protected String parseEntryParentNumber(final String entryLongNumber) {
        // Uses '|' as the default path splitter.
        return parseEntryParentNumber(entryLongNumber, '|');
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractCacheableArrayModelCollection<?, ?> that = (AbstractCacheableArrayModelCollection<?, ?>) o;
        // Only the stored collections take part; id, number, name and description are ignored,
        // matching hashCode below.
        return Objects.equals(collections, that.collections);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public int hashCode() {
        return Objects.hash(collections);
    }
}
