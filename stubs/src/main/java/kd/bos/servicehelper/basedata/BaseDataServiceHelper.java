// Stand-in for the host platform: base data visible to an organization. The stand-in's base data
// is shared: every org sees all of it.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** The rate from one currency to another in a rate table, the latest one in effect on the day. */
    public static BigDecimal getExchangeRate(Long rateTableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        if (fromCurrencyId != null && fromCurrencyId.equals(toCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = null;
        Date effect = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate", "excval,effectdate", new QFilter[] {
                new QFilter("exratetable", "=", rateTableId), new QFilter("orgcur", "=", fromCurrencyId),
                new QFilter("cur", "=", toCurrencyId), new QFilter("effectdate", "<=", date) })) {
            if (effect == null || row.getDate("effectdate").after(effect)) {
                effect = row.getDate("effectdate");
                rate = row.getBigDecimal("excval");
            }
        }
        return rate;
    }
}
