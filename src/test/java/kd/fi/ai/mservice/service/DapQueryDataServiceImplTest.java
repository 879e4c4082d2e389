/*
 * Checks the two queries of DapQueryDataServiceImpl against rows saved by the test itself. The
 * ai_dapconfig rows decide which bill entities appear among those that can build vouchers, and the
 * ai_daptracker rows give each bill its set of voucher ids, filtered by bill type.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DapQueryDataServiceImplTest {

    /**
     * Builds an unsaved object from name and value pairs; an odd count of values would fail on the
     * last name.
     */
    private static DynamicObject row(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    @Test
    void listsBillsThatBuildVouchersAndTheVouchersOfEachBill() {
        // Only the entity with isdap true may show up among the names.
        SaveServiceHelper.save(new DynamicObject[] { row("ai_dapconfig", "billentity", "ex_salebill", "isdap", true),
                row("ai_dapconfig", "billentity", "gl_voucher", "isdap", false) });
        long[] ids = DB.genLongIds("t_ex_salebill", 3);
        // Tracker rows are saved with voucher ids 1 to 4; the last has the gl_voucher bill type,
        // so it must not count for ids[1].
        SaveServiceHelper.save(new DynamicObject[] {
                row("ai_daptracker", "billtype", "ex_salebill", "sourcebillid", ids[0], "voucherid", 1L),
                row("ai_daptracker", "billtype", "ex_salebill", "sourcebillid", ids[0], "voucherid", 2L),
                row("ai_daptracker", "billtype", "ex_salebill", "sourcebillid", ids[1], "voucherid", 3L),
                row("ai_daptracker", "billtype", "gl_voucher", "sourcebillid", ids[1], "voucherid", 4L) });
        DapQueryDataServiceImpl service = new DapQueryDataServiceImpl();

        Set<String> names = service.getCanBuildVoucherBillNames();
        assertTrue(names.contains("ex_salebill"));
        assertFalse(names.contains("gl_voucher"));

        Map<Long, Set<Long>> vouchers = service.getVoucherInfofromBill("ex_salebill", Set.of(ids[0], ids[1], ids[2]));
        // ids[2] has no tracker row and so has no key; ids[0] gathers both of its vouchers.
        assertEquals(Map.of(ids[0], Set.of(1L, 2L), ids[1], Set.of(3L)), vouchers);
        // A null bill type yields an empty map.
        assertTrue(service.getVoucherInfofromBill(null, Set.of(ids[0])).isEmpty());
    }
}
