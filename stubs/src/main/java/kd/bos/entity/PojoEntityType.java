// Stand-in for the host platform: the entity type of an ORM data entity class (annotated getters),
// stored in the table its DataEntityTypeAttribute names.
package kd.bos.entity;

public class PojoEntityType extends MainEntityType {
    private final Class<?> pojoClass;

    public PojoEntityType(Class<?> pojoClass) {
        this.pojoClass = pojoClass;
    }

    public Class<?> getPojoClass() {
        return pojoClass;
    }
}
