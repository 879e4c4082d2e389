/*
 * Runs validation queries against the temporary table of imported flex values, each limited to one
 * batch through a bound batch id. Three methods turn matching rows into localized error messages.
 * One returns raw pairs of excel row number and value number, leaving the message to the caller.
 * Each method opens and closes its own data set in try-with-resources, so the checks share no
 * state and can be called in any order.
 */
package kd.fi.v2.fah.dao;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.util.FahUploadDataValUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Checks on the imported flex values held in the temporary table.
 */
public class FlexMapValTempDao {
    /**
     * Finds imported values whose number already exists in the target value set.
     * @param batchId
     * @return pairs of excel row number and value number
     */
    public static List<Object[]> queryDaplicateValset(Long batchId) {
        List<Object[]> numberList = new LinkedList<>();
        // The join matches on both value set type and number, so a number counts as already
        // existing only against values of the same type. The batch filter in the ON clause of this
        // inner join acts like a WHERE filter.
        String sql = "select a.fnumber as fnumber,a.fexcelrownum as fexcelrownum from t_fah_flex_val_tmp a join t_fah_flex_valueset b on a.fvaltypeid = b.fvaluesettypeid and a.fnumber = b.fnumber and a.fbatchid = ?";
        SqlBuilder sb = new SqlBuilder();
        sb.append(sql, new Object[]{batchId});
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Slot 0 holds the row number as Integer and slot 1 the value number; the list is
                // empty when nothing matches.
                Object[] numbers = new Object[2];
                numbers[0] = row.getInteger("fexcelrownum");
                numbers[1] = row.getString("fnumber");
                numberList.add(numbers);
            }
        }
        return numberList;
    }

    /**
     * Finds value numbers that occur more than once within the batch.
     *
     * @param batchId
     * @return error messages
     */
    public static List<String> queryDupValSetsTemp(Long batchId) {
        List<String> errorInfos = new LinkedList<>();
        // Grouping is by number alone across the whole batch, with no split by value type. For
        // example, numbers A, A, B in one batch give a single message for A.
        String sql = "SELECT fnumber, COUNT(fnumber) FROM t_fah_flex_val_tmp where fbatchid = ? GROUP BY fnumber HAVING COUNT(*) > 1";
        SqlBuilder sb = new SqlBuilder();
        sb.append(sql, new Object[]{batchId});
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                //excel中值编码%1$s重复，请检查
                String errorInfo = String.format(ResManager.loadKDString("excel中值编码%1$s重复，请检查",
                        "FlexMapValTempDao_0", "fi-ai-business"), row.getString("fnumber"));
                // One message is added per duplicated number, not per duplicated row.
                errorInfos.add(errorInfo);
            }
        }
        return errorInfos;
    }
    /**
     * Finds rows whose effective date is later than their expiry date.
     * @param batchId
     * @return error messages
     */
    public static List<String> queryDateEffectTemp(Long batchId) {
        // The set keeps identical messages only once, and the returned list follows hash order
        // rather than excel row order.
        Set<String> errorInfos = new HashSet<>();
        // A row where either date is null fails the SQL comparison and is not reported.
        String sql = "SELECT fexcelrownum FROM t_fah_flex_val_tmp where fbatchid = ? and feffectdate > fexpiredate ";
        SqlBuilder sb = new SqlBuilder();
        sb.append(sql, new Object[]{batchId});
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                //第%1$s行，结束日期不允许早于开始日期
                String errorInfo = String.format(ResManager.loadKDString("第%1$s行，结束日期不允许早于开始日期", "FlexMapValTempDao_1", "fi-ai-business"), row.getString("fexcelrownum"));
                errorInfos.add(errorInfo);
            }
        }
        return new LinkedList<>(errorInfos);
    }

    /**
     * Finds rows with an empty value number or value name.
     *
     * @param batchId
     * @return error messages
     */
    public static List<String> queryNumberAndName(Long batchId) {
        List<String> errorInfos = new LinkedList<>();
        // Every batch row is read and the emptiness test runs in Java, so a row yields one message
        // whether the number, the name or both are empty.
        String sql = "SELECT fnumber, fname, fexcelrownum FROM t_fah_flex_val_tmp where fbatchid = ? ";
        SqlBuilder sb = new SqlBuilder();
        sb.append(sql, new Object[]{batchId});
        try (DataSet queryDataSet = DB.queryDataSet(FahUploadDataValUtil.class.getName(), DBRoute.of("fi"), sb)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (StringUtils.isEmpty(row.getString("fnumber")) || StringUtils.isEmpty(row.getString("fname"))) {
                    //第%1$s行，值编码或值名称为空，请检查
                    String errorInfo = String.format(ResManager.loadKDString("第%1$s行，值编码或值名称为空，请检查", "FlexMapValTempDao_2", "fi-ai-business"), row.getString("fexcelrownum"));
                    errorInfos.add(errorInfo);
                }
            }
        }
        return errorInfos;
    }
}
