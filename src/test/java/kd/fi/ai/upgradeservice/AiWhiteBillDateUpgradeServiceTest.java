/*
 * Runs AiWhiteBillDateUpgradeService over sale bill write table rows and checks which survive and
 * with what operation. A row four months old is dropped, a row whose bill is already tracked with
 * the same operation is dropped, a blank operation becomes audit, and a fresh untracked audit row
 * stays.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class AiWhiteBillDateUpgradeServiceTest {

    @Test
    void dropsStaleAndAlreadyTrackedRowsAndMarksBlankOperationsAsAudit() {
        long[] ids = DB.genLongIds("t_ex_salebill", 5);
        DBRoute route = DBRoute.of("ex");
        // Registers ex_salebill as the source bill of a voucher template, using ids[0] as the
        // template key.
        DB.execute(route, "insert into t_ai_vchtemplate (fid, fsourcebill) values (?, 'ex_salebill')", new Object[] { ids[0] });
        String insert = "insert into t_ex_salebill_dapw (fsourcebillid, foper, fcreatetime) values (?, ?, DATEADD(MONTH, ?, CURRENT_TIMESTAMP))";
        DB.execute(route, insert, new Object[] { ids[1], "audit", -4 });
        DB.execute(route, insert, new Object[] { ids[2], " ", 0 });
        DB.execute(route, insert, new Object[] { ids[3], "audit", 0 });
        DB.execute(route, insert, new Object[] { ids[4], "audit", 0 });
        // Tracks ids[3] as built for the audit operation, so its write row is expected to go.
        DB.execute(route, "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, freoper) values (?, 'ex_salebill', ?, 'audit')",
                new Object[] { ids[0], ids[3] });

        // The version and file arguments are fixed values; only the result and the table are
        // checked.
        assertTrue(new AiWhiteBillDateUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql").isSuccess());

        Map<Long, String> rows = new HashMap<>();
        // Reads back only ids[1] through ids[4], the write rows this test inserted.
        for (Row r : DB.queryDataSet("test", route, "select fsourcebillid, foper from t_ex_salebill_dapw where fsourcebillid >= ? and fsourcebillid <= ?",
                new Object[] { ids[1], ids[4] })) {
            rows.put(r.getLong("fsourcebillid"), r.getString("foper"));
        }
        // Only ids[2], now audit, and ids[4] remain.
        assertEquals(Map.of(ids[2], "audit", ids[4], "audit"), rows);
    }
}
