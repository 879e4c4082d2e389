// Stand-in for the host platform: base data visible to an organization. The stand-in's base data
// is shared: every org sees all of it.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSuperior) {
        return new QFilter("id", "is not null", null);
    }

    /** A filter on the ids of the base data the org sees. */
    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        return new QFilter("id", "in", QueryServiceHelper.queryPrimaryKeys(entity, null, null, -1));
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, Object filter, String selectFields) {
        QFilter[] filters = filter instanceof QFilter ? new QFilter[] { (QFilter) filter }
                : filter instanceof QFilter[] ? (QFilter[]) filter : null;
        return QueryServiceHelper.query(entity, selectFields, filters);
    }
}
