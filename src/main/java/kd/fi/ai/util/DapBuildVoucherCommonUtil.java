package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.v2.fah.utils.ParamUtils;

/**
 * Batching helpers of voucher generation, the write ("to be generated") table of a bill (the
 * bill's table with the suffix _dapw, one row per source bill id), the parameters generation
 * reads, and the custom keys that keep a bill from getting the same voucher twice.
 */
public final class DapBuildVoucherCommonUtil {

    /**
     * General ledger parameter: vouchers may keep entries with all amounts zero.
     */
    private static final String PARAM_ZERO_AMOUNT = "allowzeroamount";

    /**
     * Parameter of this application: business vouchers are built.
     */
    private static final String PARAM_ENABLE_BIZ_VOUCHER = "enablebizvoucher";

    public enum executeType {
        INSERTWRITE, DELETEWRITE
    }

    private DapBuildVoucherCommonUtil() {
    }

    /**
     * Batches hold at most size ids, and the last may be smaller: 2500 ids with size 1000 give
     * 1000, 1000 and 500. An empty set gives no batches. A size below 1 never matches, so all ids
     * land in one batch.
     */
    public static List<Set<Long>> splitSet(Set<Long> ids, int size) {
        List<Set<Long>> batches = new ArrayList<>();
        Set<Long> batch = new HashSet<>();
        for (Long id : ids) {
            batch.add(id);
            if (batch.size() == size) {
                batches.add(batch);
                batch = new HashSet<>();
            }
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Size must be positive: with 0, i never advances. Each batch is a copy, not a view of the
     * list. 2500 items with size 1000 give [0,1000), [1000,2000) and [2000,2500).
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> batches = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            batches.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return batches;
    }

    /**
     * The bill's table alias plus "_dapw": alias T gives T_dapw.
     */
    public static String getWriteTableName(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getAlias() + "_dapw";
    }

    public static String getDBRouteKey(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getDBRouteKey();
    }

    /**
     * Adds the bills to the write table with the operation, or removes them from it. Returns false
     * when the bill has no write table.
     */
    public static Boolean executeWriteBillDBOperation(String billType, String reoper, List<Long> ids, executeType type) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        String table = getWriteTableName(billType);
        // Without the table nothing is written and the caller gets false.
        if (!DB.exitsTable(route, table)) {
            return false;
        }
        // Batches of 1000 keep each IN list bounded.
        for (List<Long> batch : splitbatch(ids, 1000)) {
            SqlBuilder delete = new SqlBuilder();
            // Both types delete first, so INSERTWRITE replaces a bill's row instead of adding a
            // second one. DELETEWRITE only deletes.
            delete.append("delete from " + table + " where ").appendIn("fsourcebillid", batch);
            DB.execute(route, delete);
            if (type == executeType.INSERTWRITE) {
                List<Object[]> rows = new ArrayList<>(batch.size());
                // All rows of one batch share one creation time.
                Date now = new Date();
                // Repeated ids in a batch give one row. A repeat in a later batch is deleted and
                // inserted again, so each bill still ends with one row.
                for (Long id : new HashSet<>(batch)) {
                    rows.add(new Object[] { id, reoper, now });
                }
                DB.executeBatch(route, "insert into " + table + " (fsourcebillid, foper, fcreatetime) values (?, ?, ?)", rows);
            }
        }
        return true;
    }

    /**
     * The field holding the bill number of the entity: "billno", else "number", else its primary
     * key.
     */
    public static String getBillNoFormBill(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // "billno" wins over "number" when the entity has both.
        if (type.getProperty("billno") != null) {
            return "billno";
        }
        if (type.getProperty("number") != null) {
            return "number";
        }
        return type.getPrimaryKey().getName();
    }

    /**
     * Whether the org's vouchers may keep entries whose amounts are all zero (general ledger
     * parameter, off by default).
     */
    public static boolean getSystemParamsForZeroAmount(Long orgId) {
        // Off when the org has not set the parameter.
        return GLUtil.getBooleanParam(PARAM_ZERO_AMOUNT, orgId, false);
    }

    /**
     * Whether business (event library) vouchers are built for the org: the parameter of this
     * application for the org, off when not set.
     */
    public static boolean getEnableBizVoucherSystemParam(Long orgId) {
        // No org, or org 0, means off without reading the parameter.
        if (orgId == null || orgId == 0L) {
            return false;
        }
        AppParam param = new AppParam();
        param.setAppId(ParamUtils.appId);
        param.setViewType(ParamUtils.viewType);
        param.setOrgId(orgId);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_ENABLE_BIZ_VOUCHER);
        // The parameter may come back as a Boolean or as text. Text counts as on only for "true"
        // in any case or "1", after trimming.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    /**
     * The business voucher parameter at the root org.
     */
    public static Boolean getEnableBizVoucherSystemParam() {
        return getEnableBizVoucherSystemParam(AiCommonFieldUtils.getRootOrgId());
    }

