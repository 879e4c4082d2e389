package kd.fi.v2.fah.constant.enums;

/**
 * Side of a value mapping row: output (target) or input (source). The codes are array indexes and
 * equal the ordinals, so values() lists OUTPUT first.
 */
public enum MappingValueType {

    /** 映射目标值行 */
    OUTPUT(0),
    /** 映射源值行 */
    INPUT(1),
    ;

    private final int code;

    MappingValueType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The code as text, which is what the fmapvaluetype column stores.
     */
    public String getValue() {
        // OUTPUT gives "0" and INPUT gives "1".
        return String.valueOf(code);
    }

    /**
     * Returns null for an unknown code.
     */
    public static MappingValueType parseFromCode(int code) {
        for (MappingValueType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // A code other than 0 or 1 gives null rather than an exception, so callers must check for
        // null.
        return null;
    }
}
