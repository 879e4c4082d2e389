package kd.fi.ai.convert.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.convert.impl.AbstractConverter;

/**
 * The export side of the data-convert framework: turns a value of a given type into an XML
 * element (see ConvertValues for the types).
 */
public class MarshallingContext {

    /**
     * The element of the value.
     *
     * @param name name of the element
     * @param type type of the value
     * @param value the value
     */
    public Object marshall(String name, String type, Object value) {
        // A null type throws NullPointerException from the string switch.
        switch (type) {
            case ConvertValues.BASEDATA:
                // The value must be of the cast class or a ClassCastException follows. Null is
                // fine for basedata, multibasedata and combo, but not for the template types.
                return ConvertValues.basedata(name, (DynamicObject) value);
            case ConvertValues.MULTIBASEDATA:
                return ConvertValues.multiBasedata(name, (DynamicObjectCollection) value);
            case ConvertValues.COMBO:
                return ConvertValues.combo(name, value);
            case ConvertValues.TPL_HEAD:
                return ConvertValues.templateHead(name, (VCHTemplate) value);
            case ConvertValues.TPL_GROUP:
                return ConvertValues.templateGroups(name, (VCHTemplate) value);
            default:
                AbstractConverter converter = ConvertValues.converter(type);
                if (converter == null) {
                    throw new IllegalArgumentException("No converter for type " + type);
                }
                // The converter gets this context so it can marshal its own nested values.
                return converter.marshal(name, value, this);
        }
    }
}
