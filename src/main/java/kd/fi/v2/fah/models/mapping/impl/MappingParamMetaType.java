package kd.fi.v2.fah.models.mapping.impl;

import kd.fi.v2.fah.constant.enums.MappingValueType;

/**
 * Group of mapping parameter meta data: input parameters, output results or both.
 * <p>
 * The input and output codes follow {@link MappingValueType} and the field usage type of flex
 * fields; -1, the code flex field groups use for "every group", stands for both.
 */
public enum MappingParamMetaType {

    Input_Params(MappingValueType.INPUT.getCode()),
    Output_Params(MappingValueType.OUTPUT.getCode()),
    All_Params(-1);

    /**
     * Matched by parseType, so the codes of the three constants must differ for a lookup to be
     * unambiguous.
     */
    private final int code;

    MappingParamMetaType(int code) {
        this.code = code;
    }

    /**
     * @param flexGrpCode field group code
     * @return the group, null for an unknown code
     */
    public static MappingParamMetaType parseType(int flexGrpCode) {
        // Returns the first constant whose code matches; an unknown code falls through to null.
        for (MappingParamMetaType type : values()) {
            if (type.code == flexGrpCode) {
                return type;
            }
        }
        return null;
    }
}
