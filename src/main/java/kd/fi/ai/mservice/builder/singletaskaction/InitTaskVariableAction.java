package kd.fi.ai.mservice.builder.singletaskaction;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.getvaluehandle.SrcBillIdGetHandle;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 初始化任务变量：源单内码的取值方式（与源单主键类型一致），以及账簿当前期间的起止日期
 */
public class InitTaskVariableAction extends AbstractSingleTaskAction {

    public InitTaskVariableAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        String message = ResManager.loadKDString("初始化任务变量：任务 {0}，源单 {1}，共 {2} 张单据", "InitTaskVariableAction_0",
                "fi-ai-mservice");
        WriteInfoLog(MessageFormat.format(message, taskContext.getTaskId(), taskContext.getSourceBill().getEntityNumber(),
                taskContext.getSrcBillIds().size()));

        // Business vouchers hold the bill id as a number; this handle gives it back in the type of
        // the bill's primary key, so that it matches the task's bill ids.
        taskResult.setSrcBillIdGetHandle(new SrcBillIdGetHandle(taskContext));

        initCurrentPeriod(taskContext.getBookInfo());
    }

    /**
     * The checks of the voucher header compare the booked date with the book's current period, so
     * its dates must be known. They come with the book's current period when it carries them;
     * otherwise they are read from the period, or from the book when no period id is known.
     */
    private void initCurrentPeriod(AcctBookInfo book) {
        // Loading is skipped only when both dates are present. If just one is set, both are
        // overwritten by whichever lookup below succeeds.
        if (book.getCurrentPeriodBeginDate() != null && book.getCurrentPeriodEndDate() != null) {
            return;
        }
        // A period id of zero means none is known, so the period lookup is skipped and the book
        // record is read instead.
        if (book.getCurrentPeriodId() != 0L) {
            // If the period cannot be loaded, control falls through to the book query.
            Period period = BaseDataLoader.loadPeriod(context, Long.valueOf(book.getCurrentPeriodId()));
            if (period != null) {
                book.setCurrentPeriodBeginDate(period.getBegindate());
                book.setCurrentPeriodEndDate(period.getEnddate());
                return;
            }
        }
        // The dates come through the book's curperiod reference. If no book row is found, the
        // dates stay as they were and may still be null.
        DynamicObject bookObj = QueryServiceHelper.queryOne("gl_accountbook",
                "curperiod.begindate begindate,curperiod.enddate enddate",
                new QFilter[]{new QFilter("id", "=", book.getBookId())});
        if (bookObj != null) {
            book.setCurrentPeriodBeginDate(bookObj.getDate("begindate"));
            book.setCurrentPeriodEndDate(bookObj.getDate("enddate"));
        }
    }
}
