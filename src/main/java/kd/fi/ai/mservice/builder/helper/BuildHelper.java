package kd.fi.ai.mservice.builder.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Small helpers shared by the build steps.
 */
public final class BuildHelper {

    private BuildHelper() {
    }

    /**
     * Adds the variables to the selected fields, keyed by variable; a variable already selected is
     * kept.
     */
    public static void AddVarsToFldList(Map<String, IVariableMode> selectedFields, List<IVariableMode> vars) {
        if (vars == null) {
            return;
        }
        for (IVariableMode var : vars) {
            // The first mode registered for a variable wins; a later mode with the same text
            // shares that selected field.
            selectedFields.putIfAbsent(var.getVar(), var);
        }
    }

    /**
     * Whether two amounts are equal by value (1.0 equals 1.00); null counts as zero.
     */
    public static boolean isEquals(BigDecimal left, BigDecimal right) {
        BigDecimal l = left == null ? BigDecimal.ZERO : left;
        BigDecimal r = right == null ? BigDecimal.ZERO : right;
        // compareTo ignores scale, unlike equals, which would treat 1.0 and 1.00 as different.
        return l.compareTo(r) == 0;
    }

    /**
     * The deeper of two entities of one bill: an entry wins over its header, a sub-entry over its
     * entry. When neither lies under the other the first is kept; a null entity counts for nothing.
     */
    public static EntityType ComparerEntity(EntityType first, EntityType second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Starts at second's parent, so passing the same entity twice returns first.
        for (EntityType parent = second.getParent(); parent != null; parent = parent.getParent()) {
            // A name match, ignoring case, also counts, so another instance of the same entity is
            // still recognised.
            if (parent == first || parent.getName().equalsIgnoreCase(first.getName())) {
                return second;
            }
        }
        return first;
    }
}
