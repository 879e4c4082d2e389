/*
 * Builds Excel (.xlsx) import templates for two model kinds, value-mapping tables and value-set
 * models, optionally filled with their existing lines, and publishes the result as a temporary
 * download URL. export picks a builder by entity id, and both builders lay out one grid. Row 0
 * holds a red note, rows 1 and 2 hold the header field numbers and names, and row 3 holds the
 * header values read from the model record. Rows 4 and 5 hold the entry column numbers and names,
 * and data starts at row 6. Entry columns are the enum columns placed before, then the model's
 * flex fields, then the after columns. For mappings, exportData writes raw values, reading each
 * column number back from row 4, and convertCellValue then rewrites stored ids and dropdown values
 * as numbers and names.
 */
package kd.fi.v2.fah.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.DateUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.FahDataValsetEntryPropEnum;
import kd.fi.v2.fah.constant.enums.FahDataValsetPropEnum;
import kd.fi.v2.fah.constant.enums.FahValMapEntryPropEnum;
import kd.fi.v2.fah.constant.enums.FahValMapMultiValueEnum;
import kd.fi.v2.fah.constant.enums.FahValMapPropEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.converters.basedata.IDConvertNumberHelper;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.MappingDataCollection;
import kd.fi.v2.fah.models.mapping.SingleLineMappingData;
import kd.fi.v2.fah.models.valueset.SingleValueSetData;
import kd.fi.v2.fah.models.valueset.ValueSetDataCollection;
import kd.fi.v2.fah.services.DBValueSetAndMappingServiceImpl;
import kd.fi.v2.fah.services.IDBValueSetAndMappingService;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.FahMappingUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Every method is static, and the only shared state is the logger and the two position markers.
 */
public class FahFlexExportUtil {
    /**
     * Receives the errors from closing streams and from dropdown metadata lookups, which are
     * logged rather than rethrown.
     */
    private static final Log logger = LogFactory.getLog(FahFlexExportUtil.class);
    /**
     * Matched against getPosition() of the entry enums so the header builders can place a column
     * before the flex fields; AFTER places it after them.
     */
    private static final String BEFORE = "before";
    private static final String AFTER = "after";

