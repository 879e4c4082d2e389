package kd.fi.ai;

import java.io.Serializable;

/**
 * One factor of an account or dimension mapping type: the entity of the factor's values (a base
 * data entity, or the assistant data group id), the field of the mapping rows holding it, and the
 * factor's data type ("0" base data, otherwise assistant data).
 */
public class AccountMapTypeFieldMapEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For an assistant data factor this holds the group id, not an entity number.
     */
    private String entityid;

    private String fieldkey;

    /**
     * Kept as Object. "0" means base data, and any other value means assistant data.
     */
    private Object dataType;

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public Object getDataType() {
        return dataType;
    }

    public void setDataType(Object dataType) {
        this.dataType = dataType;
    }
}
