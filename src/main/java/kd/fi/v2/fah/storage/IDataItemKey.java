package kd.fi.v2.fah.storage;

/**
 * An item of a keyed storage; the item supplies its own key.
 *
 * @param <K> key type
 */
public interface IDataItemKey<K> {

    /**
     * @return the key of the item; an item with a null key cannot be stored by key
     */
    K getItemKey();
}
