/*
 * Looks up module parameters by key in the t_ai_sysparam table of the "ai" database route,
 * querying on every call; the get methods fall back to a default when the lookup yields null, as
 * it does when no row has the key.
 */
package kd.fi.ai.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Module parameters, kept as key and value rows in t_ai_sysparam.
 */
public final class SysParamConfig {

    private SysParamConfig() {
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static String get(String key, String defaultValue) {
        String value = getFromDB(key);
        return value == null ? defaultValue : value;
    }

    public static String getFromDB(String key) {
        try (DataSet ds = DB.queryDataSet(SysParamConfig.class.getName(), DBRoute.of("ai"),
                "select fvalue from t_ai_sysparam where fkey = ?", new Object[] { key })) {
            // Only the first row is read, so with duplicate keys the database's row order decides
            // the value; the try block closes the data set.
            return ds.hasNext() ? ds.next().getString("fvalue") : null;
        }
    }
}
