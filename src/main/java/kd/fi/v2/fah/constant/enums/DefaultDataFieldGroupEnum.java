/*
 * Names the built-in field groups of a data model (system, head and entry), plus CUSTOM for any
 * other group. Each has a "$"-prefixed key and a one-character code, and all but CUSTOM have a
 * multi-language display name. The two lookups never return null, since any unmatched input falls
 * back to CUSTOM.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum DefaultDataFieldGroupEnum {

    SYSTEM("$SYSTEM", new MultiLangEnumBridge("系统字段", "DefaultDataFieldGroupEnum_0", "fi-ai-common"), '0'),
    HEAD("$HEAD", new MultiLangEnumBridge("数据头分组", "DefaultDataFieldGroupEnum_1", "fi-ai-common"), '1'),
    ENTRY("$ENTRY", new MultiLangEnumBridge("数据分录分组", "DefaultDataFieldGroupEnum_2", "fi-ai-common"), '2'),
    CUSTOM("$CUSTOM", null, '3');

    private String key;
    private MultiLangEnumBridge bridge;
    private char code;

    DefaultDataFieldGroupEnum(String key, MultiLangEnumBridge bridge, char code) {
        this.key = key;
        this.bridge = bridge;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return this.bridge.loadKDString();
    }

    public String getLocalValue() {
        return this.bridge.getDescription();
    }


    public char getCode(){
        return code;
    }

    /**
     * Matching is exact and case-sensitive, so null, "$head" and "$FOO" all give CUSTOM.
     */
    public static DefaultDataFieldGroupEnum getEnumByNumber(String key) {
        if (key == null) {
            return CUSTOM;
        }
        switch (key) {
            case "$SYSTEM":
                return SYSTEM;
            case "$HEAD":
                return HEAD;
            case "$ENTRY":
                return ENTRY;
            default:
                return CUSTOM;
        }
    }

    /**
     * Codes other than '0' to '2' give CUSTOM, so '3' and any stray character map to the same
     * constant.
     */
    public static DefaultDataFieldGroupEnum getEnumByCode(char code) {
        switch (code) {
            case '0':
                return SYSTEM;
            case '1':
                return HEAD;
            case '2':
                return ENTRY;
            default:
                return CUSTOM;
        }
    }
}
