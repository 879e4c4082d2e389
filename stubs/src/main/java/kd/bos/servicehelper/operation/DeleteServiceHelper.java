// Stand-in for the host platform: deletes entity objects from the store (no operation plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes by entity name and filters, or by entity type and ids. */
    public static int delete(Object entity, Object[] filtersOrIds) {
        MainEntityType type = entity instanceof MainEntityType ? (MainEntityType) entity : EntityMetadataCache.getDataEntityType(
                entity instanceof IDataEntityType ? ((IDataEntityType) entity).getName() : (String) entity);
        Object[] ids = filtersOrIds instanceof QFilter[]
                ? ORM.create().queryPrimaryKeys(type.getName(), (QFilter[]) filtersOrIds, null, -1).toArray() : filtersOrIds;
        return ORM.create().delete(type, ids);
    }
}
