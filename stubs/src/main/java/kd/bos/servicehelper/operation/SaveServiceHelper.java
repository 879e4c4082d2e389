// Stand-in for the host platform: writes entity objects to the store (no operation plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                return ORM.create().save(objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        DynamicObject[] rows = new DynamicObject[objects.length];
        System.arraycopy(objects, 0, rows, 0, objects.length);
        return save(rows);
    }
}
