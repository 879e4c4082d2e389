/*
 * Reads an Excel workbook into database rows in a fixed order driven by processExcelFile. The
 * first sheet's header rows give a value set number and a list of field codes. That number is
 * looked up to get the type id and structure id, and an initial import log is saved. Each sheet
 * then goes through the subclass hooks createBuilder, processExcelData and saveData, and
 * finalDataProcess runs once at the end. The shared SheetRowIteratorWrapper is left where the
 * header pass stopped, so the data pass continues from the row after the header.
 */
package kd.fi.v2.fah.models.context;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.converters.basedata.IDConverterHelper;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.sqlbuilder.IInsertSqlBuilder;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 动态表数据Excel文件导入
 */
public abstract class BaseFlexTabExcelProcessContext<BATCH_ID, LOOKUP extends FlexFieldGrpCfg, T extends IInsertSqlBuilder, RESULT> {

    /**
     * Receives any exception caught in processExcelFile before it is stored in the import log.
     */
    private static Log logger = LogFactory.getLog(BaseFlexTabExcelProcessContext.class);

    /**
     * Identifies this import in every import log write; the subclass also writes it into each
     * temporary row as fbatchid.
     */
    protected BATCH_ID batchId;
    /**
     * Entity queried by number in retrieveFlexTypeAndStrucId and recorded with each import log.
     */
    protected String entityId;

    /**
     * Sheets are visited by index from 0 up to getNumberOfSheets() - 1.
     */
    protected Workbook wb;
    /**
     * Excel头有几行
     */
    protected final int excelHeaderRowCnt;
    /**
     * 当前处理的Sheet索引（从0开始计数）
     */
    protected int currentSheetIdx;

    /**
     * 明细数据从Excel的第几行开始
     */
    protected int mainSheetDataStartPos = 0;

    /**
     * Excel数据Iterator Wrapper
     */
    protected SheetRowIteratorWrapper currentExcelRowIterator;

    /**
     * 值集编码
     */
    protected String valSetNumber = null;

    /**
     * 动态单据分录字段列表，第5行为字段标题行
     */
    protected String[] entryNumberFields = null;

    //值集id
    protected long flexTypeId;

    // 导入的字段集合
    protected List<String> flexFields;

    // 值集结构id
    protected long flexStrucId;

    //日期列的位置与对应的字段编码
    protected Map<Integer, String> datePos;

    /**
     * SQL Builder实例
     */
    protected transient T _sqlBuilder;

    /**
     * 动态字段配置
     */
    protected LOOKUP fieldGrpCfg;
    protected IDConverterHelper converterHelper;

    /**
     * Bounds a POI row iterator by a last row number and counts rows as they are handed out, so
     * callers stop at the sheet's last row and can read back a row number.
     */
    protected class SheetRowIteratorWrapper implements Iterator<Row> {

        Iterator<Row> srcIterator;
        /**
         * Set to the start row by reset and raised by one on each next(), so after the first row
         * returned from start 0 it reads 1.
         */
        int currentSheetRow = 0;
        /**
         * Inclusive last row; once the counter passes it, no more rows are reported.
         */
        int endRowNumber;
        /**
         * Set when the source was empty, the start equals the end, skipping ran out of rows, or
         * the counter passed the end.
         */
        boolean eof;

        public SheetRowIteratorWrapper() {
        }

        /**
         * Consumes startRowNum rows from the new source and sets the counter to startRowNum. With
         * start 0 and end 9 nothing is skipped, and next() can be called ten times before the
         * counter reaches 10 and eof is set. When start equals end the wrapper begins at eof and
         * yields no rows.
         */
        public void reset(Iterator<Row> currentExcelRowIterator, int startRowNum, int endRowNumber) {
            this.srcIterator = currentExcelRowIterator;
            this.eof = !currentExcelRowIterator.hasNext() || startRowNum == endRowNumber;
            for (int i = 0; i < startRowNum; i++) {
                if (currentExcelRowIterator.hasNext()) {
                    currentExcelRowIterator.next();
                } else {
                    eof = true;
                    break;
                }
            }
            this.currentSheetRow = startRowNum;
            this.endRowNumber = endRowNumber;
        }

        @Override
        public boolean hasNext() {
            // The null check covers a wrapper that has never been reset.
            return !eof && currentSheetRow <= endRowNumber && srcIterator != null && srcIterator.hasNext();
        }

