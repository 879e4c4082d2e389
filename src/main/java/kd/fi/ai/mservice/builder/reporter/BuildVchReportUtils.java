/*
 * Turns in-memory report headers and entries into DynamicObjects of the ai_newbuildreporthead and
 * ai_newbuildreportentry entities, and reads head rows back by id or by glvoucher id through
 * LogORM. genNewVchBuildReportByHeads first gathers the distinct period, book, template, org,
 * creator and source-bill keys of all headers. It resolves each set with one query through the
 * get...ByIds helpers, then copies each header's own fields plus the resolved names into a new
 * head object. The string constants are the property keys shared by these writes and reads, and
 * the built objects go back to the caller unsaved.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BuildVchReportUtils {

	/**
	 * Property keys of the head entity; id-and-name pairs such as PERIODID and PERIOD are filled
	 * from the lookup helpers, the rest straight from ReportHeader.
	 */
	public static final String HAED_ENTITYNAME = "ai_newbuildreporthead";
	public static final String USERNAME = "username";
	public static final String OPNAME = "opname";
	public static final String OPDESC = "opdesc";
	public static final String OPDATE = "opdate";
	public static final String TRANSID = "transid";
	public static final String GLVOUCHER = "glvoucher";
	public static final String GLVOUCHERNO = "glvoucherno";
	public static final String BIZVOUCHER = "bizvoucher";
	public static final String BIZVOUCHERNO = "bizvoucherno";
	public static final String PERIODID = "periodid";
	public static final String PERIOD = "period";
	public static final String SOURCESYS = "sourcesys";
	public static final String SOURCEBILL = "sourcebill";
	public static final String SOURCEBILLNUMBER = "sourcebillnumber";
	public static final String SOURCEBILLNO = "sourcebillno";
	/**
	 * Unlike the other keys this one carries an f prefix, so it differs from the sourcebillid
	 * field name in BuildVchReport.
	 */
	public static final String SOURCEBILLID = "fsourcebillid";
	public static final String BUILDSTATE = "buildstate";
	public static final String ACCOUNTBOOKID = "accountbookid";
	public static final String ACCOUNTBOOK = "accountbook";
	public static final String VCHTEMPLATEID = "vchtemplateid";
	public static final String VCHTEMPLATENO = "vchtemplateno";
	public static final String VCHTEMPLATE = "vchtemplate";
	/**
	 * genNewVchBuildReportByHeads writes the string "0" under this key for every head it builds.
	 */
	public static final String ISEXCEPTIONREPORT="isexceptionreport";
	/** 生成方式 */
	public static final String BUILDTYPE = "buildtype";
	/** 生成结果 */
	public static final String ERRORRESULT = "errorresult";
	/** 生成凭证类型 */
	public static final String BUILDVOUCHERTYPE = "buildvouchertype";
	public static final String ORGID = "orgid";
	public static final String ORG = "org";
	public static final String EXCEPTIONINFO = "exceptioninfo";
	
	//ai_newbuildreportentry 分录
	public static final String ENTRY_ENTITYNAME = "ai_newbuildreportentry";
	public static final String BUILDREPORTHRADID = "buildreportheadid";
	public static final String CHECKITEM = "checkitem";
	public static final String ERRLEVEL = "errlevel";
	public static final String MESSAGE = "message";
	
	/**
	 * Primary-key property of both head and entry entities; the builders copy the id from their
	 * input instead of generating one.
	 */
	public static final String ID = "id";
	
	
	/**
	 * Returns id, glvoucher and glvoucherno of head rows whose id is in ids; an empty list yields
	 * null rather than an empty list, and a null list throws NullPointerException at isEmpty.
	 */
	public static List<DynamicObject> queryNewVchbuildReportByIds(List<Long> ids){
		if(ids.isEmpty()) {
			return null;
		}
		LogORM ext = LogORM.create();
		List<DynamicObject> objects = ext.query(HAED_ENTITYNAME, "id,glvoucher,glvoucherno", new QFilter[] {new QFilter("id", QCP.in,ids)},10000000,0);
		return objects;
	}
	
	/**
	 * Same query as queryNewVchbuildReportByIds but filtered on the glvoucher column; empty input
	 * also returns null.
	 */
	public static List<DynamicObject> queryNewVchbuildReportByGlvoucherIds(List<Long> glvoucherids){
		if(glvoucherids.isEmpty()) {
			return null;
		}
		LogORM ext = LogORM.create();
		List<DynamicObject> objects = ext.query(HAED_ENTITYNAME, "id,glvoucher,glvoucherno", new QFilter[] {new QFilter("glvoucher", QCP.in,glvoucherids)},10000000,0);
		return objects;
	}
	
	/**
	 * Builds one unsaved head object per header, in input order; a field whose lookup finds no
	 * match stays unset. Example: periods 101, 101, 102 across three heads give periodSet {101,
	 * 102} and a single bd_period query instead of three.
	 */
	public static List<DynamicObject> genNewVchBuildReportByHeads(List<ReportHeader> heads){
		
		List<DynamicObject> headLogs = new ArrayList<>(heads.size());
		Set<Long> periodSet = new HashSet<>(8);
		Set<Long> bookTypeSet = new HashSet<>(8);
		Set<Long> vchtemplateSet = new HashSet<>(8);
		Set<Long> orgSet = new HashSet<>(8);
		Set<Long> userSet = new HashSet<>(8);
		Set<String> billTypeSet = new HashSet<>(8);
		// 遍历集合收集相关基础资料的id
		for (ReportHeader head : heads) {
			periodSet.add(head.getPeriodId());
			bookTypeSet.add(head.getBookId());
			// Template ids arrive as strings and are parsed here and again in the second loop; a
			// null or non-numeric value throws NumberFormatException before any lookup runs.
			vchtemplateSet.add(Long.parseLong(head.getVchTemplateID()));
			orgSet.add(head.getOrgId());
			userSet.add(head.getCreatorId());
			billTypeSet.add(head.getSourceBill());
		}
		// 获取业务数据的基础资料list，减少后续无谓查询
		List<Map<Long, String>> periodList = getPeriodByIds(periodSet);
		List<Map<Long, String>> bookTypeList = getBookTypeByIds(bookTypeSet);
		List<Map<Long, DynamicObject>> vchtemplateList = getVchTemplateByIds(vchtemplateSet);
		List<Map<Long, String>> orgList = getOrgByIds(orgSet);
		List<Map<Long, String>> userList = getUserByIds(userSet);
		List<Map<String, String>> billTypeList = getBillTypeByIds(billTypeSet);
		
		MainEntityType type = EntityMetadataCache.getDataEntityType(HAED_ENTITYNAME); 
		
		for(ReportHeader head : heads) {
			
			DynamicObject headLog = new DynamicObject(type);
			
			headLog.set(ID, head.getId());
			// 基础属性
			headLog.set(TRANSID, head.getTransId());
			headLog.set(GLVOUCHER, head.getGlVoucherId());
			headLog.set(GLVOUCHERNO, head.getGlVoucherNo());
			headLog.set(BIZVOUCHER, head.getBizVoucherId());
			headLog.set(BIZVOUCHERNO, head.getBizVoucherNo());
			headLog.set(SOURCESYS, head.getSourceSys());
			headLog.set(SOURCEBILLNO, head.getSourceBillNo());
			headLog.set(SOURCEBILLID, head.getSourceBillId());
			headLog.set(BUILDTYPE, head.getBuildType());
			headLog.set(BUILDVOUCHERTYPE, head.getBuildVouchertype());
			headLog.set(BUILDSTATE, head.getBuildState());
			headLog.set(ISEXCEPTIONREPORT, "0");
			//业务属性
			for (Map<Long, String> map : periodList) {
				if (map.containsKey(head.getPeriodId())) {
					headLog.set(PERIODID, head.getPeriodId());
					headLog.set(PERIOD, map.get(head.getPeriodId()));
				}
			}
			for (Map<Long, String> map : bookTypeList) {
				if (map.containsKey(head.getBookId())) {
					headLog.set(ACCOUNTBOOKID, head.getBookId());
					// An account type of "1" gets the main-book label; any other value, including
					// null from the left join when a book has no type row, gets the
					// management-book label.
					if("1".equals(map.get(head.getBookId()))) {
						headLog.set(ACCOUNTBOOK,ResManager.loadKDString("主账簿", "BuildVchReportUtils_0", "fi-ai-mservice", new Object[0]));	
					}else{
						headLog.set(ACCOUNTBOOK,ResManager.loadKDString("管理账簿", "BuildVchReportUtils_1", "fi-ai-mservice", new Object[0]));
					}
					
				}
			}
			Long templateId = Long.parseLong(head.getVchTemplateID());
			 for (Map<Long, DynamicObject> map : vchtemplateList) {//获取凭证模板对象属性
                 if (map.containsKey(templateId)) {
                     DynamicObject obejct = map.get(templateId);
                     headLog.set(VCHTEMPLATEID, templateId);
                     // number and name come from the trimmed template copies built in
                     // getVchTemplateByIds, which carry only those two properties.
                     headLog.set(VCHTEMPLATENO, obejct.get("number"));
                     headLog.set(VCHTEMPLATE, obejct.get("name"));
                 }
             }
			for (Map<Long, String> map : orgList) {
				if(map.containsKey(head.getOrgId())) {
					headLog.set(ORGID, head.getOrgId());
					headLog.set(ORG, map.get(head.getOrgId()));
				}
			}
			for (Map<Long, String> map : userList) {
				if(map.containsKey(head.getCreatorId())) {
					headLog.set(USERNAME, map.get(head.getCreatorId()));
				}
			}
			for(Map<String, String> map : billTypeList) {
				if(map.containsKey(head.getSourceBill())) {
					String sourceBillName = map.get(head.getSourceBill());
					headLog.set(SOURCEBILL,sourceBillName);
					// SOURCEBILL receives the entity's display name, while SOURCEBILLNUMBER keeps
					// the entity number that served as the lookup key.
					headLog.set(SOURCEBILLNUMBER, head.getSourceBill());
				}
			}
			headLogs.add(headLog);
		}
		return headLogs;
	}
	
	/**
	 * Maps each ReportEntry one-to-one onto a new unsaved entry object in input order, with no
	 * lookups; an empty input list gives an empty result list.
	 */
	public static List<DynamicObject> genNewVchBuildReportByEntrys(List<ReportEntry> entries){
		
		MainEntityType type = EntityMetadataCache.getDataEntityType(ENTRY_ENTITYNAME);
		List<DynamicObject> list = new ArrayList<>(8);
		for(ReportEntry entry : entries) {
			DynamicObject entryLog = new DynamicObject(type);
			entryLog.set(ID, entry.getEntryId());
			entryLog.set(BUILDREPORTHRADID, entry.getBuildreportheadid());
			entryLog.set(CHECKITEM, entry.getCheckItem());
			entryLog.set(ERRLEVEL, entry.getErrLevel());
			entryLog.set(MESSAGE, entry.getMessage());
			list.add(entryLog);
		}
		return list;
	}
	/**
	 * 根据期间id获取期间名称
	 */
	public static List<Map<Long,String>> getPeriodByIds(Set<Long> ids){
		// Looks up bd_period names by id; the single map collects every row and is appended to the
		// list once per row.
		List<Map<Long,String>> list = new ArrayList<>();
		Map<Long,String> map = new HashMap<>();
		DynamicObjectCollection collections = QueryServiceHelper.query("bd_period", "id,name", new QFilter[] {new QFilter("id", QCP.in, ids)});
		for(DynamicObject object : collections) {
			map.put(object.getLong("id"), object.getString("name"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 根据账簿Id获取账簿性质
	 */
	public static List<Map<Long,String>> getBookTypeByIds(Set<Long> ids){
		// Reads the account type of each book's book type through SQL on the fi route, aliased as
		// id and name; appendIn completes the trailing where with the id list.
		List<Map<Long,String>> list = new ArrayList<>();
		String sql = "select a.fid as id ,b.faccounttype as name from t_bd_accountbooks a left join t_bd_accountbookstype b on a.fbookstypeid = b.fid where ";
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append(sql).appendIn("a.fid", ids.toArray());
		Map<Long,String> map = new HashMap<>();
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.mservice.BuildVchReportUtils", DBRoute.of("fi"), sqlBuilder)) {
            for  (Row row : queryDataSet) {
                map.put(row.getLong("id"), row.getString("name"));
                list.add(map);
            }
        }
		return list;
	}
	
	/**
	 * 根据凭证模板Id获取凭证模板对象
	 */
	public static List<Map<Long,DynamicObject>> getVchTemplateByIds(Set<Long> ids){
		// Copies only name and number of each template into a new ai_vchtemplate object keyed by
		// id, so callers read just those two properties.
		List<Map<Long,DynamicObject>> list = new ArrayList<>();
		Map<Long,DynamicObject> map = new HashMap<>();
		DynamicObjectCollection collections = QueryServiceHelper.query("ai_vchtemplate", "id,name,number", new QFilter[] {new QFilter("id", QCP.in, ids)});
		MainEntityType type = EntityMetadataCache.getDataEntityType("ai_vchtemplate");

        for (DynamicObject object : collections) {
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("name",object.getString("name"));
            dynamicObject.set("number",object.getString("number"));
            map.put(object.getLong("id"), dynamicObject);
            list.add(map);
        }
		return list;
	}
	
	/**
	 * 根据组织Id获取组织名称
	 */
	public static List<Map<Long,String>> getOrgByIds (Set<Long> ids){
		// Same pattern as getPeriodByIds, against bos_org, returning org names keyed by org id.
		List<Map<Long,String>> list = new ArrayList<>();
		Map<Long,String> map = new HashMap<>();
		DynamicObjectCollection collections = QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {new QFilter("id", QCP.in, ids)});
		for(DynamicObject object : collections) {
			map.put(object.getLong("id"), object.getString("name"));
			list.add(map);
		}
		return list;
		
	}
	
	/**
	 * 根据人员Id获取人员姓名
	 */
	public static List<Map<Long,String>> getUserByIds(Set<Long> ids){
		// Same pattern against bos_user, returning user names keyed by user id.
		List<Map<Long,String>> list = new ArrayList<>();
		Map<Long,String> map = new HashMap<>();
		DynamicObjectCollection collections = QueryServiceHelper.query("bos_user", "id,name", new QFilter[] {new QFilter("id", QCP.in, ids)});
		for(DynamicObject object : collections) {
			map.put(object.getLong("id"), object.getString("name"));
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 根据单据标识获取单据名称
	 */
	public static List<Map<String,String>> getBillTypeByIds(Set<String> ids){
		// Keyed by the entity number string rather than a Long id, matching the string that
		// ReportHeader.getSourceBill supplies.
		List<Map<String,String>> list = new ArrayList<>();
		Map<String,String> map = new HashMap<>();
		DynamicObjectCollection collections = QueryServiceHelper.query("bos_entityobject", "number,name", new QFilter[] {new QFilter("number", QCP.in, ids)});
		for(DynamicObject object : collections) {
			map.put(object.getString("number"), object.getString("name"));
			list.add(map);
		}
		return list;
	}
	
	
}
