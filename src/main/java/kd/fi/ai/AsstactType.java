package kd.fi.ai;

import java.io.Serializable;

/**
 * An accounting dimension type (bd_asstacttype): its flex field, the type of its values (see
 * DataType), the entity the values come from, the assistant data group for assistant values, and
 * how numbers and dates are shown.
 */
public class AsstactType implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private String flexName;

    private String valueType;

    private String valuesourceID;

    /**
     * Boxed, so it is null until set, not 0.
     */
    private Long assistanttypeID;

    /**
     * Defaults to 0 decimal places when never set.
     */
    private int percision;

    /**
     * Kept as Object. Any value other than "1" shows year and month only.
     */
    private Object showformat;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFlexName() {
        return flexName;
    }

    public void setFlexName(String flexName) {
        this.flexName = flexName;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * The base data entity the dimension's values come from.
     */
    public String getValuesourceID() {
        return valuesourceID;
    }

    public void setValuesourceID(String valuesourceID) {
        this.valuesourceID = valuesourceID;
    }

    /**
     * The assistant data group of an assistant dimension, 0 for other types.
     */
    public Long getAssistanttypeID() {
        return assistanttypeID;
    }

    public void setAssistanttypeID(Long assistanttypeID) {
        this.assistanttypeID = assistanttypeID;
    }

    /**
     * Decimal places of a number dimension.
     */
    public int getPercision() {
        return percision;
    }

    public void setPercision(int percision) {
        this.percision = percision;
    }

    /**
     * Date format of a date dimension: "1" keeps the day, otherwise year and month.
     */
    public Object getShowformat() {
        return showformat;
    }

    public void setShowformat(Object showformat) {
        this.showformat = showformat;
    }
}
