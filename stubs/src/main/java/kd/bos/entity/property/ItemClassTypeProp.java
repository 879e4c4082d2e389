// Stand-in for the host platform: the field that names the base data type of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
