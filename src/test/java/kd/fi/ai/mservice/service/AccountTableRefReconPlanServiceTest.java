/*
 * Enables and then disables an account-table versioning through AccountTableRefReconPlanService
 * and checks what it does to the assist types of reconciliation schemes loaded from example data.
 * Enabling trims each scheme entry's multi-select assist types to those the new account carries
 * and saves one bd_asstacttype_update record per changed entry with the types it held before.
 * Disabling puts each recorded entry back to those types and deletes the records. The assistTypes
 * and records helpers read that state back for the asserts.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Reconciliation schemes through an account-table versioning, on example/data/recon.json. */
class AccountTableRefReconPlanServiceTest {
    /**
     * Organisation id passed to every check, enable and disable call.
     */
    private static final long ORG = 8201L;

    @BeforeAll
    static void loadExampleData() throws Exception {
        // Loads the schemes, accounts and assist types the tests use before any of them runs.
        Main.load("example/data/recon.json");
        RequestContext.get().setCurrUserId(8202);
    }

    /**
     * Returns the assist type ids of one scheme entry in stored order, so asserts against List.of
     * also check order; an unknown entry id gives an empty list.
     */
    private static List<Long> assistTypes(long schemeId, long entryId) {
        List<Long> ids = new ArrayList<>();
        // Loads the scheme fresh each time, so the result reflects what the service saved rather
        // than an object held by the test.
        for (DynamicObject entry : BusinessDataServiceHelper.loadSingle(schemeId, "ai_reconciliation_scheme").getDynamicObjectCollection("assistentry")) {
            if (entry.getLong("id") == entryId) {
                entry.getDynamicObjectCollection("mulassist").forEach(a -> ids.add(a.getLong("fbasedataid_id")));
            }
        }
        return ids;
    }

    /**
     * Finds the change records kept for one scheme, which enable adds and disable removes.
     */
    private static DynamicObject[] records(long schemeId) {
        return BusinessDataServiceHelper.load("bd_asstacttype_update", "id", new QFilter[] { new QFilter("dataid", "=", schemeId) });
    }

    @Test
    void enableDropsAssistTypesTheNewAccountLacksAndDisablePutsThemBack() {
        AccountTableRef ref = new AccountTableRef();
        ref.setOldAccountTableId(8401L);
        ref.setNewAccountTableId(8402L);
        // The map is taken from the ref and filled in place, so the service reads these old-to-new
        // account pairs through the same ref.
        Map<Long, Long> accounts = ref.getAccountRef().getOldAndNewAccountRef();
        accounts.put(8501L, 8502L);
        accounts.put(8503L, 8504L);
        IAccountTableRefService service = new AccountTableRefReconPlanService();

        // Both checks are only asserted non-null; their content is not inspected.
        assertNotNull(service.enableCheck(ORG, new Date(), ref));
        service.enable(ORG, new Date(), ref);

        // The new receivables account carries only the customer type; payables keeps its supplier.
        assertEquals(List.of(8301L), assistTypes(8601L, 8611L));
        assertEquals(List.of(8302L), assistTypes(8601L, 8612L));
        DynamicObject[] records = records(8601L);
        assertEquals(1, records.length);
        assertEquals(8611L, records[0].getLong("dataentryid"));
        // The record keeps all three types entry 8611 held before enable, which is what disable
        // restores.
        assertEquals(3, records[0].getDynamicObjectCollection("befassttype").size());
        // The tag names the new account and the dropped types: 8611 held 8301, 8302 and 8303 and
        // now keeps only 8301, so 8302 and 8303 are listed as reduced.
        assertEquals("科目ID:8502 维度减少:8302,8303", records[0].getString("remark_tag"));
        assertEquals(8202L, records[0].getLong("creater.id"));

        // The versioning puts the scheme back on the old table's accounts before it disables.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(8601L, "ai_reconciliation_scheme");
        scheme.set("accounttable", 8401L);
        for (DynamicObject entry : scheme.getDynamicObjectCollection("assistentry")) {
            // Maps each entry back to its old account: 8502 goes to 8501, and the other entry, on
            // 8504 after enable, goes to 8503.
            entry.set("tab1_account", entry.getLong("tab1_account.id") == 8502L ? 8501L : 8503L);
        }
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        assertNotNull(service.disableCheck(ORG, new Date(), ref));
        service.disable(ORG, new Date(), ref);

        // The three types come back from the record in their stored order and the record is
        // deleted.
        assertEquals(List.of(8301L, 8302L, 8303L), assistTypes(8601L, 8611L));
        assertEquals(0, records(8601L).length);
        // The scheme of the data that was already on the old table is restored from its record too.
        assertEquals(List.of(8301L, 8302L, 8303L), assistTypes(8602L, 8621L));
        // Disable removes the records of every restored scheme, not only the one whose accounts
        // the test moved back.
        assertEquals(0, records(8602L).length);
    }

    @Test
    void disableRestoresEveryChangedEntryOfAScheme() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("ai_reconciliation_scheme");
        scheme.set("id", 8603L);
        scheme.set("number", "R-SCH3");
        scheme.set("org", ORG);
        scheme.set("createorg", ORG);
        scheme.set("accounttable", 8401L);
        // One change record is built per entry, mirroring what enable would have saved.
        List<DynamicObject> records = new ArrayList<>();
        for (long entryId : new long[] { 8631L, 8632L }) {
            DynamicObject entry = scheme.getDynamicObjectCollection("assistentry").addNew();
            entry.set("id", entryId);
            entry.set("tab1_account", 8501L);
            // Each entry holds only 8301 now, while its record says it held 8301 and 8302 before.
            entry.getDynamicObjectCollection("mulassist").addNew().set("fbasedataid_id", 8301L);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype_update");
            record.set("metadata", "ai_reconciliation_scheme");
            record.set("dataid", 8603L);
            record.set("entryname", "assistentry");
            record.set("dataentryid", entryId);
            record.set("fieldname", "mulassist");
            record.set("org", ORG);
            for (long asstType : new long[] { 8301L, 8302L }) {
                record.getDynamicObjectCollection("befassttype").addNew().set("fbasedataid_id", asstType);
            }
            records.add(record);
        }
        // The scheme is saved first and the two records after it, both before disable runs.
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        AccountTableRef ref = new AccountTableRef();
        ref.setOldAccountTableId(8401L);
        ref.setNewAccountTableId(8402L);
        ref.getAccountRef().getOldAndNewAccountRef().put(8501L, 8502L);

        // Disable is called with no disableCheck and no enable in this test; it works only from
        // the saved records.
        new AccountTableRefReconPlanService().disable(ORG, new Date(), ref);

        // Both entries share account 8501, yet each is restored from its own record, so neither
        // record is lost to the other.
        assertEquals(List.of(8301L, 8302L), assistTypes(8603L, 8631L));
        assertEquals(List.of(8301L, 8302L), assistTypes(8603L, 8632L));
        assertEquals(0, records(8603L).length);
    }
}
