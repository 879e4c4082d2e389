/*
 * Builds vouchers from example bills through BuildVoucherServiceImpl.buildVoucher and checks the
 * saved gl_voucher rows, the build report and the bill-to-voucher tracking. A null result means
 * the run finished without a message, while a string result carries the reason no voucher was
 * built. The helpers load a bill's vouchers and net each account's local amounts, so balance and
 * per-account totals can be asserted. Further cases cover a bill no template fits, a bill whose
 * template account cannot be found, accounts and cash flow items taken from a value mapping, a
 * second build of a built bill, and a pre-build run against another user's lock.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.service.BuildVoucherService;

/**
 * Voucher generation on the example data: bills of ex_salebill, one account book of org 7001
 * and template 7601 (receivable = amount + tax on the debit side, the bill's income account and tax
 * on the credit side, for bills of an amount of at least 100; bill 7706 lacks its income account),
 * and receipts of ex_receiptbill whose template 7161 takes the debit account and the receivable's
 * cash flow item from value mapping MT-RCPT by department.
 */
class BuildVoucherServiceImplTest {

    /**
     * One instance serves every test; the tests rely on the saved data, not on state in this
     * object.
     */
    private final BuildVoucherService service = new BuildVoucherServiceImpl();

    @BeforeAll
    static void loadExampleData() throws Exception {
        // The two mapping files must load in the same run, as the receipt template reads its debit
        // account and cash flow item from them.
        Main.load("example/data/voucher.json");
        Main.load("example/data/voucher-mapping.json");
        Main.load("example/data/voucher-mapping.sql");
        // The vouchers are created under this user, and the lock test switches to user 8 and back
        // to this id.
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Vouchers are found by their source bill id, so a bill with no voucher yields an empty array.
     */
    private static DynamicObject[] vouchers(long billId) {
        return BusinessDataServiceHelper.load("gl_voucher",
                "id,debitlocamount,creditlocamount,entries.account,entries.debitlocal,entries.creditlocal",
                new QFilter[] { new QFilter("sourcebill", "=", billId) });
    }

    /** Local amount of each account of the voucher: debit positive, credit negative. */
    private static Map<String, BigDecimal> amounts(DynamicObject voucher) {
        // Entries of the same account number are summed with merge, so an account used twice shows
        // one net figure.
        Map<String, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            amounts.merge(entry.getString("account.number"),
                    entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal")), BigDecimal::add);
        }
        return amounts;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "1130" matches 1130.00; the message is only built when the
        // assert fails.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
    }

    @Test
    void buildsOneBalancedVoucherPerBillWithTrackerAndReport() {
        // Both bills are built in one call, and null shows no message came back.
        assertNull(service.buildVoucher("ex_salebill", Set.of(7701L, 7702L)));

        for (long bill : new long[] { 7701L, 7702L }) {
            DynamicObject[] vouchers = vouchers(bill);
            assertEquals(1, vouchers.length);
            DynamicObject voucher = vouchers[0];
            assertEquals(0, voucher.getBigDecimal("debitlocamount").compareTo(voucher.getBigDecimal("creditlocamount")));
            // Debit minus credit over all accounts must net to zero, as a second balance check
            // beside the header totals.
            assertAmount("0", amounts(voucher).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
            // A report row with build state "0" must link each bill to the voucher just built.
            assertTrue(QueryServiceHelper.exists("ai_buildreport", new QFilter[] { new QFilter("fsourcebillid", "=", bill),
                    new QFilter("glvoucher", "=", voucher.getPkValue()), new QFilter("buildstate", "=", "0") }));
        }
        Map<String, BigDecimal> first = amounts(vouchers(7701L)[0]);
        // For bill 7701 the receivable is amount plus tax: 1000 plus 130 gives 1130 on the debit
        // side, against -1000 income and -130 tax.
        assertAmount("1130", first.get("1122"));
        assertAmount("-1000", first.get("6001"));
        assertAmount("-130", first.get("2221"));
        assertAmount("283.07", amounts(vouchers(7702L)[0]).get("1122"));

        // The tracker is read through another service, which shows the build recorded each bill
        // against its one voucher.
        Map<Long, Set<Long>> tracked = new DapQueryDataServiceImpl().getVoucherInfofromBill("ex_salebill", Set.of(7701L, 7702L));
        assertEquals(Set.of((Long) vouchers(7701L)[0].getPkValue()), tracked.get(7701L));
        assertEquals(Set.of((Long) vouchers(7702L)[0].getPkValue()), tracked.get(7702L));
    }

    @Test
    void refusesABillNoTemplateFits() {
        // The message asks the user to check the voucher templates of the current organisation and
        // their conditions; no voucher is saved and nothing is tracked.
        assertEquals("请检查当前组织下的凭证模板及凭证模板的适用条件。", service.buildVoucher("ex_salebill", Set.of(7703L)));
        assertEquals(0, vouchers(7703L).length);
        assertTrue(new DapQueryDataServiceImpl().getVoucherInfofromBill("ex_salebill", Set.of(7703L)).isEmpty());
    }

    @Test
    void aBillLackingItsAccountGetsNoVoucherAndTheOthersKeepTheirs() {
        // The batch still returns null though bill 7706 fails, since the other bills get their
        // vouchers.
        assertNull(service.buildVoucher("ex_salebill", Set.of(7705L, 7706L, 7707L)));

        assertAmount("-200", amounts(vouchers(7705L)[0]).get("6001"));
        assertAmount("0", amounts(vouchers(7707L)[0]).values().stream().reduce(BigDecimal.ZERO, BigDecimal::add));
        assertEquals(0, vouchers(7706L).length);
        List<String> messages = QueryServiceHelper.query("ai_buildreport", "entryentity.message message",
                new QFilter[] { new QFilter("fsourcebillid", "=", 7706L) }).stream().map(r -> r.getString("message")).collect(Collectors.toList());
        // The report says the account could not be found, that one entry line was invalid and
        // removed, and that debit 339 does not match credit 39: the receivable of 300 plus 39 tax
        // stays on the debit side with only the tax left to credit.
        assertEquals(List.of("获取科目出错，请检查凭证模板科目相关配置。", "共检查出1行分录无效，需要删除", "凭证借贷不平衡：借方合计 339，贷方合计 39。"), messages);
    }

    @Test
    void takesTheDebitAccountAndTheCashFlowItemFromTheValueMapping() {
        assertNull(service.buildVoucher("ex_receiptbill", Set.of(7171L, 7172L)));

        // The same template gives the two receipts different debit accounts, which the value
        // mapping picks by department.
        assertAmount("500", amounts(vouchers(7171L)[0]).get("1002"));
        assertAmount("300", amounts(vouchers(7172L)[0]).get("1001"));
        // Besides the debit account, the receivable entry of receipt 7171 must carry cash flow
        // item 7111 from the mapping.
        assertTrue(QueryServiceHelper.exists("gl_voucher", new QFilter[] { new QFilter("sourcebill", "=", 7171L),
                new QFilter("entries.account.number", "=", "1122"), new QFilter("entries.maincfitem", "=", 7111L) }));
    }

    @Test
    void buildingABuiltBillAgainLeavesItsVoucher() {
        assertNull(service.buildVoucher("ex_salebill", Set.of(7704L)));
        Object voucherId = vouchers(7704L)[0].getPkValue();

        // The second run refuses, saying the bill already has vouchers in all of its entrusted
        // accounting books.
        assertEquals("单据在所有委托核算账簿下都已生成凭证。", service.buildVoucher("ex_salebill", Set.of(7704L)));
        DynamicObject[] vouchers = vouchers(7704L);
        assertEquals(1, vouchers.length);
        // The first voucher survives with the same id rather than being replaced.
        assertEquals(voucherId, vouchers[0].getPkValue());
    }

    @Test
    void aPreBuildRunLeavesAnotherRunsLockOnTheBill() {
        // User 8's run holds the lock of bill 7703 while user 7 pre-builds it, which takes no lock.
        RequestContext.get().setCurrUserId(8);
        // The batch call returns the ids it locked, so user 8 now holds bill 7703.
        Set<Long> held = MutexRequireUtil.requireMutexBatch("ex_salebill", Set.of(7703L));
        RequestContext.get().setCurrUserId(7);
        assertEquals(Set.of(7703L), held);
        try {
            // The options string is JSON; the pre-build flag makes this run take no lock.
            service.buildVoucher("ex_salebill", Set.of(7703L), "{\"preBuild\":true}");

            // An empty result shows the lock taken by user 8 is still held after the pre-build
            // run.
            assertEquals(Set.of(), MutexRequireUtil.requireMutexBatch("ex_salebill", Set.of(7703L)));
        } finally {
            // Released in finally so bill 7703 stays lockable for other tests even when an assert
            // fails.
            MutexRequireUtil.batchRelease("ex_salebill", held);
        }
    }
}
