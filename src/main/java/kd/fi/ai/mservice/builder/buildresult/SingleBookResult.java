package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.DapTracker;

/**
 * The results of all tasks of one account book merged together: the general-ledger vouchers by
 * group key with their rows by entry key, the business vouchers built and reused, the links between
 * business and general-ledger vouchers, the bill-to-voucher links and what is left to delete.
 */
public class SingleBookResult {

    /**
     * Every collection here is final and handed out live by its getter, with no setters, so
     * merging fills these maps and lists in place. Insertion order is kept, so vouchers come out
     * in the order their groups were first met.
     */
    private final Map<GLVoucherGroupKey, GLVoucher> glVouchers = new LinkedHashMap<>();

    /**
     * Rows hang off the voucher they belong to, so a row of a later task can be found by its entry
     * key and merged into an existing row.
     */
    private final Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> glVoucherRows = new HashMap<>();

    /**
     * Kept in insertion order, as are the reused vouchers below, so vouchers are handled in the
     * order they were added.
     */
    private final Map<String, BizVoucher> newBizVouchers = new LinkedHashMap<>();

    private final Map<String, BizVoucher> histBizVouchers = new LinkedHashMap<>();

    private final Map<Long, DapTracker> dapTrackers = new HashMap<>();

    /**
     * Both keys and values are temporary guids, not saved voucher ids; glGroupToGlMap below works
     * the same way.
     */
    private final Map<String, String> bizGroupToGlMap = new HashMap<>();

    private final Map<String, String> glGroupToGlMap = new HashMap<>();

    /**
     * Keys are typed Object, as a source bill id need not be a Long.
     */
    private final Map<Object, List<Long>> secondBillId = new HashMap<>();

    private final Map<String, Map<String, Object>> customKey = new HashMap<>();

    private final List<String> relationshipSourcebillcol = new ArrayList<>();

    /**
     * A list, so adding the same id twice keeps both copies.
     */
    private final List<Long> delBizVoucherIds = new ArrayList<>();

    /**
     * General-ledger vouchers of the book by group key.
     */
    public Map<GLVoucherGroupKey, GLVoucher> getGlVouchers() {
        return glVouchers;
    }

    /**
     * Rows of each general-ledger voucher by entry group key, used to merge rows of later tasks.
     */
    public Map<GLVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> getGlVoucherRows() {
        return glVoucherRows;
    }

    /**
     * Business vouchers built by the tasks, by temporary guid.
     */
    public Map<String, BizVoucher> getNewBizVouchers() {
        return newBizVouchers;
    }

    /**
     * Business vouchers built before and turned into general-ledger vouchers now, by temporary
     * guid.
     */
    public Map<String, BizVoucher> getHistBizVouchers() {
        return histBizVouchers;
    }

    /**
     * Links from source bill to voucher, by source bill id.
     */
    public Map<Long, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    /**
     * Temporary guid of each business voucher to that of its general-ledger voucher.
     */
    public Map<String, String> getBizGroupToGlMap() {
        return bizGroupToGlMap;
    }

    /**
     * Temporary guid of each general-ledger voucher of a task to that of the voucher it was merged
     * into (itself when kept).
     */
    public Map<String, String> getGlGroupToGlMap() {
        return glGroupToGlMap;
    }

    /**
     * Ids of the related bills of each source bill.
     */
    public Map<Object, List<Long>> getSecondBillId() {
        return secondBillId;
    }

    /**
     * Field values making up the custom unique key of each bill, by "entity-id".
     */
    public Map<String, Map<String, Object>> getCustomKey() {
        return customKey;
    }

    /**
     * Entity numbers of the related bills.
     */
    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    /**
     * Ids of business vouchers to delete, as they are built again.
     */
    public List<Long> getDelBizVoucherIds() {
        return delBizVoucherIds;
    }
}
