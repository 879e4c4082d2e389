package kd.fi.v2.fah.sqlbuilder;

import java.util.List;

import kd.fi.v2.fah.models.flex.IFlexFieldMeta;

/**
 * <b> 动态字段配置查找接口 </b>
 * <p>
 * Finds the flex field configuration behind a physical flex column, so SQL builders can place a
 * flex value in its column.
 * </p>
 */
public interface IFlexFieldLookup<FIELD extends IFlexFieldMeta> {

    /**
     * All flex field configurations, sorted.
     */
    List<FIELD> getAllSortedFlexFieldCfgs();

    /**
     * @param tableFieldNum physical column name, e.g. ftxtattr1
     * @param flexGrpCode   usage group of the field, for lookups that keep several groups
     * @return the configuration, or null when no field uses the column
     */
    FIELD getFlexFieldCfgByTableFieldNum(String tableFieldNum, int flexGrpCode);

    /**
     * Looks up in group 0, the default usage type of a flex field.
     */
    default FIELD getFlexFieldCfgByTableFieldNum(String tableFieldNum) {
        // Callers with a single usage group can use this overload; implementations only need the
        // two-argument method.
        return getFlexFieldCfgByTableFieldNum(tableFieldNum, 0);
    }

    /**
     * 动态字段总数
     */
    int totalFieldCnt();

    /**
     * 动态字段结构编码
     */
    String getFlexStructNumber();
}
