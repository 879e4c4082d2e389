/*
 * Static helpers for flex mapping values: a code format check, a uniqueness check on an entity's
 * number field, a date normaliser that turns the default effective or expiry date into null, and a
 * query for mapping values. queryMapVal pairs each input row (type '1') with the output row (type
 * '0') that has the same map type, group and serial number. It unions persisted rows from
 * t_fah_flex_mapval with rows staged for one page in t_fah_flex_mapval_tmp, and a staged serial
 * number hides the persisted one.
 */
package kd.fi.v2.fah.utils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FahMappingConstant;

public class FahMappingUtils {

    /**
     * Anchored, so the whole string must be ASCII letters, digits or underscores. Because of "+",
     * an empty string fails.
     */
    private static final Pattern NumberMatch_Pattern = Pattern.compile("^[a-zA-Z0-9_]+$");

    /**
     * 功能描述 : 编号规则
     */
    public static boolean isNumberMatch(String number) {
        // number must not be null, since the matcher needs a non-null input.
        return NumberMatch_Pattern.matcher(number).matches();
    }

    /**
     * 功能描述 : 编号不允许重复
     */
    public static boolean isNumberRepeat(String entityName, String number, Object id) {
        // A null or zero id means a new record, so any row with the number counts as a repeat.
        // Otherwise the record's own id is excluded. A non-null id must be a Long for the cast.
        if (id == null || (long) id == 0) {
            return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("number", "=", number)});
        }
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter("number", "=", number)
                .and(new QFilter("id", "!=", id))});
    }

    /**
     * 功能描述 : 有效日期、失效日期不能相等
     */
    public static Date dateIsEquals(Date date, boolean isEffectDate) {
        // A date equal to the default constant becomes null, any other date is returned as is, and
        // null returns null.
        if (isEffectDate) {
            if (date != null && 0 == date.compareTo(FahMappingConstant.effectDate)) {
                return null;
            }
            return date;
        } else {
            if (date != null && 0 == date.compareTo(FahMappingConstant.expireDate)) {
                return null;
            }
            return date;
        }
    }

    /**
     * flexFieldNum[0] lists output columns and flexFieldNum[1] lists input columns. Each value is
     * a column name aliased as "mapvalout.<col>" or "mapvalin.<col>". groupIds must be non-null
     * because it is converted to an array.
     */
    public static DataSet queryMapVal(Long mapTypeId, Collection<Long> groupIds, Set<Integer> filterSerialNums,
                                       Set<Integer> needExcludeSerialNums, HashMap<String, String>[] flexFieldNum,
                                       String pageId, SqlBuilder searchSql) {

        SqlBuilder sql = new SqlBuilder();

        // The same table is joined to itself, with mapvalin holding the input rows and mapvalout
        // holding the output rows.
        sql.append("SELECT mapvalin.fid inputentryid,mapvalin.fownorgid fownorgid,mapvalout.fid outputentryid," +
                "mapvalin.feffectdate effectdate,mapvalin.fstatus status,mapvalin.fexpiredate expiredate," +
                "mapvalin.fenable enable_en,mapvalin.fserialnumber serialnumber, mapvalin.fgroupid groupid ");


        for (Map.Entry<String, String> entry : flexFieldNum[0].entrySet()) {
            sql.append(", mapvalout." + entry.getValue()).append("\"mapvalout." +  entry.getValue() + "\"");
        }

        for (Map.Entry<String, String> entry : flexFieldNum[1].entrySet()) {
            sql.append(", mapvalin." + entry.getValue()).append("\"mapvalin." +  entry.getValue() + "\"");
        }
        sql.append("FROM t_fah_flex_mapval mapvalin,t_fah_flex_mapval mapvalout")
                .append("WHERE mapvalin.fmaptypeid = ? ", mapTypeId)
                .append("AND mapvalout.fmaptypeid = ?", mapTypeId)
                .append("AND mapvalin.fserialnumber = mapvalout.fserialnumber AND mapvalout.fmapvaluetype ='0' AND mapvalin.fmapvaluetype ='1' AND " +
                        "mapvalin.fgroupid = mapvalout.fgroupid AND ").appendIn("mapvalin.fgroupid ", groupIds.toArray());
        // Null or empty sets mean no serial number restriction; the same rule applies in both
        // halves of the union.
        if (filterSerialNums != null && !filterSerialNums.isEmpty()){
            sql.appendIn(" AND mapvalin.fserialnumber ", filterSerialNums.toArray());
        }
        if (needExcludeSerialNums != null && !needExcludeSerialNums.isEmpty()){
            sql.appendIn(" AND mapvalin.fserialnumber not ", needExcludeSerialNums.toArray());
        }
        // Drops persisted serial numbers that have staged rows for this map type, page and groups,
        // so the staged version is the one returned.
        sql.append(" AND mapvalin.fserialnumber NOT IN ");
        sql.append("(SELECT maptemp.fserialnumber FROM t_fah_flex_mapval_tmp maptemp WHERE maptemp.fmaptypeid = ? ", mapTypeId);
        sql.append("and maptemp.fpageid = ? ", pageId);
        sql.appendIn("and maptemp.fgroupid ", groupIds.toArray());

        sql.append(")");

        // The caller's extra conditions are appended directly after the WHERE clause of both
        // halves, so both halves are filtered alike.
        sql.appendSqlBuilder(searchSql);
        // UNION also removes duplicate rows across the two halves.
        sql.append(" UNION ");
        sql.append("SELECT mapvalin.fid inputentryid,mapvalin.fownorgid fownorgid,mapvalout.fid outputentryid," +
                "mapvalin.feffectdate effectdate,mapvalin.fstatus status,mapvalin.fexpiredate expiredate," +
                "mapvalin.fenable enable_en,mapvalin.fserialnumber serialnumber, mapvalin.fgroupid groupid ");

        for (Map.Entry<String, String> entry : flexFieldNum[0].entrySet()) {
            sql.append(", mapvalout." + entry.getValue()).append("\"mapvalout." +  entry.getValue() + "\"");
        }

        for (Map.Entry<String, String> entry : flexFieldNum[1].entrySet()) {
            sql.append(", mapvalin." + entry.getValue()).append("\"mapvalin." +  entry.getValue() + "\"");
        }
        // The staged half is limited to this page, and its input and output rows must come from
        // the same page.
        sql.append("FROM t_fah_flex_mapval_tmp mapvalin,t_fah_flex_mapval_tmp mapvalout")
                .append("WHERE mapvalin.fmaptypeid = ? ", mapTypeId)
                .append("AND mapvalout.fmaptypeid = ?", mapTypeId)
                .append("AND mapvalin.fserialnumber = mapvalout.fserialnumber AND mapvalout.fmapvaluetype ='0' AND mapvalin.fmapvaluetype ='1' AND " +
                        "mapvalin.fgroupid = mapvalout.fgroupid AND ")
                .append("mapvalin.fpageid = ? ", pageId)
                .append(" AND mapvalin.fpageid =mapvalout.fpageid ").appendIn("and mapvalin.fgroupid ", groupIds.toArray());

        if (filterSerialNums != null && !filterSerialNums.isEmpty()){
            sql.appendIn(" AND mapvalin.fserialnumber ", filterSerialNums.toArray());
        }
        if (needExcludeSerialNums != null && !needExcludeSerialNums.isEmpty()){
            sql.appendIn(" AND mapvalin.fserialnumber not ", needExcludeSerialNums.toArray());
        }

        sql.appendSqlBuilder(searchSql);

        //分组、序号排序
        sql.append("order by groupid, serialnumber");
        // The ORDER BY sorts the whole union by group, then serial number. The query runs on the
        // "ai" route.
        return DB.queryDataSet("FahValMapEdit", DBRoute.of("ai"), sql);
    }

    public static DataSet queryMapVal(long id, Collection<Long> groupIds, Set<Integer> filterSerialNums,
                                      Set<Integer> needExcludeSerialNum, HashMap<String, String>[] flexFieldNum,
                                      String uniquePageId) {
        // An empty SqlBuilder adds no extra conditions.
        return queryMapVal(id, groupIds, filterSerialNums, needExcludeSerialNum, flexFieldNum, uniquePageId, new SqlBuilder());
    }
}
