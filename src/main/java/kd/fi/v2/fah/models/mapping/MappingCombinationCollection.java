package kd.fi.v2.fah.models.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * All value combinations of a multi-value mapping: one row per combination, taking one value of
 * every column.
 * <p>
 * Rows are produced on demand in column order, the last column changing fastest; for columns
 * [1, 2] and [x, y] the rows are [1,x], [1,y], [2,x], [2,y]. A total count of 0 gives no rows.
 */
public class MappingCombinationCollection implements Iterable<Object[]> {

    private final int totalCombinationCount;

    private final List<Object[]> columnValues;

    /**
     * @param totalCombinationCount number of combinations, the product of the column value counts
     * @param columnValueLists      the values of every column
     */
    public MappingCombinationCollection(int totalCombinationCount, List<LinkedList<Object>> columnValueLists) {
        // The count is not checked against the column sizes. The iterator yields exactly this many
        // rows, and if the count is larger than the product, the rows start again from the first
        // combination after the last one.
        this.totalCombinationCount = totalCombinationCount;
        List<Object[]> buf = new ArrayList<>(columnValueLists != null ? columnValueLists.size() : 0);
        if (columnValueLists != null) {
            for (LinkedList<Object> values : columnValueLists) {
                // Columns are copied to arrays for indexed access. A null column becomes an empty
                // array, so its slot is null in every row.
                buf.add(values != null ? values.toArray() : new Object[0]);
            }
        }
        this.columnValues = Collections.unmodifiableList(buf);
    }

    public int size() {
        return totalCombinationCount;
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new Iterator<Object[]>() {

            private final int[] cursor = new int[columnValues.size()];

            private int returned = 0;

            @Override
            public boolean hasNext() {
                // With no columns there are no rows, even when the count is above 0.
                return returned < totalCombinationCount && !columnValues.isEmpty();
            }

            @Override
            public Object[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Object[] row = new Object[cursor.length];
                for (int i = 0; i < cursor.length; i++) {
                    Object[] values = columnValues.get(i);
                    // A column without values cannot form a combination; its slot stays null.
                    row[i] = values.length > 0 ? values[cursor[i]] : null;
                }
                // Advances like an odometer: step the last column, and when it runs past its end,
                // reset it to 0 and carry into the column to its left. For sizes [2, 2], the
                // cursor [0, 1] becomes [1, 0]. An empty column always carries.
                for (int i = cursor.length - 1; i >= 0; i--) {
                    if (++cursor[i] < columnValues.get(i).length) {
                        break;
                    }
                    cursor[i] = 0;
                }
                returned++;
                return row;
            }
        };
    }
}
