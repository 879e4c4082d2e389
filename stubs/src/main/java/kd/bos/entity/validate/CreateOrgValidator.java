// Stand-in for the host platform: a default check of the delete operation; data created by another
// organization than the current one cannot be deleted.
package kd.bos.entity.validate;

import kd.bos.context.RequestContext;
import kd.bos.entity.ExtendedDataEntity;

public class CreateOrgValidator extends AbstractValidator {
    @Override
    public void validate() {
        long orgId = RequestContext.get().getOrgId();
        for (ExtendedDataEntity e : getDataEntities()) {
            if (orgId != 0 && e.getDataEntity().containsProperty("createorg")) {
                long createOrg = e.getDataEntity().getLong("createorg_id");
                if (createOrg != 0 && createOrg != orgId) {
                    addErrorMessage(e, "Only the creating organization can delete the data.");
                }
            }
        }
    }
}
