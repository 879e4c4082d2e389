/*
 * Tests value mappings of type fah_valmap_typenew against data loaded once for the class, and
 * against fresh mappings from newMapping in the tests that write. template builds an import
 * workbook from the mapping's own export layout and fills data rows from row index 6 on;
 * uploadDataVal imports it under a batch id, and inputs reads the stored input values back per
 * org. Export, query, duplicate check and lookup by org, input and day run on mapping 3101, whose
 * number is MT-01.
 */
package kd.fi.v2.fah.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.MappingMetaCache;
import kd.fi.v2.fah.models.mapping.MappingSearchParam;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.util.FahUploadDataValUtil;

/** Value mapping MT-01 of the example data: import, export, query, duplicate check and lookup. */
class ValueMappingJobsTest {
    /**
     * Id of mapping MT-01 from the loaded data, used by the tests that only read.
     */
    private static final long MAPPING = 3101L;

    @BeforeAll
    static void loadExampleData() throws Exception {
        // Both a JSON data file and an SQL script are loaded; user 7 becomes the current user for
        // the imports and saves.
        Main.load("example/data/valmap.json");
        Main.load("example/data/flexvalues.sql");
        RequestContext.get().setCurrUserId(7);
    }

    private static Workbook template(long mapping, String[]... rows) {
        // With false the workbook is the bare template; its header rows fill the top, as the
        // export test finds column headers at row index 4, so data starts at index 6, which the
        // import reports as row 7.
        Workbook wb = FahFlexExportUtil.buildWorkBookOfMapping("fah_valmap_typenew", mapping, false);
        Sheet sheet = wb.getSheetAt(0);
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(6 + i);
            for (int c = 0; c < rows[i].length; c++) {
                // Every cell is written as text, dates and account numbers included; the
                // typed-cell test overwrites some of them afterwards.
                row.createCell(c).setCellValue(rows[i][c]);
            }
        }
        return wb;
    }

    private static List<String> inputs(long mapping, long org) {
        List<String> values = new ArrayList<>();
        // Only value rows of type '1' are read, and only ftxtattr1, which holds the dept value
        // written in column 3; ordering by fserialnumber keeps the rows in sheet order.
        DB.queryDataSet("test", DBRoute.of("ai"), "select ftxtattr1 from t_fah_flex_mapval where fmaptypeid = ? and fownorgid = ? and fmapvaluetype = '1' order by fserialnumber",
                new Object[] { mapping, org }).forEach(r -> values.add(r.getString("ftxtattr1")));
        return values;
    }

    private static long newMapping() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fah_valmap_typenew");
        // The number is made unique with a generated id; struc 3002 and org 100 tie the new type
        // to the loaded structure and org.
        type.set("number", "MT-" + DB.genLongId("t_fah_valmap_type"));
        type.set("struc", 3002L);
        type.set("org", 100L);
        SaveServiceHelper.save(new DynamicObject[] { type });
        // The org row makes org 100 an owner of custom values of this mapping; the import test
        // later adds org 101 the same way.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("fah_valmap_type_org");
        org.set("maptype", type.getPkValue());
        org.set("ownorg", 100L);
        org.set("iscustom", true);
        SaveServiceHelper.save(new DynamicObject[] { org });
        return (Long) type.getPkValue();
    }

    @Test
    void importWritesTheRowsOfEachOrgAndRefusesAnOrgWithABadRow() {
        long mapping = newMapping();
        FahUploadDataValUtil.uploadDataVal("fah_valmap_typenew",
                template(mapping, new String[] { "ORG-100", "2026-01-01", "2026-12-31", "D21", "1001", "CF01" }), DB.genLongId("batch"));
        assertEquals(List.of("D21"), inputs(mapping, 100));

        long batch = DB.genLongId("batch");
        FahUploadDataValUtil.uploadDataVal("fah_valmap_typenew",
                template(mapping, new String[] { "ORG-100", "2026-01-01", "2026-12-31", "D22", "9999", "CF01" }), batch);
        assertEquals(List.of("D21"), inputs(mapping, 100));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(batch, "fah_flex_importlog");
        assertEquals("第7行,不存在（或被禁用）编码为9999的科目，请检查", log.getDynamicObjectCollection("entryentity").get(0).getString("msg"));

        // A bad row of one org leaves the good rows of the other org unwritten too.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("fah_valmap_type_org");
        // Org 101 is made an owner before the upload, so its row can only be held back by org
        // 100's bad row.
        org.set("maptype", mapping);
        org.set("ownorg", 101L);
        org.set("iscustom", true);
        SaveServiceHelper.save(new DynamicObject[] { org });
        FahUploadDataValUtil.uploadDataVal("fah_valmap_typenew", template(mapping,
                new String[] { "ORG-100", "2026-01-01", "2026-12-31", "D23", "9999", "CF01" },
                new String[] { "ORG-101", "2026-01-01", "2026-12-31", "D24", "1001", "CF01" }), DB.genLongId("batch"));
        assertEquals(List.of(), inputs(mapping, 101));
    }

    @Test
    void importReadsNumbersAndDatesTypedAsSuch() {
        long mapping = newMapping();
        // Starts from text cells, effect date and account blank and the expire date in dotted
        // day.month.year text; the effect date and account are then overwritten with typed cells.
        Workbook wb = template(mapping, new String[] { "ORG-100", "", "31.12.2026", "D41", "", "CF01" });
        Row row = wb.getSheetAt(0).getRow(6);
        CellStyle dateStyle = wb.createCellStyle();
        // The yyyy-mm-dd format marks the numeric cell written from LocalDate as a date cell,
        // which the import must read as a date.
        dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        row.getCell(1).setCellValue(LocalDate.of(2026, 3, 1));
        row.getCell(1).setCellStyle(dateStyle);
        // A numeric 1001 must still match account number 1001.
        row.getCell(4).setCellValue(1001);

        FahUploadDataValUtil.uploadDataVal("fah_valmap_typenew", wb, DB.genLongId("batch"));

        assertEquals(List.of("D41"), inputs(mapping, 100));
        List<String> effectDates = new ArrayList<>();
        DB.queryDataSet("test", DBRoute.of("ai"), "select feffectdate, fexpiredate from t_fah_flex_mapval where fmaptypeid = ? and fmapvaluetype = '1'",
                new Object[] { mapping }).forEach(r -> effectDates.add(new SimpleDateFormat("yyyy-MM-dd").format(r.getDate("feffectdate"))
                        + " " + new SimpleDateFormat("yyyy-MM-dd").format(r.getDate("fexpiredate"))));
        // The typed effect date and the dotted text expire date both land as dates in the stored
        // row.
        assertEquals(List.of("2026-03-01 2026-12-31"), effectDates);
    }

    @Test
    void exportWithDataWritesAWorkbookThatListsTheMappingRows() throws Exception {
        // true exports the data rows as well; the returned URL is a file URI that POI opens.
        String url = FahFlexExportUtil.export(MAPPING, "fah_valmap_typenew", true);
        List<String> lines = new ArrayList<>();
        try (Workbook wb = WorkbookFactory.create(new File(new URI(url)))) {
            for (Row row : wb.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                // DataFormatter renders each cell as displayed, so dates come out with slashes;
                // each line is its cells joined by | with a trailing |.
                row.forEach(c -> line.append(new DataFormatter().formatCellValue(c)).append('|'));
                lines.add(line.toString());
            }
        }
        // Row index 4 holds the column headers; org 100's D01 row is one of the data lines after
        // it.
        assertEquals("ownorg|effectdate|expiredate|dept|account|cashflow|", lines.get(4));
        assertTrue(lines.contains("ORG-100|2026/01/01|2026/12/31|D01|1001|CF01|"), lines.toString());
    }

    @Test
    void queryReturnsTheInputAndOutputLinesOfAMapping() {
        MappingDataCollection data = new DBValueSetAndMappingServiceImpl().queryMappingData(MAPPING);
        assertEquals("MT-01", data.getNumber());
        // Only a lower bound is asserted on the number of lines.
        assertTrue(data.getDataCol().size() >= 4);
    }

    @Test
    void duplicateCheckReportsRowsWithTheSameInputsInOneOrg() {
        long mapping = newMapping();
        FahUploadDataValUtil.uploadDataVal("fah_valmap_typenew", template(mapping,
                new String[] { "ORG-100", "2026-01-01", "2026-12-31", "D31", "1001", "CF01" },
                new String[] { "ORG-100", "2026-01-01", "2026-12-31", "D32", "1001", "CF01" },
                new String[] { "ORG-100", "2026-06-01", "2026-12-31", "D31", "6601", "CF01" }), DB.genLongId("batch"));

        // The key of the returned pair maps an org id to groups of duplicate data row numbers.
        Map<Long, List<Set<Integer>>> duplicates = new DuplicateMappingChecker().checkSingleValueDuplicate(mapping).getKey();
        // Rows 1 and 3 share dept D31 in org 100 and are reported though their dates and accounts
        // differ; row 2 with D32 stands apart. Row numbers count data rows from 1.
        assertEquals(Map.of(100L, List.of(Set.of(1, 3))), duplicates);
    }

    @Test
    void lookupFindsTheAccountAndCashFlowItemMappedForAnOrgsInputs() {
        SingleValueDataMappingServiceImpl service = new SingleValueDataMappingServiceImpl();
        Date day = java.sql.Date.valueOf("2026-05-01");
        // Org 100 with D01 maps to account 5001 and org 101 with D02 to 5002; the cash flow item
        // of org 100 with D01 is 5101.
        assertEquals(5001L, service.searchAcctMapping(day, MAPPING, 88L, param(100L, "D01", day)));
        assertEquals(5002L, service.searchAcctMapping(day, MAPPING, 88L, param(101L, "D02", day)));
        assertEquals(5101L, service.searchCashFlowItemMapping(day, MAPPING, param(100L, "D01", day)));
        // An unknown dept, or a query day outside the rows' effect range, yields null rather than
        // an error.
        assertNull(service.searchAcctMapping(day, MAPPING, 88L, param(100L, "D99", day)));
        assertNull(service.searchAcctMapping(java.sql.Date.valueOf("2027-05-01"), MAPPING, 88L, param(100L, "D01", java.sql.Date.valueOf("2027-05-01"))));
    }

    private static MappingSearchParam param(long org, String dept, Date day) {
        // The param is built from the cached meta of MAPPING; values holds the inputs in order,
        // here the dept alone.
        MappingSearchParam param = new MappingSearchParam(MappingMetaCache.getMappingMetaCached(MAPPING));
        param.setOrgId(org);
        param.setQueryDate(day);
        param.setValues(new Object[] { dept });
        return param;
    }
}
