// Stand-in for the host platform: writes entity objects straight to the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;

public class BusinessDataWriter {

    public static void save(MainEntityType type, DynamicObject[] objects) {
        ORM.create().save(objects);
    }

    public static void delete(MainEntityType type, Object[] ids, boolean checkReference) {
        ORM.create().delete(type, ids);
    }
}
