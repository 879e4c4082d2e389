/*
 * Compiles the task's voucher template with TplCompiler and the source bill's own values with
 * SourceBillCompiler, then stores both compilers in the task result. Later actions read them from
 * there; BuildGLVoucherAction, for example, takes the merge key handler from the source bill
 * compiler. The log ends with the number of template entries and how many of them failed to
 * compile.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;

/**
 * 编译任务的凭证模板（凭证头、业务分组、分录的取值处理器）和源单本身的取值（内码、单据编号、合并关键字）
 */
public class CompileTemplateAction extends AbstractSingleTaskAction {

    public CompileTemplateAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始编译凭证模板", "CompileTemplateAction_0", "fi-ai-mservice"));
        TplCompiler tplCompiler = new TplCompiler(taskContext, taskContext.getTemplate());
        // Compolier is called before the compiler is stored, so later actions receive a compiled
        // one.
        tplCompiler.Compolier();
        taskResult.setTplCompiler(tplCompiler);

        SourceBillCompiler sourceBillCompiler = new SourceBillCompiler(taskContext);
        sourceBillCompiler.Compolier();
        taskResult.setSourceBillCompiler(sourceBillCompiler);

        // Entries that do not compile are reported by the compiler and skipped when vouchers are
        // built; the count tells how much of the template is usable.
        int errorCount = 0;
        // Counts entry compilers flagged with a compile error. For example, 10 compilers with 2
        // flagged are logged as 10 entries and 2 errors.
        for (TplEntryCompiler entryCompiler : tplCompiler.getTplEntryCompilers().values()) {
            if (entryCompiler.isCompileError()) {
                errorCount++;
            }
        }
        String message = ResManager.loadKDString("凭证模板编译完毕，共{0}行分录，编译出错{1}行", "CompileTemplateAction_1",
                "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, tplCompiler.getTplEntryCompilers().size(), errorCount));
    }
}
