/*
 * Enumerates entry-level value-mapping properties, each with a property number, a localized
 * display name, a position string, a flag, a backing column name and an optional localized
 * comment. Display text is resolved through MultiLangEnumBridge.loadKDString on every getter call.
 * getEnumByNumber maps a property number straight to its column name rather than to a constant.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FahValMapEntryPropEnum {

    /**
     * Constructor arguments run number, name, position, flag, field, comment, which differs from
     * the field declaration order; OWNORG passes a null comment.
     */
    OWNORG("ownorg", new MultiLangEnumBridge("\u9002\u7528\u7ec4\u7ec7", "FahValMapEntryPropEnum_0", "fi-ai-common"), "before", false, "fownorgid", null),
    EFFECTDATE("effectdate", new MultiLangEnumBridge("\u5f00\u59cb\u65e5\u671f", "FahValMapEntryPropEnum_1", "fi-ai-common"), "before", false, "feffectdate",
            new MultiLangEnumBridge("\u65e5\u671f\u683c\u5f0f\uff1ayyyy-MM-dd", "FahValMapEntryPropEnum_2", "fi-ai-common")),
    EFFICACYDATE("expiredate", new MultiLangEnumBridge("\u7ed3\u675f\u65e5\u671f", "FahValMapEntryPropEnum_3", "fi-ai-common"), "before", false, "fexpiredate",
            new MultiLangEnumBridge("\u65e5\u671f\u683c\u5f0f\uff1ayyyy-MM-dd", "FahValMapEntryPropEnum_2", "fi-ai-common"));

    private String number;
    private MultiLangEnumBridge name;
    private String position;
    private String field;
    private Boolean flag;
    private MultiLangEnumBridge comment;

    FahValMapEntryPropEnum(String number, MultiLangEnumBridge name, String position, Boolean flag, String field, MultiLangEnumBridge comment) {
        this.number = number;
        this.flag = flag;
        this.position = position;
        this.name = name;
        this.field = field;
        this.comment = comment;
    }

    public String getNumber() {
        return number;
    }

    public String getPosition() {
        return position;
    }

    public Boolean getFlag() {
        return flag;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getField() {
        return field;
    }

    /**
     * The null check is needed because OWNORG is built without a comment bridge.
     */
    public String getComment() {
        return null == comment ? null : comment.loadKDString();
    }

    /**
     * Returns the column string, not a constant; for example "expiredate" yields "fexpiredate"
     * from EFFICACYDATE, and an unknown number yields null. number must be non-null, since a
     * switch on a null String throws NullPointerException.
     */
    public static String getEnumByNumber(String number) {
        switch (number) {
            case "effectdate":
                return EFFECTDATE.getField();
            case "expiredate":
                return EFFICACYDATE.getField();
            case "ownorg":
                return OWNORG.getField();
            default:
                return null;
        }
    }
}
