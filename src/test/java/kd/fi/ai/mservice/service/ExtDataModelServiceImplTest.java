/*
 * Publishes a data model built by DataModelTestData and reads it back through
 * ExtDataModelServiceImpl as JSON, parsed into DataModelCfg to check its id, its entry table name
 * and the scale of the head amount field.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.fi.v2.fah.dao.datamodel.DataModelTestData;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/** The definition of a published external data model as JSON. */
class ExtDataModelServiceImplTest {

    @Test
    void thePublishedModelComesBackAsJson() {
        // A new number each run keeps the model apart from any published before.
        String number = DataModelTestData.newNumber();
        long id = DataModelTestData.publish(DataModelTestData.model(number));

        String json = new ExtDataModelServiceImpl().getDataModelByNumber(number);

        DataModelCfg model = JSON.parseObject(json, DataModelCfg.class);
        assertEquals(Long.valueOf(id), model.getId());
        // The table name is built from the model number with a _1 suffix.
        assertEquals("fah_e_" + number + "_1", model.get("$ENTRY|lines").getTableName());
        assertEquals("2", model.get("$HEAD").get("amount").getProps().get("scale").getPropValue());
        // An unknown number gives the text "null", not a Java null.
        assertEquals("null", new ExtDataModelServiceImpl().getDataModelByNumber(number + "x"));
    }
}
