/*
 * Picks a voucher field value from an ordered list of conditional rules. The first rule whose
 * condition is true supplies the value through its field formula. The constructor runs Compile,
 * which turns each filter-set row into a condition mode paired with a formula handle, collects
 * their variables, and writes a readable summary into description. GetVchFldValue checks the rules
 * in order and returns null when none matches.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchFormulaFilterSetRow;
import kd.fi.ai.VchFormulaFilterset;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class VchFormulaConditionGetValueHandle<T> extends AbstractGetValueHandle<T> {
    private VchFormulaFilterset vchFormulaFilterset;

    private List<Tuple<IGetValueMode<Boolean>, FormulaGetHandle<T>>> rules;
    private List<IVariableMode> vars;
    /**
     * Replaced in Compile by all condition modes followed by all value modes.
     */
    private List<Object> modes;

    public VchFormulaConditionGetValueHandle(ISingleTaskContext taskContext, VchFormulaFilterset vchFormulaFilterset) {
        super(taskContext);
        this.vchFormulaFilterset = vchFormulaFilterset;
        rules = new ArrayList<>();
        vars = new ArrayList<>();

        modes = new ArrayList<>(2);
        preComplie();
    }

    private void preComplie() {
        Compile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();

        // One-based rule number, used only in the summary messages.
        int seq = 1;
        for (VchFormulaFilterSetRow item : vchFormulaFilterset.getItems()) {
            VchTplExpression fieldExp = item.getFieldExp();
            String fieldExpFormula = fieldExp.buildFullFormula(this.taskContext.getSrcEntityType());
            FormulaGetHandle<T> fieldExpGetValueHandle = new FormulaGetHandle<>(this.taskContext, fieldExpFormula, null);
            String filterFormula = null;
            // A structured condition is converted to expression text and then cleared, so the
            // filter set is changed in place. A later Compile sees only the expression.
            if (item.getFilterSet().getFilterCondition() != null) {
                filterFormula = item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType());
                item.getFilterSet().setExpression(filterFormula);
                item.getFilterSet().setFilterCondition(null);
            }

            IGetValueMode<Boolean> condition;
            // A blank expression gives an always-true condition, so any rules after this one can
            // never be chosen.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                condition = new ConstMode<>(true);

                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取值{1}", "VchFormulaConditionGetValueHandle_0", "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq, fieldExpFormula);
                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}", "VchFormulaConditionGetValueHandle_1", "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), fieldExpFormula);
                sBuilder.append(logMessage).append("; ");
            }

            Tuple<IGetValueMode<Boolean>, FormulaGetHandle<T>> rule = new Tuple<>(condition, fieldExpGetValueHandle);
            rules.add(rule);
            // Variables from both the value formula and the condition are collected, so callers
            // can load every field either one reads.
            vars.addAll(fieldExpGetValueHandle.getVars());
            vars.addAll(condition.getVars());
            seq++;
        }
        // With two rules the result is [condition1, condition2, value1, value2].
        modes = rules.stream().map(t -> t.item1).collect(Collectors.toList());
        modes.addAll(rules.stream().map(t -> t.item2.getValueMode()).collect(Collectors.toList()));
        description = sBuilder.toString();
    }

    @Override
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        T fieldExp = null;
        for (Tuple<IGetValueMode<Boolean>, FormulaGetHandle<T>> ruleItem : rules) {
            if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                // Only the first matching rule is evaluated; the break skips the rest.
                fieldExp = ruleItem.item2.GetVchFldValue(fldProperties, sourceRow, extRow);
                break;
            }
        }
        return fieldExp;
    }

    public List<Object> getConditionModes() {
        return modes;
    }
}
