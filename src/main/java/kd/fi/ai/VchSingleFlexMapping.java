package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Where one input dimension of a flex (multi-dimension) value mapping takes its value: a field of
 * the source bill or, when no field is named, a formula.
 */
@DataEntityTypeAttribute(name = "VchSingleFlexMapping")
public class VchSingleFlexMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the input dimension (flex field) of the mapping.
     */
    private Long mappingType;

    private String mappingName;

    /**
     * When a field is named here, mappingexp is not used. The formula applies only when no field
     * is named.
     */
    private String sourceField;

    private String mappingexp;

    @SimplePropertyAttribute(name = "MappingType")
    public Long getMappingType() {
        return mappingType;
    }

    public void setMappingType(Long mappingType) {
        this.mappingType = mappingType;
    }

    @SimplePropertyAttribute(name = "MappingName")
    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    @SimplePropertyAttribute(name = "SourceField")
    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    @SimplePropertyAttribute(name = "Mappingexp")
    public String getMappingexp() {
        return mappingexp;
    }

    public void setMappingexp(String mappingexp) {
        this.mappingexp = mappingexp;
    }
}
