// Stand-in for the host platform: the type of an entry (child rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    /** The column that holds the parent row's id. */
    protected String parentColumn = "fid";

    public EntryType() {
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