    /**
     * 导出映射取值、取数模型的模板和数据
     *
     * @param id 选择导出的模型单据id
     * @param entityId 实体id
     * @param withData 是否导出数据
     * @return 临时文件下载地址
     */
    public static String export(Long id, String entityId, boolean withData) {
        // Both streams are declared outside the try so the finally block can close whichever one
        // was opened, even when a later step throws.
        OutputStream fos = null;
        FileInputStream fis = null;
        try {
            // Used only for its display name, which prefixes the downloaded file name.
            MainEntityType valMapType = EntityMetadataCache.getDataEntityType(entityId);
            XSSFWorkbook workbook;
            if ("fah_valmap_typenew".equals(entityId)) {// 导出映射取值表
                workbook = buildWorkBookOfMapping(entityId, id, withData);
            } else if ("fah_valueset_type".equals(entityId)) {//导出取数模型
                workbook = buildWorkBookOfValueSet(entityId, id, withData);
            } else {
                // Any other entity id is rejected; the catch below wraps this in a KDBizException
                // like every other failure.
                throw new IllegalArgumentException("Not support data type");
            }
            // 写入完成后，将Workbook对象转换为文件流FileInputStream并上传至文件服务器：
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = Files.newOutputStream(temp.toPath());
            workbook.write(fos);
            // The file name is the entity's localized display name plus a localized suffix that
            // differs between a data export and an empty template.
            String fileName = valMapType.getDisplayName().getLocaleValue()
                    + (withData ? ResManager.loadKDString("引出数据.xlsx", "FahFlexExportUtil_0",
                            "fi-ai-business", new Object[0])
                            : ResManager.loadKDString("引入模板.xlsx", "FahFlexExportUtil_1",
                                    "fi-ai-business", new Object[0]));

            fis = new FileInputStream(temp);
            // The temp file is read back and stored in the platform temp file cache, which returns
            // the URL handed to the caller.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, fis, 60);
            // Closed here on the success path; the finally block closes it again, which a
            // FileInputStream tolerates.
            fis.close();
            return url;
        } catch (Exception e) {
            // Every failure, including I/O errors and the unsupported-entity error, surfaces as a
            // KDBizException carrying the original cause and message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Close errors are only logged, so they cannot replace the returned URL or the
            // exception already being thrown.
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }


    /**
     * 构建映射取值导出工作簿
     *
     * @param entityId 实体id
     * @param id 选择导出的模型单据id
     * @param withData 是否导出数据
     * @return 工作簿
     */
    public static XSSFWorkbook buildWorkBookOfMapping(String entityId, Long id, boolean withData) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        IDBValueSetAndMappingService valueSetService = new DBValueSetAndMappingServiceImpl();
        // Loads the mapping model; its meta lists the flex fields that become the middle entry
        // columns.
        MappingDataCollection mappingData = valueSetService.queryMappingData(id);
        FlexFieldGrpCfg meta = (FlexFieldGrpCfg) mappingData.getMeta();
        BaseMutableArrayMapStorage<String, FlexFieldCfg> collections = meta.getCollections();
        XSSFSheet sheet1 = workbook.createSheet(ResManager.loadKDString("映射取值", "FahFlexExportUtil_3", "fi-ai-business", new Object[0]));
        // 第一行标红--号名字通知
        XSSFRow noteRow = getRow(sheet1, 0);
        XSSFCell cell = createCell(sheet1, noteRow, 0, getCellStyle(workbook, true, false));
        cell.setCellValue(ResManager.loadKDString("红色带星号（*）的字段为必录字段", "FahFlexExportUtil_2", "fi-ai-business", new Object[0]));
        // 第二行 第三行定义好字段的id和名字
        XSSFRow numberRow = getRow(sheet1, 1);
        XSSFRow titleNumberRow = getRow(sheet1, 2);
        // Header columns follow FahValMapPropEnum declaration order, and row 3 is filled in the
        // same order, so the numbers, names and values stay aligned column by column.
        FahValMapPropEnum[] valMapPropEnums = FahValMapPropEnum.values();
        int enumLength = valMapPropEnums.length;
        for (int i = 0; i < enumLength; i++) {
            FahValMapPropEnum valMapPropEnum = valMapPropEnums[i];
            Boolean flag = valMapPropEnum.getFlag();
            cell = createCell(sheet1, numberRow, i, getCellStyle(workbook, false, true));
            cell.setCellValue(valMapPropEnum.getNumber());
            // Required header fields get a leading star here and, through the flag passed to
            // getCellStyle, red text.
            String realityName = Boolean.TRUE.equals(flag) ? "*" + valMapPropEnum.getName() : valMapPropEnum.getName();
            cell = createCell(sheet1, titleNumberRow, i, getCellStyle(workbook, flag, true));
            cell.setCellValue(realityName);
        }
        // Row 4 holds the entry column numbers that exportData reads back to classify each column;
        // row 5 holds their display names.
        XSSFRow entryNumberRow = getRow(sheet1, 4);
        XSSFRow entryTitleRow = getRow(sheet1, 5);
        int length = 0;
        //第一个表体表头字段，便于根据数据中字段编码获取单元格下标
        Map<Integer, PairTuple<String, Integer>> columIndexAndType = new HashMap<>(collections.size());
        FahValMapEntryPropEnum[] valMapEntryPropEnum = FahValMapEntryPropEnum.values();
        // Places the before columns starting at column 0 and returns the next free column index,
        // where the flex fields begin.
        length = createBeforeArrangeOfMapping(workbook, sheet1, entryNumberRow, entryTitleRow, valMapEntryPropEnum, length, BEFORE);
        for (FlexFieldCfg model : collections) {
            XSSFCell numberCell = createCell(sheet1, entryNumberRow, length, getCellStyle(workbook, false, true));
            numberCell.setCellValue(model.getNumber());
            // In a mapping, output fields are the required ones: their names get a star and red
            // text, while input fields stay plain.
            boolean isOutPut = MappingValueType.OUTPUT.getCode() == model.getFieldUsageType();
            XSSFCell titleNumberCell = createCell(sheet1, entryTitleRow, length, getCellStyle(workbook, isOutPut, true));
            titleNumberCell.setCellValue(isOutPut ? "*" + model.getName() : model.getName());
            // Keeps the field number and usage type; exportData writes a line's values only into
            // columns whose usage type equals the line's mapValueType.
            columIndexAndType.put(length, new PairTuple<>(model.getNumber(), model.getFieldUsageType()));
            length++;
        }
        // length includes the after-columns, so exportData and the text-column styling cover the
        // before, flex and after columns.
        length = createBeforeArrangeOfMapping(workbook, sheet1, entryNumberRow, entryTitleRow, valMapEntryPropEnum, length, AFTER);
        // Row 3 holds the model's own header values, queried with the same enum numbers that head
        // the columns in row 1.
        XSSFRow headValRow = getRow(sheet1, 3);
        Object[] numberArr = Arrays.stream(FahValMapPropEnum.values()).map(FahValMapPropEnum::getNumber).toArray();
        String selectFields = StringUtils.join(numberArr, ",");
        // If queryOne returns null, every header value cell below is written as an empty string.
        DynamicObject valueMapType = QueryServiceHelper.queryOne(entityId, selectFields, new QFilter("id", "=", id).toArray());
        for( int i = 0; i < FahValMapPropEnum.values().length; i++ ){
            FahValMapPropEnum valMapPropEnum = FahValMapPropEnum.values()[i];
            cell = createCell(sheet1, headValRow, i, getCellStyle(workbook, false, false));
            cell.setCellValue(null != valueMapType ?valueMapType.getString(valMapPropEnum.getNumber()) : "");
        }
        // With data, entry rows are filled from row 6; otherwise a second sheet is added as a
        // helper for adding rows in bulk to the template.
        if (withData) {
            exportData(workbook, sheet1, mappingData, length, columIndexAndType);
        } else {
            XSSFSheet sheet2 = workbook.createSheet(ResManager.loadKDString("批量增行", "FahFlexExportUtil_4", "fi-ai-business", new Object[0]));
            int startRow = 0;
            // Each FahValMapMultiValueEnum constant gets its own row on the second sheet, with its
            // name in a yellow first cell and an optional note.
            for (FahValMapMultiValueEnum valueEnum : FahValMapMultiValueEnum.values()) {
                int columIndex = 0;
                XSSFRow row = getRow(sheet2, startRow++);
                XSSFCell xssfCell = createCell(sheet2, row, columIndex++, getCellStyle(workbook, false, true, HSSFColor.HSSFColorPredefined.YELLOW));
                if(StringUtils.isNotEmpty(valueEnum.getComment())){
                    // The note box spans three columns to the right of the cell and two rows below
                    // it.
                    addCellComment(sheet2,valueEnum.getComment(),xssfCell,3,2);
                }
                xssfCell.setCellValue(valueEnum.getName());
                // Only the column-number and column-name rows list fields, and only input fields,
                // written right of the label in collections order; the label is restyled with the
                // grey default fill.
                if (FahValMapMultiValueEnum.COLUMN_NUMBER == valueEnum || FahValMapMultiValueEnum.COLUMN_NAME == valueEnum) {
                    CellStyle cellStyle = getCellStyle(workbook, false, true);
                    xssfCell.setCellStyle(cellStyle);
                    for (FlexFieldCfg fieldCfg : collections) {
                        if (MappingValueType.INPUT.getCode() == fieldCfg.getFieldUsageType()) {
                            XSSFCell fCell = createCell(sheet2, row, columIndex++, cellStyle);
                            fCell.setCellValue(FahValMapMultiValueEnum.COLUMN_NUMBER == valueEnum ? fieldCfg.getNumber() : fieldCfg.getName());
                        }
                    }
                }
            }
        }
        // Gives every entry column up to length a text default style, so values typed later into
        // empty cells stay text instead of being reformatted as numbers.
        for (int i = 0; i < length; i++) {
            setColumnStyleOfText(workbook, sheet1, i);
        }
        return workbook;
    }

