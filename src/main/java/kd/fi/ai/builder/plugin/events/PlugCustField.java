package kd.fi.ai.builder.plugin.events;

import java.io.Serializable;

/**
 * A field a voucher build plug-in adds to a template's data: formulas name it by its key, and its
 * value is read from the plug-in's custom entity (or the source entity it was added to).
 */
public class PlugCustField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key formulas use to name the field; it is stored as given, with no check for null or
     * repeats.
     */
    private final String key;

    private final String name;

    /**
     * Entity the field belongs to.
     */
    private final String entityKey;

    /**
     * Fields are immutable once built; entityKey picks where the value is read from.
     */
    public PlugCustField(String key, String name, String entityKey) {
        this.key = key;
        this.name = name;
        this.entityKey = entityKey;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getEntityKey() {
        return entityKey;
    }
}
