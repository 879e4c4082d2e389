package kd.fi.v2.fah.cache.cacheservice;

import kd.fi.bd.cache.cacheservice.AbstractDataCacheService;
import kd.fi.bd.cache.cacheservice.IDataCacheEntry;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;

/**
 * Caches the number of mapping rows per value mapping type (key: mapping type id). The count
 * decides whether mappings of the type are searched in memory.
 */
public class MappingRowCountCacheService extends AbstractDataCacheService<Long, Integer> {

    private static final String Cache_Type = "fah_mapping_row_count";

    public MappingRowCountCacheService(IDataCacheEntry cacheEntry, int expiredTime) {
        super(cacheEntry, expiredTime);
    }

    @Override
    protected String getCacheType() {
        return Cache_Type;
    }

    @Override
    protected Integer loadData(Long mapTypeId) {
        // The row count of the mapping type is read through the shared DAO instance. The count
        // decides whether lookups for the type run in memory.
        return DaoFactory.getInstance(MappingValueDao.class).getCount(mapTypeId);
    }
}
