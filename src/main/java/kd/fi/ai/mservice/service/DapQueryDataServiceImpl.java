/*
 * Reads voucher-building data from the fi database route. It finds which bill entities are
 * configured for it in t_ai_dapconfig, and, through t_ai_daptracker, which vouchers each source
 * bill produced. Bill ids are queried in chunks, and each chunk's rows are merged into one shared
 * map.
 */
package kd.fi.ai.mservice.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.ai.service.DapQueryDataService;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class DapQueryDataServiceImpl implements DapQueryDataService {

	@Override
	public Set<String> getCanBuildVoucherBillNames() {
		Set<String> billtypes = new HashSet<>(16);
		// distinct keeps each entity once; fisdap is compared with the string '1'.
		String sql = "select distinct fbillentity from t_ai_dapconfig where fisdap = '1'";
		try (DataSet queryDataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName(), DBRoute.of("fi"), sql)) {
			for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
				Row row = iterator.next();
				String billtype = row.getString("fbillentity");
				billtypes.add(billtype);
			}
		}
		return billtypes;
	}

	@Override
	public Map<Long, Set<Long>> getVoucherInfofromBill(String billName, Set<Long> ids) {
		Map<Long, Set<Long>> result = new HashMap<>(16);
		// A null bill name or an empty id set returns an empty map without querying; ids itself
		// must not be null.
		if(billName == null || ids.isEmpty()) return result;
		// Ids are split with a chunk size of 1000, each chunk runs its own query, and all results
		// land in the same map.
		List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(ids, 1000);
		for(Set<Long> id : splitSet) {
			String join = StringUtils.join(id.toArray(), ",");
			getVchids(billName, join, result);
			
		}
		return result;
	}
	
	/**
	 * For each tracker row, adds the voucher id under its source bill id, so a bill with several
	 * vouchers gets all of them and a bill with none gets no key; the bill type is bound as a
	 * parameter while the ids are joined into the SQL text.
	 */
	private static void getVchids(String billType, String joinids, Map<Long, Set<Long>> result) {
		String sql = "select fvoucherid,fsourcebillid from t_ai_daptracker where fsourcebillid in ("
				+ joinids + ") and fbilltype = ?";
		try (DataSet queryDataSet = DB.queryDataSet(DapQueryDataServiceImpl.class.getName(), DBRoute.of("fi"), sql,
				new Object[] { billType })) {
			while (queryDataSet.hasNext()) {
				Row row = queryDataSet.next();
				result.computeIfAbsent(row.getLong("fsourcebillid"), v -> new HashSet<>()).add(row.getLong("fvoucherid"));
			}
		}
	}

}
