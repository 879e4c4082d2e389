package kd.fi.ai.event;

import java.util.Objects;

/**
 * One row of external data: the record's primary key and the primary key of one of its entry
 * rows (null for the record as a whole).
 */
public class PkEntryPkPair {

    private final Object pk;

    private final Object entryPk;

    public PkEntryPkPair(Object pk, Object entryPk) {
        this.pk = pk;
        this.entryPk = entryPk;
    }

    public Object getPk() {
        return pk;
    }

    public Object getEntryPk() {
        return entryPk;
    }

    /**
     * Both keys take part, so a pair can be a set or map key. Objects.equals treats Long 5 and
     * Integer 5 as different. toString gives, for example, "100/null".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PkEntryPkPair)) {
            return false;
        }
        PkEntryPkPair other = (PkEntryPkPair) o;
        return Objects.equals(pk, other.pk) && Objects.equals(entryPk, other.entryPk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pk, entryPk);
    }

    @Override
    public String toString() {
        return pk + "/" + entryPk;
    }
}
