package kd.fi.v2.fah.models.valueset;

/**
 * Value sets sharing one meta data.
 *
 * @param <T> value set type
 */
public interface IBaseValueSetCollection<T> extends Iterable<T> {

    /**
     * @return the shared meta data, may be null
     */
    IValueSetMeta getMeta();

    /**
     * @return the value sets
     */
    T[] toArray();
}
