// Stand-in for the host platform: entity metadata, read from metadata/<entity>.json on the
// classpath when an entity is first used; each entity's tables are created from it.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBStore;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        synchronized (DBStore.class) {
            MainEntityType type = TYPES.get(name);
            if (type != null) {
                return type;
            }
            String text = DBStore.readResource("metadata/" + name + ".json");
            if (text == null) {
                text = storedDesign(name);
            }
            if (text == null) {
                throw new IllegalArgumentException("Entity metadata not found: " + name);
            }
            return register(name, JSON.parseObject(text));
        }
    }

    public static boolean exists(String name) {
        synchronized (DBStore.class) {
            return TYPES.containsKey(name) || DBStore.readResource("metadata/" + name + ".json") != null || storedDesign(name) != null;
        }
    }

    /** The metadata of an entity published at run time, from the design store (t_meta_entitydesign). */
    private static String storedDesign(String name) {
        DBStore.start();
        kd.bos.algo.DataSet ds = DBStore.query("select fdata from t_meta_entitydesign where fnumber = ?", new Object[] { name });
        return ds.hasNext() ? ds.next().getString("fdata") : null;
    }

    /** Forgets a registered entity (its tables stay). */
    public static void unregister(String name) {
        synchronized (DBStore.class) {
            TYPES.remove(name);
        }
    }

    /** Every entity the stand-in knows (all metadata on the classpath and those registered since). */
    public static List<MainEntityType> getAllEntityTypes() {
        synchronized (DBStore.class) {
            createAllTables();
            return new ArrayList<>(TYPES.values());
        }
    }

    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        return getDataEntityType(name).getOperations();
    }

    /** Registers an entity from its metadata and creates its tables. */
    public static MainEntityType register(String name, JSONObject meta) {
        synchronized (DBStore.class) {
            DBStore.start();
            MainEntityType type = meta.getBooleanValue("basedata") ? new BasedataEntityType() : new MainEntityType();
            type.setName(name);
            type.setAlias(meta.getString("table"));
            type.setDBRouteKey(meta.getString("route") == null ? "fi" : meta.getString("route"));
            type.setAppId(meta.getString("app"));
            if (meta.getString("displayName") != null) {
                type.setDisplayName(new LocaleString(meta.getString("displayName")));
            }
            addPk(type, meta.getString("pk") == null ? "fid" : meta.getString("pk"), meta.getString("pkType"));
            addFields(type, meta);
            if (meta.getJSONArray("operations") != null) {
                for (Object op : meta.getJSONArray("operations")) {
                    type.getOperations().add(new HashMap<>((JSONObject) op));
                }
            }
            TYPES.put(name, type);
            createTables(type);
            registerEntityObject(type, meta);
            if (meta.getBooleanValue("dap")) {
                // A bill that takes part in voucher generation has its write ("to be generated")
                // and "not generated" tables beside its own.
                for (String suffix : new String[] { "_dapw", "_dapn" }) {
                    DBStore.ddl("CREATE TABLE IF NOT EXISTS " + type.getAlias() + suffix
                            + " (fsourcebillid BIGINT DEFAULT 0, foper VARCHAR DEFAULT ' ', fcreatetime TIMESTAMP)");
                }
            }
            return type;
        }
    }

    /** Every entity is listed in the entity registry (bos_entityobject), keyed by its number. */
    private static void registerEntityObject(MainEntityType type, JSONObject meta) {
        String registry = "bos_entityobject";
        MainEntityType objects = registry.equals(type.getName()) ? type : exists(registry) ? getDataEntityType(registry) : null;
        if (objects != null) {
            DBStore.autonomous("MERGE INTO " + objects.getAlias() + " (" + objects.getPrimaryKey().getAlias() + ", "
                    + objects.getProperty("number").getAlias() + ", " + objects.getProperty("name").getAlias() + ", "
                    + objects.getProperty("modeltype").getAlias() + ") KEY (" + objects.getPrimaryKey().getAlias() + ") VALUES (?, ?, ?, ?)",
                    new Object[] { type.getName(), type.getName(), type.getDisplayName().getLocaleValue(),
                            meta.getBooleanValue("basedata") ? "BaseFormModel" : "BillFormModel" });
        }
    }

    private static void addPk(EntityType type, String column, String pkType) {
        DynamicProperty pk = "string".equals(pkType) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(column);
        type.setPrimaryKey(type.registerProperty(pk));
    }

    private static void addFields(EntityType type, JSONObject meta) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                Object spec = fields.get(key);
                JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject(Map.of("column", spec));
                type.registerProperty(newField(key, f));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject e = entries.getJSONObject(key);
                boolean sub = type instanceof EntryType;
                EntryType entry = sub ? new SubEntryType() : new EntryType();
                entry.setName(key);
                entry.setAlias(e.getString("table"));
                entry.setDBRouteKey(type.getDBRouteKey());
                entry.setParent(type);
                if (e.getJSONObject("where") != null) {
                    String column = e.getJSONObject("where").keySet().iterator().next();
                    entry.setDiscriminator(column, e.getJSONObject("where").get(column));
                }
                if (e.getString("parent") != null) {
                    entry.setParentColumn(e.getString("parent"));
                }
                addPk(entry, e.getString("pk") == null ? (sub ? "fdetailid" : "fentryid") : e.getString("pk"), e.getString("pkType"));
                String seq = e.containsKey("seq") ? e.getString("seq") : "fseq";
                if (seq != null) {
                    IntegerProp seqProp = new IntegerProp();
                    seqProp.setName("seq");
                    seqProp.setAlias(seq);
                    entry.registerProperty(seqProp);
                }
                addFields(entry, e);
                type.registerProperty(sub ? new SubEntryProp(key, entry) : new EntryProp(key, entry));
            }
        }
    }

    private static DynamicProperty newField(String name, JSONObject f) {
        String kind = f.getString("type") == null ? "text" : f.getString("type");
        DynamicProperty p;
        switch (kind) {
            case "basedata":
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(f.getString("entity"));
                ref.setIdType("string".equals(f.getString("idType")) ? String.class : Long.class);
                ref.setEmptyIdNull(f.getBooleanValue("emptyIdNull"));
                p = ref;
                break;
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = f.getJSONObject("items");
                if (items != null) {
                    items.forEach((k, v) -> combo.getComboItems().add(new ValueMapItem(k, new LocaleString(String.valueOf(v)))));
                }
                p = combo;
                break;
            case "itemclass":
                ItemClassProp item = new ItemClassProp();
                item.setTypePropName(f.getString("typeField"));
                p = item;
                break;
            case "itemclasstype":
                p = new ItemClassTypeProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "int":
                p = new IntegerProp();
                break;
            case "decimal":
                p = new DynamicProperty(null, null, BigDecimal.class);
                break;
            case "boolean":
                p = new DynamicProperty(null, null, Boolean.class);
                break;
            case "date":
                p = new DynamicProperty(null, null, Date.class);
                break;
            case "localetext":
                p = new DynamicProperty(null, null, LocaleString.class);
                break;
            default:
                p = new TextProp();
        }
        p.setName(name);
        p.setAlias(f.getString("column"));
        if (f.get("default") != null) {
            p.setDefaultValue(kd.bos.dataentity.entity.ObjectConverter.convert(f.get("default"), p.getPropertyType(), f.get("default")));
        }
        return p;
    }

    private static String columnType(IDataEntityProperty p) {
        Class<?> t = p instanceof BasedataProp ? ((BasedataProp) p).getIdType() : p.getPropertyType();
        if (t == Long.class) {
            return "BIGINT DEFAULT 0";
        }
        if (t == Integer.class) {
            return "INT DEFAULT 0";
        }
        if (t == BigDecimal.class) {
            return "DECIMAL(28,10) DEFAULT 0";
        }
        if (t == Boolean.class) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (t == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ' '";
    }

    public static void createTables(EntityType type) {
        String table = type.getAlias();
        if (table != null && !table.isEmpty()) {
            List<String> columns = new ArrayList<>();
            columns.add(type.getPrimaryKey().getAlias() + " " + columnType(type.getPrimaryKey()).replaceAll(" DEFAULT.*", "") + " NOT NULL PRIMARY KEY");
            if (type instanceof EntryType) {
                columns.add(((EntryType) type).getParentColumn() + " " + columnType(type.getParent().getPrimaryKey()));
            }
            DBStore.ddl("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", columns) + ")");
            if (type instanceof EntryType && ((EntryType) type).getDiscriminatorColumn() != null) {
                Object value = ((EntryType) type).getDiscriminatorValue();
                DBStore.ddl("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + ((EntryType) type).getDiscriminatorColumn()
                        + (value instanceof Number ? " INT" : " VARCHAR"));
            }
            // Only missing columns are added: altering a table waits for the open transactions that wrote it.
            List<String> existing = DBStore.columnNames(table);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p != type.getPrimaryKey() && !((DynamicProperty) p).isDbIgnore() && !existing.contains(p.getAlias().toLowerCase())) {
                    DBStore.ddl("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(p));
                }
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTables(((EntryProp) p).getItemType());
            }
        }
    }

    /** Reads every entity of the classpath, so that all their tables exist. */
    public static void createAllTables() {
        for (String resource : DBStore.listResources("metadata", ".json")) {
            String name = resource.substring("metadata/".length(), resource.length() - ".json".length());
            getDataEntityType(name);
        }
    }
}
