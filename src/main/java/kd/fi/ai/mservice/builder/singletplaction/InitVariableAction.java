package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 初始化模板级变量：清空取数条件说明，并确保账簿的取数日期范围已就绪
 */
public class InitVariableAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();
        AcctBookInfo book = templateContext.getBook();
        String message = ResManager.loadKDString("初始化凭证模板变量：账簿 {0}，源单 {1}，凭证模板 {2}", "InitVariableAction_0",
                "fi-ai-mservice", new Object[0]);
        WriteInfoLog(MessageFormat.format(message, book.getBookId(), templateContext.getSourceBill().getEntityNumber(),
                templateContext.getVchTemplate().getId()));

        // The filter explanation is appended to by the filter steps, so each template starts with
        // an empty text.
        templateResult.setqFiltersAlias("");

        // The voucher date filter needs the selected period's date range. It is normally filled
        // when the book is loaded; a book whose range is still missing gets it from its period
        // here. A period id of 0 means no period was selected, and no date filter is built.
        if (book.getSelectDateStart() == null && book.getSelectPeriodId() != 0L) {
            // The period is loaded through the run cache. An unknown period is not cached, so it
            // is looked up again next time.
            Period period = BaseDataLoader.loadPeriod(context, Long.valueOf(book.getSelectPeriodId()));
            // An unknown period leaves the range unset.
            if (period != null) {
                book.setSelectDateStart(period.getBegindate());
                book.setSelectDateEnd(period.getEnddate());
            }
        }
    }
}
