// Stand-in for the host platform: a reference to a base data entity; its column holds the id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    protected String baseEntityId;
    protected Class<?> idType = Long.class;
    protected boolean emptyIdNull;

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

    /** Whether the id of an empty reference reads as null, not 0 or "" (a common dimension, whose value source varies). */
    public boolean isEmptyIdNull() {
        return emptyIdNull;
    }

    public void setEmptyIdNull(boolean emptyIdNull) {
        this.emptyIdNull = emptyIdNull;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
