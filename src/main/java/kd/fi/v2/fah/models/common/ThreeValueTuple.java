package kd.fi.v2.fah.models.common;

import java.util.Objects;

/**
 * Three values compared together, usable as a map key; any value may be null.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 * @param <C> type of the third value
 */
public class ThreeValueTuple<A, B, C> {

    protected final A first;

    protected final B second;

    protected final C third;

    public ThreeValueTuple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass, not instanceof: a subclass instance never equals a plain tuple holding the
        // same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ThreeValueTuple<?, ?, ?> that = (ThreeValueTuple<?, ?, ?>) o;
        return Objects.equals(first, that.first)
                && Objects.equals(second, that.second)
                && Objects.equals(third, that.third);
    }

    @Override
    public int hashCode() {
        // Matches equals: the same three values give the same hash, nulls included.
        return Objects.hash(first, second, third);
    }
}
