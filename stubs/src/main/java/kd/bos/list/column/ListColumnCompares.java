// Stand-in for the host platform: the compare options a service offers for a list column.
package kd.bos.list.column;

import java.util.List;

public class ListColumnCompares {
    private final List<ListColumnComboItem> items;

    public ListColumnCompares(List<ListColumnComboItem> items) {
        this.items = items;
    }

    public List<ListColumnComboItem> getItems() {
        return items;
    }
}
