package kd.fi.ai.mservice.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AccountView;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Period;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;

/**
 * Loads the base data voucher generation works with: orgs, periods, book types, voucher types,
 * GL accounts, dimension types, cash flow items, the account and dimension mapping types, master
 * ids of dimension values, and the preset cash flow items of accounts. Each value is read once per
 * run: accounts and cash flow items go to the run context's maps (they travel with the context
 * data to the final merge), orgs, periods and book types to the task context's caches, and the
 * rest to a cache kept with the run context.
 */
public final class BaseDataLoader {

    private static final String ENTITY_ORG = "bos_org";

    private static final String ENTITY_PERIOD = "bd_period";

    private static final String ENTITY_BOOKTYPE = "bd_accountbookstype";

    private static final String ENTITY_VOUCHERTYPE = "bd_vouchertype";

    private static final String ENTITY_ACCOUNT = "bd_accountview";

    private static final String ENTITY_ASSTACTTYPE = "bd_asstacttype";

    private static final String ENTITY_CASHFLOWITEM = "gl_cashflowitem";

    private static final String ENTITY_ASSISTANT = "bos_assistantdata_detail";

    private static final String ENTITY_ASSTDIMMAPTYPE = "ai_asstdimmaptype";

    private static final String ENTITY_ACCOUNTMAPTYPE = "ai_accountmaptype";

    private static final String ENTITY_PRESETCF = "gl_cashflowpreset";

    private static final String MASTERID = "masterid";

    /**
     * Cash flow item type of the supplementary items.
     */
    private static final String CF_TYPE_SUPPLEMENT = "3";

    /**
     * Per-run caches, by run context.
     */
    private static final Map<Object, Map<String, Object>> CONTEXT_CACHES = new WeakHashMap<>();

    private BaseDataLoader() {
    }

    private static Map<String, Object> cache(Object context) {
        // The lock covers only finding or creating the run's map; the map itself is concurrent.
        synchronized (CONTEXT_CACHES) {
            return CONTEXT_CACHES.computeIfAbsent(context, k -> new ConcurrentHashMap<>());
        }
    }

    /**
     * The cached value of the run, computed and kept when missing (a null value is not kept). The
     * value is computed outside any lock, so loading may read other cached values.
     */
    private static Object cached(Object context, String key, Supplier<Object> loader) {
        Map<String, Object> cache = cache(context);
        Object value = cache.get(key);
        if (value == null) {
            // Two threads may both load a missing value; the later put wins, so a loader must give
            // the same result when run twice. Null results are not kept, so missing records are
            // queried on every call.
            value = loader.get();
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    /**
     * The org (bos_org).
     */
    public static DynamicObject loadOrg(ISingleTaskContext taskContext, long orgId) {
        // Other task context types get no local cache; every call goes to the platform cache.
        if (taskContext instanceof SingleTaskContext) {
            // A null result is not stored by computeIfAbsent, so a missing org is looked up again.
            return ((SingleTaskContext) taskContext).getOrgCache().computeIfAbsent(orgId,
                    id -> BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_ORG));
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, ENTITY_ORG);
    }

    /**
     * The accounting period record (bd_period).
     */
    public static DynamicObject loadPeriod(ISingleTaskContext taskContext, Long periodId) {
        if (periodId == null) {
            return null;
        }
        if (taskContext instanceof SingleTaskContext) {
            return ((SingleTaskContext) taskContext).getPeriodCache().computeIfAbsent(periodId,
                    id -> BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_PERIOD));
        }
        return BusinessDataServiceHelper.loadSingleFromCache(periodId, ENTITY_PERIOD);
    }

