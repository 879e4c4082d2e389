// Stand-in for the host platform: permissions, read from the user permission rows in the store
// (perm_userperm, one row per user and org, with the granted items as entries); nothing is
// granted that the data does not grant.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static void clearAllCache() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entryentity.entitytype", "=", entityNumber)
                .and("entryentity.permitem", "=", permItemId);
        return orgs(filter);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return orgs(new QFilter("user", "=", userId));
    }

    private static HasPermOrgResult orgs(QFilter filter) {
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", new QFilter[] { filter })) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }
}