    /**
     * The custom key of a voucher: the values of the fields of the bill's custom key rule
     * (ai_dapconfig.customuniquekey), joined in the rule's order. Bill fields take the values read
     * from the bill; of the voucher fields, "oper" is the operation, "uuid" a new random value,
     * and the voucher's org, book, period, voucher type, booked date and business date its own.
     *
     * @param voucher the voucher
     * @param customKey the values read per bill ("entity-id") with the rule (see the task context)
     * @param opr the operation
     */
    @SuppressWarnings("unchecked")
    public static String getCustomKey(BizVoucher voucher, Map<String, Map<String, Object>> customKey, String opr) {
        if (customKey == null || customKey.isEmpty()) {
            return "";
        }
        // The key is source bill and id joined by a dash: bill X with id 5 is looked up as "X-5".
        // A missing entry or rule gives an empty key.
        Map<String, Object> fields = customKey.get(voucher.getSourceBill() + "-" + voucher.getSourceBillId());
        if (fields == null || !(fields.get("customuniquekey") instanceof List)) {
            return "";
        }
        List<String> rule = (List<String>) fields.get("customuniquekey");
        List<String> voucherFields = fields.get("voucher") instanceof List ? (List<String>) fields.get("voucher")
                : new ArrayList<>();
        Map<String, String> byPosition = new HashMap<>(rule.size());
        // Rule parts are "position-field": "2-billno" puts billno second. Parts without a dash, or
        // starting with one, are skipped. A repeated position keeps the last field.
        for (String part : rule) {
            int dash = part.indexOf('-');
            if (dash > 0) {
                byPosition.put(part.substring(0, dash), part.substring(dash + 1));
            }
        }
        StringBuilder key = new StringBuilder();
        // Positions run from 1 to the number of parts. Missing positions are skipped. Values are
        // joined with no separator, and a null value adds nothing.
        for (int i = 1; i <= rule.size(); i++) {
            String field = byPosition.get(String.valueOf(i));
            if (field == null) {
                continue;
            }
            // Fields named in the "voucher" list come from the voucher. All others come from the
            // values read from the bill.
            Object value = voucherFields.contains(field) ? voucherValue(voucher, field, opr) : fields.get(field);
            key.append(value == null ? "" : value.toString());
        }
        return key.toString();
    }

    private static Object voucherValue(BizVoucher voucher, String field, String opr) {
        switch (field) {
            case "oper":
                return opr;
            case "uuid":
                // A new value on each call, so a key using "uuid" differs every time it is built.
                return UUID.randomUUID();
            case "org":
                return voucher.getOrgId();
            case "book":
                return voucher.getBookId();
            case "period":
                return voucher.getPeriodId();
            case "vouchertype":
                return voucher.getVchTypeId();
            case "bookeddate":
                return voucher.getBookedDate();
            case "bizdate":
                return voucher.getBizDate();
            default:
                return null;
        }
    }

    /**
     * The key that makes a voucher with a custom key unique: bill entity, bill, book type, org,
     * operation and custom key.
     */
    public static String getParseDulipyCustomKey(String billType, long billId, Long bookTypeId, Long orgId, String reoper,
            String customKey) {
        // Parts are joined with "|". A null book type or org appears as the text "null", so stored
        // keys and computed keys must be built the same way to match.
        return billType + "|" + billId + "|" + bookTypeId + "|" + orgId + "|" + reoper + "|" + customKey;
    }

    /**
     * The unique keys (see getParseDulipyCustomKey) of the DAP links with a custom key the bills
     * already have.
     */
    public static Set<String> getAllCustomKeyForTask(Set<Long> billIds, String billType) {
        Set<String> keys = new HashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return keys;
        }
        // Bills are queried 1000 at a time to bound the IN list.
        for (Set<Long> batch : splitSet(billIds, 1000)) {
            QFilter[] filters = new QFilter[] { new QFilter("sourcebillid", "in", new ArrayList<>(batch)),
                    new QFilter("billtype", "=", billType) };
            for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker",
                    "sourcebillid,booktype.id booktype,org.id org,reoper,customkey", filters)) {
                String customKey = tracker.getString("customkey");
                // Links without a custom key add no key.
                if (customKey == null || customKey.trim().isEmpty()) {
                    continue;
                }
                keys.add(getParseDulipyCustomKey(billType, tracker.getLong("sourcebillid"), tracker.getLong("booktype"),
                        tracker.getLong("org"), tracker.getString("reoper"), customKey));
            }
        }
        return keys;
    }

    /**
     * The number and name fields of a base data entity ("number" and "name" keys, empty when the
     * entity has no such field).
     */
    public static Map<String, String> getBaseDataProp(String entity) {
        Map<String, String> props = new HashMap<>(2);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // The key is always present; an empty value means the entity lacks the field.
        props.put("number", type.getProperty("number") != null ? "number" : "");
        props.put("name", type.getProperty("name") != null ? "name" : "");
        return props;
    }
}
