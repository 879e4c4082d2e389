package kd.fi.v2.fah.context;

/**
 * State of a data model when it is published, compared with its latest published version. It
 * decides whether that version can be replaced by the new one.
 */
public class ConditionContext {

    /**
     * The form metadata and the table of the model exist.
     */
    private final boolean isModelHasMetaData;

    /**
     * The new version differs from the latest published one.
     */
    private final boolean isModelChanged;

    /**
     * Number of business events recorded against the latest published version.
     */
    private final int eventCounts;

    /**
     * The latest published version is referred to by other configuration.
     */
    private final boolean isModelReferred;

    public ConditionContext(boolean isModelHasMetaData, boolean isModelChanged, int eventCounts, boolean isModelReferred) {
        this.isModelHasMetaData = isModelHasMetaData;
        this.isModelChanged = isModelChanged;
        this.eventCounts = eventCounts;
        this.isModelReferred = isModelReferred;
    }

    /**
     * The latest published version is deleted and replaced by the new one when it was changed but
     * nothing depends on it yet: no business event was recorded against it and nothing refers to
     * it.
     */
    public boolean isDeleteLatestPublishedRecord() {
        // All four conditions must hold. For example, with metadata, changed, 0 events and not
        // referred, this gives true; a single recorded event makes it false. A model without
        // metadata or without changes is never deleted.
        return isModelHasMetaData && isModelChanged && eventCounts == 0 && !isModelReferred;
    }
}
