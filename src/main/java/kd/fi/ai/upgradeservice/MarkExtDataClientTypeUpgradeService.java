/*
 * Records in t_ai_sysparam whether old-model event classes still exist, as three parameter rows: a
 * mark, the time it was written, and an encoded code. hasOldModel counts t_ai_eventclass rows with
 * fappversion '0'. markExtDataClientType turns that count into mark '0' or '1', formats the
 * current time, and derives the code from the mark and the same timestamp via ParamUtils.encode.
 * saveMark then replaces the three rows in one new transaction. Any exception reaches
 * beforeExecuteSqlWithResult, which returns a failed UpgradeResult with the stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.dao.biz.SDOSaveHelper;
import kd.fi.v2.fah.utils.ParamUtils;

/**
 * 描述:在升级服务中标识扩展数据的客户端类型
 *
 */
public class MarkExtDataClientTypeUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(MarkExtDataClientTypeUpgradeService.class);

    private static String querySql = "select count(1) cnt from t_ai_eventclass where fappversion = '0'";
    /**
     * The three placeholders are filled from the three keys in deleteParam, so the two must stay
     * the same length and match the keys written in saveMark.
     */
    private static String deleteSql = "delete t_ai_sysparam where fkey in (?,?,?)";
    private static Object[] deleteParam = {"fah.extData.client.type.mark", "fah.extData.client.type.mark.time", "fah.extData.client.type.mark.code"};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            markExtDataClientType();
            result.setSuccess(true);
            logger.info("MarkExtDataClientType_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            logger.info("MarkExtDataClientType_ERROR");
            result.setErrorInfo("MarkExtDataClientType_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    /**
     * 新模型标识为1，老模型标识为0
     */
    private void markExtDataClientType() {
        boolean hasOld = hasOldModel();
        // A single row with fappversion '0' is enough to give mark '0'. An empty table gives '1'.
        String mark = hasOld ? "0" : "1";
        Date now = new Date();
        String time = DateUtils.formatString(now,"yyyy-MM-dd HH:mm:ss");
        // The code is built from the same instant as the stored time string, taken as milliseconds
        // from now.getTime().
        String code = ParamUtils.encode(mark,now.getTime());
        saveMark(mark,time,code);
    }

    private boolean hasOldModel() {
        int count = 0;
        DataSet dataSet = DB.queryDataSet("MarkExtDataClientTypeUpgradeService.hasOldModel", DBRoute.of("ai"), querySql);
        try {
            // A count(1) query returns one row, and if none came back the count would stay at 0
            // and the mark would be '1'.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                count = row.getInteger("cnt");
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return count > 0;
    }

    private void saveMark(String mark,String time,String code) {
        try(TXHandle tx = TX.requiresNew()) {
            try{
                // Existing rows for the three keys are removed before the new ones are written,
                // inside the same transaction.
                DB.execute(DBRoute.of("ai"),deleteSql, deleteParam);
                List<Object[]> saveParamList = new LinkedList<>();
                // One id is requested per row below. Each row binds id, key, value and time in
                // that order, and all three rows carry the same formatted time.
                Long[] ids = SDOSaveHelper.getIds("t_ai_sysparam","ai",3);
                saveParamList.add(new Object[]{ids[0],"fah.extData.client.type.mark",mark,time});
                saveParamList.add(new Object[]{ids[1],"fah.extData.client.type.mark.time",time,time});
                saveParamList.add(new Object[]{ids[2],"fah.extData.client.type.mark.code",code,time});
                DB.executeBatch(DBRoute.of("ai"),ParamUtils.saveSql,saveParamList);
                logger.info("saveMark success：mark:{}, time:{}, code:{}",mark,time,code);
            } catch (Exception e) {
                logger.info("saveMark error：mark:{}, time:{}, code:{}", mark,time,code,e);
                // Marking rollback undoes the delete as well as any partial insert, and rethrowing
                // lets the caller report the failure.
                tx.markRollback();
                throw e;
            }
        }
    }
}
