package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.ComAssistData;
import kd.fi.ai.ComAssistResultDataCol;
import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * 业务凭证合并为总账凭证的规则：按合并方式确定总账凭证的分组，按凭证模板的分录合并选项确定分录的分组，
 * 并合并凭证头和分录行的金额。
 */
public class UnionGLVoucherHelper {

    /**
     * 当前账簿
     */
    private final AcctBookInfo bookInfo;

    /**
     * 凭证模板的分录合并选项
     */
    private final VchTplEntryMergeOption mergeOption;

    public UnionGLVoucherHelper(AcctBookInfo bookInfo, VchTplEntryMergeOption mergeOption) {
        this.bookInfo = bookInfo;
        this.mergeOption = mergeOption == null ? new VchTplEntryMergeOption() : mergeOption;
    }

    /**
     * Key of the general-ledger voucher a business voucher goes into. Single: every business voucher
     * gets a voucher of its own. Merge: vouchers of the same organization, book, period, voucher
     * type, booked date, template and source bill type, with the same merge key of the bill, and
     * either both or neither submitted on save, share one voucher.
     */
    private GLVoucherGroupKey CreateGroupKey(BizVoucher bizVoucher, GLVoucherUnionType unionType, Object unionKey) {
        // The business voucher's own guid is in the key, so no two business vouchers ever share a
        // Single group.
        if (unionType == null || unionType == GLVoucherUnionType.Single) {
            return new GLVoucherGroupKey(GLVoucherUnionType.Single.getValue(), bizVoucher.getBookId(),
                    bizVoucher.getSourceBill(), bizVoucher.getSourceBillId(), bizVoucher.getTmpGuid());
        }
        // The booked date is cut to the day, so times of day differ without splitting groups. The
        // submit flag is part of the key, so submitted and unsubmitted vouchers never share one.
        return new GLVoucherGroupKey(unionType.getValue(), bizVoucher.getOrgId(), bizVoucher.getBookId(),
                bizVoucher.getPeriodId(), bizVoucher.getVchTypeId(), dayOf(bizVoucher.getBookedDate()),
                bizVoucher.getTemplateId(), bizVoucher.getSourceBill(), unionKey, bizVoucher.getIssubmit());
    }

    /**
     * Puts a business voucher into the general-ledger vouchers of a task: into the voucher of its
     * group when there is one (headers and rows merged), otherwise into a new voucher of its own
     * group. rowIndex holds the rows of each voucher by entry key, keyed by the voucher's
     * temporary guid, and is kept up to date. Returns the voucher the business voucher went into.
     */
    public GLVoucher UnionToGLVoucher(Map<GLVoucherGroupKey, GLVoucher> glVouchers,
            Map<String, Map<GLVoucherEntryGroupKey, GLVoucherEntry>> rowIndex, BizVoucher bizVoucher,
            GLVoucherUnionType unionType, Object unionKey) {
        GLVoucherGroupKey groupKey = CreateGroupKey(bizVoucher, unionType, unionKey);
        // The header is built even when the group already has a voucher, so its attachments,
        // submit flag, description and date can be merged in. Its fresh guid is then dropped.
        GLVoucher header = CreateGLVoucher(bizVoucher, unionType, groupKey);
        GLVoucher glVoucher = glVouchers.get(groupKey);
        if (glVoucher == null) {
            glVoucher = header;
            glVouchers.put(groupKey, glVoucher);
        } else {
            MergeHead(glVoucher, header);
        }
        // The index is keyed by the GL voucher's guid, not by its group key.
        Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows = rowIndex.get(glVoucher.getTmpGuid());
        if (groupRows == null) {
            // A voucher met for the first time, e.g. one built by an earlier step, gets its rows
            // indexed (and merged) before rows are added to it.
            groupRows = new HashMap<>(glVoucher.getEntryRows().size());
            // Rows are copied before the list is cleared, because kept rows are re-added to that
            // same list while iterating. Rows merged into an earlier row with the same key drop
            // out.
            List<GLVoucherEntry> rows = new ArrayList<>(glVoucher.getEntryRows());
            glVoucher.getEntryRows().clear();
            for (GLVoucherEntry row : rows) {
                GLVoucherEntryGroupKey key = CreateEntryGroupKey(glVoucher, row);
                GLVoucherEntry oldRow = groupRows.get(key);
                if (oldRow == null) {
                    groupRows.put(key, row);
                    glVoucher.getEntryRows().add(row);
                } else {
                    MergeVchEntryRow(glVoucher, oldRow, row);
                }
            }
            rowIndex.put(glVoucher.getTmpGuid(), groupRows);
        }
        // Rows are appended only after the index exists, so they merge with the voucher's existing
        // rows.
        AppendEntryRows(glVoucher, groupRows, bizVoucher);
        return glVoucher;
    }

