// Stand-in for the host platform: a data set whose rows are all in memory.
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ArrayDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private int next;

    public ArrayDataSet(RowMeta rowMeta, List<Row> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public DataSet copy() {
        return new ArrayDataSet(rowMeta, new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public DataSet limit(int start, int length) {
        int from = Math.min(next + start, rows.size());
        return new ArrayDataSet(rowMeta, new ArrayList<>(rows.subList(from, Math.min(from + length, rows.size()))));
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
