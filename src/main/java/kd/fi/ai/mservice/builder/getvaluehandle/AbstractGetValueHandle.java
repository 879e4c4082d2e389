package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Base of the get-value handles of a compiled voucher template. A handle is compiled from its
 * template setting (most handles compile in their constructor), then gives one value per source
 * row; description tells in words how the value is taken.
 *
 * @param <T> type of the value
 */
public abstract class AbstractGetValueHandle<T> implements IGetValueHandle<T> {

    protected ISingleTaskContext taskContext;

    /**
     * How the value is taken, for logs and reports.
     */
    protected String description;

    /**
     * getVars returns this list itself, not a copy. This class never adds to it, so handles that
     * do not override getVars report no variables.
     */
    private final List<IVariableMode> vars = new ArrayList<>(2);

    public AbstractGetValueHandle(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    /**
     * Builds the value modes from the template setting.
     */
    public abstract void Compile();

    /**
     * The variables the handle reads; handles that read fields return their own list.
     */
    @Override
    public List<IVariableMode> getVars() {
        return vars;
    }

    @Override
    public abstract T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
            DynamicObject extRow);

    public String getDescription() {
        return description;
    }

    /**
     * Adds a line about one source bill to the build report of the run. Without a reporter (a
     * handle used outside a voucher build) nothing is written.
     *
     * @param srcBillId id of the source bill the line is about
     */
    protected void writeReportDetail(Object srcBillId, VoucherCheckItem checkItem, VoucherErrLevel errLevel,
            String message) {
        // Checked on every call: a build context may be absent, or present without a reporter.
        if (taskContext.getBuildVchContext() == null || taskContext.getBuildVchContext().getReporter() == null) {
            return;
        }
        // Missing book info or build voucher type tags the line "0"; otherwise the type's value is
        // used as text, e.g. 2 gives "2".
        String buildVoucherType = taskContext.getBookInfo() != null && taskContext.getBookInfo().getBuildVoucherType() != null
                ? String.valueOf(taskContext.getBookInfo().getBuildVoucherType().getValue()) : "0";
        // Book info goes to the reporter even when null; the template id is null when the task has
        // no template.
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(),
                taskContext.getSourceBill(), srcBillId, "",
                taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), checkItem, errLevel,
                message, taskContext.getBuildType(), buildVoucherType);
    }
}
