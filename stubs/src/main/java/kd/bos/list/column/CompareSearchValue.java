// Stand-in for the host platform: a compare option chosen in a list column's filter, with the
// values typed for it.
package kd.bos.list.column;

import java.util.List;

public class CompareSearchValue extends ComboSearchValue {
    private final String compareId;
    private final List<String> values;

    public CompareSearchValue(String entityId, ListColumnMeta listColumnMeta, String compareId, List<String> values) {
        super(entityId, listColumnMeta);
        this.compareId = compareId;
        this.values = values;
    }

    public String getCompareId() {
        return compareId;
    }

    public List<String> getValues() {
        return values;
    }
}
