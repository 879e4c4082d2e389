/*
 * Concrete model collection backed by a plain CacheableMutableArrayStorage, supplying the two
 * storage factories the base class calls lazily.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.v2.fah.storage.impl.CacheableMutableArrayStorage;

public class BaseArrayModelCollection<V>
        extends AbstractCacheableArrayModelCollection<V, CacheableMutableArrayStorage<V>> {
    public BaseArrayModelCollection() {
        super();
    }

    public BaseArrayModelCollection(final Long id, final String number, final String name) {
        super(id, number, name);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String toString() {
        return "BaseArrayModelCollection{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", collections=" + collections +
                '}';
    }

    @Override
    protected CacheableMutableArrayStorage<V> __createStorage() {
        // The no-argument factory applies getStoreValueClassType as the storage's custom serialize
        // class when a subclass returns one; with the default null nothing is set.
        CacheableMutableArrayStorage<V> storage = new CacheableMutableArrayStorage<>();
        Class<V> vClass = getStoreValueClassType();
        if (vClass != null) {
            storage.setCustomSerializeClass(vClass);
        }
        return storage;
    }

    @Override
    protected CacheableMutableArrayStorage<V> __createStorage(int newSize, Class valueClazz) {
        // The sized factory, reached only through reset, builds the storage from the given size
        // and class and does not apply getStoreValueClassType.
        return new CacheableMutableArrayStorage<>(newSize, valueClazz);
    }
}
