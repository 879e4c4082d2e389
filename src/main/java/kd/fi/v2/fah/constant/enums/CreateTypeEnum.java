/*
 * Marks a record as system-preset or custom-added. Each constant has a fixed number string equal
 * to its name, and getName loads the display text from the fi-ai-common resource through the
 * bridge on each call.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum CreateTypeEnum {

    SYSTEM("SYSTEM", new MultiLangEnumBridge("系统预置", "CreateTypeEnum_0", "fi-ai-common")),
    CUSTOM("CUSTOM", new MultiLangEnumBridge("自定义添加", "CreateTypeEnum_1", "fi-ai-common"));

    private String number;

    private MultiLangEnumBridge bridge;

    CreateTypeEnum(String number, MultiLangEnumBridge bridge){
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }
}
