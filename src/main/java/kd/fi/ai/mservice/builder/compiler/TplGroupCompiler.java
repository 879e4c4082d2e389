/*
 * Compiles each entry of one business group of a voucher template into its own TplEntryCompiler,
 * keeping them in the group's entry order. It then merges the fields that all those entries read
 * into the group's selected fields.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.helper.BuildHelper;

/**
 * Compiled business group of a voucher template: the compiled entries of the group, in template
 * order. Its selected fields are those of all its entries.
 */
public class TplGroupCompiler extends AbstractCompiler {

    private final VchTplBizGroup bizGroup;

    private final List<TplEntryCompiler> tplEntryCompilers = new ArrayList<>();

    public TplGroupCompiler(ISingleTaskContext taskContext, VchTplBizGroup bizGroup) {
        super(taskContext);
        this.bizGroup = bizGroup;
    }

    @Override
    protected void DoCompolier() {
        super.DoCompolier();
        // Clearing first keeps a second compile from adding every entry twice.
        tplEntryCompilers.clear();
        for (VchTplEntry entry : bizGroup.getVchEntrys()) {
            TplEntryCompiler entryCompiler = new TplEntryCompiler(taskContext, entry);
            // Each entry is compiled as soon as its compiler is made, and it is added to the list
            // even if it failed; its isCompileError flag carries the failure.
            entryCompiler.Compolier();
            tplEntryCompilers.add(entryCompiler);
        }
    }

    @Override
    protected void DoParseFields() {
        super.DoParseFields();
        // Runs over the list built by DoCompolier, so it gathers nothing unless DoCompolier has
        // run first.
        for (TplEntryCompiler entryCompiler : tplEntryCompilers) {
            BuildHelper.AddVarsToFldList(selectedFields, new ArrayList<>(entryCompiler.getSelectedFields().values()));
        }
    }

    public List<TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }
}
