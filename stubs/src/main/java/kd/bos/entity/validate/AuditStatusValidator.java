// Stand-in for the host platform: a default check of the delete operation; audited data (status
// "C") cannot be deleted.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class AuditStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            for (String status : new String[] { "status", "billstatus" }) {
                if (e.getDataEntity().containsProperty(status) && "C".equals(e.getDataEntity().getString(status))) {
                    addErrorMessage(e, "Audited data cannot be deleted.");
                }
            }
        }
    }
}
