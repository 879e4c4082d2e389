package kd.fi.v2.fah.sqlbuilder.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.fi.v2.fah.sqlbuilder.IMultiValueInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.SQLColumnInfo;

/**
 * <b> 多值插入语句生成器 </b>
 * <p>
 * A buffered row may hold a collection (or an array) in a multi-value column. Such a row is
 * inserted as one row per element, with the element in that column and every other column copied.
 * For example, the buffered row [7, 2, [a, b, c]] with a multi-value third column gives the rows
 * [7, 2, a], [7, 2, b] and [7, 2, c]. With several multi-value columns every combination gives a
 * row. Row counts, parameters, sequence numbers and primary keys all refer to the expanded rows.
 * </p>
 */
public class MulValueInsertSqlBuilder extends BaseInsertSqlBuilder<Long> implements IMultiValueInsertSqlBuilder<Long> {

    public MulValueInsertSqlBuilder(long batchId, String tableName, Function<Integer, Object[]> idGeneratorFunction) {
        super(batchId, tableName, idGeneratorFunction);
    }

    /**
     * Unlike the other constructor, this one sets the first sequence number given to expanded
     * rows.
     */
    public MulValueInsertSqlBuilder(Long batchId, String tableName, long startSeqNo,
                                    Function<Integer, Object[]> idGeneratorFunction) {
        super(batchId, tableName, idGeneratorFunction);
        this.startSeqNo = startSeqNo;
    }

    /**
     * 多值列：添加一个写入位置固定的列，其值为集合时每个元素插入一行
     *
     * @param columnNumber 字段名
     * @return the column's position among all added columns, or -1 for an empty name
     */
    public int addMultiValueColumn(String columnNumber) {
        return addSingleColumn(ColumnGrpType.FixPosColumn, columnNumber, ColumnUsageType.Multi_Value);
    }

    @Override
    public long getSqlParamRowCnt() {
        if (this.sqlParams == null || this.sqlParams.isEmpty()) {
            return 0;
        }
        int[] multiValuePos = getMultiValueParamPos();
        long cnt = 0;
        for (Object[] row : this.sqlParams) {
            if (row == null) {
                continue;
            }
            // The counts of all multi-value columns of a row are multiplied. For example, [a, b]
            // and [x, y, z] give 6 rows. An empty collection gives 0 rows, and null or a single
            // value counts as 1.
            long rowCnt = 1;
            for (int pos : multiValuePos) {
                rowCnt *= getElementCnt(row[pos]);
            }
            cnt += rowCnt;
        }
        return cnt;
    }

    /**
     * The expanded rows, with sequence numbers and primary keys set when the builder generates
     * them. The rows are new arrays, so the buffered rows keep their collections.
     */
    @Override
    public List<Object[]> getSqlParams() {
        List<Object[]> rows = expandRows();
        if (!rows.isEmpty() && (needAutoUpdateSeqNo || idGeneratorFunction != null)) {
            // Keys are only set when the builder has a primary key column.
            final boolean needUpdatePk = idGeneratorFunction != null && PK_Column_Index >= 0;
            // One generator call covers all expanded rows, so it must return at least rows.size()
            // keys.
            Object[] ids = needUpdatePk ? idGeneratorFunction.apply(rows.size()) : null;
            // Numbering restarts at startSeqNo on every call, while keys are drawn anew each time.
            // Calling this twice therefore gives equal sequence numbers but different keys.
            long seq = this.startSeqNo;
            int pkIdx = 0;
            for (Object[] row : rows) {
                if (needAutoUpdateSeqNo) {
                    // With auto-update on, a sequence column must exist.
                    row[Seq_Column_Index] = seq++;
                }
                if (needUpdatePk) {
                    row[PK_Column_Index] = ids[pkIdx++];
                }
            }
        }
        return rows;
    }

    /**
     * Batches of expanded rows. As in the base builder, sequence numbers and primary keys are not
     * set here; a negative batch size gives all rows in one batch.
     */
    @Override
    public Iterator<Collection<Object[]>> getSqlParams(int batchSize) {
        final List<Object[]> rows = expandRows();
        // Batch size 0 gives no batches at all, not an empty batch.
        if (batchSize < 0) {
            List<Collection<Object[]>> result = new LinkedList<>();
            result.add(rows);
            return result.iterator();
        }
        if (batchSize == 0) {
            return Collections.emptyIterator();
        }
        return new Iterator<Collection<Object[]>>() {
            int nextRowIdx = 0;

            @Override
            public boolean hasNext() {
                return nextRowIdx < rows.size();
            }

            @Override
            public Collection<Object[]> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int end = Math.min(nextRowIdx + batchSize, rows.size());
                // The batch is copied out of the sublist, so keeping it does not hold a view of
                // the expanded list.
                Collection<Object[]> batch = new ArrayList<>(rows.subList(nextRowIdx, end));
                nextRowIdx = end;
                return batch;
            }
        };
    }

    /**
     * Positions of the multi-value columns in a parameter row.
     */
    protected int[] getMultiValueParamPos() {
        // Positions follow the column add order and are found as group offset plus position within
        // the group.
        List<Integer> posList = new ArrayList<>(1);
        for (SQLColumnInfo col : this.columns) {
            if (col.getColumnUsageType() == ColumnUsageType.Multi_Value) {
                posList.add(getColumnGrpAccessOffset(col.getColumnGrpType()) + col.getColumnGrpSeq());
            }
        }
        int[] result = new int[posList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = posList.get(i);
        }
        return result;
    }

    protected List<Object[]> expandRows() {
        if (this.sqlParams == null || this.sqlParams.isEmpty()) {
            return new ArrayList<>(0);
        }
        int[] multiValuePos = getMultiValueParamPos();
        List<Object[]> result = new ArrayList<>(this.sqlParams.size());
        for (Object[] row : this.sqlParams) {
            if (row != null) {
                // The buffered row is cloned, so its collections stay in place for later calls.
                // Without multi-value columns the clone itself is returned.
                expandRow(row.clone(), multiValuePos, 0, result);
            }
        }
        return result;
    }

    private void expandRow(Object[] row, int[] multiValuePos, int posIdx, List<Object[]> result) {
        if (posIdx >= multiValuePos.length) {
            result.add(row);
            return;
        }
        int pos = multiValuePos[posIdx];
        Object value = row[pos];
        Iterable<?> elements = null;
        // Only a Collection or an Object[] is expanded. A primitive array such as int[] is not an
        // Object[] and stays one value, and null stays one row.
        if (value instanceof Collection) {
            elements = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            elements = Arrays.asList((Object[]) value);
        }
        if (elements == null) {
            expandRow(row, multiValuePos, posIdx + 1, result);
            return;
        }
        // An empty collection or array yields no row, so the buffered row is dropped;
        // getSqlParamRowCnt counts it as 0 to match.
        for (Object element : elements) {
            // Each element gets its own shallow copy, so expanding later columns does not
            // overwrite rows already added.
            Object[] newRow = row.clone();
            newRow[pos] = element;
            expandRow(newRow, multiValuePos, posIdx + 1, result);
        }
    }

    /**
     * This must count the same way expandRow expands, or the row count and the rows disagree.
     */
    private static int getElementCnt(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length;
        }
        return 1;
    }
}
