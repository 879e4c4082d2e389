/*
 * Runs DataModelMigrationTask twice: first to export a published model to a zip file, then, once
 * the model is disabled and deleted, to import it again from that file. run hands the parameters
 * to the task and reads the newest status row of t_fah_bgtask_log for the task type. The imported
 * model is checked for its published entity, its field order and a currency default rewritten to
 * point at the store's currency.
 */
package kd.fi.v2.fah.migration.datamodels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.dao.datamodel.DataModelTestData;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.task.DataModelMigrationTask;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * Exporting a published model to a zip migration file and importing it into a store without it,
 * as the host's background-task runner starts both.
 */
class DataModelZipMigrationHandlerTest {

    /** Runs the task and returns the status its task log ends with. */
    private static String run(Map<String, Object> params) {
        // taskType names a BackgroundTaskTypeEnum constant whose string value filters the log;
        // ordering by fid descending makes next() return the newest entry of that type.
        new DataModelMigrationTask().execute(RequestContext.get(), params);
        return DB.queryDataSet("test", DBRoute.of("ai"), "select ftaskstatus from t_fah_bgtask_log where ftasktype = ? order by fid desc",
                new Object[] { BackgroundTaskTypeEnum.valueOf((String) params.get("taskType")).getStringValue() }).next().getString("ftaskstatus");
    }

    @Test
    void anExportedModelIsImportedAndPublishedAgain() throws Exception {
        String number = DataModelTestData.newNumber();
        DataModelCfg model = DataModelTestData.model(number);
        // A currency default that names its currency by number; the import points it at the
        // store's currency of that number.
        DataModelFieldCfg currency = DataModelTestData.field("currency", DataValueTypeEnum.BaseProp, 2, "defValueDesign",
                "{\"funcParameter\":\"{\\\"id\\\":1,\\\"number\\\":\\\"" + number + "\\\"}\"}");
        // The currency field refers to bd_currency and goes into the first group from
        // model.iterator(); the field order checked below shows it landing after memo in the head.
        currency.setRefBaseProp("bd_currency");
        model.iterator().next().addEx(currency);
        long id = DataModelTestData.publish(model);
        // A new temp directory keeps this zip apart from files of other runs.
        File file = new File(Files.createTempDirectory("m1").toFile(), "models.zip");
        assertEquals(TaskStatusEnum.COMPLETED.getStringValue(),
                run(Map.of("taskType", "Ext_DataModel_Migration_Export", "file", file.getPath(), "numbers", List.of(number))));
        try (ZipFile zip = new ZipFile(file)) {
            // Each exported model is one JSON entry named migrate/<number>.json in the zip.
            assertEquals("migrate/" + number + ".json", zip.getFileHeaders().get(0).getFileName());
        }
        // The model is disabled before it is deleted; after deletion the entity fah_e_<number> no
        // longer exists, so the import has to create it again.
        DataModelDaoImpl.switchEnable("0", id);
        DataModelDaoImpl.deleteModel(new Object[] { id });
        assertFalse(MetadataDao.checkNumber("fah_e_" + number));

        // The store's currency of the same number is saved only after the export, so its id
        // differs from the 1 in the exported default and the import must rewrite it.
        DynamicObject storeCurrency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        storeCurrency.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { storeCurrency });
        assertEquals(TaskStatusEnum.COMPLETED.getStringValue(),
                run(Map.of("taskType", "Ext_DataModel_Migration_Import", "file", file.getPath())));
        assertTrue(MetadataDao.checkNumber("fah_e_" + number));
        DataModelCfg imported = DataModelDaoImpl.loadModelFromDBByNumber(number);
        // Fields come back head first, then entry: amount, memo and currency, then qty of lines.
        assertEquals(List.of("amount", "memo", "currency", "qty"), List.copyOf(imported.allFieldCfgMap().keySet()));
        String design = (String) imported.allFieldCfgMap().get("currency").getPropValue(FieldPropEnum.DEFVALUEDESIGN, null);
        // defValueDesign holds funcParameter as a JSON string inside JSON, so it is parsed twice;
        // its id must now equal the new currency's primary key.
        assertEquals(storeCurrency.getPkValue(), JSON.parseObject(JSON.parseObject(design).getString("funcParameter")).getLong("id"));
    }
}
