/*
 * Loads one value set's entries from an Excel workbook in two stages. createBuilder turns the
 * header's field codes into the column layout of an insert builder for the temporary table: known
 * entry properties become fixed columns and every other code becomes a flex column.
 * processExcelData fills one parameter row per sheet row that has data, and saveData inserts those
 * rows tagged with the batch id. finalDataProcess then validates the batch in the temporary table,
 * checks codes in value-set-typed fields against existing values, and copies the rows to the
 * formal table, logging the first failing check or success.
 */
package kd.fi.v2.fah.models.context;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.FahMappingConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FahDataValsetEntryPropEnum;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.dao.FlexMapValTempDao;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.flex.IFlexFieldMeta;
import kd.fi.v2.fah.sqlbuilder.BaseSqlBuilderFactory;
import kd.fi.v2.fah.sqlbuilder.IInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.FlexTableInsertSqlBuilder;
import kd.fi.v2.fah.util.FahUploadDataValUtil;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 单值集导入的处理类
 */
public class SingleValueSetMappingExcelProcContext extends BaseFlexTabExcelProcessContext<Long, FlexFieldGrpCfg, FlexTableInsertSqlBuilder, Object> {

    public SingleValueSetMappingExcelProcContext(String entityId, Workbook wb, Long batchId, int excelHeaderRowCnt) {
        super(entityId, wb, batchId, excelHeaderRowCnt);
    }

    public SingleValueSetMappingExcelProcContext(String entityId, Workbook wb, Long batchId) {
        super(entityId, wb, batchId);
    }

    /**
     * Loads the flex field configuration for the structure id on the first call and returns the
     * same instance on later calls.
     */
    protected FlexFieldGrpCfg getFlexFieldGrpCfg(Long flexStrucId, String entityId) {
        if (null == fieldGrpCfg) {
            fieldGrpCfg = BaseFlexFieldDao.loadFlexFieldGrpCfg(new QFilter("id", "=", flexStrucId), entityId);
        }
        return fieldGrpCfg;
    }

    @Override
    protected IInsertSqlBuilder createBuilder(int sheetIdx) {
        // Built on the first call and reused afterwards, so the column layout always comes from
        // the first sheet's header.
        if (null == _sqlBuilder) {
            // 实例化单据配置
            FlexTableInsertSqlBuilder sqlBuilder = BaseSqlBuilderFactory.createFlexTableInsertSqlBuilder(getTableName(), valSetNumber, entityId);
            // Sequence numbering is turned off for the temporary table.
            sqlBuilder.setNeedAutoUpdateSeqNo(false);
            sqlBuilder.setNeedGetLastMaxSeqNo(false);
            // 动态字段设置
            sqlBuilder.setFlexFieldLookup(getFlexFieldGrpCfg(flexStrucId, this.entityId));

            // Each temporary row carries these constants; fbatchid is the column saveFormalData
            // filters on.
            sqlBuilder.addConstantValueColumn("fbatchid", getBatchId());
            sqlBuilder.addConstantValueColumn("fsrctype", entityId);
            sqlBuilder.addConstantValueColumn("fvaltypeid", flexTypeId);
            // 默认没有多值
            sqlBuilder.addConstantValueColumn("fHasMulValue", 0);

            // Column order sets parameter order: fexcelrownum takes parameter 0 and header field i
            // takes parameter i+1. colIdx is the index in entryNumberFields, the same index
            // processExcelData uses for cells, so datePos keys line up with sheet columns.
            int colIdx = 0;
            // 创建主键列
            sqlBuilder.addPKColumn("fid");
            // excel行号列；动态列在最后添加
            sqlBuilder.addFixPosColumn("fexcelrownum");

            // Flex codes in header order; saveFormalData relies on this order for both its column
            // list and its values.
            flexFields = new LinkedList<>();
            // 添加动态分录列
            for (String number : entryNumberFields) {
                FahDataValsetEntryPropEnum enumNumber;
                // Codes matching an entry property map to fixed columns; any other code is treated
                // as a flex field.
                if ((enumNumber = FahDataValsetEntryPropEnum.getEnumByNumber(number)) != null) {
                    switch (enumNumber) {
                        case SEGMENT:
                        case SEGMENTNAME:
                        case DESCRIPTION:
                            sqlBuilder.addFixPosColumn(enumNumber.getField());
                            break;
                        // Date columns also record their header index and code, so a blank cell
                        // can later get a default date.
                        case EFFICACYDATE:
                        case EFFECTDATE:
                            sqlBuilder.addFixPosColumn(enumNumber.getField());
                            //将日期所在的下标存到Map中，后面做数据处理使用
                            datePos.put(colIdx, number);
                            break;
                        // Any matching enum constant other than the five above stops builder
                        // creation.
                        default:
                            throw new IllegalArgumentException("Unknown FahDataValsetEntryPropEnum！");
                    }
                } else {
                    sqlBuilder.addFlexColumn(number); //FlexSqlBuilder内缓存了动态字段的相关信息，由内部进行动态编号设置和动态值的设置
                    flexFields.add(number);
                }
                colIdx++;
            }
            _sqlBuilder = sqlBuilder;
        }
        return _sqlBuilder;
    }

