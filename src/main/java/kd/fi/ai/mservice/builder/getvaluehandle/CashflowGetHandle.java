/*
 * Resolves the cash flow item id for one voucher entry from a template cash-flow setting. The
 * constructor runs cashflowCompile, which reads the source type and prepares one of four things: a
 * constant, a formula, an ordered list of condition rules, or a flexible mapping handle, along
 * with a readable description. GetVchFldValue then branches on the same source type and evaluates
 * whatever was prepared against a source row. Most candidate ids pass through getValueForID. That
 * method turns an id into an item number via a task-context cache, then reloads the item for the
 * bookkeeping org. It gives 0 when the item is missing or isSupItem is true. The flex mapping path
 * receives whatever bookDate setBookDate last stored.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VchMainDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Passes the source field and 0L to the formula handle. The mapping, exp and fix-without-rows
 * branches reuse the parent's evaluation through valueMode, while the rule and flex branches
 * evaluate their own structures.
 */
public class CashflowGetHandle extends FormulaGetHandle<Long> {
    private VchTplCashflow cashflowConfig;
    /**
     * Ordered rules for the fix source type. Each pairs a boolean condition with a one-element
     * list holding a cash flow item id, and GetVchFldValue reads index 0 of that list.
     */
    private List<Tuple<IGetValueMode<Boolean>, List<Long>>> rules = new ArrayList<>();
    /**
     * Variables gathered from the rule conditions. When none were gathered, getVars falls back to
     * the parent's variables.
     */
    private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Created only when the source type matches none of fix, mapping or exp and a non-zero flex
     * main mapping id is configured.
     */
    private VchFlexMappingGetHandle flexMappingGetHandle;
    /**
     * Handed to the flex mapping handle on every evaluation; it stays null unless setBookDate is
     * called.
     */
    private Date bookDate;

    public CashflowGetHandle(ISingleTaskContext taskContext, VchTplCashflow cashflowConfig) {
        super(taskContext, cashflowConfig.getSourcefield(), 0L);
        // Assigned before preCashflowCompile runs, because compilation reads it.
        this.cashflowConfig = cashflowConfig;
        // 构建规则项、提取变量
        preCashflowCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        // The flex mapping handle owns its variables, so they replace both the rule variables and
        // the parent's.
        if (flexMappingGetHandle != null) {
            return flexMappingGetHandle.getVars();
        }
        //组合项取值用的VAR，都在rules中
        return vars.isEmpty() ? super.getVars() : vars;
    }

