package kd.fi.ai.mservice.builder.singletplaction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.context.BuildVchContext;

/**
 * 准备读取源单的查询参数：把生成方案中的取数开关带到源单上，并为会计事件补充事件类型条件
 */
public class CreateQueryParemeterAction extends AbstractSingleTemplateAction {

    /**
     * 会计事件实体
     */
    private static final String ENTITY_EVENT = "ai_event";

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始准备源单查询参数", "CreateQueryParemeterAction_0", "fi-ai-mservice",
                new Object[0]));
        // The run context must be a BuildVchContext; any other implementation fails on this cast.
        BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
        SourceBillInfo sourceBill = templateContext.getSourceBill();

        // BuildFilterAction reads this flag to decide whether the audit status condition is added,
        // so it must be carried over from the scheme before the filter is built.
        sourceBill.setIgnorebillstatus(scheme.isIgnorebillstatus());

        // Accounting events of every event class share one entity; the event class keeps the
        // events of other classes out of this template's bills.
        if (ENTITY_EVENT.equals(sourceBill.getEntityNumber()) && sourceBill.getEventClassID() != 0L) {
            // The condition joins the template's filter list, which LoadSourceBillIdsAction passes
            // to the query. An event class of 0 adds no condition, so all events are read.
            templateResult.getQFilters().add(new QFilter("eventclass", "=", sourceBill.getEventClassID()));
        }
    }
}
