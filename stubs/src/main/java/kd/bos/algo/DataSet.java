// Stand-in for the host platform: a query result read once, row by row.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    DataSet limit(int start, int length);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
