package kd.fi.ai.convert.core;

import java.util.Map;

import kd.fi.ai.convert.impl.AbstractConverter;

import org.dom4j.Element;

/**
 * The import side of the data-convert framework: reads a value of a given type back from its XML
 * element (see ConvertValues for the types), and holds values shared while one package is read.
 */
public class UnmarshallingContext {

    /**
     * A plain HashMap: one context should serve one read on one thread.
     */
    private final Map<String, Object> shared = ConvertValues.newShared();

    /**
     * The value written in the element; null for a missing element.
     */
    public Object unmarshall(String type, Element element) {
        // A null type throws NullPointerException from the string switch.
        switch (type) {
            case ConvertValues.BASEDATA:
                return ConvertValues.readBasedata(element);
            case ConvertValues.MULTIBASEDATA:
                return ConvertValues.readMultiBasedata(element);
            case ConvertValues.COMBO:
                return ConvertValues.readCombo(element);
            case ConvertValues.TPL_HEAD:
                return ConvertValues.readTemplateHead(element);
            case ConvertValues.TPL_GROUP:
                // A missing element gives an empty list here, not null.
                return ConvertValues.readTemplateGroups(element);
            default:
                AbstractConverter converter = ConvertValues.converter(type);
                if (converter == null) {
                    throw new IllegalArgumentException("No converter for type " + type);
                }
                // Converters never see a null element; the built-in types handle null themselves.
                return element == null ? null : converter.unmarshal(element, this);
        }
    }

    public Object get(String key) {
        return shared.get(key);
    }

    public void put(String key, Object value) {
        shared.put(key, value);
    }
}
