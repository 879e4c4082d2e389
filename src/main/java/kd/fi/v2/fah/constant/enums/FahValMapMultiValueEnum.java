/*
 * Lists column headers with a localized name and an optional localized comment. Only MAPPING_VALUE
 * carries a comment, so getComment returns null for ROW_NUMBER, COLUMN_NUMBER and COLUMN_NAME.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FahValMapMultiValueEnum {

    ROW_NUMBER(new MultiLangEnumBridge("\u884c\u53f7", "FahValMapMultiValueEnum_0", "fi-ai-common"), null),

    COLUMN_NUMBER(new MultiLangEnumBridge("\u5217\u7f16\u7801", "FahValMapMultiValueEnum_1", "fi-ai-common"), null),

    COLUMN_NAME(new MultiLangEnumBridge("\u5217\u540d\u79f0", "FahValMapMultiValueEnum_2", "fi-ai-common"), null),

    /**
     * This is the sole constant built with a comment bridge; it supplies the explanatory text that
     * getComment returns.
     */
    MAPPING_VALUE(new MultiLangEnumBridge("\u6620\u5c04\u503c", "FahValMapMultiValueEnum_3", "fi-ai-common"),
            new MultiLangEnumBridge(
                    "\u6620\u5c04\u503c\u6309\u5217\u4ece\u4e0a\u5f80\u4e0b\u7ef4\u62a4\uff0c\u4e00\u4e2a\u5355\u5143\u683c\u586b\u5199\u4e00\u4e2a\u503c\uff0c\u6548\u679c\u7b49\u540c\u4e8e\u6279\u91cf\u589e\u884c\u4e2d\u5bf9\u6620\u5c04\u6e90\u8fdb\u884c\u591a\u9009",
                    "FahValMapMultiValueEnum_4", "fi-ai-common"));

    private MultiLangEnumBridge name;
    private MultiLangEnumBridge comment;

    FahValMapMultiValueEnum(MultiLangEnumBridge name, MultiLangEnumBridge comment) {
        this.name = name;

        this.comment = comment;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The null guard covers the three constants constructed with a null comment.
     */
    public String getComment() {
        return null == comment ? null : comment.loadKDString();
    }
}
