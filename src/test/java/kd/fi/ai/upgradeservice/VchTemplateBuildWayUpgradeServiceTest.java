/*
 * Seeds two OnTimeGenerateVoucher rule sets for one bill (audit and submit), one audit voucher
 * template and audit operation metadata in the sys.meta route, runs the upgrade once, and then
 * checks the rows it left. The test expects one event with one subscription for audit, nothing for
 * submit, and no rule set left for the bill.
 */
package kd.fi.ai.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class VchTemplateBuildWayUpgradeServiceTest {

    @Test
    void onTimeRulesBecomeEventsWithSubscriptionsAndAreDeleted() {
        DBRoute meta = DBRoute.of("sys.meta");
        long[] ids = DB.genLongIds("t_meta_opbizruleset", 3);
        String bill = "ex_bill_" + ids[0];
        DB.execute(meta, "insert into t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) values (?, ?, 'OnTimeGenerateVoucher')", new Object[] { ids[0], bill });
        DB.execute(meta, "insert into t_meta_opbizrulesetentry (fid, foperationkey) values (?, 'audit')", new Object[] { ids[0] });
        DB.execute(meta, "insert into t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) values (?, ?, 'OnTimeGenerateVoucher')", new Object[] { ids[1], bill });
        DB.execute(meta, "insert into t_meta_opbizrulesetentry (fid, foperationkey) values (?, 'submit')", new Object[] { ids[1] });
        // The template covers the same bill and the audit operation, is enabled, and was created
        // by user 7; the event's fcreater must later carry that 7.
        DB.execute(meta, "insert into t_ai_vchtemplate (fid, fsourcebill, foper, fenable, fbuildvchgen, fcreatorid, fmodifytime) values (?, ?, 'audit', '1', '1', 7, CURRENT_TIMESTAMP)",
                new Object[] { ids[2], bill });
        // The fdata JSON holds the operation's zh_CN name, which the event's foperation is
        // expected to copy.
        DB.execute(meta, "insert into t_meta_entity (fnumber, fkey, ftype, fdata) values (?, 'audit', 13, '{\"name\":{\"zh_CN\":\"审核\"}}')", new Object[] { bill });

        // Only the success flag is checked here; the queries below check what the upgrade did.
        assertTrue(new VchTemplateBuildWayUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "ai", "ai.sql").isSuccess());

        DataSet events = DB.queryDataSet("test", meta, "select e.fid, e.foperation, e.fcreater, s.fevent, s.fnumber from t_evt_event e "
                + "join t_evt_subscription s on s.feventnumber = e.fnumber where e.fnumber = ?", new Object[] { bill + ".audit" });
        Row event = events.next();
        assertEquals("审核", event.getString("foperation"));
        assertEquals(7L, event.getLong("fcreater"));
        // The subscription points back to the event through fevent, and its number has the form
        // voucher.<bill>.<operation>.executeOperation.
        assertEquals(event.getLong("fid"), event.getLong("fevent"));
        assertEquals("voucher." + bill + ".audit.executeOperation", event.getString("fnumber"));
        assertFalse(events.hasNext());
        assertFalse(DB.queryDataSet("test", meta, "select 1 from t_evt_event where fnumber = ?", new Object[] { bill + ".submit" }).hasNext());
        // The submit rule set is deleted as well, even though it produced no event.
        assertFalse(DB.queryDataSet("test", meta, "select 1 from t_meta_opbizruleset where fobjecttypeid = ?", new Object[] { bill }).hasNext());
    }
}
