package kd.fi.v2.fah.validator.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.fi.v2.fah.validator.IUpdatableRef;

/**
 * One master data key registered for validation, with the value it had when registered and the
 * objects that refer to it. The update count tells how many master data rows matched the key: 0
 * means not found, 1 found, more than 1 ambiguous.
 *
 * @param <DATA_VALUE> type of the referenced value
 * @param <REF>        type of the referring objects
 */
public class BasePropReferenceInfo<DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>> {

    private final DATA_VALUE dataValue;

    private final List<REF> references = new ArrayList<>(1);

    private int updatedCnt;

    public BasePropReferenceInfo(DATA_VALUE dataValue) {
        this.dataValue = dataValue;
    }

    /**
     * Adds a referring object; null is ignored.
     */
    public void addReference(REF ref) {
        if (ref != null) {
            references.add(ref);
        }
    }

    /**
     * Counts a master data row that matched the key. On the first match the referring objects
     * take its value when autoUpdateRef is set.
     *
     * @param newValue      value of the matched row
     * @param autoUpdateRef whether the referring objects are updated
     * @return the update count afterwards
     */
    public int update(DATA_VALUE newValue, boolean autoUpdateRef) {
        // The count is raised before the check, so only the first matching row updates. Later
        // matches leave the references holding the first row's value.
        if (++updatedCnt == 1 && autoUpdateRef) {
            for (REF ref : references) {
                // The result of updateReference is not read, so a reference that refuses the value
                // still counts as found.
                ref.updateReference(dataValue, newValue);
            }
        }
        return updatedCnt;
    }

    public List<REF> getReferences() {
        // A read-only view: references are added only through addReference.
        return Collections.unmodifiableList(references);
    }

    /**
     * @return the number of master data rows that matched the key
     */
    public int getUpdatedCnt() {
        return updatedCnt;
    }
}
