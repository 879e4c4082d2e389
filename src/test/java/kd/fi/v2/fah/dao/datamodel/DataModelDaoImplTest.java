/*
 * Drives the data model DAO through DataModelTestData. A valid model is published, used as a live
 * entity keyed fah_e_ plus its number, then disabled and deleted. Two further tests check the
 * exact validation messages for a duplicate number and for a field with no number.
 */
package kd.fi.v2.fah.dao.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/** The external data model designer back-end: save, publish, disable and delete a model. */
class DataModelDaoImplTest {

    @Test
    void aPublishedModelIsAnEntityWhoseRecordsAreSavedAndQueried() {
        String number = DataModelTestData.newNumber();
        DataModelCfg model = DataModelTestData.model(number);
        assertEquals(List.of(), DataModelDaoImpl.validateCanSave(model));
        // switchEnable and deleteModel later take the id returned here.
        long id = DataModelTestData.publish(model);

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("fah_e_" + number);
        record.set("amount", new BigDecimal("12.50"));
        // This relies on the helper's model having a head field amount and an entry lines with a
        // field qty.
        record.getDynamicObjectCollection("lines").addNew().set("qty", 3);
        SaveServiceHelper.save(new DynamicObject[] { record });
        DynamicObjectCollection rows = QueryServiceHelper.query("fah_e_" + number, "amount,lines.qty", null);
        // compareTo ignores scale, so a stored 12.500 still matches 12.50 where equals would fail.
        assertEquals(0, new BigDecimal("12.50").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(3, rows.get(0).getInt("lines.qty"));

        DataModelDaoImpl.switchEnable("0", id);
        Object[] deleted = DataModelDaoImpl.deleteModel(new Object[] { id });
        // The first element of the result is the set of deleted numbers, which here holds only
        // this model's number.
        assertEquals(Set.of(number), deleted[0]);
        assertFalse(MetadataDao.checkNumber("fah_e_" + number));
        assertFalse(QueryServiceHelper.exists("fah_ext_datamodel", new QFilter[] { new QFilter("number", "=", number) }));
    }

    @Test
    void aSecondModelWithTheSameNumberIsRefused() {
        String number = DataModelTestData.newNumber();
        DataModelDaoImpl.save(DataModelTestData.model(number));

        // The upper-cased number is still expected to count as the same number as the saved
        // model's.
        DataModelCfg twin = DataModelTestData.model(number.toUpperCase());
        twin.setName("Twin of " + number);

        // Each message in the list ends in \r\n.
        assertEquals(List.of("已存在相同编码的数据模型。\r\n"), DataModelDaoImpl.validateCanSave(twin));
    }

    @Test
    void aFieldWithoutNumberIsReportedAsMissingRequiredField() {
        DataModelCfg model = DataModelTestData.model(DataModelTestData.newNumber());
        model.get("$HEAD").get("memo").setNumber(null);

        assertEquals(List.of("分组【$HEAD】下：\r\n第2行，存在必填字段未填。\r\n"), DataModelDaoImpl.validateCanSave(model));
    }
}
