package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Common lookups of voucher generation.
 */
public final class AiCommonFieldUtils {

    private AiCommonFieldUtils() {
    }

    /** The id of the root organization (the one without a parent), or null when there is none. */
    public static Long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("parent", "=", 0L) });
        return root == null ? null : root.getLong("id");
    }
}
