/*
 * Describes one field for data access: its data type, order, referenced entity, database field
 * number and a long bit-switch set of control flags. It also keeps one position per
 * DataAccessIndexType constant, each starting at -1, from which the read and write positions are
 * taken. Visible and required are bits of controlFlags selected by FieldControlFlagEnum codes.
 */
package kd.fi.v2.fah.models.modeling.base;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.common.impl.LongStatusSwitchImpl;
import kd.fi.v2.fah.models.valueset.IBaseFieldMeta;

/**
 * 简单字段元数据：数据类型、顺序、引用实体、数据库字段及读写位置索引；
 */
public class SimpleBaseFieldMeta extends BasePropModelCfg implements IBaseFieldMeta {
    //数据类型
    @JSONField(ordinal = 4)
    protected DataValueTypeEnum dataType;
    //字段顺序
    @JSONField(ordinal = 5)
    protected Integer seq;
    //引用实体
    @JSONField(ordinal = 6)
    protected String refEntity;
    @JSONField(ordinal = 7)
    protected String dbFieldNum;

    @JSONField(ordinal = 8)
    protected LongStatusSwitchImpl controlFlags;

    /**
     * Sized to the number of DataAccessIndexType constants and indexed by each constant's code;
     * the constructors fill it with -1 so an unset position reads as -1.
     */
    protected int[] accessPosIdx = new int[DataAccessIndexType.values().length];

    public SimpleBaseFieldMeta() {
        super();
        Arrays.fill(accessPosIdx, -1);
        controlFlags = new LongStatusSwitchImpl();
    }

    public SimpleBaseFieldMeta(final Long id, final String number, final String name) {
        super(id, number, name);
        Arrays.fill(accessPosIdx, -1);
        controlFlags = new LongStatusSwitchImpl();
    }

    public SimpleBaseFieldMeta(final Long id, final String number, final String name, final DataValueTypeEnum dataType, final int seq) {
        // Chains to the three-argument constructor so the -1 fill and the flags object exist
        // before the type and order are set.
        this(id, number, name);
        this.dataType = dataType;
        this.seq = seq;
    }

    @Override
    public Integer getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(final String refEntity) {
        this.refEntity = refEntity;
    }

    @Override
    public String getDbFieldNum() {
        return dbFieldNum;
    }

    public void setDbFieldNum(final String dbFieldNum) {
        this.dbFieldNum = dbFieldNum;
    }

    @Override
    public DataValueTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(final DataValueTypeEnum dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getReadPos() {
        // Reads the slot at the Read_Index code; it stays -1 until the array is replaced or
        // changed through getAccessPosIdx, since this class has no setter for a single slot.
        return accessPosIdx[DataAccessIndexType.Read_Index.getCode()];
    }

    @Override
    public int getWritePos() {
        return accessPosIdx[DataAccessIndexType.Write_Index.getCode()];
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isVisible() {
        return controlFlags.isSwitchOn(FieldControlFlagEnum.Visible.getCode());
    }

    public void setVisible(final boolean visible) {
        controlFlags.setSwitch(FieldControlFlagEnum.Visible.getCode(), visible);
    }

    @Override
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isRequired() {
        return controlFlags.isSwitchOn(FieldControlFlagEnum.Required.getCode());
    }

    public void setRequired(final boolean required) {
        controlFlags.setSwitch(FieldControlFlagEnum.Required.getCode(), required);
    }

    public LongStatusSwitchImpl getControlFlags() {
        return controlFlags;
    }

    public void setControlFlags(final LongStatusSwitchImpl controlFlags) {
        this.controlFlags = controlFlags;
    }

    public int[] getAccessPosIdx() {
        return accessPosIdx;
    }

    public void setAccessPosIdx(final int[] accessPosIdx) {
        // Replaces the whole array with the caller's instance, so its length has to cover the
        // codes that getReadPos and getWritePos index.
        this.accessPosIdx = accessPosIdx;
    }
}
