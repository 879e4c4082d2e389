/*
 * Defines the kinds of background task, each pairing a fixed integer code with a localized display
 * name held in a MultiLangEnumBridge; getCode and getStringValue expose the code, and getName
 * resolves the name through the bridge.
 */
package kd.fi.v2.fah.constant.enums.task;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum BackgroundTaskTypeEnum {
    /** 外部数据模型迁出 */
    Ext_DataModel_Migration_Export(0, new MultiLangEnumBridge("外部数据模型迁出", "BackgroundTaskTypeEnum_0", "fi-ai-common")),
    /** 外部数据模型迁入 */
    Ext_DataModel_Migration_Import(1, new MultiLangEnumBridge("外部数据模型迁入", "BackgroundTaskTypeEnum_1", "fi-ai-common")),
    /** 通用映射：批量插入临时表 */
    Common_Mapping_Insert_Temp_Combo_Records(2, new MultiLangEnumBridge("通用映射：批量插入临时表", "BackgroundTaskTypeEnum_2", "fi-ai-common")),
    /** 通用映射：清理临时表 */
    Common_Mapping_Temp_Table_Clean(3, new MultiLangEnumBridge("通用映射：清理临时表", "BackgroundTaskTypeEnum_3", "fi-ai-common")),
    ;

    int code;//后台任务类型
    private MultiLangEnumBridge name;//后台任务类型名称

    private BackgroundTaskTypeEnum(int taskType, MultiLangEnumBridge taskName) {
        code = taskType;
        name = taskName;
    }

    public int getCode() {
        return code;
    }

    public String getStringValue()
    {
        // Returns the code as decimal text, for example Common_Mapping_Temp_Table_Clean gives "3".
        return String.valueOf(code);
    }

    public String getName() {
        return name.getDescription();
    }
}
