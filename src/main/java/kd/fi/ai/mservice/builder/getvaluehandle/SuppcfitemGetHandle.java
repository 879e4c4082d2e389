/*
 * Works out the supplementary cash flow item id for a voucher line from a cash flow template
 * setting, choosing one of four source types. The constructor compiles the setting once. "fix"
 * becomes either a constant or an ordered list of condition-to-item rules, "mapping" and "exp"
 * become formula value modes, and any other type with a flexible mapping id hands off to a
 * VchFlexMappingGetHandle. GetVchFldValue then re-selects the same branch for each source row and
 * mostly passes the raw id through getValueForID. That call keeps an id only if the same-numbered
 * item in the book's accounting org is a supplementary item.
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
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VchSupDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplSuppcfitem;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class SuppcfitemGetHandle extends FormulaGetHandle<Long> {
    /**
     * Template setting, read during compilation and again on every GetVchFldValue call to pick the
     * evaluation branch.
     */
    private VchTplCashflow cashflowConfig;
    /**
     * Filled only for the "fix" type with items, in template item order; each entry holds one
     * condition and a list of exactly one item id.
     */
    private List<Tuple<IGetValueMode<Boolean>, List<Long>>> rules = new ArrayList<>();
    /**
     * Variables read by the fixed-rule conditions; while empty, getVars falls back to the parent's
     * variables.
     */
    private List<IVariableMode> vars = new ArrayList<>();
    /**
     * Set only for a source type other than fix, mapping or exp when the flexible mapping id is
     * nonzero.
     */
    private VchFlexMappingGetHandle flexMappingGetHandle;
    private Date bookDate;

    public SuppcfitemGetHandle(ISingleTaskContext taskContext, VchTplCashflow cashflowConfig) {
        super(taskContext, cashflowConfig.getSourcefield(), 0L);
        this.cashflowConfig = cashflowConfig;
        // Field initializers for rules and vars have already run at this point, so compilation can
        // append to them.
        preCashflowCompile();
    }

    @Override
    public List<IVariableMode> getVars() {
        // A flexible mapping handle takes precedence, then compiled rule variables, then the
        // parent's variables.
        if (this.flexMappingGetHandle != null) {
            return flexMappingGetHandle.getVars();
        } else {
            return vars.isEmpty() ? super.getVars() : vars;
        }
    }

    /**
     * Fills valueMode, rules or flexMappingGetHandle and sets description to a readable summary of
     * how the value is obtained.
     */
    public void cashflowCompile() {
        if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            List<VchTplSuppcfitem> items = cashflowConfig.getVchFixSuppcfData();
            StringBuilder sBuilder = new StringBuilder();
            if (items.isEmpty()) {
                // Only a positive constant id becomes a ConstMode; otherwise valueMode is not
                // assigned here.
                if (cashflowConfig.getSuppcfid() > 0) {
                    valueMode = new ConstMode<Long>(cashflowConfig.getSuppcfid());
                }

                description = ResManager.loadKDString("补充资料取固定值", "SuppcfitemGetHandle_0", "fi-ai-mservice");
            } else {
                int seq = 1;
                for (VchTplSuppcfitem item : items) {

                    String dcStr = item.getSuppcfitemName();
                    if (item.getFilterSet().getFilterCondition() != null) {
                        // The structured filter is turned into a full formula against the source
                        // entity type and then cleared, so a later compile reuses the stored
                        // expression instead of rebuilding it.
                        item.getFilterSet().setExpression(item.getFilterSet().buildFullFormula(taskContext.getSrcEntityType()));
                        item.getFilterSet().setFilterCondition(null);
                    }
                    IGetValueMode<Boolean> condition;
                    if (StringUtils.isBlank(item.getFilterSet().getExpression())) {
                        // A blank expression matches every row; because rules are tried in order,
                        // such a rule hides every rule after it.
                        condition = new ConstMode<>(Boolean.TRUE);
                        String logMessage = ResManager.loadKDString("第{0}条规则，无条件取补充资料{1}", "SuppcfitemGetHandle_1", "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, dcStr);
                        sBuilder.append(logMessage).append("; ");
                    } else {
                        condition = new ConditionMode(taskContext, item.getFilterSet().getExpression());
                        String logMessage = ResManager.loadKDString("第{0}条规则，取值条件：{1}，满足条件取补充资料：{2}", "SuppcfitemGetHandle_2", "fi-ai-mservice");
                        logMessage = MessageFormat.format(logMessage, seq, item.getFilterSet().getExpression(), dcStr);
                        sBuilder.append(logMessage).append("; ");
                    }

                    List<Long> list = new ArrayList<>();
                    list.add(item.getSuppcfitemId());
                    Tuple<IGetValueMode<Boolean>, List<Long>> rule = new Tuple<>(condition, list);
                    rules.add(rule);

                    // Collected so getVars reports the fields the conditions read.
                    vars.addAll(condition.getVars());

                    seq++;
                }

                description = sBuilder.toString();

            }

        } else if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())) {

            List<VchSupDataMapping> vchsupDatas = cashflowConfig.getVchSupDataMapping();
            if (null!= vchsupDatas && !vchsupDatas.isEmpty()) {
                // The first mapping row supplies the factor key, bill id, an empty argument, 'id'
                // and the mapping id; each later row adds a key and id pair. For example, rows A
                // (field source F) and B (expression E) with mapping id M give
                // GetMappingBaseData('A',F.id,'','id','M','B',E).
                StringBuilder builder = new StringBuilder("GetMappingBaseData('");
                String factorEnKey;
                String currentBillId;
                int row = 0;
                for (VchSupDataMapping vchSupData : vchsupDatas) {
                    factorEnKey = vchSupData.getFactorkey();
                    // A field factor refers to the id property of its source field; an expression
                    // factor is used as written.
                    currentBillId = vchSupData.isField() ? vchSupData.getFactorsource() + ".id" : vchSupData.getExpkey();
                    if (row < 1) {
                        builder.append(factorEnKey).append("',").append(currentBillId).append(",'','id','").append(cashflowConfig.getSupmappingid()).append("'");
                    } else {
                        builder.append(",'").append(factorEnKey)
                                .append("',").append(currentBillId);
                    }
                    ++row;
                }
                builder.append(")");
                valueMode = new FormulaMode<>(taskContext, builder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "SuppcfitemGetHandle_3", "fi-ai-mservice"), formula);
            } else if (StringUtils.isNotEmpty(cashflowConfig.getSupexp())) {
                StringBuilder sBuilder = new StringBuilder();
                // With only a mapping expression, the call has an empty factor key and the
                // expression as the bill id argument.
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSupexp()).append(", \"\", \"").append("id").append("\", \"")
                        .append(cashflowConfig.getSupmappingid())
                        .append("\")");
                valueMode = new FormulaMode<>(taskContext, sBuilder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "SuppcfitemGetHandle_3", "fi-ai-mservice"), formula);
            } else if (StringUtils.isNotEmpty(cashflowConfig.getSupsourcefield())) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSupsourcefield()).append(".id").append(", \"\", \"").append("id").append("\", \"")
                        .append(cashflowConfig.getSupmappingid())
                        .append("\")");
                valueMode = new FormulaMode<>(taskContext, sBuilder.toString());
                description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "SuppcfitemGetHandle_3", "fi-ai-mservice"), formula);
            } else {
                // With no mapping source configured, every row resolves to 0, meaning no item.
                valueMode = new ConstMode<Long>(0L);
                description = ResManager.loadKDString("未设置现金流量映射来源", "SuppcfitemGetHandle_4", "fi-ai-mservice");
            }
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            valueMode = new FormulaMode<>(taskContext, cashflowConfig.getSupexp());
            description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "SuppcfitemGetHandle_3", "fi-ai-mservice"), cashflowConfig.getSupdescription());
        } else {
            // If the flexible mapping id is 0, nothing is compiled for this type, and
            // GetVchFldValue returns 0.
            if (cashflowConfig.getFlexSupMappingid() != 0) {
                flexMappingGetHandle = new VchFlexMappingGetHandle(taskContext, cashflowConfig.getSupFlexMapping(), cashflowConfig.getFlexSupMappingid(), VchFlexMappingGetHandle.FlexMappingType.SUPCASHFLOW);
            }

        }

    }

    /**
     * Tests the source type in the same order as cashflowCompile, so the branch chosen here
     * matches the structures compiled there.
     */
    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
                               DynamicObject extRow) {
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        // mapping source, or fixed source without rules, resolves through the compiled value mode
        if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())
                || ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype()) && cashflowConfig.getVchFixSuppcfData().isEmpty())) {
            Long cashflowitem = 0L;
            Object fldValue = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            // A null or blank string result gives 0; any other result is cast to Long, so the
            // formula has to yield a Long.
            if (fldValue == null || (fldValue instanceof String && StringUtils.isBlank(fldValue))) {
                cashflowitem = 0L;
            } else {
                cashflowitem = getValueForID((Long) fldValue);
            }
            return cashflowitem;
        } else if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype()) && !cashflowConfig.getVchFixSuppcfData().isEmpty()) {
            // The first rule whose condition is true decides the item; if no rule matches, the
            // result is 0.
            for (Tuple<IGetValueMode<Boolean>, List<Long>> ruleItem : rules) {
                if (ruleItem.item1.GetValue(fldProperties, sourceRow, extRow)) {
                    return getValueForID(ruleItem.item2.get(0));
                }
            }

            return 0L;
        } else if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
            Object number = super.GetVchFldValue(fldProperties, sourceRow, extRow);
            long cashId = 0L;
            if (number != null) {
                // A Long result is treated as an item id; a non-empty String is treated as an item
                // number in the accounting org and kept only if it is a supplementary item. Any
                // other type gives 0.
                if (number instanceof Long) {
                    cashId = getValueForID(Long.parseLong(number.toString()));
                }
                if (number instanceof String && StringUtils.isNotEmpty(number.toString())) {
                    CashFlowItem cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(),
                            String.valueOf(number), acctOrgID);
                    if (cfi != null && cfi.isSupItem()) {
                        cashId = cfi.getId();
                    }
                }
            }
            return cashId;
        } else if (cashflowConfig.getFlexSupMappingid() != 0) {
            Long cfId = 0L;
            // The flexible mapping handle receives bookDate, which is null unless setBookDate was
            // called; its result is parsed as a long from its string form.
            Object getVchFldValue = flexMappingGetHandle.GetVchFldValue(fldProperties, sourceRow, extRow, bookDate);
            if (getVchFldValue != null) {
                cfId = getValueForID(Long.parseLong(getVchFldValue.toString()));
            }
            return cfId;
        } else {
            return 0L;
        }
    }

    /**
     * Uses the configured item id instead of a source row; an id of 0 is returned unchanged.
     */
    public Long GetVchSuppCFValue() {
        if (cashflowConfig.getSuppcfitemid() != 0) {

            // The configured id is mapped to the supplementary item of the same number in the org.
            return getValueForID(cashflowConfig.getSuppcfitemid());
        }

        return cashflowConfig.getSuppcfitemid();
    }

    /**
     * Maps an item id to the id of the item with the same number in the book's accounting org. For
     * example, id 100 has number X; if X in the org has id 200 and is supplementary, the result is
     * 200, and otherwise it is 0.
     */
    private Long getValueForID(long cashitemId) {
        if (cashitemId == 0) {
            return 0L;
        } else {
            long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED,
                    new Object[]{"CfItemNumberCache", cashitemId});
            // The local cache holds only the number, keyed by the item id, so one entry serves
            // every org.
            String cfNum = DapLocalCache.get(cacheKey, String.class);

            if (StringUtils.isBlank(cfNum) && cashitemId != 0) {
                DynamicObject cashitem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", "number",
                        new QFilter("id", "=", cashitemId).toArray());
                if (cashitem != null) {
                    cfNum = cashitem.getString("number");
                    DapLocalCache.put(cacheKey, cfNum);
                }
            }
            CashFlowItem cfi = null;
            // An id with no cached or stored item leaves cfNum null, and the result is 0.
            if (cfNum != null) {
                cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), cfNum,
                        acctOrgID);
            }

            return cfi == null || !cfi.isSupItem() ? Long.valueOf(0L)
                    : cfi.getId();

        }
    }

    private void preCashflowCompile() {
        cashflowCompile();
    }

    /**
     * Must be called before GetVchFldValue for the flexible mapping path to receive a date.
     */
    public void setBookDate(Date bookDate) {

        this.bookDate = bookDate;
    }

}
