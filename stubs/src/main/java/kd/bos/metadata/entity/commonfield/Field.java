// Stand-in for the host platform: a field of an entity design; the stand-in stores each field in
// a column of the entity's table.
package kd.bos.metadata.entity.commonfield;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Field {
    protected String id;
    protected String key;
    protected LocaleString name;
    protected String fieldName;
    protected boolean mustInput;
    protected Object features;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The column of the field; "f" + key when not set. */
    public String getFieldName() {
        return fieldName == null || fieldName.isEmpty() ? "f" + key : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getFeatures() {
        return features;
    }

    public void setFeatures(Object features) {
        this.features = features;
    }

    /** The field as the stand-in's entity metadata describes it ({"column", "type", ...}). */
    public JSONObject toStoreSpec() {
        JSONObject spec = new JSONObject();
        spec.put("column", getFieldName());
        spec.put("type", getStoreType());
        return spec;
    }

    protected abstract String getStoreType();
}
