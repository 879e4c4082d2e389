package kd.fi.ai.builder.plugin;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;

/**
 * Base of the plug-ins a source bill type registers for voucher building. Each event does nothing
 * here; a plug-in overrides the events it takes part in.
 */
public abstract class AbstractBuildVchPlugin {

    /**
     * Lets the plug-in add filters on the source bills a template reads.
     */
    public void BuildBillFilter(BuildBillFilterEventArgs eventArgs) {
    }

    /**
     * Lets the plug-in add custom entities and fields to a task's data, by putting them into the
     * task context's custom entities and custom fields (keyed by entity key and field key).
     */
    public void AddCustFields(ISingleTaskContext taskContext) {
    }

    /**
     * Lets the plug-in load the rows of a custom entity it added: the rows belonging to each row of
     * the source entity go into the custom entity's source rows, by the source row's entry id.
     */
    public void LoadCustEntityRows(ISingleTaskContext taskContext, SelectedSourceEntity sourceEntity,
            SelectedCustEntity custEntity) {
    }

    /**
     * Lets the plug-in check, and reject, a business voucher before its general-ledger voucher is
     * built.
     */
    public void validataVoucher(ValidateVoucherEventArgs eventArgs) {
    }
}
