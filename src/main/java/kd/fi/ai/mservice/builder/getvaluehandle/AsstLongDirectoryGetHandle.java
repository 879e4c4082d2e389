/*
 * Builds an ordered list of rules from a voucher template's item set when the object is
 * constructed. Each rule pairs a true/false condition with a fixed long accounting-dimension id.
 * For each source row, the id of the first rule whose condition holds is returned.
 * getConditionModes exposes the same conditions in the same order.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/* 内部辅助核算项目类型
 * 辅助核算项目 当前内部选用了 各种类型
 */
public   class AsstLongDirectoryGetHandle extends AbstractGetValueHandle<Long>
{

	
	
	// 核算模板
	private VchTplAgrss    vchTplAgrss;
	private List<Tuple<IGetValueMode<Boolean>, Long>> rules = new ArrayList<Tuple<IGetValueMode<Boolean>,Long>>();
	private List<IVariableMode>  vars = new ArrayList<IVariableMode>();

	public AsstLongDirectoryGetHandle(
			ISingleTaskContext taskContext,  VchTplAgrss  vchTplAgrss)
	{
		super( taskContext);
		this.vchTplAgrss = vchTplAgrss;
		// Must come after the assignment above, because Compile walks vchTplAgrss.
		preCompile();
	}


	
	@Override
	public  List<IVariableMode>  getVars( )
	{
		return vars;
	}

	@Override
	public void Compile()
	{
		StringBuilder  sBuilder = new StringBuilder();
		int seq = 1;
		for(VchTplAgrs  item : vchTplAgrss.getItems())	
		{
			String dcStr = item.getAsstName();
			IGetValueMode<Boolean> condition ;
			String  logMessage;

			// A filter condition object, when present, is rendered into a full formula against the
			// source entity type and then cleared, so only the expression text is checked below.
			if(item.getFilterSet().getFilterCondition() != null) {
				item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
				item.getFilterSet().setFilterCondition(null);
			}
			if(StringUtils.isBlank(item.getFilterSet().getExpression()))
			{
				// A blank expression gives a rule that always matches, so rules after it are never
				// reached.
				condition = new ConstMode<Boolean>(true);
				
				logMessage = ResManager.loadKDString("第{0}条规则，无条件取核算维度值{1}", "AsstLongDirectoryGetHandle_0", "fi-ai-mservice");
				logMessage = MessageFormat.format(logMessage, seq, dcStr);
				sBuilder.append(logMessage).append("; ");
			}
			else 
			{
				condition = new ConditionMode(taskContext,item.getFilterSet().getExpression());
				
				logMessage =  ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取核算维度值：{2}",
						"AsstLongDirectoryGetHandle_1", "fi-ai-mservice");
				logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
				sBuilder.append(logMessage).append("; ");
			}
			// The id goes through its string form and is parsed as a long; a value that is not a
			// whole number throws NumberFormatException.
			Tuple<IGetValueMode<Boolean>, Long> rule  = new Tuple<IGetValueMode<Boolean>,Long>(condition,Long.parseLong(item.getAsstid()+""));
			rules.add(rule);
			vars.addAll(condition.getVars());
			seq++;
		}
		
		modes = rules.stream().map(t-> t.item1).collect(Collectors.toList());
		description = sBuilder.toString();
		info = "	 | 		";
		
	}
	
	/* 执行取指过程
	 */
	@Override
	public Long  GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow)
	{ 
		// Rules are tried in template order and the first true condition decides; rules
		// (false→101, true→205) give 205, and with no true condition the result stays 0.
		Long  asst = 0L;
		for(Tuple<IGetValueMode<Boolean>,Long> ruleItem : rules)
		{
			if(ruleItem.item1.GetValue(fldProperties, sourceRow,extRow))
			{
				if(asstvalueCache.containsKey(ruleItem.item2))
				{
					return asstvalueCache.get(ruleItem.item2);
				}
				else
				{
					asst = ruleItem.item2;
					asstvalueCache.put(ruleItem.item2.toString(), asst);
					return asst;
				}
			}
		}
		
		return asst;
	}
	
	/**
	 * Static, so one map serves every instance; entries are keyed by the id's string form.
	 */
	private    static    Map<String, Long>  asstvalueCache = new ConcurrentHashMap<String, Long>(4);
	
	private void  preCompile()
	{
		 Compile();
	}
	
	private String info;
	
	public String getInfo( )
	{
		return info;
	}
	
	private  List<IGetValueMode<Boolean>>  modes = new ArrayList<IGetValueMode<Boolean>>(2);
	
	/* 内部拿到规则时可能将其 扩展成多个  ， 为了外部可以方便做意义比较 ， 在这里提供这条规则参与条件判断的条件集合
	 */
	public  List<IGetValueMode<Boolean>>    getConditionModes()
	{
		return modes;
	}
	
	
}
