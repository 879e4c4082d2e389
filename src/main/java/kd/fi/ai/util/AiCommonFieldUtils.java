package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CommonAssistItem;

/**
 * Common lookups of voucher generation: the root org, the related bills of the source bills, the
 * common assist items of account tables, and the keys of what a generation result saved.
 */
public final class AiCommonFieldUtils {

    /**
     * Key, in the local cache entry of a generation result, of the bills whose business voucher
     * was saved.
     */
    public static final String has_save_bizvoucher = "has_save_bizvoucher";

    /**
     * Key of the bills whose GL voucher was saved.
     */
    public static final String has_save_voucher = "has_save_voucher";

    /**
     * Key of the bills whose GL voucher waits for the final merge.
     */
    public static final String wait_merge_voucher = "wait_merge_voucher";

    private static final String BILL_STATUS = "billstatus";

    /**
     * With the filter below, only bills whose billstatus equals this value count as buildable.
     */
    private static final String AUDITED = "C";

    private AiCommonFieldUtils() {
    }

    /** The id of the root organization (the one without a parent), or null when there is none. */
    public static Long getRootOrgId() {
        // An org whose parent is 0 is taken as the root.
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("parent", "=", 0L) });
        return root == null ? null : root.getLong("id");
    }

    /**
     * Groups the related bills of the source bills by the relation entity they belong to: each id
     * goes under the first entity of the list that has a record with that id.
     *
     * @param secondBillId related bill ids per source bill
     * @param relationEntities the template's relation entities
     */
    public static Map<String, List<Long>> multiRelationGroupMap(Map<Object, List<Long>> secondBillId,
            List<String> relationEntities) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        // A null relationEntities gives an empty map even when bills exist.
        if (secondBillId == null || secondBillId.isEmpty() || relationEntities == null) {
            return result;
        }
        // Ids are merged across source bills, which removes duplicates and keeps first-seen order.
        // The result no longer records which source bill an id came from.
        Set<Long> rest = new LinkedHashSet<>();
        for (List<Long> ids : secondBillId.values()) {
            if (ids != null) {
                rest.addAll(ids);
            }
        }
        // Repeated entity names are queried once, and an earlier entity takes an id first. For
        // example, if id 7 exists in both A and B, the list [A, B] puts 7 under A only.
        for (String entity : new LinkedHashSet<>(relationEntities)) {
            // Querying stops once every id has been placed.
            if (rest.isEmpty()) {
                break;
            }
            if (entity == null || entity.trim().isEmpty()) {
                continue;
            }
            List<Long> found = new ArrayList<>();
            for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity,
                    new QFilter[] { new QFilter("id", "in", new ArrayList<>(rest)) }, null, -1)) {
                // The key is parsed from its text, so a key that is not numeric throws
                // NumberFormatException.
                found.add(Long.valueOf(pk.toString()));
            }
            if (!found.isEmpty()) {
                result.put(entity, found);
                // An id is placed under one entity at most. Ids found in no entity are left out of
                // the result.
                rest.removeAll(found);
            }
        }
        return result;
    }

    /**
     * The GL vouchers already built for related bills of an entity, by bill.
     */
    public static Map<Long, List<Long>> getBuildVchIds(String billType, List<Long> billIds) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = new QFilter[] { new QFilter("billtype", "=", billType),
                new QFilter("sourcebillid", "in", billIds) };
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", filters)) {
            long voucherId = tracker.getLong("voucherid");
            // Tracker rows with voucher id 0 are skipped, so a bill that has only such rows gets
            // no key.
            if (voucherId != 0L) {
                List<Long> vouchers = result.computeIfAbsent(tracker.getLong("sourcebillid"), k -> new ArrayList<>());
                // Keeps each voucher once per bill, even when several tracker rows name it.
                if (!vouchers.contains(voucherId)) {
                    vouchers.add(voucherId);
                }
            }
        }
        return result;
    }

    /**
     * Of the locked related bills of each source bill, the ones a voucher may be built for: the
     * bill is audited (when its entity has a status) and, when checkBuilt, it is not yet linked
     * to a voucher of the book type.
     *
     * @param lockedBills locked related bill ids per source bill
     * @param relationEntities the template's relation entities
     * @param bookTypeId the book type of the task
     * @param checkBuilt whether bills already built are left out
     */
    public static Map<Long, List<Long>> checkNeedBuildVoucherBillStatus(Map<Long, Set<Long>> lockedBills,
            List<String> relationEntities, Long bookTypeId, boolean checkBuilt) {
        Map<Long, List<Long>> result = new HashMap<>();
        if (lockedBills == null || lockedBills.isEmpty()) {
            return result;
        }
        Set<Long> all = new LinkedHashSet<>();
        for (Set<Long> ids : lockedBills.values()) {
            // Every set in lockedBills must be non-null.
            all.addAll(ids);
        }
        Set<Long> allowed = new HashSet<>();
        Set<String> entities = relationEntities == null ? new LinkedHashSet<>() : new LinkedHashSet<>(relationEntities);
        for (String entity : entities) {
            if (entity == null || entity.trim().isEmpty() || all.isEmpty()) {
                continue;
            }
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("id", "in", new ArrayList<>(all)));
            // An entity without a billstatus property is not filtered by status, so all of its
            // matching ids pass.
            if (type.getProperty(BILL_STATUS) != null) {
                filters.add(new QFilter(BILL_STATUS, "=", AUDITED));
            }
            Set<Long> found = new HashSet<>();
            for (Object pk : QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), null, -1)) {
                found.add(Long.valueOf(pk.toString()));
            }
            // A bill counts as built when any tracker row exists for its entity, id and book type,
            // whatever the voucher id. A null bookTypeId is matched as 0.
            if (checkBuilt && !found.isEmpty()) {
                QFilter[] built = new QFilter[] { new QFilter("billtype", "=", entity),
                        new QFilter("sourcebillid", "in", new ArrayList<>(found)),
                        new QFilter("booktype", "=", bookTypeId == null ? 0L : bookTypeId) };
                for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid", built)) {
                    found.remove(tracker.getLong("sourcebillid"));
                }
            }
            // allowed is not kept per entity. An id that passes under any entity is allowed for
            // every source bill that lists it.
            allowed.addAll(found);
        }
        for (Map.Entry<Long, Set<Long>> bill : lockedBills.entrySet()) {
            List<Long> ids = new ArrayList<>();
            for (Long id : bill.getValue()) {
                if (allowed.contains(id)) {
                    ids.add(id);
                }
            }
            // Source bills with no allowed id are left out, so a missing key means nothing to
            // build.
            if (!ids.isEmpty()) {
                result.put(bill.getKey(), ids);
            }
        }
        return result;
    }

    /**
     * The common assist items of an account table, in their order (1, then 2).
     */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        List<CommonAssistItem> items = new ArrayList<>(2);
        // A null or 0 table id gives an empty list without any query.
        if (accountTableId == null || accountTableId == 0L) {
            return items;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_accounttable",
                "comassistentry.assistseq assistseq,comassistentry.valuesource valuesource,"
                        + "comassistentry.valuesourcetype valuesourcetype,comassistentry.isrequire isrequire,"
                        + "comassistentry.isbalance isbalance",
                new QFilter[] { new QFilter("id", "=", accountTableId) }, "comassistentry.assistseq")) {
            String valuesource = row.getString("valuesource");
            // Entries with a blank value source are skipped, so the list may hold fewer than two
            // items and the seq values may have gaps.
            if (valuesource == null || valuesource.trim().isEmpty()) {
                continue;
            }
            CommonAssistItem item = new CommonAssistItem();
            item.setSeq(row.getInt("assistseq"));
            item.setValuesource(valuesource);
            item.setValuesourcetype(row.getString("valuesourcetype"));
            item.setIsrequire(row.getBoolean("isrequire"));
            item.setIsbalance(row.getBoolean("isbalance"));
            items.add(item);
        }
        return items;
    }
}
