/*
 * Builds data model configurations in memory for tests and saves and publishes them through
 * DataModelDaoImpl. model assembles three field groups, head, entry and the child group lines,
 * each holding fields built by field. publish saves the model, reloads it by id and publishes the
 * reloaded copy, failing with an exception if publish returns anything. Group ids and model
 * numbers take fresh values from DB.genLongId on each call.
 */
package kd.fi.v2.fah.dao.datamodel;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * External data models for the tests, as the designer hands them over: a header with an amount
 * and a memo, and an entry "lines" with a quantity. Numbers and ids come from the id sequence.
 */
public final class DataModelTestData {

    private DataModelTestData() {
    }

    /** A new model number, unique in the test run. */
    public static String newNumber() {
        // Prefix m plus a generated id, e.g. m123 for id 123.
        return "m" + DB.genLongId("fah_ext_datamodel");
    }

    public static DataModelCfg model(String number) {
        DataModelCfg model = new DataModelCfg(null, number, "Model " + number);
        DataModelFieldCollection head = group(DefaultDataFieldGroupEnum.HEAD, "$HEAD", 49, 0);
        head.addEx(field("amount", DataValueTypeEnum.Decimal, 0, "scale", "2"));
        head.addEx(field("memo", DataValueTypeEnum.String, 1, "maxLength", "100"));
        DataModelFieldCollection entry = group(DefaultDataFieldGroupEnum.ENTRY, "$ENTRY", 50, 0);
        // lines sits at level 1 under entry: its parent id is the entry group's id, which group
        // already set from the sequence, so the link exists before save.
        DataModelFieldCollection lines = group(DefaultDataFieldGroupEnum.ENTRY, "$ENTRY|lines", 1, 1);
        lines.setParentId(entry.getId());
        lines.addEx(field("qty", DataValueTypeEnum.Int, 0, "defValue", "1"));
        model.addEx(head);
        model.addEx(entry);
        model.addEx(lines);
        return model;
    }

    /** Saves and publishes the model; returns its id. */
    public static long publish(DataModelCfg model) {
        long id = DataModelDaoImpl.save(model);
        // Publish works on the model as reloaded from the store, not on the one in memory; a
        // non-null return is the refusal and becomes an IllegalStateException.
        Object refused = DataModelDaoImpl.publish(DataModelDaoImpl.loadSingleDataModelById(id));
        if (refused != null) {
            throw new IllegalStateException("Publish refused: " + refused);
        }
        return id;
    }

    private static DataModelFieldCollection group(DefaultDataFieldGroupEnum type, String longNumber, int seq, int level) {
        // Number and name of a group are both its long number, such as $ENTRY|lines.
        DataModelFieldCollection group = new DataModelFieldCollection(DB.genLongId("t_fah_ext_modfldgrp"), longNumber, longNumber);
        group.setGroupType(type);
        group.setGroupSeq(seq);
        group.setGroupLevel(level);
        return group;
    }

    public static DataModelFieldCfg field(String number, DataValueTypeEnum type, int seq, String prop, String value) {
        DataModelFieldCfg field = new DataModelFieldCfg(null, number, number);
        field.setDataType(type);
        field.setSeq(seq);
        field.setVisible(true);
        field.setRequired(true);
        BaseMutableArrayMapStorage<String, DataModelFieldPropCfg> props = new BaseMutableArrayMapStorage<>();
        // The prop is typed Integer for scale and maxLength and String for every other prop, such
        // as defValue or defValueDesign, while the value is passed as a string either way.
        props.addEx(new DataModelFieldPropCfg(prop, "scale".equals(prop) || "maxLength".equals(prop) ? Integer.class : String.class, value));
        field.setProps(props);
        return field;
    }
}
