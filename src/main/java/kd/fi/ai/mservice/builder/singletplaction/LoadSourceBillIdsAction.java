package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 按构建好的取数条件读取符合条件的源单内码；指定了单据却被条件排除的单据，记录生成报告说明原因
 */
public class LoadSourceBillIdsAction extends AbstractSingleTemplateAction {

    private static final Log log = LogFactory.getLog(LoadSourceBillIdsAction.class);

    /**
     * 会计事件实体，单据编号取 number 字段
     */
    private static final String ENTITY_EVENT = "ai_event";

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始读取符合条件的源单", "LoadSourceBillIdsAction_0", "fi-ai-mservice",
                new Object[0]));
        SourceBillInfo sourceBill = templateContext.getSourceBill();
        String entityNumber = sourceBill.getEntityNumber();
        List<QFilter> qFilters = templateResult.getQFilters();

        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys(entityNumber,
                qFilters.toArray(new QFilter[qFilters.size()]), null, -1);
        // Appended to the ids already there. SplitTaskAction drops duplicates when it forms the
        // tasks.
        templateResult.getSrcBillIds().addAll(billIds);

        String message = ResManager.loadKDString("凭证模板 {0} 共读取到 {1} 张符合条件的源单", "LoadSourceBillIdsAction_1",
                "fi-ai-mservice", new Object[0]);
        WriteInfoLog(MessageFormat.format(message, templateContext.getVchTemplate().getId(), billIds.size()));

        // Runs after the loaded ids are stored, so reporting does not change which bills are
        // built.
        reportFilteredBills(billIds);
    }

    /**
     * Bills the run asked this template to build but that the conditions left out get an error
     * report naming the conditions. When the run was not started from given bills there is
     * nothing to compare against.
     */
    private void reportFilteredBills(List<Object> loadedIds) {
        Set<Object> requestedIds = getRequestedBillIds();
        // With no requested bills, every bill the conditions left out counts as unrequested, so
        // none is reported.
        if (requestedIds.isEmpty()) {
            return;
        }
        // Ids are compared by their text, since the query returns the key's own type while the
        // requested ids may come in as another number type.
        Set<String> loaded = new HashSet<>(loadedIds.size());
        for (Object id : loadedIds) {
            loaded.add(String.valueOf(id));
        }
        List<Object> filteredIds = new ArrayList<>();
        for (Object id : requestedIds) {
            if (!loaded.contains(String.valueOf(id))) {
                filteredIds.add(id);
            }
        }
        if (filteredIds.isEmpty()) {
            return;
        }

        // The explanation built up by the filter steps. When it is blank, the shorter message
        // without a reason is used.
        String reason = templateResult.getqFiltersAlias();
        String templateName = templateContext.getVchTemplate().getDescription() == null ? ""
                : templateContext.getVchTemplate().getDescription().toString();
        String errMessage;
        if (StringUtils.isBlank(reason)) {
            errMessage = String.format(ResManager.loadKDString("单据不符合凭证模板【%s】的取数条件。", "LoadSourceBillIdsAction_2",
                    "fi-ai-mservice", new Object[0]), templateName);
        } else {
            errMessage = String.format(ResManager.loadKDString("单据不符合凭证模板【%1$s】的取数条件，可能的原因：%2$s",
                    "LoadSourceBillIdsAction_3", "fi-ai-mservice", new Object[0]), templateName, reason);
        }
        if (log.isInfoEnabled()) {
            log.info("--DAP--LoadSourceBillIdsAction filtered bills:" + filteredIds + ";reason:" + reason);
        }

        BuildVchScheme scheme = ((BuildVchContext) context).getScheme();
        AcctBookInfo book = templateContext.getBook();
        SourceBillInfo sourceBill = templateContext.getSourceBill();
        // "0" when the book has no build type.
        String buildVoucherType = book.getBuildVoucherType() != null ? book.getBuildVoucherType().getValue() + "" : "0";
        // Numbers are read only for the left-out bills.
        Map<String, String> billNos = loadBillNos(filteredIds);

        // The report is saved at once with its own reporter: these bills never reach a task, so the
        // task reporters would not save it. Failure reports of bills that another template builds
        // in the same run are cleared by the build process afterwards.
        IBuildVchReporter reporter = new BuildVchReporter();
        for (Object billId : filteredIds) {
            // The number is null when the bill has no number or was not found.
            reporter.AddErrorReport(book, sourceBill, billId, billNos.get(String.valueOf(billId)),
                    templateContext.getVchTemplate().getId(), VoucherCheckItem.Bill, VoucherErrLevel.Error, errMessage,
                    scheme.getBuildType(), buildVoucherType);
        }
        reporter.SaveReoprt("gl");
    }

    /**
     * The bills this template was asked to build: with a bill-to-template assignment in the
     * scheme only the bills assigned to this template, otherwise every selected bill (the same
     * rule as the id condition of BuildFilterAction).
     */
    private Set<Object> getRequestedBillIds() {
        Set<Object> billIds = templateContext.getSourceBill().getBillIds();
        // Null and empty are treated alike.
        if (billIds == null || billIds.isEmpty()) {
            return new HashSet<>(0);
        }
        Map<Object, Object> sourceAndTmp = ((BuildVchContext) context).getScheme().getSourceAndTmp();
        // With no assignment in the scheme, every selected bill is requested of every template.
        if (sourceAndTmp.isEmpty()) {
            return new HashSet<>(billIds);
        }
        Set<Object> requested = new HashSet<>(8);
        String templateId = templateContext.getVchTemplate().getId();
        for (Map.Entry<Object, Object> entry : sourceAndTmp.entrySet()) {
            // Assignment values are compared as text. For example, an entry of bill 1001 with
            // value "88" requests bill 1001 only of template 88.
            if (templateId.equals(entry.getValue() + "")) {
                requested.add(entry.getKey());
            }
        }
        return requested;
    }

    /**
     * Reads the bill numbers of the given bills, keyed by the id text. Bills without a number
     * field get no number.
     */
    private Map<String, String> loadBillNos(List<Object> billIds) {
        Map<String, String> billNos = new HashMap<>(billIds.size());
        String entityNumber = templateContext.getSourceBill().getEntityNumber();
        String billNoField = ENTITY_EVENT.equals(entityNumber) ? "number"
                : DapBuildVoucherCommonUtil.getBillNoFormBill(entityNumber);
        MainEntityType mainEntityType = SourceBillHelper.getMainEntityType(entityNumber);
        // Without a usable number field, the map stays empty and the reports carry no numbers.
        if (StringUtils.isBlank(billNoField) || mainEntityType.findProperty(billNoField) == null) {
            return billNos;
        }
        String pkName = mainEntityType.getPrimaryKey().getName();
        // One query covers all the given ids; the data set is closed when the block ends.
        try (DataSet ds = QueryServiceHelper.queryDataSet(LoadSourceBillIdsAction.class.getName(), entityNumber,
                pkName + "," + billNoField, new QFilter(pkName, "in", billIds).toArray(), null)) {
            for (Row row : ds) {
                // Keyed by the id text, the same key reportFilteredBills looks up.
                billNos.put(String.valueOf(row.get(pkName)), row.getString(billNoField));
            }
        }
        return billNos;
    }
}