    /**
     * excel数据处理
     *
     * @param sheetIdx Sheet索引
     */
    @Override
    protected void processExcelData(int sheetIdx) {
        // Only sheet indexes 0 and 1 are processed; later sheets are skipped here and in saveData.
        if (sheetIdx > 1) {
            return;
        }
        // Caps the fields read per row at the builder's writable column count, which includes the
        // row number slot.
        final int writeableColCnt = _sqlBuilder.getWriteableColumnCnt();

        //SQL参数缓冲
        ISqlParamBuffer sqlParamBuf = _sqlBuilder.getSqlParamBuffer();

        final int length = entryNumberFields.length;
        // The formatter returns displayed text, and with cached values a formula cell yields its
        // last computed result instead of the formula.
        final DataFormatter cellFormatter = new DataFormatter();
        cellFormatter.setUseCachedValuesForFormulaCells(true);
        //逐行保存数据，表头之后即为数据行
        while (this.currentExcelRowIterator.hasNext()) {
            // Set when any field in the row holds a value, so rows without data are not kept.
            boolean moveToNext = false;
            Row excelRowBuf = this.currentExcelRowIterator.next();
            //逐列处理
            int colIdx = 0;
            //保存当前excel行号
            sqlParamBuf.set(colIdx++, this.currentExcelRowIterator.getCurrentSheetRow());
            // Advances with i, so it is the sheet column index looked up in datePos.
            int cellIdx = 0;
            for (int i = 0; i < length && colIdx < writeableColCnt; i++, colIdx++) {
                Cell cell = excelRowBuf.getCell(i);

                // Missing cells become a single space; other cells are read as their displayed
                // text. Non-blank values mark the row as having data.
                String cellValue = null == cell ? " " : cellFormatter.formatCellValue(cell);
                // Date column: blank text gets the default effect or expire date, chosen by
                // whether the code is effectdate. Otherwise the cell's own date is used, and when
                // the cell is not a date its text is converted.
                if (this.datePos.containsKey(cellIdx)) {
                    if (StringUtils.isEmpty(cellValue)) {
                        //生效日期或者失效日期可以为空，如果日期为空，则填充默认的生效日期/失效日期
                        Date date = this.datePos.get(cellIdx).equals("effectdate") ?
                                FahMappingConstant.effectDate : FahMappingConstant.expireDate;
                        sqlParamBuf.set(colIdx, date);
                    } else {
                        //填写了日期的情况
                        moveToNext = true;
                        Date cellDate = getCellDate(cell);
                        sqlParamBuf.set(colIdx, null != cellDate ? cellDate : ObjectConverterFactory.getDate(cellValue));
                    }
                } else {
                    // Blank text is stored as a single space and does not count as data.
                    if (StringUtils.isEmpty(cellValue)) {
                        //空值填入空格
                        cellValue = " ";
                    } else {
                        moveToNext = true;
                    }
                    sqlParamBuf.set(colIdx, cellValue);  // 字符串设置
                }
                cellIdx++;
            }
            // A row without data does not advance the buffer; its change flag is cleared, so the
            // next sheet row overwrites the same parameter row.
            if (moveToNext) {
                sqlParamBuf.moveToNextParamRow();
            } else {
                //如果是空行的话，需要清除数据标识，不能移动到下一行
                sqlParamBuf.clearDataChangeFlag();
            }
        }
        //完成参数赋值
        _sqlBuilder.completeAndPack();

    }

