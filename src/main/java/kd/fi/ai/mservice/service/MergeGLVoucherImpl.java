package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.util.MergeUtil;

/**
 * Merges the general-ledger vouchers of a many-to-one merge template group: the merge code is the
 * number the group's templates share (one template per org) for the bill type. Only templates that
 * merge vouchers (union type other than Single) count, as in the voucher build. Their vouchers that
 * are still only saved are merged per template and book into one voucher for each org, period,
 * voucher type and booked date, by MergeGLVoucherServiceUtil as at the end of a batched build.
 * Vouchers with nothing to merge with are left as they are.
 */
public class MergeGLVoucherImpl {

    private static final Log log = LogFactory.getLog(MergeGLVoucherImpl.class);

    /**
     * load fetches only these properties, so any field toGLVoucher reads must be listed here.
     */
    private static final String VOUCHER_FIELDS = "id,billno,billstatus,org,book,booktype,period,vouchertype,"
            + "bookeddate,bizdate,sourcetype,sourcebill,sourcebilltype,sourcebillno,attachment,description,"
            + "debitlocamount,creditlocamount,localcur,creator,createtime,entries.id,entries.seq,entries.account,"
            + "entries.assgrp,entries.currency,entries.localrate,entries.entrydc,entries.debitori,entries.creditori,"
            + "entries.debitlocal,entries.creditlocal,entries.quantity,entries.price,entries.measureunit,"
            + "entries.maincfitem,entries.maincfassgrp,entries.maincfamount,entries.supplementcfitem,"
            + "entries.supcfamount,entries.edescription,entries.expiredate,entries.businessnum";

