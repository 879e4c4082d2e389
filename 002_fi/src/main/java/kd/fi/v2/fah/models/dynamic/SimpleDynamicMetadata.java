package kd.fi.v2.fah.models.dynamic;

/**
 * Base of the light dynamic types and properties used for bulk saving: a name.
 */
public abstract class SimpleDynamicMetadata {
    protected String name;

    protected SimpleDynamicMetadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
