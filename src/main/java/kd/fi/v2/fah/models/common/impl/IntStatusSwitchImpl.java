package kd.fi.v2.fah.models.common.impl;

import java.io.Serializable;

/**
 * A set of on/off switches kept as the bits of an int, bit indexes 0 to 31.
 * <p>
 * The raw value is the bean property "value", so the flags serialize as one number.
 */
public class IntStatusSwitchImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int value;

    public IntStatusSwitchImpl() {
    }

    /**
     * @param bitIdx bit index
     * @return whether the bit is set
     */
    public boolean isSwitchOn(int bitIdx) {
        checkBitIndex(bitIdx);
        return ((value >>> bitIdx) & 1) != 0;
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
            // Bit 31 is the sign bit, so setting it makes getValue negative.
            value |= (1 << bitIdx);
        } else {
            value &= ~(1 << bitIdx);
        }
    }

    private static void checkBitIndex(int bitIdx) {
        // Java int shifts use only the low five bits of the count, so without this check index 32
        // would act on bit 0.
        if (bitIdx < 0 || bitIdx >= Integer.SIZE) {
            throw new IllegalArgumentException("Switch bit index out of range: " + bitIdx);
        }
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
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
        return value == ((IntStatusSwitchImpl) o).value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        // No leading zeros: value 5 prints as 101, while a negative value prints all 32 digits.
        return Integer.toBinaryString(value);
    }
}
