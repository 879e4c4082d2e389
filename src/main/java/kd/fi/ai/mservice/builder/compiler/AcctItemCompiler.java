/*
 * Compiles one accounting-item mapping of a voucher template into value handles. DoCompolier loads
 * the item type, picks the single value handle that fits the mapping's settings, builds a filter
 * handle unless the compiler is for a business voucher, and logs the settings. DoParseFields then
 * adds the variables those handles need to the inherited selectedFields. DoParseFields reads the
 * handles that DoCompolier creates, so DoCompolier (or the setters) must run first. getInfo
 * returns a text record of the settings seen during compiling.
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
 * 凭证模板核算项目相关属性的编译
 */
public class AcctItemCompiler extends AbstractCompiler {

	/**
	 * Item type's flex name, filled by DoCompolier from the loaded type and not from the mapping.
	 */
	private String flexName;

	private String valueType;

	//是否是业务凭证
	private boolean isBizVoucher = false;

	/**
	 * Stays null whenever isBizVoucher is true, because DoCompolier only builds it for
	 * non-business vouchers.
	 */
	private CheckAcctItemFilterHandle checkFilterHandle;
	/*
	 *	getItemHandle 获取 核算项目属性(或常量) 的 handler
	 */
	private IGetValueHandle<?> getItemHandle;
	/*
	 * 核算项目映射
	 */
	private AbstractVchTplItemMap acctItemMap;
	/*
	 * 辅助核算项额 因子来源 从分录或头上取的辅助核算项目所需的字段<br/>
	 * 如: 从分录上取银行账号 {分录.银行账号}
	 */
	private List<VchTplAsstDimFactorSource> assSourceList;

	//分录辅助核算项映射
	private VchFlexMappingItem flexMappingItem;

