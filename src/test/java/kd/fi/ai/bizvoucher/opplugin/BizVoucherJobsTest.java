/*
 * Exercises the business-voucher operations against data that is loaded once. The operations
 * covered are building business vouchers from mid-state rows, generating and deleting ledger
 * vouchers, and the checks the save operation runs. Each test runs
 * OperationServiceHelper.executeOperate on fixed ids from the example data. It then compares the
 * success ids and the per-record messages that messages groups, or queries the store for what the
 * operation left behind. The last test writes an org parameter and puts it back in a finally
 * block, so later tests see the parameter empty again.
 */
package kd.fi.ai.bizvoucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Operations on event-library (business) vouchers on the example data: bills of
 * ex_salebill built through template 7601 of voucher.json, and the vouchers, business vouchers and
 * mid-state rows of bizvoucher-jobs.json.
 */
class BizVoucherJobsTest {

    /**
     * Runs once before the tests. It loads both data files into the same store and sets current
     * user id 7, which every operation in this class then runs under.
     */
    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/voucher.json");
        Main.load("example/data/bizvoucher-jobs.json");
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Groups every error or validation info by its pk value, so a record with two failures gets a
     * two-element list in the order the result reports them, as the two-bill-type test expects.
     * Map.equals ignores key order, but list order still counts. An empty map means the result
     * reported nothing at all.
     */
    private static Map<Object, List<String>> messages(OperationResult result) {
        Map<Object, List<String>> messages = new LinkedHashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage());
        }
        return messages;
    }

    /**
     * True when at least one row of the entity has this id. The tests use it to see whether an
     * operation deleted or kept a row.
     */
    private static boolean exists(String entity, long id) {
        return QueryServiceHelper.exists(entity, new QFilter[] { new QFilter("id", "=", id) });
    }

    /**
     * Goes through the save operation and its checks, unlike SaveServiceHelper.save, which only
     * stores a row.
     */
    private static OperationResult save(long id) {
        return OperationServiceHelper.executeOperate("save", "ai_bizvoucher", new Object[] { id });
    }

    @Test
    void midStateRowsFillTheirBusinessVoucherAndStaleRowsAreDropped() {
        OperationResult result = OperationServiceHelper.executeOperate("generatebizvoucher", "ai_midlebizvoucher",
                new Object[] { 9801L, 9803L, 9804L });

        // Empty even for 9803 and 9804, so deleting a stale row is not reported as an error.
        assertEquals(Map.of(), messages(result));
        // 9801 was built: its business voucher now has the template's entries and the row is done.
        List<DynamicObject> entries = QueryServiceHelper.query("ai_bizvoucher", "entryentity.debitlocal debit,entryentity.creditlocal credit",
                new QFilter[] { new QFilter("id", "=", 9501L) });
        // Business voucher 9501 gets one query row per entry. Summing from ZERO, the three debits
        // must total 678; compareTo is used because BigDecimal.equals would also compare scale.
        assertEquals(3, entries.size());
        assertEquals(0, new BigDecimal("678").compareTo(entries.stream().map(e -> e.getBigDecimal("debit")).reduce(BigDecimal.ZERO, BigDecimal::add)));
        assertFalse(exists("ai_midlebizvoucher", 9801L));
        // 9803's business voucher already has entries and 9804's voucher is gone: both are deleted.
        assertFalse(exists("ai_midlebizvoucher", 9803L));
        assertFalse(exists("ai_midlebizvoucher", 9804L));
    }

    @Test
    void aBillTheTemplateRefusesKeepsItsMidStateRowAndIsReported() {
        // The result is ignored. The test checks only that the row survives and that a build
        // report exists for source bill 9702 with the expected message.
        OperationServiceHelper.executeOperate("generatebizvoucher", "ai_midlebizvoucher", new Object[] { 9802L });

        assertTrue(exists("ai_midlebizvoucher", 9802L));
        assertTrue(QueryServiceHelper.exists("ai_buildreport", new QFilter[] { new QFilter("fsourcebillid", "=", 9702L),
                new QFilter("entryentity.message", "=", "单据不满足凭证模板的适用条件。") }));
    }

    @Test
    void generatesTheVoucherOfABusinessVoucherAndRefusesBuiltOrEmptyOnes() {
        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", "ai_bizvoucher", new Object[] { 9511L, 9512L, 9513L });

        // Only 9511 succeeds: 9512 already has a voucher and 9513 has no entries, and each of them
        // gets one message.
        assertEquals(List.of(9511L), result.getSuccessPkIds());
        assertEquals(Map.of(9512L, List.of("已存在对应的凭证，操作失败。"),
                9513L, List.of("事件库未保存分录数据，请删除后由单据重新生成。")), messages(result));
        // A non-zero glvoucherid shows that the new ledger voucher was linked back to the business
        // voucher.
        long voucherId = QueryServiceHelper.queryOne("ai_bizvoucher", "glvoucherid", new QFilter[] { new QFilter("id", "=", 9511L) }).getLong("glvoucherid");
        assertNotEquals(0L, voucherId);
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "sourcebill,debitlocamount,creditlocamount", new QFilter[] { new QFilter("id", "=", voucherId) });
        assertEquals(9703L, voucher.getLong("sourcebill"));
        // Debit and credit local totals are both 226, so the generated voucher is balanced.
        assertEquals(0, new BigDecimal("226").compareTo(voucher.getBigDecimal("debitlocamount")));
        assertEquals(0, new BigDecimal("226").compareTo(voucher.getBigDecimal("creditlocamount")));
    }

    @Test
    void businessVouchersOfTwoBillTypesAreAllRefused() {
        // With two bill types in one call, no id succeeds. 9512 gets its already-built message
        // first and then the bill-type message, while 9514 gets only the bill-type message.
        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", "ai_bizvoucher", new Object[] { 9512L, 9514L });

        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(Map.of(9512L, List.of("已存在对应的凭证，操作失败。", "生成凭证不允许存在多种单据类型。"),
                9514L, List.of("生成凭证不允许存在多种单据类型。")), messages(result));
    }

    @Test
    void deletesTheVoucherBehindABusinessVoucherButNotAMissingOrAuditedOne() {
        // 9521's voucher 9603 is removed. 9522 has no voucher, and 9523's audited voucher 9604
        // stays in the store.
        OperationResult result = OperationServiceHelper.executeOperate("deletevoucher", "ai_bizvoucher", new Object[] { 9521L, 9522L, 9523L });

        assertEquals(List.of(9521L), result.getSuccessPkIds());
        assertEquals(Map.of(9522L, List.of("凭证未生成，删除失败。"), 9523L, List.of("凭证已审核，删除失败。")), messages(result));
        assertFalse(exists("gl_voucher", 9603L));
        assertTrue(exists("gl_voucher", 9604L));
    }

    @Test
    void savesABalancedBusinessVoucherAndRefusesAnUnbalancedOne() {
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_bizvoucher", new Object[] { 9531L, 9532L });

        assertEquals(List.of(9531L), result.getSuccessPkIds());
        // The message starts with a space and prints both amounts with ten decimals, 100 against
        // 90. It is compared exactly, so any change in formatting fails this test.
        assertEquals(Map.of(9532L, List.of(" 本位币借贷不相等，借方金额100.0000000000，贷方金额90.0000000000。")), messages(result));
    }

    @Test
    void aVoucherNeedsEntriesAndAtLeastTwoOneSidedLines() {
        // A voucher without entries yields this single message and no balance or line-count
        // messages.
        assertEquals(Map.of(9533L, List.of("凭证分录不允许为空。")), messages(save(9533L)));
        // A line with both sides is also counted as a credit, so the debit side comes out empty.
        assertEquals(Map.of(9534L, List.of("第1行，科目 1122：借贷方都有值。", " 本位币借贷不相等，借方金额0，贷方金额50.0000000000。",
                "凭证应该至少存在两条分录。")), messages(save(9534L)));
    }

    @Test
    void currentAndQuantityAccountsNeedTheirExtraValues() {
        // Line 1 is a current account expiring before the business date (reported one line on),
        // line 2 a quantity account with no unit whose 3 x 30 does not give 80.
        assertEquals(Map.of(9535L, List.of("第2行，到期日不能在业务日期之前。", "第2行，科目 1403：单价、数量与实际发生额不一致。",
                "第2行，科目 1403：计量单位未填写。")), messages(save(9535L)));
    }

    @Test
    void aBalancedCommonDimensionMustNetToZero() {
        // The message names the dimension value Project A whose debits and credits do not net to
        // zero.
        assertEquals(Map.of(9536L, List.of("Project A属于平衡公共维度，但是存在借贷不平。")), messages(save(9536L)));
    }

    @Test
    void aRequiredCommonDimensionMustBeFilledOnEveryLine() {
        assertEquals(Map.of(9537L, List.of("公共维度未填写。")), messages(save(9537L)));
    }

    @Test
    void originalAmountsOfTwoCurrenciesAreNotComparedWhenTheOrgChecksThem() {
        // 100 in BV-CNY on the debit side against 20 in CNY at rate 5 on the credit side.
        DynamicObject vo = BusinessDataServiceHelper.newDynamicObject("ai_bizvoucher");
        // Builds a new business voucher in memory for org 7001 and book 7061, with 9921 as local
        // currency.
        vo.set("billno", "BV-TWOCUR");
        vo.set("billstatus", "A");
        vo.set("org", 7001L);
        vo.set("book", 7061L);
        vo.set("localcur", 9921L);
        vo.set("bizdate", Date.valueOf("2024-06-25"));
        // Each array holds account, currency, local rate, side, original amount and local amount.
        // The debit is 100 in 9921 at rate 1, giving 100 local. The credit is 20 in 7021 at rate
        // 5, also giving 100 local. The local sides balance while the original amounts differ.
        Object[][] lines = { { 7101L, 9921L, 1, "debit", 100, 100 }, { 7102L, 7021L, 5, "credit", 20, 100 } };
        for (Object[] line : lines) {
            DynamicObject entry = vo.getDynamicObjectCollection("entryentity").addNew();
            entry.set("account", line[0]);
            entry.set("currency", line[1]);
            entry.set("localrate", line[2]);
            // The side word plus "ori" or "local" picks the field, for example debitori and
            // debitlocal.
            entry.set(line[3] + "ori", line[4]);
            entry.set(line[3] + "local", line[5]);
            entry.set("edescription", "Sale abroad");
        }
        // Stored without the save operation, so none of its checks run until the save below.
        SaveServiceHelper.save(new DynamicObject[] { vo });

        // Turns checkoriamount on for org 7001 in the gl app. The finally block writes an empty
        // map back so other tests do not inherit the setting.
        SystemParamServiceHelper.saveAppParameter("gl", "10", 7001L, 0L, Map.of("checkoriamount", true));
        try {
            assertEquals(Map.of(), messages(save(vo.getLong("id"))));
        } finally {
            SystemParamServiceHelper.saveAppParameter("gl", "10", 7001L, 0L, Map.of());
        }
    }
}
