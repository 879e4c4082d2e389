// Stand-in for the host platform: writes entity objects to the store (no operation plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    /** Saves the objects (new ones get their ids) and returns them. */
    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                ORM.create().save(objects);
                return objects;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Saves dynamic objects, or data entity objects of an ORM class type (their new keys are set on them); returns the saved objects. */
    public static Object[] save(IDataEntityType type, Object[] objects) {
        if (!(type instanceof kd.bos.entity.PojoEntityType)) {
            DynamicObject[] rows = new DynamicObject[objects.length];
            System.arraycopy(objects, 0, rows, 0, objects.length);
            return save(rows);
        }
        kd.bos.entity.PojoEntityType pojoType = (kd.bos.entity.PojoEntityType) type;
        DynamicObject[] rows = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            rows[i] = kd.bos.dataentity.utils.OrmUtils.toDynamicObject(objects[i], pojoType);
        }
        save(rows);
        for (int i = 0; i < objects.length; i++) {
            kd.bos.dataentity.utils.OrmUtils.copyKeys(rows[i], objects[i], pojoType);
        }
        return objects;
    }
}
