package kd.fi.ai.enums;

/**
 * What a pre-event rule requires of the preceding external data before the following data may
 * generate vouchers (the "prestatus" of a pre-event rule and of an event block).
 */
public enum EventPreStatusEnum {

    /** 生成外部数据: a matching preceding record exists. */
    EVENT("1"),
    /** 生成凭证: a matching preceding record exists and has generated its voucher. */
    VOUCHER("2"),
    ;

    /**
     * Persisted in the prestatus fields, so existing rows depend on these strings staying
     * unchanged.
     */
    private final String value;

    EventPreStatusEnum(String value) {
        this.value = value;
    }

    /**
     * The value stored in the prestatus fields.
     */
    public String getValue() {
        return value;
    }
}
