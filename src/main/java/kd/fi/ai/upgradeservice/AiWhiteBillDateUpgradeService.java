/*
 * Cleans up the voucher-engine distribution write tables for every source bill type that voucher
 * templates in t_ai_vchtemplate refer to. updateData first keeps only bill types that exist in
 * bos_entityobject and whose write table exists. Then, in this order, it deletes rows created at
 * or before a cutoff three months back and rewrites blank foper values to 'audit'. Next it
 * rewrites blank freoper values in t_ai_daptracker to 'audit'. Finally it deletes write-table rows
 * whose source bill id already has an audit record in the tracker. Any exception becomes a failed
 * UpgradeResult.
 */
package kd.fi.ai.upgradeservice;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 凭证模板来源单据的分布表辅助数据清理升级
 */
public class AiWhiteBillDateUpgradeService implements IUpgradeService {
	private static final Log logger = LogFactory.getLog("kd.fi.ai.upgradeservice.AiWhiteBillDateUpgradeService");
	/**
	 * Passed as the query name to every DB.queryDataSet call in this class.
	 */
	private static final String algoKey = "kd.fi.ai.upgradeservice.AiWhiteBillDateUpgradeService";
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
        try {
            updateData();
            result.setSuccess(true);
            logger.info("UPGRADE_VCHTEMPLATE_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            logger.info("UPGRADE_VCHTEMPLATE_ERROR");
            result.setErrorInfo("UPGRADE_VCHTEMPLATE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
	}

	private void updateData() {
		Set<String> sourcebillCol = new HashSet<>();
		// Distinct, so each bill type is checked once. A null or blank value is filtered out later
		// by getDistributeHasDapWBill.
		String sql = "select distinct fsourcebill from t_ai_vchtemplate";
		DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"),sql);
		try{
			Iterator<Row> iterator = queryDataSet.iterator();
    		while(iterator.hasNext()) {
    			Row next = iterator.next();
    			String sourcebill = next.getString("fsourcebill");
				 Boolean whiteBillFlag = getDistributeHasDapWBill(sourcebill);
				 //根据凭证模板的 来源单据 查分布账表，是否放到需要凭证引擎中
				 if(whiteBillFlag) {
					 sourcebillCol.add(sourcebill);
				 }
			}
		}finally {
			if(queryDataSet!=null) {
				queryDataSet.close();
			}
		}
		logger.info("--DAP--UpdateData:sourcebillCol:"+sourcebillCol);
		//清除过期的辅助数据
		for (String billtype : sourcebillCol) {
			clearWhiteBill(billtype);
		}
		//更新分布表和追踪表的操作类型为审核
		for (String billtype : sourcebillCol) {
			// Runs after the age-based deletes, so only surviving rows are rewritten. It also runs
			// before clearHasDaptrackerData, whose write-table query matches only foper = 'audit'
			// and so then also picks up rows that were blank.
			updateReoper(billtype);
		}
		// Runs once for the whole tracker table, not per bill type. It must come before
		// clearHasDaptrackerData, because queryOper matches only freoper = 'audit'.
		String sql_one = "update t_ai_daptracker set freoper = 'audit' where freoper = ' '";
		DB.execute(DBRoute.of("fi"),sql_one);
		//清除追踪表中已有审核记录的辅助数据
		for (String billtype : sourcebillCol) {
			clearHasDaptrackerData(billtype);
		}
	}


	

	/**
     * 
     * 清除追踪表中已有审核记录的辅助数据
     * @param billtype
     */
	private void clearHasDaptrackerData(String billtype) {
		// 分布表的写表
        String tableName = DapBuildVoucherCommonUtil.getWriteTableName(billtype);
        String dbRouteKey = DapBuildVoucherCommonUtil.getDBRouteKey(billtype);
        List<Object> sidCol = new ArrayList<>();
        // Takes the source bill id of every audited row. Repeated ids are kept in sidCol but
        // collapse later in the need_del set.
        String sql = "select fsourcebillid from "+tableName + " where foper = 'audit'";
        DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of(dbRouteKey),sql);
        try{
			Iterator<Row> iterator = queryDataSet.iterator();
    		while(iterator.hasNext()) {
    			Long sid = iterator.next().getLong("fsourcebillid");
    			sidCol.add(sid);
			}
		}finally {
			if(queryDataSet!=null) {
				queryDataSet.close();
			}
		}
        // With no audited rows there is nothing to cross-check, so the tracker is never queried.
        if(sidCol.isEmpty()) {
        	return;
        }
        Set<Long> need_del = new HashSet<>(); 
        // Each batch that splitbatch returns becomes one IN query against the tracker, and matches
        // from all batches accumulate in the same need_del set.
        List<List<Object>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(sidCol, 10000);
        for (List<Object> sids : splitbatch) {
        	//查询追踪表中操作为审核的sid
        	queryOper(need_del, sids);
		}
        //源单据id
        if(!need_del.isEmpty()) {
        	// splitSet is called with 2000 as its size argument. Each resulting set becomes one
        	// executeBatch call that runs the single-id delete once per id.
        	List<Set<Long>> splitSet = kd.fi.ai.util.DapBuildVoucherCommonUtil.splitSet(need_del, 2000);
       
        	for (Set<Long> ids:splitSet) {
        		List<Object[]> params = new ArrayList<>(ids.size());
        		for (Long id : ids) {
        			params.add(new Object[] {id});
        		}
        		// Removes every write-table row for that source bill id, not only the audited
        		// ones.
        		String sql_d = "delete from "+tableName+" where fsourcebillid = ?";
        		exceteSql (DBRoute.of(dbRouteKey), sql_d, params);
        	}
        }  
	}

	/**
	 * 查询追踪表中操作为审核的sid
	 * @param need_del
	 * @param sids
	 */
	private void queryOper(Set<Long> need_del, List<Object> sids) {
		SqlBuilder sbf_w = new SqlBuilder();
		sbf_w.append("select fsourcebillid from t_ai_daptracker where freoper = 'audit' and ");
		// need_del is the caller's shared set, so an id matched by several batches is stored only
		// once.
		sbf_w.appendIn("fsourcebillid", sids);
		DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"),sbf_w);
		try{
			Iterator<Row> iterator = queryDataSet.iterator();
    		while(iterator.hasNext()) {
    			Long sid = iterator.next().getLong("fsourcebillid");
    			need_del.add(sid);
			}
		}finally {
			if(queryDataSet!=null) {
				queryDataSet.close();
			}
		}
		
	}


	/**
     * 
     * 更新操作类型为审核
     * @param billtype
     */
	private void updateReoper(String billtype) {
		//分布表的写表
        String tableName = DapBuildVoucherCommonUtil.getWriteTableName(billtype);
        String dbRouteKey = DapBuildVoucherCommonUtil.getDBRouteKey(billtype);
        // Only rows whose foper is a single space are changed. Rows holding any other value, or
        // null, are left as they are.
        String sql = "update " + tableName + " set foper = 'audit' where foper = ' '";
        DB.execute(DBRoute.of(dbRouteKey),sql);
	}

	/**
     * 清除三个月前创建的辅助数据
     * @param billtype
     */
	private void clearWhiteBill(String billtype) {
		//分布表的写表
        String tableName = DapBuildVoucherCommonUtil.getWriteTableName(billtype);
        String dbRouteKey = DapBuildVoucherCommonUtil.getDBRouteKey(billtype);
		// The cutoff is the current local time minus three calendar months. If the target month is
		// shorter, Calendar clamps the day to that month's last day.
		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, -3);
		Date datatime = new Date(calender.getTimeInMillis());
		String sql = "delete from "+tableName+" where fcreatetime <= ?";
		DB.execute(DBRoute.of(dbRouteKey),sql,
                new Object[] { datatime});
	}

	private void exceteSql (DBRoute route, String sql,List<Object[]> params) {
    	DB.executeBatch(route,sql,params);
    }
	
	/**
	 * 根据凭证模板的 来源单据 查分布账表，是否放到需要凭证引擎中
	 * @param billtype
	 * @return
	 */
	private Boolean  getDistributeHasDapWBill(String billtype) {
		// A null or blank bill type is rejected before any metadata or table lookup.
		if (StringUtils.isBlank(billtype)) {
			return false;
		}
		boolean exists = QueryServiceHelper.exists("bos_entityobject", billtype);
		if(exists) {
			// The route and write-table name are derived only after the bill type is found in
			// bos_entityobject. The type qualifies only if that table actually exists on its
			// route.
			boolean exitsTable = DB.exitsTable(DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(billtype)), DapBuildVoucherCommonUtil.getWriteTableName(billtype));
			return exitsTable;
		}else {
			return false;
		}

		
	}

	

}
