package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * What one "generate vouchers" run keeps in memory across its batches and tasks: the progress
 * shown to the user, the GL vouchers of merge templates waiting for the final merge with their
 * DAP links, the next entry number of each voucher, the entry ids already saved, and the build
 * context data (accounts, cash flow items) the final merge needs.
 * <p>
 * A run of at most {@link #SINGLE_BATCH_SIZE} bills is done in one batch (a single task); its
 * merge vouchers are saved by the tasks themselves and progress is counted per book and task.
 * Larger runs are split into batches; their merge vouchers wait here for the final merge and
 * progress is counted per bill.
 */
public class GenVoucherMemoryMergeTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Bills of one batch; a run this size or smaller is a single task.
     */
    private static final int SINGLE_BATCH_SIZE = 1000;

    /**
     * Entry rows of merge vouchers held for the final merge; vouchers beyond it are saved by their
     * task.
     */
    private static final int MAX_WAITING_ENTRY_ROWS = 100000;

    private final String generateVoucherTaskProcess;

    private final Set<Long> billids;

    private final String billTypeKey;

    private final boolean singleTask;

    /**
     * Bills whose batch is done.
     */
    private final Set<Long> progressTaskHasDone = new HashSet<>();

    private int single_currAcctBookSize;

    private int single_currAcctBookHasDone;

    private int single_currTaskSize;

    private int single_currTaskHasDone;

    private final List<GLVoucher> curr_task_needMergeVoucher = new ArrayList<>();

    private int waitingEntryRows;

    private final List<DynamicObject> trackersNotToSave = new ArrayList<>();

    private final Set<Long> need_del_gl_id = new HashSet<>();

    private final Map<Long, Integer> glVoucher_seq_entry = new HashMap<>();

    private final Map<Long, Set<Long>> insertedEntryIdMap = new HashMap<>();

    private String vch_tpl_entry_sort;

    private String buildVchTask_contextData;

    /**
     * @param generateVoucherTaskProcess key of the run's progress in the distributed cache
     * @param billids all bills of the run
     * @param billTypeKey entity of the bills
     */
    public GenVoucherMemoryMergeTask(String generateVoucherTaskProcess, Set<Long> billids, String billTypeKey) {
        this.generateVoucherTaskProcess = generateVoucherTaskProcess;
        // Copied, so later changes to the caller's set do not change the total used for progress.
        // A null set counts as an empty run, and an empty run is a single task.
        this.billids = billids == null ? new HashSet<>() : new HashSet<>(billids);
        this.billTypeKey = billTypeKey;
        // Decided once: 1000 bills make a single task, 1001 make a batched run.
        this.singleTask = this.billids.size() <= SINGLE_BATCH_SIZE;
    }

    public String getGenerateVoucherTaskProcess() {
        return generateVoucherTaskProcess;
    }

    public String getBillTypeKey() {
        return billTypeKey;
    }

    public boolean isSingleTask() {
        return singleTask;
    }

    /**
     * The progress in percent: for a single task the books done plus the part of the current
     * book's tasks done; for a batched run the bills done, up to 90 (the final merge follows).
     */
    public synchronized Object getCurr_progress() {
        if (singleTask) {
            // No books yet: report 0 instead of dividing by zero.
            if (single_currAcctBookSize <= 0) {
                return 0;
            }
            double book = single_currAcctBookHasDone;
            if (single_currTaskSize > 0) {
                book += (double) single_currTaskHasDone / single_currTaskSize;
            }
            // Example: 4 books with 1 done, and the current book at 3 of 6 tasks, gives (1 + 0.5)
            // * 100 / 4 = 37.
            int progress = (int) (book * 100 / single_currAcctBookSize);
            // Capped, so this method never reports 100 for a single task.
            return Math.min(progress, 99);
        }
        if (billids.isEmpty()) {
            return 0;
        }
        // Multiplying before dividing keeps integer precision. Example: 500 of 2000 bills gives
        // 45000 / 2000 = 22, with the fraction dropped.
        return progressTaskHasDone.size() * 90 / billids.size();
    }

    public Set<Long> getProgressTaskHasDone() {
        return progressTaskHasDone;
    }

    /**
     * Marks the bills of a finished batch as done.
     */
    public synchronized void currTaskToDone(Set<Long> doneBillIds) {
        // A set, so a bill reported done twice is counted once and cannot push progress higher.
        progressTaskHasDone.addAll(doneBillIds);
    }

    /**
     * Sets how many tasks of the current book are done.
     */
    public synchronized void currTaskToDone(int hasDone) {
        this.single_currTaskHasDone = hasDone;
    }

    /**
     * Sets how many books are done; the task counters start again for the next book.
     */
    public synchronized void currAcctBookToDone(int hasDone) {
        this.single_currAcctBookHasDone = hasDone;
        // Reset so the task fraction of the finished book does not carry into the next book's
        // progress.
        this.single_currTaskHasDone = 0;
        this.single_currTaskSize = 0;
    }

    public int getSingle_currAcctBookSize() {
        return single_currAcctBookSize;
    }

    public void setSingle_currAcctBookSize(int single_currAcctBookSize) {
        this.single_currAcctBookSize = single_currAcctBookSize;
    }

    public int getSingle_currAcctBookHasDone() {
        return single_currAcctBookHasDone;
    }

    public int getSingle_currTaskSize() {
        return single_currTaskSize;
    }

    public void setSingle_currTaskSize(int single_currTaskSize) {
        this.single_currTaskSize = single_currTaskSize;
    }

    public int getSingle_currTaskHasDone() {
        return single_currTaskHasDone;
    }

    /**
     * Numbers the entries of a voucher and gives them the voucher id; the numbers continue after
     * those already given to the same voucher (by an earlier task or batch), so the entries of a
     * voucher saved in parts stay in one sequence. With withEntryId the entries also get new ids
     * from the sequence of the entry table (the voucher table name plus "entry", or
     * t_gl_voucherentry when no table is given).
     */
    public void calculation_voucher_entrySeq_and_entryId(IVoucher<?> voucher, Long voucherId, boolean withEntryId,
            String dbRouteKey, String tableName) {
        // The voucher's entry type is a wildcard, so each row is cast one by one into a typed
        // list.
        List<IVoucherEntry> rows = new ArrayList<>(voucher.getEntryRows().size());
        for (Object row : voucher.getEntryRows()) {
            rows.add((IVoucherEntry) row);
        }
        // A given voucherId takes precedence over the voucher's own id.
        long id = voucherId == null ? voucher.getId() : voucherId;
        int seq;
        // The number range is reserved under the lock, so two tasks numbering parts of the same
        // voucher get disjoint ranges. Example: stored next is 4 and there are 3 rows, so the rows
        // get 4, 5, 6 and 7 is stored.
        synchronized (this) {
            Integer next = glVoucher_seq_entry.get(id);
            seq = next == null ? 1 : next;
            glVoucher_seq_entry.put(id, seq + rows.size());
        }
        for (IVoucherEntry row : rows) {
            row.setSeq(seq++);
            // Every entry carries the id of its voucher.
            row.setId(id);
        }
        // No sequence call is made for a voucher without entries.
        if (withEntryId && !rows.isEmpty()) {
            // Example: "t_gl_voucher" gives "t_gl_voucherentry". A null or blank name also gives
            // "t_gl_voucherentry".
            String entryTable = (tableName == null || tableName.trim().isEmpty()) ? "t_gl_voucherentry" : tableName + "entry";
            SequenceReader reader = new SequenceReader(DBRoute.of(dbRouteKey));
            // Read outside the lock, since only the entry numbers need to be shared between tasks.
            Long[] entryIds = reader.getSequences(new Long[rows.size()], entryTable, rows.size());
            for (int i = 0; i < entryIds.length; i++) {
                rows.get(i).setEntryId(entryIds[i].longValue());
            }
        }
    }

    /**
     * The next entry number of each voucher, by voucher id.
     */
    public Map<Long, Integer> getGlVoucher_seq_entry() {
        return glVoucher_seq_entry;
    }

    /**
     * Hands the merge vouchers of a task to the run. In a batched run they wait here for the
     * final merge while the entries held stay below the limit; the vouchers returned are the ones
     * the task must save itself (all of them for a single task, or when the limit is reached).
     */
    public synchronized List<GLVoucher> addCurrTaskVoucher(List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
        // A single task keeps nothing back: it saves all of its merge vouchers itself.
        if (singleTask) {
            return new ArrayList<>(mergeVouchers);
        }
        int rows = 0;
        for (GLVoucher voucher : mergeVouchers) {
            rows += voucher.getEntryRows().size();
        }
        // A task's vouchers all wait or all go back together. Example: 99,000 rows waiting plus
        // 2,000 new exceeds 100,000, so all are returned and the count stays 99,000.
        if (waitingEntryRows + rows > MAX_WAITING_ENTRY_ROWS) {
            return new ArrayList<>(mergeVouchers);
        }
        waitingEntryRows += rows;
        curr_task_needMergeVoucher.addAll(mergeVouchers);
        // An empty list tells the task it has nothing to save itself.
        return new ArrayList<>();
    }

    public List<GLVoucher> getCurr_task_needMergeVoucher() {
        return curr_task_needMergeVoucher;
    }

    public int getNeed_mergeVoucher_headerSize() {
        return curr_task_needMergeVoucher.size();
    }

    /**
     * Adds the DAP links of vouchers that wait for the final merge; they are saved with it.
     */
    public synchronized void setTrackersNotToSave(List<DynamicObject> trackers) {
        trackersNotToSave.addAll(trackers);
    }

    public List<DynamicObject> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    /**
     * Drops waiting vouchers that must not be saved (their bills failed elsewhere), with their
     * DAP links.
     */
    public synchronized void addNeed_del_gl_id(Set<Long> glVoucherIds) {
        if (glVoucherIds == null || glVoucherIds.isEmpty()) {
            return;
        }
        need_del_gl_id.addAll(glVoucherIds);
        // need_del_gl_id gathers every id dropped so far. Both lists are filtered against the
        // whole set.
        curr_task_needMergeVoucher.removeIf(v -> need_del_gl_id.contains(v.getId()));
        // DAP links are matched to vouchers by their "voucherid" property.
        trackersNotToSave.removeIf(t -> need_del_gl_id.contains(t.getLong("voucherid")));
        int rows = 0;
        for (GLVoucher voucher : curr_task_needMergeVoucher) {
            rows += voucher.getEntryRows().size();
        }
        // The waiting count is recounted from the vouchers left, not reduced by the vouchers
        // removed.
        waitingEntryRows = rows;
    }

    /**
     * Ids of the entries of a voucher already saved, filled by the caller.
     */
    public synchronized Set<Long> getInsertedEntryIdSet(long voucherId) {
        // The first request creates and keeps an empty set, so the caller can fill the returned
        // set in place.
        return insertedEntryIdMap.computeIfAbsent(voucherId, k -> new HashSet<>());
    }

    public synchronized void addInsertedEntryIdMap(Long voucherId, Set<Long> entryIds) {
        insertedEntryIdMap.computeIfAbsent(voucherId, k -> new HashSet<>()).addAll(entryIds);
    }

    public Map<Long, Set<Long>> getInsertedEntryIdMap() {
        return insertedEntryIdMap;
    }

    public String getVch_tpl_entry_sort() {
        return vch_tpl_entry_sort;
    }

    public void setVch_tpl_entry_sort(String vch_tpl_entry_sort) {
        this.vch_tpl_entry_sort = vch_tpl_entry_sort;
    }

    public String getBuildVchTask_contextData() {
        return buildVchTask_contextData;
    }

    public void setBuildVchTask_contextData(String buildVchTask_contextData) {
        this.buildVchTask_contextData = buildVchTask_contextData;
    }
}
