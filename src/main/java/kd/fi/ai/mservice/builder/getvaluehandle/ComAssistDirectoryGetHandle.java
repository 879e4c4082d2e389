/*
 * Picks an accounting-dimension value id for a voucher entry from an ordered list of template
 * rules. Compile, run from the constructor, turns each configured item into a condition paired
 * with its asst id, gathers the condition variables and writes a numbered description.
 * GetVchFldValue returns the id of the first rule whose condition holds for the row, or 0 when
 * none holds. A static concurrent map shared by all instances records the returned ids.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

public class ComAssistDirectoryGetHandle extends AbstractGetValueHandle<Long> {
	private VchTplAgrss vchTplAgrss;
	/**
	 * Each pair holds a boolean condition and the dimension value id chosen when it holds; list
	 * order is evaluation order.
	 */
	private List<Tuple<IGetValueMode<Boolean>, Long>> rules = new ArrayList<>();
	private List<IVariableMode> vars = new ArrayList<>();
	/**
	 * This cache is static and so shared across all instances and threads, so it uses a
	 * concurrent map.
	 */
	private static Map<String,Long> asstvalueCache=new ConcurrentHashMap<>(4);

	public ComAssistDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAgrss vchTplAgrss) {
        super(taskContext);
        this.vchTplAgrss = vchTplAgrss;
        // 构建模板分录规则项、提取变量
        preCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    // 构建模板分录规则项、提取变量
    // 分录过滤类型-其他：构建单个公式，从中提取变量
    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();
        int seq = 1;
        for (VchTplAgrs item : vchTplAgrss.getItems()) {
            String dcStr = item.getAsstName();
            // Converts the filter condition into a full expression once and clears it, so a
            // repeated compile reuses the stored expression.
            if (item.getFilterSet().getFilterCondition() != null) {
                // 由过滤条件生成完整表达式
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }

            IGetValueMode<Boolean> condition;
            // A blank expression yields an always-true condition, so rules configured after it are
            // never reached.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                // 没有条件的默认为真
                condition = new ConstMode<>(true);
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取核算维度值{1}", "ComAssistDirectoryGetHandle_0", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, seq, dcStr);
                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取核算维度值：{2}",
                        "ComAssistDirectoryGetHandle_1", "fi-ai-mservice");
                logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                sBuilder.append(logMessage).append("; ");
            }
            // The asst id is parsed from its text form, which must be a valid long.
            Tuple<IGetValueMode<Boolean>, Long> rule = new Tuple<>(condition, Long.parseLong(item.getAsstid() + ""));
            rules.add(rule);
            vars.addAll(condition.getVars());
            seq++;
        }
        this.description = sBuilder.toString();
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

    	//默认设置为0
        Long asst = 0L;
    	// Rules are tried in configuration order and the first true condition wins.
    	for (Tuple<IGetValueMode<Boolean>, Long> ruleItem : rules) {
			if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
				if(asstvalueCache.containsKey(ruleItem.item2))
					return asstvalueCache.get(ruleItem.item2);
				asst = ruleItem.item2;
				// The cache key is the id's string form, e.g. 42 is stored under "42".
				asstvalueCache.put(ruleItem.item2.toString(), asst);
				return asst;
			}
		}
        // No matching rule leaves the default of 0.
        return asst;
    }


    private void preCompile() {
        // 构建模板分录规则项、提取变量
        Compile();
    }


}
