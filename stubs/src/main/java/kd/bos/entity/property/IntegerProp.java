// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    protected int scale;

    public IntegerProp() {
        propertyType = Integer.class;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
