package kd.fi.v2.fah.models.context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Duplicate check result of one unpublished mapping row: ids and serial numbers of the rows it
 * duplicates.
 */
public class ValueSetDuplicateCheckResultV2 {

    private final Long mappingId;

    private final Integer serialNumber;

    /**
     * Insertion order is kept and a repeated id is stored once; a null id is accepted.
     */
    private final Set<Long> duplicateMappingIds = new LinkedHashSet<>(4);

    /**
     * Kept sorted ascending, so adding 7, 3, 7 yields [3, 7].
     */
    private final Set<Integer> duplicateSerialNumbers = new TreeSet<>();

    /**
     * @param mappingId    id of the checked row
     * @param serialNumber serial number of the checked row
     */
    public ValueSetDuplicateCheckResultV2(Long mappingId, Integer serialNumber) {
        this.mappingId = mappingId;
        this.serialNumber = serialNumber;
    }

    /**
     * Records a row that duplicates the checked row.
     */
    public void addDuplicate(Long duplicateMappingId, Integer duplicateSerialNumber) {
        duplicateMappingIds.add(duplicateMappingId);
        // A null serial number is skipped because the natural-order TreeSet throws on null; the id
        // is still recorded.
        if (duplicateSerialNumber != null) {
            duplicateSerialNumbers.add(duplicateSerialNumber);
        }
    }

    public Long getMappingId() {
        return mappingId;
    }

    public Integer getSerialNumber() {
        return serialNumber;
    }

    /**
     * Read-only view, not a copy: later addDuplicate calls show through.
     */
    public Set<Long> getDuplicateMappingIds() {
        return Collections.unmodifiableSet(duplicateMappingIds);
    }

    /**
     * @return serial numbers of the duplicate rows, ascending
     */
    public Set<Integer> getDuplicateSerialNumbers() {
        return Collections.unmodifiableSet(duplicateSerialNumbers);
    }

    @Override
    public String toString() {
        return "ValueSetDuplicateCheckResultV2{" +
                "mappingId=" + mappingId +
                ", serialNumber=" + serialNumber +
                ", duplicateMappingIds=" + duplicateMappingIds +
                ", duplicateSerialNumbers=" + duplicateSerialNumbers +
                '}';
    }
}
