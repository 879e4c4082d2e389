/*
 * Caches two things per application inside DapLocalCache, under GENERATE_VOUCHER_INFO keys. The
 * first is the account book configuration read from bd_accountbookregister. The second is whether
 * the application's vouchers book on the document's organization. get fills its map all at once on
 * first use, while isBookOnOrg fills its map one application at a time from BookRegisterService.
 * clearCache empties both maps in place, so the next call loads again.
 */
package kd.fi.ai.dap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AppBookConfig;

import org.apache.commons.lang3.StringUtils;

/**<p>应用单据的核算簿配置信息</p>
 */
public class AppBizBookConfigCache {

    /**
     * Eager singleton with no instance fields, so all shared state lives in DapLocalCache.
     */
    private static AppBizBookConfigCache instance = new AppBizBookConfigCache();
    // AppBookConfig 本地缓存容器key
    private static final String AppBookConfigContainer = "fi-ai-AppBookConfig";


    public static AppBizBookConfigCache getInstance() {
        return instance;
    }


    public AppBookConfig get(String appNum) {

        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, AppBookConfigContainer);
        Map<String, AppBookConfig> container = (Map<String, AppBookConfig>) DapLocalCache.get(cacheKey, Map.class);

        // The lock only covers creating and putting the empty map; the fill and reads below run
        // outside it, so callers that race on an empty map may both query and fill it. The rows
        // are gathered apart and put in at once, so no reader sees a partly filled map.
        synchronized (AppBizBookConfigCache.class) {
            if (container == null) {
                container = Collections.synchronizedMap(new HashMap<>(8));

                DapLocalCache.put(cacheKey, container);
            }
        }

        if (container.isEmpty()) {
            // Only registrations with a book entity are read.
            DynamicObjectCollection bookregs = QueryServiceHelper.query(
                    "bd_accountbookregister",
                    "bizapp,bookentity,orgfieldonbookentity,booktypefieldonbookentity",
                    new QFilter[]{new QFilter("bookentity", "is not null", null)}
            );

            Map<String, AppBookConfig> loaded = new HashMap<>(8);
            // Rows are keyed by bizapp, so a later row for the same application replaces an
            // earlier one.
            for (DynamicObject brg : bookregs) {
                String app = brg.getString("bizapp");
                if ("gl".equalsIgnoreCase(app)) { // 跳过总账
                    continue;
                }

                String bookentity = brg.getString("bookentity");
                String bookorg = brg.getString("orgfieldonbookentity");

                String booktypefieldid = brg.getString("booktypefieldonbookentity");
                String bookTypeEntity = null;
                // A book type entity is resolved only when a field is named and that field on the
                // book entity is a BasedataProp; otherwise it stays null.
                if (StringUtils.isNotBlank(booktypefieldid)) {
                    MainEntityType bookEntityType = EntityMetadataCache.getDataEntityType(bookentity);
                    DynamicProperty btypeProp = bookEntityType.getProperty(booktypefieldid);
                    if (btypeProp instanceof BasedataProp) {
                        BasedataProp bbp = (BasedataProp) btypeProp;
                        bookTypeEntity = bbp.getBaseEntityId();
                    }
                }

                AppBookConfig acfg = new AppBookConfig(
                        app
                        , bookentity, bookTypeEntity, null, bookorg, booktypefieldid
                );

                loaded.put(app, acfg);
            }
            container.putAll(loaded);
        }

        // Null when the application has no registration with a book entity, or is gl.
        return container.get(appNum);
    }

    private static final String BookOnOrgCache = "fi-ai-BookOnOrgCache";

    // 应用下的凭证是否按单据上的核算主体记账，结果按应用缓存
    public boolean isBookOnOrg(String appNum) {

        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, BookOnOrgCache);
        Map<String, Boolean> bookOnOrgCache = (Map<String, Boolean>) DapLocalCache.get(cacheKey, Map.class);

        synchronized (AppBizBookConfigCache.class) {
            if (bookOnOrgCache == null) {
                bookOnOrgCache = Collections.synchronizedMap(new HashMap<>(8));

                DapLocalCache.put(cacheKey, bookOnOrgCache);
            }
        }

        // Example: the first call for an application asks BookRegisterService and stores the
        // answer. Later calls return the stored value until clearCache runs.
        if (!bookOnOrgCache.containsKey(appNum)) {
            boolean bookOnOrg = BookRegisterService.isBookOnOrg(appNum);
            bookOnOrgCache.put(appNum, bookOnOrg);
            return bookOnOrg;
        } else {
            return bookOnOrgCache.get(appNum);
        }

    }

    public static void clearCache() {
        // The maps are cleared rather than removed, so they stay registered; get then sees an
        // empty map and queries again.
        Map<String, AppBookConfig> container = DapLocalCache.get(LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, AppBookConfigContainer), Map.class);
        if (null!=container){
            container.clear();
        }

        Map<String, Boolean> bookOnOrgCache = (Map<String, Boolean>) DapLocalCache.get(LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO, BookOnOrgCache), Map.class);
        if (null!=bookOnOrgCache){
            bookOnOrgCache.clear();
        }
    }

}
