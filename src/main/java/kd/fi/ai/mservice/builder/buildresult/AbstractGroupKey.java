package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grouping key of vouchers or entry rows: the ordered list of its parts. Two keys are equal when
 * they are of the same class and their parts are equal.
 *
 * @param <K> the key class, returned by {@link #add(Object)}
 */
public abstract class AbstractGroupKey<K extends AbstractGroupKey<K>> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mutable through add and getParts. A key changed after it is put in a hash map or set gets a
     * new hash code and is no longer found there.
     */
    private final List<Object> parts = new ArrayList<>();

    protected AbstractGroupKey(Object... parts) {
        this.parts.addAll(Arrays.asList(parts));
    }

    /**
     * Appends one part to the key.
     */
    @SuppressWarnings("unchecked")
    public K add(Object part) {
        parts.add(part);
        return (K) this;
    }

    public List<Object> getParts() {
        return parts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match rather than instanceof, so keys of two subclasses with equal parts,
        // say both [7, "A"], are never equal.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return parts.equals(((AbstractGroupKey<?>) obj).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return parts.toString();
    }
}
