package kd.fi.v2.fah.models.modeling.impl;

import java.util.Set;

/**
 * Changes of a data model against its latest published version, applied to the model's form when
 * the new version is published.
 */
public class DataModelDiff {

    /**
     * Id of the latest published version, whose form is updated.
     */
    private Long modelId;

    /**
     * Groups and fields that were deleted.
     */
    private DataModelCfg deletedCfgs;

    /**
     * Groups and fields that were changed; each holds only its changed settings.
     */
    private DataModelCfg modifiedCfgs;

    /**
     * Numbers of the text fields whose max length grew.
     */
    private Set<String> maxLengthUpdateNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public DataModelCfg getDeletedCfgs() {
        return deletedCfgs;
    }

    public void setDeletedCfgs(DataModelCfg deletedCfgs) {
        this.deletedCfgs = deletedCfgs;
    }

    public DataModelCfg getModifiedCfgs() {
        return modifiedCfgs;
    }

    public void setModifiedCfgs(DataModelCfg modifiedCfgs) {
        this.modifiedCfgs = modifiedCfgs;
    }

    /**
     * Returns the stored set itself, so changes made through it alter this diff.
     */
    public Set<String> getMaxLengthUpdateNumber() {
        return maxLengthUpdateNumber;
    }

    /**
     * Keeps the caller's set by reference.
     */
    public void setMaxLengthUpdateNumber(Set<String> maxLengthUpdateNumber) {
        this.maxLengthUpdateNumber = maxLengthUpdateNumber;
    }
}