	/**
	 * Set by DoCompolier to a "key:value ;" record of the mapping settings, separated by "---" and
	 * ending in a newline; null until then.
	 */
	private String info;

	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.acctItemMap = itemMap;
		this.assSourceList = assSourceList;
	}

	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList, VchFlexMappingItem flexMappingItem) {
		this(taskContext, itemMap, assSourceList);
		this.flexMappingItem = flexMappingItem;
	}

	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList, boolean isBizVoucher) {
		this(taskContext, itemMap, assSourceList);
		this.isBizVoucher = isBizVoucher;
	}

	/**
	 * Chains through the other constructors, so every variant sets the map and the source list.
	 * flexMappingItem stays null unless it is passed, and it is only read when the mapping's
	 * flex-mapping id is nonzero.
	 */
	public AcctItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap, List<VchTplAsstDimFactorSource> assSourceList, boolean isBizVoucher, VchFlexMappingItem flexMappingItem) {
		this(taskContext, itemMap, assSourceList, isBizVoucher);
		this.flexMappingItem = flexMappingItem;
	}

	public AbstractVchTplItemMap getAcctItemMap() {
		return acctItemMap;
	}

	@Override
	protected void DoParseFields() {
		super.DoParseFields();

		BuildHelper.AddVarsToFldList(this.selectedFields, getItemHandle.getVars());

		// The check handle is skipped for business vouchers because DoCompolier never built one
		// for them, and reading it would fail on null.
		if (!isBizVoucher) {
			BuildHelper.AddVarsToFldList(this.selectedFields, checkFilterHandle.getVars());
		}

	}

	@Override
	protected void DoCompolier() {
		super.DoCompolier();
		StringBuilder infoJilu = new StringBuilder();
		WriteInfoLog(ResManager.loadKDString("编译核算项目取值配置", "AcctItemCompiler_0", "fi-ai-mservice", new Object[0]));
		// 核算的字段
		String propName = acctItemMap.getSourceFieldKey();
		// 校验条件(过滤条件)
		String condition = "";
		// 核算项目类型 id(AsstActId)
		String itemTypeid = acctItemMap.getItemClass();
		AsstactType at = null;
		// Business vouchers load the type by numeric id, so itemTypeid must parse as a long here;
		// other vouchers load it by the string id.
		if(isBizVoucher){
			at = BaseDataLoader.loadBizAsstactType(this.getTaskContext().getBuildVchContext(), Long.valueOf(itemTypeid));
		}else{
			at = BaseDataLoader.loadAsstactType(this.getTaskContext().getBuildVchContext(), itemTypeid);
		}
		// 核算项目属性名称
		this.flexName = at.getFlexName();
		// 核算项目 属性值 类型(是引用还是常量)
		this.valueType = at.getValueType();
		// 对于常量值 存在本地化，从名称取常量
		String constValue = acctItemMap.getConstValue();
		if ("3".equalsIgnoreCase(valueType)) {
			constValue = acctItemMap.getConstName();
		}

		long asstDimMapID = acctItemMap.getAsstDimMapID();

		infoJilu.append("getDataConfig:");
		infoJilu.append("---");
		infoJilu.append("propName:");
		infoJilu.append(propName);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("itemTypeid:");
		infoJilu.append(itemTypeid);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("flexName:");
		infoJilu.append(flexName);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("valueType:");
		infoJilu.append(valueType);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("source:");
		infoJilu.append(at.getValuesourceID());
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("constValue:");
		infoJilu.append(constValue);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("asstDimMapID:");
		infoJilu.append(asstDimMapID);
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("exp:");
		infoJilu.append(acctItemMap.getExp());
		infoJilu.append(" ;");
		infoJilu.append("---");
		infoJilu.append("tplAGrssName:");
		infoJilu.append(acctItemMap.getVchTplAgrssName());
		infoJilu.append("\n");

		info = infoJilu.toString();
		// The first matching source wins, in this order: a nonzero dimension map id, a non-empty
		// expression, a non-empty directory name, a nonzero flex-mapping id, a Long constant type,
		// and otherwise a plain constant. For example, with map id 0, an empty expression and a
		// directory name set, the directory handle is used even if a flex-mapping id is also set.
		if (0L != asstDimMapID) {
			this.getItemHandle = new AsstMapDataGetHandle<>(
					this.taskContext,
					asstDimMapID, this.assSourceList);
		}else if (StringUtils.isNotEmpty(acctItemMap.getExp())) {
			this.getItemHandle = new FormulaGetHandle<>(taskContext, acctItemMap.getExp(), null);
		}else if(StringUtils.isNotEmpty(acctItemMap.getVchTplAgrssName())){
			this.getItemHandle = new AsstLongDirectoryGetHandle(this.taskContext, acctItemMap.getVchTplAgrss());
		}else if(acctItemMap.getFlexMappingid().longValue() != 0){
			// Uses the ASSIST mapping type, where the cash-flow compiler passes MAINASSIST at the
			// same step.
			this.getItemHandle = new VchFlexMappingGetHandle(this.taskContext, flexMappingItem, acctItemMap.getFlexMappingid(), VchFlexMappingGetHandle.FlexMappingType.ASSIST, acctItemMap.getItemClass());
		}else if(Long.class.getName().equalsIgnoreCase(acctItemMap.getConstType())){
			if(StringUtils.isEmpty(constValue.trim())){
				constValue = "0";
			}
			this.getItemHandle = new AcctItemGetHandle<>(this.taskContext, propName, Long.parseLong(constValue));
		} 
		else {
			this.getItemHandle = new AcctItemGetHandle<>(
					this.taskContext, 
					propName,
					constValue);
		}

		// condition is never changed above, so the filter handle always gets an empty condition.
		if (!isBizVoucher) {
			this.checkFilterHandle = new CheckAcctItemFilterHandle(this.taskContext, condition);
		}

		// The resource text is loaded with no arguments and then filled by MessageFormat, so
		// placeholders {0} to {4} take the flex name, condition, expression, source field and
		// constant.
		String logMessage = ResManager.loadKDString("核算项目：{0}，取值条件：{1}，取值公式：{2}，取值字段：{3}，常量值: {4}", "AcctItemCompiler_1", "fi-ai-mservice", new Object[0]);
		logMessage = MessageFormat.format(logMessage, this.flexName, condition, acctItemMap.getExp(), propName, constValue);
		WriteInfoLog(logMessage);
	}
	/**
	 * 核算项目名称
	 *
	 * @return  flexName
	 */
	public String getFlexName() {
		return flexName;
	}

	/**
	 * @param flexName the flexName to set
	 */
	public void setFlexName(String flexName) {
		this.flexName = flexName;
	}

	public CheckAcctItemFilterHandle getCheckFilterHandle() { return checkFilterHandle; }

	public void setCheckFilterHandle(CheckAcctItemFilterHandle checkFilterHandle) { this.checkFilterHandle = checkFilterHandle; }
	/**
	 * 获取值的 handler
	 * @return getItemHandle
	 */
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

	/**
	 * Returns null until DoCompolier has run.
	 */
	public String getInfo() {
		return info;
	}
}
