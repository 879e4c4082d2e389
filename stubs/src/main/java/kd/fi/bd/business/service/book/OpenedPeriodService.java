// Stand-in for another application's code: the open periods of an org's book of a book type: the
// book's current period and the later periods of its period type.
package kd.fi.bd.business.service.book;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenedPeriodService {
    public static List<Long> getOpenedPeriodIds(long orgId, Long bookTypeId) {
        List<Long> ids = new ArrayList<>();
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod.id period, curperiod.begindate begindate, periodtype.id periodtype",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        if (book != null && book.getLong("period") != 0L) {
            for (DynamicObject p : QueryServiceHelper.query("bd_period", "id", new QFilter[] { new QFilter("periodtype", "=", book.getLong("periodtype")),
                    new QFilter("begindate", ">=", book.getDate("begindate")) }, "begindate")) {
                ids.add(p.getLong("id"));
            }
        }
        return ids;
    }
}
