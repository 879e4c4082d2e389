package kd.fi.v2.fah.sqlbuilder.filter;

import java.io.Serializable;
import java.util.Date;

/**
 * One filter condition on a flex column of the value mapping tables. Several values are given as
 * comma separated text.
 */
public class SimpleQFilterInfo1 implements Serializable {

    /**
     * Kept fixed so serialized conditions still deserialize after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Side of the mapping row, a MappingValueType code: input rows or output rows.
     */
    private Integer mapValueType;

    /**
     * Physical flex column, e.g. "fflex1".
     */
    private String flexFieldNum;

    /**
     * Compare operator, e.g. "in", "=", "&gt;=".
     */
    private String cp;

    /**
     * One of the SimpleQFilterInfo column types.
     */
    private String mapColumnType;

    /**
     * Number of the control the condition was entered in.
     */
    private String controlNumber;

    /**
     * Text value for string and downlist columns; several values as comma separated text.
     */
    private String value;

    /**
     * Ids for id columns, comma separated.
     */
    private String ids;

    /**
     * Numbers for number columns, comma separated.
     */
    private String numbers;

    /**
     * Value for date columns.
     */
    private Date date;

    public Integer getMapValueType() {
        return mapValueType;
    }

    public void setMapValueType(Integer mapValueType) {
        this.mapValueType = mapValueType;
    }

    public String getFlexFieldNum() {
        return flexFieldNum;
    }

    public void setFlexFieldNum(String flexFieldNum) {
        this.flexFieldNum = flexFieldNum;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getMapColumnType() {
        return mapColumnType;
    }

    public void setMapColumnType(String mapColumnType) {
        this.mapColumnType = mapColumnType;
    }

    public String getControlNumber() {
        return controlNumber;
    }

    public void setControlNumber(String controlNumber) {
        this.controlNumber = controlNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getNumbers() {
        return numbers;
    }

    public void setNumbers(String numbers) {
        this.numbers = numbers;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
