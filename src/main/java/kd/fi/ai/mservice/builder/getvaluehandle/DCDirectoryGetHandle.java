/*
 * Chooses the debit/credit direction of a voucher entry by walking an ordered list of rules, each
 * pairing a boolean condition with a direction string. The constructor compiles the rules at once.
 * Each template item becomes a constant-true or expression-based condition, its variables are
 * collected, and a readable description of all rules is built. At evaluation the first rule whose
 * condition holds wins, and its direction string is parsed to an Integer; parsed values are shared
 * by every instance through a static cache.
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
import kd.fi.ai.VchTplDc;
import kd.fi.ai.VchTplDcs;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 凭证模板 - 分录 - 借贷方向采集
 */
public class DCDirectoryGetHandle extends AbstractGetValueHandle<Integer> {

	private VchTplDcs vchDcs;
	/**
	 * Ordered pairs of condition and direction string; the order follows the vchDcs items and
	 * decides which rule wins.
	 */
	private List<Tuple<IGetValueMode<Boolean>, String>> rules = new ArrayList<>();
	private List<IVariableMode> vars = new ArrayList<>();
	/**
	 * Static and shared by every instance; maps a direction string such as "-1" to its parsed
	 * Integer.
	 */
	private static Map<String, Integer> dcvalueCache = new ConcurrentHashMap<>(4);
	private List<IGetValueMode<Boolean>> modes = new ArrayList<>(2);// 提取出来的条件

	public DCDirectoryGetHandle(ISingleTaskContext taskContext, VchTplDcs vchDcs) {
		super(taskContext);
		this.vchDcs = vchDcs;
		preCompile();
	}

	@Override
	public List<IVariableMode> getVars() {
		return vars;
	}

	/**
	 * Maps "1" and "-1" to their own localized labels; a blank or any other value keeps the
	 * pending-direction label.
	 */
	private String getDcDesc(String dc) {
		String desc = ResManager.loadKDString("借贷方向待定","DCDirectoryGetHandle_0","fi-ai-mservice",new Object[0]);
		if (StringUtils.isBlank(dc)) {
			desc = ResManager.loadKDString("借贷方向待定","DCDirectoryGetHandle_0","fi-ai-mservice",new Object[0]);
		} else {
			if (dc.equals("1")) {
				desc = ResManager.loadKDString("借入","DCDirectoryGetHandle_1","fi-ai-mservice",new Object[0]);
			}
			else if (dc.equals("-1")) {
				desc = ResManager.loadKDString("贷出","DCDirectoryGetHandle_2","fi-ai-mservice",new Object[0]);
				}
		}
		return desc;
	}

	@Override
	public void Compile() {
		StringBuilder sBuilder = new StringBuilder();
		int seq = 1;
		String dcStr;
		for (VchTplDc item : vchDcs.getItems()) {
			dcStr = getDcDesc(item.getDc());
			// A structured filter is flattened into a full formula against the source entity type
			// and then cleared, so a later pass reads the stored expression instead of rebuilding
			// it.
			if (item.getFilterSet().getFilterCondition() != null) {
				item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
				//清空复杂类型
				item.getFilterSet().setFilterCondition(null);
			}
			IGetValueMode<Boolean> condition;

			// A blank expression makes the rule always match, so at evaluation no rule after it is
			// ever reached.
			if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
				condition = new ConstMode<Boolean>(true);
				String logMessage = ResManager.loadKDString("第{0}条规则，无条件取借贷方向{1}","DCDirectoryGetHandle_3","fi-ai-mservice",new Object[0]);
				logMessage = MessageFormat.format(logMessage, seq,dcStr);
				sBuilder.append(logMessage).append("; ");
			} else {
				condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
				String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取借贷方向：{2}","DCDirectoryGetHandle_4","fi-ai-mservice",new Object[0]);
				logMessage = MessageFormat.format(logMessage, seq,item.getFilterSet().getExpression(),dcStr);
				sBuilder.append(logMessage).append("; ");
			}
			// The direction is kept as the raw string and parsed only when the rule first matches.
			Tuple<IGetValueMode<Boolean>, String> rule = new Tuple<>(condition, item.getDc());
			rules.add(rule);
			vars.addAll(condition.getVars());
			seq++;
		}
		// Condition modes are exposed through getConditionModes in the same order as the rules.
		modes = rules.stream().map(t -> t.item1).collect(Collectors.toList());
		this.description = sBuilder.toString();
	}

	@Override
	public Integer GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		// 99 is returned when no rule matches; with rules [(x>0,"1"), (x<0,"-1")] and x=0, both
		// fail and the result is 99.
		Integer dc = 99;
		for (Tuple<IGetValueMode<Boolean>, String> ruleItem : rules) {
			Boolean condition = ruleItem.item1.GetValue(fldProperties, sourceRow, extRow);
			if (condition) {
				if (dcvalueCache.containsKey(ruleItem.item2)) {
					return dcvalueCache.get(ruleItem.item2);
				}
				// Integer.valueOf throws NumberFormatException if the matched rule's direction
				// string is blank or non-numeric.
				dc = Integer.valueOf(ruleItem.item2);
				dcvalueCache.put(ruleItem.item2, dc);
				return dc;
			}
		}
		return dc;
	}

	/**
	 * Called from the constructor so that rules, vars and description are ready before any
	 * evaluation.
	 */
	private void preCompile() {
		Compile();
	}

	public List<IGetValueMode<Boolean>> getConditionModes() {
		return modes;
	}

}
