package kd.fi.v2.fah.models.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * A light entity or entry type: its table, route, primary key and properties.
 */
public class SimpleDynamicObjectType extends SimpleDynamicMetadata {

    /**
     * Suffix of the property that holds the id of a base data reference.
     */
    private static final String REF_ID_SUFFIX = "_id";

    /**
     * Converted entity types, by the platform type object they were made from; a type that is
     * registered again is a new object and is converted again.
     */
    private static final Map<DynamicObjectType, SimpleDynamicObjectType> CONVERTED =
            Collections.synchronizedMap(new WeakHashMap<>());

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

    /**
     * The light type of a platform entity type, with its entries at any depth. Every base data
     * property becomes a {@link SimpleBasedataProp} (holding the number, not stored) and a
     * reference id property named "&lt;name&gt;_id" that owns the column.
     */
    public static SimpleDynamicObjectType getSimpleDynamicObjectType(DynamicObjectType bosType) {
        if (bosType == null) {
            return null;
        }
        // The synchronized map holds its lock while converting, so one type is not converted twice
        // at once. Entry types are converted inside this call and are not cached on their own.
        return CONVERTED.computeIfAbsent(bosType, t -> convert(t, null));
    }

    private static SimpleDynamicObjectType convert(DynamicObjectType bosType, SimpleDynamicObjectType parent) {
        String table = null;
        // An entry inherits its parent's route unless its own entity type names one.
        String route = parent == null ? null : parent.getDbRouteKey();
        if (bosType instanceof EntityType) {
            EntityType entityType = (EntityType) bosType;
            // Only entity types carry a table; other types keep a null table name.
            table = entityType.getAlias();
            if (entityType.getDBRouteKey() != null) {
                route = entityType.getDBRouteKey();
            }
        }
        SimpleDynamicObjectType dt = new SimpleDynamicObjectType(bosType.getName(), table, route, parent);

        // The platform key is added first so addProperty makes it the key; without one, the first
        // property added becomes the key.
        IDataEntityProperty bosPk = bosType.getPrimaryKey();
        if (bosPk != null) {
            dt.addProperty(new SimpleDynamicProperty(bosPk.getName(), bosPk.getAlias(), bosPk.getPropertyType()));
        }
        List<SimpleBasedataProp> basedataProps = new ArrayList<>();
        for (IDataEntityProperty p : bosType.getProperties()) {
            // Skips the key already added, so it does not get a second slot.
            if (p == bosPk) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                // Recursion with dt as parent gives the entry type its parent link and inherited
                // route.
                dt.addProperty(new SimpleDynamicCollectionProperty(p.getName(), convert(itemType, dt)));
            } else if (p instanceof BasedataProp) {
                // Linking waits until every property is added, so a "<name>_id" property declared
                // later in the platform type is found instead of duplicated.
                basedataProps.add(dt.addProperty(new SimpleBasedataProp(p.getName(), null)));
            } else {
                dt.addProperty(new SimpleDynamicProperty(p.getName(), columnOf(p), p.getPropertyType()));
            }
        }
        // The id of a reference is kept by the type's own "<name>_id" property when it has one;
        // otherwise one is added on the reference's column.
        for (SimpleBasedataProp basedataProp : basedataProps) {
            String refIdName = basedataProp.getName() + REF_ID_SUFFIX;
            SimpleDynamicProperty refId = dt.getProps().get(refIdName);
            if (refId == null) {
                BasedataProp bosProp = (BasedataProp) bosType.getProperties().get(basedataProp.getName());
                // The id property takes the reference's column and id type; when that column is
                // dbIgnore, the id is not stored either.
                refId = dt.addProperty(new SimpleDynamicProperty(refIdName, columnOf(bosProp), bosProp.getIdType()));
            }
            basedataProp.setRefIdProp(refId);
        }
        return dt;
    }

    /**
     * The column of a platform property, or null when it is not stored.
     */
    private static String columnOf(IDataEntityProperty p) {
        // Returning null here is what makes the light property dbIgnore.
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isDbIgnore()) {
            return null;
        }
        return p.getAlias();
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

    /**
     * The entity type at the top of the entry chain; an entity type is its own root.
     */
    public SimpleDynamicObjectType getRoot() {
        SimpleDynamicObjectType root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root;
    }
}
