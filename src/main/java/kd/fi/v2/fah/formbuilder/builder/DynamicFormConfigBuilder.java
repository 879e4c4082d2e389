package kd.fi.v2.fah.formbuilder.builder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;

/**
 * Builds the form config of an external data model from the stored model.
 */
public final class DynamicFormConfigBuilder {

    private DynamicFormConfigBuilder() {
    }

    /**
     * Form config of one version of a data model. The form, its entity and its header table are
     * all named after the model number ("fah_e_" + number).
     *
     * @param modelId  id of the model version
     * @param bizAppId application the form belongs to
     * @param withFields whether the model's groups and fields are loaded; the entity can only be
     *                   built, updated or have its entry tables dropped with them
     * @param newForm  whether the config is for a form about to be created; otherwise the id of
     *                 the stored form design with the form number is looked up
     * @return the config; null when no model has this id
     */
    public static DynamicFormConfig createDynamicFormConfig(Long modelId, String bizAppId, boolean withFields, boolean newForm) {
        // A null id gives null, like an unknown id, without running a query.
        if (modelId == null) {
            return null;
        }
        DynamicObject model = DataModelDaoImpl.queryDataModelById(modelId);
        if (model == null) {
            return null;
        }
        String modelNumber = model.getString("number");
        DynamicFormConfig config = new DynamicFormConfig(modelId, DataModelDaoImpl.getMetaEntityNumber(modelNumber),
                DataModelDaoImpl.getTableName(modelNumber));
        config.setFormName(model.getString("name"));
        config.setBizAppId(bizAppId);
        if (withFields) {
            // The row read above is the one loadFromDB expects, so the model is not queried twice.
            config.setModelCfg(DataModelDaoImpl.loadFromDB(model).getKey());
        }
        if (!newForm) {
            // The id is found by form number, so it follows the model number rather than this
            // model id.
            config.setFormId(MetadataDao.getIdByNumber(config.getFormNumber(), MetaCategory.Form));
        }
        return config;
    }
}
