/*
 * Exercises voucher template services against data loaded once for the class, with 7 set as the
 * current user. It covers template selection for source bills, evaluation of a template's filter
 * on bill data, export of a template as a zip packet and its import into org 6102, and the XML
 * round trip through MarshallingContext and UnmarshallingContext. Templates TPL-6001 and TPL-6002
 * and bills 6301 and 6302 come from the loaded data. The import test deletes every template it
 * created in org 6102 in a finally block, so later runs don't meet the imported number.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.convert.core.MarshallingContext;
import kd.fi.ai.convert.core.UnmarshallingContext;

/** Voucher templates TPL-6001/TPL-6002 of the example data: selection, packets and XML. */
class VchTemplateJobsTest {
    /**
     * Entity name of voucher templates, used for loading, deleting and as the entity key of both
     * marshalling contexts.
     */
    private static final String TEMPLATE = "ai_vchtemplate";

    @BeforeAll
    static void loadExampleData() throws Exception {
        // Loaded once before all tests; the tests rely on the templates, bills, org 6102 and book
        // type 6201 of this data.
        Main.load("example/data/template.json");
        RequestContext.get().setCurrUserId(7);
    }

    @Test
    void templatesOfBillsAreGroupedForSelection() {
        // With both bills, every template is a candidate and in use, and the selected bill ids are
        // echoed back, each as a list in ascending order.
        Map<Object, List<Object>> both = new SelectTemplteServiceImp().getSelectSource("ex_tplbill", Arrays.asList(6301L, 6302L));
        assertEquals(Arrays.asList(6001L, 6002L), both.get("AllTempIDS"));
        assertEquals(Arrays.asList(6001L, 6002L), both.get("useTemp"));
        assertEquals(Arrays.asList(6301L, 6302L), both.get("selectId"));

        // Bill 6302 (amount 200) fails the filter "amount > 1000" of TPL-6001; one candidate leaves nothing to choose.
        Map<Object, List<Object>> small = new SelectTemplteServiceImp().getSelectSource("ex_tplbill", Arrays.asList(6302L));
        assertEquals(Arrays.asList(6002L), small.get("AllTempIDS"));
        // Only AllTempIDS is present, so useTemp and selectId are left out of the map when a
        // single template remains.
        assertEquals(Set.of("AllTempIDS"), small.keySet());
    }

    @Test
    void filterOfTemplateIsEvaluatedOnBillData() {
        SelectTemplteServiceImp service = new SelectTemplteServiceImp();
        // Bill 6301 passes the amount filter of TPL-6001, so it gets both templates, while 6302
        // gets only TPL-6002.
        assertEquals(Set.of(6001L, 6002L), service.getAllValidTemplateIds("ex_tplbill", Arrays.asList(6301L)));
        assertEquals(Set.of(6002L), service.getAllValidTemplateIds("ex_tplbill", Arrays.asList(6302L)));
    }

