package kd.fi.v2.fah.formbuilder;

import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * What the form of a published external data model is built from: the numbers of its form,
 * entity and table, the application it belongs to, the id of its stored form design and the
 * model's groups and fields.
 */
public class DynamicFormConfig {

    /**
     * Id of the data model (one version of it) the form is built from.
     */
    private final Long modelId;

    /**
     * Number of the form and of its entity, e.g. "fah_e_" + model number.
     */
    private final String formNumber;

    /**
     * Table of the entity header.
     */
    private final String tableName;

    /**
     * Name of the form and of its entity; the config builder fills it from the model name.
     */
    private String formName;

    /**
     * Application the entity and form design are saved under.
     */
    private String bizAppId;

    /**
     * Id of the stored form design; null while the form is not created yet.
     */
    private String formId;

    /**
     * Groups and fields of the model; null when the config was built without them.
     */
    private DataModelCfg modelCfg;

    /**
     * These three are fixed; name, application, form id and fields are set afterwards.
     */
    public DynamicFormConfig(Long modelId, String formNumber, String tableName) {
        this.modelId = modelId;
        this.formNumber = formNumber;
        this.tableName = tableName;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public DataModelCfg getModelCfg() {
        return modelCfg;
    }

    public void setModelCfg(DataModelCfg modelCfg) {
        this.modelCfg = modelCfg;
    }

    @Override
    public String toString() {
        // Shows only whether fields are loaded, never the model config itself.
        return "DynamicFormConfig{" +
                "modelId=" + modelId +
                ", formNumber='" + formNumber + '\'' +
                ", tableName='" + tableName + '\'' +
                ", formName='" + formName + '\'' +
                ", bizAppId='" + bizAppId + '\'' +
                ", formId='" + formId + '\'' +
                ", withFields=" + (modelCfg != null) +
                '}';
    }
}
