// Stand-in for the host platform: one row of a filter grid: field, compare operator (=, <>, >, >=,
// <, <=, like), value, and how it joins the next row ("and" or "or").
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(name = "SimpleFilterRow")
public class SimpleFilterRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldName;
    private String compareType;
    private String value;
    private String logic = "and";

    @SimplePropertyAttribute(name = "FieldName")
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @SimplePropertyAttribute(name = "CompareType")
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    @SimplePropertyAttribute(name = "Value")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @SimplePropertyAttribute(name = "Logic")
    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
