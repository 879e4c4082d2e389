// Stand-in for the host platform: one property (dimension) of a flex field.
package kd.bos.entity.flex;

public class FlexProperty {
    private final String id;

    public FlexProperty(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
