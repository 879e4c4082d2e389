/*
 * Builds five entry handles and seven header handles in one constructor, each from the same task
 * context, task result and template compiler, and hands each out through its own getter. The
 * fields are final and set only in the constructor, so every getter of a given helper returns the
 * same handle object for the whole life of that helper. Callers see the handles only through the
 * two interface types, SetEntryValueHandle and SetHeaderValueHandle. The concrete class behind
 * each one is fixed here.
 */
package kd.fi.ai.mservice.builder.compiler;

import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.setvaluehandle.AccountSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.AmountSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.AttachmentSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.BizAssistSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.CreatorSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.EntryExpandSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.ExplanationSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.HeaderExpandSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.SetEntryValueHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.SetHeaderValueHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchConstSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchDateSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchDescriptionSetHandle;
import kd.fi.ai.mservice.builder.setvaluehandle.VchTypeSetHandle;

/**
 * The set-value handles of a task, built once from the compiled template: the entry handles
 * (account with its dimensions, amounts, business dimensions, explanation, extension fields) and
 * the header handles (fixed values, voucher type, description, dates, attachments, creator,
 * extension fields).
 */
public class SetValueHelper {

    /**
     * Entry handles are declared as SetEntryValueHandle, so the account, amount, business
     * dimension, explanation and extension behaviour is reached only through that type.
     */
    private final SetEntryValueHandle accoutHandle;

    private final SetEntryValueHandle amountHandle;

    private final SetEntryValueHandle bizAssistSetHandle;

    private final SetEntryValueHandle explanationHandle;

    private final SetEntryValueHandle setEntryExpandValueHandle;

    /**
     * Header handles are declared as SetHeaderValueHandle; the constructor alone decides which
     * concrete class fills each one.
     */
    private final SetHeaderValueHandle vchConstHandle;

    private final SetHeaderValueHandle vchTypeHandle;

    private final SetHeaderValueHandle vchDescriptionSetHandle;

    private final SetHeaderValueHandle vchDateHandle;

    private final SetHeaderValueHandle attachmentHandle;

    private final SetHeaderValueHandle creatorSetHandle;

    private final SetHeaderValueHandle setHeaderExpandValueHandle;

    /**
     * Constructs all twelve handles eagerly, in field order, with the same three arguments.
     * Nothing is built lazily, so an exception thrown by any handle's constructor surfaces here,
     * when the helper is created, rather than at first use.
     */
    public SetValueHelper(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        accoutHandle = new AccountSetHandle(taskContext, taskResult, tplCompiler);
        amountHandle = new AmountSetHandle(taskContext, taskResult, tplCompiler);
        bizAssistSetHandle = new BizAssistSetHandle(taskContext, taskResult, tplCompiler);
        explanationHandle = new ExplanationSetHandle(taskContext, taskResult, tplCompiler);
        setEntryExpandValueHandle = new EntryExpandSetHandle(taskContext, taskResult, tplCompiler);
        vchConstHandle = new VchConstSetHandle(taskContext, taskResult, tplCompiler);
        vchTypeHandle = new VchTypeSetHandle(taskContext, taskResult, tplCompiler);
        vchDescriptionSetHandle = new VchDescriptionSetHandle(taskContext, taskResult, tplCompiler);
        vchDateHandle = new VchDateSetHandle(taskContext, taskResult, tplCompiler);
        attachmentHandle = new AttachmentSetHandle(taskContext, taskResult, tplCompiler);
        creatorSetHandle = new CreatorSetHandle(taskContext, taskResult, tplCompiler);
        setHeaderExpandValueHandle = new HeaderExpandSetHandle(taskContext, taskResult, tplCompiler);
    }

    /**
     * Returns the AccountSetHandle built in the constructor. It is never null once the helper
     * exists, and it is the same instance on every call.
     */
    public SetEntryValueHandle getAccoutHandle() {
        return accoutHandle;
    }

    /**
     * Returns the AmountSetHandle made with the helper, shared by every caller of this helper.
     */
    public SetEntryValueHandle getAmountHandle() {
        return amountHandle;
    }

    public SetEntryValueHandle getBizAssistSetHandle() {
        return bizAssistSetHandle;
    }

    public SetEntryValueHandle getExplanationHandle() {
        return explanationHandle;
    }

    public SetEntryValueHandle getSetEntryExpandValueHandle() {
        return setEntryExpandValueHandle;
    }

    /**
     * Returns the VchConstSetHandle made in the constructor. No getter builds or replaces a
     * handle.
     */
    public SetHeaderValueHandle getVchConstHandle() {
        return vchConstHandle;
    }

    public SetHeaderValueHandle getVchTypeHandle() {
        return vchTypeHandle;
    }

    public SetHeaderValueHandle getVchDescriptionSetHandle() {
        return vchDescriptionSetHandle;
    }

    public SetHeaderValueHandle getVchDateHandle() {
        return vchDateHandle;
    }

    public SetHeaderValueHandle getAttachmentHandle() {
        return attachmentHandle;
    }

    public SetHeaderValueHandle getCreatorSetHandle() {
        return creatorSetHandle;
    }

    /**
     * Returns the HeaderExpandSetHandle, the last of the seven header handles built in the
     * constructor.
     */
    public SetHeaderValueHandle getSetHeaderExpandValueHandle() {
        return setHeaderExpandValueHandle;
    }
}
