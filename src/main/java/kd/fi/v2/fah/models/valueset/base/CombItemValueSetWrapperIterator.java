package kd.fi.v2.fah.models.valueset.base;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.fi.v2.fah.models.valueset.IBaseSimpleValueSet;
import kd.fi.v2.fah.storage.impl.MutableArrayStorage;

/**
 * Iterator that returns single-valued rows as they are and expands each multi-valued row into one
 * row per value combination.
 * <p>
 * Rows are read through {@link IBaseSimpleValueSet#getCombineValues()}, so reserved columns are
 * included. For a multi-valued row every collection column contributes one of its values to each
 * output row; for columns [a, {1, 2}, {x, y}] the rows are [a,1,x], [a,1,y], [a,2,x], [a,2,y]. An
 * empty collection gives null in that column. Every returned row is a new object.
 *
 * @param <T>          source value set type
 * @param <COLLECTION> source collection type
 */
public class CombItemValueSetWrapperIterator<T extends IBaseSimpleValueSet, COLLECTION extends Iterable<T>>
        implements Iterator<IBaseSimpleValueSet> {

    protected COLLECTION srcValueSetCollection;

    protected Iterator<T> _srcValueIterator;

    /**
     * Number of rows returned so far.
     */
    protected long currentSeqNo;

    /**
     * true once the current source iterator has no more value sets.
     */
    protected boolean eof;

    /**
     * Column count of the source collection, as given by the caller.
     */
    protected final int totalColumnCnt;

    /*
     * Expansion state of the multi-valued row being returned.
     */
    private Object[] comboRowTemplate;
    private int[] comboColumnPos;
    private Object[][] comboColumnValues;
    private int[] comboCursor;
    private boolean comboPending;
    private Iterator<T> comboSourceIterator;

    public CombItemValueSetWrapperIterator(COLLECTION srcValueSetCollection, int totalColumnCnt) {
        this.srcValueSetCollection = srcValueSetCollection;
        this.totalColumnCnt = totalColumnCnt;
        // A null collection leaves the iterator null, so hasNext is false from the start and next
        // throws NoSuchElementException.
        this._srcValueIterator = srcValueSetCollection != null ? srcValueSetCollection.iterator() : null;
        this.eof = _srcValueIterator == null || !_srcValueIterator.hasNext();
        this.currentSeqNo = 0L;
    }

    @Override
    public boolean hasNext() {
        // Combinations left over from an iterator that has since been replaced are dropped.
        if (comboPending && comboSourceIterator == _srcValueIterator) {
            return true;
        }
        comboPending = false;
        // Recomputed on every call, so a replacement of _srcValueIterator is picked up at once.
        eof = _srcValueIterator == null || !_srcValueIterator.hasNext();
        return !eof;
    }

    @Override
    public IBaseSimpleValueSet next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object[] row;
        if (comboPending) {
            row = nextCombination();
        } else {
            T valueSet = _srcValueIterator.next();
            Object[] values = valueSet != null ? valueSet.getCombineValues() : null;
            // A null value set or null values still yields one row, an empty one, and counts
            // toward currentSeqNo.
            if (values == null) {
                row = new Object[0];
            } else if (valueSet.isHasMulValue()) {
                row = startCombination(values);
            } else {
                // Cloned so a caller changing the returned row leaves the source values untouched;
                // the copy is shallow.
                row = values.clone();
            }
        }
        currentSeqNo++;
        return wrapRow(row);
    }

    /**
     * Prepares the expansion of one row and returns its first combination.
     */
    private Object[] startCombination(Object[] values) {
        int mulColumnCnt = 0;
        for (Object value : values) {
            if (value instanceof Collection) {
                mulColumnCnt++;
            }
        }
        if (mulColumnCnt == 0) {
            return values.clone();
        }
        // The template is never written; each combination clones it and fills only the collection
        // columns.
        comboRowTemplate = values;
        comboColumnPos = new int[mulColumnCnt];
        comboColumnValues = new Object[mulColumnCnt][];
        comboCursor = new int[mulColumnCnt];
        int idx = 0;
        for (int col = 0; col < values.length; col++) {
            if (values[col] instanceof Collection) {
                Collection<?> colValues = (Collection<?>) values[col];
                comboColumnPos[idx] = col;
                // An empty collection becomes a single null so the row still yields one
                // combination instead of none.
                comboColumnValues[idx] = colValues.isEmpty() ? new Object[]{null} : colValues.toArray();
                idx++;
            }
        }
        comboPending = true;
        comboSourceIterator = _srcValueIterator;
        return nextCombination();
    }

    /**
     * Builds the row for the current cursor, then advances the cursor with the last column changing
     * fastest.
     */
    private Object[] nextCombination() {
        Object[] row = comboRowTemplate.clone();
        for (int i = 0; i < comboColumnPos.length; i++) {
            row[comboColumnPos[i]] = comboColumnValues[i][comboCursor[i]];
        }
        // Example with two columns of two values: the cursor goes [0,0], [0,1], [1,0], [1,1], then
        // every position wraps and i ends at -1.
        int i = comboCursor.length - 1;
        for (; i >= 0; i--) {
            if (++comboCursor[i] < comboColumnValues[i].length) {
                break;
            }
            comboCursor[i] = 0;
        }
        // i below zero means all cursors wrapped, so the row just built was the last combination.
        if (i < 0) {
            comboPending = false;
            comboRowTemplate = null;
        }
        return row;
    }

    protected IBaseSimpleValueSet wrapRow(Object[] row) {
        SimpleBaseValueSet<Object> rowValueSet = new SimpleBaseValueSet<>();
        // The row is handed over without a copy; each row is built fresh, so no two returned value
        // sets share an array.
        rowValueSet.set_storageData(new MutableArrayStorage<>(row, Object.class));
        return rowValueSet;
    }
}
