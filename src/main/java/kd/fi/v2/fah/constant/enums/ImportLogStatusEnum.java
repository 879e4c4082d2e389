/*
 * Lists import-log statuses (processing, succeeded and failed) keyed by the string codes "0", "1"
 * and "2". Each status also has a localized name, which is loaded on each getName call.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum ImportLogStatusEnum {

    PROCESSING("0", new MultiLangEnumBridge("\u5904\u7406\u4e2d", "ImportLogStatusEnum_0", "fi-ai-common")),
    SUCCEED("1", new MultiLangEnumBridge("\u6210\u529f", "ImportLogStatusEnum_1", "fi-ai-common")),
    FAILED("2", new MultiLangEnumBridge("\u5931\u8d25", "ImportLogStatusEnum_2", "fi-ai-common")),;

    private String code;
    private MultiLangEnumBridge bridge;

    ImportLogStatusEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

}
