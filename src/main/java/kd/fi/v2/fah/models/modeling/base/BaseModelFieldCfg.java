/*
 * Holds a field's configuration on top of the shared id, number and name: its data type, a
 * referenced base entity, a referenced assist item id and an integer bit-switch set. Visible and
 * required are not separate fields but bits 0 and 1 of controlFlags, read and written through the
 * switch object. Through IBaseFieldMeta, refBaseProp is exposed as getRefEntity and the field
 * number as getDbFieldNum.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.common.impl.IntStatusSwitchImpl;
import kd.fi.v2.fah.models.valueset.IBaseFieldMeta;
import kd.fi.v2.fah.serializer.LongJsonDeserializer;

/**
 * 字段模型配置：数据类型、引用基础资料/辅助资料及可见、必录控制标记；
 */
public class BaseModelFieldCfg extends BasePropModelCfg implements IBaseFieldMeta {
    /**
     * Sort order of the field; it has no JSON ordinal and takes no part in equals or hashCode.
     */
    protected Integer seq;

    @JSONField(ordinal = 4)
    protected DataValueTypeEnum dataType;

    @JSONField(ordinal = 7)
    protected String refBaseProp;

    /**
     * Parsed through LongJsonDeserializer when read from JSON.
     */
    @JSONField(ordinal = 8, deserializeUsing = LongJsonDeserializer.class)
    protected Long refAssistProp;

    /**
     * Created eagerly so the visible and required accessors work on a new instance;
     * setControlFlags replaces the whole object with the caller's instance.
     */
    @JSONField(ordinal = 9)
    protected IntStatusSwitchImpl controlFlags = new IntStatusSwitchImpl();

    public BaseModelFieldCfg() {
        super();
    }

    public BaseModelFieldCfg(final Long id, final String number, final String name) {
        super(id, number, name);
    }

    @Override
    public String toString() {
        return "DataModelFieldCfg{" +
                "ID=" + id +
                ", number=" + number +
                ", name=" + name +
                ", dataType='" + dataType + '\'' +
                ", refBaseProp=" + refBaseProp +
                ", refAssistProp=" + refAssistProp +
                ", visible=" + isVisible() +
                ", required=" + isRequired() +
                ", controlFlags=" + controlFlags +
                ", description=" + description +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited fields are compared first through super.equals, then the data type by
        // identity, since enum constants are singletons, and the references and flags by value.
        if (!super.equals(o)) return false;
        BaseModelFieldCfg that = (BaseModelFieldCfg) o;
        return dataType == that.dataType &&
                Objects.equals(refBaseProp, that.refBaseProp) &&
                Objects.equals(refAssistProp, that.refAssistProp) &&
                Objects.equals(controlFlags, that.controlFlags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dataType, refBaseProp, refAssistProp, controlFlags);
    }

    @Override
    public Integer getSeq() {
        return seq;
    }

    @Override
    public String getRefEntity() {
        return refBaseProp;
    }

    @Override
    public String getDbFieldNum() {
        return number;
    }

    @Override
    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(final DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(final String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    public Long getRefAssistProp() {
        return refAssistProp;
    }

    public void setRefAssistProp(final Long refAssistProp) {
        this.refAssistProp = refAssistProp;
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isVisible() {
        // Not serialized on its own because the bit already travels inside controlFlags.
        return controlFlags.isSwitchOn(FLG_IDX_Visible);
    }

    public void setVisible(final boolean visible) {
        controlFlags.setSwitch(FLG_IDX_Visible, visible);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isRequired() {
        return controlFlags.isSwitchOn(FLG_IDX_Required);
    }

    public void setRequired(final boolean required) {
        controlFlags.setSwitch(FLG_IDX_Required, required);
    }

    public IntStatusSwitchImpl getControlFlags() {
        return controlFlags;
    }

    public void setControlFlags(final IntStatusSwitchImpl controlFlags) {
        this.controlFlags = controlFlags;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    /**
     * Bit positions inside controlFlags: index 0 holds visible and index 1 holds required.
     */
    private static final int FLG_IDX_Visible = 0;
    private static final int FLG_IDX_Required = 1;
}
