package kd.fi.ai.builder.plugin.events;

import java.io.Serializable;

/**
 * An entity a voucher build plug-in adds to a template's data: rows of its own that belong to the
 * rows of a source entity, so that formulas can read their fields.
 */
public class PlugCustEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All three keys are fixed at construction and stored as given. The constructor does not check
     * them for null or blank.
     */
    private final String entityKey;

    private final String entityCaption;

    /**
     * Source entity whose rows the custom rows belong to.
     */
    private final String parentEntityKey;

    /**
     * parentEntityKey names the source entity whose rows the custom rows attach to.
     */
    public PlugCustEntity(String entityKey, String entityCaption, String parentEntityKey) {
        this.entityKey = entityKey;
        this.entityCaption = entityCaption;
        this.parentEntityKey = parentEntityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getEntityCaption() {
        return entityCaption;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }
}
