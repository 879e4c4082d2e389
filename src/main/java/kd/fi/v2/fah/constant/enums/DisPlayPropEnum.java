/*
 * Lists the display choices: name, number, and number plus name. Each is keyed by a property
 * string, "number,name" for the combined one, and carries a multi-language label. The three
 * lookups turn a key or a label back into a choice and fall back to NAME when nothing matches.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum DisPlayPropEnum {
    NAME("name",new MultiLangEnumBridge( "显示名称", "DisPlayPropEnum_0", "fi-ai-common" )),
    NUMBER("number",new MultiLangEnumBridge( "显示编码", "DisPlayPropEnum_1", "fi-ai-common" )),
    NUMBERANDNAME("number,name",new MultiLangEnumBridge( "显示编码+名称", "DisPlayPropEnum_2", "fi-ai-common" ));

    private String number;

    private MultiLangEnumBridge bridge;

    public String getNumber(){
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    DisPlayPropEnum(String number,MultiLangEnumBridge bridge){
        this.bridge = bridge;
        this.number = number;
    }

    /**
     * Switching on a null string throws NullPointerException; any other unknown number falls back
     * to NAME.
     */
    public static DisPlayPropEnum getEnumByNumber(String number) {
        switch (number) {
            case "name":
                return NAME;
            case "number":
                return NUMBER;
            case "number,name":
                return NUMBERANDNAME;
            default:
                return NAME;
        }
    }

    /**
     * Same mapping as getEnumByNumber but returns the label, so an unknown number gives NAME's
     * label.
     */
    public static String getNameByNumber(String number){
        switch (number) {
            case "name":
                return NAME.bridge.loadKDString();
            case "number":
                return NUMBER.bridge.loadKDString();
            case "number,name":
                return NUMBERANDNAME.bridge.loadKDString();
            default:
                return NAME.bridge.loadKDString();
        }
    }

    /**
     * Compares against the labels as loadKDString returns them at call time; no match gives NAME,
     * and a null name throws NullPointerException.
     */
    public static DisPlayPropEnum getEnumByName(String name) {
        if(name.equals(NAME.getName())){
            return NAME;
        }else if(name.equals(NUMBER.getName())){
            return NUMBER;
        }else if(name.equals(NUMBERANDNAME.getName())) {
            return NUMBERANDNAME;
        }else {
            return NAME;
        }
    }

}
