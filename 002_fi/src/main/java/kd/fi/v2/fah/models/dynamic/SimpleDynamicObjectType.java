package kd.fi.v2.fah.models.dynamic;

/**
 * A light entity or entry type: its table, route, primary key and properties.
 */
public class SimpleDynamicObjectType extends SimpleDynamicMetadata {
    private final String tableName;
    private final String dbRouteKey;
    private final SimpleDynamicObjectType parent;
    private final SimpleEntityPropertyCollection props = new SimpleEntityPropertyCollection();
    private SimpleDynamicProperty pk;

    public SimpleDynamicObjectType(String name, String tableName, String dbRouteKey, SimpleDynamicObjectType parent) {
        super(name);
        this.tableName = tableName;
        this.dbRouteKey = dbRouteKey;
        this.parent = parent;
    }

    /** Adds a property; the first one added is the primary key. */
    public <T extends SimpleDynamicProperty> T addProperty(T property) {
        props.add(property);
        if (pk == null) {
            pk = property;
        }
        return property;
    }

    public String getTableName() {
        return tableName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public SimpleDynamicProperty getPK() {
        return pk;
    }

    public SimpleEntityPropertyCollection getProps() {
        return props;
    }

    public SimpleDynamicObjectType getParent() {
        return parent;
    }
}
