package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.ai.mservice.builder.context.SingleTplContext;

/**
 * Arguments of the event in which voucher build plug-ins narrow the source bills of a template:
 * the template's context, and the filters the plug-ins add.
 */
public class BuildBillFilterEventArgs {

    private SingleTplContext tplContext;

    /**
     * Final and empty at first; plug-ins add to the list the getter returns.
     */
    private final List<QFilter> plugFilters = new ArrayList<>();

    public SingleTplContext getTplContext() {
        return tplContext;
    }

    /**
     * Null until set; plug-ins read the template through this.
     */
    public void setTplContext(SingleTplContext tplContext) {
        this.tplContext = tplContext;
    }

    /**
     * Filters added by the plug-ins; a source bill must pass all of them.
     */
    public List<QFilter> getPlugFilters() {
        return plugFilters;
    }
}
