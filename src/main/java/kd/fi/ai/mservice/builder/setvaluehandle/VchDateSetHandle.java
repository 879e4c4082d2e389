/*
 * Fills a voucher header's business date and booked date from one source row, using the date
 * getters supplied by the template compiler. When either date is missing, the scheme's page id
 * decides the outcome: with a page id the current system date is used; without one an error is
 * reported and the bill is flagged to skip voucher building. The booked date is worked out from
 * the voucher date and capped at the end of the book's selectable date range.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.context.BuildVchContext;

/*
凭证头业务日期与记账日期赋值
 */
public class VchDateSetHandle extends SetHeaderValueHandle {
    public VchDateSetHandle(ISingleTaskContext taskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(taskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetHeadFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler, BizVoucher voucherHeader, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        // Both dates are read from the main source row with no extended row, so header dates
        // cannot come from custom detail rows.
        Date vchDate = tplCompiler.getVchDateGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        Date bizDate = tplCompiler.getBizDateGetHandle().GetVchFldValue(fldProperties, sourceRow, null);
        BuildVchContext context = (BuildVchContext) taskContext.getBuildVchContext();
        // A non-empty page id on the scheme turns a missing date into "use today" instead of an
        // error.
        String pageId = context.getScheme().getPageId();
        if (bizDate != null) {
            // Wrapping the value in a new Date means the header does not share the instance
            // returned by the handle.
            bizDate = new Date(bizDate.getTime());
        } else {
            if (bizDate == null && StringUtils.isNotEmpty(pageId)) {
                // 如果没有设置业务日期，就用系统当前日期
                bizDate = new Date();
            } else {
                // The skip flag makes AbstractSingleBillAction.Do skip later actions for this
                // bill, and returning here leaves both header dates unset.
                writeReportDetail(billContext, billResult, VoucherCheckItem.Other, VoucherErrLevel.Error,
                        ResManager.loadKDString("获取业务日期为空，请检查凭证模板上的业务日期配置。 ", "VchDateSetHandle_5",
                                "fi-ai-mservice", new Object[0]));
                billResult.setSkipBuildBizVch(true);
                return;
            }
        }
        if (vchDate == null) {
            // 记账日期为空时，有页面标识则使用系统日期，否则报错
            if (StringUtils.isEmpty(pageId)) {
                writeReportDetail(billContext, billResult, VoucherCheckItem.Other, VoucherErrLevel.Error,
                        ResManager.loadKDString("获取记账日期为空，请检查凭证模板上的记账日期配置。 ", "VchDateSetHandle_6",
                                "fi-ai-mservice", new Object[0]));
                billResult.setSkipBuildBizVch(true);
                return;
            } else {
                vchDate = new Date();
            }
        }
        // The booked date comes from the voucher date, not the business date.
        Date bookedDate = SelectBookedDate(vchDate);
        voucherHeader.setBizDate(bizDate);
        voucherHeader.setBookedDate(bookedDate);
    }


    // 确定记账日期，不超过账簿可选日期的上限
    private Date SelectBookedDate(Date bizDate) {
        boolean isSysDate=false;
        if(taskContext.getTemplate()!=null){
        }
        // The book's selectable end date is the upper bound and must not be null, because
        // compareTo is called on the booked date with it.
        Date maxDate = taskContext.getBookInfo().getSelectDateEnd();
        Date bookedDate = bizDate;
        // A null input falls back to TimeServiceHelper.now().
        if(isSysDate || bizDate == null){
            Date todayDate=TimeServiceHelper.now();
            bookedDate=todayDate;
        }

        // Only a strictly later date is replaced; for example, day 20 against an end of day 15
        // books day 15, while day 15 itself stays unchanged.
        if (bookedDate.compareTo(maxDate) > 0)
        {
            bookedDate = maxDate;
        }
        return bookedDate;
    }
}