    /**
     * 保存数据
     *
     * @param sheetIdx Sheet索引
     * @return true
     */
    @Override
    protected boolean saveData(int sheetIdx) {
        // Same sheet index limit as processExcelData.
        if (sheetIdx > 1) {
            return true;
        }

        // No filter is passed for the temporary insert; the formal insert later passes one on the
        // value set type id.
        BaseFlexFieldDao.doFlexValueSetInsert(_sqlBuilder, null);

        return true;
    }

    @Override
    protected boolean finalDataProcess() {
        // The formal table builder is created fresh here; saveFormalData defines its columns.
        FlexTableInsertSqlBuilder insertBuilder = BaseSqlBuilderFactory.createFlexTableInsertSqlBuilder("t_fah_flex_valueset", valSetNumber, entityId);
        this.saveFormalData(insertBuilder);
        return true;
    }

    /**
     * 将临时表数据保存到正式表中
     *
     * @param insertBuilder 正式表的插入Builder
     */
    private void saveFormalData(FlexTableInsertSqlBuilder insertBuilder) {
        // Each check below queries the temporary table for this batch. The first that returns
        // messages saves a FAILED log and returns without throwing, so the later checks and the
        // insert do not run.
        List<String> errorInfos = new LinkedList<>();
        //编码与名称是否合规
        errorInfos = FlexMapValTempDao.queryNumberAndName(batchId);
        if (!errorInfos.isEmpty()) {
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return;
        }
        //值集重复
        errorInfos = FlexMapValTempDao.queryDupValSetsTemp(batchId);
        if (!errorInfos.isEmpty()) {
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return;
        }
        //日期合规
        errorInfos = FlexMapValTempDao.queryDateEffectTemp(batchId);
        if (!errorInfos.isEmpty()) {
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return;
        }
        //值编码重复
        List<Object[]> result = FlexMapValTempDao.queryDaplicateValset(this.batchId);
        // Each result row gives a row number and a duplicated value number, formatted into one
        // message per duplicate.
        if (!result.isEmpty()) {
            for (Object[] objects : result) {
                errorInfos.add(String.format(ResManager.loadKDString("第%1$s行，值编码%2$s重复，请检查", "SingleValueSetMappingExcelProcContext_0", "fi-ai-business", new Object[0]),
                        objects[0], objects[1]));

            }
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return;
        }

        //值集类型字段引用的值编码不存在（或者被禁用/不在生效时间内）时需要提示报错
        Map<String, IFlexFieldMeta> flexMap = new HashMap<>(); //保存那些值集类型的字段
        // Formal rows get sequence numbers plus a constant type id and enabled flag. The fixed
        // columns added next must match the order the copy loop sets values: number, name,
        // description, effect date, expire date, then flex fields.
        insertBuilder.setNeedAutoUpdateSeqNo(true);
        insertBuilder.addConstantValueColumn("fvaluesettypeid", flexTypeId);
        insertBuilder.addConstantValueColumn("fenable", '1');
        insertBuilder.addPKColumn("fid");
        insertBuilder.addSequenceColumn("fseq");
        insertBuilder.addFixPosColumn("fnumber");
        insertBuilder.addFixPosColumn("fname");
        insertBuilder.addFixPosColumn("fdescription");
        insertBuilder.addFixPosColumn("feffectdate");
        insertBuilder.addFixPosColumn("fexpiredate");

        // Each flex code is mapped to its database column through the temporary builder's field
        // configuration, and fields of value set type are kept for the reference check.
        for (String field : this.flexFields) {
            IFlexFieldMeta tableField = _sqlBuilder.getFlexFieldLookup().getFlexFieldCfgByFlexFieldNum(field);
            insertBuilder.addFixPosColumn(tableField.getDbFieldNum());
            if (DataValueTypeEnum.FahValueSet == tableField.getDataType()) {
                flexMap.put(field, tableField);
            }
        }

        //临时表中的列
        final Collection<String> sqlColumnNames = _sqlBuilder.getSqlColumnNames();
        // Select list is the temporary builder's column names, deduplicated in insertion order.
        final Set<String> colNames = new LinkedHashSet<>(sqlColumnNames.size());
        colNames.addAll(sqlColumnNames);
        String collectionToString = StringUtils.collectionToString(colNames);
        //构建查询语句，查询当前批次数据
        String sql = "select " + collectionToString + " from " + this._sqlBuilder.getSqlTableName() + " where fbatchid = ?";
        SqlBuilder sb = new SqlBuilder();
        // The batch id is bound as the only parameter; the same statement runs twice, once for the
        // reference check and once for the copy.
        sb.append(sql, this.batchId); //只是查询当前批次数据，其他数据不查询
        Map<IFlexFieldMeta, Set<String>> valueMap = new LinkedHashMap<>();
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            // Gathers the distinct non-empty codes of each value-set-typed field across all rows
            // of the batch.
            for (kd.bos.algo.Row row : queryDataSet) {
                for (IFlexFieldMeta iFlexFieldMeta : flexMap.values()) {
                    if (DataValueTypeEnum.FahValueSet == iFlexFieldMeta.getDataType()) {
                        String value = row.getString(iFlexFieldMeta.getDbFieldNum());
                        if (StringUtils.isNotEmpty(value)) {
                            Set<String> set = valueMap.computeIfAbsent(iFlexFieldMeta, k -> new HashSet<>());
                            set.add(value);
                        }
                    }
                }
            }
        }
        //数据按照值集类型进行查询
        Map<IFlexFieldMeta, Set<String>> notFindNumberMap = FahImportLogDao.findNotValueSet(valueMap);
        // Each code not found yields one message naming the referenced entity and the code.
        if (!notFindNumberMap.isEmpty()) {
            for (Map.Entry<IFlexFieldMeta, Set<String>> entry : notFindNumberMap.entrySet()) {
                String refEntity = entry.getKey().getRefEntity();
                for (String code : entry.getValue()) {
                    errorInfos.add(String.format(ResManager.loadKDString("值集扩展字段中，%1$s值集不存在（或者被禁用/不在生效时间内）值编码为%2$s的值，请检查", "SingleValueSetMappingExcelProcContext_1", "fi-ai-business", new Object[0]), refEntity, code));
                }
            }
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return;
        }
        //动态更新分录装入正式表中
        ISqlParamBuffer sqlParamBuf = insertBuilder.getSqlParamBuffer();
        //只是查询当前批次数据，其他数据不查询
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            // Values are set in the same order the fixed columns were added above; each flex value
            // is read by its trimmed database column name.
            for (kd.bos.algo.Row row : queryDataSet) {
                int prop = 0;
                sqlParamBuf.set(prop++, row.getString("fnumber"));
                sqlParamBuf.set(prop++, row.getString("fname"));
                sqlParamBuf.set(prop++, row.getString("fdescription"));
                sqlParamBuf.set(prop++, row.getDate("feffectdate"));
                sqlParamBuf.set(prop++, row.getDate("fexpiredate"));
                for (String field : this.flexFields) {
                    IFlexFieldMeta tableField = _sqlBuilder.getFlexFieldLookup().getFlexFieldCfgByFlexFieldNum(field);
                    String dbFieldNum = tableField.getDbFieldNum().trim();
                    sqlParamBuf.set(prop++, row.getString(dbFieldNum));
                }
                sqlParamBuf.moveToNextParamRow();
            }
        }
        insertBuilder.completeAndPack();

        //将数据进行插入
        QFilter filter = new QFilter("fvaluesettypeid", "=", this.flexTypeId);
        // Inserts the packed rows with a filter on this value set type id, and success is logged
        // only after this step.
        BaseFlexFieldDao.doFlexValueSetInsert(insertBuilder, filter);
        //保存成功
        this.saveFahImportLog(ImportLogStatusEnum.SUCCEED.getCode(), null, null);
    }
}
