/*
 * Runs MarkExtDataClientTypeUpgradeService twice after saving an event class with app version "0",
 * then reads the mark keys it writes to t_ai_sysparam. Three keys must result, with the base mark
 * "0" and a code value that deserializes from Base64 to a string starting "0,", so a second run
 * adds no keys.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class MarkExtDataClientTypeUpgradeServiceTest {

    /**
     * Collects every parameter whose key starts with the mark prefix.
     */
    private static Map<String, String> marks() {
        Map<String, String> marks = new HashMap<>();
        for (Row r : DB.queryDataSet("test", DBRoute.of("ai"), "select fkey, fvalue from t_ai_sysparam where fkey like 'fah.extData.client.type.mark%'")) {
            marks.put(r.getString("fkey"), r.getString("fvalue"));
        }
        return marks;
    }

    @Test
    void anOldModelEventClassMarksTheOldClientOnce() {
        DynamicObject eventClass = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
        eventClass.set("number", "EC-OLD");
        // An event class with this app version is what the mark is meant to record.
        eventClass.set("appversion", "0");
        SaveServiceHelper.save(new DynamicObject[] { eventClass });
        MarkExtDataClientTypeUpgradeService service = new MarkExtDataClientTypeUpgradeService();

        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql").isSuccess());
        // The second run must also succeed and leave the same three keys.
        assertTrue(service.beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql").isSuccess());

        Map<String, String> marks = marks();
        assertEquals(3, marks.size());
        assertEquals("0", marks.get("fah.extData.client.type.mark"));
        // The code value is a Base64 serialized object; it is cast to a String here.
        String code = (String) SerializationUtils.deSerializeFromBase64(marks.get("fah.extData.client.type.mark.code"));
        assertTrue(code.startsWith("0,"));
    }
}
