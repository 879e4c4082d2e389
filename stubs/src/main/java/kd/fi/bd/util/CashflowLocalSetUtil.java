// Stand-in for another application's code: whether an org sets cash flow items in the local
// currency thread of its books; the stand-in's books have no such setting.
package kd.fi.bd.util;

import java.util.Date;

public class CashflowLocalSetUtil {
    public static boolean isLocalSetThread(long orgId, Date date) {
        return false;
    }
}
