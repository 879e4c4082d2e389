// Stand-in for the host platform: ids for new rows.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        return DB.genLongIds(table, count);
    }

    /**
     * This stub ignores routeKey, while the platform uses it to pick the database.
     */
    public static long[] genLongIds(String routeKey, String table, int count) {
        return DB.genLongIds(table, count);
    }

    public static String genStringId() {
        return DB.genStringIds(null, 1)[0];
    }
}
