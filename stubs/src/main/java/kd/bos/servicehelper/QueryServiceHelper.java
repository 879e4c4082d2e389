// Stand-in for the host platform: plain (flattened) queries on entities.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entity, Object filtersOrPk) {
        QFilter[] filters = filtersOrPk instanceof QFilter[] ? (QFilter[]) filtersOrPk
                : new QFilter[] { new QFilter("id", "=", filtersOrPk) };
        return !ORM.create().queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(entity, selectFields, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, Object orderBy, int top) {
        return ORM.create().queryPrimaryKeys(entity, filters, (String) orderBy, top);
    }
}
