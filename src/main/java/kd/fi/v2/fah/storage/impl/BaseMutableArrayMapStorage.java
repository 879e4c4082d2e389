/*
 * Binds the keyed array storage to items that report their own key: getItemKey asks each item for
 * it, so every item type used here supplies the key under which the map files it.
 */
package kd.fi.v2.fah.storage.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.v2.fah.storage.IDataItemKey;

public class BaseMutableArrayMapStorage<K, V extends IDataItemKey<K>> extends AbstractMutableArrayMapStorage<K, V> {

    public BaseMutableArrayMapStorage() {
    }

    public BaseMutableArrayMapStorage(V[] values, Class clazzType, boolean caseSensitive) {
        super(values, clazzType, caseSensitive);
    }

    public BaseMutableArrayMapStorage(int initialSize, Class<V> clazzType, boolean caseInsensitive) {
        super(initialSize, clazzType, caseInsensitive);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    protected K getItemKey(V item) {
        return item.getItemKey();
    }
}
