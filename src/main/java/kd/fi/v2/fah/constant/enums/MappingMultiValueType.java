package kd.fi.v2.fah.constant.enums;

/**
 * Whether a mapping row holds one value or several values per input column; the value is what the
 * fhasmulvalue column stores.
 */
public enum MappingMultiValueType {

    /** 单值 */
    SINGLE("0"),
    /** 多值 */
    MULTI("1"),
    ;

    private final String value;

    MappingMultiValueType(String value) {
        this.value = value;
    }

    /**
     * Returns the stored text, "0" or "1", not the ordinal.
     */
    public String getValue() {
        return value;
    }
}
