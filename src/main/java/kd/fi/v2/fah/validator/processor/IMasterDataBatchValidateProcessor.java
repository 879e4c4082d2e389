/*
 * Declares a processor that collects master data references by group type and key, then queries
 * and validates them in one pass for an org. Callers register data through registerValidateData or
 * the Base_Prop, Assist_Prop and GL_Account shortcuts, then call doQueryAndValidate; clear resets
 * registered data for reuse.
 */
package kd.fi.v2.fah.validator.processor;

import kd.fi.v2.fah.constant.MasterDataGroupTypeEnum;
import org.jetbrains.annotations.NotNull;
import kd.fi.v2.fah.task.common.BaseBackgroundTaskContext;
import kd.fi.v2.fah.validator.IUpdatableRef;
import kd.fi.v2.fah.validator.context.BasePropReferenceInfo;

public interface IMasterDataBatchValidateProcessor<DATA_KEY, DATA_VALUE, REF extends IUpdatableRef<DATA_VALUE>> {
    void clear();

    BasePropReferenceInfo<DATA_VALUE, REF> registerValidateData(@NotNull MasterDataGroupTypeEnum groupTypeEnum, @NotNull Object dataType, @NotNull DATA_KEY dataKey, DATA_VALUE dataValue, REF ref);

    boolean doQueryAndValidate(Long orgId, BaseBackgroundTaskContext<Object> taskContext);

    /**
     * Uses the org stored on the processor, so it must be set beforehand through setOrgId or the
     * implementation.
     */
    default boolean doQueryAndValidate(BaseBackgroundTaskContext<Object> taskContext) {
        return this.doQueryAndValidate(this.getOrgId(), taskContext);
    }

    boolean isEnableParallel();

    void setEnableParallel(boolean enableParallel);

    Long getOrgId();

    void setOrgId(Long orgId);

    /**
     * Each register shortcut only fixes the group type passed on to registerValidateData.
     */
    default BasePropReferenceInfo<DATA_VALUE, REF> registerBasePropData(@NotNull Object dataType, @NotNull DATA_KEY dataKey, DATA_VALUE dataValue, REF ref) {
        return this.registerValidateData(MasterDataGroupTypeEnum.Base_Prop, dataType, dataKey, dataValue, ref);
    }

    default BasePropReferenceInfo<DATA_VALUE, REF> registerAssistPropData(@NotNull Object dataType, @NotNull DATA_KEY dataKey, DATA_VALUE dataValue, REF ref) {
        return this.registerValidateData(MasterDataGroupTypeEnum.Assist_Prop, dataType, dataKey, dataValue, ref);
    }

    default BasePropReferenceInfo<DATA_VALUE, REF> registerGLAccountData(@NotNull Object dataType, @NotNull DATA_KEY dataKey, DATA_VALUE dataValue, REF ref) {
        return this.registerValidateData(MasterDataGroupTypeEnum.GL_Account, dataType, dataKey, dataValue, ref);
    }
}
