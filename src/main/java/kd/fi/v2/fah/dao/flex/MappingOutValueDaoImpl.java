/*
 * Queries t_fah_flex_mapval on the "fi" route for the output-type rows of one mapping type. It
 * always selects the id, group, org and serial number columns, followed by each caller-supplied
 * column name appended verbatim in list order.
 */
package kd.fi.v2.fah.dao.flex;

import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.constant.enums.MappingValueType;

public class MappingOutValueDaoImpl implements MappingOutValueDao {

    @Override
    public DataSet queryMappingOutValues(Long mappingType, List<String> outFields, Integer serialNumber, Collection<Long> orgIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fgroupid,fownorgid,fserialnumber", new Object[0]);
        for (String outField : outFields) {
            sqlBuilder.append(",", new Object[0]).append(outField, new Object[0]);
        }
        sqlBuilder.append("from t_fah_flex_mapval", new Object[0]);
        sqlBuilder.append("where fmaptypeid = ?", new Object[]{mappingType});
        sqlBuilder.append("and fmapvaluetype = ?", new Object[]{MappingValueType.OUTPUT.getValue()});
        // The serial-number and group filters are applied only together; if serialNumber is null
        // or orgIds is empty, every output row of the mapping type is returned. The org ids are
        // matched against fgroupid.
        if (null != serialNumber && CollectionUtils.isNotEmpty(orgIds)) {
            sqlBuilder.append("and fserialnumber = ? ", new Object[]{serialNumber});
            sqlBuilder.appendIn("and fgroupid", orgIds.toArray());
        }
        return DB.queryDataSet("MappingOutValueDaoImpl.queryMappingOutValues", DBRoute.of("fi"), sqlBuilder);
    }

}
