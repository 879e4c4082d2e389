package kd.fi.ai;

/**
 * Property names of the business voucher entity (ai_bizvoucher).
 */
public final class BussinessVoucher {

    private BussinessVoucher() {
    }

    /**
     * The property that holds the id of a reference property, e.g. "org" gives "org_id".
     */
    public static String id_(String prop) {
        // No check is made on prop: a null prop gives "null_id" and an empty one gives "_id".
        return prop + "_id";
    }
}
