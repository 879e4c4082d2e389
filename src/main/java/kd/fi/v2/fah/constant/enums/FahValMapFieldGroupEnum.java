/*
 * Names the two field groups of a value map, mapping target and mapping source, each with an id, a
 * key and a localized name. Each constant uses the same string for both id and key.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.MultiLangEnumBridge;

public enum FahValMapFieldGroupEnum {

    MAPPING_TARGET("targetgroupap", "targetgroupap", new MultiLangEnumBridge("\u6620\u5c04\u76ee\u6807", "FahValMapFieldGroupEnum_0", "fi-ai-common")),

    MAPPING_SOURCE("sourcegroupap", "sourcegroupap", new MultiLangEnumBridge("\u6620\u5c04\u6e90", "FahValMapFieldGroupEnum_1", "fi-ai-common"));

    private String id;
    private String key;
    private MultiLangEnumBridge name;

    FahValMapFieldGroupEnum(String id, String key, MultiLangEnumBridge name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * The localized text is loaded on every call rather than cached.
     */
    public String getName() {
        return name.loadKDString();
    }
}
