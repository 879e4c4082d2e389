// Stand-in for the host platform: application parameters, kept as JSON per app, view type and
// org in the table t_bas_appparam.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.db.DBStore;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DataSet ds = DBStore.query("select fdata from t_bas_appparam where fappid = ? and fviewtype = ? and forgid = ?",
                new Object[] { param.getAppId(), param.getViewType(), param.getOrgId() });
        return ds.hasNext() ? new HashMap<>(JSON.parseObject(ds.next().getString("fdata"))) : new HashMap<>();
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return loadAppParameterFromCache(param).get(key);
    }

    public static void saveAppParameter(String appId, String viewType, Long orgId, long unitId, Map<String, Object> params) {
        DBStore.execute("delete from t_bas_appparam where fappid = ? and fviewtype = ? and forgid = ?", new Object[] { appId, viewType, orgId });
        DBStore.execute("insert into t_bas_appparam (fappid, fviewtype, forgid, fdata) values (?, ?, ?, ?)",
                new Object[] { appId, viewType, orgId, JSON.toJSONString(params) });
    }
}
