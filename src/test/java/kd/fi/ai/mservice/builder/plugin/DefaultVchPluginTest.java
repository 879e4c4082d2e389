/*
 * Drives one general-ledger voucher through the VchPlugProxy calls in the order the voucher engine
 * needs them: an id is generated first and pushed down to the entry rows, then the voucher is
 * numbered, saved, submitted and deleted. Each step is checked against what the store holds. One
 * SingleTaskContext is passed to every call of a test. The second test checks that numbering
 * several vouchers of one source bill gives each voucher its own number.
 */
package kd.fi.ai.mservice.builder.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;

/**
 * The default voucher plug-in as the voucher engine calls it through VchPlugProxy: ids,
 * number, save, submit and delete of a general-ledger voucher (gl_voucher).
 */
class DefaultVchPluginTest {

    /**
     * Local and original amounts get the same value, parsed from a string so BigDecimal keeps its
     * exact scale; the row with dc -1 is the one read back as creditlocal below.
     */
    private static GLVoucherEntry entry(long account, int dc, String amount) {
        GLVoucherEntry entry = new GLVoucherEntry();
        entry.setAccountId(account);
        entry.setDcDirectory(dc);
        entry.setLocalAmount(new BigDecimal(amount));
        entry.setOriAmount(new BigDecimal(amount));
        return entry;
    }

    @Test
    void numbersSavesSubmitsAndDeletesAVoucher() {
        ISingleTaskContext taskContext = new SingleTaskContext();
        GLVoucher voucher = new GLVoucher();
        voucher.setOrgId(7901L);
        voucher.setSourceBill("ex_salebill");
        voucher.setSourceBillId(7901L);
        voucher.getEntryRows().add(entry(7101L, 1, "50"));
        voucher.getEntryRows().add(entry(7102L, -1, "50"));
        List<IVoucher<?>> vouchers = new ArrayList<>(List.of(voucher));

        // Only the first of the returned ids is used; it is set on the header and passed to
        // setVoucherEntryId before numbering, so the entry rows carry the same header id the save
        // and delete steps look up.
        long id = VchPlugProxy.genarateGlVoucherId(1, 1, taskContext)[0];
        voucher.setId(id);
        VchPlugProxy.setVoucherEntryId("gl", voucher, id, 1, taskContext);
        // The number is asserted here and again from the stored billno, so save has to keep the
        // number given at this step.
        VchPlugProxy.setGlvoucherBillNo(vouchers, Collections.emptyList(), taskContext);
        assertEquals("000001", voucher.getNumber());

        // saveGlvoucher returns the saved vouchers, the first of them equal to the voucher passed
        // in.
        Object[] saved = VchPlugProxy.saveGlvoucher(vouchers, taskContext);
        assertEquals(voucher, saved[0]);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
        assertEquals("000001", stored.getString("billno"));
        // Status A is what the freshly saved voucher carries before submit; compareTo is used on
        // the amount because BigDecimal equals would also compare scale.
        assertEquals("A", stored.getString("billstatus"));
        assertEquals(2, stored.getDynamicObjectCollection("entries").size());
        assertEquals(0, new BigDecimal("50").compareTo(stored.getDynamicObjectCollection("entries").get(1).getBigDecimal("creditlocal")));

        // Submit runs as a named operation on the stored id; getSubmitVoucherDataset then reads
        // the voucher back, and try-with-resources closes the DataSet.
        assertTrue(VchPlugProxy.excuteOperationResult(taskContext, "submit", new Object[] { id }, OperateOption.create()).isSuccess());
        try (DataSet submitted = VchPlugProxy.getSubmitVoucherDataset(List.of(id), taskContext)) {
            assertEquals(id, submitted.next().getLong("id"));
        }

        Set<Object> ids = new HashSet<>(List.of(id));
        VchPlugProxy.deleteVoucher(taskContext, ids);
        // Deletion is checked on the header through the ORM and on t_gl_voucherentry with plain
        // SQL, so entry rows left behind would also fail the test.
        assertFalse(QueryServiceHelper.exists("gl_voucher", new QFilter[] { new QFilter("id", "=", id) }));
        assertFalse(DB.queryDataSet("test", DBRoute.of("gl"), "select fentryid from t_gl_voucherentry where fid = ?", new Object[] { id }).hasNext());
    }

    @Test
    void twoVouchersOfOneBillEachGetTheirOwnNumber() {
        List<IVoucher<?>> vouchers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            GLVoucher voucher = new GLVoucher();
            voucher.setOrgId(7902L);
            voucher.setSourceBill("ex_salebill");
            voucher.setSourceBillId(7902L);
            vouchers.add(voucher);
        }
        // Both vouchers share org and source bill and have no entry rows; numbering must still
        // give them distinct, non-null numbers.
        VchPlugProxy.setGlvoucherBillNo(vouchers, Collections.emptyList(), new SingleTaskContext());
        assertNotNull(vouchers.get(0).getNumber());
        assertNotEquals(vouchers.get(0).getNumber(), vouchers.get(1).getNumber());
    }
}
