package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.fi.v2.fah.models.mapping.IMapInput;
import kd.fi.v2.fah.models.mapping.dupcheck.DupCheckPojo;

/**
 * Batch duplicate check of mapping rows: the unpublished rows of a batch are added and checked
 * against each other one by one, then every published row is checked against them.
 * <p>
 * Two rows are duplicates when they belong to the same org group, every input column has a value
 * in common and their validity periods overlap. A column may hold one value or a collection of
 * values; a missing or empty collection counts as the single value null. Results are keyed by the
 * id of the unpublished row.
 */
public class DuplicateMappingCheckerContextV2 {

    /**
     * Number of input columns compared. A count of 0 or less means no index is kept, and every
     * added row is a candidate in every check.
     */
    private final int inputColumnCnt;

    /**
     * Unpublished rows of the batch, indexed by each value of their first input column.
     */
    private final Map<Object, List<CheckRow>> firstColumnIndex = new HashMap<>();

    /**
     * Unpublished rows, in the order they were added.
     */
    private final List<CheckRow> addedRows = new ArrayList<>();

    /**
     * Insertion order keeps the results in the order each unpublished row first got a duplicate.
     */
    private final Map<Long, ValueSetDuplicateCheckResultV2> duplicateResultMap = new LinkedHashMap<>();

    private int serialNumber = -1;

    /**
     * @param inputColumnCnt number of input columns
     */
    public DuplicateMappingCheckerContextV2(int inputColumnCnt) {
        this.inputColumnCnt = inputColumnCnt;
    }

    /**
     * Adds an unpublished row and checks it against the rows added before.
     */
    public void addAndCheckSingleValue(IMapInput unpublishedRow) {
        if (unpublishedRow == null) {
            return;
        }
        // The row is checked before it is added, so it is never compared with itself.
        CheckRow row = new CheckRow(unpublishedRow, inputColumnCnt);
        for (CheckRow added : findCandidates(row)) {
            if (row.isDuplicateOf(added)) {
                // Both rows are unpublished, so each one records the other as its duplicate.
                recordDuplicate(row, added);
                recordDuplicate(added, row);
            }
        }
        addedRows.add(row);
        if (inputColumnCnt > 0) {
            // A row with {A, B} in the first column is listed under A and under B.
            for (Object value : row.columns[0]) {
                firstColumnIndex.computeIfAbsent(value, k -> new ArrayList<>(2)).add(row);
            }
        }
        Integer rowSerialNumber = unpublishedRow.getSerialNumber();
        if (rowSerialNumber != null && rowSerialNumber > serialNumber) {
            serialNumber = rowSerialNumber;
        }
    }

    /**
     * Checks the added unpublished rows against one published row; a row never duplicates itself
     * (same id).
     */
    public void checkSingleFromDBValue(IMapInput publishedRow) {
        if (publishedRow == null || addedRows.isEmpty()) {
            return;
        }
        CheckRow row = new CheckRow(publishedRow, inputColumnCnt);
        for (CheckRow added : findCandidates(row)) {
            // Only the unpublished side gets a result. Published rows are never added to the
            // index.
            if (!Objects.equals(added.id, row.id) && added.isDuplicateOf(row)) {
                recordDuplicate(added, row);
            }
        }
    }

    /**
     * @return unpublished row id -> its result, for rows with duplicates only
     */
    public Map<Long, ValueSetDuplicateCheckResultV2> getDuplicateResultMap() {
        return duplicateResultMap;
    }

    /**
     * @return the highest serial number of the added rows, -1 when none was added
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    /**
     * Added rows sharing a first-column value with the row, each once; every added row when there
     * are no input columns.
     */
    private Collection<CheckRow> findCandidates(CheckRow row) {
        if (inputColumnCnt <= 0) {
            return addedRows;
        }
        // A row listed under several shared values is returned once, so its duplicate is recorded
        // once per check.
        Set<CheckRow> candidates = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object value : row.columns[0]) {
            List<CheckRow> rows = firstColumnIndex.get(value);
            if (rows != null) {
                candidates.addAll(rows);
            }
        }
        return candidates;
    }

    private void recordDuplicate(CheckRow unpublished, CheckRow duplicate) {
        duplicateResultMap.computeIfAbsent(unpublished.id,
                k -> new ValueSetDuplicateCheckResultV2(unpublished.id, unpublished.serialNumber))
                .addDuplicate(duplicate.id, duplicate.serialNumber);
    }

    /**
     * A row reduced to what the check compares.
     */
    private static final class CheckRow {

        private final Long id;

        private final Integer serialNumber;

        private final Long orgGroupId;

        private final Date effectDate;

        private final Date expireDate;

        private final Set<?>[] columns;

        private CheckRow(IMapInput source, int columnCnt) {
            this.id = source.getItemKey();
            this.serialNumber = source.getSerialNumber();
            this.orgGroupId = source.getOrgGroupId();
            this.effectDate = source.getEffectDate();
            this.expireDate = source.getExpireDate();
            Object[] values = source.getValues();
            // A negative count gives a row with no columns. Such a row matches any row of the same
            // org group whose dates overlap.
            this.columns = new Set<?>[Math.max(columnCnt, 0)];
            for (int i = 0; i < columns.length; i++) {
                // A null array, or an index past its end, counts as the value null.
                Object value = values != null && i < values.length ? values[i] : null;
                if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
                    // A list [A, A, B] becomes the set {A, B}. A value that is already a Set is
                    // used as it is.
                    columns[i] = value instanceof Set ? (Set<?>) value : new HashSet<>((Collection<?>) value);
                } else {
                    // An empty collection becomes the single value null, so it matches a missing
                    // value in the other row.
                    columns[i] = Collections.singleton(value instanceof Collection ? null : value);
                }
            }
        }

        private boolean isDuplicateOf(CheckRow other) {
            if (!Objects.equals(orgGroupId, other.orgGroupId)) {
                return false;
            }
            for (int i = 0; i < columns.length; i++) {
                if (!hasCommonValue(columns[i], other.columns[i])) {
                    return false;
                }
            }
            return DupCheckPojo.isDateRangeOverlapped(effectDate, expireDate, other.effectDate, other.expireDate);
        }

        private static boolean hasCommonValue(Set<?> left, Set<?> right) {
            // Looping over the smaller set limits each call to the size of the smaller column.
            Set<?> small = left.size() <= right.size() ? left : right;
            Set<?> large = small == left ? right : left;
            for (Object value : small) {
                if (large.contains(value)) {
                    return true;
                }
            }
            return false;
        }
    }
}
