// Stand-in for another application's code: the general ledger's temporary vouchers (table
// t_gl_tempvoucher).
package kd.fi.bd.service.voucher;

import kd.bos.db.DBStore;

public class TempVoucherService {
    public static void deleteByIds(Long[] ids) {
        if (ids != null && ids.length > 0) {
            DBStore.execute("delete from t_gl_tempvoucher where fid = ANY(?)", new Object[] { ids });
        }
    }
}
