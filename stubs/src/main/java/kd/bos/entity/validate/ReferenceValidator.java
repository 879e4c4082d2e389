// Stand-in for the host platform: a default check of the delete operation; data that other
// entities still refer to (through their base data fields) cannot be deleted.
package kd.bos.entity.validate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReferenceValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity e : getDataEntities()) {
            String user = referrer(e.getBillPkId());
            if (user != null) {
                addErrorMessage(e, "The data is referenced by " + user + " and cannot be deleted.");
            }
        }
    }

    /** The first entity (and its number) that refers to the id, or null. */
    private String referrer(Object id) {
        for (MainEntityType main : EntityMetadataCache.getAllEntityTypes()) {
            for (EntityType type : main.getAllEntities().values()) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof BasedataProp && getEntityKey().equals(((BasedataProp) p).getBaseEntityId())) {
                        String path = (type == main ? "" : type.getName() + ".") + p.getName();
                        if (QueryServiceHelper.exists(main.getName(), new QFilter[] { new QFilter(path, "=", id) })) {
                            return main.getDisplayName().getLocaleValue();
                        }
                    }
                }
            }
        }
        return null;
    }
}
