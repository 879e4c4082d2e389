// Stand-in for the host platform: collection helpers of the object store.
package kd.bos.orm.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CollectionUtils {
    public static boolean isEmpty(DynamicObjectCollection rows) {
        return rows == null || rows.isEmpty();
    }
}
