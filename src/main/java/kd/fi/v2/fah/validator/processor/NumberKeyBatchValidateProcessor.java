/*
 * Fixes the batch processor's type parameters to String keys, Long values and Long-valued
 * references without adding behavior; the three-argument constructor leaves parallel querying off,
 * so base property tasks run serially unless setEnableParallel is called later.
 */
package kd.fi.v2.fah.validator.processor;

import kd.fi.v2.fah.log.ILogHandler;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.validator.IUpdatableRef;

public class NumberKeyBatchValidateProcessor<REF extends IUpdatableRef<Long>, LOG extends ILogHandler> extends MasterDataBatchValidateProcessor<String, Long, REF, LOG> {
    public NumberKeyBatchValidateProcessor(Long orgId, LOG logHandler, boolean enableParallel, BaseBackgroundTaskContext<Object> taskContext) {
        super(orgId, logHandler, enableParallel, taskContext);
    }

    public NumberKeyBatchValidateProcessor(Long orgId, LOG logHandler, BaseBackgroundTaskContext<Object> taskContext) {
        super(orgId, logHandler, false, taskContext);
    }
}
