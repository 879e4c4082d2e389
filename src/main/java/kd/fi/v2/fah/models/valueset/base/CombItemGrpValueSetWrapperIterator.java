/*
 * Wraps a grouped value-set collection so that it can be iterated one data group at a time.
 * nextDataGroup asks the collection to move to its next group and replaces the inherited source
 * iterator with that group's iterator. It sets the inherited eof flag and currentSeqNo, which the
 * parent iterator uses as it goes through the values.
 */
package kd.fi.v2.fah.models.valueset.base;

import kd.fi.v2.fah.models.valueset.IBaseSimpleValueSet;
import kd.fi.v2.fah.models.valueset.IGroupSimpleBaseValueSetCollection;

/**
 * 支持可迭代grpvalueset的迭代器，能够进行分组迭代，index的分组信息跟随内部集合一致
 */
public class CombItemGrpValueSetWrapperIterator<T extends IBaseSimpleValueSet,
        COLLECTION extends IGroupSimpleBaseValueSetCollection<T>>
        extends CombItemValueSetWrapperIterator<T, COLLECTION> {
    public CombItemGrpValueSetWrapperIterator(COLLECTION srcValueSetCollection, int totalColumnCnt) {
        super(srcValueSetCollection, totalColumnCnt);
    }

    public int getCurrentUsedDataGroupIndex() {
        return ((IGroupSimpleBaseValueSetCollection) srcValueSetCollection).getCurrentUsedDataGroupIndex();
    }

    protected void resetGrpSeqNo(int grpIndex) {
        // 如果不同的组，序号应该也要重置
        currentSeqNo = 0L;
    }

    /**
     * Returns the index of the first non-empty group it reaches, or the negative value from
     * moveToNextDataGroup once no groups are left.
     */
    public int nextDataGroup() {
        int grpIndex;
        // 这里用循环，是考虑要能跳过空的组
        while ((grpIndex = ((IGroupSimpleBaseValueSetCollection) srcValueSetCollection).moveToNextDataGroup()) >= 0) {
            // The collection's iterator follows whichever group is current, so it must be fetched
            // again after each move.
            _srcValueIterator = ((IGroupSimpleBaseValueSetCollection) srcValueSetCollection).iterator();

            if (!(eof = !_srcValueIterator.hasNext())) {
                break;
            }
        }

        if (grpIndex > 0) {
            // 如果成功到下一个组信息，那么当前迭代器的序号应该归零
            resetGrpSeqNo(grpIndex);
        }

        return grpIndex;
    }
}
