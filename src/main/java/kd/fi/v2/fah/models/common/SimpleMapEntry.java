package kd.fi.v2.fah.models.common;

import java.util.Map;
import java.util.Objects;

/**
 * A reusable Map.Entry: {@link #reset(Object, Object)} replaces key and value together, so
 * iterating
 * many items needs no new entry per item.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SimpleMapEntry<K, V> implements Map.Entry<K, V> {

    protected K key;

    protected V value;

    public SimpleMapEntry() {
    }

    /**
     * Replaces key and value.
     *
     * @return this entry
     */
    public Map.Entry<K, V> reset(K key, V value) {
        // A caller that keeps the returned entry sees it change on the next reset. Copy the key
        // and value if they must last.
        this.key = key;
        this.value = value;
        return this;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V value) {
        V oldValue = this.value;
        this.value = value;
        return oldValue;
    }

    /**
     * Follows the Map.Entry contract, so it compares equal to any entry with equal key and value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
        return Objects.equals(key, that.getKey()) && Objects.equals(value, that.getValue());
    }

    @Override
    public int hashCode() {
        // This is the Map.Entry hash formula, so it matches other entries with equal key and
        // value. Null parts hash as 0.
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
