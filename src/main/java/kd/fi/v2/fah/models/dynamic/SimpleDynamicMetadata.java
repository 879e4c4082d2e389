package kd.fi.v2.fah.models.dynamic;

/**
 * Base of the light dynamic types and properties used for bulk saving: a name and a set of
 * configuration flags.
 */
public abstract class SimpleDynamicMetadata {
    protected String name;

    /**
     * One bit per {@link BaseConfigFlag}, at the position of its ordinal.
     */
    protected int configFlags;

    protected SimpleDynamicMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean getConfigFlag(BaseConfigFlag flag) {
        return (configFlags & (1 << flag.ordinal())) != 0;
    }

    protected void setConfigFlag(BaseConfigFlag flag, boolean on) {
        if (on) {
            // Shifts of an int use only the low five bits of the count, so at most 32 flags fit; a
            // 33rd would reuse bit 0.
            configFlags |= 1 << flag.ordinal();
        } else {
            configFlags &= ~(1 << flag.ordinal());
        }
    }

    /**
     * Flags of a type or property.
     */
    public enum BaseConfigFlag {
        /**
         * A base data reference: the property holds the number and its reference id property the
         * id.
         */
        IsBaseData
    }
}
