/*
 * Finds, caches and clears accounting lookups for bill entities: which field on a bill holds the
 * book or book-type base data, which app a bill belongs to, parsed voucher templates, and the
 * DapConfig settings of each bill. Field lookups search the bill's metadata recursively and store
 * results in static synchronized maps, which clearDapConfigCache empties. DapConfig reads go from
 * a server-local cache to the shared "ai" app cache to database queries, and fill both caches on
 * the way back. getDapConfig works out the accounting orgs behind a business org and merges date
 * and org field expressions from their enabled templates into the config through loadingBizField.
 */
package kd.fi.ai.dap;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.util.DapUtil;
import kd.fi.bd.business.service.GLAccountBookService;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;

/**
 * Every member is static, so the caches below are shared by every caller in the process, and
 * writes to them are guarded by the class lock.
 */
public class DapCache {

    /**
     * Prefix of the shared app-cache keys, which append entityKey and eventClassID:
     * "fi-ai-dapconfigs" + "ar_finarbill" + 0 gives "fi-ai-dapconfigsar_finarbill0". It is also
     * one part of the matching local cache key, and with fixed suffixes it names the entries
     * removed by clearDapConfigCache.
     */
    private final static String DapConfigCacheKey = "fi-ai-dapconfigs";

    private static Log log = LogFactory.getLog(DapCache.class);

    /**
     * 单据套账字段缓存
     */
    public final static AppBizBookConfigCache appConfig = new AppBizBookConfigCache();

    /**
     * 缓存单据类型的账簿类型字段的分录键
     */
    private volatile static Map<String, String> billBookTypeFieldCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * 缓存单据的账簿字段的键
     */
    private volatile static Map<String, String> billBookFieldCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * 缓存单据对应的模型应用编码
     */
    private volatile static Map<String, String> billEntityAppNumCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * 根据单据实体的标识返回对应的套账类型实体字段名称
     *
     * @param billType 单据类型实体的标识
     * @return 套账类型字段, 例如 entrystplate.book, entrystplate.bookstype等
     */
    public static String getBillBookTypeField(String billType) {
        // A null first entity lets the search cover every entry, and the cache key is then the
        // bare billType.
        return getBillBookTypeField(billType, null);
    }

    /**
     * 根据单据实体的标识返回对应的套账类型实体字段名称
     *
     * @param billType 单据类型实体的标识
     * @return 套账类型字段, 例如 entrystplate.book, entrystplate.bookstype等
     */
    public static String getBillBookTypeField(String billType, EntityType firstEntity) {

        String cacheKey = billType;
        if (firstEntity != null)
            cacheKey = cacheKey + firstEntity.getName();
        // Lookups check the map outside the class lock, so a cached null (no book type entity for the
        // app) still counts as a hit and skips the metadata search. The key is billType with the
        // first entity's name appended, e.g. "ar_finarbill" plus "entry" gives
        // "ar_finarbillentry".
        synchronized (billBookTypeFieldCache) {
            if (billBookTypeFieldCache.containsKey(cacheKey))
                return billBookTypeFieldCache.get(cacheKey);
        }

        // The class-wide lock makes all metadata searches and map writes in this class run one at
        // a time. Two threads that both miss may each run the search in turn; the second just
        // stores the same result again.
        synchronized (DapCache.class) {

            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);

            String appNum = meta.getAppId();
            // Records the app number as a side effect, so that a later getBillEntityAppNumber call
            // can skip the metadata lookup.
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }

            // When the app has no book config, null is returned without being cached, so every
            // call repeats the metadata and config lookup. A null bookTypeEntity, by contrast, is
            // cached below.
            if (appConfig.get(appNum) == null) // 当前模型无套账基础配置
                return null;
            String bookTypeEntity = appConfig.get(appNum).bookTypeEntity;
            if (bookTypeEntity == null) {
                billBookTypeFieldCache.put(cacheKey, null);
                return null;
            }

