package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Undoing the final merge of GL vouchers.
 */
public final class MergeUtil {

    private static final Log log = LogFactory.getLog(MergeUtil.class);

    private static final int BATCH_SIZE = 1000;

    private MergeUtil() {
    }

    /**
     * Undoes the merge of GL vouchers that could not be saved: their entries, their DAP links to the
     * bills are removed, and the business vouchers built into them lose the link, so the bills can
     * be built again.
     *
     * @param glVoucherIds the GL vouchers, survivors of the merge and those merged into them
     */
    public static void rollbackMergeDataByGlVoucher(Set<Object> glVoucherIds) {
        if (glVoucherIds == null || glVoucherIds.isEmpty()) {
            return;
        }
        // Copied to a list so it can be cut into batches of BATCH_SIZE ids for the IN lists; 2500
        // ids run as 1000, 1000 and 500.
        List<Object> ids = new ArrayList<>(glVoucherIds);
        DBRoute route = DBRoute.of("gl");
        for (int i = 0; i < ids.size(); i += BATCH_SIZE) {
            List<Object> batch = ids.subList(i, Math.min(i + BATCH_SIZE, ids.size()));
            SqlBuilder entries = new SqlBuilder();
            entries.append("delete from t_gl_voucherentry where ").appendIn("fid", batch);
            DB.execute(route, entries);
            // Tracker entries are found through their tracker heads, so they must be deleted
            // before the heads; the other order would leave them behind.
            SqlBuilder trackerEntries = new SqlBuilder();
            trackerEntries.append("delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker where ")
                    .appendIn("fvoucherid", batch).append(")");
            DB.execute(route, trackerEntries);
            SqlBuilder trackers = new SqlBuilder();
            trackers.append("delete from t_ai_daptracker where ").appendIn("fvoucherid", batch);
            DB.execute(route, trackers);
            SqlBuilder bizVouchers = new SqlBuilder();
            // 0 marks a business voucher that is not in any GL voucher, so its bill can be built
            // again.
            bizVouchers.append("update t_ai_bizvoucher set fglvoucherid = ? where ", 0L).appendIn("fglvoucherid", batch);
            DB.execute(route, bizVouchers);
        }
        // Logged once, after all batches ran.
        log.info("--DAP--rollback merge data of GL vouchers: " + glVoucherIds);
    }
}
