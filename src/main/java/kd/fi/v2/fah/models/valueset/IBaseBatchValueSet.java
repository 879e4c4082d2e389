package kd.fi.v2.fah.models.valueset;

import java.util.Iterator;

/**
 * Value set rows that can be read in batches.
 *
 * @param <T> value set type
 */
public interface IBaseBatchValueSet<T> {

    /**
     * @return total row count, cached rows included
     */
    long getTotalRowCnt();

    /**
     * @param batchSize rows per batch
     * @return an iterator over the rows
     */
    Iterator<T> getBatchIterator(int batchSize);
}
