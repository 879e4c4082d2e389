package kd.fi.v2.fah.sqlbuilder.impl;

import java.util.function.Function;

import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <b> 动态字段表插入语句生成器 </b>
 * <p>
 * Insert builder of the flex value tables (t_fah_flex_valueset, t_fah_flex_mapval,
 * t_fah_flex_val_tmp). Flex columns are added by the number of their flex field; the statement
 * writes the physical column the flex configuration assigns to that field, e.g. ftxtattr3.
 * </p>
 */
public class FlexTableInsertSqlBuilder extends BaseInsertSqlBuilder<Long> {

    /**
     * 值集/映射类型编码
     */
    protected String flexTypeNumber;

    /**
     * 值集/映射类型的单据标识
     */
    protected String flexType;

    /**
     * 动态字段配置
     */
    protected transient FlexFieldGrpCfg flexFieldLookup;

    /**
     * @param batchId             批次号, may be null
     * @param tableName           表名
     * @param flexTypeNumber      值集/映射类型编码
     * @param flexType            值集/映射类型的单据标识
     * @param idGeneratorFunction returns the given number of new primary keys
     */
    public FlexTableInsertSqlBuilder(Long batchId, String tableName, String flexTypeNumber, String flexType,
                                     Function<Integer, Object[]> idGeneratorFunction) {
        // batchId may be null.
        super(batchId, tableName, idGeneratorFunction);
        this.flexTypeNumber = flexTypeNumber;
        this.flexType = flexType;
    }

    @Override
    public String toString() {
        // Only the number of the flex configuration is printed, not its fields.
        return "FlexTableInsertSqlBuilder{" +
                "flexTypeNumber='" + flexTypeNumber + '\'' +
                ", flexType='" + flexType + '\'' +
                ", flexStruct=" + (flexFieldLookup != null ? flexFieldLookup.getNumber() : null) +
                ", " + super.toString() +
                '}';
    }

    /**
     * A flex column is written under the physical column of its flex field. A field missing from
     * the configuration, or a builder without configuration, keeps the added name.
     */
    @Override
    protected String getConvertedColumnName(ColumnGrpType columnGrpType, String columnInfo) {
        // The lookup is read on every call, so the configuration in place when names are converted
        // decides the physical columns.
        if (columnGrpType == ColumnGrpType.FlexColumn && flexFieldLookup != null) {
            FlexFieldCfg fieldCfg = flexFieldLookup.getFlexFieldCfgByFlexFieldNum(columnInfo);
            // An empty physical name in the configuration falls back to the added name, as a
            // missing field does.
            if (fieldCfg != null && StringUtils.isNotEmpty(fieldCfg.getDbFieldNum())) {
                // The stored column name may carry padding.
                return fieldCfg.getDbFieldNum().trim();
            }
        }
        return super.getConvertedColumnName(columnGrpType, columnInfo);
    }

    public FlexFieldGrpCfg getFlexFieldLookup() {
        return flexFieldLookup;
    }

    /**
     * Set this before the statement is built or the rows are re-targeted; otherwise flex columns
     * keep their added names.
     */
    public void setFlexFieldLookup(FlexFieldGrpCfg flexFieldLookup) {
        this.flexFieldLookup = flexFieldLookup;
    }
}
