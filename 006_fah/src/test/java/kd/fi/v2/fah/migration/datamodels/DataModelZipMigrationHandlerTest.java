package kd.fi.v2.fah.migration.datamodels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.dao.datamodel.DataModelTestData;
import kd.fi.v2.fah.migration.zip.ZipFormatMigrationHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/** Exporting a published model to a zip migration file and importing it into a store without it (M1). */
class DataModelZipMigrationHandlerTest {

    private static ZipFormatMigrationHelper<DataModelCfg> helper(BackgroundTaskTypeEnum taskType) {
        return new ZipFormatMigrationHelper<>(new BaseBackgroundTaskContext<>(DB.genLongId("t_fah_bgtask_log"), taskType),
                new DataModelMigrationLogHandler());
    }

    @Test
    void anExportedModelIsImportedAndPublishedAgain() throws Exception {
        String number = DataModelTestData.newNumber();
        long id = DataModelTestData.publish(DataModelTestData.model(number));
        File file = new File(Files.createTempDirectory("m1").toFile(), "models.zip");
        try (ZipFile zip = helper(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Export)
                .createMigrationFile(new DataModelZipMigrationHandler(), file, null, "tester", List.of(number))) {
            assertEquals("migrate/" + number + ".json", zip.getFileHeaders().get(0).getFileName());
        }
        DataModelDaoImpl.switchEnable("0", id);
        DataModelDaoImpl.deleteModel(new Object[] { id });
        assertFalse(MetadataDao.checkNumber("fah_e_" + number));

        ZipFormatMigrationHelper<DataModelCfg> importer = helper(BackgroundTaskTypeEnum.Ext_DataModel_Migration_Import);
        DataModelZipMigrationHandler handler = new DataModelZipMigrationHandler();
        try (ZipFile zip = new ZipFile(file)) {
            importer.parseMigrationFile(zip, handler, handler);
        }

        assertEquals(TaskStatusEnum.COMPLETED, importer.getTaskContext().getTaskStatus());
        assertTrue(MetadataDao.checkNumber("fah_e_" + number));
        DataModelCfg imported = DataModelDaoImpl.loadModelFromDBByNumber(number);
        assertEquals(List.of("amount", "memo", "qty"), List.copyOf(imported.allFieldCfgMap().keySet()));
    }
}
