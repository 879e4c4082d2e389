/*
 * For each related source bill entity of the template, and also for the entity "gl_voucher",
 * builds handles that read the primary key and the bill number. It then collects their variables
 * into a field map for each entity. The three maps share the same entity-id keys. DoCompolier
 * creates those keys together, and DoParseFields relies on them when it looks entries up by key.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.ReSourceFieldGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * 凭证相关联的源单信息编译
 *
 */
public class ReSourceBillCompiler extends AbstractCompiler {

	/**
	 * Keyed by entity id; each value reads that entity's primary-key field.
	 */
	private Map<String, ReSourceFieldGetHandle<String>> pkGetHandle;

	/**
	 * Keyed like pkGetHandle. It reads "number" for basedata entities and "billno" for others.
	 */
	private Map<String, ReSourceFieldGetHandle<String>> sourceBillNoGetHandle;
	/**
	 * 单据表单id 和 查字段的对应关系
	 */
    private Map<String, Map<String, IVariableMode>> srcbillSelectedFields = new HashMap<>();

    public ReSourceBillCompiler(ISingleTaskContext taskContext) {
		super(taskContext);
		pkGetHandle = new HashMap<>();
		sourceBillNoGetHandle = new HashMap<>();
	}


	public Map<String, ReSourceFieldGetHandle<String>> getPkGetHandle() {
		return pkGetHandle;
	}

	public Map<String, ReSourceFieldGetHandle<String>> getSourceBillNoGetHandle() {
		return sourceBillNoGetHandle;
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		List<String> sourcebillcol = taskContext.getTemplate().getRelationshipSourcebillcol();
		for (String secondBill : sourcebillcol) {//单据列表下的源单
			MainEntityType mainEntityType = MetadataServiceHelper
					.getDataEntityType(secondBill);
			pkGetHandle.put(secondBill, new ReSourceFieldGetHandle<>(taskContext, mainEntityType.getPrimaryKey()
							.getName(), "", secondBill)
			);

			// Basedata entities are read by "number" rather than "billno", so the field name
			// depends on the entity type.
			if(mainEntityType instanceof BasedataEntityType){
				sourceBillNoGetHandle.put(secondBill, new ReSourceFieldGetHandle<>(taskContext, "number", "", secondBill));
			}else{
				sourceBillNoGetHandle.put(secondBill, new ReSourceFieldGetHandle<>(taskContext, "billno", "", secondBill));
			}
			// Each entity gets an empty field map here, so DoParseFields finds a non-null map for
			// every key.
			srcbillSelectedFields.put(secondBill,new HashMap<>());
		}
		// "gl_voucher" is added after the loop. If the template list also names "gl_voucher",
		// these puts replace its entries.
		MainEntityType mainEntityType = MetadataServiceHelper
				.getDataEntityType("gl_voucher");
		pkGetHandle.put("gl_voucher", new ReSourceFieldGetHandle<>(taskContext,
				mainEntityType.getPrimaryKey()
				.getName(), "", "gl_voucher"));
		sourceBillNoGetHandle.put("gl_voucher", new ReSourceFieldGetHandle<>(taskContext,
				"billno", "", "gl_voucher"));
		srcbillSelectedFields.put("gl_voucher",new HashMap<>());
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		// 添加 pk 取值字段
		for (Map.Entry<String, ReSourceFieldGetHandle<String>> entrySet : pkGetHandle.entrySet()) {
			String key = entrySet.getKey();
			ReSourceFieldGetHandle<String> value = entrySet.getValue();
			// get(key) finds non-null entries because DoCompolier put every pk-handle key into
			// srcbillSelectedFields and sourceBillNoGetHandle as well.
			BuildHelper.AddVarsToFldList(this.srcbillSelectedFields.get(key), value.getVars());
			BuildHelper.AddVarsToFldList(this.srcbillSelectedFields.get(key), sourceBillNoGetHandle.get(key).getVars());
		}
	}
	/**
	 * 单据表单id 和 查字段的对应关系
	 * @return  srcbillSelectedFields
	 */
	public Map<String, Map<String, IVariableMode>> getSrcbillSelectedFields() {
		return srcbillSelectedFields;
	}
	/**
	 * 单据表单id 和 查字段的对应关系
	 * @param srcbillSelectedFields
	 */
	public void setSrcbillSelectedFields(Map<String, Map<String, IVariableMode>> srcbillSelectedFields) {
		this.srcbillSelectedFields = srcbillSelectedFields;
	}

}