            // 指定查找的分录
            Set<String> selectEntitys = null;
            // searchField applies the entry filter at every nesting level, so for a sub-entry its
            // parent entry's name must also be allowed, or the search could never descend to the
            // sub-entry's properties.
            if (firstEntity != null) {
                selectEntitys = new HashSet<>();
                selectEntitys.add(firstEntity.getName());
                if (firstEntity instanceof SubEntryType)
                    selectEntitys.add(firstEntity.getParent().getName());
            }

            // A null prefix makes top-level matches come back unqualified, while matches inside
            // entries come back as dotted paths of entry names.
            String bookTypeField = searchField(meta, bookTypeEntity, null, selectEntitys);
            billBookTypeFieldCache.put(cacheKey, bookTypeField);
            return bookTypeField;
        }
    }

    /**
     * 根据单据实体的标识返回对应的套账字段
     *
     * @param billType 单据类型实体的标识
     * @return 账簿字段值, 例如 org等
     */
    public static String getBillBookField(String billType) {
        return getBillBookField(billType, null);
    }

    /**
     * 根据单据实体的标识返回对应的套账字段
     *
     * @param billType 单据类型实体的标识
     * @return 账簿字段值, 例如 org等
     */
    public static String getBillBookField(String billType, EntityType firstEntity) {

        // Same flow as getBillBookTypeField, but it searches for the app config's bookEntity and
        // caches into billBookFieldCache under its own key.
        String cacheKey = billType;
        if (firstEntity != null)
            cacheKey = cacheKey + firstEntity.getName();
        synchronized (billBookFieldCache) {
            if (billBookFieldCache.containsKey(cacheKey))
                return billBookFieldCache.get(cacheKey);
        }

        synchronized (DapCache.class) {

            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);
            String appNum = meta.getAppId();
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }
            // As in getBillBookTypeField, a missing app config is not cached, while a null
            // bookEntity is cached as null.
            if (appConfig.get(appNum) == null) // 当前模型无套账基础配置
                return null;
            String bookEntity = appConfig.get(appNum).bookEntity;
            if (bookEntity == null) {
                billBookFieldCache.put(cacheKey, null);
                return null;
            }
            // Limits the search to the given entry, plus its parent when it is a sub-entry, for
            // the same reason as in getBillBookTypeField.
            Set<String> selectEntitys = null;
            if (firstEntity != null) {
                selectEntitys = new HashSet<>();
                selectEntitys.add(firstEntity.getName());
                if (firstEntity instanceof SubEntryType)
                    selectEntitys.add(firstEntity.getParent().getName());
            }

            String bookField = searchField(meta, bookEntity, null, selectEntitys);
            billBookFieldCache.put(cacheKey, bookField);
            return bookField;
        }
    }

    /**
     * 根据单据实体的标识返回对应的模型应用编号
     *
     * @param billType 单据类型实体的标识
     */
    public static String getBillEntityAppNumber(String billType) {

        // This read takes no lock; each call on the synchronized map is atomic on its own, and no
        // code in this class ever removes entries from this map.
        if (billEntityAppNumCache.containsKey(billType))
            return billEntityAppNumCache.get(billType);
        String appNum;
        synchronized (DapCache.class) {
            MainEntityType meta = EntityMetadataCache.getDataEntityType(billType);
            appNum = meta.getAppId();
            // The check inside the lock keeps the first value stored, but the method returns the
            // app number it has just read.
            if (!billEntityAppNumCache.containsKey(billType)) {
                billEntityAppNumCache.put(billType, appNum);
            }
        }
        return appNum;
    }

    /**
     * Depth-first walk over meta's properties in declaration order. It returns the first base data
     * property whose base entity id equals entityNumber, ignoring case, as a dotted path. For
     * example, with book base data inside sub-entry "subentry" of entry "entry", it returns
     * "entry.subentry.book".
     */
    private static String searchField(IDataEntityType meta, String entityNumber, String prefix,
                                      Set<String> selectEntitys) {

        String fieldName = null;

        for (IDataEntityProperty property : meta.getProperties()) {

            // Entry properties are searched recursively, with the entry name added to the prefix.
            // An entry whose item type has a blank alias is skipped along with everything nested
            // in it.
            if (property instanceof EntryProp) {

                // 仅指定字段所在的分录中查找
                if (selectEntitys != null && !selectEntitys.contains(property.getName()))
                    continue;

                EntityType childEntity = (EntityType) ((EntryProp) property).getItemType();
                // 没有别名的分录跳过
                if (StringUtils.isBlank(childEntity.getAlias())) {
                    continue;
                }
                String epx = null;
                if (prefix == null) {
                    epx = property.getName();
                } else {
                    epx = prefix + "." + property.getName();
                }
                fieldName = searchField(childEntity, entityNumber, epx, selectEntitys);
                // A miss inside one entry goes on to the following properties instead of ending
                // the search.
                if (fieldName != null)
                    return fieldName;

            } else if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                if (entityNumber.equalsIgnoreCase(bdProp.getBaseEntityId())) {
                    if (prefix != null)
                        return prefix + "." + property.getName();
                    else
                        return property.getName();
                }
            }
        }

        // Reached only when nothing matched, since any match has already returned, so the result
        // here is null.
        return fieldName;
    }

    /**
     * 读取模版缓存
     */
    public static VCHTemplate getTemplate(Long pk, String json) {
        // 读取上次的缓存，不需要反序列化了
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED, "VCHTemplate", pk);
        // The cached template is used only for a non-zero pk; with pk 0 the template is rebuilt
        // from the json every time and the cache entry is overwritten.
        VCHTemplate tp = DapLocalCache.get(cacheKey, VCHTemplate.class);
        if (tp != null && pk != 0) {
            return tp;
        }
        // A json argument takes precedence over the stored record. Only when it is null is the
        // fxml of record pk loaded.
        String toJson = json;
        if (toJson == null) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pk, "ai_vchtemplate", "id,fxml");
            toJson = obj.getString("fxml");
        }
        // A blank template body returns null and caches nothing.
        if (!StringUtils.isBlank(toJson)) {
            VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
            vchTemplate.setId(pk.toString());
            // 缓存到服务器本地内存中
            DapLocalCache.put(cacheKey, vchTemplate);
            return vchTemplate;
        }
        return null;
    }

    public static void clearTemplateCache(Long pk) {
        // Builds the key exactly as getTemplate does, so it drops the entry that getTemplate
        // stored for this pk.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED, "VCHTemplate", pk);
        DapLocalCache.remove(cacheKey);
    }

    public static DapConfig getDapConfigCache(String entityKey) {
        // An event class id of 0 means the database loaders add no event class filter.
        return getDapConfigCache(entityKey, 0);
    }

    public static DapConfig getDapConfigCache(String entityKey, long eventClassID) {
        // "ai_event" is mapped to "ai_eventclass" before the keys are built, so both names share
        // one cache entry.
        if ("ai_event".equalsIgnoreCase(entityKey))
            entityKey = "ai_eventclass";
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, DapConfigCacheKey, entityKey, eventClassID);
        DapConfig configsLoc = DapLocalCache.get(cacheKey, DapConfig.class);
        if (configsLoc != null)
            return configsLoc;
        IAppCache cache = AppCache.get("ai");
        // On a local miss the shared app cache is tried next; a hit there is copied into the local
        // cache so the next read stays local.
        DapConfig configs = cache.get(DapConfigCacheKey + entityKey + eventClassID, DapConfig.class);
        if (configs != null) {
            DapLocalCache.put(cacheKey, configs);
        } else {
            // On a miss at both levels the config is built from the database and written to both
            // caches.
            configs = loadDapConfigs(entityKey, eventClassID);
            if (configs != null) {
                cache.put(DapConfigCacheKey + entityKey + eventClassID, configs);
                DapLocalCache.put(cacheKey, configs);
            } else {
                log.error("load dapconfig error");
            }
        }
        return configs;
    }

    public static void updateDapConfigCache(String entityKey, long eventClassID, DapConfig cfg) {
        // Uses the same local and shared key composition that getDapConfigCache reads, so the next
        // read returns cfg.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, DapConfigCacheKey, entityKey, eventClassID);
        IAppCache cache = AppCache.get("ai");
        cache.put(DapConfigCacheKey + entityKey + eventClassID, cfg);
        DapLocalCache.put(cacheKey, cfg);
    }

    /**
     * 从加载指定单据分配的账务组织集合
     */
    public static DapConfig getDapConfig(String billType, long bizOrgID) {
        // Loads every ai_dapconfig row on each call without caching, so the fields gathered below
        // go into a fresh object and not into a cached one.
        Map<String, DapConfig> configs = getCommonDapConfigs();
        // cg may be null when billType has no ai_dapconfig row; in that case template fields are
        // not collected.
        DapConfig cg = configs.get(billType);

        Set<Long> acctOrgIDS = new HashSet<>(2);
        String appNumber = getBillEntityAppNumber(billType);


        // For org-level books the GL books are found from the app id and bizOrgID, and each book's
        // org is collected as an accounting org.
        if (AppBizBookConfigCache.getInstance().isBookOnOrg(appNumber)) { // 组织级套账

            AppInfo app = AppMetadataCache.getAppInfo(appNumber);
            Set<Long> glBookids = GLAccountBookService.queryGlAccountBook(app.getId(), 0L, bizOrgID);

            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org",
                new QFilter("id", "in", glBookids).toArray());
            for (DynamicObject glb : books) {
                acctOrgIDS.add(glb.getLong("org"));
            }

        } else if (AppBizBookConfigCache.getInstance().get(appNumber) != null) {

            // 业务套账出账到关联的核算账簿上
            AppBookConfig appconfig = appConfig.get(appNumber);
            // Otherwise the app's business books owned by bizOrgID are found, then the GL books
            // linked to each of them, and those books' orgs are collected.
            QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizOrgID);
            List<Object> bizBookIds = QueryServiceHelper.queryPrimaryKeys(appconfig.bookEntity,
                new QFilter[]{orgFilter}, null, -1);
            AppInfo app = AppMetadataCache.getAppInfo(appconfig.appNumber);
            for (Object bizbookid : bizBookIds) {
                Set<Long> glBookids =
                    GLAccountBookService.queryGlAccountBook(app.getId(), (Long) bizbookid, 0L);
                DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "id,org,bookstype",
                        new QFilter("id", "in", glBookids).toArray());
                for (DynamicObject glb : books) {
                    acctOrgIDS.add(glb.getLong("org"));
                }
            }
        }
        // When neither path gave an org, including when the app has no book config, the fallback
        // is DapUtil.getAcctOrgIncludeSelf.
        if (acctOrgIDS.size() == 0) {
            acctOrgIDS = DapUtil.getAcctOrgIncludeSelf(bizOrgID);
        }
        if (acctOrgIDS.size() == 0) { // 找不到核算组织
            return null;
        }
        // 依次加载各个核算组织上的模版数据
        for (Long acctOrgID : acctOrgIDS) {
            QFilter billTypeFilter = new QFilter("fsourcebill", "=", billType);
            // 要排除禁用的模板
            QFilter enableFilter = new QFilter("enable", "!=", "0");
            QFilter[] qFilters = new QFilter[]{billTypeFilter, enableFilter};

            // 读取模版信息
            DynamicObjectCollection templates = SysBasePropDataDaoImpl.queryBaseData("ai_vchtemplate", acctOrgID,
                "id,createorg,fxml", qFilters);
            // 本核算组织创建的模版排前面
            Deque<DynamicObject> newtps = new LinkedList<>();
            // Templates created by the accounting org itself go first and all others after.
            // addFirst reverses the order among the org's own templates, so own A and B with other
            // C become B, A, C. The order only affects the order of fields in cg's lists.
            for (DynamicObject t : templates) {
                if (t.getLong("createorg") == acctOrgID) {
                    newtps.addFirst(t);
                } else {
                    newtps.addLast(t);
                }
            }

            for (DynamicObject template : newtps) {
                String toJson = template.getString("fxml");
                if (cg != null && !StringUtils.isEmpty(toJson)) {
                    VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
                    loadingBizField(vchTemplate, cg);
                }
            }
        }
        // cg may be null here, when the bill has no dapconfig row.
        return cg;
    }

    private static DapConfig loadDapConfigs(String entityKey, long eventClassID) {
        // The base settings come from the dapconfig row, which may be empty, and then every
        // enabled template for entityKey, limited to eventClassID when it is non-zero, adds its
        // fields.
        DapConfig configs = getCommonDapConfigs(entityKey, eventClassID);
        QFilter sourceQF = new QFilter("fsourcebill.id", "=", entityKey);
        if (eventClassID != 0) {
            sourceQF = sourceQF.and(new QFilter("eventclass.id", "=", eventClassID));
        }

        DynamicObjectCollection templates = QueryServiceHelper.query("ai_vchtemplate",
            "id,fsourcebill.id,fxml,eventclass", new QFilter[]{sourceQF, new QFilter("enable", "!=", "0")});
        for (DynamicObject template : templates) {
            String sourceBill = template.getString("fsourcebill.id");
            // An exact-case check on the template's source bill; templates failing it add nothing.
            if (sourceBill != null && sourceBill.equals(entityKey)) {
                String toJson = template.getString("fxml");
                if (!StringUtils.isEmpty(toJson)) {
                    VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
                    loadingBizField(vchTemplate, configs);
                }
            }
        }
        return configs;
    }

    /**
     * 收集模版字段
     */
    public static void loadingBizField(VCHTemplate vchTemplate, DapConfig cg) {
        VchExpireDate bizDate = vchTemplate.getBizDateSet2();
        // When a structured business-date setting exists, its single field is used and an empty
        // one is skipped. Otherwise the plain getBizDateSet value is added with no emptiness
        // check.
        if (bizDate != null) {
            String exp = bizDate.getSingleField();
            if (StringUtils.isNotEmpty(exp) && !cg.getBizDateFields().contains(exp)) {
                cg.getBizDateFields().add(exp);
            }
        } else if (!cg.getBizDateFields().contains(vchTemplate.getBizDateSet())) {
            cg.getBizDateFields().add(vchTemplate.getBizDateSet());
        }
        // The accounting-org expression is added with no emptiness check, only a duplicate check.
        if (!cg.getBizOrgFields().contains(vchTemplate.getAcctOrgSet())) {
            cg.getBizOrgFields().add(vchTemplate.getAcctOrgSet());
        }
        VchExpireDate vchDate = vchTemplate.getVchDateSet2();
        // Voucher date follows the same rule as business date: the structured setting first, the
        // plain value otherwise.
        if (vchDate != null) {
            String exp = vchDate.getSingleField();
            if (StringUtils.isNotEmpty(exp) && !cg.getVoucherDateFields().contains(exp)) {
                cg.getVoucherDateFields().add(exp);
            }
        } else if (!cg.getVoucherDateFields().contains(vchTemplate.getVchDateSet())) {
            cg.getVoucherDateFields().add(vchTemplate.getVchDateSet());
        }
    }

    /**
     * Builds a map from bill entity id to settings from every dapconfig row. Rows without a bill
     * entity are skipped, and when two rows name the same bill, the later one replaces the
     * earlier.
     */
    private static Map<String, DapConfig> getCommonDapConfigs() {
        DynamicObject[] dapconfigs = BusinessDataServiceHelper.load("ai_dapconfig",
            "id,isdap,billentity,oper,entrysum,writebackplugin,savebizvoucherentry,delaybuildevent", new QFilter[0]);
        Map<String, DapConfig> bills = new HashMap<>();
        DapConfig cg;
        for (DynamicObject config : dapconfigs) {
            cg = new DapConfig();
            String billEntity = config.getString("billentity.id");
            if (!StringUtils.isEmpty(billEntity)) {
                cg.setBillentity(billEntity);
                cg.setEntrysum(config.getBoolean("entrysum"));
                cg.setIsdap(config.getBoolean("isdap"));
                cg.setOper(config.getString("oper"));
                cg.setWritebackplugin(config.getString("writebackplugin"));
                cg.setSavebizvoucherentry(config.getBoolean("savebizvoucherentry"));
                cg.setDelaybuildevent(config.getBoolean("delaybuildevent"));
                bills.put(billEntity, cg);
            }
        }
        return bills;
    }

    /**
     * Always returns a DapConfig, never null. When no row matches, every setting is left at its
     * default.
     */
    private static DapConfig getCommonDapConfigs(String entityKey, long eventClassID) {
        QFilter qFilter1 = new QFilter("billentity.id", "=", entityKey);
        QFilter[] qFilters = new QFilter[]{qFilter1};
        // A non-zero event class narrows the row to that class as well as the bill entity.
        if (eventClassID != 0) {
            QFilter qFilter2 = new QFilter("eventclass.id", "=", eventClassID);
            qFilters = new QFilter[]{qFilter1, qFilter2};
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
            "id,isdap,billentity,oper,entrysum,writebackplugin,savebizvoucherentry,delaybuildevent", qFilters);
        DapConfig cg = new DapConfig();
        if (config != null) {
            String billEntity = config.getString("billentity.id");
            cg.setBillentity(billEntity);
            cg.setEntrysum(config.getBoolean("entrysum"));
            cg.setIsdap(config.getBoolean("isdap"));
            cg.setOper(config.getString("oper"));
            cg.setWritebackplugin(config.getString("writebackplugin"));
            cg.setSavebizvoucherentry(config.getBoolean("savebizvoucherentry"));
            cg.setDelaybuildevent(config.getBoolean("delaybuildevent"));
        }
        return cg;
    }

    /**
     * Removes three fixed shared entries, empties both field maps and clears the app book config
     * cache. Per-entity DapConfig entries, templates and billEntityAppNumCache are left as they
     * are.
     */
    public static void clearDapConfigCache() {
        IAppCache cache = AppCache.get("ai");
        cache.remove(DapConfigCacheKey + "-dapcontrol");
        cache.remove(DapConfigCacheKey + "-dapcontrol-operation");
        cache.remove("ai-dap-writebackplugin");
        billBookTypeFieldCache.clear();
        billBookFieldCache.clear();
        AppBizBookConfigCache.clearCache();
    }

    public static void clearDapConfigCacheByEntity(String entityKey, long eventClassID) {
        IAppCache cache = AppCache.get("ai");
        // Removes both the shared and the local entry for one entity and event class, using the
        // key composition of getDapConfigCache.
        cache.remove(DapConfigCacheKey + entityKey + eventClassID);
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ASSGRP_REPLACE, DapConfigCacheKey, entityKey,
            eventClassID);
        DapLocalCache.remove(cacheKey);
    }

    private static boolean is_a_word(String str) {

        // After trimming, the string must be one or more ASCII letters: "abc " gives true, while
        // "a1" and "" give false.
        str = str.trim();

        Pattern p = Pattern.compile("^[A-Za-z]+$");
        Matcher m = p.matcher(str);
        return m.matches();
    }
}
