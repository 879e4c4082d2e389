// Stand-in for the host platform: a collection whose items are also found by key.
package kd.bos.dataentity.collections;

public interface IKeyedCollectionBase<TKey, TItem> {
    TItem get(TKey key);
}
