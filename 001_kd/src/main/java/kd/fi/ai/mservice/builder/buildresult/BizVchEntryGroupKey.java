package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grouping key of business-voucher entry rows: rows with equal keys are folded into one row.
 * The key is the ordered list of its parts; two keys are equal when their parts are equal.
 */
public class BizVchEntryGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> parts = new ArrayList<>();

    public BizVchEntryGroupKey() {
    }

    public BizVchEntryGroupKey(Object... parts) {
        this.parts.addAll(Arrays.asList(parts));
    }

    /**
     * Appends one part to the key.
     */
    public BizVchEntryGroupKey add(Object part) {
        parts.add(part);
        return this;
    }

    public List<Object> getParts() {
        return parts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return parts.equals(((BizVchEntryGroupKey) obj).parts);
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
