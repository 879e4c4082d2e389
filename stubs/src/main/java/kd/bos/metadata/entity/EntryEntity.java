// Stand-in for the host platform: an entry (child rows) of an entity design.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.commonfield.Field;

public class EntryEntity {
    protected String key;
    protected String tableName;
    protected final List<Field> fields = new ArrayList<>();
    protected final List<EntryEntity> entries = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The entries inside this entry. */
    public List<EntryEntity> getEntries() {
        return entries;
    }

    JSONObject toStoreSpec() {
        JSONObject spec = new JSONObject();
        spec.put("table", tableName);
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
}