    /**
     * The header of a new general-ledger voucher made from one business voucher, without rows.
     */
    private GLVoucher CreateGLVoucher(BizVoucher bizVoucher, GLVoucherUnionType unionType, GLVoucherGroupKey groupKey) {
        GLVoucher glVoucher = new GLVoucher();
        // This guid identifies the voucher in rowIndex and in the business-to-GL map.
        glVoucher.setTmpGuid(UUID.randomUUID().toString());
        glVoucher.setUnionType(unionType == null ? GLVoucherUnionType.Single : unionType);
        glVoucher.setGroupKey(groupKey);
        glVoucher.setOrgId(bizVoucher.getOrgId());
        glVoucher.setBookId(bizVoucher.getBookId());
        // A null or 0 book type on the business voucher falls back to the book's.
        glVoucher.setBookTypeId(bizVoucher.getBookTypeId() != null && bizVoucher.getBookTypeId() != 0L
                ? bizVoucher.getBookTypeId() : bookInfo.getBookTypeId());
        glVoucher.setPeriodId(bizVoucher.getPeriodId());
        glVoucher.setVchTypeId(bizVoucher.getVchTypeId());
        glVoucher.setBookedDate(bizVoucher.getBookedDate());
        glVoucher.setBizDate(bizVoucher.getBizDate());
        glVoucher.setSourceType(bizVoucher.getSourceType());
        glVoucher.setSourceBill(bizVoucher.getSourceBill());
        glVoucher.setSourceBillId(bizVoucher.getSourceBillId());
        glVoucher.setSourceBillNo(bizVoucher.getSourceBillNo());
        // Blank or non-numeric template ids become 0.
        glVoucher.setTemplateId(toLong(bizVoucher.getTemplateId()));
        glVoucher.setAttachment(bizVoucher.getAttachment());
        glVoucher.setVdescription(bizVoucher.getVdescription());
        // Local currency 0 falls back to the book currency.
        glVoucher.setLocalCurrencyId(bizVoucher.getLocalCurrencyId() != 0L ? bizVoucher.getLocalCurrencyId()
                : bookInfo.getCyId());
        glVoucher.setCreatorId(bizVoucher.getCreatorId());
        glVoucher.setCreateTime(bizVoucher.getCreateTime());
        glVoucher.setIssubmit(bizVoucher.getIssubmit());
        return glVoucher;
    }

    /**
     * Adds the entry rows of a business voucher to a general-ledger voucher: rows with a key already
     * in the voucher are merged into that row, the others are appended. groupRows indexes the
     * voucher's rows by key and is kept up to date; the voucher totals are added up again.
     */
    private void AppendEntryRows(GLVoucher glVoucher, Map<GLVoucherEntryGroupKey, GLVoucherEntry> groupRows,
            BizVoucher bizVoucher) {
        for (BizVoucherEntry bizRow : bizVoucher.getEntryRows()) {
            GLVoucherEntry row = CreateGLVoucherEntry(bizRow);
            GLVoucherEntryGroupKey key = CreateEntryGroupKey(glVoucher, row);
            GLVoucherEntry oldRow = groupRows.get(key);
            if (oldRow == null) {
                groupRows.put(key, row);
                glVoucher.getEntryRows().add(row);
            } else {
                MergeVchEntryRow(glVoucher, oldRow, row);
            }
        }
        // Totals are summed again over all rows rather than added per row, because a merged row
        // may have changed sides.
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (GLVoucherEntry row : glVoucher.getEntryRows()) {
            debit = debit.add(row.getLocalDebit());
            credit = credit.add(row.getLocalCredit());
        }
        glVoucher.setDebitlocamount(debit);
        glVoucher.setCreditlocamount(credit);
    }

    /**
     * Takes the header of another voucher into the old one: attachments add up, the voucher is
     * submitted on save when either is, and the old voucher keeps its description and business
     * date unless it has none. Amounts are merged by the callers.
     */
    public void MergeHead(IVoucher<?> oldVoucher, IVoucher<?> newVoucher) {
        // Anything but two GL vouchers is left unchanged.
        if (!(oldVoucher instanceof GLVoucher) || !(newVoucher instanceof GLVoucher)) {
            return;
        }
        GLVoucher oldVch = (GLVoucher) oldVoucher;
        GLVoucher newVch = (GLVoucher) newVoucher;
        oldVch.setAttachment(oldVch.getAttachment() + newVch.getAttachment());
        oldVch.setIssubmit(oldVch.getIssubmit() || newVch.getIssubmit());
        if (StringUtils.isBlank(oldVch.getVdescription())) {
            oldVch.setVdescription(newVch.getVdescription());
        }
        if (oldVch.getBizDate() == null) {
            oldVch.setBizDate(newVch.getBizDate());
        }
    }