    @Test
    void exportedPacketIsImportedIntoAnotherOrg() {
        VchTemplateImAndExportServiceImpl service = new VchTemplateImAndExportServiceImpl();
        Map<String, Object> export = new HashMap<>();
        // Export takes the selected list rows; code 0 means success and the returned file name
        // ends in .zip.
        export.put("listSelectedRowList", Arrays.asList(new ListSelectedRow(6001L)));
        Map<String, Object> packet = service.exportPacket(export);
        assertEquals(0, packet.get("code"));
        assertTrue(packet.get("file_name").toString().endsWith(".zip"));

        Map<String, Object> in = new HashMap<>();
        in.put("byte_arr", packet.get("byte_arr"));
        // The packet bytes go unchanged into org 6102, a different org from the one the template
        // was exported from.
        in.put("org", 6102L);
        try {
            assertEquals(0, service.importPacket(in).get("code"));
            // The copy is found by its create org; number, name, status C, book type 6201, the two
            // entry lines and the filter of its XML, and the sort-order JSON all come over from
            // TPL-6001.
            DynamicObject copy = BusinessDataServiceHelper.loadSingle(TEMPLATE, "id,number,name,fxml,status,enable,booktype,newsortorder",
                    new QFilter[] { new QFilter("createorg", "=", 6102L) });
            assertEquals("TPL-6001", copy.getString("number"));
            assertEquals("大额费用", copy.getString("name"));
            assertEquals("C", copy.getString("status"));
            assertEquals(6201L, copy.getDynamicObjectCollection("booktype").get(0).getLong("fbasedataid"));
            VCHTemplate template = VCHTemplate.deserializeFromString(copy.getString("fxml"), null);
            assertEquals(2, template.getBizGroups().get(0).getVchEntrys().size());
            assertEquals("amount > 1000", template.getFilterSet().getExpression());
            assertEquals("{\"descFields\":[\"dc\"],\"sortFields\":[\"dc\",\"account.number\"]}", copy.getString("newsortorder"));

            // The org has the number now, so the same packet is refused.
            Map<String, Object> again = service.importPacket(in);
            // A refusal comes back as code 1 with a message naming the existing number, not as an
            // exception.
            assertEquals(1, again.get("code"));
            assertEquals("凭证模板编码TPL-6001已存在。", again.get("msg"));
        } finally {
            // Deleting by create org removes the copy even when an assertion above fails.
            DeleteServiceHelper.delete(TEMPLATE, new QFilter[] { new QFilter("createorg", "=", 6102L) });
        }
    }

    @Test
    void emptyPacketOrMissingOrgIsRefused() {
        VchTemplateImAndExportServiceImpl service = new VchTemplateImAndExportServiceImpl();
        Map<String, Object> empty = new HashMap<>();
        empty.put("byte_arr", new byte[0]);
        empty.put("org", 6102L);
        // Each missing input gets its own msg: an empty byte array with an org given, or one byte
        // with no org key at all.
        assertEquals("字节数据不能为空", service.importPacket(empty).get("msg"));

        Map<String, Object> noOrg = new HashMap<>();
        noOrg.put("byte_arr", new byte[] { 1 });
        assertEquals("组织不能为空", service.importPacket(noOrg).get("msg"));
    }

    @Test
    void templateGoesToXmlAndBack() {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(6002L, TEMPLATE);
        // A locale value with an en_US JSON is set on fxmllang so the round trip can be checked to
        // keep locale texts.
        OrmLocaleValue langJsons = new OrmLocaleValue();
        langJsons.put("en_US", "{\"Description\":\"Ordinary expenses\"}");
        stored.set("fxmllang", langJsons);
        // Marshalling yields a dom4j Element with a template/tpl_head child; unmarshalling it
        // gives a DynamicObject back with number, source bill, XML and locale text.
        Element xml = (Element) new MarshallingContext().marshall(TEMPLATE, TEMPLATE, stored);
        assertNotNull(xml.element("template").element("tpl_head"));

        DynamicObject read = (DynamicObject) new UnmarshallingContext().unmarshall(TEMPLATE, xml);
        assertEquals("TPL-6002", read.getString("number"));
        assertEquals("ex_tplbill", read.getString("fsourcebill"));
        VCHTemplate template = VCHTemplate.deserializeFromString(read.getString("fxml"), null);
        assertEquals(Arrays.asList(6201L), template.getBookTypeIds());
        assertEquals(2, template.getBizGroups().get(0).getVchEntrys().size());
        assertEquals("{\"Description\":\"Ordinary expenses\"}", ((LocaleString) read.get("fxmllang")).get("en_US"));

        // The same element is reused with its number blanked, so unmarshall throws KDBizException
        // with the message that number or name must not be empty.
        xml.element("number").setText("");
        KDBizException error = assertThrows(KDBizException.class, () -> new UnmarshallingContext().unmarshall(TEMPLATE, xml));
        assertEquals("编码或名称不能为空。", error.getMessage());
    }
}
