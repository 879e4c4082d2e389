/*
 * Pairs field-property keys such as maxLength or scale with localized labels. getName resolves the
 * label on each call, and getEnumByNumber reverses the mapping from key string to constant.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FieldPropEnum {

    MAXLENGTH("maxLength", new MultiLangEnumBridge("\u5b57\u6bb5\u957f\u5ea6", "FieldPropEnum_0", "fi-ai-common")),

    SCALE("scale", new MultiLangEnumBridge("\u5b57\u6bb5\u7cbe\u5ea6", "FieldPropEnum_1", "fi-ai-common")),

    DEFVALUE("defValue", new MultiLangEnumBridge("\u9ed8\u8ba4\u503c", "FieldPropEnum_2", "fi-ai-common")),
    /**
     * Shares both the default text and the resource key FieldPropEnum_2 with DEFVALUE, so both
     * show the same label while keeping distinct numbers.
     */
    DEFVALUEDESIGN("defValueDesign", new MultiLangEnumBridge("\u9ed8\u8ba4\u503c", "FieldPropEnum_2", "fi-ai-common")),

    DATEFORMAT("dateFormat", new MultiLangEnumBridge("\u65e5\u671f\u683c\u5f0f", "FieldPropEnum_3", "fi-ai-common")),

    DISPLAY("displayProp", new MultiLangEnumBridge("\u663e\u793a\u5c5e\u6027", "FieldPropEnum_4", "fi-ai-common")),

    FIELDDESCRIPTION("fieldDescription", new MultiLangEnumBridge("\u5b57\u6bb5\u63cf\u8ff0", "FieldPropEnum_5", "fi-ai-common"));

    private String number;
    private MultiLangEnumBridge bridge;

    FieldPropEnum(String number, MultiLangEnumBridge bridge) {
        this.bridge = bridge;
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Matching is exact and case-sensitive; for example "displayProp" returns DISPLAY and
     * "DisplayProp" returns null. A null number throws NullPointerException from the String
     * switch. Each constant has its own case, so a new constant needs a new case here.
     */
    public static FieldPropEnum getEnumByNumber(String number) {
        switch (number) {
            case "maxLength":
                return MAXLENGTH;
            case "scale":
                return SCALE;
            case "dateFormat":
                return DATEFORMAT;
            case "displayProp":
                return DISPLAY;
            case "defValue":
                return DEFVALUE;
            case "defValueDesign":
                return DEFVALUEDESIGN;
            case "fieldDescription":
                return FIELDDESCRIPTION;
            default:
                return null;
        }
    }
}
