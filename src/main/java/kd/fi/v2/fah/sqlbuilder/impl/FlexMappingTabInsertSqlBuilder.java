package kd.fi.v2.fah.sqlbuilder.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.sqlbuilder.SQLColumnInfo;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <b> 映射值表插入语句生成器 </b>
 * <p>
 * Re-targets the rows buffered in a flex table builder into the value mapping layout: every
 * buffered row, which holds the input and the output values of one mapping side by side, becomes
 * one row per {@link MappingValueType}. Each row keeps the constant and fixed columns, carries the
 * flex values of its own side only, and stores its side in the fmapvaluetype column. Flex fields
 * that the mapping structure does not know keep their value in every row.
 * </p>
 * <p>
 * The rows are taken from the source builder when this builder is created and are written to the
 * source builder's table; primary keys come from the id generator, called with that table name.
 * </p>
 */
public class FlexMappingTabInsertSqlBuilder extends BaseInsertSqlBuilder<Long> {

    /**
     * 映射值类型列
     */
    public static final String Map_Value_Type_Column = "fmapvaluetype";

    /**
     * 源SQL构建器
     */
    protected final transient FlexTableInsertSqlBuilder srcTempBuilder;

    /**
     * 映射结构
     */
    protected final transient MappingStructureMeta mappingStructureMeta;

    /**
     * Side of each flex column, in flex column order; null for a field the structure does not know.
     */
    protected MappingValueType[] flexColumnValueTypes;

    /**
     * @param srcTempBuilder        builder holding the rows to re-target
     * @param mappingStructureMeta  mapping structure that tells input fields from output fields
     * @param idGeneratorFunction   (table name, count) returns count new primary keys
     */
    public FlexMappingTabInsertSqlBuilder(FlexTableInsertSqlBuilder srcTempBuilder, MappingStructureMeta mappingStructureMeta,
                                          BiFunction<String, Integer, Object[]> idGeneratorFunction) {
        // The rows are written to the source builder's table under its batch id.
        super(srcTempBuilder.getBatchId(), srcTempBuilder.getSqlTableName());
        this.srcTempBuilder = srcTempBuilder;
        this.mappingStructureMeta = mappingStructureMeta;
        // Each call to the generator carries the source table name, so the keys are drawn for the
        // table the rows go to.
        if (idGeneratorFunction != null) {
            final String srcTableName = srcTempBuilder.getSqlTableName();
            this.idGeneratorFunction = cnt -> idGeneratorFunction.apply(srcTableName, cnt);
        }
        // Sequence handling follows the source: the auto-update flag and the start number are
        // copied, not looked up again.
        this.needGetLastMaxSeqNo = false;
        this.needAutoUpdateSeqNo = srcTempBuilder.isNeedAutoUpdateSeqNo();
        this.startSeqNo = srcTempBuilder.getStartSeqNo();
        // buildColumns must run first, because buildRows reads flexColumnValueTypes and the column
        // offsets it sets up.
        buildColumns();
        buildRows();
    }

    /**
     * Copies the source columns in their add order, with flex columns under their physical column
     * names, and adds the value type column as the last fixed column.
     */
    protected void buildColumns() {
        // One entry per flex column, added together with addFlexColumn, so entry i describes flex
        // column i.
        List<MappingValueType> flexTypes = new ArrayList<>();
        for (SQLColumnInfo col : srcTempBuilder.getAddColumns()) {
            String columnName = col.getName();
            switch (col.getColumnGrpType()) {
                case ConstantValueColumn:
                    switch (col.getColumnUsageType()) {
                        case PK_Column:
                            addPKColumn(columnName);
                            break;
                        case Sequence:
                            addSequenceColumn(columnName);
                            break;
                        default:
                            addConstantValueColumn(columnName, col.getColumnValue());
                    }
                    break;
                case FixPosColumn:
                    addFixPosColumn(columnName);
                    break;
                case FlexColumn:
                    MappingValueType valueType = null;
                    FlexFieldCfg fieldCfg = null;
                    if (mappingStructureMeta != null) {
                        // The input side is checked first. A field known to both sides is treated
                        // as input, and the output group is only asked when the input side does
                        // not know the field.
                        if ((fieldCfg = mappingStructureMeta.getFlexFieldCfgByFlexFieldNum(columnName)) != null) {
                            valueType = MappingValueType.INPUT;
                        } else {
                            FlexFieldGrpCfg outputMeta = mappingStructureMeta.getOutputParamMeta();
                            if (outputMeta != null && (fieldCfg = outputMeta.getFlexFieldCfgByFlexFieldNum(columnName)) != null) {
                                valueType = MappingValueType.OUTPUT;
                            }
                        }
                    }
                    // A configured physical name is trimmed. Without one, the source builder's own
                    // conversion decides the column name.
                    String dbColumnName = fieldCfg != null && StringUtils.isNotEmpty(fieldCfg.getDbFieldNum())
                            ? fieldCfg.getDbFieldNum().trim()
                            : srcTempBuilder.getConvertedColumnName(ColumnGrpType.FlexColumn, columnName);
                    addFlexColumn(dbColumnName);
                    flexTypes.add(valueType);
                    break;
                // Columns of any other group are not copied.
                default:
                    break;
            }
        }
        // This must stay after the loop and stay the last fixed column, because buildRows writes
        // the value type at the position right before the flex group.
        addFixPosColumn(Map_Value_Type_Column);
        this.flexColumnValueTypes = flexTypes.toArray(new MappingValueType[0]);
    }

    protected void buildRows() {
        // Everything before the source flex group is copied by position. This needs the constant
        // and fixed columns here in the same order as in the source.
        final int srcFlexOffset = srcTempBuilder.getColumnGrpAccessOffset(ColumnGrpType.FlexColumn);
        // The value type column is the last fixed column, so it sits right before the flex columns.
        final int flexOffset = getColumnGrpAccessOffset(ColumnGrpType.FlexColumn);
        final int valueTypePos = flexOffset - 1;
        final int flexCnt = flexColumnValueTypes.length;

        // A negative batch size returns all buffered rows in one batch.
        Iterator<Collection<Object[]>> srcBatches = srcTempBuilder.getSqlParams(-1);
        while (srcBatches.hasNext()) {
            Collection<Object[]> srcRows = srcBatches.next();
            if (srcRows == null) {
                continue;
            }
            for (Object[] srcRow : srcRows) {
                if (srcRow == null) {
                    continue;
                }
                // Each buffered row gives as many rows as MappingValueType has values.
                for (MappingValueType valueType : MappingValueType.values()) {
                    // Each row is a new array, so the flex columns that are not copied stay null.
                    Object[] row = new Object[this._totalColumnCnt];
                    // Primary key and sequence values are copied from the source row as they are.
                    System.arraycopy(srcRow, 0, row, 0, srcFlexOffset);
                    row[valueTypePos] = valueType.getValue();
                    for (int i = 0; i < flexCnt; i++) {
                        MappingValueType columnType = flexColumnValueTypes[i];
                        // A flex column of the other side stays null. A field of unknown side
                        // keeps its value in every row.
                        if (columnType == null || columnType == valueType) {
                            row[flexOffset + i] = srcRow[srcFlexOffset + i];
                        }
                    }
                    this.sqlParams.add(row);
                }
            }
        }
    }
}
