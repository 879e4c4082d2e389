/*
 * Declares a single-task action whose DoAction is empty and does not call the base DoAction, so
 * running it changes nothing.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

public class MergeBookTasksLast extends AbstractSingleTaskAction {

    public MergeBookTasksLast(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {

    }
}
