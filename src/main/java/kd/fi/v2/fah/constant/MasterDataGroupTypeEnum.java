package kd.fi.v2.fah.constant;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * Groups of master data whose references are validated in one batch. The codes are array indexes,
 * so they run from 0 to values().length - 1 in declaration order.
 */
public enum MasterDataGroupTypeEnum {

    /** 基础资料 */
    Base_Prop(0, null),
    /** 辅助资料 */
    Assist_Prop(1, "bos_assistantdata_detail"),
    /** 科目 */
    GL_Account(2, "bd_accountview"),
    /**
     * A new group must take the next code, values().length, so that every code stays a valid array
     * index.
     */
    ;

    private final int code;
    private final String defaultEntityName;

    MasterDataGroupTypeEnum(int code, String defaultEntityName) {
        this.code = code;
        this.defaultEntityName = defaultEntityName;
    }

    public int getCode() {
        return code;
    }

    /**
     * The entity the group's data is read from. Base data has no single entity, so it returns null;
     * the entity then comes from the field.
     */
    public String getDefaultEntityName() {
        return defaultEntityName;
    }

    /**
     * Maps a field data type to its master data group; types that reference no master data give
     * null.
     */
    public static MasterDataGroupTypeEnum convert(DataValueTypeEnum dataValueType) {
        // A null type gives null, the same as a type that references no master data.
        if (dataValueType == null) {
            return null;
        }
        switch (dataValueType) {
            case BaseProp:
                return Base_Prop;
            case AssistProp:
                return Assist_Prop;
            // No data type maps to GL_Account here; types other than BaseProp and AssistProp all
            // give null.
            default:
                return null;
        }
    }
}
