/*
 * Runs AiPermissionUpgradeService against user permissions saved for the ai_event entity and
 * checks the detail rows each one ends with. A user holding the VIEW item gains a second detail
 * with the same item and entity but the IEP app id, unless a disabled function permission exists
 * for that user, org and item. A user with another item is left alone, and a detail row with no
 * user permission behind it must not make the upgrade fail.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PermissionUpgradeServiceTest {
    /**
     * Permission item id the upgrade looks for.
     */
    private static final String VIEW = "47150e89000000ac";
    /**
     * App id the added detail rows carry.
     */
    private static final String IEP = "3815fd11000209ac";

    /**
     * Saves one user permission for org 100 with a single ai_event entry and returns its string
     * id.
     */
    private static String userPerm(long user, String permItem) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.set("user", user);
        perm.set("org", 100L);
        DynamicObject item = perm.getDynamicObjectCollection("entryentity").addNew();
        item.set("permitem", permItem);
        item.set("entitytype", "ai_event");
        item.set("bizapp", "ai");
        item.set("userfield", user);
        item.set("dim_type", "DIM_ORG");
        item.set("dim_id", 100L);
        SaveServiceHelper.save(new DynamicObject[] { perm });
        return (String) perm.getPkValue();
    }

    /**
     * Reads the detail rows of one user permission as item/entity/app strings.
     */
    private static Set<String> items(String userPermId) {
        Set<String> items = new HashSet<>();
        for (Row r : DB.queryDataSet("test", DBRoute.permission, "select fpermitemid, fentitytypeid, fbizappid from t_perm_userpermdetail where fid = ?",
                new Object[] { userPermId })) {
            items.add(r.getString("fpermitemid") + "/" + r.getString("fentitytypeid") + "/" + r.getString("fbizappid"));
        }
        return items;
    }

    @Test
    void newItemsGoOnlyToHoldersOfTheOldItemWhoseOrgIsNotDisabled() {
        long[] users = DB.genLongIds("t_sec_user", 3);
        String holder = userPerm(users[0], VIEW);
        // This user holds a different item, so no detail should be added.
        String other = userPerm(users[1], "4730fc9f000003ae");
        String disabled = userPerm(users[2], VIEW);
        // Disables the VIEW item for users[2] in org 100, which must keep that user from gaining
        // the new detail.
        DB.execute(DBRoute.permission, "insert into t_perm_disfunperm (fid, fuserid, forgid, fpermitemid, fentitytypeid, fbizappid) values ('D1', ?, 100, ?, 'ai_event', 'ai')",
                new Object[] { users[2], VIEW });

        UpgradeResult result = new AiPermissionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql");

        assertTrue(result.isSuccess());
        // The holder keeps the original detail and gains one with the same item and entity under
        // IEP.
        assertEquals(Set.of(VIEW + "/ai_event/ai", VIEW + "/ai_event/" + IEP), items(holder));
        assertEquals(Set.of("4730fc9f000003ae/ai_event/ai"), items(other));
        // The disabled user keeps only the original detail.
        assertEquals(Set.of(VIEW + "/ai_event/ai"), items(disabled));
    }

    @Test
    void aDetailWhoseUserPermissionIsGoneDoesNotStopTheUpgrade() {
        String holder = userPerm(DB.genLongIds("t_sec_user", 1)[0], VIEW);
        // Inserts a detail row with fid GONE, for which no user permission was saved.
        DB.execute(DBRoute.permission, "insert into t_perm_userpermdetail (fid, fentryid, fpermitemid, fentitytypeid, fbizappid) values ('GONE', 'GONE-1', ?, 'ai_event', 'ai')",
                new Object[] { VIEW });

        UpgradeResult result = new AiPermissionUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql");

        assertTrue(result.isSuccess());
        // The holder still gains its new detail despite the orphan row.
        assertEquals(Set.of(VIEW + "/ai_event/ai", VIEW + "/ai_event/" + IEP), items(holder));
    }
}
