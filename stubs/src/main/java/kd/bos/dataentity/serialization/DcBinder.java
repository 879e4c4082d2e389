// Stand-in for the host platform: maps the type names in serialized data to ORM data entity classes.
package kd.bos.dataentity.serialization;

public class DcBinder {
    private String lcId;

    public String getLCId() {
        return lcId;
    }

    public void setLCId(String lcId) {
        this.lcId = lcId;
    }

    /** The class of a type name; by default the name is the class name. */
    public Class<?> bindToType(String typeName) {
        try {
            return Class.forName(typeName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unknown data entity type " + typeName, e);
        }
    }

    /** The type name written for a class. */
    public String bindToName(Class<?> type) {
        return type.getName();
    }
}
