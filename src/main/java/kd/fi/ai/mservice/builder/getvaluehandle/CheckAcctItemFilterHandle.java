package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Condition under which an assist item takes its value; a blank condition always holds.
 */
public class CheckAcctItemFilterHandle extends ConditionGetHandle {

    public CheckAcctItemFilterHandle(ISingleTaskContext taskContext, String condition) {
        // Passes the same arguments as CheckEntryFilterHandle, so both filters behave alike.
        super(taskContext, condition, Boolean.TRUE);
    }
}
