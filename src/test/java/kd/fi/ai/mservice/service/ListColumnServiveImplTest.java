/*
 * Runs ListColumnServiveImpl.search for the voucher number list column on ex_salebill and applies
 * the returned QFilter to a query of bill ids. Three bills are saved: one tracked to a voucher,
 * one put in the write table and one with neither, so each compare id can be checked against which
 * of them it matches.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

class ListColumnServiveImplTest {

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

    /**
     * Runs the filter on ex_salebill and returns the ids found.
     */
    private static Set<Long> bills(QFilter filter) {
        return QueryServiceHelper.query("ex_salebill", "id", new QFilter[] { filter }).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    private static QFilter search(String compareId, List<String> values) {
        return new ListColumnServiveImpl().search(new CompareSearchValue("ex_salebill", ListColumnMeta.VoucherNoListColumn, compareId, values));
    }

    @Test
    void voucherNumberColumnFiltersBillsByVoucherNumberAndWriteTable() {
        long[] bills = DB.genLongIds("t_ex_salebill", 3);
        // Deriving the voucher number from a fresh id keeps it from matching vouchers saved in
        // other runs.
        String voucherNo = "JZ-" + bills[0];
        DynamicObject voucher = row("gl_voucher", "billno", voucherNo);
        SaveServiceHelper.save(new DynamicObject[] { voucher, row("ex_salebill", "id", bills[0]), row("ex_salebill", "id", bills[1]),
                row("ex_salebill", "id", bills[2]) });
        SaveServiceHelper.save(new DynamicObject[] {
                row("ai_daptracker", "billtype", "ex_salebill", "sourcebillid", bills[0], "voucherid", voucher.getPkValue()) });
        // Puts bills[1] in the write table with the audit operation, so it differs from the
        // tracked bill.
        DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ex_salebill", "audit", List.of(bills[1]),
                DapBuildVoucherCommonUtil.executeType.INSERTWRITE);

        // Compare id 67 with the voucher number matches only the bill tracked to that voucher.
        assertEquals(Set.of(bills[0]), bills(search("67", List.of(voucherNo))));
        assertEquals(Set.of(), bills(search("67", List.of("JZ-none"))));
        // An empty value list gives no filter at all.
        assertNull(search("67", List.of()));
        // Compare id 68 matches bills in the write table; keeping ids from bills[0] upward drops
        // rows left by other tests with lower ids.
        assertEquals(Set.of(bills[1]), bills(search("68", null)).stream().filter(id -> id >= bills[0]).collect(Collectors.toSet()));
        // Compare id 69 matches none of the bills, since none satisfies it here.
        assertEquals(Set.of(), bills(search("69", null)));
        // The column offers three compare items.
        assertEquals(3, new ListColumnServiveImpl().getListColumnCompares(ListColumnMeta.VoucherNoListColumn).getItems().size());
    }
}
