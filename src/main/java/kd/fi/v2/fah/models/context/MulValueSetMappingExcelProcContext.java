/*
 * Imports a value-mapping workbook for one batch. The first sheet holds one mapping per row, and
 * the other sheets hold multi-value entries laid out down their columns. Rows of the first sheet
 * go through a flex-table insert builder that saveData writes to a temp table. Column entries go
 * to t_fah_flex_mapval_en_tmp, keyed by Excel row number and field seq. finalDataProcess checks
 * orgs, dates, referenced codes, value-set codes and drop-down names against those temp rows. Only
 * when every check passes does it convert codes to ids per org and insert the final rows into
 * t_fah_flex_mapval inside one transaction. createBuilder must run before processExcelData and
 * saveData, and sheet 0 must be read before finalDataProcess, which needs orgNumberSet and
 * flexFields.
 */
package kd.fi.v2.fah.models.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FahMappingConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FahValMapEntryPropEnum;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.converters.basedata.IDConverterHelper;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.dao.FlexMapValTempDao;
import kd.fi.v2.fah.dao.flex.MappingFlexFieldSearchDao;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.flex.IFlexFieldMeta;
import kd.fi.v2.fah.models.mapping.MappingDataValueSetCollection;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.models.valueset.IBaseSimpleValueSet;
import kd.fi.v2.fah.models.valueset.base.CombItemGrpValueSetWrapperIterator;
import kd.fi.v2.fah.models.valueset.base.DateRangeDataValueSet;
import kd.fi.v2.fah.sqlbuilder.BaseSqlBuilderFactory;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;
import kd.fi.v2.fah.sqlbuilder.IInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.FlexMappingTabInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.FlexTableInsertSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.MulValueInsertSqlBuilder;
import kd.fi.v2.fah.util.ValueSetAndMappingutil;
import kd.fi.v2.fah.util.ValueSetDuplicateCheckUtil;
import kd.fi.v2.fah.utils.FastHashHelper;
import kd.fi.v2.fah.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Works on state inherited from the base class: _sqlBuilder, fieldGrpCfg, datePos, flexFields,
 * entryNumberFields, flexTypeId, batchId and the row iterator. createBuilder fills datePos and
 * flexFields, and every later hook relies on them, so the builder has to exist before any sheet is
 * read or checked.
 */
public class MulValueSetMappingExcelProcContext extends BaseFlexTabExcelProcessContext<Long, FlexFieldGrpCfg, FlexTableInsertSqlBuilder, Object> {
    
    /**
     * Holds the owner-org codes taken from non-empty owner-org cells of the first sheet. Because
     * it is a set, a repeated code is kept once, which lets checkOrgLegal compare its size with
     * the number of orgs it finds. It stays empty until processExcelData has read sheet 0.
     */
    private Set<String> orgNumberSet = new HashSet<>();
    
    /**
     *
     * 功能描述: 构造（指定表头行数）
     * @param  entityId
     * @param  wb
     * @param  batchId
     * @param  excelHeaderRowCnt
     */

    public MulValueSetMappingExcelProcContext(String entityId, Workbook wb, Long batchId, int excelHeaderRowCnt) {
        super(entityId, wb, batchId, excelHeaderRowCnt);
        
    }
    
    /**
     *
     * 功能描述: 有参构造
     * @param  entityId
     * @param  wb
     * @param  batchId
     */

    public MulValueSetMappingExcelProcContext(String entityId, Workbook wb, Long batchId) {
        super(entityId, wb, batchId);
    }
    
    /**
     *
     * 功能描述: 获取弹性字段组配置
     * @param  flexStrucId
     * @param  entityId
     */

    protected FlexFieldGrpCfg getFlexFieldGrpCfg(Long flexStrucId, String entityId) {
        // The config is loaded once and cached in the inherited fieldGrpCfg field. Later calls
        // return that cached config even if they pass another structure id or entity, so every
        // caller in this class works with the same field configuration.
        if (fieldGrpCfg == null) {
            fieldGrpCfg = BaseFlexFieldDao.loadFlexFieldGrpCfg(new QFilter("id", "=", flexStrucId) , entityId);
        }
        return fieldGrpCfg;
    }
    
    /**
     *
     * 功能描述: 定义excel sql builder
     * @param  sheetIdx
     */

    @Override
    protected IInsertSqlBuilder createBuilder(int sheetIdx) {
        // The builder is made only on the first call. Later calls, for any sheet, get the same
        // builder, so the column layout set up here is shared by all sheets and by the later
        // checks and saves.
        if (_sqlBuilder == null) {
            FlexTableInsertSqlBuilder sqlBuilder = BaseSqlBuilderFactory.createFlexTableInsertSqlBuilder(getTableName(), valSetNumber, entityId);
            // These constant columns tie each temp row to this batch, source entity and mapping
            // type, and set the single-value flag and the org type. None of them is read from
            // Excel.
            sqlBuilder.setNeedAutoUpdateSeqNo(false);
            sqlBuilder.setFlexFieldLookup(getFlexFieldGrpCfg(flexStrucId, entityId));
            sqlBuilder.addConstantValueColumn("fbatchid", batchId);
            sqlBuilder.addConstantValueColumn("fsrctype", entityId);
            sqlBuilder.addConstantValueColumn("fvaltypeid", flexTypeId);
            sqlBuilder.addConstantValueColumn("fHasMulValue", 0);
            sqlBuilder.addConstantValueColumn("forgtype", "10");
            int colIdx = 0;
            // Column order matters here. fid is the primary key, and fexcelrownum takes buffer
            // position 0 in processExcelData. After it comes one column per entry field, in
            // entryNumberFields order.
            sqlBuilder.addPKColumn("fid");
            sqlBuilder.addFixPosColumn("fexcelrownum");
            flexFields = new LinkedList<String>();
            String enumNumber;
            // Each entry field becomes either a fixed column or a flex column. A field that
            // FahValMapEntryPropEnum maps must map to the effect date, expire date or owner org
            // column; any other mapping stops the import with IllegalArgumentException. For those
            // fields, datePos stores the field's own number under its Excel column index, so
            // processExcelData can handle those cells apart. Fields without a mapping become flex
            // columns and are listed in flexFields, whose order later decides how finalDataProcess
            // groups them.
            for(String number : entryNumberFields) {
                if ((enumNumber = FahValMapEntryPropEnum.getEnumByNumber(number)) != null) {
                    switch (enumNumber) {
                        case "feffectdate":
                        case "fexpiredate":
                        case "fownorgid":
                            sqlBuilder.addFixPosColumn(enumNumber);datePos.put(colIdx, number);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown FahValMapEntryPropEnum！");
                    }
                }else {
                    sqlBuilder.addFlexColumn(number);
                    flexFields.add(number);
                }
                // colIdx counts every entry field, fixed or flex, so it equals the Excel column
                // the field is read from. For example, fields [acct, effectdate, ownorg] give
                // datePos {1: effectdate, 2: ownorg}.
                colIdx++;
            }
            _sqlBuilder = sqlBuilder;
        }
        return _sqlBuilder;
    }
    
