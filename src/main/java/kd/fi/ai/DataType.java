package kd.fi.ai;

/**
 * Value types of an accounting dimension (bd_asstacttype.valuetype): the value is base data, an
 * assistant data item, free text, a number or a date.
 */
public enum DataType {

    BASEDATA("1"),

    ASSISTANT("2"),

    TEXT("3"),

    NUMERICAL("4"),

    DATE("5");

    /**
     * The stored code, e.g. "1" for BASEDATA. Compare against getValue(), not name(), which gives
     * the constant name.
     */
    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
