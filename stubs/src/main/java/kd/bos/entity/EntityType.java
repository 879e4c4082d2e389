// Stand-in for the host platform: an entity or entry type stored in a table (its alias).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Holds a type's table alias, route key, names and parent; unset display and extend names fall
 * back to the inherited name.
 */
public class EntityType extends DynamicObjectType {
    protected String alias;
    protected String dbRouteKey;
    protected LocaleString displayName;
    protected String extendName;
    protected EntityType parent;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return super.getPrimaryKey();
    }
}
