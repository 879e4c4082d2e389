// Stand-in for the host platform: a reference to a base data entity; its column holds the id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    protected String baseEntityId;
    protected Class<?> idType = Long.class;

    public BasedataProp() {
        propertyType = DynamicObject.class;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced entity's id (Long, or String for entities keyed by text). */
    public Class<?> getIdType() {
        return idType;
    }

    public void setIdType(Class<?> idType) {
        this.idType = idType;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
