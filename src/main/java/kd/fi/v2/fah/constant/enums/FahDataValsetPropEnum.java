/*
 * Describes the header properties of a value set: number, name, extension structure number and
 * description. Each has a property number, a multi-language label, a position string and a flag
 * that is true only for NUMBER. STRUCID's number is the dotted path "struc.number", not a plain
 * property name.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FahDataValsetPropEnum {
    NUMBER("number",new MultiLangEnumBridge( "编码", "FahDataValsetPropEnum_0", "fi-ai-common" ),"before",true),
    NAME("name",new MultiLangEnumBridge( "名称", "FahDataValsetPropEnum_1", "fi-ai-common" ),"before",false),
    STRUCID("struc.number",new MultiLangEnumBridge( "值集扩展字段.编码", "FahDataValsetPropEnum_2", "fi-ai-common" ),"before",false),
    DESCRIPTION("description",new MultiLangEnumBridge( "描述","FahDataValsetPropEnum_3", "fi-ai-common" ),"before",false);

    private String number;

    private MultiLangEnumBridge name;

    private String position;

    private Boolean flag;

    FahDataValsetPropEnum(String number,MultiLangEnumBridge name,String position, Boolean flag){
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
        return this.name.loadKDString();
    }
}
