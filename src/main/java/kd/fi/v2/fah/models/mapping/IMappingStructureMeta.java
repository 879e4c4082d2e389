package kd.fi.v2.fah.models.mapping;

import kd.fi.v2.fah.models.valueset.IBaseFieldMeta;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * Mapping structure meta data: the input parameter fields and the output fields.
 *
 * @param <FIELD> field type
 * @param <GRP>   field group type
 */
public interface IMappingStructureMeta<FIELD extends IBaseFieldMeta, GRP extends IValueSetMeta<FIELD>> {

    /**
     * How an output column is looked up.
     */
    enum ColumnLookupType {
        /**
         * By referenced entity.
         */
        RefEntity((byte) 0),
        /**
         * By referenced entity and reference type id.
         */
        RefType((byte) 1);

        /**
         * Fixed per constant, so getIndex stays the same if the constants are reordered, unlike
         * ordinal().
         */
        private final byte index;

        ColumnLookupType(byte index) {
            this.index = index;
        }

        public byte getIndex() {
            return index;
        }
    }

    GRP getInputParamMeta();

    GRP getOutputParamMeta();

    /**
     * Looks up an output column.
     *
     * @return the column, null when there is none
     */
    FIELD searchOutputColumn(ColumnLookupType lookupType, String refEntity, Long refTypeId);

    /**
     * Position in the output row of the column found by referenced entity and reference type id.
     *
     * @return the position, null when there is no such column
     */
    default Integer searchOutputColumnIndexByRefType(String refEntity, Long refTypeId) {
        return indexOfOutputColumn(searchOutputColumn(ColumnLookupType.RefType, refEntity, refTypeId));
    }

    /**
     * Position in the output row of the column found by referenced entity.
     *
     * @return the position, null when there is no such column
     */
    default Integer searchOutputColumnIndexByRefEntity(String refEntity) {
        return indexOfOutputColumn(searchOutputColumn(ColumnLookupType.RefEntity, refEntity, null));
    }

    /**
     * The position is the column's index in the output meta, which is also its index in an output
     * value row.
     */
    private Integer indexOfOutputColumn(FIELD column) {
        GRP outputMeta;
        // Null when nothing was found or there is no output meta.
        if (column == null || (outputMeta = getOutputParamMeta()) == null) {
            return null;
        }
        // Linear scan over every column on each lookup.
        for (int i = 0; i < outputMeta.columnCnt(); i++) {
            // Identity comparison: the column must be the very object the meta holds; an equal
            // copy is not found. Example: with output columns a, b, c and b found, the position is
            // 1.
            if (outputMeta.getColumnBySeq(i) == column) {
                return i;
            }
        }
        return null;
    }
}
