/*
 * Builds and runs the SQL and ORM queries behind flex-field mapping values: main records in
 * t_fah_flex_mapval, per-column entry rows in t_fah_flex_mapval_en, and the org assignments of a
 * mapping type. Single-value reads take input columns straight from the main table. Multi-value
 * reads join entry rows, each tagged with a column index. The mixed read left-joins both and pages
 * by serial number. Private append helpers add the shared filter clauses after a "where 1=1" base,
 * so every added clause starts with "and". Further methods check rows in t_fah_flex_mapval_tmp,
 * move main rows between status values 'A' and 'C', and replace or look up org assignments.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.MappingMultiValueType;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.models.valueset.IValueSetMeta;

public class MappingValueDaoImpl implements MappingValueDao {

    /**
     * Shared DataSet key for every query here except the repeated-record lookup, which passes its
     * own key.
     */
    private static final String algoKey="MappingFlexFieldSearchDaoImpl.queryMappingMultiValues";

    /**
     * Callers append one main-table column per input parameter after this prefix.
     */
    private static final String singleValueSelectPrefix="select fid,fserialnumber,fgroupid,fownorgid,fstatus,fhashcode,feffectdate,fexpiredate";

    /**
     * Main-table fid is aliased because both joined tables have fid; b.fcolindex tells which input
     * column an entry value belongs to.
     */
    private static final String multiValueSelectPrefix="select a.fid fid,fserialnumber,fgroupid,fownorgid,fstatus,feffectdate,fexpiredate,b.fcolindex fcolindex";

    /**
     * Adds fhasmulvalue so a mixed result can tell, row by row, whether its entry columns apply.
     */
    private static final String mixValueSelectPrefix="select a.fid fid,fserialnumber,fgroupid,fownorgid,fstatus,fhasmulvalue,feffectdate,fexpiredate,b.fcolindex fcolindex";

    /**
     * The #limit# token is swapped for the batch size; unlike the other mixed prefix, this one
     * omits fgroupid and fownorgid.
     */
    private static final String mixValueSelectPrefixWithLimit="select top #limit# a.fid fid,fserialnumber,fstatus,fhasmulvalue,feffectdate,fexpiredate,b.fcolindex fcolindex";

    /**
     * Used as a regex by replaceFirst; it holds no regex metacharacters, so it matches literally.
     */
    private static final String limitRegex="#limit#";

    private static final String singleValueFromTable="from t_fah_flex_mapval a where 1=1";

    /**
     * Inner join: a main row with no entry rows is left out of multi-value results.
     */
    private static final String multiValueFromTable="from t_fah_flex_mapval a, t_fah_flex_mapval_en b where a.fid=b.fid";

    /**
     * Left join keeps main rows that have no entry rows; their b columns come back null.
     */
    private static final String mixValueFromTable="from t_fah_flex_mapval a left join t_fah_flex_mapval_en b on a.fid=b.fid where 1=1";
    /**
     * queryMappingValues depends on this ordering to page with "fserialnumber > startSN".
     */
    private static final String orderBy="order by fserialnumber" ;



    private static final String mapTypeSelect = "select fid,fenable from t_fah_valmap_type";

    /**
     * Returns null, not the full set, when no multi-value filter is given, so callers must handle
     * null. Otherwise it selects entry values for the type and status, limited to entries whose
     * value matches the wanted set for their column.
     */
    @Override
    public DataSet queryMappingMultiValues(Long mappingType, IValueSetMeta inputParamMeta, Map<Integer, Set<Object>> multiValueMap,String status){
        if(null == multiValueMap || multiValueMap.size() == 0){
            return null;
        }
        Set<String> entryDbFieldSet = new HashSet<>(2);
        // Reduces the input columns to at most two entry column names. Example: fidattr1, fidattr2
        // and ftxtattr1 give {fidattr, ftxtattr}, so each entry column is selected once.
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            String fieldValueColumnName="fidattr";
            if(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum().startsWith("fidattr")){
                fieldValueColumnName="fidattr";
            }else{
                fieldValueColumnName="ftxtattr";
            }
            entryDbFieldSet.add(fieldValueColumnName);
        }
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append(multiValueSelectPrefix);
        for (String fieldValueColumnName: entryDbFieldSet) {
            // Selects b.<name> under the bare alias <name>, so readers use fidattr or ftxtattr.
            sqlBuilder.append(",").append("b."+fieldValueColumnName).append(fieldValueColumnName);
        }
        sqlBuilder.append(multiValueFromTable);
        // Main-record clauses go first and entry-value clauses after them; order by must come
        // last.
        appendMultiValueConditions(sqlBuilder,mappingType,status);
        appendMultiValueEntryConditions(sqlBuilder,inputParamMeta,multiValueMap);
        sqlBuilder.append(orderBy);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public DataSet queryAllMappingMultiValues(Long mappingType, IValueSetMeta inputParamMeta,String status){
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append(multiValueSelectPrefix);
        Set<String> entryDbFieldSet = new HashSet<>(2);
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            String fieldValueColumnName="fidattr";
            if(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum().startsWith("fidattr")){
                fieldValueColumnName="fidattr";
            }else{
                fieldValueColumnName="ftxtattr";
            }
            entryDbFieldSet.add(fieldValueColumnName);
        }
        for (String fieldValueColumnName: entryDbFieldSet) {
            sqlBuilder.append(",").append("b."+fieldValueColumnName).append(fieldValueColumnName);
        }
        sqlBuilder.append(multiValueFromTable);
        appendMultiValueConditions(sqlBuilder,mappingType,status);
        sqlBuilder.append(orderBy);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public DataSet queryAllMappingSingleValues(Long mappingType, IValueSetMeta inputParamMeta,String status) {
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append(singleValueSelectPrefix);
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            sqlBuilder.append(",").append(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum());
        }
        sqlBuilder.append(singleValueFromTable);
        appendMappingConditions(sqlBuilder,mappingType,status);
        sqlBuilder.append(orderBy);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public DataSet queryMappingSingleValues(Long mappingType, IValueSetMeta inputParamMeta, String status, Long hashCode) {
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append(singleValueSelectPrefix);
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            sqlBuilder.append(",").append(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum());
        }
        sqlBuilder.append(singleValueFromTable);
        appendMappingConditions(sqlBuilder,mappingType,status);
        sqlBuilder.append("and a.fhashcode = ?", hashCode);
        sqlBuilder.append(orderBy);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public DataSet queryMappingValues(IValueSetMeta inputParamMeta, String status, String enable, int startSN, int batchSize, Map<Integer, Set<Object>> multiValueMap) {
        SqlBuilder sqlBuilder=new SqlBuilder();
        if(batchSize > 0){
            sqlBuilder.append(mixValueSelectPrefixWithLimit.replaceFirst(limitRegex, String.valueOf(batchSize)));
        } else{
            sqlBuilder.append(mixValueSelectPrefix);
        }
        Set<String> entryDbFieldSet = new HashSet<>(2);
        for (int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); columnIndex++) {
            // Both the main-table input columns and the entry columns are selected, because a
            // mixed result holds both kinds of record.
            sqlBuilder.append(",").append(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum());
            String fieldValueColumnName="fidattr";
            if(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum().startsWith("fidattr")){
                fieldValueColumnName="fidattr";
            }else{
                fieldValueColumnName="ftxtattr";
            }
            entryDbFieldSet.add(fieldValueColumnName);

        }
        for (String fieldValueColumnName: entryDbFieldSet) {
            sqlBuilder.append(",").append("b."+fieldValueColumnName).append(fieldValueColumnName);
        }
        sqlBuilder.append(mixValueFromTable);
        // Exclusive lower bound: pass the last serial number of the previous batch to get the next
        // one.
        sqlBuilder.append("and fserialnumber > ?",startSN);
        // The mapping type comes from the meta's type id, not from a parameter.
        appendMixMappingConditions(sqlBuilder,inputParamMeta.getTypeId(),status,enable);
        // When multiValueMap is non-empty, main rows without entries have null b columns and fail
        // this clause, so only matching multi-value rows remain.
        appendMultiValueEntryConditions(sqlBuilder,inputParamMeta,multiValueMap);
        sqlBuilder.append(orderBy);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    /**
     * Unlike the other condition helpers, enable and status are optional here (null skips them),
     * and fhasmulvalue is not filtered.
     */
    private void appendMixMappingConditions(SqlBuilder sqlBuilder,Long mappingType, String status, String enable){
        sqlBuilder.append("and a.fmaptypeid = ?",mappingType);
        if(null != enable){
            sqlBuilder.append("and a.fenable = ?", enable);
        }
        sqlBuilder.append("and a.fmapvaluetype = ?", MappingValueType.INPUT.getValue());
        if(null != status){
            sqlBuilder.append("and a.fstatus = ?", status);
        }
    }

    /**
     * Builds " and ((fhashcode = ? and fgroupid = ?) or ...)" with one group per pair; the counter
     * puts "or" between groups but not after the last. params must be non-empty, or the
     * parentheses are left empty.
     */
    private void appendHashcodeAndGroupdiCondition(SqlBuilder sql, Set<PairTuple<Long, Long>> params) {
        sql.append(" and (");
        int index = 1;
        for(PairTuple<Long, Long> param : params){
            sql.append("(fhashcode = ? and ", param.getKey());
            sql.append("fgroupid = ?)", param.getValue());
            if(index < params.size()){
                sql.append(" or ");
            }
            index += 1;
        }
        sql.append(")");
    }

    @Override
    public DataSet queryMapType(Long mappingType) {
        SqlBuilder sqlBuilder=new SqlBuilder();
        sqlBuilder.append(mapTypeSelect);
        sqlBuilder.append("where fid = ?", mappingType);
        return DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public void saveValMapOrg(List<MappingValueTypeOrg> orgList, Long typeId) {
        DeleteServiceHelper.delete(FormConstant.FAH_VALMAP_TYPE_ORG, new QFilter[]{new QFilter("maptype", "=", typeId)});
        List<DynamicObject> saveList = new ArrayList<>(orgList.size());
        for (MappingValueTypeOrg org : orgList) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(FormConstant.FAH_VALMAP_TYPE_ORG);
            obj.set("maptype", typeId);
            obj.set("ownorg", org.getId());
            obj.set("orgtype", org.getOrgtype());
            obj.set("description", org.getDescription());
            obj.set("iscustom", org.isCustom());
            saveList.add(obj);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }

    @Override
    public DynamicObjectCollection queryDuplicateRecord(List<MappingValueTypeOrg> orgList, Long groupId, Long pkid) {
        DynamicObjectCollection types = QueryServiceHelper.query("fah_valmap_typenew", "id",
                new QFilter[]{new QFilter("group", "=", groupId)});
        List<Long> typeids = types.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // typeids is a List<Long> and pkid a Long, so this calls remove(Object) and drops the type
        // by value. Example: types 10, 11, 12 with pkid 11 leave 10 and 12.
        typeids.remove(pkid);
        List<Long> orgids = orgList.stream().map(o -> o.getId()).collect(Collectors.toList());
        return QueryServiceHelper.query(FormConstant.FAH_VALMAP_TYPE_ORG, "maptype, ownorg.name, ownorg.number",
                new QFilter[]{new QFilter("maptype", "in", typeids), new QFilter("ownorg", "in", orgids)});
    }

    @Override
    public List<MappingValueTypeOrg> queryOrgRecordsByTypeId(Long typeID) {
        DynamicObjectCollection orgRecords = QueryServiceHelper.query(FormConstant.FAH_VALMAP_TYPE_ORG,
                "maptype,ownorg,orgtype,iscustom,description", new QFilter[]{new QFilter("maptype", "=", typeID)});
        List<MappingValueTypeOrg> result = new ArrayList<>(orgRecords.size());
        // With no org rows, the second query is skipped and an empty list is returned.
        if (!orgRecords.isEmpty()) {
            Map<Long, PairTuple<String, String>> idNumberNameMap = new HashMap<>(orgRecords.size());
            List<Long> orgIdList = orgRecords.stream().map(o -> o.getLong("ownorg")).collect(Collectors.toList());
            DynamicObjectCollection orgObjs = QueryServiceHelper.query("bos_org", "id,number,name",
                    new QFilter[]{new QFilter("id", "in", orgIdList)});
            orgObjs.forEach(o -> idNumberNameMap.put(o.getLong("id"),
                    new PairTuple<>(o.getString("number"), o.getString("name"))));
            for (DynamicObject row : orgRecords) {
                long orgId = row.getLong("ownorg");
                MappingValueTypeOrg org = new MappingValueTypeOrg(orgId,
                        idNumberNameMap.get(orgId).getKey(),
                        idNumberNameMap.get(orgId).getValue(), row.getString("description"),
                        row.getString("orgtype"), row.getBoolean("iscustom"));
                result.add(org);
            }
        }
        return result;
    }

    @Override
    public boolean isExistDataByOrgId(Long pkId, Long orgId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select count(1) as cnt from t_fah_flex_mapval where fmaptypeid = ?", pkId);
        sql.append(" and fgroupid = ?", orgId);
        int count = 0;
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql)) {
            if (dataSet.hasNext()) {
                count = dataSet.next().getInteger("cnt");
                if (count > 0) {
                    return true;
                }
            }
        }
        // also check the temporary table
        SqlBuilder sql2 = new SqlBuilder();
        sql2.append("select count(1) as cnt from t_fah_flex_mapval_tmp where fmaptypeid = ?", pkId);
        sql2.append(" and fgroupid = ?", orgId);
        try (DataSet dataSet2 = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql2)) {
            if (dataSet2.hasNext()) {
                count = dataSet2.next().getInteger("cnt");
                if (count > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Map<Long, PairTuple<String, String>> queryOrgNameNumberMap(Set<Long> orgs) {
        QFilter qf = new QFilter("id", "in", orgs);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{qf});
        Map<Long, PairTuple<String, String>> result = new HashMap<>();
        org.stream().forEach(o -> result.put(o.getLong("id"), new PairTuple<>(o.getString("number"), o.getString("name"))));
        return result;
    }

    @Override
    public Map<Long, Set<Integer>> queryTimeIllegalTempData(Long pkId, String pageId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fgroupid, fserialnumber from t_fah_flex_mapval_tmp where fmaptypeid = ? ", pkId);
        sql.append("and fchangetype != 'D' ");
        sql.append("and fmapvaluetype != '1' ");
        sql.append("and feffectdate is not null and fexpiredate is not null ");
        sql.append("and feffectdate > fexpiredate and fpageId = ?", pageId);
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ai"), sql);
        Map<Long, Set<Integer>> result = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            result.computeIfAbsent(row.getLong("fgroupid"), k -> new HashSet<>()).add(row.getInteger("fserialnumber"));
        }
        return result;
    }

    @Override
    public Map<Long, Set<Integer>> queryNullIllegalTempData(Long pkId, List<String> outputDBFields, String pageId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fgroupid, fserialnumber from t_fah_flex_mapval_tmp where fmaptypeid = ? ", pkId);
        sql.append("and fchangetype != 'D' ");
        sql.append("and fmapvaluetype = '0' and fpageId = ?", pageId);
        for (String outputDBField : outputDBFields) {
            if (outputDBField.contains("txt")) {
                sql.append(" and ").append(outputDBField).append(" = ' '");
                continue;
            }
            sql.append(" and ").append(outputDBField).append(" = ?", 0L);
        }
        DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.of("ai"), sql);
        Map<Long, Set<Integer>> result = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            result.computeIfAbsent(row.getLong("fgroupid"), k -> new HashSet<>()).add(row.getInteger("fserialnumber"));
        }
        return result;
    }

    @Override
    public void updateValMapTypeStatus(Long pkId, String checkstatus) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkId, "fah_valmap_typenew");
        obj.set("checkstatus", checkstatus);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Override
    public void updateValMapValueStatusByTypeId(Long typeId, List<Long> ids) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("update t_fah_flex_mapval set fstatus = 'C' where fmaptypeid = ? and fstatus = 'A' ", typeId);
        if (ids != null) {
            sql.appendIn("and fid ", ids.toArray());
        }
        DB.execute(FAHCommonConstant.AI, sql);
    }

    @Override
    public void updateValMapValueStatus(Long pkid, Long orgId, Set<Integer> set, List<Long> ids) {
        // rows outside the given serial numbers go from 'A' to 'C'
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_fah_flex_mapval set fstatus = 'C' where fstatus = 'A' and fmaptypeid = ?", pkid);
        // appendIn after "not" yields a "not in" list over the serial numbers.
        sqlBuilder.appendIn(" and fserialnumber not ", set.toArray());
        if (ids != null) {
            sqlBuilder.appendIn(" and fid ", ids.toArray());
        }
        sqlBuilder.append(" and fgroupid = ?", orgId);
        DB.execute(FAHCommonConstant.AI, sqlBuilder);
        // rows inside the given serial numbers go from 'C' to 'A'
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append("update t_fah_flex_mapval set fstatus = 'A' where fstatus = 'C' and fmaptypeid = ?", pkid);
        sqlBuilder2.appendIn(" and fserialnumber ", set.toArray());
        if (ids != null) {
            sqlBuilder2.appendIn(" and fid ", ids.toArray());
        }
        sqlBuilder2.append(" and fgroupid = ?", orgId);
        DB.execute(FAHCommonConstant.AI, sqlBuilder2);
    }

    @Override
    public void updateValMapValueStatusByOrgId(Long pkid, Set<Long> passOrgs) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_fah_flex_mapval set fstatus = 'C' where fstatus = 'A' and fmaptypeid = ?", pkid);
        sqlBuilder.appendIn(" and fgroupid ", passOrgs.toArray());
        DB.execute(FAHCommonConstant.AI, sqlBuilder);
    }

    /**
     * Single-value filter: enable is fixed to "1", the type is input, the multi-value flag is
     * SINGLE, and status is optional.
     */
    private void appendMappingConditions(SqlBuilder sqlBuilder,Long mappingType, String status){
        sqlBuilder.append("and a.fmaptypeid = ?",mappingType);
        sqlBuilder.append("and a.fenable = ?", "1");
        sqlBuilder.append("and a.fmapvaluetype = ?", MappingValueType.INPUT.getValue());
        sqlBuilder.append("and a.fhasmulvalue = ?", MappingMultiValueType.SINGLE.getValue());
        if(null != status){
            sqlBuilder.append("and a.fstatus = ?", status);
        }
    }

    /**
     * Filters both a and b by type, so entry rows of other types are excluded. Status is bound
     * even when null, unlike appendMappingConditions.
     */
    private void appendMultiValueConditions(SqlBuilder sqlBuilder,Long mappingType, String status){
        sqlBuilder.append("and a.fmaptypeid = ?",mappingType);
        sqlBuilder.append("and b.fmaptypeid = ?",mappingType);
        sqlBuilder.append("and a.fenable = ?", "1");
        sqlBuilder.append("and a.fmapvaluetype = ?", MappingValueType.INPUT.getValue());
        sqlBuilder.append("and a.fhasmulvalue = ?", MappingMultiValueType.MULTI.getValue());
        sqlBuilder.append("and a.fstatus = ?", status);
    }

    /**
     * Builds "b.fcolindex = k and b.<col> in (...)" for each map entry and joins them with "or";
     * "and" binds tighter than "or", so each pair stays grouped. Example: {0: {5, 6}, 2: {"x"}}
     * with column 0 on fidattr1 and column 2 on ftxtattr1 gives "b.fcolindex = 0 and b.fidattr in
     * (5, 6) or b.fcolindex = 2 and b.ftxtattr in ('x')". The outer parentheses stop the "or" from
     * escaping the earlier "and" clauses.
     */
    private void appendMultiValueEntryConditions(SqlBuilder sqlBuilder,IValueSetMeta inputParamMeta,Map<Integer, Set<Object>> multiValueMap){
        if(null == multiValueMap || multiValueMap.size() == 0){
            return;
        }
        SqlBuilder multiValueConditionSqlBuilder=new SqlBuilder();
        boolean first=true;
        String fieldValueColumnName="fidattr";
        for(Map.Entry<Integer,Set<Object>> entry: multiValueMap.entrySet()){
            // Map keys are column sequence numbers, so the same key both picks the entry column
            // and is matched against fcolindex.
            if(inputParamMeta.getColumnBySeq(entry.getKey()).getDbFieldNum().startsWith("fidattr")){
                fieldValueColumnName="fidattr";
            }else{
                fieldValueColumnName="ftxtattr";
            }
            if(first){
                first=false;
            }else{
                multiValueConditionSqlBuilder.append("or");
            }
            multiValueConditionSqlBuilder.append("b.fcolindex = ? ",  entry.getKey());
            multiValueConditionSqlBuilder.appendIn("and b."+fieldValueColumnName, entry.getValue().toArray());
        }
        sqlBuilder.append("and (");
        sqlBuilder.appendSqlBuilder(multiValueConditionSqlBuilder);
        sqlBuilder.append(")");
    }

    @Override
    public int getCount(Long mapTypeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select count(1) cnt from t_fah_flex_mapval ");
        sqlBuilder.append("where fmapvaluetype = ? ", MappingValueType.INPUT.getValue() );
        sqlBuilder.append("and fmaptypeid = ? ", mapTypeId);
        return DB.query(DBRoute.of("fi"), sqlBuilder, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt("cnt");
            }
            return 0;
        });
    }

    @Override
    public DataSet queryRepeatedRecordsByHashcodeAndGroupId(Long mapTypeId, IValueSetMeta inputParamMeta) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select t2.fid,t2.fgroupid, t2.fhashcode, t2.fserialnumber, t2.feffectdate, t2.fexpiredate");
        for(int columnIndex = 0; columnIndex < inputParamMeta.columnCnt(); ++columnIndex) {
            sql.append(", ").append("t2.").append(inputParamMeta.getColumnBySeq(columnIndex).getDbFieldNum());
        }

        // All three placeholders are bound to mapTypeId.
        sql.append("from t_fah_flex_mapval t2 inner join "
                + "   (select t1.fhashcode, t1.fgroupid "
                + "       from t_fah_flex_mapval t1 "
                + "       where t1.fmaptypeid = ? and t1.fmapvaluetype = '1' ", mapTypeId)
                .append("and t1.fhashcode in (select th.fhashcode from t_fah_flex_mapval th where th.fstatus = 'A' and th.fmapvaluetype = '1' and th.fmaptypeid = ?) ", mapTypeId)
                .append("group by t1.fhashcode, t1.fgroupid having count(1) > 1 "
                + ") tp on t2.fgroupid = tp.fgroupid and t2.fhashcode = tp.fhashcode "
                + "where t2.fmaptypeid = ? and t2.fmapvaluetype = '1' order by t2.fgroupid, t2.fhashcode", mapTypeId);
        return DB.queryDataSet("MappingFlexFieldSearchDao.queryRepeatedHashcodeAndGroupId", FAHCommonConstant.AI, sql);
    }
}
