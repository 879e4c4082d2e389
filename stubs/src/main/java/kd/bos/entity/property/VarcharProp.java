// Stand-in for the host platform: a text field of limited length.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