    /**
     * The accounting period: name, first and last day; null when there is no such period.
     */
    public static Period loadPeriod(IBuildVchContext context, Long periodId) {
        if (periodId == null) {
            return null;
        }
        // Keyed by "period|" plus the id, for example "period|5".
        return (Period) cached(context, "period|" + periodId, () -> {
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY_PERIOD, "id,name,begindate,enddate",
                    new QFilter[] { new QFilter("id", "=", periodId) });
            if (row == null) {
                return null;
            }
            Period period = new Period();
            period.setId(row.getLong("id"));
            period.setName(row.getString("name"));
            period.setBegindate(row.getDate("begindate"));
            period.setEnddate(row.getDate("enddate"));
            return period;
        });
    }

    /**
     * The book type record (bd_accountbookstype).
     */
    public static DynamicObject loadBooktype(ISingleTaskContext taskContext, Long bookTypeId) {
        if (bookTypeId == null) {
            return null;
        }
        if (taskContext instanceof SingleTaskContext) {
            return ((SingleTaskContext) taskContext).getBooktypeCache().computeIfAbsent(bookTypeId,
                    id -> BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY_BOOKTYPE));
        }
        return BusinessDataServiceHelper.loadSingleFromCache(bookTypeId, ENTITY_BOOKTYPE);
    }

    /**
     * The voucher type, or null.
     */
    public static VoucherType loadVchType(IBuildVchContext context, Long vchTypeId) {
        // An id of 0 means no voucher type.
        if (vchTypeId == null || vchTypeId == 0L) {
            return null;
        }
        return (VoucherType) cached(context, "vchtype|" + vchTypeId, () -> {
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY_VOUCHERTYPE, "id,number,name,createorg.id createorg",
                    new QFilter[] { new QFilter("id", "=", vchTypeId) });
            return row == null ? null : toVoucherType(row);
        });
    }

    /**
     * The voucher type of the given name the org may use, or null.
     */
    public static VoucherType loadVchTypeByNameAndOrg(IBuildVchContext context, String name, long orgId) {
        if (name == null) {
            return null;
        }
        // The org is part of the key, since which voucher type a name finds depends on the org.
        return (VoucherType) cached(context, "vchtypename|" + name + "|" + orgId, () -> {
            QFilter[] filters = new QFilter[] { new QFilter("name", "=", name),
                    BaseDataServiceHelper.getBaseDataFilter(ENTITY_VOUCHERTYPE, orgId) };
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY_VOUCHERTYPE, "id,number,name,createorg.id createorg",
                    filters);
            return row == null ? null : toVoucherType(row);
        });
    }

    private static VoucherType toVoucherType(DynamicObject row) {
        VoucherType type = new VoucherType();
        type.setId(row.getLong("id"));
        type.setNumber(row.getString("number"));
        type.setName(row.getString("name"));
        type.setOrgid(row.getLong("createorg"));
        return type;
    }

    /**
     * The business dimension type of a template's business assist item.
     */
    public static AsstactType loadBizAsstactType(IBuildVchContext context, Long asstactTypeId) {
        // Shares the dimension-type cache with loadAsstactType.
        return loadAsstactType(context, asstactTypeId);
    }

    /**
     * The dimension type, or null.
     */
    public static AsstactType loadAsstactType(IBuildVchContext context, Long asstactTypeId) {
        if (asstactTypeId == null || asstactTypeId == 0L) {
            return null;
        }
        return (AsstactType) cached(context, "asstacttype|" + asstactTypeId,
                () -> queryAsstactType(new QFilter("id", "=", asstactTypeId)));
    }

    /**
     * The dimension type given by its id as text, or by its flex field name.
     */
    public static AsstactType loadAsstactType(IBuildVchContext context, String asstactType) {
        if (asstactType == null || asstactType.trim().isEmpty()) {
            return null;
        }
        String key = asstactType.trim();
        // Digits only means an id, so "12345" is read as id 12345 and "f001" as a flex field name.
        if (key.matches("\\d+")) {
            return loadAsstactType(context, Long.valueOf(key));
        }
        // Cached under its own key, so one type may be held once by id and once by flex field.
        return (AsstactType) cached(context, "asstacttypeflex|" + key,
                () -> queryAsstactType(new QFilter("flexfield", "=", key)));
    }

    private static AsstactType queryAsstactType(QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_ASSTACTTYPE,
                "id,flexfield,valuetype,valuesource,assistanttype.id assistanttype,precision,showformat",
                new QFilter[] { filter });
        if (row == null) {
            return null;
        }
        AsstactType type = new AsstactType();
        type.setId(row.getLong("id"));
        type.setFlexName(row.getString("flexfield"));
        type.setValueType(row.getString("valuetype"));
        type.setValuesourceID(row.getString("valuesource"));
        type.setAssistanttypeID(row.getLong("assistanttype"));
        type.setPercision(row.getInt("precision"));
        type.setShowformat(row.get("showformat"));
        return type;
    }

    /**
     * The record of the given master id the org may use: with several versions of the record, the
     * one visible to the org; the master id itself when the entity keeps no master ids or no
     * version is visible.
     */
    public static Long getBaseDataByMasterId(String entity, long masterId, long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // Without a master id field, ids are already master ids.
        if (type.getProperty(MASTERID) == null) {
            return masterId;
        }
        QFilter[] filters = new QFilter[] { new QFilter(MASTERID, "=", masterId),
                BaseDataServiceHelper.getBaseDataFilter(entity, orgId) };
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filters);
        // When no version is visible to the org, the master id itself is returned.
        return row == null ? masterId : row.getLong("id");
    }

    /**
     * The dimension mapping type: the dimension it gives, its factors and its rows.
     */
    public static AsstDimMapType loadAsstdimmaptype(IBuildVchContext context, Long id) {
        if (id == null) {
            return null;
        }
        return (AsstDimMapType) cached(context, "asstdimmaptype|" + id, () -> {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_ASSTDIMMAPTYPE);
            if (obj == null) {
                return null;
            }
            AsstDimMapType type = new AsstDimMapType();
            type.setId(obj.getLong("id"));
            // The dimension type is resolved through the same run cache.
            type.setAsstactType(loadAsstactType(context, refId(obj.get("asstacttype"))));
            type.fieldMapEntrys.addAll(readFieldMap(obj));
            for (DynamicObject row : obj.getDynamicObjectCollection("entryentity")) {
                AsstDimMapTypeEntry entry = new AsstDimMapTypeEntry();
                // Each factor names a column of the mapping rows. Unset or 0 values are skipped,
                // so an unset factor is absent from both maps of the row.
                for (AccountMapTypeFieldMapEntry factor : type.fieldMapEntrys) {
                    Long value = refId(row.get(factor.getFieldkey()));
                    if (value == null || value == 0L) {
                        continue;
                    }
                    entry.getMapIdData().put(factor.getFieldkey(), value);
                    // This costs one query per row and factor on entities with master ids. The
                    // results are kept only as part of the cached type.
                    entry.getMapData().put(factor.getFieldkey(), masterIdOf(factorEntity(factor), value));
                }
                entry.setAsstid(refId(row.get("asstid")));
                entry.setAsstdataid(refId(row.get("asstdataid")));
                entry.setText(row.get("text"));
                type.entrys.add(entry);
            }
            return type;
        });
    }

    /**
     * The account mapping type with its factors.
     */
    public static AccountMapType loadAccountmaptype(IBuildVchContext context, Long id) {
        if (id == null) {
            return null;
        }
        return (AccountMapType) cached(context, "accountmaptype|" + id, () -> {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, ENTITY_ACCOUNTMAPTYPE);
            if (obj == null) {
                return null;
            }
            AccountMapType type = new AccountMapType();
            type.setId(obj.getLong("id"));
            type.getFieldMapEntrys().addAll(readFieldMap(obj));
            return type;
        });
    }

    private static List<AccountMapTypeFieldMapEntry> readFieldMap(DynamicObject obj) {
        List<AccountMapTypeFieldMapEntry> factors = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection("fieldmapentry")) {
            AccountMapTypeFieldMapEntry factor = new AccountMapTypeFieldMapEntry();
            factor.setEntityid(row.getString("entityid"));
            factor.setFieldkey(row.getString("fieldkey"));
            factor.setDataType(row.get("datatype"));
            factors.add(factor);
        }
        return factors;
    }

    /**
     * The entity of a factor's values: its entity for base data ("0"), assistant data otherwise.
     */
    private static String factorEntity(AccountMapTypeFieldMapEntry factor) {
        // Compared as text, so a data type of "0" or 0 both mean base data.
        return "0".equals(String.valueOf(factor.getDataType())) ? factor.getEntityid() : ENTITY_ASSISTANT;
    }

    /**
     * A record gives its key, a number its long value, and all-digit text its parsed value.
     * Anything else, including negative or empty text, gives null. Digit text beyond the long
     * range makes Long.valueOf throw.
     */
    private static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : Long.valueOf(pk.toString());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }

    /**
     * The master id of a record: its "masterid" when the entity keeps one, its id otherwise.
     */
    private static Object masterIdOf(String entity, Object id) {
        if (entity == null || id == null) {
            return id;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getProperty(MASTERID) == null) {
            return id;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id," + MASTERID,
                new QFilter[] { new QFilter("id", "=", id) });
        // Null when the record does not exist.
        return row == null ? null : row.get(MASTERID);
    }

    /**
     * The master id of a dimension value the book's org may use: the value (an id, a record or an
     * id as text) is looked up in the dimension's entity (for assistant data, within the given
     * group), and the master id of the record is returned; 0 when there is no such record. A value
     * of an entity-less dimension (text, number, date) is returned as it is.
     *
     * @param value the value
     * @param entity entity of the values
     * @param orgId the book's accounting org
     * @param assistGroupId the assistant data group of an assistant dimension
     */
    public static Object loadAcctItemMasterID(IBuildVchContext context, Object value, String entity, long orgId,
            Long assistGroupId) {
        // A dimension without an entity keeps its value unchanged.
        if (value == null || entity == null || entity.trim().isEmpty()) {
            return value;
        }
        Long id = refId(value);
        // An unset value maps to 0 without a query.
        if (id == null || id == 0L) {
            return 0L;
        }
        // For entity E, org 100, no group and id 2001, the key is "E|100|null|2001".
        String key = entity + "|" + orgId + "|" + assistGroupId + "|" + id;
        // This cache is the context's own map and keeps 0 for records not found, so those are not
        // queried again.
        Map<String, Object> masterIds = context.getAcctItemMasterIDCache();
        Object cached = masterIds.get(key);
        if (cached != null) {
            return cached;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("id", "=", id));
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        // The group limits only assistant data, and only when a group id is given and the entity
        // has a group field.
        if (ENTITY_ASSISTANT.equals(entity) && assistGroupId != null && assistGroupId != 0L
                && type.getProperty("group") != null) {
            filters.add(new QFilter("group", "=", assistGroupId));
        }
        boolean hasMaster = type.getProperty(MASTERID) != null;
        DynamicObject row = QueryServiceHelper.queryOne(entity, hasMaster ? "id," + MASTERID : "id",
                filters.toArray(new QFilter[0]));
        // 0 marks a value the org cannot use or that does not exist.
        Object masterId = row == null ? 0L : (hasMaster ? (Object) row.getLong(MASTERID) : (Object) row.getLong("id"));
        masterIds.put(key, masterId);
        return masterId;
    }

    /**
     * The GL account; an empty one when there is no account id, null when the id is not found.
     */
    public static AccountView loadAccount(IBuildVchContext context, Long accountId) {
        // No account id gives an empty account, not null; it is not cached.
        if (accountId == null || accountId == 0L) {
            return new AccountView();
        }
        Map<Long, AccountView> accounts = context.getAccounts();
        // The query runs under the lock, so concurrent account loads of one run wait for each
        // other. An account not found is not kept.
        synchronized (accounts) {
            AccountView account = accounts.get(accountId);
            if (account == null) {
                account = queryAccount(new QFilter[] { new QFilter("id", "=", accountId) });
                if (account != null) {
                    accounts.put(accountId, account);
                }
            }
            return account;
        }
    }

    /**
     * The GL account of the given number in the account table, one the org may use and valid on
     * the date; null when there is none.
     */
    public static AccountView loadAccountByNumAndOrg(IBuildVchContext context, String number, long orgId,
            long accountTableId, Date date) {
        if (number == null) {
            return null;
        }
        // The date enters the key as milliseconds; no date leaves that part empty. Only the id is
        // cached here, and the account itself goes to the run's account map.
        String key = "accountnum|" + number + "|" + orgId + "|" + accountTableId + "|" + (date == null ? "" : date.getTime());
        Long id = (Long) cached(context, key, () -> {
            List<QFilter> filters = new ArrayList<>(5);
            filters.add(new QFilter("number", "=", number));
            filters.add(new QFilter("accounttable", "=", accountTableId));
            filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_ACCOUNT, orgId));
            if (date != null) {
                // An account is valid from its start date up to, but not including, its end date.
                filters.add(new QFilter("startdate", "<=", date));
                filters.add(new QFilter("enddate", ">", date));
            }
            AccountView account = queryAccount(filters.toArray(new QFilter[0]));
            if (account == null) {
                return null;
            }
            // Stored now so that loadAccount below finds it without a second query.
            synchronized (context.getAccounts()) {
                context.getAccounts().put(account.getId(), account);
            }
            return account.getId();
        });
        return id == null ? null : loadAccount(context, id);
    }

    private static AccountView queryAccount(QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_ACCOUNT,
                "id,number,longnumber,isleaf,iscash,isbank,iscashequivalent,isqty,accheck,pltype,isbudgetacct,enable,acctcurrency",
                filters);
        if (row == null) {
            return null;
        }
        AccountView account = new AccountView();
        long id = row.getLong("id");
        account.setId(id);
        account.setNumber(row.getString("number"));
        account.setLongNumber(row.getString("longnumber"));
        account.setIsleft(row.getBoolean("isleaf"));
        account.setIscash(row.getBoolean("iscash"));
        account.setIsbank(row.getBoolean("isbank"));
        account.setIscashequivalent(row.getBoolean("iscashequivalent"));
        account.setIsqty(row.getBoolean("isqty"));
        account.setAccheck(row.getBoolean("accheck"));
        String plType = row.getString("pltype");
        // True when pltype is not blank and not "0".
        account.setIssunyi(plType != null && !plType.trim().isEmpty() && !"0".equals(plType.trim()));
        account.setBudgetType(row.getBoolean("isbudgetacct"));
        account.setEnable(row.getBoolean("enable"));
        account.setAcctCurrency(row.getString("acctcurrency"));
        QFilter[] byId = new QFilter[] { new QFilter("id", "=", id) };
        Set<Long> currencies = new HashSet<>();
        // Two more queries per account, one for currencies and one for dimension flex fields.
        // Currency ids of 0 are dropped, and flex fields are kept once each in order.
        for (DynamicObject cy : QueryServiceHelper.query(ENTITY_ACCOUNT, "currencyentry.currency.id currency", byId)) {
            long currency = cy.getLong("currency");
            if (currency != 0L) {
                currencies.add(currency);
            }
        }
        account.setAcctCurrencySet(currencies);
        List<String> flexFields = new ArrayList<>();
        for (DynamicObject item : QueryServiceHelper.query(ENTITY_ACCOUNT,
                "checkitementry.asstactitem.flexfield flexfield", byId)) {
            String flexField = item.getString("flexfield");
            if (flexField != null && !flexField.isEmpty() && !flexFields.contains(flexField)) {
                flexFields.add(flexField);
            }
        }
        account.setAsstactitemFlexFields(flexFields);
        return account;
    }

    /**
     * Whether the entity is a tree (its records have a long number).
     */
    public static boolean entityHasLongNumber(ISingleTaskContext taskContext, String entity) {
        // Computed once per entity for the task.
        return taskContext.getTreeEntityMap().computeIfAbsent(entity,
                k -> EntityMetadataCache.getDataEntityType(k).getProperty("longnumber") != null);
    }

    /**
     * The cash flow item, or null.
     */
    public static CashFlowItem loadCashflowItem(IBuildVchContext context, Long cashflowItemId) {
        if (cashflowItemId == null || cashflowItemId == 0L) {
            return null;
        }
        Map<Long, CashFlowItem> items = context.getCashflowItems();
        synchronized (items) {
            CashFlowItem item = items.get(cashflowItemId);
            if (item == null) {
                item = queryCashflowItem(new QFilter[] { new QFilter("id", "=", cashflowItemId) });
                if (item != null) {
                    items.put(cashflowItemId, item);
                }
            }
            return item;
        }
    }

    /**
     * The cash flow item of the given number the org may use, or null.
     */
    public static CashFlowItem loadCashflowItemByNumAndOrg(IBuildVchContext context, String number, long orgId) {
        if (number == null) {
            return null;
        }
        Long id = (Long) cached(context, "cfitemnum|" + number + "|" + orgId, () -> {
            CashFlowItem item = queryCashflowItem(new QFilter[] { new QFilter("number", "=", number),
                    BaseDataServiceHelper.getBaseDataFilter(ENTITY_CASHFLOWITEM, orgId) });
            if (item == null) {
                return null;
            }
            synchronized (context.getCashflowItems()) {
                context.getCashflowItems().put(item.getId(), item);
            }
            return item.getId();
        });
        return id == null ? null : loadCashflowItem(context, id);
    }

    private static CashFlowItem queryCashflowItem(QFilter[] filters) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_CASHFLOWITEM, "id,number,type,direction", filters);
        if (row == null) {
            return null;
        }
        CashFlowItem item = new CashFlowItem();
        item.setId(row.getLong("id"));
        item.setNumber(row.getString("number"));
        // Type "3" marks a supplementary item.
        item.setSupItem(CF_TYPE_SUPPLEMENT.equals(row.getString("type")));
        item.setDirection(row.getString("direction"));
        return item;
    }

    /**
     * The preset cash flow item of an entry found earlier by {@link #batchLoadPresetCfItemID}, 0
     * when none was found yet.
     *
     * @param orgId the voucher's org
     * @param accountId the entry's account
     * @param assgrpId the entry's dimension combination
     * @param dc the entry's direction
     * @param itemType "1" main item, "3" supplementary item
     */
    public static Long loadPresetCfItemFromCache(IBuildVchContext context, Object orgId, long accountId, Long assgrpId,
            int dc, String itemType) {
        // Items found to have no preset are never cached, so they also give 0.
        Object id = cache(context).get(presetKey(orgId, accountId, assgrpId, String.valueOf(dc), itemType));
        return id instanceof Long ? (Long) id : 0L;
    }

    /**
     * Finds the preset cash flow items of the given entries: the preset (gl_cashflowpreset) of the
     * account table for the entry's account or its nearest parent account (by long number), the
     * direction (or any direction) and the item type. The result is keyed like the cache the
     * found items also go to: org, account, dimension combination, direction and item type.
     */
    public static Map<String, Long> batchLoadPresetCfItemID(IBuildVchContext context, long orgId, Long accountTableId,
            Set<PresetCashFlowItemParam> items) {
        Map<String, Long> result = new HashMap<>(items.size());
        if (items.isEmpty()) {
            return result;
        }
        List<DynamicObject> presets = new ArrayList<>();
        // A null account table is queried as 0.
        QFilter[] filters = new QFilter[] { new QFilter("accounttable", "=", accountTableId == null ? 0L : accountTableId) };
        // All presets of the table are read once, then matched in memory for every item.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_PRESETCF,
                "id,account.longnumber longnumber,dc,itemtype,cashflowitem.id cashflowitem", filters);
        presets.addAll(rows);
        for (PresetCashFlowItemParam item : items) {
            String longNumber = item.getAcctLongnumber() == null ? "" : item.getAcctLongnumber().toString();
            DynamicObject best = null;
            int bestLength = -1;
            for (Iterator<DynamicObject> it = presets.iterator(); it.hasNext();) {
                DynamicObject preset = it.next();
                String presetNumber = preset.getString("longnumber");
                String presetDc = preset.getString("dc");
                // Presets without an account, or of another item type, never match.
                if (presetNumber == null || !item.getItemType().equals(preset.getString("itemtype"))) {
                    continue;
                }
                // A blank preset direction matches both directions.
                if (presetDc != null && !presetDc.trim().isEmpty() && !presetDc.trim().equals(item.getDc())) {
                    continue;
                }
                // Matches the account itself or any account below it. For long number
                // "1001_01_02", presets "1001" and "1001_01" both match, and "1001_01" wins as the
                // longer one. "10011" does not match "1001", because a separator must follow.
                boolean matches = longNumber.equals(presetNumber) || longNumber.startsWith(presetNumber + "_")
                        || longNumber.startsWith(presetNumber + ".");
                // On equal lengths, the first preset found is kept.
                if (matches && presetNumber.length() > bestLength) {
                    best = preset;
                    bestLength = presetNumber.length();
                }
            }
            // An item with no matching preset is left out of both the result and the cache.
            if (best == null) {
                continue;
            }
            Long cashflowItem = best.getLong("cashflowitem");
            String key = presetKey(orgId, item.getAcctId(), item.getAssgrp(), item.getDc(), item.getItemType());
            result.put(key, cashflowItem);
            cache(context).put(key, cashflowItem);
        }
        return result;
    }

    private static String presetKey(Object orgId, long accountId, Object assgrpId, String dc, String itemType) {
        // Parts are joined without separators. Org 100, account 200, no combination, direction "1"
        // and type "3" give "100200013". Lookups must build the key the same way, with the
        // direction as text.
        return orgId + "" + accountId + (assgrpId == null ? 0L : assgrpId) + dc + itemType;
    }

    /**
     * Drops the values of a dimension combination that carry nothing (null, empty text, 0 id)
     * before it is saved.
     */
    public static FlexEntireData checkFlexEntireData(FlexEntireData flexData) {
        if (flexData == null) {
            return null;
        }
        List<FlexEntireData.FlexData> kept = new ArrayList<>(flexData.getFlexDatas().size());
        for (FlexEntireData.FlexData data : flexData.getFlexDatas()) {
            Object value = data.getValue();
            // Trimmed text, so "  0 " is dropped like "0".
            if (value == null || value.toString().trim().isEmpty() || "0".equals(value.toString().trim())) {
                continue;
            }
            kept.add(data);
        }
        // The given object is changed in place and returned.
        flexData.setFlexDatas(kept);
        return flexData;
    }
}
