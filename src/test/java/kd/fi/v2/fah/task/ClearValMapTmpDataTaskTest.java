/*
 * Seeds three temp mapping rows aged 96, 71 and 0 hours, runs ClearValMapTmpDataTask once with an
 * empty parameter map, and expects only the 96-hour row to be gone.
 */
package kd.fi.v2.fah.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class ClearValMapTmpDataTaskTest {

    @Test
    void theScheduledTaskDeletesTempRowsOlderThanThreeDays() {
        long[] ids = DB.genLongIds("t_fah_flex_mapval_tmp", 3);
        String insert = "insert into t_fah_flex_mapval_tmp (fid, fcreatetime) values (?, DATEADD(HOUR, ?, CURRENT_TIMESTAMP))";
        DB.execute(DBRoute.of("ai"), insert, new Object[] { ids[0], -4 * 24 });
        // -3 * 24 + 1 gives -71 hours, one hour short of three days, so this row must survive.
        DB.execute(DBRoute.of("ai"), insert, new Object[] { ids[1], -3 * 24 + 1 });
        DB.execute(DBRoute.of("ai"), insert, new Object[] { ids[2], 0 });

        new ClearValMapTmpDataTask().execute(RequestContext.get(), new HashMap<>());

        List<Long> left = new ArrayList<>();
        // Filtering on fid >= ids[0] and sorting by fid assumes that genLongIds hands out
        // ascending ids.
        for (Row r : DB.queryDataSet("test", DBRoute.of("ai"), "select fid from t_fah_flex_mapval_tmp where fid >= ? order by fid", new Object[] { ids[0] })) {
            left.add(r.getLong("fid"));
        }
        assertEquals(List.of(ids[1], ids[2]), left);
    }
}
