/*
 * Keeps a type's properties in a list whose positions are their value slots, plus a map from
 * lower-cased name to property. Each add gives the property its slot before appending it, so slots
 * follow insertion order. When two names differ only in case, the first one added keeps the name
 * and the later one is reached only by iterating.
 */
package kd.fi.v2.fah.models.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The properties of a light dynamic type, in slot order; looked up by name without regard to case.
 */
public class SimpleEntityPropertyCollection implements Iterable<SimpleDynamicProperty> {
    private final List<SimpleDynamicProperty> properties = new ArrayList<>();
    private final Map<String, SimpleDynamicProperty> byName = new HashMap<>();

    void add(SimpleDynamicProperty property) {
        // The size before appending becomes the slot, so the first property gets 0 and the third
        // gets 2.
        property.index = properties.size();
        properties.add(property);
        byName.putIfAbsent(key(property.getName()), property);
    }

    public int size() {
        return properties.size();
    }

    /**
     * The property of that name, or null when the type has none.
     */
    public SimpleDynamicProperty get(String name) {
        // A null name gives null instead of failing in key.
        return name == null ? null : byName.get(key(name));
    }

    public List<SimpleDynamicProperty> getSimpleProperties() {
        List<SimpleDynamicProperty> simple = new ArrayList<>();
        for (SimpleDynamicProperty p : properties) {
            if (!(p instanceof SimpleDynamicCollectionProperty)) {
                simple.add(p);
            }
        }
        return simple;
    }

    public List<SimpleDynamicCollectionProperty> getCollectionProperties() {
        List<SimpleDynamicCollectionProperty> entries = new ArrayList<>();
        for (SimpleDynamicProperty p : properties) {
            if (p instanceof SimpleDynamicCollectionProperty) {
                entries.add((SimpleDynamicCollectionProperty) p);
            }
        }
        return entries;
    }

    @Override
    public Iterator<SimpleDynamicProperty> iterator() {
        return properties.iterator();
    }

    private static String key(String name) {
        // Locale.ROOT makes the lower-casing the same under any default locale.
        return name.toLowerCase(Locale.ROOT);
    }
}
