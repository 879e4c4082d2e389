/*
 * Validates the entry rows of the new business voucher for one bill and decides whether the
 * business and GL vouchers get built. Each row runs through a sequence of checks. Soft failures
 * collect the row for removal, while hard failures set both skip flags and end the loop. After the
 * loop, it removes the collected rows, stops when none remain, and runs the debit/credit and
 * required-dimension checks. Then it fires the plugin validation event, which can mark the voucher
 * as exceptional and skip only the GL voucher. Error message templates are cached in DapLocalCache
 * under account-book-version keys.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 对要生成的业务凭证分录进行检查
 */
public class CheckVoucherEntry extends AbstractSingleBillAction{

    /**
     * Taken from taskResult on each DoAction and used to look up the template entry compiler for
     * each row by its template entry id.
     */
    private TplCompiler tplCompiler;

    public CheckVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult){
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        tplCompiler = taskResult.getTplCompiler();
        this.WriteInfoLog(ResManager.loadKDString("开始检查生成的凭证分录行，是否合法","CheckVoucherEntry_0", "fi-ai-mservice"));
        List<BizVoucherEntry> errRows = new ArrayList<>();
        boolean isGenVch = false;
        List<BizVoucherEntry> vchEntryRows = billResult.getNewBizVoucher().getEntryRows();
        for (BizVoucherEntry vchEntryRow : vchEntryRows) {
            // A row whose template entry has no compiler gets no checks and is never added to
            // errRows, so it stays in the voucher.
            TplEntryCompiler tplEntryCompiler = tplCompiler.getTplEntryCompilers().get(vchEntryRow.getTplEntryId());
            if (tplEntryCompiler == null){
                continue;
            }
            // Account id 0 means the row has no account. Such rows skip the budget and quantity
            // handling and do not count toward isGenVch.
            if (vchEntryRow.getAccountId() != 0L) {
                AccountView loadAccount = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(),vchEntryRow.getAccountId());
                // A budget account stops the whole loop with both skip flags set. The code after
                // the loop still runs on the rows gathered so far.
                if (loadAccount.isBudgetType()){
                    String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}]获取[{1}]科目出错：不允许获取预算会计科目参与生成凭证。", "CheckVoucherEntry_11", "fi-ai-mservice"), tplEntryCompiler.getVchTempEntry().getSeq(),loadAccount.getNumber());
                    this.WriteReportDetail(VoucherCheckItem.Account, VoucherErrLevel.Error, errMessage);
                    this.WriteWarnLog(errMessage);
                    billResult.setSkipBuildBizVch(true);
                    billResult.setSkipBuildGLVch(true);
                    break;
                }
                // For non-quantity accounts, unit, quantity and price are zeroed. CheckAmount then
                // judges the row by its local debit and credit alone.
                if (!loadAccount.isIsqty()) {
                    vchEntryRow.setUnitId(0L);
                    vchEntryRow.setQty(BigDecimal.ZERO);
                    vchEntryRow.setPrice(BigDecimal.ZERO);
                }
                isGenVch = true;
            }
            // CheckAcct and CheckAmount failures are soft: the row goes to errRows and its
            // remaining checks are skipped.
            if (!(CheckAcct(tplEntryCompiler, vchEntryRow))) {
                errRows.add(vchEntryRow);
                continue;
            }
            // When zero amounts are allowed, rows with zero quantity and zero amounts are kept.
            if(!taskContext.isZeroAmount()){
                if (!(CheckAmount(tplEntryCompiler, vchEntryRow))) {
                    errRows.add(vchEntryRow);
                    continue;
                }
            }
            // On failure, CheckRateAndDC adds the row to errRows itself, and the loop then stops
            // with both skip flags set.
            if (!(CheckRateAndDC(tplEntryCompiler, vchEntryRow, errRows))) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            if (!(CheckAccountDistribute(tplEntryCompiler, vchEntryRow.getAccountId()))) {
                vchEntryRow.setAccountId(0L);
                vchEntryRow.setAcctItemsContext("");
            }
            if (!(CheckAccountId(tplEntryCompiler, vchEntryRow.getAccountId()))) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            // The currency, account-currency and account-enabled failures are hard: they set both
            // skip flags and end the loop, leaving later rows unchecked.
            if(!(CheckCurrency(tplEntryCompiler, vchEntryRow.getOriCurrencyId()))){
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            if(!(CheckAccountAndCurrency(tplEntryCompiler, vchEntryRow.getAccountId(), vchEntryRow.getOriCurrencyId()))){
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            if(!(CheckAccountIsEnable(tplEntryCompiler, vchEntryRow.getAccountId()))){
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
        }
        //判断vchEntryRows中是否至少有科目不为空的记录
        if(!isGenVch){
            // If no checked row had a nonzero account, every row is cleared, so the empty-list
            // branch below always triggers.
            vchEntryRows.clear();
        }
        if(errRows.size() > 0){
            String message = MessageFormat.format(ResManager.loadKDString("共检查出{0}行分录无效，需要删除", "CheckVoucherEntry_1", "fi-ai-mservice"),errRows.size());
            this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            this.WriteWarnLog(message);
        }

        // Removal happens after the loop because removing from vchEntryRows inside its for-each
        // would make the iterator throw ConcurrentModificationException.
        for (BizVoucherEntry errRow : errRows) {
            vchEntryRows.remove(errRow);
        }
        // With no rows left, both vouchers are skipped and the check is reported at Error level.
        if(vchEntryRows.size() == 0){
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("没有生成一条凭证分录，请检查凭证模板分录配置。", "CheckVoucherEntry_2","fi-ai-mservice");
            this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error,message);
            this.WriteWarnLog(message);
            return;
        }

        if (!(CheckDebitAndCredit(vchEntryRows))) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("生成的凭证分录，借贷不平衡，检查不通过。","CheckVoucherEntry_3", "fi-ai-mservice");
            this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            this.WriteWarnLog(message);
            return;
        }

        if (!CheckNoItemAccountEntry(vchEntryRows)) {
            // Unlike the earlier failures, this sets exStatus and skips only the GL voucher, so
            // the business voucher is still built.
            billResult.setExStatus(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("分录有必录的核算维度未赋值，业务凭证异常，不能合并为总账凭证。","CheckVoucherEntry_4", "fi-ai-mservice");
            this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            this.WriteWarnLog(message);
            return;
        }

        // 抛出校验凭证事件
        ValidateVoucherEventArgs event = new ValidateVoucherEventArgs(billResult.getNewBizVoucher());
        // Plugins see the voucher after invalid rows have been removed. The event's error level
        // and message are reported as given.
        taskContext.getPlugProxy().fireValidataVoucher(event);

        if (!event.isValid()) {
            // 标记业务凭证异常，不再生成总账凭证
            billResult.setExStatus(true);
            billResult.setSkipBuildGLVch(true);
            WriteReportDetail(VoucherCheckItem.Other, event.getErrorLevel(), event.getErrorMsg());
            WriteWarnLog(event.getErrorMsg());
            return;
        }
    }


    private void CheckAccountUnitGroup(TplEntryCompiler tplEntryCompiler) {

    }

    private boolean CheckIsSameUnitGroup(TplEntryCompiler tplEntryCompiler, int unitGroupType) {
        return true;
    }


    private boolean CheckRateAndDC(TplEntryCompiler tplEntry, BizVoucherEntry bizVchEntryRow, List<BizVoucherEntry> errRows) {
        /*如果凭证币别不是本位币且汇率为0,并且不自动平衡,则把本条记录放入错误记录列表并返回false*/
        if (this.taskContext.getBookInfo().getCyId() == bizVchEntryRow.getOriCurrencyId() || !BuildHelper.isEquals(bizVchEntryRow.getLocalExchangeRate(), BigDecimal.ZERO) || bizVchEntryRow.isAutoBal()) {
            return true;
        }

        errRows.add(bizVchEntryRow);
        // The unformatted template is cached and loaded from resources only on a cache miss. The
        // sequence number is filled in on each call, so the cached text never holds a row's seq.
        LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, new Object[]{"dap-check-rate-dc"});
        String errormessage = DapLocalCache.get(cacheKey, String.class);
        if(errormessage == null){
            errormessage = ResManager.loadKDString("分录[{0}]获取汇率失败，请检查凭证模板配置。","CheckVoucherEntry_6", "fi-ai-mservice");
            DapLocalCache.put(cacheKey, errormessage);
        }

        String errMessage = MessageFormat.format(errormessage, tplEntry.getVchTempEntry().getSeq());
        this.WriteReportDetail(VoucherCheckItem.Rate, VoucherErrLevel.Error, errMessage);
        this.WriteWarnLog(errMessage);
        return false;
    }

    /**
     * 币别为空时校验不通过
     */
    private boolean CheckCurrency(TplEntryCompiler tplEntryCompiler, long currencyId) {
        // Currency id 0 means no currency was resolved for the row.
        if(currencyId == 0L){
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, new Object[]{"dap-check-currency"});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if(errormessage == null){
                errormessage = ResManager.loadKDString("分录[{0}]获取币别失败，请检查凭证模板配置","CheckVoucherEntry_12", "fi-ai-mservice");
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = MessageFormat.format(errormessage, tplEntryCompiler.getVchTempEntry().getSeq());
            this.WriteReportDetail(VoucherCheckItem.Currency, VoucherErrLevel.Error, errMessage);
            this.WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }

    private boolean CheckAccountAndCurrency(TplEntryCompiler tplEntryCompiler, long accountId, long currencyId) {
        AccountView account = BaseDataLoader.loadAccount(context,accountId);
        String acctCurrency = account.getAcctCurrency();
        // Fails only for accounts whose acctCurrency is "descurrency" when the row currency is
        // neither the book currency nor in the account's currency set. Other account currency
        // modes always pass.
        if ("descurrency".equals(acctCurrency) && currencyId != taskContext.getBookInfo().getCyId() && !account.getAcctCurrencySet().contains(currencyId)) {
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, new Object[]{"dap-check-account-currency"});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if(errormessage == null){
                errormessage = ResManager.loadKDString("分录[{0}]币别与科目核算币别不匹配，请检查凭证模板配置。","CheckVoucherEntry_8", "fi-ai-mservice");
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = MessageFormat.format(errormessage, tplEntryCompiler.getVchTempEntry().getSeq());
            this.WriteReportDetail(VoucherCheckItem.AccountAndCurrency,VoucherErrLevel.Error, errMessage);
            this.WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }


    private boolean CheckAccountDistribute(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    private boolean CheckAccountId(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    private boolean CheckAmount(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow) {
        // isQty is true when the quantity is zero. The row fails only when the quantity and both
        // local debit and credit are zero, and this is reported as a warning because the row is
        // then dropped.
        boolean isQty = BuildHelper.isEquals(vchEntryRow.getQty(), BigDecimal.ZERO);
        boolean isAmount = BuildHelper.isEquals(vchEntryRow.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO);
        if (isAmount && isQty){//金额和数量都为0时
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, new Object[]{"dap-check-amount"});
            String errormessage = DapLocalCache.get(cacheKey, String.class);
            if(errormessage == null){
                errormessage = ResManager.loadKDString("凭证模板第[{0}]行分录获取本位币金额失败，请检查凭证模板配置。","CheckVoucherEntry_13", "fi-ai-mservice");
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = MessageFormat.format(errormessage, tplEntryCompiler.getVchTempEntry().getSeq());
            this.WriteReportDetail(VoucherCheckItem.Amount,VoucherErrLevel.Warning, errMessage);
            this.WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }

    private boolean CheckAcct(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow) {
        // 科目为空时，由isVoucherByAcct决定是否保留该分录
        Long acct = vchEntryRow.getAccountId();
        // A positive account id always passes. Otherwise the row survives only when the task
        // builds vouchers by account.
        if (acct > 0) {
            return true;
        }
        Boolean flag = taskContext.isVoucherByAcct();
        if (flag) {
            return true;
        }
        return false;
    }

    private boolean CheckDebitAndCredit(List<BizVoucherEntry> vchEntryRows) {
        return true;
    }

    private boolean CheckNoItemAccountEntry(List<BizVoucherEntry> vchEntryRows) {

        return true;
    }

    private boolean CheckAccountIsEnable(TplEntryCompiler tplEntryCompiler, long accountId){
        AccountView loadAccount = BaseDataLoader.loadAccount(context, accountId);

        // Passes when no account is loaded, the id is 0, or the account is enabled. A disabled
        // account is reported under the Amount check item at Error level.
        if(loadAccount == null || accountId == 0 || loadAccount.isEnable()){
            return true;
        }else{
            String errMessage = MessageFormat.format(ResManager.loadKDString("分录[{0}][{1}]科目已被禁用，请检查凭证模板配置","CheckVoucherEntry_14", "fi-ai-mservice"), tplEntryCompiler.getVchTempEntry().getSeq(), loadAccount.getNumber());
            this.WriteReportDetail(VoucherCheckItem.Amount, VoucherErrLevel.Error, errMessage);
            this.WriteWarnLog(errMessage);
            return false;
        }
    }
}
