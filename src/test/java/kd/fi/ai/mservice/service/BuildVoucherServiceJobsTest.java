/*
 * Exercises three jobs of BuildVoucherServiceImpl on the example voucher data: preview, voucher
 * merge and the naming of the entities that hold vouchers. A preview is requested through a page
 * id in the options JSON, and its voucher, bill ids and template id are read back from the accSys
 * distributed cache under keys prefixed with that page id. mergeGLVouchers is run per template
 * number, and its effect is read from the ai_daptracker rows that link bills to vouchers. A
 * template that builds one voucher per bill must leave its vouchers as they are.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.service.BuildVoucherService;

/**
 * Voucher preview, the merge of the vouchers of a merge code and the entities that hold
 * vouchers, on the voucher example data: sale bills 9311-9312 for template 7601, purchase
 * bills of the merge template V9-MRG (one voucher for the bills of a day) with the saved vouchers
 * 9401-9402 of bills 9303-9304, and of template V9-ONE (a voucher per bill).
 */
class BuildVoucherServiceJobsTest {

    private final BuildVoucherService service = new BuildVoucherServiceImpl();

    /**
     * The preview writes to this cache module, so the test reads its keys from here.
     */
    private final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.accSys);

    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/voucher.json");
        Main.load("example/data/voucher-preview.json");
        Main.load("example/data/voucher-merge.json");
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Reads the voucher ids a bill is tracked to, so merges show up as two bills sharing one set.
     */
    private static Set<Long> voucherIds(String billType, long billId) {
        return QueryServiceHelper.query("ai_daptracker", "voucherid", new QFilter[] {
                new QFilter("billtype", "=", billType), new QFilter("sourcebillid", "=", billId)})
                .stream().map(t -> t.getLong("voucherid")).collect(Collectors.toSet());
    }

    private static DynamicObject voucher(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "gl_voucher");
    }

    @Test
    void previewPutsTheVoucherInThePageCacheAndSavesNothing() {
        // Only a previewpageid is passed, which makes the run a preview: the voucher goes to the
        // cache and nothing is saved.
        assertNull(service.buildVoucher("ex_salebill", Set.of(9311L), "{\"previewpageid\":\"PV9311\"}"));

        // The key suffix is spelled as the service writes it.
        JSONObject preview = JSON.parseObject(cache.get("PV9311_perviewvoucher"));
        assertEquals(9311L, preview.getLongValue("sourceBillId"));
        // Debit total of the previewed voucher for bill 9311.
        assertEquals(0, new BigDecimal("678").compareTo(preview.getBigDecimal("debitlocamount")));
        assertEquals(3, preview.getJSONArray("entryRows").size());
        // The bill ids are stored as a JSON array string and the template id as plain text.
        assertEquals("[9311]", cache.get("PV9311_billid"));
        assertEquals("7601", cache.get("PV9311_vchtemplateid"));
        assertFalse(QueryServiceHelper.exists("gl_voucher", new QFilter[] {new QFilter("sourcebill", "=", 9311L)}));
        assertEquals(Set.of(), voucherIds("ex_salebill", 9311L));
    }

    @Test
    void aPageThatHoldsAPreviewIsNotPreviewedAgain() {
        service.buildVoucher("ex_salebill", Set.of(9312L), "{\"previewpageid\":\"PV-AGAIN\"}");
        String first = cache.get("PV-AGAIN_perviewvoucher");

        // A second request on the same page id returns null and leaves the cached preview of bill
        // 9312 untouched.
        assertNull(service.buildVoucher("ex_salebill", Set.of(9311L), "{\"previewpageid\":\"PV-AGAIN\"}"));
        assertEquals(first, cache.get("PV-AGAIN_perviewvoucher"));
        assertEquals("[9312]", cache.get("PV-AGAIN_billid"));
    }

    @Test
    void mergesTheVouchersBuiltForAMergeCodeIntoOne() {
        assertNull(service.buildVoucher("ex_purbill", Set.of(9301L)));
        assertNull(service.buildVoucher("ex_purbill", Set.of(9302L)));
        // Before the merge each bill is tracked to a voucher of its own.
        assertFalse(voucherIds("ex_purbill", 9301L).equals(voucherIds("ex_purbill", 9302L)));

        assertNull(service.mergeGLVouchers("V9-MRG", "ex_purbill"));

        Set<Long> merged = voucherIds("ex_purbill", 9301L);
        // After the merge both bills are tracked to the same voucher set.
        assertEquals(merged, voucherIds("ex_purbill", 9302L));
        DynamicObject voucher = voucher(merged.iterator().next());
        // The merged voucher totals 750 on the debit side across four entries.
        assertEquals(0, new BigDecimal("750").compareTo(voucher.getBigDecimal("debitlocamount")));
        assertEquals(4, voucher.getDynamicObjectCollection("entries").size());
        // The saved vouchers of another booked date make a merged voucher of their own.
        assertEquals(Set.of(9401L), voucherIds("ex_purbill", 9304L));
        assertEquals(0, new BigDecimal("200").compareTo(voucher(9401L).getBigDecimal("creditlocamount")));
        // Voucher 9402 is gone once its content is merged into 9401.
        assertNull(voucher(9402L));
    }

    @Test
    void vouchersOfATemplateThatBuildsOnePerBillAreNotMerged() {
        service.buildVoucher("ex_purbill", Set.of(9305L, 9306L));
        Set<Long> first = voucherIds("ex_purbill", 9305L);
        Set<Long> second = voucherIds("ex_purbill", 9306L);

        // Merging by template V9-ONE still returns null, yet each bill keeps its own voucher.
        assertNull(service.mergeGLVouchers("V9-ONE", "ex_purbill"));
        assertEquals(first, voucherIds("ex_purbill", 9305L));
        assertEquals(second, voucherIds("ex_purbill", 9306L));
        assertFalse(first.equals(second));
    }

    @Test
    void answersTheEntitiesThatHoldVouchers() {
        // A saved voucher id maps to gl_voucher.
        assertEquals("gl_voucher", service.getVoucherEntity(9401L));
        // The two arguments are an id of org 7001 and 7051 from the example data, and the preview
        // voucher entity is answered for them.
        assertEquals("ai_previewvoucher", service.getPreviewVoucherEntity(7001L, 7051L));
    }
}