    /**
     * Merges the vouchers; returns null when all went well or there was nothing to merge,
     * otherwise the message of the failure.
     */
    public String mergeGLVouchers(String mergeCode, String billEntityKey) {
        List<Long> templateIds = new ArrayList<>();
        for (DynamicObject template : QueryServiceHelper.query("ai_vchtemplate", "id,fxml", new QFilter[] {
                new QFilter("number", "=", mergeCode), new QFilter("fsourcebill", "=", billEntityKey)})) {
            if (StringUtils.isBlank(template.getString("fxml"))) {
                continue;
            }
            VCHTemplate tp = DapCache.getTemplate(template.getLong("id"), template.getString("fxml"));
            // A template with no union type counts as not merging.
            if (tp.getUnionType() != null && tp.getUnionType() != GLVoucherUnionType.Single) {
                templateIds.add(template.getLong("id"));
            }
        }
        if (templateIds.isEmpty()) {
            return null;
        }
        Map<Long, Long> voucherTemplate = new HashMap<>(16);
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "voucherid,vchtemplateid",
                new QFilter[] {new QFilter("billtype", "=", billEntityKey), new QFilter("vchtemplateid", "in", templateIds)})) {
            // A tracker with voucherid 0 has no voucher. When two trackers name the same voucher,
            // the template of the last one read wins.
            if (tracker.getLong("voucherid") != 0L) {
                voucherTemplate.put(tracker.getLong("voucherid"), tracker.getLong("vchtemplateid"));
            }
        }
        if (voucherTemplate.isEmpty()) {
            return null;
        }
        // Ids whose voucher is gone or has moved past status A simply drop out here.
        DynamicObject[] saved = BusinessDataServiceHelper.load("gl_voucher", VOUCHER_FIELDS, new QFilter[] {
                new QFilter("id", "in", new ArrayList<>(voucherTemplate.keySet())), new QFilter("billstatus", "=", "A")});
        Map<String, List<GLVoucher>> groups = new HashMap<>(16);
        for (DynamicObject obj : saved) {
            GLVoucher voucher = toGLVoucher(obj, voucherTemplate.get(obj.getLong("id")));
            // The key follows the merge's own grouping: template, then book, then the voucher
            // group key. So a group here with two or more vouchers is exactly what the merge will
            // fold together.
            String groupId = voucher.getTemplateId() + "|" + voucher.getBookId() + "|" + voucher.getGroupKey();
            groups.computeIfAbsent(groupId, k -> new ArrayList<>()).add(voucher);
        }
        List<GLVoucher> toMerge = new ArrayList<>();
        for (List<GLVoucher> group : groups.values()) {
            // A voucher alone in its group is neither deleted nor passed on, and it keeps its id
            // and number.
            if (group.size() > 1) {
                toMerge.addAll(group);
            }
        }
        if (toMerge.isEmpty()) {
            return null;
        }
        log.info("--DAP--merge code " + mergeCode + ": merging " + toMerge.size() + " voucher(s) of " + billEntityKey);
        // The merge saves the merged vouchers itself, as it does with the vouchers a batched build
        // holds back, and moves the links of the others to them; so the vouchers leave storage
        // first.
        List<Object[]> params = new ArrayList<>(toMerge.size());
        for (GLVoucher voucher : toMerge) {
            params.add(new Object[] {voucher.getId()});
        }
        // The merge saves in a new transaction of its own, so rolling that back does not bring
        // these rows back; the catch below deals with the links instead. Both tables hold the
        // voucher id in fid.
        DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_voucherentry where fid = ?", params);
        DB.executeBatch(DBRoute.of("gl"), "delete from t_gl_voucher where fid = ?", params);
        try {
            // The empty sort string skips entry sorting. The empty tracker list saves no trackers.
            // The empty seq map numbers each survivor's rows from 1.
            return MergeGLVoucherServiceUtil.mergeGLVouchers(toMerge, billEntityKey, "", new ArrayList<>(),
                    new HashMap<>());
        } catch (RuntimeException e) {
            // A group that throws saved nothing: the links of its vouchers, now gone, are rolled
            // back as the merge does for a merged voucher it cannot save, so the bills build again.
            Set<Object> lost = new HashSet<>(toMerge.size());
            // Only the ids that no longer have a voucher row have their links rolled back. Ids
            // still present were saved as survivors by a group that finished before the throw.
            toMerge.forEach(v -> lost.add(v.getId()));
            lost.removeAll(QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[] {
                    new QFilter("id", "in", new ArrayList<>(lost))}, null, -1));
            MergeUtil.rollbackMergeDataByGlVoucher(lost);
            // The exception is rethrown after the rollback, so the caller sees the failure rather
            // than a null result.
            throw e;
        }
    }

    private static GLVoucher toGLVoucher(DynamicObject obj, Long templateId) {
        GLVoucher voucher = new GLVoucher();
        voucher.setId(obj.getLong("id"));
        voucher.setNumber(obj.getString("billno"));
        voucher.setBillStatus(obj.getString("billstatus"));
        voucher.setOrgId(obj.getLong("org_id"));
        voucher.setBookId(obj.getLong("book_id"));
        voucher.setBookTypeId(obj.getLong("booktype_id"));
        voucher.setPeriodId(obj.getLong("period_id"));
        voucher.setVchTypeId(obj.getLong("vouchertype_id"));
        voucher.setBookedDate(obj.getDate("bookeddate"));
        voucher.setBizDate(obj.getDate("bizdate"));
        voucher.setSourceType(obj.getString("sourcetype"));
        voucher.setSourceBillId(obj.getLong("sourcebill"));
        voucher.setSourceBill(obj.getString("sourcebilltype"));
        voucher.setSourceBillNo(obj.getString("sourcebillno"));
        voucher.setAttachment(obj.getInt("attachment"));
        voucher.setVdescription(obj.getString("description"));
        voucher.setDebitlocamount(obj.getBigDecimal("debitlocamount"));
        voucher.setCreditlocamount(obj.getBigDecimal("creditlocamount"));
        voucher.setLocalCurrencyId(obj.getLong("localcur_id"));
        voucher.setCreatorId(obj.getLong("creator_id"));
        voucher.setCreateTime(obj.getDate("createtime"));
        voucher.setTemplateId(templateId);
        // Every voucher is marked Merge whatever its template holds, because only merging
        // templates reach this point.
        voucher.setUnionType(GLVoucherUnionType.Merge);
        // The temporary guid is the voucher id, so it is unique for each loaded voucher.
        voucher.setTmpGuid(Long.toString(voucher.getId()));
        voucher.setGroupKey(new GLVoucherGroupKey(voucher.getOrgId(), voucher.getPeriodId(), voucher.getVchTypeId(),
                voucher.getBookedDate()));
        for (DynamicObject row : obj.getDynamicObjectCollection("entries")) {
            GLVoucherEntry entry = new GLVoucherEntry();
            // Each row carries its header's id. The merge resets it to the survivor's id before
            // saving.
            entry.setId(voucher.getId());
            entry.setEntryId(row.getLong("id"));
            entry.setSeq(row.getInt("seq"));
            entry.setAccountId(row.getLong("account_id"));
            entry.setAssgrpId(row.getLong("assgrp"));
            entry.setOriCurrencyId(row.getLong("currency_id"));
            entry.setLocalExchangeRate(row.getBigDecimal("localrate"));
            entry.setDcDirectory(row.getInt("entrydc"));
            entry.setDebitOri(row.getBigDecimal("debitori"));
            entry.setCreditOri(row.getBigDecimal("creditori"));
            entry.setLocalDebit(row.getBigDecimal("debitlocal"));
            entry.setLocalCredit(row.getBigDecimal("creditlocal"));
            entry.setQty(row.getBigDecimal("quantity"));
            entry.setPrice(row.getBigDecimal("price"));
            entry.setUnitId(row.getLong("measureunit"));
            entry.setMaincfitemID(row.getLong("maincfitem"));
            entry.setMaincfassgrp(row.getLong("maincfassgrp"));
            entry.setMaincfamount(row.getBigDecimal("maincfamount"));
            entry.setSupcfitemID(row.getLong("supplementcfitem"));
            entry.setSupcfamount(row.getBigDecimal("supcfamount"));
            entry.setDescription(row.getString("edescription"));
            entry.setExpireDate(row.getDate("expiredate"));
            entry.setBusinessNum(row.getString("businessnum"));
            voucher.getEntryRows().add(entry);
        }
        return voucher;
    }
}
