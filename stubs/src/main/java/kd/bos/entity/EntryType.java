// Stand-in for the host platform: the type of an entry (child rows) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
    /** The column that holds the parent row's id. */
    protected String parentColumn = "fid";

    /** For entries that share a table with other rows: the column and value that mark this entry's rows. */
    protected String discriminatorColumn;
    protected Object discriminatorValue;

    public EntryType() {
    }

    public String getDiscriminatorColumn() {
        return discriminatorColumn;
    }

    public Object getDiscriminatorValue() {
        return discriminatorValue;
    }

    /** " AND [alias.]column = value" for an entry with a discriminator, else "". */
    public String discriminatorCondition(String alias) {
        if (discriminatorColumn == null) {
            return "";
        }
        String value = discriminatorValue instanceof Number ? discriminatorValue.toString() : "'" + discriminatorValue + "'";
        return " AND " + (alias == null ? "" : alias + ".") + discriminatorColumn + " = " + value;
    }

    public void setDiscriminator(String column, Object value) {
        this.discriminatorColumn = column;
        this.discriminatorValue = value;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
