/*
 * Publishes a new data model and stores two records for it, one in status "3" and one in status
 * "1". It then runs delete on both in one call. Only the status "3" record is deleted, together
 * with its row in the model's entity. The other is refused with a message that names its number.
 */
package kd.fi.ai.datamapping.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.dao.datamodel.DataModelTestData;

/** Deleting external data of a new data model: only records that failed validation go, with their model rows. */
class AIEventDeleteOpTest {

    /**
     * Writes an ai_event and a row of the model entity under one generated id, with one line of
     * quantity 2. The delete can then be checked in both tables by that id.
     */
    private static long record(long modelId, String entity, String status) {
        long id = DB.genLongId("t_ai_event");
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
        event.set("id", id);
        event.set("number", "EV-" + id);
        event.set("eventclass", modelId);
        event.set("status", status);
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        data.set("id", id);
        data.getDynamicObjectCollection("lines").addNew().set("qty", 2);
        SaveServiceHelper.save(new DynamicObject[] { event, data });
        return id;
    }

    @Test
    void onlyFailedRecordsAreDeletedWithTheirModelRows() {
        // A fresh number per run gives a new entity name fah_e_<number>, so no rows from another
        // run interfere.
        String number = DataModelTestData.newNumber();
        long modelId = DataModelTestData.publish(DataModelTestData.model(number));
        String entity = "fah_e_" + number;
        long failed = record(modelId, entity, "3");
        long passed = record(modelId, entity, "1");

        OperationResult result = OperationServiceHelper.executeOperate("delete", "ai_event", new Object[] { failed, passed });

        assertEquals(List.of(failed), result.getSuccessPkIds());
        assertEquals("EV-" + passed + "：只有校验失败状态的外部数据，才允许删除。", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The query has no filter, so the entity holds nothing but the passed record's row.
        assertEquals(List.of(passed), QueryServiceHelper.query(entity, "id", null).stream().map(o -> o.getLong("id")).toList());
        // Of the two events, exactly one is left in ai_event.
        assertEquals(1, QueryServiceHelper.query("ai_event", "id", null).stream().filter(o -> o.getLong("id") == passed || o.getLong("id") == failed).count());
    }
}
