/*
 * Describes one flex field of a flex field group. Besides the base field metadata, it holds a
 * referenced type ID, a foreign-key target field key, a usage type and a numeric index taken from
 * its table column name. Setting the column name through setDbFieldNum is what keeps that index in
 * step. FlexFieldGrpCfg fills in the parent link when it flushes its cached fields.
 */
package kd.fi.v2.fah.models.flex;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.v2.fah.models.modeling.base.SimpleBaseFieldMeta;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 自定义属性字段
 * 非线程安全的
 */
public class FlexFieldCfg extends SimpleBaseFieldMeta implements IFlexFieldMeta {
    /**
     * Back-reference to the owning group. It is transient and its accessors are excluded from
     * fastjson and Jackson output, so the field-to-group cycle is not serialized.
     */
    protected transient FlexFieldGrpCfg __parent;

    // 引用类型ID(是哪个Flex定义的)
    @JSONField(deserializeUsing = LongJsonDeserializer.class)
    protected Long refTypeId;

    // 外键影射到的字段Key
    protected String refFieldNum;

    // 从表字段名中提取的int值, 无表字段时为-1
    protected int dbFieldIndex;

    // 字段用途类型, 默认0
    protected int fieldUsageType = 0;

    /**
     * With this constructor dbFieldIndex stays 0, not -1, until setDbFieldNum is called.
     */
    public FlexFieldCfg() {
    }

    public FlexFieldCfg(Long id, String number, String name) {
        super(id, number, name);
    }

    public FlexFieldCfg(Long id, String number, String name, int seq, String description, String dbFieldNum) {
        super(id, number, name);
        this.seq = seq;
        this.description = description;
        // Goes through the setter rather than a direct assignment, so dbFieldIndex is derived from
        // the column name as well.
        setDbFieldNum(dbFieldNum);
    }

    public String toString() {
        StringBuilder tempSb = new StringBuilder(256);
        tempSb.append("FlexFieldCfg{");
        tempSb.append("seq=").append(this.seq);
        tempSb.append(", description='").append(this.description).append('\'');
        tempSb.append(", dbFieldNum='").append(this.dbFieldNum).append('\'');
        tempSb.append(", dbFieldIndex=").append(this.dbFieldIndex);
        tempSb.append(", dataType=").append(this.dataType);
        tempSb.append(", id=").append(this.id);
        tempSb.append(", number='").append(this.number).append('\'');
        tempSb.append(", name='").append(this.name).append('\'');
        tempSb.append(", description='").append(this.description).append('\'');
        tempSb.append('}');
        return tempSb.toString();
    }

    public Long getRefTypeId() {
        return refTypeId;
    }

    public void setRefTypeId(Long refTypeId) {
        this.refTypeId = refTypeId;
    }

    public void setDbFieldNum(String dbFieldNum) {
        // The superclass setter must run first because the parsing below reads this.dbFieldNum,
        // not the parameter.
        super.setDbFieldNum(dbFieldNum);
        if (dbFieldNum != null) {
            // 抽出真实的表字段ID
            Object[] buf = StringUtils.splitTextAndNumber(this.dbFieldNum);
            // The first Integer piece wins, so a split giving [text, 7, text] sets the index to 7.
            // If no piece is an Integer, the previous index is kept.
            for (int i = 0; i < buf.length; ++i) {
                if (buf[i] instanceof Integer) {
                    this.dbFieldIndex = (Integer) buf[i];
                    return;
                }
            }
        } else {
            // A null column name marks the field as having no table column.
            this.dbFieldIndex = -1;
        }
    }

    public int getDbFieldIndex() {
        return dbFieldIndex;
    }

    public String getRefFieldNum() {
        return refFieldNum;
    }

    public void setRefFieldNum(String refFieldNum) {
        this.refFieldNum = refFieldNum;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public FlexFieldGrpCfg get__parent() {
        return __parent;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public void set__parent(FlexFieldGrpCfg __parent) {
        this.__parent = __parent;
    }

    @Override
    public int getFieldUsageType() {
        return fieldUsageType;
    }

    public void setFieldUsageType(int fieldUsageType) {
        this.fieldUsageType = fieldUsageType;
    }
}
