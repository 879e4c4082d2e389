// Stand-in for the host platform: one option of a list column's filter combo.
package kd.bos.list.column;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumnComboItem {
    protected final String id;
    protected final LocaleString name;

    public ListColumnComboItem(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }
}
