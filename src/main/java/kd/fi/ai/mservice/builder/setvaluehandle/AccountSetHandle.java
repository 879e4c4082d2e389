/*
 * Resolves the ledger account for one voucher entry row from the entry template's account
 * settings, then checks it against the book's accounting organization and account table as of the
 * voucher's booked date. The template's source type picks how an account id or an account number
 * is obtained, and any id found is turned back into a number so that every path ends in the same
 * lookup by number. Lookup failures, non-detail accounts and empty results write a warning to the
 * build report and return early without setting the account. Once the account passes, its assist
 * dimensions are filtered to the account's own flex fields, and the expire date, business number
 * and account id are written to the row.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntireData;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleBillContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBillResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BusinessNumGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Account step of entry building: it writes accountId, the cash flag, assist flex data, expire
 * date and business number onto the entry row.
 */
public class AccountSetHandle extends SetEntryValueHandle {

    public AccountSetHandle(ISingleTaskContext singleTaskContext, SingleTaskResult taskResult, TplCompiler tplCompiler) {
        super(singleTaskContext, taskResult, tplCompiler);
    }

    @Override
    public void SetEntryFieldValue(ISingleBillContext billContext, SingleBillResult billResult, TplGroupCompiler tplGroupCompiler,
                                   TplEntryCompiler tplEntryCompiler, BizVoucher voucherHeader, BizVoucherEntry voucherEntryRow,
                                   Map<String,DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow){
        // The organization is loaded only for its name, which the not-found warnings below show
        // beside the account number.
        long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
        DynamicObject object = BaseDataLoader.loadOrg(taskContext,acctOrgID);
        String name = object.getString("name");
        AcctGetHandle acctGetHandle = tplEntryCompiler.getAcctGetHandle();
        long accountID = 0;
        Object number = null;
        Object[] accountArrayVal = null;
        // The source type decides which branch below fills accountID or number; a type matching no
        // branch leaves both empty and ends in the warning after the branches.
        String sourceType = acctGetHandle.getVchTempAccts().getSourcetype();
        // With no source type configured, the row gets a warning and no account.
        if (sourceType == null) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置。","AccountSetHandle_10", "fi-ai-mservice", new Object[0]));
            return;
        }
        // Fixed source: a handinput of "0" takes the constant account id from the template, and
        // any other value takes the account number typed into the template.
        if ("fix".equalsIgnoreCase(sourceType)) {
            if("0".equals(acctGetHandle.getVchTempAccts().getHandinput()))
                accountID = acctGetHandle.getVchTempAccts().getConstid();
            else
                number = acctGetHandle.getVchTempAccts().getAcctNumber();
        } else if ("mapping".equalsIgnoreCase(sourceType)) {
            // Mapping source: the handle's value is cast to Long, and 0 counts the same as no
            // account.
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
            if (acctCompiler != null && (Long)acctCompiler != 0 ) {
                accountID = (Long)acctCompiler;
            }

        } else if ("exp".equalsIgnoreCase(sourceType)) {
            // Expression source has three shapes: an array read as [accountId, assist group id], a
            // bare Long read as the id, or anything else, for which the template formula is
            // evaluated again and its result used as an account number.
            Object acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
            if (acctCompiler != null && acctCompiler.getClass().isArray()) {
                accountArrayVal = (Object[])acctCompiler;
                accountID = (Long)accountArrayVal[0];
                voucherEntryRow.setAssgrpId((Long)accountArrayVal[1]);
            } else if (acctCompiler instanceof Long){
                accountID = (Long)acctCompiler;
            }else{
                String formula = acctGetHandle.getVchTempAccts().getExp();
                FormulaMode<Object> valueMode = new FormulaMode<>(taskContext, formula);
                number = valueMode.GetValue(fldProperties, sourceRow,extRow);
            }
        }else if ("conditionexp".equalsIgnoreCase(sourceType)) {
            if("0".equals(acctGetHandle.getVchTempAccts().getHandinput())) {
                // Conditional expression: the handle returns a two-element list; a handinput of
                // "0" takes element 0 as the id, otherwise element 1 as the number, and a list of
                // any other size leaves both unset.
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
                if(!list.isEmpty() && list.size() == 2)
                    accountID = Long.parseLong(list.get(0).toString());
            }
            else {
                List<Object> list = tplEntryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, sourceRow,extRow);
                if (!list.isEmpty() && list.size() == 2)
                    number = list.get(1).toString();
            }
        } else if ("commonmapping".equalsIgnoreCase(sourceType)) {
            Object acctCompiler = null;
            AbstractGetValueHandle<Object> handler = acctGetHandle.getHandler();
            // The flex-mapping handler is given the booked date so that its mapping is taken as of
            // the voucher date; other handlers are called without it.
            if (handler instanceof VchFlexMappingGetHandle) {
                acctCompiler = ((VchFlexMappingGetHandle) handler).GetVchFldValue(fldProperties, sourceRow,extRow, voucherHeader.getBookedDate());
            } else {
                acctCompiler = acctGetHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
            }
            if (null != acctCompiler && (Long)acctCompiler != 0) {
                accountID = (Long) acctCompiler;
            }
        }
        // Reached when no branch produced an id or a non-blank number.
        if(accountID == 0 && StringUtils.isBlank(number)){
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目出错，请检查凭证模板科目相关配置。","AccountSetHandle_10", "fi-ai-mservice", new Object[0]));
            return;
        }
        // A known id is converted into its number so that the lookup below resolves it in this
        // book's organization and account table; for example, id 1001 with number "1122" is
        // replaced by whatever id "1122" has in that table on the booked date.
        if(accountID > 0) {
            AccountView accountView = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            if(accountView != null)
                number = String.valueOf(accountView.getNumber());
        }

        try {
            // Any exception from the lookup is reported with the same not-found warning as a null
            // result, and the entry gets no account.
            AccountView accountview = BaseDataLoader.loadAccountByNumAndOrg(context, String.valueOf(number), acctOrgID, taskContext.getBookInfo().getAccountTableId(),voucherHeader.getBookedDate());
            if(accountview == null){
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning,String.format(ResManager.loadKDString("根据科目编码%1$s未获取到核算组织名称为%2$s对应科目。", "AccountSetHandle_9", "fi-ai-mservice", new Object[0]), String.valueOf(number), name));
                return;
            }
            accountID = accountview.getId();
            // Only detail accounts are accepted; when isIsleft is false the row gets a warning and
            // no account.
            if (!accountview.isIsleft()) {
                writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning, ResManager.loadKDString("获取科目为非明细科目，请检查凭证模板科目相关配置。 ", "AccountSetHandle_8", "fi-ai-mservice", new Object[0]));
                return;
            }
            // The entry counts as a cash entry when the account is a cash, bank or cash-equivalent
            // account.
            voucherEntryRow.setCashAcct(accountview.isIscash() || accountview.isIsbank() || accountview.isIscashequivalent());
        } catch (Exception e) {
            writeReportDetail(billContext, billResult, VoucherCheckItem.Account, VoucherErrLevel.Warning,String.format(ResManager.loadKDString("根据科目编码%1$s未获取到核算组织名称为%2$s对应科目。", "AccountSetHandle_9", "fi-ai-mservice", new Object[0]), String.valueOf(number), name));
            return;
        }

        AsstGetHandle asstHandle = tplEntryCompiler.getAsstGetHandle();
        // The booked date is set on the assist handle before it reads values, so its flex mapping
        // uses the voucher date.
        asstHandle.SetFlexMappingData(voucherHeader.getBookedDate());
        FlexEntireData flexEntireData = asstHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
        // Keeps only the assist dimensions that the account itself carries, in the account's field
        // order: for each account field the first flex item whose propId matches it, ignoring
        // case, is kept. For example, items for customer and project on an account that carries
        // only customer leave just the customer item.
        if(accountID != 0 && flexEntireData.getFlexDatas().size() > 0) {
            AccountView acct = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), accountID);
            List<FlexEntireData.FlexData> flexList = new ArrayList<>();
            for (String flexField : acct.getAsstactitemFlexFields()) {
                for (Iterator<FlexEntireData.FlexData> iter = flexEntireData.getFlexDatas().iterator(); iter.hasNext(); ) {
                    FlexEntireData.FlexData fd = iter.next();
                    if (fd.getPropId().equalsIgnoreCase(flexField)) {
                        flexList.add(fd);
                        break;
                    }
                }
            }
            flexEntireData.setFlexDatas(flexList);
            voucherEntryRow.setGrpFlexData(flexEntireData);
            for (FlexEntireData.FlexData flex : flexList) {
                // Each kept dimension is also copied into the row's flexData map, keyed by propId.
                voucherEntryRow.getFlexData().put(flex.getPropId(), flex.getValue());
            }
        }
        // Expire date and business number are read and set whenever the account passed the checks
        // above, whether or not any assist data was found.
        VchExpireDateGetHandle expireHandle = tplEntryCompiler.getExpireGetHandle();
        Date expireDate = expireHandle.GetVchFldValue(fldProperties, sourceRow,extRow);
        voucherEntryRow.setExpireDate(expireDate);

        BusinessNumGetHandle businessNumHandle = tplEntryCompiler.getBusinessNumGetHandle();
        voucherEntryRow.setBusinessNum(businessNumHandle.GetVchFldValue(fldProperties, sourceRow,extRow));

        // Every early return above skips this line, so a row that fails any check never receives
        // an account id from this handle.
        voucherEntryRow.setAccountId(accountID);
    }
}