    /**
     *  功能描述: 处理excel sql builder → 数据
     * @param  sheetIdx
     */
    @Override
    protected void processExcelData(int sheetIdx) {
        /*读取excel下的 sheet*/
        if (sheetIdx > 0) {
            //解析多值多行
            readExcelDataOfMultiValue(wb, batchId);
            // Sheets after the first skip the single-row builder. Their data goes through
            // readExcelDataOfMultiValue, and because the method returns here, completeAndPack does
            // not run for them.
            return;
        }
        /*解析单值多行*/
        FlexTableInsertSqlBuilder sqlBuilder = _sqlBuilder;
        // _sqlBuilder is used without a null check, so createBuilder must already have run for
        // sheet 0. writeableColCnt caps how many buffer positions a row may fill. Position 0 is
        // the row number, so entry field i goes to position i + 1.
        int writeableColCnt = sqlBuilder.getWriteableColumnCnt(); 

        ISqlParamBuffer sqlParamBuf = sqlBuilder.getSqlParamBuffer();
        // Formula cells show their cached results instead of being evaluated, so the text is what
        // the sheet last displayed.
        final DataFormatter cellFormatter = new DataFormatter();
        cellFormatter.setUseCachedValuesForFormulaCells(true);
        while (currentExcelRowIterator.hasNext()) {
            // needMoveNext turns true only when some cell of the row is non-empty. A row in which
            // every cell tests empty is dropped at the end instead of being kept as a buffer row.
            boolean needMoveNext = false;
            Row excelRowBuf = currentExcelRowIterator.next();
            int colIdx = 0;
            // Position 0 is fexcelrownum, filled with the current sheet row number. The
            // multi-value sheets name a row by this number in their first cell, and error messages
            // report it.
            sqlParamBuf.set(colIdx++, currentExcelRowIterator.getCurrentSheetRow());
            int cellIdx = 0;
            for (int i = 0, length = entryNumberFields.length; i < length && colIdx < writeableColCnt; i++, colIdx++) {
                Cell cell = excelRowBuf.getCell(i);
                // A missing cell is treated as a single space, and the branches below then test it
                // for emptiness like any other text.
                String cellValue = null == cell ? " " : cellFormatter.formatCellValue(cell); 
                // cellIdx moves in step with i, so it is the Excel column index that createBuilder
                // used as the key when it filled datePos.
                if (datePos.containsKey(cellIdx)) {
                    switch (datePos.get(cellIdx)) {
                        case "effectdate":
                            // An empty effect date takes the default from FahMappingConstant.
                            // Otherwise a real date cell is used as it is, and text is parsed with
                            // ObjectConverterFactory.getDate. Only a non-empty date counts as row
                            // data.
                            if (StringUtils.isEmpty(cellValue)) {
                                sqlParamBuf.set(colIdx, FahMappingConstant.effectDate);
                            }else {
                                needMoveNext = true;
                                Date cellDate = getCellDate(cell);
                                sqlParamBuf.set(colIdx, null != cellDate ? cellDate : ObjectConverterFactory.getDate(cellValue)); 
                            }
                            
                            break;
                        case "expiredate":
                            // Follows the same rule as the effect date, defaulting to
                            // FahMappingConstant.expireDate. A row whose only values are defaulted
                            // dates still counts as empty.
                            if (StringUtils.isEmpty(cellValue)) {
                                sqlParamBuf.set(colIdx,  FahMappingConstant.expireDate); 
                            }else {
                                needMoveNext = true;
                                Date cellDate = getCellDate(cell);
                                sqlParamBuf.set(colIdx, null != cellDate ? cellDate : ObjectConverterFactory.getDate(cellValue)); 
                            }
                            
                            break;
                        case "ownorg":
                            // An empty owner-org cell is stored as a single space. A non-empty
                            // code goes both into the buffer and into orgNumberSet, so
                            // checkOrgLegal can validate every org the sheet names.
                            if (StringUtils.isEmpty(cellValue)) {
                                cellValue = " ";
                            }else {
                                needMoveNext = true;
                                orgNumberSet.add(cellValue);
                            }
                            sqlParamBuf.set(colIdx, cellValue); 
                            break;
                        default:
                            break;
                    }
                }else {
                    // Empty flex cells are stored as a space, so every buffer position of the row
                    // gets set.
                    if (StringUtils.isEmpty(cellValue)) {
                        cellValue = " ";
                    }else {
                        needMoveNext = true;
                    }
                    sqlParamBuf.set(colIdx, cellValue); 
                }
                cellIdx++;
            }
            // An empty row does not advance the buffer, so the values just set are overwritten by
            // the next Excel row instead of being kept.
            if (needMoveNext) {
                sqlParamBuf.moveToNextParamRow();
            }else {
                sqlParamBuf.clearDataChangeFlag();
            }
            
        }
        
        // Runs once after the last row, so saveData finds the rows of sheet 0 packed and ready to
        // insert.
        sqlBuilder.completeAndPack();
    }
    
    /**
     *
     * 功能描述: 解析多值多行
     * @param  workBook
     * @param  batchId
     */

    protected void readExcelDataOfMultiValue(Workbook workBook, Long batchId) {
        // Reads column-oriented sheets in which each column is one multi-value entry. Index 0
        // holds the Excel row number of the main-sheet row the entry belongs to, index 1 holds the
        // flex field code, index 2 is never used, and values start at index 3. For example, a
        // column of 12, F1, any cell, A, B and an empty cell, where F1 is an input field with seq
        // 2, gives the buffer row (12, 2, [A, B]).
        int numberOfSheets = workBook.getNumberOfSheets();
        // A workbook with a single sheet has no multi-value columns, so nothing is read.
        if (numberOfSheets < 2) {
            return;
        }
        // One builder and buffer serve all sheets. After each sheet, the rows it collected are
        // inserted if there are any.
        MulValueInsertSqlBuilder sqlBuilder = BaseSqlBuilderFactory.createMulValueInsertSqlBuilder(batchId, "t_fah_flex_mapval_en_tmp");
        ISqlParamBuffer buffer = sqlBuilder.getSqlParamBuffer();
        FlexFieldGrpCfg flexCfg = getFlexFieldGrpCfg(flexStrucId, this.entityId);
        for (int sheetIndex = 0; sheetIndex < numberOfSheets; sheetIndex++) {
            Sheet sheet = workBook.getSheetAt(sheetIndex);
            // Every sheet is read, sheet 0 included, except the one whose name equals the
            // localized resource string; the names are compared ignoring case. A sheet with no
            // first row is skipped.
            if (!(ResManager.loadKDString("映射取值", "MulValueSetMappingExcelProcContext_12", "fi-ai-business", new Object[0])).equalsIgnoreCase(sheet.getSheetName())) {
                Row firstRow = sheet.getRow(0);
                if(null == firstRow) {
                    continue;
                }
                //列数
                short lastColumnIndex = firstRow.getLastCellNum();
                int startColumnIdx = 0;
                // With this flag, the first entry of a sheet fills the current buffer row and each
                // later entry advances the buffer first, so every written row holds one column's
                // data.
                boolean needToMoveNextRow = false;
                // 最大行数。
                int rows = sheet.getPhysicalNumberOfRows();
                // 遍历所有列。
                for (int columnIndex = 0; columnIndex < lastColumnIndex; columnIndex++) {
                    Long rowNum = null;
                    int seq = 0;
                    List<String> valueList = new LinkedList<>();
                    // 遍历当前列下的所有行。
                    for (int i = 0; i < rows; i++) {
                        Row row = sheet.getRow(i);
                        // 如果当前单元格不存在，结束本层循环。
                        if (row != null) {
                            Cell cell = row.getCell(columnIndex);
                            // A missing cell ends the scan of this column, so values below a gap
                            // are not read.
                            if (null == cell) {
                                break;
                            }
                            // Forcing string type makes numbers such as row numbers readable as
                            // text, both for the numeric check and for the value list.
                            cell.setCellType(CellType.STRING);
                            String cellValue = cell.getStringCellValue();
                            // 第0行为行号，第1行为字段编码，第3行起为取值
                            if (i > 2 && StringUtils.isNotEmpty(cellValue)) {
                                // From index 3 on, only non-empty values are added. An empty value
                                // there is skipped without ending the column.
                                valueList.add(cellValue);
                            } else {
                                if (i == 0) {
                                    // A non-numeric row-number cell marks the column as not being
                                    // a data column. The scan stops with an empty value list, so
                                    // no buffer row is written for it.
                                    if (!StringUtils.isNumeric(cellValue)) {
                                        break;
                                    }
                                    // The number is parsed as a long and later joined against
                                    // fexcelrownum of the main temp rows, so it has to name a row
                                    // of the first sheet to be found.
                                    rowNum = Long.parseLong(cellValue);
                                } else if (i == 1) {
                                    FlexFieldCfg flexFieldCfgByFlexFieldNum;
                                    // A field code the flex configuration does not know aborts the
                                    // whole import with IllegalArgumentException. A known field
                                    // whose usage type is not INPUT ends the column without
                                    // collecting any values.
                                    if ((flexFieldCfgByFlexFieldNum = flexCfg.getFlexFieldCfgByFlexFieldNum(cellValue)) == null) {
                                        throw new IllegalArgumentException("Column Name not existed in Flex Configuration:" + cellValue);
                                    }
                                    if (flexFieldCfgByFlexFieldNum.getFieldUsageType() != MappingValueType.INPUT.getCode()) {
                                        break;
                                    }
                                    // seq is stored as the column index. checkImportData matches
                                    // it against getSeq, and saveFormalData uses it as an index
                                    // into the input field list.
                                    seq = flexFieldCfgByFlexFieldNum.getSeq();
                                }
                            }
                        }
                    }
                    // A column yields a buffer row only if it gathered at least one value. The
                    // three positions hold the main-sheet row number, the field seq and the list
                    // of values.
                    if (!valueList.isEmpty()) {
                        if (!needToMoveNextRow) {
                            needToMoveNextRow = true;
                        } else {
                            buffer.moveToNextParamRow();
                        }
                        buffer.set(0, rowNum);
                        buffer.set(1, seq);
                        buffer.set(2, valueList);
                    }
                }
                // Each sheet is written through BaseFlexFieldDao.doMulValueInsert, but only when
                // the builder holds parameters.
                if (!sqlBuilder.getSqlParams().isEmpty()) {
                    BaseFlexFieldDao.doMulValueInsert(sqlBuilder);
                }
            }
        }
    }
    
