/*
 * Wraps a boolean filter formula so that a voucher-template condition evaluates to true or false
 * for each source row, building on FormulaGetHandle's compile and evaluation. A second, original
 * expression is kept apart from the compiled condition. It is used only to pre-match batch
 * functions against a row, through a FormulaMode of its own that is created on first use.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证模板-封装条件值,继承至公式
 */
public class ConditionGetHandle extends FormulaGetHandle<Boolean> {


	/**
	 * Expression used for batch function matching; it equals the condition unless the
	 * four-argument constructor supplies a different one.
	 */
	protected String oriExp;
	/**
	 * Built lazily by matchFunction and then reused for every later row.
	 */
	protected FormulaMode<Boolean> oriMode;

	public ConditionGetHandle(ISingleTaskContext taskContext, String condition, String oriExp, Boolean defValue) {
		super(taskContext, condition, defValue);
		this.oriExp = oriExp;
	}
	
	public String getCondition(){
		return this.formula;
	}
	public ConditionGetHandle(ISingleTaskContext taskContext, String condition, Boolean defValue) {
		super(taskContext, condition, defValue);
		this.oriExp = condition;
	}

	@Override
	public void Compile() {
		super.Compile();
		// A formula that compiles to a constant is taken as no condition, so the description
		// becomes the localized no-condition text.
		if (valueMode instanceof ConstMode) {
			description = ResManager.loadKDString("(无条件)","ConditionGetHandle_0","fi-ai-mservice",new Object[0]); 
		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	@Override
	public Boolean GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		Object obj = super.GetVchFldValue(fldProperties,sourceRow, extRow);
		// A null or non-Boolean result counts as false, so a formula that yields a number or a
		// string never passes the condition.
		if (obj != null && obj instanceof Boolean) {
			return (Boolean) obj;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * 批量获取函数值
	 * 
	 * @param fldProperties
	 * @param sourceRow
	 *            源数据行
	 */
	@Override
	public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// A blank original expression skips matching entirely; otherwise the same FormulaMode
		// handles every row.
		if (StringUtils.isNotBlank(oriExp)) {
			if (oriMode == null) {
				oriMode = new FormulaMode<Boolean>(taskContext, oriExp);
			}
			oriMode.matchBatchFunction(fldProperties, sourceRow);
		}

	}
}
