/*
 * Checks that running the save operation on a template, a DAP config or a bill mapping refreshes
 * what DapCache and the "ai" AppCache serve, while a direct store write does not. Each test first
 * reads the cache so it is filled, then changes the stored row, runs the save operation, and reads
 * the cache again.
 */
package kd.fi.ai.dap.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapCache;

/** Saves of templates, DAP configs and bill mappings of the example data and the caches behind them. */
class DapCacheJobsTest {

    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/template.json");
    }

    /**
     * Wraps one id in the pk array that executeOperate takes.
     */
    private static Object[] ids(long id) {
        return new Object[] { id };
    }

    @Test
    void savedTemplateReplacesCachedOne() {
        // Both reads fill the caches, so the later reads show whether anything refreshed them.
        assertEquals("bizdate", DapCache.getTemplate(6002L, null).getVchDateSet());
        DapCache.getDapConfigCache("ex_tplbill", 0);

        DynamicObject row = BusinessDataServiceHelper.loadSingle(6002L, "ai_vchtemplate");
        VCHTemplate template = VCHTemplate.deserializeFromString(row.getString("fxml"), null);
        template.setVchDateSet("newdate");
        // serializeToString returns a map, and its JSON form under KEY_JSON is written back into
        // fxml.
        row.set("fxml", template.serializeToString().get(VCHTemplate.KEY_JSON));
        // A plain store write leaves the cached template in place.
        SaveServiceHelper.save(new DynamicObject[] { row });
        assertEquals("bizdate", DapCache.getTemplate(6002L, null).getVchDateSet());

        // Once the save operation runs, the cached template carries newdate, and the DAP config
        // cache of ex_tplbill lists newdate among its voucher date fields.
        assertTrue(OperationServiceHelper.executeOperate("save", "ai_vchtemplate", ids(6002L)).isSuccess());
        assertEquals("newdate", DapCache.getTemplate(6002L, null).getVchDateSet());
        assertTrue(DapCache.getDapConfigCache("ex_tplbill", 0).getVoucherDateFields().contains("newdate"));
    }

    @Test
    void savedDapConfigDropsItsCaches() {
        assertEquals("", DapCache.getDapConfigCache("ex_tplbill", 0).getOper());
        // Seeds a write-back plugin entry, so the later null check proves that the config save
        // removed it.
        AppCache.get("ai").put("ai-dap-writebackplugin", "cached");
        DynamicObject config = BusinessDataServiceHelper.loadSingle(6401L, "ai_dapconfig");
        config.set("oper", "audit");
        SaveServiceHelper.save(new DynamicObject[] { config });

        assertTrue(OperationServiceHelper.executeOperate("save", "ai_dapconfig", ids(6401L)).isSuccess());
        assertEquals("audit", DapCache.getDapConfigCache("ex_tplbill", 0).getOper());
        assertNull(AppCache.get("ai").get("ai-dap-writebackplugin", String.class));
    }

    @Test
    void savedBillMappingClearsParentBillOfTarget() {
        // Config 6402 points to ex_tplbill as parent bill before mapping 6451 is saved, and the
        // reference is null after.
        assertEquals("ex_tplbill", BusinessDataServiceHelper.loadSingle(6402L, "ai_dapconfig").getString("parentbill.id"));
        assertTrue(OperationServiceHelper.executeOperate("save", "ai_mapping", ids(6451L)).isSuccess());
        assertNull(BusinessDataServiceHelper.loadSingle(6402L, "ai_dapconfig").getDynamicObject("parentbill"));
    }
}