    /**
     * Folds newRow into oldRow. Amounts, quantities and cash-flow amounts add up by direction, so
     * when debit and credit rows are merged the row ends on the side of the balance. The old row
     * keeps its explanation.
     */
    public void MergeVchEntryRow(IVoucher<?> voucher, GLVoucherEntry oldRow, GLVoucherEntry newRow) {
        int oldDc = oldRow.getDcDirectory();
        int newDc = newRow.getDcDirectory();
        // Worked example: old debit 100 (dc 1) and new credit 30 (dc -1) give local +70, a debit
        // row of 70. Old debit 30 and new credit 100 give -70, a credit row of 70.
        BigDecimal local = signed(oldRow.getLocalAmount(), oldDc).add(signed(newRow.getLocalAmount(), newDc));
        BigDecimal ori = signed(oldRow.getOriAmount(), oldDc).add(signed(newRow.getOriAmount(), newDc));
        // Quantity nets by direction like the amounts and ends signed to the new side.
        BigDecimal qty = signed(oldRow.getQty(), oldDc).add(signed(newRow.getQty(), newDc));
        // The side follows the local balance; a zero balance keeps the old side.
        int dc = local.signum() == 0 ? oldDc : local.signum();
        oldRow.setDcDirectory(dc);
        oldRow.setLocalAmount(signed(local, dc));
        oldRow.setOriAmount(signed(ori, dc));
        oldRow.setQty(signed(qty, dc));
        // With zero net quantity the old price is kept. Otherwise price = |original amount /
        // quantity| to 10 places, e.g. 70 / 7 = 10.
        if (oldRow.getQty().signum() != 0) {
            oldRow.setPrice(oldRow.getOriAmount().divide(oldRow.getQty(), 10, RoundingMode.HALF_UP).abs());
        }
        // Report debit and credit add on their own sides. Cash-flow amounts add as they are,
        // without the row direction.
        oldRow.setReportDebit(nvl(oldRow.getReportDebit()).add(nvl(newRow.getReportDebit())));
        oldRow.setReportCredit(nvl(oldRow.getReportCredit()).add(nvl(newRow.getReportCredit())));
        oldRow.setMaincfamount(nvl(oldRow.getMaincfamount()).add(nvl(newRow.getMaincfamount())));
        oldRow.setSupcfamount(nvl(oldRow.getSupcfamount()).add(nvl(newRow.getSupcfamount())));
        if (StringUtils.isBlank(oldRow.getDescription())) {
            oldRow.setDescription(newRow.getDescription());
        }
    }

    /**
     * Key of the entry rows of a voucher that are merged into one: same account and assist
     * dimensions, currency and rate, cash-flow items and their dimensions, expiry date, business
     * number, unit, profit flag and common assist values, and (unless the template's merge option
     * loosens it) the same direction and explanation. Rows not set to merge get a key of their own.
     */
    public GLVoucherEntryGroupKey CreateEntryGroupKey(GLVoucher voucher, GLVoucherEntry row) {
        GLVoucherEntryGroupKey key = new GLVoucherEntryGroupKey();
        // The guid is written back to the row, so rebuilding the index later gives the same key.
        // Such rows never match another row.
        if (!row.isNeedMerge()) {
            if (row.getTmpGuid() == null) {
                row.setTmpGuid(UUID.randomUUID().toString());
            }
            return key.add("nomerge").add(row.getTmpGuid());
        }
        // A null id keys as 0, so null and 0 match. stripTrailingZeros makes rates 6.5 and 6.50
        // match.
        key.add(row.getAccountId()).add(zeroIfNull(row.getAssgrpId())).add(row.getOriCurrencyId())
                .add(row.getLocalExchangeRate() == null ? null : row.getLocalExchangeRate().stripTrailingZeros())
                .add(zeroIfNull(row.getMaincfitemID())).add(zeroIfNull(row.getSupcfitemID()))
                .add(zeroIfNull(row.getMaincfassgrp())).add(dayOf(row.getExpireDate())).add(row.getBusinessNum())
                .add(row.getUnitId()).add(row.getProfit()).add(comAssistKey(row.getComAssist()));
        // A null placeholder keeps key positions fixed. With debit/credit merging on,
        // opposite-side rows share a key and net against each other.
        key.add(mergeOption.isMergeDebitCredit() ? null : row.getDcDirectory());
        key.add(mergeOption.isMergeDiffExplanation() ? null : row.getDescription());
        return key;
    }

