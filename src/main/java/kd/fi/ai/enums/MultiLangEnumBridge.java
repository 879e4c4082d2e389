package kd.fi.ai.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Multi-language text of an enum constant: the default text with the resource key and project it
 * is translated under. The text is looked up on every call, so it follows the current language.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the default text and key are kept, never the translation, so a deserialized copy still
     * resolves in the current language.
     */
    private final String description;
    private final String resourceId;
    private final String systemType;

    /**
     * @param description default text
     * @param resourceId  resource key of the text
     * @param systemType  project the resource belongs to
     */
    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * The text in the current language.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    /**
     * The description in the current language.
     */
    public String getDescription() {
        // The same lookup as loadKDString; nothing is cached.
        return loadKDString();
    }
}