    /**
     * 添加批注
     * @param sheet
     * @param commentVal
     * @param cell
     * @param colIncrement
     * @param rowIncrement
     */
    private static void addCellComment(XSSFSheet sheet, String commentVal, XSSFCell cell, int colIncrement, int rowIncrement) {
        // The anchor runs from the cell's own position to colIncrement columns right and
        // rowIncrement rows down, which sets the note box size; e.g. a cell at column 2, row 5
        // with increments 1 and 1 gets a box reaching column 3, row 6.
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(
                0,0,0,0,cell.getColumnIndex(),cell.getRowIndex(),
                cell.getColumnIndex()+colIncrement,
                cell.getRowIndex()+rowIncrement));
        comment.setString(new XSSFRichTextString(commentVal));
        cell.setCellComment(comment);
    }

    /**
     * Writes mapping lines from row 6 and collects, per referenced entity or type, the ids that
     * convertCellValue turns into numbers. Row 4 must hold a cell for every column below length,
     * because each column number is read back from there.
     */
    private static void exportData(XSSFWorkbook workbook, XSSFSheet sheet1, MappingDataCollection mappingData, int length, Map<Integer, PairTuple<String, Integer>> columIndexAndType) {
        // Data rows start below the six header rows 0 to 5.
        int rowIndex = 6;
        XSSFRow columNumRow = getRow(sheet1, 4);
        String[] columNumList = new String[length];
        // For each column that needs id-to-number conversion, holds the value type and its lookup
        // key: the entity name for BaseProp, the type id for AssistProp and account assist
        // dimensions.
        Map<Integer, PairTuple<DataValueTypeEnum, Object>> flexColumInfoMap = new LinkedHashMap<>();
        // These three maps gather the ids found in the data, grouped by lookup key, so each group
        // can be resolved with one query.
        Map<String, Set<Long>> basePropIdMap = new HashMap<>();
        Map<Long, Set<Long>> assistPropIdMap = new HashMap<>();
        Map<Long, Set<Long>> asstPropIdMap = new HashMap<>();
        // 单选、多选字段
        Map<Integer,PairTuple<String,String>> checkBoxEntityAndFieldMap = new HashMap<>();
        FlexFieldGrpCfg meta = (FlexFieldGrpCfg) mappingData.getMeta();
        BaseMutableArrayMapStorage<String, FlexFieldCfg> collections = meta.getCollections();
        // Classifies each column once before any data is written; a flex column whose number is
        // not in the meta gets no conversion.
        for (int i = 0; i < columNumList.length; i++) {
            String columNum = columNumRow.getCell(i).getStringCellValue();
            columNumList[i] = columNum;
            PairTuple<String, Integer> tuple = columIndexAndType.get(i);
            if (null != tuple) {
                FlexFieldCfg flexFieldCfg = collections.get(columNum);
                if (null == flexFieldCfg) {
                    continue;
                }
                if (DataValueTypeEnum.BaseProp == flexFieldCfg.getDataType()) {
                    flexColumInfoMap.putIfAbsent(i, new PairTuple<>(flexFieldCfg.getDataType(), flexFieldCfg.getRefEntity()));
                } else if (DataValueTypeEnum.AssistProp == flexFieldCfg.getDataType()) {
                    flexColumInfoMap.putIfAbsent(i, new PairTuple<>(flexFieldCfg.getDataType(), flexFieldCfg.getRefTypeId()));
                }else if(DataValueTypeEnum.Kingdee_AcctAssistDim == flexFieldCfg.getDataType()){
                    flexColumInfoMap.putIfAbsent(i, new PairTuple<>(flexFieldCfg.getDataType(), flexFieldCfg.getRefTypeId()));
                }else if(DataValueTypeEnum.Kingdee_BillDropDownList == flexFieldCfg.getDataType()){
                    // Dropdown columns keep the bill entity and field number so their combo items
                    // can be loaded from metadata.
                    checkBoxEntityAndFieldMap.putIfAbsent(i,new PairTuple<>(flexFieldCfg.getRefEntity(),flexFieldCfg.getRefFieldNum()));
                }
            } else if (FahValMapEntryPropEnum.OWNORG.getNumber().equals(columNum)) {
                flexColumInfoMap.putIfAbsent(i, new PairTuple<>(DataValueTypeEnum.BaseProp, "bos_org"));
            }
        }
        List<SingleLineMappingData> dataCol = mappingData.getDataCol();
        // Maps each orgGroupId_serialNumber key to its sheet row, so lines sharing a key fill one
        // row.
        Map<String, Integer> rowAndIndexMap = new HashMap<>();
        XSSFRow row;
        XSSFCell cell;
        Object value;
        //设为文本类型
        CellStyle cellStyle = workbook.createCellStyle();
        //设置cell的样式为文本
        XSSFDataFormat format = workbook.createDataFormat();
        cellStyle.setDataFormat(format.getFormat("@"));
        for (SingleLineMappingData data : dataCol) {
            // Lines are merged by key; e.g. an input line and an output line both with org group
            // 100 and serial 1 give key 100_1, the first takes row 6 and the second reuses it.
            String rowPk = data.getOrgGroupId() + "_" + data.getSerialNumber();
            Integer index = rowAndIndexMap.get(rowPk);
            // needAdd is true only for the first line of a key, so fixed columns are written once
            // per row and later lines do not overwrite them.
            boolean needAdd = false;
            if (null == index) {
                index = rowIndex++;
                needAdd = true;
                rowAndIndexMap.put(rowPk, index);
            }
            row = getRow(sheet1, index);
            // flexIndex walks the line's values array in step with the matching flex columns, so
            // the values must be ordered like those columns within one usage type.
            int flexIndex = 0;
            for (int i = 0; i < length; i++) {
                String columNumber = columNumList[i];
                cell = null;
                value = null;
                PairTuple<String, Integer> tuple = columIndexAndType.get(i);
                // 组织、汇率类型等
                if (null == tuple) {
                    if (needAdd) {
                        cell = row.createCell(i);
                        // Fixed columns read the line's field by column number; the owning-org
                        // value is also collected and must parse as a long.
                        value = data.get(columNumber);
                        if (FahValMapEntryPropEnum.OWNORG.getNumber().equals(columNumber)) {
                            basePropIdMap.computeIfAbsent("bos_org", v -> new HashSet<>()).add(Long.parseLong(String.valueOf(value)));
                        }
                    }
                } else if (data.getMapValueType() == tuple.getValue().intValue()) {
                    cell = row.createCell(i);
                    // If the values array is null or shorter than the matching columns, the
                    // remaining cells are created with empty values.
                    if (null != data.getValues() && flexIndex < data.getValues().length) {
                        value = data.getValues()[flexIndex++];
                        FlexFieldCfg flexFieldCfg = collections.get(columNumber);
                        boolean hasId = null != value && !String.valueOf(value).isEmpty();
                        if (hasId && DataValueTypeEnum.BaseProp == flexFieldCfg.getDataType()) {
                            // Ids are grouped by referenced entity so each entity is queried once
                            // in convertCellValue. Empty values are skipped; a non-numeric value
                            // throws here.
                            basePropIdMap.computeIfAbsent(flexFieldCfg.getRefEntity(), v -> new HashSet<>()).add(Long.parseLong(String.valueOf(value)));
                        } else if (hasId && DataValueTypeEnum.AssistProp == flexFieldCfg.getDataType()) {
                            assistPropIdMap.computeIfAbsent(flexFieldCfg.getRefTypeId(), v -> new HashSet<>()).add(Long.parseLong(String.valueOf(value)));
                        }else if(hasId && DataValueTypeEnum.Kingdee_AcctAssistDim == flexFieldCfg.getDataType()){
                            asstPropIdMap.computeIfAbsent(flexFieldCfg.getRefTypeId(), v -> new HashSet<>()).add(Long.parseLong(String.valueOf(value)));
                        }
                    }
                }
                // Dates become formatted strings; a null result is written as an empty cell.
                if (value instanceof Date) {
                    value = getFormatDateValue(value, columNumber);
                }
                // cell stays null for fixed columns on a repeated key and for flex columns of the
                // other usage type, so those cells keep what an earlier line wrote.
                if(null != cell){
                    cell.setCellValue(null == value ? "" : String.valueOf(value));
                    cell.setCellStyle(cellStyle);
                }
            }
        }
        // Dropdown dictionaries are loaded only after all rows are written, keyed by the same
        // column index used in the sheet.
        Map<Integer, Map<String, LocaleString>> checkBoxComboItems = getCheckBoxComboItems(checkBoxEntityAndFieldMap);
        //数字编码 转 名称
        if (!flexColumInfoMap.isEmpty() || !checkBoxComboItems.isEmpty()) {
            convertCellValue(sheet1, flexColumInfoMap, basePropIdMap, assistPropIdMap,asstPropIdMap, checkBoxComboItems, cellStyle);
        }
    }

    /**
     * 获取单选字段的选项字典Map:key: 下拉选项值；value: 下拉选项名称
     * @param checkBoxEntityAndFieldMap
     * @return
     */
    private static Map<Integer, Map<String, LocaleString>> getCheckBoxComboItems(Map<Integer, PairTuple<String, String>> checkBoxEntityAndFieldMap) {
        Map<Integer, Map<String, LocaleString>> checkBoxComboItems = new HashMap<>();
        for (Map.Entry<Integer, PairTuple<String, String>> entry : checkBoxEntityAndFieldMap.entrySet()) {
            try{
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entry.getValue().getKey());
                DynamicProperty comboProperty = entityType.getProperty(entry.getValue().getValue());
                // Only a ComboProp carries items; any other property type leaves the column
                // unconverted.
                if( comboProperty instanceof ComboProp){
                    // Maps each combo item value to its localized name; if two items share a
                    // value, the later one wins.
                    Map<String, LocaleString> valAndNameMap = ((ComboProp) comboProperty).getComboItems().stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName, (key1, key2) -> key2));
                    checkBoxComboItems.put(entry.getKey(),valAndNameMap);
                }
            }catch(Exception e){
                logger.error(e);
            }
        }
        return checkBoxComboItems;
    }

    /**
     * Passes the date to FahMappingUtils.dateIsEquals with a flag that is true only for the
     * effective-date column, then formats any non-null result with DateUtil's short format. A null
     * result is returned unchanged, and callers write it as an empty string.
     */
    private static Object getFormatDateValue(Object dateValue, String columNum) {
        dateValue = FahMappingUtils.dateIsEquals((Date) dateValue, FahDataValsetEntryPropEnum.EFFECTDATE.getNumber().equals(columNum));
        if (null != dateValue) {
            dateValue = DateUtil.getShort2Format().format(dateValue);
        }
        return dateValue;
    }

    /**
     * Replaces raw values in the data rows with readable text in two phases: batched lookups per
     * entity or type first, then one pass over every data row.
     */
    private static void convertCellValue(XSSFSheet sheet1, Map<Integer, PairTuple<DataValueTypeEnum, Object>> flexColumInfoMap, Map<String, Set<Long>> basePropIdMap, Map<Long, Set<Long>> assistPropIdMap, Map<Long, Set<Long>> asstPropIdMap, Map<Integer, Map<String, LocaleString>> checkBoxComboItems, CellStyle cellStyle) {
        Map<String, Map<Long, String>> basePropNumberMap = new HashMap<>(basePropIdMap.size());
        Map<Long, Map<Long, String>> assistPropNumberMap = new HashMap<>(assistPropIdMap.size());
        Map<Long, Map<Long, String>> asstPropNumberMap = new HashMap<>(asstPropIdMap.size());
        // One query per referenced entity or type resolves all collected ids at once, instead of
        // one query per cell.
        for (Map.Entry<String, Set<Long>> entry : basePropIdMap.entrySet()) {
            Map<Long, String> numberMap = IDConvertNumberHelper.queryBaseDataNumbers(entry.getKey(), entry.getValue(), null);
            basePropNumberMap.put(entry.getKey(), numberMap);
        }
        for (Map.Entry<Long, Set<Long>> entry : assistPropIdMap.entrySet()) {
            Map<Long, String> numberMap = IDConvertNumberHelper.queryAssistantIds(entry.getKey(), entry.getValue());
            assistPropNumberMap.put(entry.getKey(), numberMap);
        }
        for (Map.Entry<Long, Set<Long>> entry : asstPropIdMap.entrySet()) {
            Map<Long, String> numberMap = IDConvertNumberHelper.getAsstDimTypeByEntryId(entry.getKey(), entry.getValue(), null);
            asstPropNumberMap.put(entry.getKey(), numberMap);
        }
        // The sheet has physical rows 0 to 5 plus one contiguous row per distinct line key, so the
        // count is 6 plus that number; e.g. three keys give 9, and rows 6, 7 and 8 are visited.
        int rows = sheet1.getPhysicalNumberOfRows();
        XSSFRow row;
        XSSFCell cell;
        // Despite its name, this counter is a row index starting at the first data row.
        int columnIndex = 6;
        for (; columnIndex < rows; columnIndex++) {
            row = sheet1.getRow(columnIndex);
            for (Map.Entry<Integer, PairTuple<DataValueTypeEnum, Object>> entry : flexColumInfoMap.entrySet()) {
                cell = row.getCell(entry.getKey());
                PairTuple<DataValueTypeEnum, Object> tuple = entry.getValue();
                Map<Long, String> idAndNumber = null;
                // The lookup key is stored as an Object; it is used as a string for BaseProp
                // entities and parsed back to a long for the two type-id kinds.
                String type = String.valueOf(tuple.getValue());
                if (DataValueTypeEnum.BaseProp == tuple.getKey()) {
                    idAndNumber = basePropNumberMap.get(type);
                } else if( DataValueTypeEnum.AssistProp == tuple.getKey()) {
                    idAndNumber = assistPropNumberMap.get(Long.valueOf(type));
                }else if(DataValueTypeEnum.Kingdee_AcctAssistDim == tuple.getKey()){
                    idAndNumber = asstPropNumberMap.get(Long.valueOf(type));
                }
                if (null != cell && null != idAndNumber && StringUtils.isNotEmpty(cell.getStringCellValue())) {
                    // Cells hold raw ids written as text in exportData; empty cells are skipped and
                    // a non-numeric cell makes parseLong throw. An id with no matching number becomes an empty
                    // string rather than keeping the raw id.
                    String newValue = idAndNumber.get(Long.parseLong(cell.getStringCellValue()));
                    cell.setCellValue(null != newValue ? newValue : "");
                    cell.setCellStyle(cellStyle);
                }
            }
            // Dropdown cells hold the stored option value, which is replaced by the option's
            // Simplified Chinese name, or by an empty string when no option matches.
            for( Map.Entry<Integer,Map<String,LocaleString>> entry : checkBoxComboItems.entrySet()){
                cell = row.getCell(entry.getKey());
                if (null == cell) {
                    continue;
                }
                Map<String, LocaleString> numberAndNames = entry.getValue();
                LocaleString name = numberAndNames.get(cell.getStringCellValue());
                cell.setCellValue(null != name ? name.getLocaleValue_zh_CN() : "");
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Builds the value-set workbook with the same row layout as the mapping sheet, but no flex
     * field is starred, lines are not merged, and values are written as stored, with no id or
     * dropdown conversion.
     */
    public static XSSFWorkbook buildWorkBookOfValueSet(String entityId, Long id, boolean withData) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // The sheet name is fixed and not localized, and no helper sheet is added even for a
        // template.
        XSSFSheet sheet1 = workbook.createSheet("Sheet1");
        IDBValueSetAndMappingService valueSetService = new DBValueSetAndMappingServiceImpl();
        ValueSetDataCollection valueSetData = valueSetService.queryValueSetData(id);
        FlexFieldGrpCfg meta = valueSetData.getMeta();
        BaseMutableArrayMapStorage<String, FlexFieldCfg> collections = meta.getCollections();
        FahDataValsetPropEnum[] values = FahDataValsetPropEnum.values();
        int enumLength = values.length;
        FahDataValsetEntryPropEnum[] entryValues = FahDataValsetEntryPropEnum.values();
        // 第一行标红--号名字通知
        XSSFRow noteRow = getRow(sheet1, 0);
        XSSFCell cell = createCell(sheet1, noteRow, 0, getCellStyle(workbook, true, false));
        cell.setCellValue(ResManager.loadKDString("红色带星号（*）的字段为必录字段", "FahFlexExportUtil_2", "fi-ai-business", new Object[0]));
        // 第二行 第三行定义好字段的id和名字
        XSSFRow numberRow = getRow(sheet1, 1);
        XSSFRow titleNumberRow = getRow(sheet1, 2);
        for (int i = 0; i < enumLength; i++) {
            FahDataValsetPropEnum valueSetEntryPropEnum = values[i];
            Boolean flag = valueSetEntryPropEnum.getFlag();
            cell = createCell(sheet1, numberRow, i, getCellStyle(workbook, false, true));
            cell.setCellValue(valueSetEntryPropEnum.getNumber());
            // The flag is unboxed here; a true flag adds the star and red text to the header name.
            String realityName = flag ? "*" + valueSetEntryPropEnum.getName() : valueSetEntryPropEnum.getName();
            cell = createCell(sheet1, titleNumberRow, i, getCellStyle(workbook, flag, true));
            cell.setCellValue(realityName);
        }
        XSSFRow entryNumberRow = getRow(sheet1, 4);
        XSSFRow entryTitleRow = getRow(sheet1, 5);
        int length = 0;
        // Places the before columns from column 0; the returned index is where the flex fields
        // start.
        length = createBeforeArrange(workbook, sheet1, entryNumberRow, entryTitleRow, entryValues, length, BEFORE);
        for (FlexFieldCfg model : collections) {
            XSSFCell numberCell = createCell(sheet1, entryNumberRow, length, getCellStyle(workbook, false, true));
            numberCell.setCellValue(model.getNumber());
            // Flex fields are never marked required here, unlike output fields in a mapping sheet.
            XSSFCell titleNumberCell = createCell(sheet1, entryTitleRow, length, getCellStyle(workbook, false, true));
            titleNumberCell.setCellValue(model.getName());
            length++;
        }
        length = createBeforeArrange(workbook, sheet1, entryNumberRow, entryTitleRow, entryValues, length, AFTER);
        XSSFRow headValRow = getRow(sheet1, 3);
        Object[] numberArr = Arrays.stream(FahDataValsetPropEnum.values()).map(FahDataValsetPropEnum::getNumber).toArray();
        String selectFields = StringUtils.join(numberArr, ",");
        // If queryOne returns null, the header value cells in row 3 are left as empty strings.
        DynamicObject valueSetType = QueryServiceHelper.queryOne(entityId, selectFields, new QFilter("id", "=", id).toArray());
        for (int i = 0; i < enumLength; i++) {
            FahDataValsetPropEnum propEnum = values[i];
            cell = createCell(sheet1, headValRow, i, getCellStyle(workbook, false, false));
            cell.setCellValue(null != valueSetType ? valueSetType.getString(propEnum.getNumber()) : "");
        }
        if (withData) {
            // Each data line gets its own row from row 6 in list order; there is no merging by key
            // as in the mapping export.
            int rowIndex = 6;
            XSSFRow columNumRow = getRow(sheet1, 4);
            String[] columNumList = new String[length];
            for (int i = 0; i < columNumList.length; i++) {
                // Column numbers are read back from row 4 so each column can be matched to a named
                // field or a flex value.
                columNumList[i] = columNumRow.getCell(i).getStringCellValue();
            }
            List<SingleValueSetData> dataCol = valueSetData.getDataCol();
            CellStyle cellStyle = workbook.createCellStyle();
            // 设置cell的样式为文本
            XSSFDataFormat format = workbook.createDataFormat();
            cellStyle.setDataFormat(format.getFormat("@"));
            for (SingleValueSetData data : dataCol) {
                XSSFRow row = getRow(sheet1, rowIndex++);
                int flexSeq = 0;
                for (int i = 0; i < length; i++) {
                    XSSFCell rowcell = row.createCell(i);
                    Object value = null;
                    String columNum = columNumList[i];
                    // A column whose number is a known entry enum value reads that named field
                    // from the line; every other column is a flex column and takes the next value
                    // from the values array in order.
                    if (null != FahDataValsetEntryPropEnum.getEnumByNumber((columNum))) {
                        value = data.get(columNum);
                    } else if (null != data.getValues() && flexSeq < data.getValues().length) {
                        value = data.getValues()[flexSeq++];
                    }
                    if (value instanceof Date) {
                        value = getFormatDateValue(value, columNum);
                    }
                    if (null != rowcell) {
                        rowcell.setCellValue(null == value ? "" : String.valueOf(value));
                        rowcell.setCellStyle(cellStyle);
                    }
                }
            }
        }
        // Gives every entry column a text default style, so values typed later into empty cells
        // stay text.
        for (int i = 0; i < length; i++) {
            setColumnStyleOfText(workbook, sheet1, i);
        }
        return workbook;
    }

    /**
     * Creates a new text-format style for each call and sets it as the column's default style,
     * which applies to cells the user fills in later.
     */
    private static void setColumnStyleOfText(XSSFWorkbook workbook, XSSFSheet sheet, int columnIndex) {
        CellStyle style = workbook.createCellStyle();
        XSSFDataFormat format = workbook.createDataFormat();
        style.setDataFormat(format.getFormat("@"));
        sheet.setDefaultColumnStyle(columnIndex, style);
    }

    /**
     * Writes number and name header cells for each entry enum value whose position equals the
     * given one, in declaration order, starting at column length. It returns the next free column;
     * e.g. starting at 0 with three before values fills columns 0 to 2 and returns 3.
     */
    private static int createBeforeArrange(XSSFWorkbook workbook, XSSFSheet sheet, XSSFRow titleNumberRow, XSSFRow titleNameRow, FahDataValsetEntryPropEnum[] entryValues, int length, String position) {
        int site = length;
        for (FahDataValsetEntryPropEnum value : entryValues) {
            if (position.equals(value.getPosition())) {
                Boolean flag = value.getFlag();
                XSSFCell numberCell = createCell(sheet, titleNumberRow, site, getCellStyle(workbook, false, true));
                numberCell.setCellValue(value.getNumber());
                String realityName = flag ? "*" + value.getName() : value.getName();
                XSSFCell numberCellName = createCell(sheet, titleNameRow, site, getCellStyle(workbook, flag, true));
                numberCellName.setCellValue(realityName);
                // The note box reaches one column right and one row down from the name cell.
                if(StringUtils.isNotEmpty(value.getComment())){
                    addCellComment(sheet, value.getComment(), numberCellName, 1, 1);
                }
                site++;
            }
        }
        return site;
    }

    /**
     * The mapping counterpart of createBeforeArrange, called twice: with BEFORE at column 0 and
     * with AFTER right after the flex fields.
     */
    private static int createBeforeArrangeOfMapping(XSSFWorkbook workbook, XSSFSheet sheet, XSSFRow titleNumberRow, XSSFRow titleNameRow, FahValMapEntryPropEnum[] entryValues, int length, String position) {
        int site = length;
        for (FahValMapEntryPropEnum value : entryValues) {
            if (position.equals(value.getPosition())) {
                Boolean flag = value.getFlag();
                XSSFCell numberCell = createCell(sheet, titleNumberRow, site, getCellStyle(workbook, false, true));
                numberCell.setCellValue(value.getNumber());
                String realityName = flag ? "*" + value.getName() : value.getName();
                XSSFCell numberCellName = createCell(sheet, titleNameRow, site, getCellStyle(workbook, flag, true));
                numberCellName.setCellValue(realityName);
                if(StringUtils.isNotEmpty(value.getComment())){
                    addCellComment(sheet, value.getComment(), numberCellName, 1, 1);
                }
                site++;
            }
        }
        return site;
    }

    /**
     * 稍微优化一下，如果row不为空，就不要再继续创建了（可能之前已经添加过了）
     */
    public static XSSFRow getRow(XSSFSheet sheet, int r) {
        // Reusing an existing row matters because createRow on an occupied index replaces the row
        // and drops its cells; exportData relies on this when several lines share a row key.
        XSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 创建带样式的cell并设置列宽
     *
     */
    public static XSSFCell createCell(XSSFSheet sheet, XSSFRow row, int column, CellStyle style) {
        // Any cell already at this column is replaced.
        XSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        // 31 * 200 = 6200 units of 1/256 character, about 24 characters wide; the width is set
        // again on every call for the column.
        sheet.setColumnWidth(column, 31 * 200);
        return cell;
    }

    public static CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // Passing a null color makes default cells use the grey fill.
        return getCellStyle(workbook, isHighLight, isDefaultCell,null);
    }

    /**
     * @param isHighLight    是否标红
     * @param isDefaultCell  是否默认样式
     * @return
     */
    public static CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell, HSSFColor.HSSFColorPredefined groundColor) {
        // A new style is created on every call, so each styled cell adds its own style to the
        // workbook.
        CellStyle cs = workbook.createCellStyle();
        String alignment = "default";
        //无对应枚举时使用常规对齐
        cs.setAlignment(getAlignment(alignment));
        // Highlighting only sets a red font; whether there is a fill is decided separately by
        // isDefaultCell.
        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
        }
        if (isDefaultCell) {
            // Without a given color, header cells get a 25 percent grey solid fill; the helper
            // sheet passes yellow for its labels.
            if(null == groundColor){
                groundColor = HSSFColor.HSSFColorPredefined.GREY_25_PERCENT;
            }
            cs.setFillForegroundColor(groundColor.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        //设置样式为文本
        DataFormat xssfDataFormat = workbook.createDataFormat();
        // Text format, so values in header cells are shown exactly as written.
        cs.setDataFormat(xssfDataFormat.getFormat("@"));
        return cs;
    }

    /**
     * Upper-cases the name and looks up the enum constant; e.g. "center" gives CENTER, while
     * "default" or a null argument makes the lookup throw and yields GENERAL.
     */
    public static HorizontalAlignment getAlignment(final String align) {
        try {
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }
}
