/*
 * Defines the system fields of an external data model. Each has a field number, a multi-language
 * label, a value type, an optional referenced entity, a must-input flag, a must-input formula and
 * a show flag. Values are read only through the getters; nothing here looks a field up by its
 * number.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public enum ExtDataModelSystemFieldEnum {

    /**
     * After the label, the arguments run: type, referenced entity, must-input flag, must-input
     * formula, show flag. ORG is the only field that names an entity (bos_org), and PAGING is the
     * only one with the show flag off.
     */
    NUMBER("number", new MultiLangEnumBridge( "外部数据编码", "ExtDataModelSystemFieldEnum_0", "fi-ai-common" ), DataValueTypeEnum.BillNo,null,true,null,true),
    ORG("org", new MultiLangEnumBridge( "组织", "ExtDataModelSystemFieldEnum_1", "fi-ai-common" ), DataValueTypeEnum.BaseProp, FAHCommonConstant.BOS_ORG,true,null,true),
    SOURCE_SYSTEM("sourcesys", new MultiLangEnumBridge( "来源系统", "ExtDataModelSystemFieldEnum_2", "fi-ai-common" ), DataValueTypeEnum.String,null,false,null,true),
    DESCRIPTION("description", new MultiLangEnumBridge( "描述", "ExtDataModelSystemFieldEnum_3", "fi-ai-common" ), DataValueTypeEnum.String,null,false,null,true),
    PAGING("paging", new MultiLangEnumBridge( "是否分页", "ExtDataModelSystemFieldEnum_4", "fi-ai-common" ), DataValueTypeEnum.Bool,null,true,null,false),
    SAVE_DEFAULT("savedefault", new MultiLangEnumBridge( "保存校验失败数据", "ExtDataModelSystemFieldEnum_5", "fi-ai-common" ), DataValueTypeEnum.Bool,null,true,null,true);

    private String number;

    private MultiLangEnumBridge bridge;

    private DataValueTypeEnum type;

    private String dynumber;

    private boolean ismustinput;

    private String mustinputformula;

    private boolean isshow;

    ExtDataModelSystemFieldEnum(String number, MultiLangEnumBridge bridge, DataValueTypeEnum type,String dynumber,boolean ismustinput,String mustinputformula,boolean isshow){
        this.number = number;
        this.bridge = bridge;
        this.type = type;
        this.dynumber = dynumber;
        this.ismustinput = ismustinput;
        this.mustinputformula = mustinputformula;
        this.isshow = isshow;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public DataValueTypeEnum getType() {
        return type;
    }

    /**
     * Null for every field except ORG, which gives bos_org.
     */
    public String getDynumber() {
        return dynumber;
    }

    public boolean isMustinput() {
        return ismustinput;
    }

    /**
     * The formula argument is null in every constant, so this returns null for all fields.
     */
    public String getMustinputformula() {
        return mustinputformula;
    }

    public boolean isShow() {
        return isshow;
    }
}
