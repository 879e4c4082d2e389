// Stand-in for the host platform: turns entity property paths and filters into SQL over the
// entity's tables, joining entries and referenced base data as the paths need.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class QueryCompiler {
    private final MainEntityType main;
    private final StringBuilder joins = new StringBuilder();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, EntityType> types = new HashMap<>();
    private final List<Object> params = new ArrayList<>();
    private DynamicProperty lastProperty;

    public QueryCompiler(MainEntityType main) {
        this.main = main;
        aliases.put("", "T0");
        types.put("", main);
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /** The property the last resolved path ended on (null for an id). */
    public DynamicProperty getLastProperty() {
        return lastProperty;
    }

    public String from() {
        return main.getAlias() + " T0" + joins;
    }

    /** The SQL column of a property path such as "number", "org.id", "entryentity.account.number". */
    public String column(String path) {
        if (path.trim().matches("\\d+")) {
            lastProperty = null;
            return path.trim();
        }
        String prefix = "";
        EntityType type = main;
        String[] segs = path.trim().split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            String alias = aliases.get(prefix);
            lastProperty = null;
            if (seg.equalsIgnoreCase("id") && last) {
                return alias + "." + type.getPrimaryKey().getAlias();
            }
            DynamicProperty p = type.getProperty(seg);
            if (p == null && seg.endsWith("_id") && type.getProperty(seg.substring(0, seg.length() - 3)) instanceof BasedataProp) {
                return alias + "." + type.getProperty(seg.substring(0, seg.length() - 3)).getAlias();
            }
            if (p == null) {
                for (IDataEntityProperty candidate : type.getProperties()) {
                    if (seg.equalsIgnoreCase(candidate.getAlias())) {
                        p = (DynamicProperty) candidate;
                    }
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("Entity " + main.getName() + " has no property " + path);
            }
            String next = prefix + seg + ".";
            if (p instanceof EntryProp) {
                EntryType entry = ((EntryProp) p).getItemType();
                String joinAlias = "T" + aliases.size();
                join(next, entry, entry.getAlias() + " %s ON %s." + entry.getParentColumn() + " = " + alias + "." + type.getPrimaryKey().getAlias()
                        + entry.discriminatorCondition(aliases.containsKey(next) ? aliases.get(next) : joinAlias));
                type = entry;
                if (last) {
                    return aliases.get(next) + "." + entry.getPrimaryKey().getAlias();
                }
            } else if (p instanceof BasedataProp) {
                if (last || (i == segs.length - 2 && segs[i + 1].equalsIgnoreCase("id"))) {
                    lastProperty = p;
                    return alias + "." + p.getAlias();
                }
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                join(next, ref, ref.getAlias() + " %s ON %s." + ref.getPrimaryKey().getAlias() + " = " + alias + "." + p.getAlias());
                type = ref;
            } else {
                if (!last) {
                    throw new IllegalArgumentException("Entity " + main.getName() + " has no property " + path);
                }
                lastProperty = p;
                return alias + "." + p.getAlias();
            }
            prefix = next;
        }
        throw new IllegalArgumentException("Entity " + main.getName() + " has no property " + path);
    }

    private void join(String path, EntityType type, String template) {
        if (!aliases.containsKey(path)) {
            String alias = "T" + aliases.size();
            aliases.put(path, alias);
            types.put(path, type);
            joins.append(" LEFT JOIN ").append(String.format(template, alias, alias));
        }
    }

    /** The SQL condition of the filters (all must hold), or null when there are none. */
    public String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    parts.add(condition(f));
                }
            }
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private String condition(QFilter f) {
        StringBuilder sb = new StringBuilder("(").append(simple(f)).append(")");
        for (Object[] nest : f.getNests()) {
            sb.insert(0, "(").append(' ').append(nest[0]).append(" (").append(condition((QFilter) nest[1])).append("))");
        }
        return sb.toString();
    }

    private String simple(QFilter f) {
        String col = column(f.getProperty());
        String cp = f.getCP().trim().toLowerCase();
        if (f.isSqlExpression()) {
            return col + " " + cp + " (" + f.getValue() + ")";
        }
        Object v = f.getValue();
        switch (cp) {
            case "in":
            case "not in": {
                List<Object> values = values(v);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(value(values.get(i)));
                }
                return sb.append(')').toString();
            }
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "=":
            case "!=":
            case "<>":
                if (v == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                // fall through
            default:
                params.add(value(v));
                return col + " " + ("<>".equals(cp) ? "!=" : cp) + " ?";
        }
    }

    private Object value(Object v) {
        if (lastProperty != null && lastProperty.getPropertyType() == Boolean.class && !(v instanceof Boolean) && v != null) {
            v = "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        return DBStore.toDb(v);
    }

    static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return v == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(v));
    }

    /** The SQL order of "path [asc|desc], ..." or null. */
    public String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBy.split(",")) {
            String[] words = item.trim().split("\\s+");
            parts.add(column(words[0]) + (words.length > 1 && words[1].equalsIgnoreCase("desc") ? " DESC" : ""));
        }
        return String.join(", ", parts);
    }
}
