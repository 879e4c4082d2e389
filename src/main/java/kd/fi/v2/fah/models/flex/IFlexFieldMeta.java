package kd.fi.v2.fah.models.flex;

import java.util.Objects;

import kd.fi.v2.fah.models.valueset.IBaseFieldMeta;

public interface IFlexFieldMeta extends IBaseFieldMeta {
    /** 从表字段名中提取的int值, 表字段的顺位值 */
    int getDbFieldIndex();

    Long getRefTypeId();

    String getRefFieldNum();

    /** 字段用途类型 */
    int getFieldUsageType();

    /**
     * 比较参数元数据与当前元数据是否相同: 新增一个 refTypeId 比较
     */
    @Override
    default <T extends IBaseFieldMeta> boolean isSameMeta(T cmpTarget) {
        // Anything that is not a flex field never matches.
        if (!(cmpTarget instanceof IFlexFieldMeta)) {
            return false;
        }
        if (!IBaseFieldMeta.super.isSameMeta(cmpTarget)) {
            // 新增字段注意这里，如果检查内容有新增，需要修改这里
            return false;
        }
        // A null refTypeId is compared like any other value. Two fields match only
        // when both refTypeIds are equal.
        return Objects.equals(this.getRefTypeId(), ((IFlexFieldMeta) cmpTarget).getRefTypeId());
    }
}
