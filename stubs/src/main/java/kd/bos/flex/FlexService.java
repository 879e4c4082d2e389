// Stand-in for the host platform: saves flex value combinations (table t_bd_flexdata: id, type and
// value key) and gives each its id; an equal combination that is already stored keeps its id.
package kd.bos.flex;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBStore;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {
    public static void batchSaveFlexData(int type, List<FlexEntireData> datas) {
        for (FlexEntireData data : datas) {
            String key = data.getValueKey();
            DataSet found = DBStore.query("select fid from t_bd_flexdata where ftype = ? and fvaluekey = ?", new Object[] { type, key });
            if (found.hasNext()) {
                data.setId(found.next().getLong("fid"));
            } else {
                data.setId(DB.genLongId("t_bd_flexdata"));
                DBStore.execute("insert into t_bd_flexdata (fid, ftype, fvaluekey) values (?, ?, ?)", new Object[] { data.getId(), type, key });
            }
        }
    }
}
