/*
 * Defines the accessors a model exposes for its id, number, name and description, typed by the ID,
 * KEY and NAME parameters.
 */
package kd.fi.v2.fah.models.modeling;

import kd.fi.v2.fah.storage.IDataItemKey;

/**
 * 基础带属性模型定义：ID、编码、名称、描述
 */
public interface IBasePropModel<ID, KEY, NAME> extends IDataItemKey<KEY> {
    ID getId();

    void setId(ID id);

    KEY getNumber();

    void setNumber(KEY number);

    NAME getName();

    void setName(NAME name);

    String getDescription();

    void setDescription(String description);
}
