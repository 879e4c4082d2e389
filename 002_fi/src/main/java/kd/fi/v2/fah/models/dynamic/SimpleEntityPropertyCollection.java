package kd.fi.v2.fah.models.dynamic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The properties of a light dynamic type, in slot order.
 */
public class SimpleEntityPropertyCollection implements Iterable<SimpleDynamicProperty> {
    private final List<SimpleDynamicProperty> properties = new ArrayList<>();

    void add(SimpleDynamicProperty property) {
        property.index = properties.size();
        properties.add(property);
    }

    public int size() {
        return properties.size();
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
}
