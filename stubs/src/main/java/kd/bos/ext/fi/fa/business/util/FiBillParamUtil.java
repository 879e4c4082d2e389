// Stand-in for the host platform: a boolean application parameter of another application, read
// from the application parameters (false when it is not set).
package kd.bos.ext.fi.fa.business.util;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FiBillParamUtil {
    /** View type the application parameters are kept under (the one the project's ParamUtils uses). */
    private static final String VIEW_TYPE = "15";

    public static boolean getBooleanValue(String cloudId, String appId, String key, Object orgId) {
        AppParam param = new AppParam();
        param.setAppId(appId);
        param.setViewType(VIEW_TYPE);
        param.setOrgId(orgId instanceof Number ? ((Number) orgId).longValue() : 0L);
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
