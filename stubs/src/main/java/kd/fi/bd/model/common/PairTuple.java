// Stand-in for another application's code: a mutable pair.
package kd.fi.bd.model.common;

public class PairTuple<K, V> {
    private K key;
    private V value;

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}
