package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleBookResult;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Id helpers of the voucher plug-ins: voucher ids, entry ids and seqs, and the link from business
 * vouchers to the general-ledger vouchers they went into.
 */
public final class VchPluginUtil {

    private VchPluginUtil() {
    }

    /**
     * Gives the vouchers that have no id (id 0) a new id from the table's sequence; vouchers
     * that have one keep it.
     */
    public static void setVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String tableName,
            ISingleTaskContext taskContext) {
        List<IVoucher<?>> withoutId = new ArrayList<>();
        for (IVoucher<?> voucher : vouchers) {
            // Only an id of exactly 0 counts as missing. All such vouchers are collected so that
            // one sequence call numbers them together.
            if (voucher.getId() == 0L) {
                withoutId.add(voucher);
            }
        }
        if (withoutId.isEmpty()) {
            return;
        }
        SequenceReader reader = new SequenceReader(new DBRoute(dbRouteKey));
        // Ids are handed out in list order: the first voucher without an id gets the first id
        // read.
        Long[] ids = reader.getSequences(new Long[withoutId.size()], tableName, withoutId.size());
        for (int i = 0; i < ids.length; i++) {
            withoutId.get(i).setId(ids[i]);
        }
    }

    /**
     * Links every entry row to its voucher's id and gives the rows that have no id a new one from
     * the entry table's sequence. A voucher none of whose rows had an id yet is numbered from 1;
     * rows of vouchers partly saved before keep their seq.
     */
    public static void setVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName,
            ISingleTaskContext taskContext) {
        List<IVoucherEntry> withoutId = new ArrayList<>();
        for (IVoucher<?> voucher : vouchers) {
            // Every row is stamped with its voucher's id, so this must run after setVoucherId.
            // Otherwise the rows take whatever id the voucher holds then.
            List<IVoucherEntry> rows = new ArrayList<>(voucher.getEntryRows());
            boolean allNew = true;
            for (IVoucherEntry row : rows) {
                row.setId(voucher.getId());
                // Both null and 0 mean a row not yet saved.
                if (row.getEntryId() == null || row.getEntryId() == 0L) {
                    withoutId.add(row);
                } else {
                    allNew = false;
                }
            }
            // Seqs follow entry-row order. Three new rows get 1, 2 and 3. In a voucher with any
            // saved row, the new rows keep the seq they already carry.
            if (allNew) {
                int seq = 1;
                for (IVoucherEntry row : rows) {
                    row.setSeq(seq++);
                }
            }
        }
        if (withoutId.isEmpty()) {
            return;
        }
        SequenceReader reader = new SequenceReader(new DBRoute(dbRouteKey));
        Long[] entryIds = reader.getSequences(new Long[withoutId.size()], entryTableName, withoutId.size());
        for (int i = 0; i < entryIds.length; i++) {
            withoutId.get(i).setEntryId(entryIds[i]);
        }
    }

    /**
     * Marks each business voucher of the book (new and reused) as turned into a general-ledger
     * voucher and gives it that voucher's id, following business guid to general-ledger guid to
     * the guid of the voucher it was merged into. Business vouchers without a general-ledger
     * voucher are left as they are.
     */
    public static void setAllGLVoucherId(SingleTaskResult taskResult) {
        SingleBookResult bookResult = taskResult.getBookResult();
        // The general-ledger vouchers are re-keyed by temporary guid, because the group maps below
        // hold guids. If two vouchers share a guid, the last one read wins.
        Map<String, GLVoucher> glVouchers = new HashMap<>(bookResult.getGlVouchers().size());
        for (GLVoucher glVoucher : bookResult.getGlVouchers().values()) {
            glVouchers.put(glVoucher.getTmpGuid(), glVoucher);
        }
        for (BizVoucher bizVoucher : bookResult.getNewBizVouchers().values()) {
            linkGLVoucher(bookResult, glVouchers, bizVoucher);
        }
        for (BizVoucher bizVoucher : bookResult.getHistBizVouchers().values()) {
            linkGLVoucher(bookResult, glVouchers, bizVoucher);
        }
    }

    private static void linkGLVoucher(SingleBookResult bookResult, Map<String, GLVoucher> glVouchers,
            BizVoucher bizVoucher) {
        String glGuid = bookResult.getBizGroupToGlMap().get(bizVoucher.getTmpGuid());
        if (glGuid == null) {
            return;
        }
        // One hop only. Business guid A maps to general-ledger guid G1. If G1 was merged into G2,
        // the voucher of G2 is used; otherwise G1's own voucher is used.
        String mergedGuid = bookResult.getGlGroupToGlMap().getOrDefault(glGuid, glGuid);
        GLVoucher glVoucher = glVouchers.get(mergedGuid);
        if (glVoucher == null) {
            return;
        }
        bizVoucher.setBuildGlVoucher(true);
        // The id is copied as it is now, so the general-ledger vouchers must have their ids before
        // this runs.
        bizVoucher.setGlVoucherId(glVoucher.getId());
    }
}
