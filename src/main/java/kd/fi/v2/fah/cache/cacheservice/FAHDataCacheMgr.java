/*
 * Keeps one shared set of cache services for the fah area, all backed by one distributed cache
 * entry opened on the app cache region named by FAHCommonConstant.Cache_Region_Key. The
 * constructor opens that entry and then registers the services. Each service is created by
 * reflection with the entry and the expiry time, and stored under its class. Callers fetch a
 * service by class through getDataCacheService or the typed getters, which return null for a class
 * that was never registered.
 */
package kd.fi.v2.fah.cache.cacheservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bd.cache.cacheservice.AbstractDataCacheService;
import kd.fi.bd.cache.cacheservice.IDataCacheEntry;
import kd.fi.bd.cache.cacheservice.IDataCacheService;
import kd.fi.bd.cache.cacheservice.IDataDistributeCache;
import kd.fi.v2.fah.constant.FAHCommonConstant;

public class FAHDataCacheMgr {

    /**
     * Built when the class loads, so the three services exist before any caller reads them.
     */
    public final static FAHDataCacheMgr instance = new FAHDataCacheMgr();

    //缓存区域
    protected IDataCacheEntry distributeCahce;

    private static final int Default_Cache_Experied_Time = 120; //缓存过期时间

    /**
     * Read only while services are being created, so changing it later does not reach services
     * already built.
     */
    protected int experiedTime = Default_Cache_Experied_Time;

    /**
     * Keyed by class, so registering the same class again replaces the earlier service.
     */
    protected Map<Class, IDataCacheService> cacheServiceInstanceMap;

    private void initCacheMgr(){
        //注册系统中需要用到的service
        this.registerCacheService(DataModelCfgCacheService.class);
        this.registerCacheService(MappingStructureCacheService.class);
        this.registerCacheService(MappingRowCountCacheService.class);
    }

    public FAHDataCacheMgr() {
        // Must be set before initCacheMgr runs, since every reflective registration passes this
        // entry to the new service.
        this.distributeCahce = new CacheEntry(FAHCommonConstant.Cache_Region_Key);
        cacheServiceInstanceMap = new HashMap<>(1);

        this.initCacheMgr();
    }

    protected void registerCacheService(IDataCacheService cacheServiceInstance){
        if (cacheServiceInstance == null) {
            return;
        }
        // Stored under the instance's runtime class, so a lookup must use that exact class and not
        // a supertype.
        cacheServiceInstanceMap.put(cacheServiceInstance.getClass(), cacheServiceInstance);
    }

    //带缓存的service类型
    protected void registerCacheService(Class<? extends AbstractDataCacheService> cacheServiceInstanceClassType){
        if (cacheServiceInstanceClassType == null) {
            return;
        }
        try {
            // Needs a public constructor taking (IDataCacheEntry, int); any reflection failure is
            // rethrown as KDBizException with ex.toString() as its message.
            cacheServiceInstanceMap.put(cacheServiceInstanceClassType,
                    cacheServiceInstanceClassType
                            .getConstructor(IDataCacheEntry.class,int.class)
                            .newInstance(this.distributeCahce, this.experiedTime));
        }
        catch (Exception ex) {
            throw new KDBizException(ex, new ErrorCode("",ex.toString()));
        }
    }

    public <T extends IDataCacheService> T getDataCacheService(Class<T> classType){
        return (T)cacheServiceInstanceMap.get(classType);
    }

    public DataModelCfgCacheService getDataModelCfgCacheService(){
        return this.getDataCacheService(DataModelCfgCacheService.class);
    }

    public MappingStructureCacheService getMappingStructureCacheService(){
        return this.getDataCacheService(MappingStructureCacheService.class);
    }

    public MappingRowCountCacheService getMappingRowCountCacheService(){
        return this.getDataCacheService(MappingRowCountCacheService.class);
    }

    static class CacheEntry extends IDataDistributeCache {

        public CacheEntry(String name) {
            super(AppCache.get(name));
        }
    }
}
