/*
 * Produces the business-dimension entries for one source row. For each item class in the
 * template's business-assist set, a compiled item handle yields a raw value. That value is turned
 * into text according to the value type of the class's dimension type. Compile, run from the
 * constructor, builds one AcctItemCompiler per item class and pools their selected fields as
 * variables. GetVchFldValue skips an item whose source-bill fields are marked as not needed for
 * amountEntity. It reports a warning and stores a blank whenever a value has the wrong type or is
 * missing.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.DataType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class BizAssistGetHandle extends AbstractGetValueHandle<BizAssitEntry>
{


	private List<IVariableMode>  vars = new ArrayList<IVariableMode>();
	private Map<String,AcctItemCompiler>  acctItemCompilers = new HashMap<String,AcctItemCompiler>();
	/**
	 * Prefixes the lookup keys in getIsNeedGetValue; when left empty, each key starts with "-".
	 */
	private   String  amountEntity ="";
	public String getAmountEntity()
	{
		return amountEntity;
	}

	public void setAmountEntity(String amountEntity) {
		this.amountEntity = amountEntity;
	}

	public Map<String, AcctItemCompiler> getAcctItemCompilers( )
	{
		return acctItemCompilers;
	}

	// 业务维度
	private    VchTplBizAssists vchTplBizAssists ;

	public BizAssistGetHandle(
			ISingleTaskContext taskContext,VchTplBizAssists vchTplBizAssists)
	{
		super(taskContext);
		this.vchTplBizAssists = vchTplBizAssists;
		preCompile();
	}

	@Override
	public void Compile()
	{
		List<AbstractVchTplItemMap> itemList = vchTplBizAssists.getItemClassMaps();
		for(AbstractVchTplItemMap itemMap :itemList)
		{
			List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<VchTplAsstDimFactorSource>();
			// Each compiler gets its own empty source list. Compilers are keyed by item class, so
			// a repeated class keeps only the later compiler, while both add their fields to vars.
			AcctItemCompiler itemComplier = new AcctItemCompiler(taskContext, itemMap, assSourceList, true);
			acctItemCompilers.put(itemMap.getItemClass(),itemComplier);
			// 这里已获取本科目模板所需要的全部通路
			itemComplier.Compolier();
			vars.addAll(itemComplier.getSelectedFields().values());
		}
	}

	@Override
	public List<IVariableMode>  getVars( )
	{
		return vars;
	}
	/* 执行取指过程
	 */
	@Override
	public BizAssitEntry  GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
	{
		BizAssitEntry  bizAssitEntry = new BizAssitEntry();
		long billid = sourceRow.getLong("id");
		for(Map.Entry<String, AcctItemCompiler>  itemEntrySet : acctItemCompilers.entrySet())
		{
			BizAssit  bizAssit = new BizAssit();
			String itemKey   = itemEntrySet.getKey();
			AcctItemCompiler itemComp = itemEntrySet.getValue();
			Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
			boolean isNeedGetValue = getIsNeedGetValue(vars,amountEntity);
			if(!isNeedGetValue){
				continue;
			}
			// The item key is parsed as the dimension type id, so it must be numeric.
			AsstactType  asstacttype= BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
			Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
			String flexField = itemComp.getFlexName();
			bizAssit.setAsstype(flexField);
			String  value = (acctItem!=null  ?  acctItem.toString():"");
			// Base-data and assistant dimensions accept only a Long id; any other value, null
			// included, is reported and stored as blank.
			if(     DataType.BASEDATA.getValue().equals(asstacttype.getValueType())
					|| DataType.ASSISTANT.getValue().equals(asstacttype.getValueType()))
			{
				if(! (acctItem instanceof   Long))
				{
					writeReport(billid, itemKey, acctItem);
					value ="";
				}
			}
			else if(DataType.NUMERICAL.getValue().equals(asstacttype.getValueType()))
			{
				int  percision = asstacttype.getPercision();
				try
				{
					// 转换失败 时抛出的异常
					if(acctItem != null)
					{
						if(percision >= 0)
						{
							// Rounds half up to the type's precision, so 1.235 with precision 2
							// gives "1.24". A zero at scale 10 prints as "0E-10" and is rewritten
							// in plain digits.
							value = (((BigDecimal)acctItem)).setScale(percision,BigDecimal.ROUND_HALF_UP)+"";
							if(percision == 10 && "0E-10".equals(value))
							{
								value = "0.0000000000";
							}
						}
						else
						{
							// With a negative precision, the value keeps its plain string form.
							// The cast only checks for a BigDecimal, and a failed cast lands in
							// the catch below.
							acctItem = (BigDecimal)acctItem;
							if("0E-10".equals(value)){
								value ="0.0000000000";
							}
						}
					}
					else {
						writeReport(billid, itemKey, acctItem);
						value ="";
					}
				}
				catch(Throwable e)
				{
					writeReport(billid, itemKey, acctItem);
					value ="";
				}
			}
			else if(DataType.DATE.getValue().equals(asstacttype.getValueType()))
			{
				// Show format "1" prints the full date, any other format only year and month; a
				// value that is not a Date is reported.
				String format = "1".equals(asstacttype.getShowformat())?"yyyy-MM-dd" :"yyyy-MM";
				SimpleDateFormat dateFormat = new SimpleDateFormat(format);
				if(acctItem instanceof Date){
					value = dateFormat.format(acctItem) ;
				}
				else{
					writeReport(billid, itemKey, acctItem);
					value = ""; //对应无值，是文本，被处理采集失败数据的给出默认值，跳过不处理
				}
			}else if("0E-10".equals(value)){
				// For the remaining types, a zero printed as "0E-10" is stored as "0".
				value ="0";
			}
			bizAssit.setAssval(value);
			bizAssitEntry.getBizAssits().add(bizAssit);
		}
		return bizAssitEntry;
	}

	/**
	 * Only SourceBillFieldMode variables are checked, each against the key
	 * amountEntity-extendName-fullPropName in the context map. The first false ends the check, and
	 * with no such variable the result is true.
	 */
	private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity){
		boolean result = true;
		Map<String,Boolean> isNeedGetValueByBizasst = this.taskContext.getIsNeedGetValueByBizasst();

		for(IVariableMode var : vars){
			if(var instanceof SourceBillFieldMode){

				String key = amountEntity + "-" + ((EntityType)((SourceBillFieldMode) var).getSourceField().getParent()).getExtendName() +"-"+((SourceBillFieldMode) var).getFullPropName();
				result = isNeedGetValueByBizasst.get(key);
				if(!result){
					return result;
				}
			}
		}

		return result;
	}

	private void writeReport(long billid, String itemKey, Object acctItem) {
		this.taskContext.getBuildVchContext().getReporter().AddErrorReport(
				this.taskContext.getBookInfo(),
				this.taskContext.getSourceBill(),
				billid, "",
				this.taskContext.getTemplate() == null ? null : this.taskContext.getTemplate().getId(),
				VoucherCheckItem.AcctItem,
				VoucherErrLevel.Warning,
				() -> {
					// The message is built only when requested. Type names sit in a thread-cached
					// map, so each item key is loaded once per thread.
					Map<String, String> assTypeNames = (Map<String, String>) ThreadCache.get("asstacttype_name", () -> new HashMap(4));
					String value = assTypeNames.computeIfAbsent(itemKey,
							k -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k), "ai_asstacttype", "id,name").getString("name"));
					return String.format(ResManager.loadKDString("获取业务维度[%1$s],ID:[%2$s] 出错，请检查标准事件配置", "BizAssistGetHandle_0", "fi-ai-mservice"), value, acctItem);
				},
				this.taskContext.getBuildType(),
				this.taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
	}

	private void  preCompile()
	{
		 Compile();
	}

}
