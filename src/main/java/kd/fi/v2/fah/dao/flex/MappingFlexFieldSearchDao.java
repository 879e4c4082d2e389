/*
 * Loads the metadata of a value mapping structure. The structure id is taken either directly from
 * the key or from the struc_id of a fah_valmap_typenew record. The structure record's header
 * fields are copied into two objects: a MappingStructureMeta that collects the input fields, and a
 * FlexFieldGrpCfg that collects the output fields and is then attached to it. Rows of
 * t_fah_flex_struc are split by ffieldusagetype, where 1 means input and 0 means output. For a
 * type key, the type id, org id and enabled org list from t_fah_valmap_type_org are also recorded.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

public class MappingFlexFieldSearchDao {

    /**
     * 取值映射结构元数据
     */
    public static MappingStructureMeta queryValueMapStructure(Long pk, Boolean isTypeId) {
        // 取值映射结构ID
        Long mapStructId = null;
        // orgId stays null when pk is a structure id.
        Long orgId = null;
        // isTypeId must be non-null, because unboxing a null Boolean throws.
        if (isTypeId) {
            DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(pk, "fah_valmap_typenew");
            mapStructId = typeObj.getLong("struc_id");
            orgId = typeObj.getLong("org_id");
        } else {
            mapStructId = pk;
        }

        DynamicObject strucObj = BusinessDataServiceHelper.loadSingle(mapStructId, FormConstant.FAH_VALMAP_STRUC);
        MappingStructureMeta mappingStructureMeta = new MappingStructureMeta(strucObj.getLong("id"), strucObj.getString("number"), strucObj.getString("name"));
        FlexFieldGrpCfg outputParamMeta = new FlexFieldGrpCfg(strucObj.getLong("id"), strucObj.getString("number"), strucObj.getString("name"));
        mappingStructureMeta.setDescription(strucObj.getString("description"));
        outputParamMeta.setDescription(strucObj.getString("description"));
        mappingStructureMeta.setEnabled(strucObj.getBoolean("enable"));
        outputParamMeta.setEnabled(strucObj.getBoolean("enable"));
        // Both objects end up with the resolved structure id, whichever kind of key was passed.
        mappingStructureMeta.setId(mapStructId);
        outputParamMeta.setId(mapStructId);
        if (isTypeId) {
            mappingStructureMeta.setTypeId(pk);
            outputParamMeta.setTypeId(pk);
            mappingStructureMeta.setOrgId(orgId);
            // 启用组织
            List<Long> enabledOrgIdList = MappingFlexFieldSearchDao.queryEnabledOrgIdList(pk);
            mappingStructureMeta.setEnabledOrgIdList(enabledOrgIdList);
        }
        // Ordering by fseq means the cache calls receive the fields in sequence order.
        String sql = "select fentryid,fseq,fattnum,fattname,fflexfieldnum,fattdatatype,fownernum,ffieldusagetype,frefentity,freftypeid,freffieldnum,fdescription" +
                " from t_fah_flex_struc where fid = ? order by fseq";
        try (DataSet dataSet = DB.queryDataSet("kd.fi.v2.fah.dao.flex.MappingFlexFieldSearchDao.queryValueMapStructure", FAHCommonConstant.AI, sql, new Object[]{mapStructId})) {
            for (Row row : dataSet) {
                // Rows whose usage type is neither 1 nor 0 are ignored; a null usage type throws
                // when it is unboxed for the comparison.
                if (row.getInteger("ffieldusagetype") == 1) {
                    FlexFieldCfg inputCfg = new FlexFieldCfg(row.getLong("fentryid"), row.getString("fattnum"),row.getString("fattname"));
                    inputCfg.setSeq(row.getInteger("fseq"));
                    inputCfg.setDbFieldNum(row.getString("fflexfieldnum"));
                    inputCfg.setDataType(DataValueTypeEnum.getEnum(row.getString("fattdatatype")));
                    inputCfg.setRefEntity(row.getString("frefentity"));
                    inputCfg.setRefTypeId(row.getLong("freftypeid"));
                    inputCfg.setRefFieldNum(row.getString("freffieldnum"));
                    inputCfg.setFieldUsageType(1);
                    mappingStructureMeta.cache(inputCfg);
                } else if (row.getInteger("ffieldusagetype") == 0) {
                    FlexFieldCfg outputCfg = new FlexFieldCfg(row.getLong("fentryid"), row.getString("fattnum"),row.getString("fattname"));
                    outputCfg.setSeq(row.getInteger("fseq"));
                    outputCfg.setDbFieldNum(row.getString("fflexfieldnum"));
                    outputCfg.setDataType(DataValueTypeEnum.getEnum(row.getString("fattdatatype")));
                    outputCfg.setRefEntity(row.getString("frefentity"));
                    outputCfg.setRefTypeId(row.getLong("freftypeid"));
                    outputCfg.setRefFieldNum(row.getString("freffieldnum"));
                    outputCfg.setFieldUsageType(0);
                    outputParamMeta.cache(outputCfg);
                }
            }
            // flush runs only once, after every row has been cached, and before the output
            // metadata is attached.
            mappingStructureMeta.flush();
            outputParamMeta.flush();
            mappingStructureMeta.setOutputParamMeta(outputParamMeta);
        }
        return mappingStructureMeta;
    }

    /**
     * Returns the owning org ids recorded for the mapping type on the "fi" route, as a LinkedList
     * that is empty when no rows match.
     */
    private static List<Long> queryEnabledOrgIdList(Long mapTypeId) {
        SqlBuilder sqlBuilder = new SqlBuilder()
                .append("select fownorgid from t_fah_valmap_type_org where fmaptypeid = ? ", new Object[]{mapTypeId});
        return DB.query(DBRoute.of("fi"), sqlBuilder,
                resultSet -> {
                    List<Long> orgList = new LinkedList<>();
                    while (resultSet.next()) {
                        orgList.add(resultSet.getLong("fownorgid"));
                    }
                    return orgList;
                });
    }

}
