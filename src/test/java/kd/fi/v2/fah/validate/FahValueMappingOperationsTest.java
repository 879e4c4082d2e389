/*
 * Runs the save and delete operations of mapping structures, field definitions and value mappings
 * through OperationServiceHelper on several records at once, checking that only the valid ones
 * succeed. Records are first stored with SaveServiceHelper and then passed to the operation by id.
 * Refused records report their messages in the order the ids were passed, one entry per record.
 * Delete also removes dependent rows of the records it accepts, and keeps those of the records it
 * refuses.
 */
package kd.fi.v2.fah.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The save and delete operations of mapping structures, field definitions and value mappings. */
class FahValueMappingOperationsTest {

    /**
     * Values are name, value pairs: values[0] is a field name and values[1] its value, so the
     * array must have even length.
     */
    private static DynamicObject saved(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    private static DynamicObject structure(String number, String[] inputs, String[] outputs) {
        DynamicObject struc = BusinessDataServiceHelper.newDynamicObject("fah_valmap_struc");
        struc.set("number", number);
        for (String in : inputs) {
            // Each input code becomes a row of entryentity, each output code a row of
            // entryentity1.
            struc.getDynamicObjectCollection("entryentity").addNew().set("attnum", in);
        }
        for (String out : outputs) {
            struc.getDynamicObjectCollection("entryentity1").addNew().set("attnum1", out);
        }
        SaveServiceHelper.save(new DynamicObject[] { struc });
        return struc;
    }

    /**
     * First error or validation message of the result, which belongs to the first refused record.
     */
    private static String message(OperationResult result) {
        return result.getAllErrorOrValidateInfo().get(0).getMessage();
    }

    @Test
    void saveRefusesAStructureWhoseSourceAndTargetCodesRepeat() {
        // clash repeats acct between source row 2 and target row 1, twice repeats x in target rows
        // 1 and 3, and good has neither, so only good is saved.
        DynamicObject clash = structure("V1-A", new String[] { "org", "acct" }, new String[] { "acct" });
        DynamicObject twice = structure("V1-B", new String[] { "dept" }, new String[] { "x", "y", "x" });
        DynamicObject good = structure("V1-C", new String[] { "dept" }, new String[] { "account" });

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_valmap_struc",
                new Object[] { clash.getPkValue(), twice.getPkValue(), good.getPkValue() });

        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("映射源第2行编码和映射目标第1行编码重复，请重新输入。", message(result));
        // A repeated target code is reported at the row of its second use, here row 3.
        assertEquals("映射目标第3行编码重复，请重新输入。", result.getAllErrorOrValidateInfo().get(1).getMessage());
    }

    @Test
    void targetCodesRepeatedAfterAMatchOrBeforeAnEmptySourceCodeAreReported() {
        // afterMatch has acct in both source and target plus x in target rows 2 and 3; beforeEmpty
        // has an empty source code in row 2 and x in target rows 1 and 2.
        DynamicObject afterMatch = structure("V1-D", new String[] { "acct" }, new String[] { "acct", "x", "x" });
        DynamicObject beforeEmpty = structure("V1-E", new String[] { "dept", "" }, new String[] { "x", "x" });

        OperationResult result = OperationServiceHelper.executeOperate("save", "fah_valmap_struc",
                new Object[] { afterMatch.getPkValue(), beforeEmpty.getPkValue() });

        // Both findings of afterMatch come as one message joined by a newline, in the order source
        // clash, then target repeat.
        assertEquals("映射源第1行编码和映射目标第1行编码重复，请重新输入。\n映射目标第3行编码重复，请重新输入。", message(result));
        // The empty source code of beforeEmpty does not stop the repeat of x being reported at
        // target row 2.
        assertEquals("映射目标第2行编码重复，请重新输入。", result.getAllErrorOrValidateInfo().get(1).getMessage());
    }

    @Test
    void deletingAStructureInUseIsRefusedAndAnUnusedOneTakesItsFieldRows() {
        DynamicObject used = structure("V2-A", new String[] { "dept" }, new String[] { "account" });
        DynamicObject unused = structure("V2-B", new String[] { "site" }, new String[] { "cashflow" });
        // The mapping V2-MAP refers to the first structure through struc, which makes that
        // structure count as in use.
        saved("fah_valmap_typenew", "number", "V2-MAP", "struc", used.getPkValue());

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_valmap_struc",
                new Object[] { used.getPkValue(), unused.getPkValue() });

        assertEquals(List.of(unused.getPkValue()), result.getSuccessPkIds());
        assertEquals("该映射结构定义被业财数据映射【V2-MAP】引用，不允许删除。", message(result));
        // Deleting the unused structure removes its fah_flex_struc rows, found by parentid; the
        // refused one keeps them.
        assertFalse(QueryServiceHelper.exists("fah_flex_struc", new QFilter[] { new QFilter("parentid", "=", unused.getPkValue()) }));
        assertTrue(QueryServiceHelper.exists("fah_flex_struc", new QFilter[] { new QFilter("parentid", "=", used.getPkValue()) }));
    }

    @Test
    void deletingAFieldDefinitionUsedByAValueSetIsRefused() {
        DynamicObject used = saved("fah_flex_struc_type", "number", "V3-A");
        DynamicObject unused = saved("fah_flex_struc_type", "number", "V3-B");
        // The value set refers to definition V3-A through struc, so deleting V3-A is refused with
        // the set's number in the message.
        saved("fah_valueset_type", "number", "V3-SET", "struc", used.getPkValue());

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_flex_struc_type",
                new Object[] { used.getPkValue(), unused.getPkValue() });

        assertEquals(List.of(unused.getPkValue()), result.getSuccessPkIds());
        assertEquals("该值集扩展字段定义被外部数据值集【V3-SET】引用，不允许删除。", message(result));
    }

    @Test
    void deletingAMappingUsedByATemplateIsRefusedAndAnUnusedOneTakesItsValues() {
        DynamicObject used = saved("fah_valmap_typenew", "number", "V4-A");
        DynamicObject unused = saved("fah_valmap_typenew", "number", "V4-B");
        // A value row of the unused mapping, so the test can check that delete takes it along.
        saved("fah_flex_mapval", "maptypeid", unused.getPkValue());
        // The template's fxml names the used mapping's id in a flexmapping element; that reference
        // makes delete refuse the mapping.
        saved("ai_vchtemplate", "number", "V4-TPL", "fxml", "<flexmapping id=\"" + used.getPkValue() + "\"/>");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "fah_valmap_typenew",
                new Object[] { used.getPkValue(), unused.getPkValue() });

        assertEquals(List.of(unused.getPkValue()), result.getSuccessPkIds());
        assertEquals("该业财数据映射被凭证模板【V4-TPL】引用，不允许删除。", message(result));
        assertFalse(QueryServiceHelper.exists("fah_flex_mapval", new QFilter[] { new QFilter("maptypeid", "=", unused.getPkValue()) }));
    }
}