        @Override
        public Row next() {
            // Throws rather than returning null when the source is exhausted, even if the counter
            // is still within bounds.
            if (!srcIterator.hasNext()) {
                throw new IllegalArgumentException("Sheet Iterator EOF!");
            }
            currentSheetRow++;
            // Recomputing eof here is what stops hasNext once the last row number has been
            // returned.
            eof = currentSheetRow > endRowNumber;
            return srcIterator.next();
        }

        public int getCurrentSheetRow() {
            return currentSheetRow;
        }
    }

    /**
     * The row wrapper is created empty and only becomes usable once processExcelSheetHeaders
     * resets it; the sheet index starts at 0, so the header pass and the first data pass both use
     * the first sheet.
     */
    public BaseFlexTabExcelProcessContext(String entityId, Workbook wb, BATCH_ID batchId, int excelHeaderRowCnt) {
        this.entityId = entityId;
        this.wb = wb;
        this.excelHeaderRowCnt = excelHeaderRowCnt;
        this.currentSheetIdx = 0;
        this.batchId = batchId;
        this.datePos = new HashMap<>(2);
        this.currentExcelRowIterator = new SheetRowIteratorWrapper();
        this.converterHelper = new IDConverterHelper(null);
    }

    public BaseFlexTabExcelProcessContext(String entityId, Workbook wb, BATCH_ID batchId) {
        // Defaults the header row count to six.
        this(entityId, wb, batchId, 6); // excel 表头有6行
    }

    /**
     * Temporary table name; the single value set subclass passes it to its insert builder.
     */
    protected String getTableName() {
        return "t_fah_flex_val_tmp";
    }

    /**
     * 处理Excel导入数据
     *
     * @return 前端返回格式对象
     */
    public RESULT processExcelFile() {
        // Must run first: it fills valSetNumber and entryNumberFields, which the lookup and the
        // subclass builder read, and leaves the row iterator at the first data row.
        this.processExcelSheetHeaders(currentSheetIdx);

        // Sets flexTypeId and flexStrucId; a missing record throws here, before any log is saved
        // and outside the try block, so the exception reaches the caller.
        retrieveFlexTypeAndStrucId();
        // First log entry for the batch, written with no status fields.
        FahImportLogDao.saveImportLog(batchId, entityId, flexTypeId, null, null);

        try {
            //do while来处理，针对多个Sheet的统一处理回调
            do {
                // currentSheetIdx is replaced by getNextProcessSheet's result; with two sheets
                // this processes index 0, then 1, and stops when -1 comes back.
                processCurrentSheet(currentSheetIdx);
            } while ((currentSheetIdx = getNextProcessSheet()) > 0);
            //做数据整理工作
            finalDataProcess();
        } catch (Exception e) {
            // A failure in any sheet or in the final step ends the import here; the exception is
            // stored with a FAILED status and not rethrown.
            logger.error(e);
            this.saveFahImportLog(ImportLogStatusEnum.FAILED.getCode(), e, null);
        }
        // The result is null on every path.
        return null;
    }

    /**
     * 默认读取模版文件的前几行信息，获取值集编码和字段信息，如需要定制化类工具，重新定义该方法
     */
    protected void processExcelSheetHeaders(int sheetIdx) {

        Sheet firstSheet = wb.getSheetAt(sheetIdx);
        // Rows that were never created are not counted, so a sheet needs at least seven physical
        // rows to pass the check below.
        int excelRowNum = firstSheet.getPhysicalNumberOfRows();
        //没有数据行，直接提示
        if (6 >= excelRowNum) {
            throw new KDBizException(ResManager.loadKDString("请下载引入模板，按照模板格式录入数据再引入。", "BaseFlexTabExcelProcessContext_0", "fi-ai-business", new Object[0]));
        }

        //添加表头信息
        this.currentExcelRowIterator.reset(firstSheet.iterator(), firstSheet.getFirstRowNum(),
                firstSheet.getLastRowNum());
        //模版文件前6行为表头，第4行为值集编码，第5行为字段编码
        int excelHeaderRowCnt = 6;
        // Reads exactly six rows through the shared wrapper; rowIdx is the position within the
        // header, not the sheet's row number.
        for (int rowIdx = 0; rowIdx < excelHeaderRowCnt; rowIdx++) {
            Row excelRowBuf = this.currentExcelRowIterator.next();
            //特定行有读表头的需求
            switch (rowIdx) {
                // Fourth header row: its first cell holds the value set number, rejected if the
                // cell is absent or its text is empty.
                case 3:
                    Cell cellStr = excelRowBuf.getCell(0);
                    if (null == (cellStr)) {
                        throw new KDBizException(ResManager.loadKDString("基本信息编码不允许为空，请检查。", "BaseFlexTabExcelProcessContext_1", "fi-ai-business", new Object[0]));
                    }
                    // Forcing string type lets a numeric code be read as text instead of failing
                    // in getStringCellValue.
                    cellStr.setCellType(CellType.STRING);
                    this.valSetNumber = cellStr.getStringCellValue();
                    if (StringUtils.isEmpty(this.valSetNumber)) {
                        throw new KDBizException(ResManager.loadKDString("基本信息编码不允许为空，请检查。", "BaseFlexTabExcelProcessContext_1", "fi-ai-business", new Object[0]));
                    }
                    break;
                // Fifth header row: one field code per physical cell, in cell order, so missing
                // cells leave no entry and later codes are packed together.
                case 4:
                    this.entryNumberFields = new String[excelRowBuf.getPhysicalNumberOfCells()];
                    int colIdx = 0;
                    for (Cell cell : excelRowBuf) {
                        cell.setCellType(CellType.STRING);
                        this.entryNumberFields[colIdx++] = cell.getStringCellValue();
                    }
                    break;
                default:
                    break;
            }
        }

        // After six next() calls from first row 0 the counter is 6, so this stores 7; the wrapper
        // is not reset and continues from the next row.
        this.mainSheetDataStartPos = currentExcelRowIterator.currentSheetRow + 1; //表头行的下一行才是数据
    }

