package kd.fi.v2.fah.models.common.impl;

import java.io.Serializable;

/**
 * A set of on/off switches kept as the bits of a long, bit indexes 0 to 63.
 * <p>
 * The raw value is the bean property "value", so the flags serialize as one number.
 */
public class LongStatusSwitchImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long value;

    public LongStatusSwitchImpl() {
    }

    /**
     * @param bitIdx bit index
     * @return whether the bit is set
     */
    public boolean isSwitchOn(int bitIdx) {
        checkBitIndex(bitIdx);
        return ((value >>> bitIdx) & 1L) != 0;
    }

    /**
     * Sets or clears one bit.
     *
     * @param bitIdx bit index
     * @param on     true sets the bit, false clears it
     */
    public void setSwitch(int bitIdx, boolean on) {
        checkBitIndex(bitIdx);
        if (on) {
            // The 1L matters: an int 1 shifted by 32 or more would wrap onto a low bit. Bit 63
            // sets the sign.
            value |= (1L << bitIdx);
        } else {
            value &= ~(1L << bitIdx);
        }
    }

    private static void checkBitIndex(int bitIdx) {
        // Java long shifts use only the low six bits of the count, so without this check index 64
        // would act on bit 0.
        if (bitIdx < 0 || bitIdx >= Long.SIZE) {
            throw new IllegalArgumentException("Switch bit index out of range: " + bitIdx);
        }
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return value == ((LongStatusSwitchImpl) o).value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        // No leading zeros: value 5 prints as 101.
        return Long.toBinaryString(value);
    }
}
