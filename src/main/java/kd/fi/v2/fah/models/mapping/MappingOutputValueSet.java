package kd.fi.v2.fah.models.mapping;

import java.util.Arrays;

import kd.fi.v2.fah.models.valueset.IValueSetMeta;

/**
 * One output row of a value mapping: values in the column order of the output meta data.
 */
public class MappingOutputValueSet extends SimpleSingleValueSet {

    protected Integer serialNumber;

    protected Long orgGroupId;

    /**
     * @param meta         output meta data
     * @param values       values of the output columns
     * @param serialNumber serial number of the mapping row
     * @param orgGroupId   org group (book) id
     */
    public MappingOutputValueSet(IValueSetMeta meta, Object[] values, Integer serialNumber, Long orgGroupId) {
        super(meta);
        // The array is stored as given. Later changes to the caller's array show in this row.
        this.values = values;
        this.serialNumber = serialNumber;
        this.orgGroupId = orgGroupId;
    }

    @Override
    public String toString() {
        // The meta data is left out of the text.
        return "MappingOutputValueSet{" +
                "serialNumber=" + serialNumber +
                ", orgGroupId=" + orgGroupId +
                ", values=" + Arrays.toString(values) +
                '}';
    }
}
