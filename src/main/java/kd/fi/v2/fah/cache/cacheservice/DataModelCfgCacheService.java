package kd.fi.v2.fah.cache.cacheservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.cache.cacheservice.AbstractDataCacheService;
import kd.fi.bd.cache.cacheservice.IDataCacheEntry;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * Caches the latest published version of each external data model (key: model number). A model
 * that was never published has no value.
 */
public class DataModelCfgCacheService extends AbstractDataCacheService<Object, DataModelCfg> {

    /**
     * Key prefix that getCacheType hands to the base cache service for this service's entries.
     */
    private static final String Cache_Type = "fah_datamodel_cfg";

    public DataModelCfgCacheService(IDataCacheEntry cacheEntry, int expiredTime) {
        super(cacheEntry, expiredTime);
    }

    @Override
    protected String getCacheType() {
        return Cache_Type;
    }

    /**
     * Loads the latest published version of the model with this number; a key of another type is
     * taken as the number in text form.
     */
    @Override
    protected DataModelCfg loadData(Object modelNumber) {
        DynamicObject publishedModel = DataModelDaoImpl.getLatestPublishedVersion(String.valueOf(modelNumber));
        // A model that was never published has no config, so loadData returns null for its number.
        if (publishedModel == null) {
            return null;
        }
        // The published row supplies only its id; the full config is then read again by that id,
        // and getKey takes the config from the returned pair.
        return DataModelDaoImpl.loadFromDBById(publishedModel.getLong("id")).getKey();
    }
}
