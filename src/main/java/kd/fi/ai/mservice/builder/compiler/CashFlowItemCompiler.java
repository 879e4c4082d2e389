/*
 * Compiles one cash-flow item mapping into a value handle and a filter handle. It follows the same
 * steps as the accounting-item compiler, but it always builds the filter handle and always loads
 * the item type by its string id. DoCompolier picks the handle and logs the chosen settings.
 * DoParseFields then adds both handles' variables to the inherited selectedFields, so DoCompolier
 * (or the setters) must have set both handles first.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchFlexMappingItem;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctItemGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstLongDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckAcctItemFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 现金流量项目相关属性的编译
 */
public class CashFlowItemCompiler extends AbstractCompiler {
	private String flexName;

	private String valueType;

	/**
	 * Always built by DoCompolier, with an empty condition.
	 */
	private CheckAcctItemFilterHandle checkFilterHandle;
	/*
	 *	getItemHandle 获取 现金流量项目属性 的 handler
	 */
	private IGetValueHandle<?> getItemHandle;
	/*
	 * 现金流量项目映射
	 */
	private AbstractVchTplItemMap cashItemMap;
	/*
	 * 辅助核算项额 因子来源 从分录或头上取的辅助核算项目所需的字段<br/>
	 * 如: 从分录上取银行账号 {分录.银行账号}
	 */
	private List<VchTplAsstDimFactorSource> assSourceList;

	//分录辅助核算项映射
	private VchFlexMappingItem flexMappingItem;

	public CashFlowItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.cashItemMap = itemMap;
		this.assSourceList = assSourceList;
	}

	/**
	 * Unlike the three-argument constructor, this one also sets flexMappingItem. That value is
	 * only read when the mapping's flex-mapping id is nonzero.
	 */
	public CashFlowItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList, VchFlexMappingItem flexMappingItem) {
		super(taskContext);
		this.cashItemMap = itemMap;
		this.assSourceList = assSourceList;
		this.flexMappingItem = flexMappingItem;
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();
		// Both handles must be non-null here; the filter handle's variables are added first.
		BuildHelper.AddVarsToFldList(this.selectedFields, checkFilterHandle.getVars());
		BuildHelper.AddVarsToFldList(this.selectedFields, getItemHandle.getVars());
	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		WriteInfoLog(ResManager.loadKDString("编译核算项目取值配置", "CashFlowItemCompiler_0", "fi-ai-mservice", new Object[0]));
		// 核算的字段
		String propName = cashItemMap.getSourceFieldKey();
		// 校验条件(过滤条件)
		String condition = "";
		// 核算项目类型 id(AsstActId)
		String itemTypeid = cashItemMap.getItemClass();
		AsstactType at = BaseDataLoader.loadAsstactType(this.getTaskContext().getBuildVchContext(), itemTypeid);
		// 核算项目属性名称
		this.flexName = at.getFlexName();
		// 核算项目 属性值 类型(是引用还是常量)
		this.valueType = at.getValueType();
		// 对于常量值 存在本地化，从名称取常量
		String constValue = cashItemMap.getConstValue();
		// A value type of "3" swaps in the constant's name. That name is then used for the Long
		// parse, the string constant and the log.
		if ("3".equalsIgnoreCase(valueType)) {
			constValue = cashItemMap.getConstName();
		}

		long asstDimMapID = cashItemMap.getAsstDimMapID();

			// Same priority as for accounting items: a nonzero dimension map id, then an
			// expression, then a directory name, then a flex-mapping id, then a Long constant, and
			// otherwise a string constant. The first one that applies is used, and later settings
			// are ignored.
			if (0L != asstDimMapID) {
				this.getItemHandle = new AsstMapDataGetHandle<>(
						this.taskContext,
						asstDimMapID, this.assSourceList);
			}else if (StringUtils.isNotEmpty(cashItemMap.getExp())) {
				this.getItemHandle = new FormulaGetHandle<>(taskContext, cashItemMap.getExp(), null);
			}else if(StringUtils.isNotEmpty(cashItemMap.getVchTplAgrssName())){
				this.getItemHandle = new AsstLongDirectoryGetHandle(this.taskContext, cashItemMap.getVchTplAgrss());
			}else if(cashItemMap.getFlexMappingid().longValue()!= 0 ){
				// Passes MAINASSIST here, unlike the ASSIST type used for accounting items.
				this.getItemHandle = new VchFlexMappingGetHandle(this.taskContext, flexMappingItem, cashItemMap.getFlexMappingid(), VchFlexMappingGetHandle.FlexMappingType.MAINASSIST, cashItemMap.getItemClass());
			}else if(Long.class.getName().equalsIgnoreCase(cashItemMap.getConstType())){
				// A blank constant becomes "0", so a Long type with "" yields 0L.
				if(StringUtils.isEmpty(constValue.trim())){
					constValue = "0";
				}	
				this.getItemHandle = new AcctItemGetHandle<>(this.taskContext, propName, Long.parseLong(constValue));
			} else {
				this.getItemHandle = new AcctItemGetHandle<>(
						this.taskContext,

						propName,
						constValue);
			}

		// condition is never changed above, so the filter is built with an empty string.
		this.checkFilterHandle = new CheckAcctItemFilterHandle(this.taskContext, condition);

		String logMessage = ResManager.loadKDString("核算项目：{0}，取值条件：{1}，取值公式：{2}，取值字段：{3}，常量值: {4}", "CashFlowItemCompiler_1", "fi-ai-mservice", new Object[0]);
		logMessage = MessageFormat.format(logMessage, this.flexName, condition, cashItemMap.getExp(), propName, constValue);
		WriteInfoLog(logMessage);
	}

	public String getFlexName() {
		return flexName;
	}

	public void setFlexName(String flexName) {
		this.flexName = flexName;
	}

	public CheckAcctItemFilterHandle getCheckFilterHandle() {
		return checkFilterHandle;
	}

	public void setCheckFilterHandle(CheckAcctItemFilterHandle checkFilterHandle) {
		this.checkFilterHandle = checkFilterHandle;
	}

	public IGetValueHandle<?> getGetItemHandle() {
		return getItemHandle;
	}

	public void setGetItemHandle(IGetValueHandle<?> getItemHandle) {
		this.getItemHandle = getItemHandle;
	}

	public List<VchTplAsstDimFactorSource> getAssSourceList() {
		return assSourceList;
	}

	public void setAssSourceList(List<VchTplAsstDimFactorSource> assSourceList) {
		this.assSourceList = assSourceList;
	}
	/**
	 * 核算项目取值配置 属性 类型
	 * @return
	 */
	public String getValueType() {
		return valueType;
	}
	/**
	 * 核算项目取值配置 属性 类型
	 * @param valueType
	 */
	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

}
