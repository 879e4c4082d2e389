/*
 * Reads and writes rows in t_ai_sysparam and the app parameter that selects the new extension-data
 * model. useNewExtDataModel first calls checkUpgradeInit. While the init flag row is absent, that
 * call writes the flag in a fresh transaction and seeds the app parameter from isNewClient.
 * isNewClient decodes the marker that encode produces, a Base64-serialized "mark,timestamp"
 * string, and treats a missing or unreadable marker as a new client.
 */
package kd.fi.v2.fah.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.biz.SDOSaveHelper;

public class ParamUtils {

    public static final String markKey = "fah.extData.client.type.mark";
    public static final String markTimeKey = "fah.extData.client.type.mark.time";
    public static final String markCodeKey = "fah.extData.client.type.mark.code";
    public static final String extDataParamInitFlagKey = "fah.extData.client.type.init.flag";
    public static final String oldClient = "0";
    public static final String newClient = "1";
    public static final String appId = "2FMS=8GUFGGN";
    public static final String viewType = "15";
    public static final String useNewExtDataModelKey = "usenewextdatamodel";
    public static final String INITED = "true";
    public static final String splitter = ",";

    public static final String newThread = "fi.ai.buildVoucher.newthreadPool";

    /**
     * Clears any earlier init flag row so that the insert in initExtDataParam leaves exactly one.
     */
    private static String deleteSql = "delete t_ai_sysparam where fkey in (?)";
    private static Object[] deleteParam = new Object[]{extDataParamInitFlagKey};

    public static String saveSql = "insert into t_ai_sysparam (fid, fkey, fvalue, fdesc) values (?,?,?,?)";


    public static String isNewThred() {
        String code = SysParamConfig.getFromDB(newThread);
        // An unset parameter counts as enabled; any value other than "true" disables it.
        if (StringUtils.isEmpty(code) || "true".equals(code)) {
            return "true";
        }

        return "false";
    }


    public static boolean useNewExtDataModel() {
        checkUpgradeInit();
        Long rootOrgId = AiCommonFieldUtils.getRootOrgId();
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);//业务模型标识
        appParam.setViewType(viewType);//视图类型
        appParam.setOrgId(rootOrgId);
        Object flag = SystemParamServiceHelper.loadAppParameterFromCache(appParam, useNewExtDataModelKey);
        // A missing or non-Boolean cached value defaults to true.
        return flag instanceof Boolean ? (boolean)flag : true;
    }

    public static boolean isNewClient() {
        String code = SysParamConfig.getFromDB(markCodeKey);
        if (StringUtils.isEmpty(code)) {
            return true;
        }
        try {
            // Expects the output of encode: encode("0", 1700000000000L) serializes
            // "0,1700000000000", whose first field "0" yields false. Any decoding, cast or split
            // failure yields true.
            String markInfo = (String) SerializationUtils.deSerializeFromBase64(code);
            String[] split = markInfo.split(splitter);
            String mark = split[0];
            return newClient.equals(mark);
        } catch (Exception e) {
            return true;
        }
    }

    private static boolean extDataParamInited() {
        String initFlag = SysParamConfig.getFromDB(extDataParamInitFlagKey);
        return INITED.equals(initFlag);
    }

    /**
     * synchronized plus this re-check keeps two threads in this JVM from both inserting the flag,
     * while checkUpgradeInit's unlocked check keeps the common path free of locking.
     */
    private static synchronized void initExtDataParam() {
        if (extDataParamInited()) {
            return;
        }
        // On any failure the new transaction is marked for rollback and the exception rethrown, so
        // no flag row is committed and the next call tries again.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Long[] ids = SDOSaveHelper.getIds("t_ai_sysparam", "ai", 1);
                DB.execute(DBRoute.of("ai"), deleteSql, deleteParam);
                DB.execute(DBRoute.of("ai"), saveSql, new Object[]{ids[0], extDataParamInitFlagKey, INITED, DateUtils.formatString(new Date(), "yyyy-MM-dd HH:mm:ss")});
                // This runs inside the same try as the flag insert, so a failure here also rolls
                // back that insert.
                setUseNewExtDataModel(isNewClient());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void setUseNewExtDataModel(boolean newClient) {
        Long rootOrgId = AiCommonFieldUtils.getRootOrgId();
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setViewType(viewType);
        appParam.setOrgId(rootOrgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // Only this one key is replaced; the other loaded parameters are saved back as they were.
        params.put(useNewExtDataModelKey, newClient);
        SystemParamServiceHelper.saveAppParameter(appId, viewType, rootOrgId, 0L, params);
    }

    public static void checkUpgradeInit() {
        if (extDataParamInited()) {
            return;
        }
        initExtDataParam();
    }


    public static String encode(String mark, Long timeStamp) {
        // Joins mark and timestamp with a comma, the layout isNewClient splits on.
        String markInfo = mark + splitter + timeStamp.toString();
        String base64 = SerializationUtils.serializeToBase64(markInfo);
        return base64;
    }

}
