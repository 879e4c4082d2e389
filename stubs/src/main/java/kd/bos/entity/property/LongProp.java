// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp() {
        propertyType = Long.class;
    }
}
