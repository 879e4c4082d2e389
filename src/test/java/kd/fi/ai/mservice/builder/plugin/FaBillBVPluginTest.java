/*
 * Runs BuildVoucherServiceImpl.buildVoucher on fixed-asset bills from the example data and checks
 * what was stored afterwards. It looks at vouchers through vouchers, at the bills' voucherflag and
 * at the build report. One test puts a change bill whose accounts cancel out next to one that
 * builds. The other builds the same financial cards with the asset parameter off and then on,
 * restoring it in finally.
 */
package kd.fi.ai.mservice.builder.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.mservice.service.BuildVoucherServiceImpl;

/**
 * The fixed-asset build plug-ins as the voucher build runs them, registered on the asset
 * change bill (fa_change_dept) and the financial card (fa_card_fin) of the example data.
 */
class FaBillBVPluginTest {

    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/voucher.json");
        Main.load("example/data/voucher-fa.json");
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Loads the ledger vouchers of one source bill with only id, entry account and entry local
     * debit. Asserting on any other field would need it added here.
     */
    private static DynamicObject[] vouchers(String billType, long billId) {
        return BusinessDataServiceHelper.load("gl_voucher", "id,entries.account,entries.debitlocal",
                new QFilter[] {new QFilter("sourcebilltype", "=", billType), new QFilter("sourcebill", "=", billId)});
    }

    @Test
    void changeBillWhoseAccountsNetToZeroGetsNoVoucher() {
        // For this pair of bills buildVoucher returns null, yet it still builds 9202's voucher.
        assertNull(new BuildVoucherServiceImpl().buildVoucher("fa_change_dept", Set.of(9201L, 9202L)));

        // Bill 9201 gets no voucher and keeps voucherflag "A", and the reason is written to the
        // build report.
        assertEquals(0, vouchers("fa_change_dept", 9201L).length);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(9201L, "fa_change_dept").getString("voucherflag"));
        assertTrue(QueryServiceHelper.exists("ai_buildreport", new QFilter[] {new QFilter("fsourcebillid", "=", 9201L),
                new QFilter("entryentity.message", "=", "变更前后科目相同、借贷相反、金额相同，无需生成凭证")}));

        // Bill 9202 gets one voucher whose first entry debits account 1601.02 with 5000. The
        // trimmed voucherflag is empty.
        DynamicObject[] changed = vouchers("fa_change_dept", 9202L);
        assertEquals(1, changed.length);
        DynamicObject debit = changed[0].getDynamicObjectCollection("entries").get(0);
        assertEquals("1601.02", debit.getString("account.number"));
        assertEquals(0, new BigDecimal("5000").compareTo(debit.getBigDecimal("debitlocal")));
        assertEquals("", BusinessDataServiceHelper.loadSingle(9202L, "fa_change_dept").getString("voucherflag").trim());
    }

    @Test
    void cardsAreChosenByTheAssetParameter() {
        // Parameter off: the current cards (no historical copies) build vouchers.
        new BuildVoucherServiceImpl().buildVoucher("fa_card_fin", Set.of(9211L, 9212L));
        // With the parameter off, card 9211 builds nothing and 9212 builds one voucher.
        assertEquals(0, vouchers("fa_card_fin", 9211L).length);
        assertEquals(1, vouchers("fa_card_fin", 9212L).length);

        // Parameter on: only the cards of the opening data do.
        SystemParamServiceHelper.saveAppParameter(AbstractFaBillBVPlugin.APP_ID_FA, "15", 0L, 0L,
                Map.of(AbstractFaBillBVPlugin.PARAM_KEY_CURPERIOD_SPLIT, true));
        try {
            new BuildVoucherServiceImpl().buildVoucher("fa_card_fin", Set.of(9211L));
        } finally {
            SystemParamServiceHelper.saveAppParameter(AbstractFaBillBVPlugin.APP_ID_FA, "15", 0L, 0L, Map.of());
        }
        assertEquals(1, vouchers("fa_card_fin", 9211L).length);
    }
}