    //根据表头中的值集编码获取值集id与结构id
    protected void retrieveFlexTypeAndStrucId() {
        // Fetches only id and struc from the record whose number equals the header's value set
        // number.
        DynamicObject dynamic = QueryServiceHelper.queryOne(this.entityId, "id,struc", new QFilter("number", "=", this.valSetNumber).toArray());
        if (null == dynamic) {
            String msgTemplate = ResManager.loadKDString("该编码的数据不存在，请先在系统内新增对应编码的数据，再引入添加分录。", "BaseFlexTabExcelProcessContext_2", "fi-ai-business", new Object[0]);
            throw new KDBizException(msgTemplate);
        }
        // flexTypeId is used by the import logs and the subclass builders, and flexStrucId to load
        // the field configuration.
        this.flexTypeId = dynamic.getLong("id");
        this.flexStrucId = dynamic.getLong("struc");
    }

    /**
     * 处理当前Sheet的数据
     *
     * @param sheetIdx Sheet索引
     * @return true表示处理结束并成功；否则表示中断可抛异常
     */
    protected boolean processCurrentSheet(int sheetIdx) {
        //创建Builder
        this.createBuilder(sheetIdx);

        //逐行、逐列处理Excel数据
        this.processExcelData(sheetIdx);

        //保存数据
        this.saveData(sheetIdx);

        // Returns true on every path; a failing step signals by throwing.
        return true;
    }

    /**
     * 获取下一个需要处理的Sheet页
     *
     * @return 返回大于0的新Sheet Index，0之后均为有效值；否则返回小于0的值，表示全部处理完成
     */
    protected int getNextProcessSheet() {
        // Advances the shared index before testing it, so the caller's assignment stores the same
        // value; with three sheets the calls return 1, 2, then -1.
        if (++currentSheetIdx >= this.wb.getNumberOfSheets()) {
            return -1;
        }
        return this.currentSheetIdx;
    }

    /**
     * 创建SQL Builder
     */
    protected abstract IInsertSqlBuilder createBuilder(int sheetIdx);


    /**
     * 实际处理Excel数据
     */
    protected abstract void processExcelData(int sheetIdx);

    /**
     * 保存数据行到数据表
     */
    protected abstract boolean saveData(int sheetIdx);


    /**
     * 完成最后处理
     */
    protected abstract boolean finalDataProcess();

    /**
     * 获取batch id
     */
    public BATCH_ID getBatchId() {
        return batchId;
    }

    /**
     * 获取单据标识
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * Writes a status for this batch; the exception, when given, goes under error, and errors
     * carries per-row validation messages.
     */
    protected void saveFahImportLog(String code, Exception e, List<String> errors) {
        Map<String, Object> fields = new HashMap<>(2);
        fields.put("status", code);
        if (e != null) {
            fields.put("error", e);
        }
        FahImportLogDao.saveImportLog(batchId, entityId, flexTypeId, fields, errors);
    }

    /**
     * The date of a cell typed as a date or a number, or null for a cell of another type.
     */
    protected static Date getCellDate(Cell cell) {
        try {
            return cell.getDateCellValue();
        } catch (IllegalStateException | NumberFormatException e) {
            return null;
        }
    }
}
