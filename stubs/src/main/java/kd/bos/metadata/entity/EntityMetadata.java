// Stand-in for the host platform: the design of an entity (its table, fields and entries). The
// stand-in keeps it as its own entity metadata JSON (see EntityMetadataCache).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    protected String id;
    protected String key;
    protected LocaleString name;
    protected String tableName;
    protected String dbRouteKey;
    protected String bizAppId;
    protected final List<Field> fields = new ArrayList<>();
    protected final List<EntryEntity> entries = new ArrayList<>();
    protected JSONObject storeSpec;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<EntryEntity> getEntries() {
        return entries;
    }

    /** The entity as the stand-in's metadata describes it. */
    public JSONObject toStoreSpec() {
        if (storeSpec != null) {
            return storeSpec;
        }
        JSONObject spec = new JSONObject(true);
        spec.put("displayName", name == null ? key : name.getLocaleValue());
        spec.put("table", tableName);
        spec.put("route", dbRouteKey);
        spec.put("app", bizAppId);
        JSONObject specs = new JSONObject(true);
        for (Field f : fields) {
            specs.put(f.getKey(), f.toStoreSpec());
        }
        spec.put("fields", specs);
        JSONObject entrySpecs = new JSONObject(true);
        for (EntryEntity e : entries) {
            entrySpecs.put(e.getKey(), e.toStoreSpec());
        }
        spec.put("entries", entrySpecs);
        return spec;
    }

    /** An entity design read back from its stored form. */
    public static EntityMetadata fromStoreSpec(String id, String key, JSONObject spec) {
        EntityMetadata meta = new EntityMetadata();
        meta.id = id;
        meta.key = key;
        meta.name = new LocaleString(spec.getString("displayName"));
        meta.tableName = spec.getString("table");
        meta.dbRouteKey = spec.getString("route");
        meta.bizAppId = spec.getString("app");
        meta.storeSpec = spec;
        return meta;
    }
}
