/*
 * Holds one query condition (property name, comparison operator, declared data type and value) in
 * a serializable form whose fastjson field order comes from the ordinal annotations. Every
 * constructor routes the value through setValue. A collection, array or iterator value is
 * enumerated by IDataValueUtil and flagged as multi-valued. Each element is converted by the
 * declared type's converter when a type is set. A single value is converted to Date only when the
 * type is Date, and is otherwise stored as given. Equality and hashing use property, operator and
 * stored value only.
 */
package kd.fi.v2.fah.sqlbuilder.filter;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.data.IDataValueUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory.CommonDataTypeEnums;

/**
 * 简单查询条件过滤器
 *
 */
public class SimpleQFilter implements ISimpleQFilterGroupItem, Serializable {
    /**
     * 表示 in 查询的字符对象
     */
    public static String in = "in";
    /**
     * 表示 like 查询的字符对象
     */
    public static String like = "like";
    /**
     * 表示 >= 查询的字符对象
     */
    public static String large_equals = ">=";
    /**
     * 表示 <= 查询的字符对象
     */
    public static String less_equals = "<=";
    /**
     * 条件名称
     */
    @JSONField(ordinal = 1)
    protected String property;
    /**
     * 比较规则,如果Value字段是集合,可以忽略此参数,默认即为In
     * 数据类型为日期时,尝试将Value 转换为JAVA 日期类型以进行比较
     */
    @JSONField(ordinal = 2)
    protected String cp;
    /**
     * 数据类型
     */
    @JSONField(ordinal = 3)
    protected CommonDataTypeEnums dataValueType;
    /**
     * 是否含有多值
     */
    protected transient boolean hasMulValue;
    /**
     * 值对象
     */
    @JSONField(ordinal = 4)
    protected Object value;

    public SimpleQFilter() {
    }

    /**
     * 转换查询参数
     *
     * @param property 属性名称
     * @param cp       比较符号
     * @param value    数值或者数值集合
     */
    public SimpleQFilter(String property, String cp, Object value, CommonDataTypeEnums dataValueType) {
        this.property = property;
        this.dataValueType = dataValueType;
        this.cp = cp;
        this.hasMulValue = false;
        // Must run after dataValueType is assigned, because setValue reads the type to pick a
        // converter; it also overwrites hasMulValue set just above.
        this.setValue(value);
    }

    /**
     * 转换查询参数.属性名称 为空
     *
     * @param cp    比较符号
     * @param value 数值或者数值集合
     */
    public SimpleQFilter(String cp, Object value, CommonDataTypeEnums dataValueType) {
        this(null, cp, value, dataValueType);
    }

    /**
     * 转换查询参数.属性名称 为空,默认为 in 使用
     *
     * @param value 数值或者数值集合
     */
    public SimpleQFilter(Object value, CommonDataTypeEnums dataValueType) {
        this(null, null, value, dataValueType);
        if (this.cp == null) {
            // The operator follows the value's shape: a List of ids yields "in", a single String
            // yields "=".
            this.cp = (this.hasMulValue ? "in" : "=");
        }
    }

    public SimpleQFilter(QFilter filter) {
        // The QFilter's value goes through setValue with ObjectType, so a collection value is
        // still flagged multi-valued and converted element by element.
        this(filter.getProperty(), filter.getCP(), filter.getValue(), CommonDataTypeEnums.ObjectType);
    }

    @Override
    public String toString() {
        return "SimpleQFilter{" +
                "property='" + property + '\'' +
                ", cp='" + cp + '\'' +
                ", value=" + value +
                ", hasMulValue=" + hasMulValue +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass instance with the same fields compares equal.
        if (!(o instanceof SimpleQFilter)) return false;
        SimpleQFilter that = (SimpleQFilter) o;
        // dataValueType and hasMulValue are ignored, so filters differing only in declared type
        // are equal; the compared value is the already-converted one.
        return Objects.equals(property, that.property) &&
                Objects.equals(cp, that.cp) &&
                Objects.equals(value, that.value);
    }

    @JSONField(serialize = false)
    @JsonIgnore
    @Override
    public int hashCode() {
        return Objects.hash(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public final void setValue(Object value) {
        // Reset on every call so a single value replacing a collection clears the multi-value
        // flag.
        this.hasMulValue = false;
        if (value != null) {
            if (value instanceof Collection
                    || value.getClass().isArray()
                    || value instanceof Iterator) {
                this.hasMulValue = true;
                if (this.dataValueType != null) {
                    // The converter is applied per element, so a String array with a numeric type
                    // becomes a list of converted numbers.
                    value = IDataValueUtil.enumerateObjectToList(value, this.dataValueType.getConverter()::convert);
                } else {
                    value = IDataValueUtil.enumerateObjectToList(value);
                }
            } else {
                if (this.dataValueType == CommonDataTypeEnums.Date) {
                    value = ObjectConverterFactory.convert(value, Date.class);
                }
            }
        }
        this.value = value;
    }

    public boolean isHasMulValue() {
        return hasMulValue;
    }

    public CommonDataTypeEnums getDataValueType() {
        return dataValueType;
    }

    public void setDataValueType(CommonDataTypeEnums dataValueType) {
        // Changing the type does not reconvert an existing value; call setValue again afterwards
        // if conversion is needed.
        this.dataValueType = dataValueType;
    }
}