    /**
     *
     * 功能描述: 主表 sheet 数据写入映射临时表，其它 sheet 跳过
     * @param  sheetIdx
     */
    @Override
    protected boolean saveData(int sheetIdx) {
        // Only the first sheet's rows are in _sqlBuilder. The multi-value sheets were already
        // inserted while being read, so they report success without writing anything.
        if (sheetIdx > 0) {
            return true;
        }
        // Loads the mapping structure of flexTypeId. The wrapper builder uses it together with the
        // packed rows of _sqlBuilder.
        MappingStructureMeta meta = MappingFlexFieldSearchDao.queryValueMapStructure(flexTypeId, Boolean.TRUE);
        // Supplies primary keys on demand by asking DB.genLongIds for cnt ids of the table and
        // boxing them into an Object array. For example, cnt 3 gives three Long keys in the order
        // they were generated.
        BiFunction<String, Integer, Object[]> idGeneratorFunction =  (tableName,cnt) -> {
            Object[] pks = new Object[cnt];
            long[] ids = DB.genLongIds(tableName, cnt);
            for (int i = 0; i < ids.length; i++) {
                pks[i] = ids[i];
            }
            return pks;
        };
        FlexMappingTabInsertSqlBuilder wrapperBuilder = new FlexMappingTabInsertSqlBuilder(_sqlBuilder, meta, idGeneratorFunction);
        BaseFlexFieldDao.doFlexMappingInsert(wrapperBuilder);
       
        return true;
    }

    /**
     *
     * 功能描述: 最后的数据处理
     */

    @Override
    protected boolean finalDataProcess() {
        // Runs after all sheets. Orgs are checked first because the code-to-id map they produce
        // feeds every later step, and any org error is logged and stops processing before the data
        // checks.
        List<String> errorInfos = new LinkedList<>();
        //校验组织的合法性
        //1. 根据编码是否都能查出id
        Map<String, Long> numberOrgIdMap = checkOrgLegal(errorInfos);
        
        //2. 有错直接返回
        if (!errorInfos.isEmpty()) {
            saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return false;
        }
        // paramNames is indexed by MappingValueType code, so the two codes must be 0 and 1. Each
        // flex field from sheet 0 goes into the list of its usage type, in flexFields order. A
        // field missing from the configuration, or with an unknown usage type, is left out, so it
        // is neither checked nor saved.
        List<IFlexFieldMeta>[] paramNames = new List[2];
        Map<String, Object[]> assisDimType = new HashMap<>();
        paramNames[MappingValueType.INPUT.getCode()] = new ArrayList<>(flexFields.size());
        paramNames[MappingValueType.OUTPUT.getCode()] = new LinkedList<>();
        Map<String, String> comboMap = new LinkedHashMap<>();
        for (String field : flexFields) {
            IFlexFieldMeta tableField = _sqlBuilder.getFlexFieldLookup().getFlexFieldCfgByFlexFieldNum(field);
            if (tableField == null) {
                continue;
            }
            MappingValueType paramType = MappingValueType.parseFromCode(tableField.getFieldUsageType());
            if (paramType == null) {
                continue;
            }
            paramNames[paramType.getCode()].add(tableField);
            
            // For assist-dimension fields, the value type, value source and assistant type are
            // looked up once here and keyed by field number. Drop-down fields add their item names
            // to the shared comboMap.
            if (DataValueTypeEnum.Kingdee_AcctAssistDim == tableField.getDataType()) {
                assisDimType.put(field, getAssisDimType(tableField.getRefEntity(), tableField.getRefTypeId()));
            }
            if (DataValueTypeEnum.Kingdee_BillDropDownList == tableField.getDataType()) {
                setComboMap(comboMap, tableField.getRefEntity(), tableField.getRefFieldNum());
            }
        }
        // Holds one IDConverterHelper per owner-org code. Each is created while checking and
        // reused while saving, so codes are always resolved within the org that owns the row.
        Map<String, IDConverterHelper> converterMap = new HashMap<>(numberOrgIdMap.size());
        
        
        // checkImportData logs its own failures, so a false result only skips saving. Either way
        // this method returns true, and the outcome is recorded in the import log.
        boolean checkFlag = checkImportData(numberOrgIdMap, converterMap, paramNames, assisDimType, comboMap, errorInfos);
        
        //保存正式数据
        if (checkFlag) {
            // The rows of all orgs are written in one transaction, rolled back when the rows of
            // an org fail to convert.
            try (TXHandle tx = TX.required()) {
                // saveFormalData logs its own conversion failure and stops at the first org whose
                // rows fail, leaving later orgs unsaved.
                saveFormalData(numberOrgIdMap, converterMap, paramNames, assisDimType, comboMap, errorInfos);
                if (!errorInfos.isEmpty()) {
                    tx.markRollback();
                }
            }
        }
        
        return true;
    }

