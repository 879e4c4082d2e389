/*
 * Builds the list of query conditions used to pick which source bills feed the current voucher
 * template, and a readable explanation of why a bill may have been excluded. DoAction first
 * resolves the source entity type into mainEntityType, which the id and audit builders read, then
 * BuildFilter gathers the id, audit-status, accounting-org and voucher-date conditions, adding any
 * that are not null. Each builder that adds a condition also appends a message to filterInfo;
 * those messages are joined into the result alias before plugin filters are requested.
 * GetPlugFilters then extends or rewrites that alias, so this order has to stay.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 构建过滤条件Action
 */
public class  BuildFilterAction extends AbstractSingleTemplateAction {
    //源单的原type
    private MainEntityType mainEntityType;
    //各过滤条件对应的说明信息
    private List<String> filterInfo = new ArrayList<String>(8);
    /**
     * Accumulates the exclusion reasons in the order the builders run; BuildFilter joins them with
     * an "or" separator into the result alias.
     */
    private static Log log = LogFactory.getLog(BuildFilterAction.class);

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始构建源单取数条件", "BuildFilterAction_0", "fi-ai-mservice",
                new Object[0]));

        // Must be set before BuildFilter, because BuildIdsFilter reads the primary key name and
        // BuildAuditFilter reads the entity name and properties from it.
        mainEntityType = SourceBillHelper.getMainEntityType(templateContext.getSourceBill().getEntityNumber());
        List<QFilter> qFilters = BuildFilter();

        // Appends to the result's existing condition list rather than replacing it.
        templateResult.getQFilters().addAll(qFilters);
    }

    /**
     * 构造源单取数条件
     * 1.源单过滤
     * 2.源单审核状态
     * 3.核算组织  必须与当前账簿的业务组织是同一个
     * 4.凭证日期范围
     * 5.插件构造的过滤条件
     **/
    private List<QFilter> BuildFilter() {
        List<QFilter> qFilters = new ArrayList<>();
        //1.源单过滤(只过滤IDS，后边不做过滤)
        QFilter idsFilter = BuildIdsFilter(templateContext.getSourceBill().getBillIds());
        // A null result means no bill ids were supplied, so no id restriction is added.
        if (idsFilter != null) {
            qFilters.add(idsFilter);
        }
        BuildVchContext bc = (BuildVchContext) context;

        //构建源单状态
            if (!templateContext.getSourceBill().isIgnorebillstatus()) {
                QFilter auditFilter = BuildAuditFilter();
                // The audit condition is skipped when the scheme carries a page id;
                // BuildAuditFilter also returns null in that case.
                if (auditFilter != null && StringUtils.isBlank(bc.getScheme().getPageId())) {
                    qFilters.add(auditFilter);
                }
            }
        //3.核算组织  必须与当前账簿的业务组织是同一个
        QFilter acctOrgFilter = BuildAcctOrgFilter();
        if (acctOrgFilter != null) {
            qFilters.add(acctOrgFilter);
        }
        //4.按凭证日期构造取数条件
        QFilter dateFilter = BuildDateFilter();
        if (dateFilter != null) {
            qFilters.add(dateFilter);
        }

        //给出过滤完成信息
        templateResult.setqFiltersAlias(StringUtils.join(filterInfo.toArray(), ResManager.loadKDString(" 或  ", "BuildFilterAction_10", "fi-ai-mservice",
                new Object[0])));

        qFilters.addAll(GetPlugFilters());

        if (!qFilters.isEmpty()) {
            log.info("--DAP--Filter" + qFilters.toString());
            log.info("--DAP--FilterSize" + qFilters.size());
        }
        return qFilters;
    }

    private QFilter BuildIdsFilter(Set<Object> billIds) {
        // With no bill ids the method returns null, so no primary-key condition is added.
        if (billIds == null || billIds.size() == 0) return null; //非单据生成不用通过这个去过滤

        BuildVchContext b = (BuildVchContext) context;
        //先获取账簿配置的源单和对应模板的一个关系
        Map<Object, Object> sourceAndTmp = b.getScheme().getSourceAndTmp();

        List<Object> list = new ArrayList<>();
        //找出对应当前模板的所有源单id
        for (Map.Entry<Object, Object> entry : sourceAndTmp.entrySet()) {

            // Compares the template id with the string form of each map value. For example, with
            // the map {101:"5", 102:"7"} and template id "5", only 101 is kept.
            if (templateContext.getVchTemplate().getId().equals(entry.getValue() + "")) {
                list.add(entry.getKey());
            }
        }

        templateContext.getVchTemplate().getId();
        String pkPropName = this.mainEntityType.getPrimaryKey().getName();

        // An empty source-to-template map falls back to all supplied bill ids. Otherwise only the
        // ids mapped to this template are used, which can be an empty list when none match.
        QFilter qFilter = new QFilter(pkPropName, "in", sourceAndTmp.isEmpty()?billIds:list);
        return qFilter;
    }

    /**
     * 构造源单审核过滤
     */
    private QFilter BuildAuditFilter() {
        QFilter qFilter=null;
        BuildVchContext ct = (BuildVchContext) context;
        //如果本单是消息队列触发，或者页面触发就不走这个过滤了
        if((ct.getScheme().getOnTimeOperateKey()!=null && ct.getScheme().getOnTimeOperateKey().trim().length()>0)|| StringUtils.isNotEmpty(ct.getScheme().getPageId())){
            return qFilter;
        }
        // Searches the entity's operations for the first "audit" operation whose parameter map has
        // both statusProp and value, and filters on statusProp >= value.
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(this.mainEntityType.getName());
        for (Map<String, Object> map : dataEntityOperate) {
            if (!"audit".equals(map.get("type"))) {
                continue;
            }

            if (map.get("parameter") instanceof Map) {
                Map<String, String> m = (Map<String, String>) map.get("parameter");
                if (StringUtils.isEmpty(m.get("statusProp")) || StringUtils.isEmpty(m.get("value"))) {
                    continue;
                }
                qFilter=new QFilter(m.get("statusProp"),">=",m.get("value"));
                break;
            }

        }
        //如果没有获取到审核状态字段，默认使用字段名为：billstatus
        String fldKey = "billstatus";
        // The explanation message is added whenever a billstatus property exists, even if the
        // condition came from the audit operation. With neither source, the method returns null.
        IDataEntityProperty prop = this.mainEntityType.findProperty(fldKey);
        if (prop != null) {
            if (qFilter == null) {
                // The fallback condition keeps bills whose billstatus compares greater than or
                // equal to "C".
                qFilter = new QFilter(fldKey, ">=", "C");
            }
            this.filterInfo.add(ResManager.loadKDString("单据未审核", "BuildFilterAction_2", "fi-ai-mservice",
                    new Object[0]));
        }
        return qFilter;
    }

    private QFilter BuildAcctSysFilter() {
        return null;
    }

    private QFilter BuildAcctPolicyFilter() {
        return null;
    }

    /**
     * 核算组织必须是账簿的业务组织
     */
    private QFilter BuildAcctOrgFilter() {
        QFilter qFilter = null;
        //过滤核算组织字段
        String acctOrgFldKey = templateContext.getVchTemplate().getAcctOrgSet();
        if (StringUtils.isNotBlank(acctOrgFldKey)) {
            // Keeps only bills whose template-configured org field equals the book's business org.
            // The org name is loaded only to build the message.
            qFilter = new QFilter(acctOrgFldKey, "=", templateContext.getBook().getBizOrgId());
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(templateContext.getBook().getBizOrgId()), "bos_org", "name");
            filterInfo.add(String.format(ResManager.loadKDString("业务组织不是[%1$s]", "BuildFilterAction_11", "fi-ai-mservice",
                    new Object[0]), org.getString("name")));
        }
        return qFilter;
    }

    /**
     * 页面触发时不做日期过滤
     */
    private QFilter BuildDateFilter() {
        QFilter qFilter = null;
        BuildVchContext ct = (BuildVchContext) context;
        VchExpireDate vchDateSet2 = templateContext.getVchTemplate().getVchDateSet2();
        String fldKey = vchDateSet2.getSingleField();
        // Applies only when the template names a date field and no page id is set.
        if (StringUtils.isNotEmpty(fldKey) && (StringUtils.isEmpty(ct.getScheme().getPageId()))) {
            QFilter filter1 = new QFilter(fldKey, ">=", templateContext.getBook().getSelectDateStart());
            QFilter filter2 = new QFilter(fldKey, "<=", templateContext.getBook().getSelectDateEnd());
            // Both ends are inclusive, giving a range from the book's selected start date to its
            // end date.
            qFilter = filter1.and(filter2);
            // The period is loaded only so its name can appear in the message.
            Period period = BaseDataLoader.loadPeriod(context, Long.valueOf(templateContext.getBook().getSelectPeriodId()));
            this.filterInfo.add(String.format(ResManager.loadKDString("凭证日期不在[%1$s]范围内 ","BuildFilterAction_5", "fi-ai-mservice",
                    new Object[0]), period.getName()));
        }
        return qFilter;
    }


    private boolean is_a_word(String str) {
        str = str.trim();
        Pattern p = Pattern.compile("^[A-Za-z]+$");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * 使用插件构造的过滤条件
     */
    private List<QFilter> GetPlugFilters() {
        BuildBillFilterEventArgs eventArgs = new BuildBillFilterEventArgs();
        eventArgs.setTplContext(this.templateContext);
        this.templateContext.getPlugProxy().FireBuildBillFilter(eventArgs);

        List<QFilter> plugFilters = eventArgs.getPlugFilters();
        if (!plugFilters.isEmpty()) {
            String qFiltersAlias = this.templateResult.getqFiltersAlias();
            // An empty alias stays empty. Otherwise it is wrapped with the plugin filters' text.
            this.templateResult.setqFiltersAlias(qFiltersAlias.equals("") ? qFiltersAlias : String.format(ResManager.loadKDString(" %1$s 或 不满足自定义插件过滤条件：%2$s ", "BuildFilterAction_12", "fi-ai-mservice", new Object[0]), qFiltersAlias, plugFilters.toString()));
        }

        // 财务卡片：按插件是否带原始数据条件补充过滤说明
        if ("fa_card_fin".equalsIgnoreCase(templateContext.getSourceBill().getEntityNumber())) {
            String qFiltersAlias = this.templateResult.getqFiltersAlias();
            if (!qFiltersAlias.equals("")) {
                QFilter originalFilter = plugFilters.stream().filter(t -> "originaldata".equalsIgnoreCase(t.getProperty())).findFirst().orElse(null);
                String msg;
                if (originalFilter==null){
                    msg = String.format(
                            ResManager.loadKDString(" %s 或 财务卡片是历史备份卡片 ", "BuildFilterAction_13", "fi-ai-mservice", new Object[0]),
                            qFiltersAlias);
                }else{
                    msg = String.format(
                            ResManager.loadKDString(" %s 或 财务卡片不是原始数据 ", "BuildFilterAction_14", "fi-ai-mservice", new Object[0]),
                            qFiltersAlias);
                }
                this.templateResult.setqFiltersAlias(
                        msg
                );
            }
        }

        // The plugin filters are returned so BuildFilter can append them after the built-in
        // conditions.
        return plugFilters;
    }
}
