/*
 * Picks the voucher type id from ordered rules that pair a condition with a voucher type id, then
 * adjusts the type to the book's accounting organisation. The constructor runs Compile, which
 * turns each rule's filter set into an expression, builds an always-true or expression-based
 * condition, collects variables, and writes a rule summary into description. GetVchFldValue takes
 * the first matching rule's id and loads that voucher type. It returns the id unchanged when the
 * type belongs to the book's accounting organisation; otherwise it looks up a type with the same
 * name in that organisation.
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
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.VoucherType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class VchTypeGetHandle extends AbstractGetValueHandle<Long>{
    private VchTplVoucherTypes vchTypes ;
    private List<Tuple<IGetValueMode<Boolean>, Long>> rules;
    private List<IVariableMode> vars;
    /**
     * Only the condition modes, in rule order.
     */
    private List<IGetValueMode<Boolean>> modes;

    public VchTypeGetHandle(ISingleTaskContext taskContext, VchTplVoucherTypes vchTypes) {
        super(taskContext);
        this.vchTypes = vchTypes;
        rules = new ArrayList<>();
        vars = new ArrayList<>();
        modes = new ArrayList<>(2);
        preCompile();
    }

    @Override
    public void Compile() {
        StringBuilder sBuilder = new StringBuilder();

        int seq = 1;
        for (VchTplVoucherType item : vchTypes.getItems()) {
            Long vchTypeId = item.getVchGrpId();

            // The structured condition is converted to expression text and cleared in place, as in
            // the formula condition handle.
            if (item.getFilterSet().getFilterCondition() != null) {
                item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(this.taskContext.getSrcEntityType()));
                item.getFilterSet().setFilterCondition(null);
            }

            IGetValueMode<Boolean> condition;
            // A blank expression matches every row, so it shadows all later rules.
            if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                condition = new ConstMode<>(true);

                String logMessage = ResManager.loadKDString("第{0}条规则，无条件取凭证类型{1}", "VchTypeGetHandle_0", "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq, vchTypeId);
                sBuilder.append(logMessage).append("; ");
            } else {
                condition = new ConditionMode(this.taskContext, item.getFilterSet().getExpression());
                String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取凭证类型：{2}", "VchTypeGetHandle_1", "fi-ai-mservice", new Object[]{});
                logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), vchTypeId);
                sBuilder.append(logMessage).append("; ");
            }

            Tuple<IGetValueMode<Boolean>, Long> rule = new Tuple<>(condition, vchTypeId);
            rules.add(rule);
            vars.addAll(condition.getVars());
            seq++;
        }
        modes = rules.stream().map(t -> t.item1).collect(Collectors.toList());
        description = sBuilder.toString();
    }

    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // 0 means no rule matched; it is returned as is, with no lookup.
        Long vchTypeId = 0L;
        for (Tuple<IGetValueMode<Boolean>, Long> ruleItem : rules) {
            if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                vchTypeId = ruleItem.item2;
                break;
            }
        }
        // 基础资料分域处理
        if (vchTypeId != 0L) {
            VoucherType tpVoucherType = null;
            try {
                // A load failure is reported as an error against the source row's id, with the
                // exception message included when there is one. The voucher type then resolves to
                // 0.
                tpVoucherType = BaseDataLoader.loadVchType(taskContext.getBuildVchContext(), vchTypeId);
            } catch (Exception e) {
                this.writeReportDetail(sourceRow.getLong("id"), VoucherCheckItem.VoucherType,
                        VoucherErrLevel.Error,
                        e.getMessage() == null
                                ? ResManager.loadKDString("查询凭证类型出错，请检查凭证类型相关配置。", "VchTypeGetHandle_2", "fi-ai-mservice", new Object[]{})
                                : String.format(ResManager.loadKDString("查询凭证类型出错，请检查凭证类型相关配置: %s。", "VchTypeGetHandle_3", "fi-ai-mservice", new Object[]{}), e.getMessage()));
                return 0L;
            }
            long tpOrgID = tpVoucherType.getOrgid();
            long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
            // A type owned by the book's accounting organisation is used directly.
            if (tpOrgID == acctOrgID) {
                return vchTypeId;
            } else {
                String tpName = tpVoucherType.getName();
                // For example, if type 100 belongs to organisation 1 and the book's organisation
                // is 2, a type with the same name in organisation 2 with id 200 gives 200. If
                // organisation 2 has no such type, the method falls through and returns 100.
                VoucherType newVoucherType = BaseDataLoader.loadVchTypeByNameAndOrg(this.taskContext.getBuildVchContext(), tpName, acctOrgID);
                if (newVoucherType != null) {
                    return newVoucherType.getId();
                }
            }
        }
        return vchTypeId;
    }

    private void preCompile() {
        Compile();
    }

    public List<IGetValueMode<Boolean>> getConditionModes() {
        return modes;
    }
}
