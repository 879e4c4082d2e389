/*
 * Adds bills to and removes them from the sale bill write table through whiteListOperation and
 * reads the table back with plain SQL. Type 1 inserts or replaces a bill's row with the given
 * operation, any other type deletes it, and a bill type outside the write-table set makes the call
 * return false.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DapCommonOperationServiceImplTest {

    /**
     * Reads operation by bill id from the write table for exactly the two ids given; missing bills
     * are absent from the map.
     */
    private static Map<Long, String> writeRows(long[] ids) {
        Map<Long, String> rows = new HashMap<>();
        for (Row r : DB.queryDataSet("test", DBRoute.of("ex"), "select fsourcebillid, foper from t_ex_salebill_dapw where fsourcebillid in (?, ?)",
                new Object[] { ids[0], ids[1] })) {
            rows.put(r.getLong("fsourcebillid"), r.getString("foper"));
        }
        return rows;
    }

    @Test
    void typeOneAddsBillsToTheWriteTableAndAnyOtherTypeRemovesThem() {
        DapCommonOperationServiceImpl service = new DapCommonOperationServiceImpl();
        // Fresh ids keep rows left by other tests out of the query.
        long[] ids = DB.genLongIds("t_ex_salebill", 2);

        assertTrue(service.whiteListOperation("ex_salebill", "audit", List.of(ids[0], ids[1]), 1));
        assertTrue(service.whiteListOperation("ex_salebill", "submit", List.of(ids[0]), 1));
        // The second type-1 call replaced the operation of ids[0] with submit rather than adding a
        // row.
        assertEquals(Map.of(ids[0], "submit", ids[1], "audit"), writeRows(ids));

        assertTrue(service.whiteListOperation("ex_salebill", "audit", List.of(ids[0]), 2));
        // Type 2 deletes the row of ids[0] only; ids[1] keeps its audit row.
        assertEquals(Map.of(ids[1], "audit"), writeRows(ids));

        // gl_voucher gets false here, and no table is read.
        assertFalse(service.whiteListOperation("gl_voucher", "audit", List.of(ids[0]), 1));
    }
}
