/*
 * Assigns and recycles voucher numbers through the code rule service. setGLVoucherBillNo converts
 * vouchers to dynamic objects, groups them by organization and then by the date and business
 * fields that org's rule uses, requests one batch of numbers per group, and writes each number to
 * both the object and its originating voucher through an identity map. SetGLVoucherBillNo instead
 * groups vouchers by org, voucher type and booked day, and numbers each group against the
 * ai_bizvoucher rule. reyGLVoucherBillNo builds gl_voucher objects carrying existing numbers and
 * hands each number back to the service for recycling.
 */
package kd.fi.ai.dap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class DapBillnoUtil {
	private static Log logger = LogFactory.getLog(DapBillnoUtil.class);
	
	private static final String FIELD_GL_ORG = "org";
	private static final String FIELD_GL_BILLSTAUS = "billstatus";
	private static final String FIELD_GL_BILLNO = "billno";
	private static final String FIELD_GL_SOURCEBILL = "sourcebill";
	
	/**
	 * Orgs for which getCodeRule returns null are skipped, so their vouchers get no number from
	 * this method.
	 */
	public static void setGLVoucherBillNo(String entity, List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		logger.info("会计平台开始处理暂存凭证编码");
		Map<DynamicObject, IVoucher> dyVoucherMap = new IdentityHashMap<>(); 
		// Fills dyVoucherMap keyed by the converted object, so two vouchers with the same source
		// bill each stay reachable.
		List<DynamicObject> glVouchers = convertToDynamicObject(entity, vouchers, taskContext, dyVoucherMap);
		// Null or empty input returns before any code rule service lookup.
		if (glVouchers == null || glVouchers.isEmpty())
			return;
		// 根据业务组织分组
		Map<Long, List<DynamicObject>> orgMap = new HashMap<>();
		for (DynamicObject obj : glVouchers) {
			long orgId = obj.getLong("org.id");
			orgMap.computeIfAbsent(orgId, p -> new ArrayList<>()).add(obj);
		}
		// One template object is reused for every org lookup; billstatus is set once before the
		// loop and only org changes per iteration.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
		obj.set("billstatus", "A");
		for (Map.Entry<Long, List<DynamicObject>> entry : orgMap.entrySet()) {
			obj.set("org", entry.getKey());
			// 获取有效规则或者null
			CodeRuleInfo codeRule = crservice.getCodeRule(entity,obj, String.valueOf(entry.getKey()));
			List<DynamicObject> list = entry.getValue();
			if (null != codeRule) {
				List<CodeRuleEntryInfo> codeRuleEntry = codeRule.getRuleEntry();
				// 业务动态字段需要分组 bizField 业务动态字段 dateFormat 日期格式
				Map<String, String> bizField = new HashMap<>(4);
				Map<String, SimpleDateFormat> dateFormat = new HashMap<>(4);
				// Only attribute types "2" and "8" become grouping fields, and other rule entries
				// are ignored here; each date entry also gets a SimpleDateFormat built from that
				// entry's own pattern.
				for (CodeRuleEntryInfo entryInfo : codeRuleEntry) {
					// 2-日期字段分组，8-业务动态属性分组
					if( entryInfo.getAttributeType().equals("2")){
						bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
						SimpleDateFormat format = new SimpleDateFormat(entryInfo.getFormat());
						dateFormat.put(entryInfo.getValueAtribute(), format);
					}
					if( entryInfo.getAttributeType().equals("8")){
						bizField.put(entryInfo.getValueAtribute(), entryInfo.getAttributeType());
					}
				}
				// bizField and dateFormat are rebuilt for each org, so grouping follows that org's
				// rule only.
				setVoucherNumber(entity, list, dyVoucherMap, bizField, dateFormat, crservice);
			}
		}
		logger.info("会计平台设置暂存凭证编码结束");
	}
	
	/**
	 * Returns null on null or empty input; otherwise returns one object per voucher in input order
	 * and records each object-to-voucher pair in the caller's map.
	 */
	public static List<DynamicObject> convertToDynamicObject(String entity, List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, Map<DynamicObject, IVoucher> dyVoucherMap) {
		if(vouchers == null || vouchers.isEmpty()) return null;
		List<DynamicObject> ret = new ArrayList<>(vouchers.size());
		for (IVoucher glvoucher : vouchers) {
			DynamicObject dynamicObjectVoucher = glvoucher.toDynamicObjectVoucher(taskContext, entity);
			dyVoucherMap.put(dynamicObjectVoucher, glvoucher);
			ret.add(dynamicObjectVoucher);
		}
		return ret;
	}
	

	/**
	 * Splits one org's objects into groups that share the same values for the rule's grouping
	 * fields, then fetches one batch of numbers per group. The same bizField instance is iterated
	 * for every object, so the field order inside each key is consistent within a call.
	 */
	private static void setVoucherNumber(String entity, List<DynamicObject> dataentity,
			Map<DynamicObject, IVoucher> dyVoucherMap, 
			Map<String, String> bizField,
			Map<String, SimpleDateFormat> dateFormat,
			ICodeRuleService  crservice
			) {
		// 无数据时直接返回
		if (dataentity.isEmpty( )) {
			return;
		}
		// 根据数据项组织单据大list,约定特殊值为 key
		Map<String, List<DynamicObject>> keyMap = new HashMap<>();
		for (DynamicObject dt : dataentity) {
			StringBuilder sb = new StringBuilder();
			for(Map.Entry<String, String> entry : bizField.entrySet()){
				String field = entry.getKey();
				if("2".equals(entry.getValue())){
					if(null == dt.getDate(field)){
						// A null date still adds a separator, so a null date followed by a type-8
						// value "A" builds "-A-", which becomes key "-A".
						sb.append("-");
					}else{
						sb.append(dateFormat.get(field).format(dt.getDate(field))).append("-");
					}
				}else{
					if(bizField.get(field).equals("8")){
						// A null business value is appended as the text "null", so all such
						// objects fall into one group.
						sb.append(dt.getString(field)).append("-");
					}
				}
			}
			// With no grouping fields, sb stays empty and every object shares the fallback key.
			String key = "key";
			if(sb.length()>0){
				// Drops the trailing separator, so a date formatted as "202401" followed by
				// business value "X" yields key "202401-X".
				key = sb.substring(0, sb.length()-1);
			}
			if(keyMap.get(key)==null){
				// 子list 集合
				List<DynamicObject> subList = new ArrayList<>();
				subList.add(dt);
				keyMap.put(key, subList);
			}else{
				keyMap.get(key).add(dt);
			}
			
		}
		for(Map.Entry<String, List<DynamicObject>> ety : keyMap.entrySet()){
			List<DynamicObject> subList = ety.getValue();
			// The first member stands in for the whole group when the rule is evaluated; its
			// billstatus is set to "A" before the request.
			DynamicObject subObj = subList.get(0);
			// 为了获取编码规则
			subObj.set("billstatus", "A");
			// 集团领域按照组织分组，所以subList只有一个主体
			String[] billNo = crservice.getBatchNumber(entity, subObj, subObj.getString("org.id"), subList.size());
			int i = 0;
			for(DynamicObject ext : subList){
				ext.set("billno", billNo[i]);
				// This lookup works only because ext is the same instance that
				// convertToDynamicObject put into the identity map.
				IVoucher  glVoucher = dyVoucherMap.get(ext); 
				glVoucher.setNumber(billNo[i++]);
			}
		}
	}
	
	/**
	 * Also copies the first entry row's description onto each voucher that has entry rows, before
	 * grouping.
	 */
	public static void SetGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		SimpleDateFormat bf = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, List<IVoucher<?>>> vchGroup = new HashMap<>();
		// 按照主体和账期和凭证类型
		for(IVoucher<?> voucher:vouchers) {
			if (null != voucher.getEntryRows() && !voucher.getEntryRows().isEmpty()) {
				voucher.setVdescription(((IVoucherEntry) voucher.getEntryRows().get(0)).getDescription());
			}
			// The key joins org id, voucher type id and booked date as yyyy-MM-dd with no
			// separators, so vouchers booked at different times on the same day share a group.
			String key = new StringBuffer().append(voucher.getOrgId()).append(voucher.getVchTypeId()).append(bf.format(voucher.getBookedDate())).toString();
			// 放入分组的集合
        	if (vchGroup.containsKey(key)) {
				List<IVoucher<?>> vchList = vchGroup.get(key);
				vchList.add(voucher);
				continue;
			} else {
				List<IVoucher<?>> vchList = new ArrayList<>();
				vchList.add(voucher);
				vchGroup.put(key, vchList);
			}
		}
		for(List<IVoucher<?>> vchList:vchGroup.values()) {
			// Each group gets its own batch request and its own numbering sequence.
			setNumber(taskContext, vchList);;
		}
	}
	
	/**
	 * Builds an ai_bizvoucher template from the first voucher's fields so the code rule can be
	 * resolved for the whole group. Org, period and book type are loaded through BaseDataLoader,
	 * and the voucher type is copied into a new gl_vouchertype object.
	 */
	private static void setNumber(ISingleTaskContext taskContext, List<IVoucher<?>> vchList) {
		ORM orm = ORM.create();
        final DynamicObject voucherObj = orm.newDynamicObject("ai_bizvoucher");
        IVoucher<?> voucher = vchList.get(0);
        voucherObj.set("bizdate", voucher.getBizDate());
        voucherObj.set("bookeddate", voucher.getBookedDate());
        voucherObj.set("org", BaseDataLoader.loadOrg(taskContext,voucher.getOrgId()));
        voucherObj.set("period", BaseDataLoader.loadPeriod(taskContext, Long.valueOf(voucher.getPeriodId())));
        voucherObj.set("sourcetype", voucher.getSourceType());
        voucherObj.set("booktype", BaseDataLoader.loadBooktype(taskContext, taskContext.getBookInfo().getBookTypeId()));
        DynamicObject vtp = orm.newDynamicObject("gl_vouchertype");
        VoucherType vt = BaseDataLoader.loadVchType(taskContext.getBuildVchContext(),voucher.getVchTypeId());
        vtp.set("id", vt.getId());
        vtp.set("name", vt.getName());
        vtp.set("number", vt.getNumber());
        voucherObj.set("vouchertype", vtp);
        voucherObj.set("billstatus", "A");
        // Requests one number per voucher in the group, scoped to the first voucher's org id.
        String[] numbers = CodeRuleServiceHelper.getBatchNumber("ai_bizvoucher" , voucherObj, Long.toString(voucher.getOrgId()), vchList.size());
		int i=0;
		for(IVoucher<?> v:vchList) {
			// On the first iteration a null or empty result throws, so no voucher in the group is
			// numbered.
			if(numbers==null || numbers.length==0) {
				 throw new KDBizException(ResManager.loadKDString("事件库未设置或未启用编码规则", "DapBillnoUtil_1", "fi-ai-mservice"));
			}
			v.setNumber(numbers[i++]);
		}
	}
	
	/**
	 * Builds gl_voucher objects that carry each voucher's existing number in billno. The map is
	 * keyed by source bill id, so a later voucher with the same source bill replaces the earlier
	 * entry, while the returned list still holds one object per voucher.
	 */
	private static List<DynamicObject> convertToDynamicObject(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, Map<Long, IVoucher> dyVoucherMap) {
		if(vouchers == null || vouchers.isEmpty()) return null;
		List<DynamicObject> ret = new ArrayList<>(vouchers.size());
		for (IVoucher glvoucher : vouchers) {
			final DynamicObject voucherObj = BusinessDataServiceHelper
		                .newDynamicObject("gl_voucher");
	        voucherObj.set("bizdate", glvoucher.getBizDate());
	        voucherObj.set("bookeddate", glvoucher.getBookedDate());
	        voucherObj.set("billno", glvoucher.getNumber());
	        voucherObj.set("org", BaseDataLoader.loadOrg(taskContext,glvoucher.getOrgId()));
	        voucherObj.set("period", BaseDataLoader.loadPeriod(taskContext, Long.valueOf(glvoucher.getPeriodId())));
	        voucherObj.set("sourcetype", glvoucher.getSourceType());
	        DynamicObject vtp = BusinessDataServiceHelper
	                .newDynamicObject("gl_vouchertype");
	        VoucherType vt = BaseDataLoader.loadVchType(taskContext.getBuildVchContext(), glvoucher.getVchTypeId());
	        vtp.set("id", vt.getId());
	        vtp.set("name", vt.getName());
	        vtp.set("number", vt.getNumber());
	        voucherObj.set("vouchertype", vtp);
	        voucherObj.set("billstatus", "A");
	        voucherObj.set("sourcebill", glvoucher.getSourceBillId());
	        dyVoucherMap.put(glvoucher.getSourceBillId(), glvoucher);
	        ret.add(voucherObj);
		}
		return ret;
	}

	/**
	 * Returns each voucher's current number to the gl_voucher code rule so it can be reused; null
	 * or empty input returns before the service is looked up.
	 */
	public static void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
		logger.info("二次合并回收断号");
		Map<Long, IVoucher> dyVoucherMap = new HashMap<>(); 
		List<DynamicObject> glVouchers = convertToDynamicObject(vouchers, taskContext, dyVoucherMap);
		if(glVouchers == null || glVouchers.isEmpty()) return;
		ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
		glVouchers.stream().forEach(v-> {
			crservice.recycleNumber("gl_voucher",  v ,
					v.getString("org_id"), v.getString("billno"));
		});
	}
}
