// Stand-in for the host platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    protected LocaleString displayName;
    protected boolean mustInput;
    protected int scale;

    public DecimalProp() {
        propertyType = BigDecimal.class;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
