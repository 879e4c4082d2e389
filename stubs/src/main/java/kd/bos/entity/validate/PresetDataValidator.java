// Stand-in for the host platform: a default check of the delete operation; preset data cannot be
// deleted.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class PresetDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            if (e.getDataEntity().containsProperty("ispreset") && e.getDataEntity().getBoolean("ispreset")) {
                addErrorMessage(e, "Preset data cannot be deleted.");
            }
        }
    }
}
