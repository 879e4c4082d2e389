package kd.fi.ai.mservice.builder.singletplaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTplResult;
import kd.fi.ai.mservice.builder.context.SingleTplContext;

/**
 * 凭证模板级动作基类：BuildVchEngine 对每个"账簿 + 源单 + 凭证模板"依次执行这些动作，
 * 动作之间通过模板上下文和模板结果传递数据。
 */
public abstract class AbstractSingleTemplateAction {

    /**
     * 本次生成凭证的总上下文
     */
    protected IBuildVchContext context;

    /**
     * 当前账簿、源单、凭证模板的上下文
     */
    protected SingleTplContext templateContext;

    /**
     * 当前模板的处理结果（取数条件、源单内码等）
     */
    protected SingleTplResult templateResult;

    /**
     * 执行单个动作。上下文和结果在执行前保存，一个实例可以先后服务多个模板，但不能并行。
     */
    public void Do(SingleTplContext templateContext, SingleTplResult templateResult) {
        // Saved before DoAction, since subclasses and WriteInfoLog read these fields.
        this.templateContext = templateContext;
        this.templateResult = templateResult;
        this.context = templateContext.getBuildVchContext();
        DoAction();
    }

    /**
     * The default does nothing; subclasses call it first and then do their own step.
     */
    protected void DoAction() {

    }

    /**
     * Writes the message to the run logger under the current book.
     */
    protected void WriteInfoLog(String message) {
        // Needs Do to have run first; the message is filed under the book id.
        context.getLogger().info(templateContext.getBook().getBookId(), message);
    }
}
