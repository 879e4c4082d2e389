/*
 * Builds an AcctBookInfo for a selected account book from its gl_accountbook record and the
 * selected period. Book records are cached per helper instance by book id, so repeated calls for
 * the same book load it only once. LoadBookInfor fills the book's name, base currency, book type,
 * accounting org, account table and period settings, then calls SetCalendarInfor to turn the
 * selected period into a date range. The remaining public methods have empty bodies.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AcctBookHelper {
    /**
     * Cache of loaded book records by id. A null result is stored as well, so a missing book is
     * not queried again by this instance.
     */
    private Map<Long, DynamicObject> bookObjs = new HashMap<Long, DynamicObject>();
    private static String EntityId_AcctBooks = "gl_accountbook";

    public AcctBookHelper() {}

    public void LoadMainBookInfor() {}

    public void LoadAcctPolicyInfor() {}

    public void LoadAcctSysOrgReport() {}

    public void LoadOrgPolicyInfor() {}

    /**
     * If the book record cannot be loaded, the returned info carries only the book id and business
     * org id.
     */
    public AcctBookInfo LoadBookInfor(SelectedAcctBook selectedBook, IBuildVchContext ctx) {
        long bookId =selectedBook.getBookId();
        AcctBookInfo bookInfo =new AcctBookInfo();
        bookInfo.setBookId(bookId);
        bookInfo.setBizOrgId(selectedBook.getBizOrgId());
        DynamicObject bookObj = null;
        if (bookObjs.containsKey(bookId)) {
            bookObj = bookObjs.get(bookId);
        } else {
            bookObj = BusinessDataServiceHelper.loadSingleFromCache(bookId, EntityId_AcctBooks);
            bookObjs.put(bookId, bookObj);
        }
        if (bookObj == null) {
            return bookInfo;
        } else {
            ILocaleString bookName = bookObj.getLocaleString("name");
            bookInfo.setBookName(new LocaleString());
            bookInfo.getBookName().putAll(bookName);
            DynamicObject currency = bookObj.getDynamicObject("basecurrency");
            // The base currency's primary key is used both as the book currency and as the
            // accounting-policy currency.
            long cyId = ((Long)currency.getPkValue()).longValue();
            bookInfo.setCyId(cyId);
            bookInfo.setAcctPolicyCyId(cyId);
            DynamicObject bookType = bookObj.getDynamicObject("bookstype");
            bookInfo.setBookTypeId(((Long)bookType.getPkValue()).longValue());
            bookInfo.setAcctOrgId(bookObj.getLong("org_id"));
            DynamicObject acctTab = bookObj.getDynamicObject("accounttable");
            bookInfo.setAccountTableId(((Long)acctTab.getPkValue()).longValue());
            // The period id must be set before SetCalendarInfor, which reads it back from
            // bookInfo.
            bookInfo.setSelectPeriodId(selectedBook.getPeriodId());
            this.SetCalendarInfor(bookInfo, ctx);
            bookInfo.setBuildVoucherType(selectedBook.getBuildVoucherType());
            // The cover-GL-voucher flag is always set to false here.
            bookInfo.setCoverGLVoucher(false);
            bookInfo.setPeriodTypeId(bookObj.getLong("periodtype.id"));
            bookInfo.setCurrentPeriod(bookObj.getDynamicObject("curperiod"));
            bookInfo.setExchangeTableID(bookObj.getLong("exratetable.id"));
            bookInfo.setEnable(bookObj.getBoolean("enable"));
            bookInfo.setBudget(bookObj.getBoolean("isbudget"));
            return bookInfo;
        }
    }

    /**
     * A period id of 0 means no period was selected, and the start and end dates are then left
     * unset.
     */
    public void SetCalendarInfor(AcctBookInfo bookInfo, IBuildVchContext ctx) {
        long periodId = bookInfo.getSelectPeriodId();
        if (periodId == 0L) {
            return;
        }
        Period period = BaseDataLoader.loadPeriod(ctx, Long.valueOf(periodId));
        bookInfo.setSelectDateStart(period.getBegindate());
        bookInfo.setSelectDateEnd(period.getEnddate());
    }

    public void SetBookSysParameters(AcctBookInfo bookInfo) {}

    public void SetDistributeAccount(AcctBookInfo bookInfo) {}
}
