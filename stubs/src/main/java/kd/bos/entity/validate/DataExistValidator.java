// Stand-in for the host platform: a default check of the delete operation; data that is no longer
// in the store cannot be deleted.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataExistValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            if (!QueryServiceHelper.exists(getEntityKey(), e.getBillPkId())) {
                addErrorMessage(e, "The data does not exist or has been deleted.");
            }
        }
    }
}
