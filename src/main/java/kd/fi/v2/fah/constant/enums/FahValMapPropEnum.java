/*
 * Describes header properties of a value map, each with a property number, a localized name, a
 * position and a flag. All four use position "before", and only NUMBER sets the flag to true.
 * STRUCID's number is the dotted path "struc.number" rather than a single key.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FahValMapPropEnum {

    NUMBER("number", new MultiLangEnumBridge("\u7f16\u7801", "FahValMapPropEnum_0", "fi-ai-common"), "before", true),
    NAME("name", new MultiLangEnumBridge("\u540d\u79f0", "FahValMapPropEnum_1", "fi-ai-common"), "before", false),
    STRUCID("struc.number", new MultiLangEnumBridge("\u6620\u5c04\u7ed3\u6784\u7c7b\u578b.\u7f16\u7801", "FahValMapPropEnum_2", "fi-ai-common"), "before", false),
    DESCRIPTION("description", new MultiLangEnumBridge("\u63cf\u8ff0", "FahValMapPropEnum_3", "fi-ai-common"), "before", false);

    private String number;
    private MultiLangEnumBridge name;
    private String position;
    private Boolean flag;

    /**
     * The flag is a boxed Boolean, so getFlag returns the wrapper object that was passed in here.
     */
    FahValMapPropEnum(String number, MultiLangEnumBridge name, String position, Boolean flag) {
        this.number = number;
        this.flag = flag;
        this.position = position;
        this.name = name;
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
}