    // 构建模板分录规则项、提取变量
    // 分录过滤类型-其他：构建单个公式，从中提取变量
    public void cashflowCompile() {
        // Source types are compared case-insensitively. With an unknown type and a flex id of 0,
        // no rules, no flex handle and no new valueMode are set here.
        if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            // 对应现金流量多行配置
            List<VchTplCashflowConst> consts = cashflowConfig.getVchFixData();
            StringBuilder sBuilder = new StringBuilder();
            // No fix rows means a single constant. A constid of 0 or less leaves valueMode as it
            // was before this call.
            if (consts.isEmpty()) { //判断是固定值还是取值设置
                if (cashflowConfig.getConstid() > 0) {
                    this.valueMode = new ConstMode(cashflowConfig.getConstid());
                }
                this.description = ResManager.loadKDString("现金流量取固定值", "CashflowGetHandle_0", "fi-ai-mservice");

            } else {
                // seq is the 1-based rule number in the description, so two rows are reported as
                // rule 1 and rule 2.
                int seq = 1;
                for (VchTplCashflowConst item : consts) {
                    String dcStr = item.getCashflowConstName();
                    // The filter condition is converted into a full expression once and then
                    // cleared. A later compile of the same config item therefore reuses the stored
                    // expression instead of rebuilding it.
                    if (item.getFilterSet().getFilterCondition() != null) {
                        // 由过滤条件生成完整表达式
                        item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                        item.getFilterSet().setFilterCondition(null);
                    }

                    IGetValueMode<Boolean> condition;
                    // A blank expression yields an always-true condition, so rows configured after
                    // it are never reached during evaluation.
                    if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                        // 没有条件的默认为真,取第一个现金流里
                        condition = new ConstMode<>(true);
                        String logMessage = ResManager.loadKDString("第{0}条规则，无条件取现金流量{1}", "CashflowGetHandle_3", "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, dcStr);
                        sBuilder.append(logMessage).append("; ");
                    } else {
                        condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                        String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取现金流量：{2}",
                                "CashflowGetHandle_4", "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                        sBuilder.append(logMessage).append("; ");
                    }
                    List<Long> list = new ArrayList<>();
                    list.add(item.getCashflowConstId());
                    Tuple<IGetValueMode<Boolean>, List<Long>> rule = new Tuple<>(condition, list);
                    rules.add(rule);
                    // Condition variables are exposed through getVars so the fields the rules
                    // reference are available when the row is evaluated.
                    vars.addAll(condition.getVars());
                    seq++;
                }
                this.description = sBuilder.toString();
            }
        } else if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            List<VchMainDataMapping> vchMainDatas = cashflowConfig.getVchMainDataMapping();
            if (null != vchMainDatas && !vchMainDatas.isEmpty()) {

                // The first mapping row contributes its factor key, id expression, an empty
                // string, 'id' and the field mapping id; later rows append key/id pairs. Example:
                // rows (A, field f) and (B, expression e) with mapping id 7 give
                // GetMappingBaseData('A',f.id,'','id','7','B',e).
                StringBuilder builder = new StringBuilder("GetMappingBaseData('");
                int row = 0;
                for (VchMainDataMapping vchMainData : vchMainDatas) {
                    String factorEnKey = vchMainData.getFactorkey();
                    // Field-based rows reference the factor source's id; other rows use the
                    // expression key verbatim.
                    String currentBillId = vchMainData.isField() ? vchMainData.getFactorsource() + ".id" : vchMainData.getExpkey();
                    if (row < 1) {
                        builder.append(factorEnKey).append("',").append(currentBillId)
                                .append(",'','id','").append(cashflowConfig.getFieldmappingid()).append("'");

                    } else {
                        builder.append(",'").append(factorEnKey).append("',").append(currentBillId);
                    }
                    row++;
                }
                builder.append(")");
                this.valueMode = new FormulaMode(taskContext, builder.toString());
                this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice"), formula);
                return;
            }
            // Fallback order for mapping is mapping rows, then exp, then sourcefield, then a
            // constant 0. Each earlier success returns at once.
            if (StringUtils.isNotEmpty(cashflowConfig.getExp())) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getExp())
                        .append(", \"\", \"").append("id").append("\", \"")
                        .append(cashflowConfig.getFieldmappingid()).append("\")");
                this.valueMode = new FormulaMode(taskContext, sBuilder.toString());
                this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice"), formula);
                return;
            }
            if (StringUtils.isNotEmpty(cashflowConfig.getSourcefield())) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSourcefield()).append(".id")
                        .append(", \"\", \"").append("id").append("\", \"")
                        .append(cashflowConfig.getFieldmappingid()).append("\")");
                this.valueMode = new FormulaMode(taskContext, sBuilder.toString());
                this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice"), formula);
                return;
            }
            // A constant 0 maps straight to 0 in getValueForID, so an unconfigured mapping yields
            // no cash flow item.
            this.valueMode = new ConstMode(0L);
            this.description = ResManager.loadKDString("未设置现金流量映射来源", "CashflowGetHandle_2", "fi-ai-mservice");
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            this.valueMode = new FormulaMode<>(this.taskContext, cashflowConfig.getExp());
            this.description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice"), cashflowConfig.getDescription());
        } else if (cashflowConfig.getFlexMainMappingid() != 0L) {
            this.flexMappingGetHandle = new VchFlexMappingGetHandle(taskContext, cashflowConfig.getMainFlexMapping(), cashflowConfig.getFlexMainMappingid(), VchFlexMappingGetHandle.FlexMappingType.MAINITEMCASHFLOW);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        // Both cases rely on valueMode, evaluated by the parent.
        if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())
                || ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype()) && cashflowConfig.getVchFixData().isEmpty())) {

            Long cashitem = 0L;
            Object fldValue = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            // A null or blank-string result gives 0; any other value is treated as a Long id.
            if (fldValue != null && (!(fldValue instanceof String) || !StringUtils.isBlank(fldValue))) {
                cashitem = getValueForID((Long) fldValue);
            } else {
                cashitem = 0L;
            }
            return cashitem;

        } else if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype()) && !cashflowConfig.getVchFixData().isEmpty()) {
            // Rules are tried in configuration order. The first true condition decides the id, and
            // no match gives 0.
            for (Tuple<IGetValueMode<Boolean>, List<Long>> ruleItem : rules) {
                //判断是否进入规则，为其中一个规则赋值
                //没有规则的进入第一个规则，有规则的按规则取值
                if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                    return getValueForID(ruleItem.item2.get(0));
                }
            }
            return 0L;
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            // An exp result may be a Long id, which goes through getValueForID, or a non-empty
            // item number, which is looked up directly in the accounting org. Items with isSupItem
            // true are excluded, and other result types give 0.
            Object number = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            long cashId = 0;
            if (number != null) {
                if (number instanceof Long) {
                    cashId = getValueForID(Long.parseLong(number.toString()));
                }
                if (number instanceof String && StringUtils.isNotEmpty(number.toString())) {

                    CashFlowItem cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), String.valueOf(number), acctOrgID);
                    if (cfi != null && !cfi.isSupItem()) {
                        cashId = cfi.getId();
                    }
                }
            }
            return cashId;
        } else {
            if (cashflowConfig.getFlexMainMappingid() != 0L) {
                Long cfId = 0L;
                // The flex handle's result is parsed as a long from its string form and then
                // checked through getValueForID.
                Object getVchFldValue = flexMappingGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow, bookDate);
                if (getVchFldValue != null) {
                    cfId = getValueForID(Long.parseLong(getVchFldValue.toString()));
                }
                return cfId;
            }
        }
        return 0L;
    }

    /**
     * Returns the configured supplementary cash flow item id unchanged; 0 means none is
     * configured.
     */
    public Long GetVchSuppCFValue() {
        if (cashflowConfig.getSuppcfitemid() != 0) {
            getValueForID(cashflowConfig.getSuppcfitemid());
        }
        return cashflowConfig.getSuppcfitemid();
    }

    /**
     * An id of 0 returns at once without a query. Numbers are cached per id in the task context,
     * and a missing record is cached as an empty string, so later calls with that id skip both
     * queries and return 0. Example: id 1001 with number A01 resolves to the bookkeeping org's
     * item numbered A01, or 0 if that item has isSupItem true.
     */
    private Long getValueForID(long cashitemId) {
        if (cashitemId == 0) {
            return 0L;
        }
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();

        String cfNum = taskContext.getCfItemNumberCache().computeIfAbsent(cashitemId, k -> {
            DynamicObject cashitem = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number", new QFilter("id", "=", cashitemId).toArray());
            if (cashitem != null) {
                return cashitem.getString("number");
            }
            return "";
        });

        CashFlowItem cfi = null;
        if (StringUtils.isNotBlank(cfNum)) {
            cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), cfNum, acctOrgID);
        }

        return cfi != null && !cfi.isSupItem() ? cfi.getId() : Long.valueOf(0L);
    }

    /**
     * Called only from the constructor; it delegates to cashflowCompile.
     */
    private void preCashflowCompile() {
        // 构建模板分录规则项、提取变量
        cashflowCompile();
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }
}
