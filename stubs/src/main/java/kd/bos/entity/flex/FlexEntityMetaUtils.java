// Stand-in for the host platform: the flex properties of the flex entity, by field key.
package kd.bos.entity.flex;

public class FlexEntityMetaUtils {
    public static FlexProperty getFlexProperty(String flexField) {
        return new FlexProperty(flexField);
    }
}
