/*
 * Maps a source row to an account by checking an ordered list of voucher-template account rules.
 * Compile turns each template item into a Boolean condition paired with that item's account id and
 * number, and GetVchFldValue returns the pair for the first condition that holds. Compile runs
 * once from the constructor and also fills the condition variables for getVars, the condition list
 * for getConditionModes, and a readable rule summary in description.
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
import kd.fi.ai.VchTplAcccounts;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

public class AccountDirectoryGetHandle extends AbstractGetValueHandle<List<Object>> {
    private VchTplAcccounts vchTplAcccounts;

    /**
     * Ordered rule list; position sets priority, because evaluation stops at the first true
     * condition.
     */
    private List<Tuple<IGetValueMode<Boolean>, List<Object>>> rules = new ArrayList<>();

    private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Replaced at the end of Compile by the conditions taken from rules, in the same order.
     */
    private List<IGetValueMode<Boolean>> modes = new ArrayList<>(2);

    public AccountDirectoryGetHandle(ISingleTaskContext taskContext, VchTplAcccounts vchTplAcccounts) {
        super(taskContext);
        this.vchTplAcccounts = vchTplAcccounts;
        this.preCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        return this.vars;
    }

    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();

        int seq = 1;
        for (VchTplAccount item : this.vchTplAcccounts.getItems()) {
            Tuple<IGetValueMode<Boolean>, List<Object>> rule;

            String dcStr = item.getAcctName();
            // A structured filter is turned into formula text for the source entity and then
            // cleared, so the template item itself is changed and a later compile goes straight to
            // the stored expression.
            if (item.getFilterSet().getFilterCondition() != null) {
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }

            IGetValueMode<Boolean> condition;
            // A blank expression gives a condition that is always true, so any rule after it is
            // never reached; e.g. rules [x>1 → A, none → B] give B for a row with x=0 and A for
            // x=2.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                condition = new ConstMode<>(true);
                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取科目{1}", "AccountDirectoryGetHandle_0", "fi-ai-mservice",
                        new Object[0]);
                logMessage = MessageFormat.format(logMessage, seq, dcStr);

                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());

                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取科目：{2}", "AccountDirectoryGetHandle_1", "fi-ai-mservice",
                        new Object[0]);
                logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                sBuilder.append(logMessage).append("; ");
            }
            // The result value is a two-element list: account id first, account number second.
            List<Object> list = new ArrayList<>();
            list.add(item.getAccountid());
            list.add(item.getAccountNumber());
            rule = new Tuple<>(condition, list);
            this.rules.add(rule);

            // Variables are appended per rule with no de-duplication, and neither rules nor vars
            // is reset, so each further call to Compile adds another copy of every rule.
            this.vars.addAll(condition.getVars());
            seq++;
        }

        this.modes = this.rules.stream().map(t -> t.item1).collect(Collectors.toList());
        this.description = sBuilder.toString();
    }

    @Override
    public List<Object> GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        for (Tuple<IGetValueMode<Boolean>, List<Object>> ruleItem : this.rules) {
            if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                // Returns the rule's own list instance, the same object on every match.
                return ruleItem.item2;
            }
        }

        // When no rule matches, a new empty list is returned rather than null.
        return new ArrayList<Object>(0);
    }

    public List<IGetValueMode<Boolean>> getConditionModes() {
        return this.modes;
    }

    private void preCompile() {
        this.Compile();
    }
}
