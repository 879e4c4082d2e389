package kd.fi.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.fi.ai.util.AiCommonFieldUtils;

/**
 * The outcome of generating vouchers for the bills of one book, operation and template. The save
 * steps of the tasks record what they saved in the local cache under this result's key;
 * {@link #taskToEnd()} reads it back: the bills whose GL voucher was saved, the bills whose
 * voucher waits for the final merge, the bills whose business voucher was saved, and the GL
 * vouchers saved as temporary vouchers.
 */
public class GenerateVoucherResult {

    private final SingleSplitAcctBook splitBook;

    private final AcctBook acctBook;

    private final List<Long> billIds;

    private final String billType;

    private final String buildVoucherType;

    private final String curr_succIds_cacheKey;

    private boolean thisBookBuildStatus;

    private final Set<Long> has_save_voucher_col = new HashSet<>();

    private final Set<Long> wait_merge_voucher_col = new HashSet<>();

    private final Set<Long> has_save_bizvoucher_col = new HashSet<>();

    private final Set<Long> hasDaptrackerBillCol = new HashSet<>();

    private final Set<Long> multiFailsBillIds = new HashSet<>();

    private List<Object> savedTempVoucher;

    /**
     * @param splitBook book, operation and template of the bills
     * @param billIds the bills
     * @param billType entity of the bills
     * @param buildVoucherType the generation kind ("4" for pre-vouchers)
     */
    public GenerateVoucherResult(SingleSplitAcctBook splitBook, ArrayList<Long> billIds, String billType,
            String buildVoucherType) {
        this.splitBook = splitBook;
        // The book copy is taken once here, and later messages read the book id from it.
        this.acctBook = new AcctBook(splitBook.getAcctOrgID(), splitBook.getBookTypeID(), splitBook.getBookID(),
                splitBook.getBizOrgID(), splitBook.getBizOrgField());
        this.billIds = billIds;
        this.billType = billType;
        this.buildVoucherType = buildVoucherType;
        // A random suffix keeps the cache entries of two results apart, even for the same book and
        // template.
        this.curr_succIds_cacheKey = "GenerateVoucherResult-" + UUID.randomUUID();
    }

    /**
     * Key of the local cache entry the save steps record their results under.
     */
    public String getCurr_succIds_cacheKey() {
        return curr_succIds_cacheKey;
    }

    public void setThisBookBuildStatus(boolean thisBookBuildStatus) {
        this.thisBookBuildStatus = thisBookBuildStatus;
    }

    /**
     * Reads what the tasks of this book saved and removes the cache entry. Bills that got no
     * voucher in this book are the failed ones.
     */
    @SuppressWarnings("unchecked")
    public void taskToEnd() {
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GENERATE_VOUCHER_INFO,
                new Object[] { curr_succIds_cacheKey });
        Map<String, List<Object>> data = DapLocalCache.get(cacheKey, Map.class);
        // With no cache entry (no task recorded anything), every bill of the book ends up in
        // multiFailsBillIds.
        if (data != null) {
            addIds(has_save_voucher_col, data.get(AiCommonFieldUtils.has_save_voucher));
            addIds(wait_merge_voucher_col, data.get(AiCommonFieldUtils.wait_merge_voucher));
            addIds(has_save_bizvoucher_col, data.get(AiCommonFieldUtils.has_save_bizvoucher));
            List<Object> temp = data.get("SavedTempVoucher");
            // Copied when present; no entry leaves savedTempVoucher null.
            savedTempVoucher = temp == null ? null : new ArrayList<>(temp);
            // Removed after reading, so a second call reads nothing new. The collected sets keep
            // what they already hold.
            DapLocalCache.remove(cacheKey);
        }
        hasDaptrackerBillCol.addAll(has_save_voucher_col);
        hasDaptrackerBillCol.addAll(wait_merge_voucher_col);
        hasDaptrackerBillCol.addAll(has_save_bizvoucher_col);
        // The failed set is rebuilt on each call from the bills that are not covered.
        multiFailsBillIds.clear();
        for (Long id : billIds) {
            if (!hasDaptrackerBillCol.contains(id)) {
                multiFailsBillIds.add(id);
            }
        }
    }

    private static void addIds(Set<Long> target, List<Object> ids) {
        if (ids == null) {
            return;
        }
        for (Object id : ids) {
            if (id != null) {
                // Ids may arrive as any type and are parsed from their text. For example, Integer
                // 5 or "5" both become 5L. Nulls are skipped, and non-numeric text throws
                // NumberFormatException.
                target.add(Long.valueOf(id.toString()));
            }
        }
    }

    /**
     * Bills that got a voucher (saved, waiting for the merge, or a business voucher) in this book.
     */
    public Collection<Long> getHasDaptrackerBillCol() {
        return hasDaptrackerBillCol;
    }

    /**
     * Bills of this book that got no voucher.
     */
    public Collection<Long> getMultiFailsBillIds() {
        return multiFailsBillIds;
    }

    /**
     * Bills whose voucher is not final yet: it waits for the final merge, so an earlier failure
     * report of the bill is kept until then.
     */
    public Collection<Object> getMultiBookNeedSuccessIds() {
        return new ArrayList<>(wait_merge_voucher_col);
    }

    public Collection<Long> getHas_save_voucher_col() {
        return has_save_voucher_col;
    }

    public Collection<Long> getWait_merge_voucher_col() {
        return wait_merge_voucher_col;
    }

    public Collection<Long> getHas_save_bizvoucher_col() {
        return has_save_bizvoucher_col;
    }

    /**
     * The GL vouchers saved as temporary vouchers by the tasks, or null when none.
     */
    public List<Object> getSavedTempVoucher() {
        return savedTempVoucher;
    }

    public AcctBook getAcctBook() {
        return acctBook;
    }

    public String getBillType() {
        return billType;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    /**
     * The message for bills of this book that got no voucher and no report: null when every bill
     * got one.
     */
    public String getAcctBookErrorMessage() {
        if (multiFailsBillIds.isEmpty()) {
            return null;
        }
        // A failed build of the book gives a message naming the template and the book. Otherwise
        // the bills simply got no voucher, and the message is about the template's conditions.
        if (!thisBookBuildStatus) {
            return String.format(ResManager.loadKDString("按凭证模板[%1$s]在会计账簿[%2$s]下生成凭证失败，请查看凭证生成报告。",
                    "GenerateVoucherResult_0", "fi-ai-mservice"), splitBook.getVchtemplateId(), acctBook.getBookID());
        }
        // Pre-vouchers ("4") get a message that does not name the book.
        if ("4".equals(buildVoucherType)) {
            return ResManager.loadKDString("单据未生成预制凭证，请检查凭证模板的生成条件。", "GenerateVoucherResult_1",
                    "fi-ai-mservice");
        }
        return String.format(ResManager.loadKDString("单据在会计账簿[%s]下未生成凭证，请检查凭证模板的生成条件及分录设置。",
                "GenerateVoucherResult_2", "fi-ai-mservice"), acctBook.getBookID());
    }
}
