package kd.fi.ai.accsys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Helpers of the accounting systems: which book types the current user may build vouchers in.
 */
public final class AccSysUtil {

    private AccSysUtil() {
    }

    /**
     * The book types of the enabled books of the given accounting orgs that the current user has
     * data permission for: the book types of the books of the orgs the user is permitted. Null when
     * the user is permitted every org, meaning no restriction.
     */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        long userId = currentUserId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId);
        // Null means no restriction, which differs from an empty list: that means no permitted
        // book types.
        if (permOrgs.hasAllOrgPerm()) {
            return null;
        }
        List<Long> permitted = new ArrayList<>();
        // Orgs the user may not access are dropped, and the order of orgIds is kept.
        for (Long orgId : orgIds) {
            if (permOrgs.getHasPermOrgs().contains(orgId)) {
                permitted.add(orgId);
            }
        }
        // Several books can share a book type, so the set keeps each type once, in the order first
        // found.
        Set<Long> bookTypes = new LinkedHashSet<>();
        // When none of the given orgs is permitted, no query runs and the result is an empty list,
        // not null.
        if (!permitted.isEmpty()) {
            QFilter[] filters = new QFilter[] { new QFilter("org", "in", permitted), new QFilter("enable", "=", "1") };
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype.id bookstypeid", filters)) {
                bookTypes.add(book.getLong("bookstypeid"));
            }
        }
        return new ArrayList<>(bookTypes);
    }

    private static long currentUserId() {
        String userId = RequestContext.get().getUserId();
        // A missing or empty user id in the request context is treated as user 0.
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }
}
