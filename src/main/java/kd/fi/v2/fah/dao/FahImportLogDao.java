package kd.fi.v2.fah.dao;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.ImportLogStatusEnum;
import kd.fi.v2.fah.models.flex.IFlexFieldMeta;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <b> 弹性域数据引入日志DAO </b>
 * <p>
 * One import log per import batch (form fah_flex_importlog, keyed by the batch id), plus the check
 * that imported value set codes exist.
 * </p>
 */
public final class FahImportLogDao {

    /**
     * Key of the field map that carries an exception; every other key is a log field.
     */
    private static final String Error_Key = "error";

    /**
     * 错误信息字段的最大长度
     */
    private static final int Max_Msg_Length = 255;

    private FahImportLogDao() {
    }

    /**
     * Saves the import log of a batch. Without fields, the log is created with status processing;
     * with fields, the log of the batch is loaded (or created when missing) and each field is set on
     * it, e.g. "status" to an {@link ImportLogStatusEnum} code. The exception under "error" and the
     * error messages are added as detail rows. The log is saved outside the caller's transaction,
     * so it stays when the import is rolled back.
     *
     * @param batchId    批次号, the log's id
     * @param entityId   引入的单据标识
     * @param flexTypeId 值集/映射类型id
     * @param fields     log fields to set, may be null
     * @param errors     error messages, may be null
     */
    public static void saveImportLog(Object batchId, String entityId, long flexTypeId, Map<String, Object> fields,
                                     List<String> errors) {
        Date now = new Date();
        DynamicObject importLog = null;
        // Without fields there is no lookup, and a new log is always built.
        if (fields != null && batchId != null) {
            importLog = BusinessDataServiceHelper.loadSingle(batchId, FormConstant.FAH_FLEX_IMPORTLOG);
        }
        if (importLog == null) {
            importLog = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_FLEX_IMPORTLOG);
            // Without a batch id, the id is left unset on the new log.
            if (batchId != null) {
                importLog.set("id", batchId);
            }
            importLog.set("entityid", entityId);
            importLog.set("flextypeid", flexTypeId);
            // Only a newly built log gets status processing. A "status" entry in fields is set
            // later and overrides it.
            importLog.set("status", ImportLogStatusEnum.PROCESSING.getCode());
            importLog.set("creatorid", RequestContext.get().getCurrUserId());
            importLog.set("createtime", now);
        }
        importLog.set("modifytime", now);

        DynamicObjectCollection entryEntity = importLog.getDynamicObjectCollection("entryentity");
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                // The "error" entry is never set as a log field.
                if (Error_Key.equals(field.getKey())) {
                    Object error = field.getValue();
                    // Any other value is turned into text. A null value gives the text "null" and
                    // so still adds a row.
                    addErrorRow(entryEntity, error instanceof Exception
                            ? ExceptionUtils.getExceptionStackTraceMessage((Exception) error) : String.valueOf(error));
                } else {
                    importLog.set(field.getKey(), field.getValue());
                }
            }
        }
        if (errors != null) {
            for (String error : errors) {
                addErrorRow(entryEntity, error);
            }
        }

        try (TXHandle h = TX.notSupported()) {
            SaveServiceHelper.save(new DynamicObject[]{importLog});
        }
    }

    /**
     * Finds imported value set codes that do not exist. A code counts as existing when its value set
     * holds an enabled value with that number that is valid today. The value set of a field is its
     * reference type id; a field without one names its value set type by number in its reference
     * entity.
     *
     * @param numbersByField value set field ==>> imported codes
     * @return value set field ==>> codes not found; fields whose codes all exist are absent
     */
    public static Map<IFlexFieldMeta, Set<String>> findNotValueSet(Map<IFlexFieldMeta, Set<String>> numbersByField) {
        Map<IFlexFieldMeta, Set<String>> result = new LinkedHashMap<>();
        if (numbersByField == null || numbersByField.isEmpty()) {
            return result;
        }
        Date today = getToday();
        for (Map.Entry<IFlexFieldMeta, Set<String>> entry : numbersByField.entrySet()) {
            IFlexFieldMeta fieldMeta = entry.getKey();
            Set<String> numbers = entry.getValue();
            // A null field or an empty code set is skipped and never appears in the result.
            if (fieldMeta == null || numbers == null || numbers.isEmpty()) {
                continue;
            }
            // One query is run per field.
            Set<String> existNumbers = queryExistValueSetNumbers(fieldMeta, numbers, today);
            Set<String> notFound = new HashSet<>();
            for (String number : numbers) {
                // Empty codes are never reported as missing.
                if (StringUtils.isNotEmpty(number) && !existNumbers.contains(number)) {
                    notFound.add(number);
                }
            }
            if (!notFound.isEmpty()) {
                result.put(fieldMeta, notFound);
            }
        }
        return result;
    }

    private static Set<String> queryExistValueSetNumbers(IFlexFieldMeta fieldMeta, Set<String> numbers, Date today) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fnumber fnumber from t_fah_flex_valueset a ");
        Long valueSetTypeId = fieldMeta.getRefTypeId();
        // 0 counts as no reference type id.
        if (valueSetTypeId != null && valueSetTypeId != 0L) {
            sql.append("where a.fvaluesettypeid = ? ", valueSetTypeId);
        } else {
            sql.append("join t_fah_valueset_type b on a.fvaluesettypeid = b.fid where b.fnumber = ? ", fieldMeta.getRefEntity());
        }
        // Both date bounds are inclusive and compared with today's midnight. E.g. a value whose
        // fexpiredate is today at 00:00 still counts.
        sql.append("and a.fenable = ? and a.feffectdate <= ? and a.fexpiredate >= ? ", "1", today, today);
        sql.appendIn("and a.fnumber", numbers.toArray());

        Set<String> existNumbers = new HashSet<>(numbers.size());
        try (DataSet dataSet = DB.queryDataSet(FahImportLogDao.class.getName() + ".findNotValueSet",
                FAHCommonConstant.FI, sql)) {
            for (Row row : dataSet) {
                existNumbers.add(row.getString("fnumber"));
            }
        }
        return existNumbers;
    }

    private static void addErrorRow(DynamicObjectCollection entryEntity, String msg) {
        if (msg == null) {
            return;
        }
        DynamicObject row = entryEntity.addNew();
        // seq is the size after addNew, so the first row gets 1 and the next 2.
        row.set("seq", entryEntity.size());
        // msg keeps at most 255 characters, e.g. a 300-character stack trace is cut to 255, while
        // msg_tag keeps it whole.
        row.set("msg", msg.length() > Max_Msg_Length ? msg.substring(0, Max_Msg_Length) : msg);
        row.set("msg_tag", msg);
    }

    private static Date getToday() {
        // Midnight in the JVM's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
