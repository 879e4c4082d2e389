/*
 * Scheduled task that deletes rows from t_fah_flex_mapval_tmp whose create time is more than three
 * days before the run. Any failure is logged and swallowed, so the scheduler sees the run complete
 * normally.
 */
package kd.fi.v2.fah.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.v2.fah.constant.FAHCommonConstant;

//定时任务定期删除数据
public class ClearValMapTmpDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ClearValMapTmpDataTask.class.getName());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 获取当前日期
            Date now = new Date();

            // 计算当前日期的3天前
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            // The cutoff keeps the time of day. A run at 10:00 on day D cuts at 10:00 on D minus
            // 3, and because the comparison below is strict, rows created exactly at the cutoff
            // are kept.
            calendar.add(Calendar.DATE, -3);
            Date threeDaysBefore = calendar.getTime();

            // 构建删除数据的SQL语句
            SqlBuilder sqlBuilder = new SqlBuilder();
            // The cutoff date is bound as a parameter rather than concatenated into the SQL text.
            sqlBuilder.append("delete from t_fah_flex_mapval_tmp where fcreatetime < ?", threeDaysBefore);

            // 执行SQL语句删除符合条件的数据
            DB.execute(FAHCommonConstant.AI, sqlBuilder);
            LOGGER.info("ClearValMapTmpDataTask success, date before : " + threeDaysBefore);
        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown.
            LOGGER.error("ClearValMapTmpDataTask failed", e);
        }
    }
}
