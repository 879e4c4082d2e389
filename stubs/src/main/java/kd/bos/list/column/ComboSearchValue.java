// Stand-in for the host platform: what the user chose in a list column's filter.
package kd.bos.list.column;

public class ComboSearchValue {
    private final String entityId;
    private final ListColumnMeta listColumnMeta;

    public ComboSearchValue(String entityId, ListColumnMeta listColumnMeta) {
        this.entityId = entityId;
        this.listColumnMeta = listColumnMeta;
    }

    public String getEntityId() {
        return entityId;
    }

    public ListColumnMeta getListColumnMeta() {
        return listColumnMeta;
    }
}
