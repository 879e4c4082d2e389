/*
 * Save-time checks for a business voucher. validate hands each data entity to the inherited
 * validateHandle, and this class overrides the baseValidate and entryValidate hooks. entryValidate
 * first checks common assist items against the book's account table. It then walks the entries
 * once, gathering debit and credit totals, cash-flow flags and sums, and account-kind flags into
 * one BizVoucherValidatorParam. After the loop it checks the voucher-level balance and the entry
 * count. The currencyIdForCheckOriAmount field carries the first entry's currency from one
 * setCheckOriAmountParam call to the next and is reset at the start of each entryValidate.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.BizVoucherValidatorParam;
import kd.fi.ai.BussinessVoucher;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.ai.util.GLUtil;

public class BizVoucherSaveValidator extends BaseBizVoucherValidator {

    /**
     * Currency id of the first entry seen while the original-amount check is on; 0 means none
     * recorded yet. It is instance state shared across vouchers, so entryValidate resets it before
     * walking a voucher's entries.
     */
    private Long currencyIdForCheckOriAmount = 0L;

    public BizVoucherSaveValidator() {
        this.init();
    }

    @Override
    public void validate() {
        // 单据校验
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateHandle(dataEntity);
        }

    }

    /**
     * 校验单据
     *
     * @param vo
     */
    @Override
    protected void baseValidate(DynamicObject vo) {
        // 校验非空
        String billno = vo.getString("billno");
        // StringUtils.isEmpty treats null and empty bill numbers alike; this error goes to the
        // shared error buffer, not through addMessage.
        if (StringUtils.isEmpty(billno)) {
            this.getErrorMsg().append(ResManager.loadKDString("凭证编码不能为空。",
                    "BizVoucherSaveValidator_0", "fi-ai-opplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void entryValidate(ExtendedDataEntity dataEntity) {
        DynamicObject vo = dataEntity.getDataEntity();
        DynamicObjectCollection entries = vo.getDynamicObjectCollection("entryentity");
        // With no entries every later check is skipped, so this is the only entry-level message
        // for such a voucher.
        if (entries.size() == 0) {
            addMessage(dataEntity, ResManager.loadKDString("凭证分录不允许为空。",
                    "BizVoucherSaveValidator_1", "fi-ai-opplugin", new Object[0]));
            return;
        }
        long orgId = vo.getLong(BussinessVoucher.id_("org"));
        long bookId = vo.getLong(BussinessVoucher.id_("book"));
        // 校验常用辅助项目
        checkComAssist(bookId, entries, dataEntity);
        // 校验分录参数
        BizVoucherValidatorParam bizVoucherParam = new BizVoucherValidatorParam();
        // Original-amount checking starts on for any source type other than "2". It can later be
        // switched off by a currency mismatch, and if it is still on, the org parameter decides.
        boolean checkOriAmount =  !"2".equals(dataEntity.getDataEntity().getString("sourcetype"));
        bizVoucherParam.setCheckOriAmount(checkOriAmount);
        this.currencyIdForCheckOriAmount = 0L;
        // 币别精度
        int amtprecision = vo.getDynamicObject("localcur").getInt("amtprecision");

        // 分录行数
        int counts = 0;
        // Per entry, in order: quantity and price, debit and credit totals with currency tracking,
        // cash-flow and line rules, then expiry date. counts includes entries that have no
        // account.
        for (DynamicObject entry : entries) {

            // 校验数量单价
            BizVoucherEntryQtyAndPriceValidator.appendEntryMsg(this.getEntryMsg(),
                    BizVoucherEntryQtyAndPriceValidator.validate(orgId, entry));

            // 获取校验参数
            this.setCheckOriAmountParam(bizVoucherParam, entry);
            this.setCheckCashFlowParam(bizVoucherParam, amtprecision, entry, dataEntity);
            this.checkExpireDate(entry, vo.getDate("bizdate"), dataEntity);
            counts++;
        }
        // 校验原币金额
        if (bizVoucherParam.isCheckOriAmount()) {
            // The org parameter checkoriamount (default false) is read only if every entry shared
            // one currency; for example, currencies 1, 1, 2 leave the check off whatever the
            // parameter says.
            checkOriAmount = GLUtil.getBooleanParam("checkoriamount", orgId, false);
            bizVoucherParam.setCheckOriAmount(checkOriAmount);
        }
        // 校验分录的金额借贷
        checkVoucherAmount(bizVoucherParam, dataEntity, orgId);
        // 校验借贷科目
        boolean includeBWAccount = bizVoucherParam.isIncludeBWAccount();
        // The two flags passed are complements, so checkAccountEntry reduces here to requiring at
        // least two entries when no off-balance account is present.
        checkAccountEntry(counts, !includeBWAccount, includeBWAccount, dataEntity);

        OperateOption option = getOption();
        option.containsVariable("noVerifyBal");
    }

    /**
     * 校验常用辅助项目，必录，平衡
     *
     * @param bookId
     * @param entries
     * @param dataEntity
     */
    private void checkComAssist(Long bookId, DynamicObjectCollection entries, ExtendedDataEntity dataEntity) {
        //查询账簿对应科目表
        String sql = "select faccounttableid from t_bd_accountbooks where fid =" + bookId;
        // 0 stands for no account table found, and the method then returns without checking
        // anything.
        Long attableId = 0L;
        try (DataSet queryDataSet = DB.queryDataSet("", DBRoute.of("fi"), sql)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            if (iterator.hasNext()) {
                attableId = iterator.next().getLong("faccounttableid");
            }
        }
        if (attableId == 0L) {
            return;
        }
        //获取科目表常用辅助项目
        List<CommonAssistItem> comAssist = AiCommonFieldUtils.getComAssist(attableId);
        if (comAssist.isEmpty()) {
            return;
        }
        //获取必录平衡的常用辅助项目父字段名
        Set<String> isrequire = new HashSet<>(2);
        Set<String> isbalance = new HashSet<>(2);
        String sourceName = "";
        for (CommonAssistItem cai : comAssist) {
            if (cai.isIsrequire()) {
                isrequire.add("comassist" + cai.getSeq() + "_id");
            }
            if (cai.isIsbalance()) {
                isbalance.add("comassist" + cai.getSeq() + "_id");
                // sourceName keeps the value source of the last balance item in list order; it is
                // the entity queried for the name in the imbalance message.
                sourceName = cai.getValuesource() != null ? cai.getValuesource().toString() : "";
            }
        }
        if (isrequire.isEmpty() && isbalance.isEmpty()) {
            return;
        }
        //分录，判断必录，收集平衡
        Map<Long, BigDecimal> balanceMoney = new HashMap<>(8);
        for (DynamicObject entry : entries) {
            int seq = entry.getInt("seq");
            for (String key : isrequire) {
                Object value = entry.get(key);
                // Null or empty-string values count as missing, and each missing required key on
                // each entry adds its own message.
                if (value == null || value.equals("")) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("公共维度未填写。","BizVoucherSaveValidator_22", "fi-ai-opplugin", new Object[0]),
                            seq));
                }
            }
            for (String key : isbalance) {
                Object value = entry.get(key);
                // Null balance values are skipped, and the value's string form is parsed as a long
                // id.
                if (value == null) continue;
                long comassistId = Long.parseLong(value.toString());
                // The net per id is local credit minus local debit, and all balance keys share one
                // map. For example, id 7 with credit 100 on one line and debit 100 on another nets
                // to 0 and passes.
                BigDecimal money = balanceMoney.computeIfAbsent(comassistId, v -> new BigDecimal(0))
                        .add(entry.getBigDecimal("creditlocal"))
                        .subtract(entry.getBigDecimal("debitlocal"));
                balanceMoney.put(comassistId, money);
            }
        }
        //判断平衡
        Set<Long> collect = balanceMoney.entrySet().stream().filter(f -> f.getValue().compareTo(new BigDecimal(0)) != 0).map(m -> m.getKey()).collect(Collectors.toSet());
        if (!collect.isEmpty()) {
            String name = "";
            // queryOne yields a single object even when several ids are unbalanced, so the message
            // names at most one of them.
            DynamicObject queryOne = QueryServiceHelper.queryOne(sourceName, "name", new QFilter("id", "in", collect).toArray());
            if (queryOne != null) {
                name = queryOne.getString("name");
            }
            addMessage(dataEntity, name + String.format(ResManager.loadKDString("属于平衡公共维度，但是存在借贷不平。","BizVoucherSaveValidator_23", "fi-ai-opplugin", new Object[0])));
        }
    }


    /**
     * 获取现金流校验参数
     *
     * @param bizParam    校验参数
     * @param amtprecision      金额精度
     * @param entry             凭证分录
     * @param dataEntity        单据
     */
    private void setCheckCashFlowParam(BizVoucherValidatorParam bizParam, int amtprecision, DynamicObject entry, ExtendedDataEntity dataEntity) {
        DynamicObject mainItem = entry.getDynamicObject("maincfitem");
        DynamicObject suppItem = entry.getDynamicObject("supcfitem");
        BigDecimal mainCFAmt = entry.getBigDecimal("maincfamount");
        BigDecimal suppCFAmt = entry.getBigDecimal("supfamount");
        DynamicObject acct = (DynamicObject) entry.get("account");
        int seq = entry.getInt("seq");
        // Without an account, the rest of this entry's checks and accumulation are skipped. Its
        // amounts were still added to the totals, because setCheckOriAmountParam runs before this
        // method.
        if (null == acct) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("科目未填写。", "BizVoucherSaveValidator_2", "fi-ai-opplugin", new Object[0]), seq));
            return;
        }

        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal quantity = entry.getBigDecimal("quantity");
        BigDecimal price = entry.getBigDecimal("price");

        String vdesc = entry.getString("edescription");
        String accountNumber = entry.getString("account.number");
        if (StringUtils.isEmpty(vdesc)) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：摘要未填写。", "BizVoucherSaveValidator_3", "fi-ai-opplugin", new Object[0]),
                    seq, accountNumber));
        }

        BigDecimal rate = entry.getBigDecimal("localrate");
        if (rate != null && rate.compareTo(BigDecimal.ZERO) < 0) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：汇率不能为负数。", "BizVoucherSaveValidator_4", "fi-ai-opplugin", new Object[0]), seq,
                    accountNumber));
        }

        // 本位币借贷金额都为0时，原币金额不能有值
        if (creditLoc.signum() == 0 && debitLoc.signum() == 0) {
            if (creditOri.signum() != 0 || debitOri.signum() != 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：不允许原币金额不为零、本位币金额为零。", "BizVoucherSaveValidator_5",
                                                                            "fi-ai-opplugin", new Object[0]),
                           seq, accountNumber));
            }
        }

        // 借贷方都有值
        if (creditOri.signum() != 0 || creditLoc.signum() != 0) {
            if (debitOri.signum() != 0 || debitLoc.signum() != 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：借贷方都有值。", "BizVoucherSaveValidator_6", "fi-ai-opplugin", new Object[0]),
                                                     seq, accountNumber));
            }
        }

        // 借贷原币有值，本位币等于0
        if (acct.getBoolean("isqty") && (creditOri.signum() != 0 || debitOri.signum() != 0) && creditLoc.signum() == 0 && debitLoc.signum() == 0) {
            addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：不允许原币有值本位币为零。", "BizVoucherSaveValidator_7", "fi-ai-opplugin", new Object[0]),
                                                 seq, accountNumber));
        }
        // 币别精度
        int priceprecision = entry.getDynamicObject("currency").getInt("priceprecision");
        // 单价数量金额比对
        if (price.multiply(quantity).doubleValue() > 0) {
            if (price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(debitOri) != 0
                && price.multiply(quantity).setScale(amtprecision, RoundingMode.HALF_UP).compareTo(creditOri) != 0
                    && creditOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0
                        && debitOri.divide(quantity, priceprecision, RoundingMode.HALF_UP).compareTo(price) != 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行，科目 %2$s：单价、数量与实际发生额不一致。", "BizVoucherSaveValidator_8",
                                                                             "fi-ai-opplugin", new Object[0]),
                                                     seq, accountNumber));
            }
        }

        // These flags are only ever set to true, so each one means that some entry up to this one
        // had the property.
        if (!bizParam.isMainCF() && mainItem != null) {
            bizParam.setMainCF(true);
        }
        if (!bizParam.isSuppCF() && suppItem != null) {
            bizParam.setSuppCF(true);
        }
        boolean isCash = GLUtil.isCashAcct(acct);
        boolean isPL = GLUtil.isPLAcct(acct);

        if (!bizParam.isHashCash() && isCash) {
            bizParam.setHashCash(true);
        }
        if (!bizParam.isHasPL() && isPL) {
            bizParam.setHasPL(true);
        }
        if (!bizParam.isNotC_NotPL() && !isPL && !isCash) {
            bizParam.setNotC_NotPL(true);
        }
        // Slots written here: [0] cash-account net (local debit minus credit); [1] net main
        // cash-flow amount; [2] the same, limited to items with isdealactivity; [3]
        // profit-and-loss net (local credit minus debit); [4] sum of supplementary cash-flow
        // amounts.
        BigDecimal[] cashAmt = bizParam.getCashAmt();
        if (isCash) {
            cashAmt[0] = cashAmt[0].add(debitLoc).subtract(creditLoc);
        }
        if (mainItem != null) {
            boolean in = true;
            // A direction of "o" subtracts and any other value adds, so an amount of 50 with "o"
            // lowers [1] by 50.
            if ("o".equals(mainItem.getString("direction"))) {
                in = false;
            }
            cashAmt[1] = in ? cashAmt[1].add(mainCFAmt) : cashAmt[1].subtract(mainCFAmt);

            boolean isDealactivity = mainItem.getBoolean("isdealactivity");
            if (isDealactivity) {
                cashAmt[2] = in ? cashAmt[2].add(mainCFAmt) : cashAmt[2].subtract(mainCFAmt);
            }

            // needDesign is set when a profit-and-loss account carries a main item without
            // isdealactivity, or a non-profit-and-loss account carries one with isdealactivity.
            if (!bizParam.isNeedDesign()) {
                if (isPL) {
                    if (!isDealactivity) {
                        bizParam.setNeedDesign(true);
                    }
                } else {
                    if (isDealactivity) {
                        bizParam.setNeedDesign(true);
                    }
                }
            }

            if (!bizParam.isPlMainCf() && isPL) {
                bizParam.setPlMainCf(true);
            }
        } else {
            // 无主现金流量项目
            if (!isCash && bizParam.isHashCash()) {
                if (!bizParam.isNeedDesign()) {
                    bizParam.setNeedDesign(true);
                }
            }
        }

        // 损益类科目本位币净额
        if (isPL) {
            cashAmt[3] = cashAmt[3].add(creditLoc).subtract(debitLoc);
        }

        if (suppItem != null) {
            cashAmt[4] = cashAmt[4].add(suppCFAmt);
        }

    }

    /**
     * 校验到期日
     *
     * @param entry
     * @param bizDate
     */
    private void checkExpireDate(DynamicObject entry, Date bizDate, ExtendedDataEntity dataEntity) {
        // 往来科目需校验到期日
        DynamicObject acct = (DynamicObject) entry.get("account");
        // Only accounts with accheck set are checked; a null account is skipped.
        if (acct != null && acct.getBoolean("accheck")) {
            Date expireDate = entry.getDate("expiredate");
            int entrySeq = entry.getInt("seq") + 1;
            if (null == expireDate) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行，往来科目的到期日未填写。", "BizVoucherSaveValidator_11", "fi-ai-opplugin", new Object[0]),
                        entrySeq));

            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(expireDate);
                // Moving the expiry to 23:59:59 of its day, in the default time zone, lets an
                // expiry on the business date itself pass even when bizDate carries a time of day.
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
                c.set(Calendar.SECOND, 59);
                if (c.getTime().before(bizDate)) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行，到期日不能在业务日期之前。", "BizVoucherSaveValidator_12", "fi-ai-opplugin", new Object[0]),
                            entrySeq));

                }
            }

        }

    }

    /**
     * 汇总借贷金额并判断是否需要校验原币金额
     *
     * @param bizParam 校验参数
     * @param entry   分录
     */
    private void setCheckOriAmountParam(BizVoucherValidatorParam bizParam, DynamicObject entry) {
        BigDecimal creditOri = entry.getBigDecimal("creditori");
        BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
        BigDecimal debitOri = entry.getBigDecimal("debitori");
        BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
        // The first entry's currency is kept for the whole voucher; an entry in another currency
        // turns the check off.
        BigDecimal[][] amounts = bizParam.getAmounts();
        // A line counts as debit when its local credit is zero, so a line that is zero on both
        // sides adds zeros to the debit totals. Row 0 holds debit and row 1 credit; column 0 is
        // original currency and column 1 is local.
        if (creditLoc.signum() == 0) {
            amounts[0][0] = amounts[0][0].add(debitOri);
            amounts[0][1] = amounts[0][1].add(debitLoc);
        } else {
            amounts[1][0] = amounts[1][0].add(creditOri);
            amounts[1][1] = amounts[1][1].add(creditLoc);
        }

        DynamicObject acct = (DynamicObject) entry.get("account");
        // One account flagged bw marks the whole voucher as containing an off-balance account.
        if (acct != null && acct.getBoolean("bw")) {
            bizParam.setIncludeBWAccount(true);
        }

        Long currencyID = entry.getLong("currency.id");
        // The first currency is recorded while the check is on. Any later different id turns the
        // check off, and once it is off the field is no longer compared.
        if (bizParam.isCheckOriAmount() && currencyIdForCheckOriAmount == 0) {
            currencyIdForCheckOriAmount = currencyID;
        } else if (bizParam.isCheckOriAmount() && !currencyIdForCheckOriAmount.equals(currencyID)) {
            bizParam.setCheckOriAmount(false);
        }
    }

    /**
     * 校验表内表外科目及分录数
     *
     * @param counts 分录行数
     */
    private void checkAccountEntry(int counts, boolean includeBNAccount, boolean includeBWAccount, ExtendedDataEntity dataEntity) {
        if (includeBNAccount && includeBWAccount) {
            addMessage(dataEntity, ResManager.loadKDString("同一凭证不允许同时包含表内科目与表外科目。", "BizVoucherSaveValidator_18", "fi-ai-opplugin", new Object[0]));
        }
        // A voucher with an off-balance account may have a single entry.
        if (!includeBWAccount && counts < 2) {
            addMessage(dataEntity, ResManager.loadKDString("凭证应该至少存在两条分录。", "BizVoucherSaveValidator_19", "fi-ai-opplugin", new Object[0]));

        }
    }

    /**
     * 校验借贷金额
     *
     */
    private void checkVoucherAmount(BizVoucherValidatorParam bizParam, ExtendedDataEntity dataEntity, Long orgId) {
        // Balance is enforced when the voucher has no off-balance account, or when the org
        // parameter checkbwaccount (default false) is on.
        boolean checkBwAccount = GLUtil.getBooleanParam("checkbwaccount", orgId, false);
        if (!bizParam.isIncludeBWAccount() || checkBwAccount) {
            if (bizParam.getAmounts()[0][1].compareTo(bizParam.getAmounts()[1][1]) != 0) {
                addMessage(dataEntity, String.format(
                        ResManager.loadKDString(" 本位币借贷不相等，借方金额%1$s，贷方金额%2$s。", "BizVoucherSaveValidator_24", "fi-ai-opplugin", new Object[0]),
                        bizParam.getAmounts()[0][1].toString(), bizParam.getAmounts()[1][1].toString()));
                // A local-currency imbalance returns early, so no original-currency message is
                // added for the same voucher.
                return;
            }
        }
        if (bizParam.isCheckOriAmount()) {
            if (!bizParam.isIncludeBWAccount() || checkBwAccount) {
                // This runs only if every entry shared one currency and the org parameter allowed
                // the check.
                if (bizParam.getAmounts()[0][0].compareTo(bizParam.getAmounts()[1][0]) != 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString(" 原币借贷不相等，借方金额%1$s，贷方金额%2$s。\n", "BizVoucherSaveValidator_25", "fi-ai-opplugin", new Object[0]),
                            bizParam.getAmounts()[0][0].toString(), bizParam.getAmounts()[1][0].toString()));
                }
            }
        }
    }
}
