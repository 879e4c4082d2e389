/*
 * Runs save and delete operations through the operation service on the account, dimension and base
 * data mapping entities, using example data loaded once before the tests, and checks which pks
 * succeed and which error or validate messages come back, in order. Two builders create new
 * mappings in memory: mapping() adds one org factor field and a row per org with its field values,
 * and baseDataMapping() adds a row per target and source pair. Saved mappings are reloaded to
 * check their stored rows, row indexes and import text.
 */
package kd.fi.ai.accountmaptype.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saves and deletes of the account, dimension and base data mappings of the example data. */
class MapTypeJobsTest {

    /**
     * Runs once before any test of the class, so every test reads the same loaded data.
     */
    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/template.json");
    }

    private static List<String> messages(OperationResult result) {
        List<String> texts = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Each message is prefixed with the pk of its object, so a test can tell which object
            // was refused; for new objects the tests build this prefix from getPkValue() after the
            // save.
            texts.add(info.getPkValue() + ": " + info.getMessage());
        }
        return texts;
    }

    /** A new mapping with one factor field (org) and the given rows of org, dimension value and extra fields. */
    private static DynamicObject mapping(String entity, Object... rows) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject(entity);
        map.set("number", "T-NEW");
        DynamicObject factor = map.getDynamicObjectCollection("fieldmapentry").addNew();
        factor.set("entityid", "bos_org");
        factor.set("fieldkey", "basefactor0");
        factor.set("datatype", "0");
        // rows is read in pairs: rows[i] is the org of a row and rows[i + 1] an Object[] of
        // alternating field names and values, e.g. 6101L, {"accounttable", 6801L} gives one row
        // with org 6101 and account table 6801; an odd count runs past the array end.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
            row.set("basefactortype0", "bos_org");
            row.set("basefactor0", rows[i]);
            // Throws ClassCastException when the second item of a pair is not an Object[].
            Object[] fields = (Object[]) rows[i + 1];
            for (int f = 0; f < fields.length; f += 2) {
                row.set((String) fields[f], fields[f + 1]);
            }
        }
        return map;
    }

    @Test
    void accountMappingIsNumberedOrRefusedForRepeatedFactors() {
        // A refused mapping first (6603, no target account) leaves the next ones checked.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_accountmaptype", new Object[] { 6603L, 6602L, 6601L });
        // 6601 is passed last but is the only pk saved; the other two each give one message, in
        // the order they were passed.
        assertEquals(Arrays.asList(6601L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("6603: 第“1”行目标会计科目不允许全部为空，请检查。", "6602: 第“2”行已存在相同的一组影响因素，请删除重复的数据。"),
                messages(result));

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(6601L, "ai_accountmaptype").getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.get(0).getInt("rowindex"));
        // The import text names each factor value of the row as entity and number, org first; the
        // stored mapping has a further factor that the builder does not add.
        assertEquals("bos_org:T-ORG1,[2]T-GRP:T-A1", rows.get(0).getString("bdinfoimport"));
        assertEquals(2, rows.get(1).getInt("rowindex"));
        assertEquals("bos_org:T-ORG2,[2]T-GRP:T-A1", rows.get(1).getString("bdinfoimport"));
    }

    @Test
    void accountMappingDropsRowsWithoutAccountOrRefusesAnEmptyTarget() {
        // Both rows have org 6101, but the second has no account field; the save drops it instead
        // of refusing the mapping, as the assertions below show.
        DynamicObject twoTables = mapping("ai_accountmaptype", 6101L, new Object[] { "accounttable", 6801L, "accfield", 6811L },
                6101L, new Object[] { "accounttable", 6802L });
        twoTables.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", 6801L);
        twoTables.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", 6802L);
        // Its only row has no account field, so the mapping is refused rather than saved empty.
        DynamicObject noAccount = mapping("ai_accountmaptype", 6102L, new Object[] { "accounttable", 6801L });
        noAccount.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", 6801L);

        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_accountmaptype", new Object[] { twoTables, noAccount });
        assertEquals(Arrays.asList(noAccount.getPkValue() + ": 第“1”行目标会计科目不允许全部为空，请检查。"), messages(result));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(twoTables.getPkValue(), "ai_accountmaptype")
                .getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(6811L, rows.get(0).getLong("accfield"));
        assertEquals(1, rows.get(0).getInt("rowindex"));
    }

    @Test
    void eachAccountMappingOfABatchDescribesOnlyItsOwnFactors() {
        DynamicObject orgOnly = mapping("ai_accountmaptype", 6101L, new Object[] { "accounttable", 6801L, "accfield", 6811L });
        orgOnly.getDynamicObjectCollection("mulaccttable").addNew().set("fbasedataid", 6801L);
        // Saved in the same batch before orgOnly, so its extra factor must not appear in orgOnly's
        // import text.
        DynamicObject withGroup = BusinessDataServiceHelper.loadSingle(6601L, "ai_accountmaptype");

        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_accountmaptype", new Object[] { withGroup, orgOnly });
        assertEquals(Arrays.asList(), messages(result));
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(orgOnly.getPkValue(), "ai_accountmaptype")
                .getDynamicObjectCollection("entryentity");
        // Only the org factor is listed, with no second part as in mapping 6601.
        assertEquals("bos_org:T-ORG1", rows.get(0).getString("bdinfoimport"));
    }

    @Test
    void dimensionMappingNeedsFactorsAndNoRepeats() {
        // 6503 has a row without factors and 6504 repeats a factor combination; only 6501 is
        // saved.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_asstdimmaptype", new Object[] { 6503L, 6504L, 6501L });
        assertEquals(Arrays.asList(6501L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("6503: 第2行存在无影响因素的无效数据。", "6504: 第2行影响因素组合已存在。"), messages(result));
    }

    @Test
    void dimensionMappingUsedByTemplateIsNotDeleted() {
        // 6501 is refused because a voucher template refers to it, while 6502 is deleted.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "ai_asstdimmaptype", new Object[] { 6501L, 6502L });
        assertEquals(Arrays.asList(6502L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("6501: 数据被凭证模板引用，不能删除。"), messages(result));
        // The successful delete really removes the record.
        assertNull(BusinessDataServiceHelper.loadSingle(6502L, "ai_asstdimmaptype"));
    }

    @Test
    void fundFlowMappingRefusesSupplementaryCashFlowItems() {
        // 6702 is refused because a row maps a fund-flow item to a supplementary cash-flow item.
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_basedatamapping", new Object[] { 6701L, 6702L });
        assertEquals(Arrays.asList(6701L), result.getSuccessPkIds());
        assertEquals(Arrays.asList("6702: 分录第2行，在映射规则中不能存在资金用途映射到现金流量项目的补充资料。"), messages(result));
    }

    @Test
    void baseDataMappingNeedsTargetAndDistinctSources() {
        // Arguments come in (target, source) pairs, and a null leaves that field empty; repeated
        // has two identical rows, so its message names row 2.
        DynamicObject noTarget = baseDataMapping(null, 6841L);
        DynamicObject noSource = baseDataMapping(6831L, null);
        DynamicObject repeated = baseDataMapping(6831L, 6841L, 6831L, 6841L);
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_basedatamapping", new Object[] { noTarget, noSource, repeated });
        assertEquals(Arrays.asList(noTarget.getPkValue() + ": 分录第1行，目标数据不能为空。", noSource.getPkValue() + ": 分录第1行，源数据不能都为空。",
                repeated.getPkValue() + ": 分录第2行，已存在相同的一组源数据。"), messages(result));
    }

    /** A new mapping of fund-flow items to cash-flow items, one row per pair of target and source. */
    private static DynamicObject baseDataMapping(Long... targetsAndSources) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("ai_basedatamapping");
        map.set("number", "T-NEW");
        map.set("destbasedata", "gl_cashflowitem");
        map.set("factorvalue_base", "cas_fundflowitem");
        // targetsAndSources[i] is the target of a row and [i + 1] its source; an odd count runs
        // past the array end.
        for (int i = 0; i < targetsAndSources.length; i += 2) {
            DynamicObject row = map.getDynamicObjectCollection("entryentity").addNew();
            row.set("destdatatype", "gl_cashflowitem");
            row.set("destdatamapping", targetsAndSources[i]);
            row.set("srcdatatype0", "cas_fundflowitem");
            row.set("srcdatamapping0", targetsAndSources[i + 1]);
        }
        return map;
    }
}
