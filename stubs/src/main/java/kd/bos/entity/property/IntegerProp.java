// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    public IntegerProp() {
        propertyType = Integer.class;
    }
}
