package kd.fi.ai.mservice.builder.buildresult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grouping key of general-ledger voucher headers (org, book, period, voucher type, dates, merge fields, ...):
 * vouchers with equal keys are merged into one voucher.
 * The key is the ordered list of its parts; two keys are equal when their parts are equal.
 */
public class GLVoucherGroupKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Object> parts = new ArrayList<>();

    public GLVoucherGroupKey() {
    }

    public GLVoucherGroupKey(Object... parts) {
        this.parts.addAll(Arrays.asList(parts));
    }

    /**
     * Appends one part to the key.
     */
    public GLVoucherGroupKey add(Object part) {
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
        return parts.equals(((GLVoucherGroupKey) obj).parts);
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
