/*
 * Counts business vouchers for a skill run and returns the counts as a SkillRunResult. pullData
 * takes the run window from the context and passes it to getData. getData runs three count queries
 * on the "ai" route. The first counts distinct source bills created inside the window. The other
 * two count distinct source bills and joined entry rows in the calendar month that holds the
 * window start. processResultData turns the two monthly counts into two
 * number/name/value/valueType maps for the result data. The window count becomes the total count,
 * and the fail count is fixed at zero.
 */
package kd.fi.ai.fatvs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;

/**
 * @Description 业务凭证生成技能服务实现
 */
public class SkillRunnableImpl implements ISkillRunnable {
	
	/** 数据插入Key常量 - 编码 */
	public static final String KEY_NUMBER = "number";
	/** 数据插入Key常量 - 名称 */
	public static final String KEY_NAME = "name";
	/** 数据插入Key常量 - 值 */
	public static final String KEY_VALUE = "value";
	/** 数据插入Key常量 - 值类型 */
	public static final String KEY_VALUE_TYPE = "valueType";
	
	/** 时间范围内生成业务凭证的源单数Key常量 */
	public static final String KEY_BIZ_VOUCHER_SOURCE_BILL_PERIOD_QUANTITY = "bizVoucherSrcBillPeriodQty";
	
	/** 本月处理单据量 */
	public static final String KEY_BIZ_VOUCHER_SOURCE_BILL_QUANTITY = "bizVoucherSrcBillQty";
	
	/** 本月业务凭证分录数 */
	public static final String KEY_BIZ_VOUCHER_ENTRY_QUANTITY = "bizVoucherEntryQty";
	
	/** 
	 * 拉取技能服务参数 
	 * @param runContext 运行上下文
	 * @return 运行结果
	 */
	public SkillRunResult pullData(SkillRunContext runContext) {
		SkillRunResult skillResult = runContext.getSkillResult();
		String skillNum = runContext.getSkillNum();
		Date startTime = runContext.getStartTime();
		Date endTime = runContext.getEndTime();
		
		Map<String, Integer> qtyMap = getData(startTime, endTime);
		List<Map<String, String>> dataList = this.processResultData(qtyMap);
		skillResult.setData(dataList);
		// The result is dated by the window start, which is also the date getData uses to pick the
		// month.
		skillResult.setDate(startTime);
		skillResult.setSkillNum(skillNum);
		skillResult.setFailCount(0);
		// The total is the window count, not either monthly figure shown in the data list;
		// unboxing is safe because getData always puts this key.
		skillResult.setTotalCount(qtyMap.get(KEY_BIZ_VOUCHER_SOURCE_BILL_PERIOD_QUANTITY));
		return skillResult;
	}
	
	/** 处理结果参数 */
	private List<Map<String, String>> processResultData(Map<String, Integer> qtyMap)  {	
		Integer billQty = qtyMap.get(KEY_BIZ_VOUCHER_SOURCE_BILL_QUANTITY);
		Integer bizVoucherEntryQty = qtyMap.get(KEY_BIZ_VOUCHER_ENTRY_QUANTITY);

		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>(2);
		Map<String, String> param1Map = new HashMap<String, String>(1);

		param1Map.put(KEY_NUMBER, "bycldjsjl");
		param1Map.put(KEY_NAME, ResManager.loadKDString("本月处理单据量", "SkillRunnableImpl_0", "fi-ai-mservice", new Object[0]));
		// getData always fills this key, using 0 when the query returns no row, so the value is a
		// decimal count.
		param1Map.put(KEY_VALUE, String.valueOf(billQty));
		param1Map.put(KEY_VALUE_TYPE, "0");
		//构造业务凭证分录数
		Map<String, String> param2Map = new HashMap<String, String>(1);
		param2Map.put(KEY_NUMBER, "byscywpzfls");
		param2Map.put(KEY_NAME, ResManager.loadKDString("本月生成业务凭证分录数", "SkillRunnableImpl_1", "fi-ai-mservice", new Object[0]));
		param2Map.put(KEY_VALUE, String.valueOf(bizVoucherEntryQty));
		param2Map.put(KEY_VALUE_TYPE, "0");
		dataList.add(param1Map);
		dataList.add(param2Map);
		return dataList;
	}


	/** 
	 * 获取数量数据
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @return 结果数据
	 */
	private Map<String, Integer> getData(Date startTime, Date endTime) {
		Map<String, Integer> qtyMap = new HashMap<>(4);
		
		// 时间范围内生成分录的单据量
		SqlBuilder sqlBuilder = new SqlBuilder();
		// The distinct count counts each source bill once even when it has several vouchers or
		// entries. The inner join leaves out vouchers with no entry row, and both time bounds are
		// inclusive.
		sqlBuilder.append("select count(distinct a.fsourcebillid) as srcPeriodCount from t_ai_bizvoucher a inner join t_ai_bizvoucherentry b on a.fid=b.fid where a.fcreatetime >= ? and a.fcreatetime <= ?", new Object[] {startTime,endTime});
		Integer srcPeriodCount = DB.query(DBRoute.of("ai"), sqlBuilder, resultSet -> {
			// A count query normally returns one row; the fallback of 0 only covers an empty
			// result set.
			if (resultSet.next()) {
				return resultSet.getInt("srcPeriodCount");
			}
			return 0;
		});
		qtyMap.put(KEY_BIZ_VOUCHER_SOURCE_BILL_PERIOD_QUANTITY, srcPeriodCount);
		// 本月处理单据量 起始时间：本月1号0时0分0秒 结束时间：下月1号0时0分0秒减1秒
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(startTime);
		// Moves the start time to day 1 at 00:00:00 of its own month, whatever day and hour the
		// window started.
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		
		Date firstDay = calendar.getTime();
		// Adding one month and then subtracting one second lands on the last second of the month.
		// For example, a start on the 15th at 10:30 gives the 1st at 00:00:00 and the last day at
		// 23:59:59; a February start gives the 28th or 29th.
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.SECOND, -1);
		Date lastDay = calendar.getTime();
		sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select count(distinct a.fsourcebillid) as srcCount from t_ai_bizvoucher a inner join t_ai_bizvoucherentry b on a.fid=b.fid where a.fcreatetime >= ? and a.fcreatetime <= ?", new Object[] {firstDay,lastDay});
		
		Integer srcCount = DB.query(DBRoute.of("ai"), sqlBuilder, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getInt("srcCount");
			}
			return 0;
		});
		qtyMap.put(KEY_BIZ_VOUCHER_SOURCE_BILL_QUANTITY, srcCount);
		// 本月生成业务凭证 分录数
		sqlBuilder = new SqlBuilder();
		// count(1) counts joined rows, so each voucher entry counts once, unlike the distinct
		// source-bill counts above.
		sqlBuilder.append("select count(1) as entryCount from t_ai_bizvoucher a inner join t_ai_bizvoucherentry b on a.fid=b.fid where a.fcreatetime >= ? and a.fcreatetime <= ?", new Object[] {firstDay,lastDay});
		
		Integer entryCount = DB.query(DBRoute.of("ai"), sqlBuilder, resultSet -> {
			if (resultSet.next()) {
				return resultSet.getInt("entryCount");
			}
			return 0;
		});
		qtyMap.put(KEY_BIZ_VOUCHER_ENTRY_QUANTITY, entryCount);
		return qtyMap;
	}
	
}
