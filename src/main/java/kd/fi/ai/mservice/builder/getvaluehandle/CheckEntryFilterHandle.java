package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Filter of a template entry: a source row builds a voucher entry only when the condition holds.
 * A blank condition lets every row through; a condition that cannot be evaluated lets none
 * through.
 */
public class CheckEntryFilterHandle extends ConditionGetHandle {

    public CheckEntryFilterHandle(ISingleTaskContext taskContext, String condition) {
        // The condition string is passed on unchanged, with no trimming or default substituted
        // here.
        super(taskContext, condition, Boolean.TRUE);
    }
}
