package kd.fi.v2.fah.models.valueset;

/**
 * Value sets kept in data groups: {@link #iterator()} walks the current group and
 * {@link #moveToNextDataGroup()} moves on to the next one.
 *
 * @param <T> value set type
 */
public interface IGroupSimpleBaseValueSetCollection<T> extends Iterable<T> {

    /**
     * @return index of the current data group
     */
    int getCurrentUsedDataGroupIndex();

    /**
     * Moves on to the next data group.
     *
     * @return the new group index; a negative number when there is no further group, in which case
     *         the current group stays
     */
    int moveToNextDataGroup();
}