    /**
     *
     * 功能描述:  校验导入数据
     * @param  numberOrgIdMap
     * @param  converterMap
     * @param  paramNames
     * @param  assisDimType
     * @param  comboMap
     * @param  errorInfos
     */

    private boolean checkImportData(Map<String, Long> numberOrgIdMap, Map<String, IDConverterHelper> converterMap, List<IFlexFieldMeta>[] paramNames,
            Map<String, Object[]> assisDimType, Map<String, String> comboMap, List<String> errorInfos) {
        
        //校验生效时间的问题
        errorInfos = FlexMapValTempDao.queryDateEffectTemp(batchId);
        // errorInfos was rebound above to the list returned by the date check. From here on, that
        // list, not the caller's, receives every message this method adds, and it is logged here
        // on failure.
        if (!errorInfos.isEmpty()) {
            saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return false;
        }
        
        // Gathers, for each value-set field, the distinct codes from both the main rows and the
        // multi-value rows, so existence is checked in a single call to
        // FahImportLogDao.findNotValueSet.
        Map<IFlexFieldMeta, Set<String>> valueMap = new LinkedHashMap<>();
        
        Collection<String> sqlColumnNames = _sqlBuilder.getSqlColumnNames();
        Set<String> colNames = new LinkedHashSet<>(sqlColumnNames.size());
        colNames.addAll(sqlColumnNames); 
        String collectionToString = StringUtils.collectionToString(colNames);
        // Reads back the temp rows of this batch one value type at a time. The columns are the
        // ones the builder wrote plus fmapvaluetype, and the type code is passed as text.
        String sql =  "select " + collectionToString + ", fmapvaluetype from " + _sqlBuilder.getSqlTableName() + " where fbatchid = ? and fmapvaluetype = ?";
        for (MappingValueType valueType : MappingValueType.values()) {
            SqlBuilder sb = new SqlBuilder();
            sb.append(sql,new Object[]{batchId, String.valueOf(valueType.getCode())});
            try (DataSet queryDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), FAHCommonConstant.AI, sb)) {
                Iterator<kd.bos.algo.Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    kd.bos.algo.Row row = iterator.next();
                    String ownOrgNUmber = row.getString("fownorgid");
                    // The org's converter is created the first time its code is seen. The org id
                    // comes from the map built by checkOrgLegal.
                    IDConverterHelper idConverterHelper = converterMap.computeIfAbsent(ownOrgNUmber, k -> new IDConverterHelper(numberOrgIdMap.get(ownOrgNUmber)));
                    boolean hasTargetData = true;
                    for (IFlexFieldMeta tableField : paramNames[valueType.getCode()]) {
                        String dbValue = row.getString(tableField.getDbFieldNum());
                        // For type code 0, any non-empty field clears hasTargetData. A row whose
                        // fields are all empty gets an error naming its Excel row number.
                        if (0 == valueType.getCode() && StringUtils.isNotEmpty(dbValue)) {
                            hasTargetData = false;
                        }
                        // Numbers are only collected here, not resolved. Base data and cash flow
                        // go by referenced entity, assistant data and accounts by the field's ref
                        // type id. Assist dimensions follow the type stored in assisDimType: 1
                        // means base data of the value-source entity, 2 means assistant data of
                        // the assistant type.
                        switch (tableField.getDataType()) {
                            case BaseProp:
                            case Kingdee_CashFlow://Kingdee_CashFlow 这个标准基础资料了
                                idConverterHelper.collectBasedataNumber(tableField.getRefEntity(), dbValue);
                                break;
                            case AssistProp:
                                idConverterHelper.collectAssistantNumber(tableField.getRefTypeId(), dbValue);
                                break;
                            case Kingdee_AcctAssistDim://特殊处理，核算维度数据
                                Object[] objects = assisDimType.get(tableField.getNumber()); 
                                if (null != objects) {
                                    if ("1".equals(objects[0])) {
                                        idConverterHelper.collectBasedataNumber(objects[1].toString(), dbValue);
                                    }
                                    if ("2".equals(objects[0])) {
                                        idConverterHelper.collectAssistantNumber(ObjectConverterFactory.getLong(objects[2]), dbValue);
                                    }
                                }
                                break;
                            case Kingdee_AccountTable:
                                idConverterHelper.collectAccountNumber(tableField.getRefTypeId(), dbValue);
                                break;
                            case FahValueSet://值集校验
                                if (StringUtils.isNotEmpty(dbValue)) {
                                    Set<String> segments = valueMap.computeIfAbsent(tableField, k -> new HashSet<>());
                                    segments.add(dbValue);
                                }
                                break;
                            case Kingdee_BillDropDownList://下拉列表
                                // Drop-down values are matched by display name against comboMap,
                                // and a name not found there is an error.
                                if (StringUtils.isNotEmpty(dbValue) && !comboMap.containsKey(dbValue)) {
                                    errorInfos.add(String.format(ResManager.loadKDString("下拉列表里不存在名称为%1$s，请检查", "MulValueSetMappingExcelProcContext_13", "fi-ai-business", new Object[0]), dbValue));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (hasTargetData && 0 == valueType.getCode()) {
                        errorInfos.add(String.format(ResManager.loadKDString("第%1$s行，映射目标不允许全部为空值，请检查", "MulValueSetMappingExcelProcContext_0", "fi-ai-business", new Object[0]), row.getInteger("fexcelrownum")));
                    }
                }
            }
        }
        
        
        // 多值多行的:取值判断	
        SqlBuilder enBuilder = new SqlBuilder();
        // Joins each multi-value entry with its main temp row on batch and Excel row number to get
        // the owner org of that row.
        enBuilder.append("select t.fexcelrownum,t.fcolindex,t.ftxtattr,t.fbatchid,a.fownorgid from t_fah_flex_mapval_en_tmp t join t_fah_flex_val_tmp a on t.fbatchid = a.fbatchid and t.fexcelrownum = a.fexcelrownum and t.fbatchid = ?",new Object[]{batchId});
        try (DataSet queryDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), FAHCommonConstant.AI, enBuilder)) {
            Iterator<kd.bos.algo.Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                kd.bos.algo.Row row = iterator.next();
                String ownOrgNUmber = row.getString("fownorgid");
                IDConverterHelper idConverterHelper = converterMap.computeIfAbsent(ownOrgNUmber, k -> new IDConverterHelper(numberOrgIdMap.get(ownOrgNUmber)));
                
                // fcolindex holds the field seq written by readExcelDataOfMultiValue, so fields
                // are matched by getSeq. Only input fields are checked, because only INPUT columns
                // were read from the sheets.
                int colIdx = row.getInteger("fcolindex");
                
                String txtAttr = row.getString("ftxtattr");
                for (IFlexFieldMeta tableField : paramNames[MappingValueType.INPUT.getCode()]) {
                    if (DataValueTypeEnum.BaseProp == tableField.getDataType() && tableField.getSeq() == colIdx) {
                        idConverterHelper.collectBasedataNumber(tableField.getRefEntity(), txtAttr);
                    }
                    if (DataValueTypeEnum.AssistProp == tableField.getDataType() && tableField.getSeq() == colIdx) {
                        idConverterHelper.collectAssistantNumber(tableField.getRefTypeId(), txtAttr);
                    }
                    if (DataValueTypeEnum.FahValueSet == tableField.getDataType() && tableField.getSeq() == colIdx && StringUtils.isNotEmpty(txtAttr)) {
                        Set<String> segments = valueMap.computeIfAbsent(tableField, k -> new HashSet<>());
                        segments.add(txtAttr);
                    }
                    if (DataValueTypeEnum.Kingdee_BillDropDownList == tableField.getDataType() && tableField.getSeq() == colIdx
                            && StringUtils.isNotEmpty(txtAttr)) {
                        if (!comboMap.containsKey(txtAttr)) {
                            errorInfos.add(String.format(ResManager.loadKDString("下拉列表里不存在名称为%1$s，请检查", "MulValueSetMappingExcelProcContext_13", "fi-ai-business", new Object[0]), txtAttr));
                        }
                    }
                    
                    if (DataValueTypeEnum.Kingdee_AcctAssistDim == tableField.getDataType() && tableField.getSeq() == colIdx) {
                        Object[] objects = assisDimType.get(tableField.getNumber()); 
                        if (null != objects) {
                            if ("1".equals(objects[0])) {
                                idConverterHelper.collectBasedataNumber(objects[1].toString(), txtAttr);
                            }
                            if ("2".equals(objects[0])) {
                                idConverterHelper.collectAssistantNumber(ObjectConverterFactory.getLong(objects[2]), txtAttr);
                            }
                        }
                    }
                }
            }
        }
        // 值集编号不存在  多值多行里的包括
        Map<IFlexFieldMeta, Set<String>> notFindNumberMap = FahImportLogDao.findNotValueSet(valueMap);
        // Each value-set code that was not found gets its own message naming the field's ref
        // entity. This ends the check before any other collected errors are logged.
        if (!notFindNumberMap.isEmpty()) {
            for (Map.Entry<IFlexFieldMeta, Set<String>> entry : notFindNumberMap.entrySet()) {
                String refEntity = entry.getKey().getRefEntity();
                for (String code : entry.getValue()) {
                    errorInfos.add(String.format(ResManager.loadKDString("%1$s值集不存在（或着被禁用/不在生效时间内）值编码为%2$s的值，请检查", "MulValueSetMappingExcelProcContext_1", "fi-ai-business", new Object[0]), refEntity, code));
                }
            }
            saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return false;
        }
        // Errors from drop-down names and from rows with all-empty targets are logged together
        // here.
        if(!errorInfos.isEmpty()) {
            saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
            return false;
        }
        // Reached only when every check passed. finishCollect runs once per org, after the numbers
        // from both kinds of row have all been collected.
        for (IDConverterHelper converterHelper : converterMap.values()) {
            converterHelper.finishCollect();
        }
        return true;
    }
    
    /**
     *
     * 功能描述: 校验组织是否合法
     * @param  errorInfos
     */

    private Map<String, Long> checkOrgLegal(List<String> errorInfos) {
        // Checks orgs in three stages and stops at the first stage that fails, with one error per
        // offending org. First, the code must exist in t_org_org. Second, the org must be set up
        // as a custom org for this mapping type. Third, the current user must have permission on
        // it. Either way, the returned map goes from code to org id.
        Map<String, Long> numberOrgIdMap = new HashMap<>(orgNumberSet.size());
        Map<Long, String> idOrgNumberMap = new HashMap<>(orgNumberSet.size());
        // Codes are looked up on the sys route, and a code missing from the result is reported as
        // missing or disabled.
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT fnumber, fid FROM t_org_org where ");
        sb.appendIn("fnumber", new ArrayList<>(orgNumberSet));
        try (DataSet queryDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), DBRoute.of("sys"), sb)) {
            Iterator<kd.bos.algo.Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                kd.bos.algo.Row row = iterator.next();
                numberOrgIdMap.put(row.getString("fnumber"), row.getLong("fid"));
                idOrgNumberMap.put(row.getLong("fid"), row.getString("fnumber"));
            }
        }
        // The codes in orgNumberSet are distinct, so fewer results mean some codes were not found.
        // For example, codes {A, B} with only A found give an error for B.
        if (numberOrgIdMap.size() != orgNumberSet.size()) {
            for (String orgNumber : orgNumberSet) {
                if(!numberOrgIdMap.containsKey(orgNumber)) {
                    errorInfos.add(String.format(ResManager.loadKDString("编码为%1$s的组织不存在或者被禁用，请检查", "MulValueSetMappingExcelProcContext_2", "fi-ai-business", new Object[0]),
                            orgNumber));
                }
            }
            return numberOrgIdMap;
        }else {
            Collection<Long> values = numberOrgIdMap.values();
            List<Long> ownOrgIds = new LinkedList<>();
            SqlBuilder valMapOrg = new SqlBuilder();
            // In the second stage, each org id found must have a row in t_fah_valmap_type_org for
            // flexTypeId with fiscustom 1.
            valMapOrg.append("SELECT fownorgid FROM t_fah_valmap_type_org where ");
            valMapOrg.append("fmaptypeid = ?",new Object[]{flexTypeId});
            valMapOrg.append(" and fiscustom = ?",new Object[]{"1"});
            valMapOrg.appendIn(" and fownorgid ", new ArrayList<>(values));
            try(DataSet ownOrgDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), FAHCommonConstant.AI, valMapOrg);){
                Iterator<kd.bos.algo.Row> iterator = ownOrgDataSet.iterator();
                while (iterator.hasNext()) {
                    kd.bos.algo.Row row = iterator.next();
                    ownOrgIds.add(row.getLong("fownorgid"));
                }
            }
            
            // The counts are compared first. On a mismatch, each id without a row is reported by
            // its code through idOrgNumberMap.
            if (values.size() != ownOrgIds.size()) {
                for (Long orgId : values) {
                    if(!ownOrgIds.contains(orgId)) {
                        errorInfos.add(String.format(ResManager.loadKDString("编码为%1$s的组织不在个性化组织设置里，请先维护个性化组织再引入", "MulValueSetMappingExcelProcContext_3", "fi-ai-business", new Object[0]),
                                idOrgNumberMap.get(orgId)));
                    }
                }
                return numberOrgIdMap;
            }else {
                //校验组织权限
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
                if (!userHasPermOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                    for (Long orgId : values) {
                        if(!hasPermOrgs.contains(orgId)) {
                            errorInfos.add(String.format(ResManager.loadKDString("该用户没有组织编码为%1$s的权限，请检查", "MulValueSetMappingExcelProcContext_4", "fi-ai-business", new Object[0]),
                                    idOrgNumberMap.get(orgId)));
                        }
                    }
                }
            }
        }
        return numberOrgIdMap;
    }

    /**
     *
     * 功能描述: 保存正式数据
     * @param  numberOrgIdMap
     * @param  converterMap
     * @param  paramNames
     * @param  assisDimType
     * @param  comboMap
     * @param  errorInfos
     */

    private void saveFormalData(Map<String, Long> numberOrgIdMap, Map<String, IDConverterHelper> converterMap, List<IFlexFieldMeta>[] paramNames,
            Map<String, Object[]> assisDimType, Map<String, String> comboMap, List<String> errorInfos) {
        
        // Reads the highest existing fserialnumber in t_fah_flex_mapval for each owner org of this
        // mapping type, so new rows continue each org's numbering.
        Map<Long, Integer> maxSerialNoMap = BaseFlexFieldDao.getTableMaxSerialNoMap("t_fah_flex_mapval", "fserialnumber", "fownorgid",flexTypeId, numberOrgIdMap.values().toArray());
        // Handles one org at a time: it reads the org's temp rows into a value-set collection,
        // adds its multi-value entries, converts codes to ids and inserts the result.
        for (Map.Entry<String, Long> entry : numberOrgIdMap.entrySet()) {
            MappingDataValueSetCollection setCollection = new MappingDataValueSetCollection(flexFields.size(), flexTypeId);
            Collection<String> sqlColumnNames = _sqlBuilder.getSqlColumnNames();
            Set<String> colNames = new LinkedHashSet<>(sqlColumnNames.size());
            colNames.addAll(sqlColumnNames); 
            String collectionToString = StringUtils.collectionToString(colNames);
            String sql =  "select " + collectionToString + ", fmapvaluetype from " + _sqlBuilder.getSqlTableName() + " where fbatchid = ? and fmapvaluetype = ? and fownorgid = ? ";
            // Records the Excel row numbers of this org's rows across both value types, in read
            // order. The list limits the multi-value query below.
            List<Object> excelRowList = new LinkedList<>();
            for (MappingValueType valueType : MappingValueType.values()) {
                SqlBuilder sb = new SqlBuilder();
                // The org is filtered by its code, since that is the text fownorgid holds in the
                // temp table.
                sb.append(sql,new Object[]{batchId, String.valueOf(valueType.getCode()), entry.getKey()});
                try (DataSet queryDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), FAHCommonConstant.AI, sb)) {
                    Iterator<kd.bos.algo.Row> iterator = queryDataSet.iterator();
                    while (iterator.hasNext()) {
                        kd.bos.algo.Row row = iterator.next();
                        String ownOrgNumber = row.getString("fownorgid");
                        // 多值多行查询会用到
                        excelRowList.add(row.getInteger("fexcelrownum"));
                        // ID转换工具
                        IDConverterHelper iDConverterHelper = converterMap.get(ownOrgNumber);
                        // 参数行的值集
                        DateRangeDataValueSet valueSet = new DateRangeDataValueSet(paramNames[valueType.getCode()].size() + 4);
                        valueSet.setValueMergeCollectionSupplier(() -> new LinkedHashSet<>(16));
                        setCollection.cache(valueType.getCode(), valueSet);
                        // Each field writes its value at its seq. Empty base, assistant and
                        // assist-dimension values become 0, while empty cash-flow, account and
                        // drop-down values keep the empty text. A failed lookup adds an error
                        // naming the Excel row and writes nothing at that position.
                        for (IFlexFieldMeta tableField : paramNames[valueType.getCode()]) {
                            String dbFieldNum = tableField.getDbFieldNum().trim();
                            String dbValue = row.getString(dbFieldNum);
                            switch (tableField.getDataType()) {
                                case BaseProp:
                                    if (StringUtils.isEmpty(dbValue)) {
                                        valueSet.addColumnValue(tableField.getSeq(), 0);
                                    } else {
                                        List<Object> baseData = iDConverterHelper.convertBasedataNumber(tableField.getRefEntity(), dbValue);
                                        if (null != baseData && !baseData.isEmpty()) {
                                            valueSet.addColumnValue(tableField.getSeq(), baseData.get(0));
                                        } else {
                                            errorInfos.add(String.format(
                                                    ResManager.loadKDString("第%1$s行,%2$s不存在（或被禁用）编码为%3$s的基础资料，请检查",
                                                            "MulValueSetMappingExcelProcContext_5", "fi-ai-business", new Object[0]),
                                                    row.getInteger("fexcelrownum"), tableField.getName(), dbValue));
                                            continue;
                                        }
                                    }
                                    break;
                                // Cash-flow and account values are checked against the converter
                                // but stored as the original code, not as an id.
                                case Kingdee_CashFlow:
                                    if (StringUtils.isEmpty(dbValue)) {
                                        valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                    } else {
                                        List<Object> cashFlowList = iDConverterHelper.convertBasedataNumber(tableField.getRefEntity(), dbValue);
                                        if (null != cashFlowList && !cashFlowList.isEmpty()) {
                                            valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                        } else {
                                            errorInfos.add(String.format(
                                                    ResManager.loadKDString("第%1$s行,不存在（或被禁用）编码为%2$s的现金流量，请检查",
                                                            "MulValueSetMappingExcelProcContext_8", "fi-ai-business",
                                                            new Object[0]),
                                                    row.getInteger("fexcelrownum"), dbValue));
                                            continue;
                                        }
                                    }
                                    break;
                                case AssistProp:
                                    if (StringUtils.isEmpty(dbValue)) {
                                        valueSet.addColumnValue(tableField.getSeq(), 0);
                                    } else {
                                        List<Object> assistant = iDConverterHelper.convertAssistantNumber(tableField.getRefTypeId(), dbValue);
                                        if (null != assistant && !assistant.isEmpty()) {
                                            valueSet.addColumnValue(tableField.getSeq(), assistant.get(0));
                                        } else {
                                            errorInfos.add(String.format(
                                                    ResManager.loadKDString("第%1$s行,%2$s不存在（或被禁用）编码为%3$s的辅助资料，请检查",
                                                            "MulValueSetMappingExcelProcContext_11", "fi-ai-business",
                                                            new Object[0]),
                                                    row.getInteger("fexcelrownum"), tableField.getName(), dbValue));
                                            continue;
                                        }
                                    }
                                    break;
                                case Kingdee_AcctAssistDim:
                                    Object[] objects = assisDimType.get(tableField.getNumber());
                                    if (null != objects) {
                                        if (StringUtils.isEmpty(dbValue)) {
                                            valueSet.addColumnValue(tableField.getSeq(), 0);
                                        } else {
                                            if ("1".equals(objects[0])) {
                                                List<Object> assistBaseData = iDConverterHelper.convertBasedataNumber(objects[1].toString(), dbValue);
                                                if (null != assistBaseData && !assistBaseData.isEmpty()) {
                                                    valueSet.addColumnValue(tableField.getSeq(), assistBaseData.get(0));
                                                } else {
                                                    errorInfos.add(String.format(
                                                            ResManager.loadKDString( "第%1$s行,不存在（或被禁用）编码为%2$s的核算维度，请检查",
                                                                    "MulValueSetMappingExcelProcContext_6", "fi-ai-business",
                                                                    new Object[0]),
                                                            row.getInteger("fexcelrownum"), dbValue));
                                                }
                                            }
                                            if ("2".equals(objects[0])) {
                                                List<Object> assistAsstant = iDConverterHelper.convertAssistantNumber(ObjectConverterFactory.getLong(objects[2]), dbValue);
                                                if (null != assistAsstant && !assistAsstant.isEmpty()) {
                                                    valueSet.addColumnValue(tableField.getSeq(), assistAsstant.get(0));
                                                } else {
                                                    errorInfos.add(String.format(
                                                            ResManager.loadKDString("第%1$s行,不存在（或被禁用）编码为%2$s的核算维度，请检查", "MulValueSetMappingExcelProcContext_6", "fi-ai-business", new Object[0]),
                                                            row.getInteger("fexcelrownum"), dbValue));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case Kingdee_AccountTable:
                                    if (StringUtils.isEmpty(dbValue)) {
                                        valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                    } else {
                                        List<Object> accountIdList = iDConverterHelper.convertAccountNumber(tableField.getRefTypeId(), dbValue);
                                        if (null != accountIdList && !accountIdList.isEmpty()) {
                                            valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                        } else {
                                            errorInfos.add(String.format(ResManager.loadKDString("第%1$s行,不存在（或被禁用）编码为%2$s的科目，请检查",
                                                    "MulValueSetMappingExcelProcContext_9", "fi-ai-business", new Object[0]),
                                                    row.getInteger("fexcelrownum"), dbValue));
                                            continue;
                                        }
                                    }
                                    break;
                                case Kingdee_BillDropDownList:
                                    if (StringUtils.isEmpty(dbValue)) {
                                        valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                    } else {
                                        // A drop-down name is stored as its item value from
                                        // comboMap. checkImportData has already rejected any name
                                        // that is not in the map.
                                        valueSet.addColumnValue(tableField.getSeq(),  comboMap.get(dbValue));
                                    }
                                    break;
                                default:
                                    valueSet.addColumnValue(tableField.getSeq(), dbValue);
                                    break;
                            }
                        }
                        // The four fixed values follow the fields. With 3 fields, the effect date
                        // goes to position 3, the expire date to 4, and the org id to both 5 and
                        // 6.
                        int fixColIdx = paramNames[valueType.getCode()].size();
                        valueSet.addColumnValue(fixColIdx++, row.getDate("feffectdate"));
                        valueSet.addColumnValue(fixColIdx++, row.getDate("fexpiredate"));
                        valueSet.addColumnValue(fixColIdx++, numberOrgIdMap.get(ownOrgNumber));
                        valueSet.addColumnValue(fixColIdx++, numberOrgIdMap.get(ownOrgNumber));
                    }
                }
                // Flushes the value sets of this type once all its rows are read, before the next
                // type starts.
                setCollection.flush(valueType.getCode());
            }
            
            // 多值多行的不为空的excel处理
            List<IFlexFieldMeta> flexFieldCfgs = paramNames[MappingValueType.INPUT.getCode()];
            
            // Loads only the multi-value entries of this org's Excel rows, through the IN filter
            // on excelRowList.
            SqlBuilder enBuilder = new SqlBuilder();
            enBuilder.append("select t.fexcelrownum,t.fcolindex,t.ftxtattr,t.fbatchid,a.fownorgid from t_fah_flex_mapval_en_tmp t join t_fah_flex_val_tmp a on t.fbatchid = a.fbatchid and t.fexcelrownum = a.fexcelrownum and t.fbatchid = ? ",new Object[]{batchId});
            enBuilder.appendIn("and t.fexcelrownum ", excelRowList);
            try (DataSet queryDataSet = DB.queryDataSet(MulValueSetMappingExcelProcContext.class.getName(), FAHCommonConstant.AI, enBuilder)) {
                Iterator<kd.bos.algo.Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    kd.bos.algo.Row row = iterator.next();
                    
                    IDConverterHelper iDConverterHelper = converterMap.get(row.getString("fownorgid"));
                    // Converts an Excel row number to the index of the row within this org's data:
                    // its position among the org's rows, in the order they were read above.
                    int mainDataRowSeqNo = excelRowList.indexOf(row.getInteger("fexcelrownum"));
                    // Here fcolindex is an index into the input field list. A column outside that
                    // list is stored as raw text without conversion; for example, with 3 input
                    // fields, colIndex 5 keeps ftxtattr as it is.
                    int colIndex = row.getInteger("fcolindex");
                    IFlexFieldMeta tableField;
                    if (colIndex < flexFieldCfgs.size() && (tableField = flexFieldCfgs.get(colIndex)) != null) {
                        String txtAttr = row.getString("ftxtattr");
                        // Uses the same conversions as the main rows but adds the result to the
                        // INPUT data of row mainDataRowSeqNo. Empty base, assistant,
                        // assist-dimension and drop-down values become 0. A failed lookup adds an
                        // error and adds no data.
                        switch (tableField.getDataType()) {
                            case BaseProp:
                                if (StringUtils.isEmpty(txtAttr)) {
                                    setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, 0);
                                } else {
                                    List<Object> baseData = iDConverterHelper.convertBasedataNumber(tableField.getRefEntity(), txtAttr);
                                    if (null != baseData && !baseData.isEmpty()) {
                                        setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, baseData.get(0));
                                    } else {
                                        errorInfos.add(String.format(ResManager.loadKDString("第%1$s行,%2$s不存在（或被禁用）编码为%3$s的基础资料，请检查",
                                                "MulValueSetMappingExcelProcContext_5", "fi-ai-business", new Object[0]), 
                                                mainDataRowSeqNo, tableField.getName(), txtAttr));
                                        continue;
                                    }
                                }
                                break;
                            case AssistProp:
                                if (StringUtils.isEmpty(txtAttr)) {
                                    setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, 0);
                                } else {
                                    List<Object> assistant = iDConverterHelper.convertAssistantNumber(tableField.getRefTypeId(), txtAttr);
                                    if (null != assistant && !assistant.isEmpty()) {
                                        setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, assistant.get(0));
                                    } else {
                                        errorInfos.add(String.format(ResManager.loadKDString("第%1$s行,%2$s不存在（或被禁用）编码为%3$s的辅助资料，请检查",
                                                "MulValueSetMappingExcelProcContext_11", "fi-ai-business", new Object[0]), 
                                                mainDataRowSeqNo, tableField.getName(), txtAttr));
                                        continue;
                                    }
                                }
                                break;
                            case Kingdee_AcctAssistDim:
                                Object[] objects = assisDimType.get(tableField.getNumber());
                                if (null != objects) {
                                    if (StringUtils.isEmpty(txtAttr)) {
                                        setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, 0);
                                    } else {
                                        if ("1".equals(objects[0])) {
                                            List<Object> assisDimData = iDConverterHelper.convertBasedataNumber(objects[1].toString(), txtAttr);
                                            if (null != assisDimData && !assisDimData.isEmpty()) {
                                                setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, assisDimData.get(0));
                                            } else {
                                                errorInfos.add(String.format(
                                                        ResManager.loadKDString( "第%1$s行,不存在（或被禁用）编码为%2$s的核算维度，请检查",
                                                                "MulValueSetMappingExcelProcContext_6", "fi-ai-business",
                                                                new Object[0]),
                                                        row.getInteger("fexcelrownum"), txtAttr));
                                            }
                                        }
                                        if ("2".equals(objects[0])) {
                                            List<Object> assisDimAssistant = iDConverterHelper.convertAssistantNumber(ObjectConverterFactory.getLong(objects[2]), txtAttr);
                                            if (null != assisDimAssistant && !assisDimAssistant.isEmpty()) {
                                                setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, assisDimAssistant.get(0));
                                            } else {
                                                errorInfos.add(String.format(
                                                        ResManager.loadKDString( "第%1$s行,不存在（或被禁用）编码为%2$s的核算维度，请检查",
                                                                "MulValueSetMappingExcelProcContext_6", "fi-ai-business",
                                                                new Object[0]),
                                                        row.getInteger("fexcelrownum"), txtAttr));
                                            }
                                        }
                                    }
                                }
                                break;
                            case Kingdee_BillDropDownList:
                                if (StringUtils.isEmpty(txtAttr)) {
                                    setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, 0);
                                } else {
                                    setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex,  comboMap.get(txtAttr));
                                }
                                break;
                            default:
                                setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, txtAttr);
                                break;
                        }
                    } else {
                        setCollection.addRowColumnData(MappingValueType.INPUT, mainDataRowSeqNo, colIndex, row.getString("ftxtattr"));
                    }
                }
            }
            
            //有异常直接return
            if (!errorInfos.isEmpty()) {
                // Conversion errors from either kind of row stop here, before anything is inserted
                // for this org. The rollback in finalDataProcess then undoes rows already inserted
                // for earlier orgs.
                saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), null, errorInfos);
                return;
            }
            
            // Both calls run before CombItemGrpValueSetWrapperIterator is created over the
            // collection, so the iterator works on the completed data.
            setCollection.flush();

            setCollection.repairingInOutParamRowCnt();
            
            /*
             * 保存数据 SQL
             */
            BaseInsertSqlBuilder<Long> mainTabSqlBuilder = new BaseInsertSqlBuilder<>(0L,"t_fah_flex_mapval", BaseSqlBuilderFactory::pkGenerator);
            mainTabSqlBuilder.addConstantValueColumn("fid", null);
            mainTabSqlBuilder.setPK_Column_Index(0);
            // 生成 fserialnumber
            mainTabSqlBuilder.addConstantValueColumn("fserialnumber", null);
            mainTabSqlBuilder.setSeq_Column_Index(1);
            mainTabSqlBuilder.setNeedAutoUpdateSeqNo(true);
            
            // Serial numbers continue from this org's highest existing one. A maximum of 7 makes
            // the first new row 8, and an org with no rows starts at 1.
            int serialNumber = null == maxSerialNoMap.get(entry.getValue()) ? 1 : maxSerialNoMap.get(entry.getValue()) + 1;
            
            mainTabSqlBuilder.setStartSeqNo(serialNumber);
            
            // These constant columns give every inserted row the enabled flag, the single-value
            // flag, the mapping type, status A and the org type, plus one shared creation and
            // modification time and user.
            mainTabSqlBuilder.addConstantValueColumn("fenable", "1");
            mainTabSqlBuilder.addConstantValueColumn("fhasmulvalue", "0");
            mainTabSqlBuilder.addConstantValueColumn("fmaptypeid", flexTypeId);
            mainTabSqlBuilder.addConstantValueColumn("fstatus", "A");
            mainTabSqlBuilder.addConstantValueColumn("forgtype", "10");
            //公共字段
            Date date = new Date();
            long userId = Long.parseLong(RequestContext.get().getUserId());
            mainTabSqlBuilder.addConstantValueColumn("fcreatetime", date);
            mainTabSqlBuilder.addConstantValueColumn("fmodifytime", date);
            mainTabSqlBuilder.addConstantValueColumn("fcreatorid", userId);
            mainTabSqlBuilder.addConstantValueColumn("fmodifierid", userId);

            boolean needToMoveNext = false;
            // Walks the collection's data groups. For each group, the flex columns are that
            // group's fields from paramNames, so the group index is used as a MappingValueType
            // code.
            CombItemGrpValueSetWrapperIterator wrapperIterator = new CombItemGrpValueSetWrapperIterator(setCollection, setCollection.getColumnCnt());
            do {
                int currentUsedDataGroupIndex = wrapperIterator.getCurrentUsedDataGroupIndex();
                int i =0;
                for (IFlexFieldMeta col : paramNames[currentUsedDataGroupIndex]) {
                    mainTabSqlBuilder.addFlexColumn(col.getDbFieldNum());
                }
                mainTabSqlBuilder.addFixPosColumn("feffectdate");
                mainTabSqlBuilder.addFixPosColumn("fexpiredate");
                mainTabSqlBuilder.addFixPosColumn("fownorgid");
                mainTabSqlBuilder.addFixPosColumn("fgroupid");
                mainTabSqlBuilder.addFixPosColumn("fmapvaluetype");
                mainTabSqlBuilder.addFixPosColumn("fHashCode");
                // 参与 hashCode 计算的列位置
                int[] hashCodeColPos = mainTabSqlBuilder.getFlexFieldAccessPos(fieldGrpCfg, currentUsedDataGroupIndex);
                ISqlParamBuffer sqlParamBuffer = mainTabSqlBuilder.getSqlParamBuffer();
                while (wrapperIterator.hasNext()) {
                    IBaseSimpleValueSet valueSetBuf = wrapperIterator.next();
                    Object[] rowBuf = valueSetBuf.getValues();
                    if (!needToMoveNext) {
                        needToMoveNext = true;
                    }
                    sqlParamBuffer.moveToNextParamRow();
                    for (i = 0; i < rowBuf.length; i++) {
                        sqlParamBuffer.set(i, rowBuf[i]);
                    }
                    // rowBuf holds the fields followed by the four fixed values, which fill
                    // feffectdate through fgroupid in the order the columns were added. The group
                    // index set here therefore goes into fmapvaluetype, and the hash goes into
                    // fHashCode after it.
                    sqlParamBuffer.set(i++, currentUsedDataGroupIndex);

                    // 设置 hashCode
                    sqlParamBuffer.set(i, FastHashHelper.javaHashCode(sqlParamBuffer.getValues(), hashCodeColPos));
                }
                // Inserts this group's rows, then removes its flex and fixed columns so the next
                // group can add its own. The constant columns stay.
                BaseFlexFieldDao.doInsert(mainTabSqlBuilder);
                mainTabSqlBuilder.cleanColumns(IAddSqlColumn.ColumnGrpType.FlexColumn, IAddSqlColumn.ColumnGrpType.FixPosColumn);
            } while (wrapperIterator.nextDataGroup() >= 0);
        }
        
        // Reached only when no org returned early with errors, so the duplicate check, the success
        // log and the map-count cache update each run once, after all orgs are inserted.
        ValueSetDuplicateCheckUtil.checkDuplicate(flexTypeId);
        
        saveFahImportLog(ImportLogStatusEnum.SUCCEED.getCode(), null, null);
        ValueSetAndMappingutil.updateMapCountCache(flexTypeId);
    }
    
    /**
     *
     * 功能描述:  获取核算维度参数
     * @param  refEntity
     * @param  refEntityId
     */

    private Object[]  getAssisDimType(String refEntity, Object refEntityId) {
        // Returns the value type, value-source number and assistant type id of the
        // assist-dimension record, or null when no record matches. When it is null,
        // checkImportData collects nothing for the field and saveFormalData writes nothing for it.
        String sql = "valuetype,valuesource.id,valuesource.number,assistanttype.id,assistanttype.number";
        DynamicObject dynamic = QueryServiceHelper.queryOne(refEntity, sql, new QFilter("id", "=", refEntityId).toArray());
        if (null != dynamic) {
            Object[] Objects = new Object[3];
            Objects[0] = dynamic.getString("valuetype");
            Objects[1] = dynamic.getString("valuesource.number");
            Objects[2] = dynamic.getLong("assistanttype.id");
            return Objects;
        }
        return null;
    }
    
    /**
     *
     * 功能描述:  获取下拉列表参数
     * @param  comboMap
     * @param  refEntity
     * @param  refFieldNum
     */

    private void setComboMap(Map<String, String> comboMap ,String refEntity, String refFieldNum) {
        // Adds each combo item of the referenced field, mapping its display name in the current
        // locale to its stored value. A field that is not a ComboProp, or has no items, adds
        // nothing. All drop-down fields share one map, so a name used by two fields keeps the
        // value of the one added last.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(refEntity);
        IDataEntityProperty dataEntityProperty = entityType.getAllFields().get(refFieldNum);
        List<ValueMapItem> comboItems = null;
        if (dataEntityProperty instanceof ComboProp) {
            ComboProp comboProp = (ComboProp) dataEntityProperty;
            comboItems = comboProp.getComboItems();
        }
        if (comboItems == null || comboItems.isEmpty()) {
            return ;
        }
        for (ValueMapItem mapItem : comboItems) {
            comboMap.put(mapItem.getName().getLocaleValue(), mapItem.getValue());
        }
        return ;
    }
}
