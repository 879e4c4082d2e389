/*
 * Holds one mapping structure per mapping type id under the "fah_mapping_structure" cache type. A
 * missing entry is read through the flex field search DAO. The base service, given the entry and
 * expiry time at construction, keeps the entries.
 */
package kd.fi.v2.fah.cache.cacheservice;

import kd.fi.bd.cache.cacheservice.AbstractDataCacheService;
import kd.fi.bd.cache.cacheservice.IDataCacheEntry;
import kd.fi.v2.fah.dao.flex.MappingFlexFieldSearchDao;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * Caches the mapping structure (input and output flex fields) per value mapping type (key: mapping
 * type id).
 */
public class MappingStructureCacheService extends AbstractDataCacheService<Long, MappingStructureMeta> {

    private static final String Cache_Type = "fah_mapping_structure";

    public MappingStructureCacheService(IDataCacheEntry cacheEntry, int expiredTime) {
        super(cacheEntry, expiredTime);
    }

    @Override
    protected String getCacheType() {
        return Cache_Type;
    }

    @Override
    protected MappingStructureMeta loadData(Long mapTypeId) {
        // The DAO result is returned as is, with no null check.
        return MappingFlexFieldSearchDao.queryValueMapStructure(mapTypeId, Boolean.TRUE);
    }
}
