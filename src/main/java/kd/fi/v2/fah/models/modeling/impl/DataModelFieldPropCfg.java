package kd.fi.v2.fah.models.modeling.impl;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.storage.IDataItemKey;

/**
 * One property of a data model field, e.g. its max length, scale or default value: the value as
 * stored, and the type it is converted to when used. Properties are keyed by name (see
 * FieldPropEnum).
 */
public class DataModelFieldPropCfg implements IDataItemKey<String>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ordinals fix the serialized order as name, data type, value, description; a new field
     * needs its own ordinal to keep that order.
     */
    @JSONField(ordinal = 0)
    protected String name;

    @JSONField(ordinal = 1)
    protected Class<?> propDataType;

    /**
     * The value as stored, usually its text.
     */
    @JSONField(ordinal = 2)
    protected Object propValue;

    @JSONField(ordinal = 3)
    protected String description;

    /**
     * Leaves every field null until the setters run.
     */
    public DataModelFieldPropCfg() {
    }

    public DataModelFieldPropCfg(String name, Class<?> propDataType, Object propValue) {
        // Without a description argument the description stays null.
        this(name, propDataType, propValue, null);
    }

    public DataModelFieldPropCfg(String name, Class<?> propDataType, Object propValue, String description) {
        this.name = name;
        this.propDataType = propDataType;
        this.propValue = propValue;
        this.description = description;
    }

    /**
     * The name is the key.
     */
    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public String getItemKey() {
        // A null name gives a null key.
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<?> getPropDataType() {
        return propDataType;
    }

    public void setPropDataType(Class<?> propDataType) {
        this.propDataType = propDataType;
    }

    public Object getPropValue() {
        return propValue;
    }

    public void setPropValue(Object propValue) {
        this.propValue = propValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The value converted to the property data type; without a data type the value as stored.
     */
    public Object valueByType() {
        // The conversion runs on every call and nothing is cached, so after setPropValue or
        // setPropDataType the next call already returns the new result.
        return ObjectConverterFactory.convert(propValue, propDataType);
    }

    @Override
    public String toString() {
        return "DataModelFieldPropCfg{" +
                "name='" + name + '\'' +
                ", propDataType=" + propDataType +
                ", propValue=" + propValue +
                ", description='" + description + '\'' +
                '}';
    }
}
