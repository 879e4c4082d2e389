package kd.fi.v2.fah.models.dynamic;

/**
 * An entry property: its value in the parent is the array of entry rows.
 */
public class SimpleDynamicCollectionProperty extends SimpleDynamicProperty {
    private final SimpleDynamicObjectType collectionItemPropertyType;

    public SimpleDynamicCollectionProperty(String name, SimpleDynamicObjectType itemType) {
        // No alias makes it dbIgnore; the parent's slot holds the row array, never a column value.
        super(name, null, SimpleDynamicObject[].class);
        this.collectionItemPropertyType = itemType;
    }

    public SimpleDynamicObjectType getCollectionItemPropertyType() {
        return collectionItemPropertyType;
    }
}
