/*
 * Declares how SQL builders register columns in three groups, tag each with a usage type, and let
 * callers walk the registered columns. The default methods are built on accessColumnInfos:
 * getColumnByUsageType filters by usage type and keeps the callback's stop signal, and
 * getColumnNameByUsageType collects the names or aliases of matching columns.
 */
package kd.fi.v2.fah.sqlbuilder;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * <b> 添加sql字段实现的接口，主要是针对批量sql add_param语句价值表字段  </b>
 */
public interface IAddSqlColumn {
    /**
     * index addresses per-group counter arrays sized by values().length, and
     * AbstractBaseSqlBuilder lays out parameter groups in ascending index. The values must
     * therefore stay 0..n-1 in this order.
     */
    enum ColumnGrpType {
        /**
         * 常量字段，业务中常用于定长字段：或者直接常量添加，公司id，账簿……
         */
        ConstantValueColumn(0),
        /**
         * 定长字段，区别于动态字段：编号方式，方案方式，影像里面的公式…
         */
        FixPosColumn(1),
        /**
         * 动态字段
         */
        FlexColumn(2),
        ;
        int index;

        ColumnGrpType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * <b> 字段用途类型 </b>
     */
    enum ColumnUsageType {
        /**
         * 主键
         */
        PK_Column,
        /**
         * 关联主键
         */
        FK_Column,
        /**
         * 排序字段
         */
        Sequence,
        /**
         * 动态字段
         */
        FlexDataType,
        /**
         * 多值字段
         */
        Multi_Value,
        /**
         * 普通字段
         */
        NormalData,
        ;
    }

    String getTableName();

    /**
     * 常量列
     */
    int addConstantValueColumn(String columnNumber, Object columnParam);

    /**
     * 定长列
     */
    int addFixPosColumn(String columnNumber, Object... columnParams);

    /**
     * 动态列
     */
    int addFlexColumn(String columnNumber, Object... columnParams);


    /**
     * 主键列
     */
    int addPKColumn(String columnNumber, Object... columnParams);

    /**
     * 排序列
     */
    int addSequenceColumn(String columnNumber, Object... columnParams);

    /**
     * In AbstractBaseSqlBuilder, the columns of the listed groups are removed, all columns are
     * removed when none are listed, and the kept columns are renumbered.
     */
    void cleanColumns(ColumnGrpType... columnGrpTypes);

    /**
     * 枚举一个sql构建器对象已经添加了的字段，对每个字段执行一个回调函数
     *
     * @param consumerFunc 字段访问回调函数。函数参数请参照{@link SQLColumnInfo}
     *                     当函数返回值TRUE时，继续枚举并通过函数回调的方式访问下一个字段；
     *                     当函数返回值FALSE时，终止枚举，不再继续访问后续字段
     */
    void accessColumnInfos(Function<SQLColumnInfo, Boolean> consumerFunc);


    default void getColumnByUsageType(ColumnUsageType columnUsageType, Function<SQLColumnInfo, Boolean> consumerFunc) {
        // A non-matching column returns true so enumeration goes on; only the callback's false on
        // a matching column stops it.
        accessColumnInfos(col -> {
            if (col.getColumnUsageType() == columnUsageType) {
                return consumerFunc.apply(col);
            }
            return true;
        });
    }


    default Collection<String> getColumnNameByUsageType(ColumnUsageType columnUsageType, boolean useAliasName) {
        List<String> result = new LinkedList<>();
        getColumnByUsageType(columnUsageType, col -> {
            // An alias can be null for columns built without one, so the result may hold nulls
            // when useAliasName is true.
            result.add(useAliasName ? col.getAlias() : col.getName());
            return true;
        });
        return result;
    }
}
