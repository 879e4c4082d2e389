package kd.fi.ai.accsys;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Helpers of the accounting dimensions of GL accounts.
 */
public final class AcctAsstUtil {

    private AcctAsstUtil() {
    }

    /**
     * The dimension types among the given ones that the account does not carry.
     *
     * @param accountId the GL account (bd_accountview)
     * @param asstIds dimension type ids (bd_asstacttype)
     */
    public static Set<Long> filterNotExistAsstTypeInAcct(Long accountId, Set<Long> asstIds) {
        Set<Long> notExist = new HashSet<>();
        // Null or empty input gives a new empty set, never null.
        if (asstIds == null || asstIds.isEmpty()) {
            return notExist;
        }
        Set<Long> accountAssts = new HashSet<>();
        // A null or 0 account carries no dimensions, so every given type is returned as not
        // existing.
        if (accountId != null && accountId != 0L) {
            // One row comes back per dimension entry of the account.
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem.id asstid",
                    new QFilter[] { new QFilter("id", "=", accountId) })) {
                accountAssts.add(row.getLong("asstid"));
            }
        }
        for (Long asstId : asstIds) {
            if (!accountAssts.contains(asstId)) {
                notExist.add(asstId);
            }
        }
        return notExist;
    }
}
