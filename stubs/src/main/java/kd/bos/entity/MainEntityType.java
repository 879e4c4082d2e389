// Stand-in for the host platform: the type of an entity (a bill or base data), read from metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    protected String appId;
    protected String bizAppNumber;
    protected List<Map<String, Object>> operations = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber == null ? appId : bizAppNumber;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** The main entity and all its entries (at any depth), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !fields.containsKey(p.getName())) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