    /**
     * A general-ledger entry row with the values of a business-voucher entry row; ids and sequence
     * are given when the voucher is saved.
     */
    private GLVoucherEntry CreateGLVoucherEntry(BizVoucherEntry bizRow) {
        GLVoucherEntry row = new GLVoucherEntry();
        row.setAccountId(bizRow.getAccountId());
        row.setAssgrpId(bizRow.getAssgrpId());
        row.setGrpFlexData(bizRow.getGrpFlexData());
        row.setCashAcct(bizRow.isCashAcct());
        row.setExpireDate(bizRow.getExpireDate());
        row.setBusinessNum(bizRow.getBusinessNum());
        row.setMaincfitemID(bizRow.getMaincfitemID());
        row.setMaincfassgrp(bizRow.getMaincfassgrp());
        row.setMainGrpFlexData(bizRow.getMainGrpFlexData());
        row.setMaincfamount(bizRow.getMaincfamount());
        row.setSupcfitemID(bizRow.getSupcfitemID());
        row.setSupcfamount(bizRow.getSupcfamount());
        row.setOriCurrencyId(bizRow.getOriCurrencyId());
        row.setAutoCalRate(bizRow.isAutoCalRate());
        row.setLocalExchangeRate(bizRow.getLocalExchangeRate());
        row.setReportExchangeRate(bizRow.getReportExchangeRate());
        row.setAutoCalOriAmount(bizRow.isAutoCalOriAmount());
        row.setOriAmount(bizRow.getOriAmount());
        row.setAutoCalLocalAmount(bizRow.isAutoCalLocalAmount());
        row.setLocalAmount(bizRow.getLocalAmount());
        row.setDcDirectory(bizRow.getDcDirectory());
        row.setQty(bizRow.getQty());
        row.setPrice(bizRow.getPrice());
        row.setUnitId(bizRow.getUnitId());
        row.setReportDebit(bizRow.getReportDebit());
        row.setReportCredit(bizRow.getReportCredit());
        row.setMainOrgCurrencyId(bizRow.getMainOrgCurrencyId());
        row.setProfit(bizRow.getProfit());
        row.setUniqueKey(bizRow.getUniqueKey());
        row.setTplEntryId(bizRow.getTplEntryId());
        row.setTplEntrySeq(bizRow.getTplEntrySeq());
        row.setAutomatic(bizRow.isAutomatic());
        row.setBookId(bizRow.getBookId());
        row.setPeriodId(bizRow.getPeriodId());
        row.setComAssist(bizRow.getComAssist());
        row.setSourceBillEntryID(bizRow.getSourceBillEntryID());
        row.setNeedMerge(bizRow.isNeedMerge());
        row.setTmpGuid(bizRow.getTmpGuid());
        row.setAutoBal(bizRow.isAutoBal());
        row.setAcctItemsContext(bizRow.getAcctItemsContext());
        row.setDescription(bizRow.getDescription());
        // Flex data is copied into the row's own map.
        row.getFlexData().putAll(bizRow.getFlexData());
        return row;
    }

    /**
     * The common assist values of a row in sequence order, so that equal values give equal keys.
     */
    private static List<Object> comAssistKey(ComAssistResultDataCol comAssist) {
        List<Object> values = new ArrayList<>(2);
        if (comAssist == null) {
            return values;
        }
        // The sort works on a copy, so the row's common assist list keeps its order. A null list
        // keys the same as an empty one.
        List<ComAssistData> result = new ArrayList<>(comAssist.getResult());
        result.sort((a, b) -> Integer.compare(a.getSeq(), b.getSeq()));
        for (ComAssistData data : result) {
            values.add(data.getSeq() + ":" + data.getValue());
        }
        return values;
    }

    private static BigDecimal signed(BigDecimal amount, int dc) {
        BigDecimal value = nvl(amount);
        // Null counts as zero. Any negative direction negates.
        return dc < 0 ? value.negate() : value;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static Long zeroIfNull(Long value) {
        return value == null ? Long.valueOf(0L) : value;
    }

    /**
     * The day of a date (its time of day cut off), so that vouchers of one day share a key.
     */
    private static Long dayOf(Date date) {
        if (date == null) {
            return null;
        }
        // The cut uses the JVM's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Long toLong(String id) {
        if (StringUtils.isBlank(id)) {
            return 0L;
        }
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
