/*
 * Tests external-data events of the new model (MODEL, entity fah_e_exdemo) and of the old event
 * classes SALES and SHIPMENTS against example data loaded once. The tests cover saving, the
 * pre-check of voucher generation, revalidation and event blocks. Tests build events with event
 * and run operations through OperationServiceHelper. They read results back with messages, status,
 * modelRow and errorMessages, and use logOf to see whether saved records were handed to voucher
 * building.
 */
package kd.fi.ai.datamapping.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.Main;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.event.AiEventUtil;

/**
 * External data (events) of the example model exdemo (new model) and the event classes ECSALE /
 * ECSHIP (old model): save, the pre-check of voucher generation, re-validation of failed
 * records, and the event blocks that records release.
 */
class AiEventJobsTest {
    /**
     * Ids from the example data: the new data model, the two old event classes and the org every
     * built event is set to.
     */
    private static final long MODEL = 9001L;
    private static final long SALES = 5101L;
    private static final long SHIPMENTS = 5102L;
    private static final long ORG = 5001L;

    /**
     * Loads two JSON and two SQL files once and sets current user id 7 for all operations.
     */
    @BeforeAll
    static void loadExampleData() throws Exception {
        Main.load("example/data/datamodel.json");
        Main.load("example/data/exdemo-design.sql");
        Main.load("example/data/event-data.json");
        Main.load("example/data/event-data.sql");
        RequestContext.get().setCurrUserId(7);
    }

    /**
     * Returns an unsaved event whose data_tag carries the JSON payload, with paging "2" and
     * versionnum "1". The caller either stores it directly or passes it to the save operation.
     */
    private static DynamicObject event(long eventClass, String number, String dataTag) {
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
        event.set("number", number);
        event.set("eventclass", eventClass);
        event.set("org", ORG);
        event.set("paging", "2");
        event.set("versionnum", "1");
        event.set("data_tag", dataTag);
        return event;
    }

    /**
     * Keeps one message per pk, so a later info for the same record overwrites an earlier one. The
     * tests here expect at most one message per record.
     */
    private static Map<Object, String> messages(OperationResult result) {
        Map<Object, String> messages = new HashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.put(info.getPkValue(), info.getMessage());
        }
        return messages;
    }

    private static String status(Object eventId) {
        return QueryServiceHelper.queryOne("ai_event", "status", new QFilter[] { new QFilter("id", "=", eventId) }).getString("status");
    }

    /**
     * Looks up the model row by the event's id, since these tests expect the two to share an id.
     */
    private static DynamicObject modelRow(Object id) {
        return QueryServiceHelper.queryOne("fah_e_exdemo", "billstatus,amount", new QFilter[] { new QFilter("id", "=", id) });
    }

    /**
     * Reads stored validation messages straight from t_fah_ext_errmsg on the "ai" route, filtered
     * by data id and status.
     */
    private static List<String> errorMessages(Object dataId, String status) {
        List<String> messages = new ArrayList<>();
        DB.queryDataSet("test", DBRoute.of("ai"), "select fmsg from t_fah_ext_errmsg where fdataid = ? and fstatus = ?",
                new Object[] { dataId, status }).forEach(r -> messages.add(r.getString("fmsg")));
        return messages;
    }

    /** Collects what a class logs while the operation runs. */
    private static List<String> logOf(Class<?> type, Runnable run) {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Stores the raw message text of each record, without substituting any parameters.
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Records logged under this class's logger name reach the handler. The handler is removed
        // in finally so that later tests collect nothing.
        Logger logger = Logger.getLogger(type.getName());
        logger.addHandler(handler);
        try {
            run.run();
        } finally {
            logger.removeHandler(handler);
        }
        return lines;
    }

    @Test
    void savingRecordsOfAPublishedModelKeepsTheValidOnesAndStoresTheFailedOneApart() throws Exception {
        DynamicObject first = event(MODEL, "T-5601", "{\"amount\": 150.25, \"memo\": \"first\", \"lines\": [{\"qty\": 3, \"price\": 50}]}");
        DynamicObject second = event(MODEL, "T-5602", "{\"amount\": 80, \"lines\": [{\"qty\": 1, \"price\": 80}]}");
        DynamicObject invalid = event(MODEL, "T-5603", "{\"memo\": \"no amount\", \"savedefault\": true, \"lines\": [{\"qty\": 2, \"price\": 7.5}]}");
        // A one-element array lets the lambda hand the result out, because a captured local must
        // be effectively final.
        OperationResult[] result = new OperationResult[1];

        // Class.forName throws if the class is absent, which is why the test declares throws
        // Exception.
        List<String> handOver = logOf(Class.forName("kd.bos.servicehelper.operation.VoucherOperationRules"), () -> result[0] =
                OperationServiceHelper.executeOperate("save", "ai_event", new Object[] { first, second, invalid }));

        // The record missing amount fails, while the other two succeed in their given order.
        assertEquals(List.of(first.getPkValue(), second.getPkValue()), result[0].getSuccessPkIds());
        assertEquals(Map.of(invalid.getPkValue(), "【Amount】(amount)校验不通过，字段“amount”为空"), messages(result[0]));
        // The first record's model row gets billstatus "C" and its amount of 150.25. The invalid
        // one gets billstatus "F" and event status "3", and its message is stored under status
        // "1".
        assertEquals("C", modelRow(first.getPkValue()).getString("billstatus"));
        assertEquals(0, new BigDecimal("150.25").compareTo(modelRow(first.getPkValue()).getBigDecimal("amount")));
        assertEquals("1", status(second.getPkValue()));
        assertEquals("F", modelRow(invalid.getPkValue()).getString("billstatus"));
        assertEquals("3", status(invalid.getPkValue()));
        assertEquals(List.of("【Amount】(amount)校验不通过，字段“amount”为空"), errorMessages(invalid.getPkValue(), "1"));
        // "savedata" on the model's entity hands the saved records to the voucher build service.
        assertTrue(handOver.stream().anyMatch(line -> line.startsWith(
                "on-time vouchers of fah_e_exdemo [" + first.getPkValue() + ", " + second.getPkValue() + "] after savedata")), handOver.toString());
    }

    @Test
    void savingOldModelEventsTurnsCodesToIdsWritesTheIndexAndReleasesBlocks() throws Exception {
        // A SHIPMENTS event is saved directly, and a block for class SALES on billno SO-5611
        // points to it. The block should go once a SALES event with that billno is saved.
        DynamicObject waiting = event(SHIPMENTS, "SH-5611", "{\"srcbillno\": \"SO-5611\"}");
        SaveServiceHelper.save(new DynamicObject[] { waiting });
        DynamicObject block = BusinessDataServiceHelper.newDynamicObject("ai_eventblock");
        block.set("eventclass", SALES);
        block.set("eventid", waiting.getPkValue());
        block.set("fieldname", "billno");
        block.set("fieldvalue", "SO-5611");
        block.set("textfield", "1");
        SaveServiceHelper.save(new DynamicObject[] { block });
        // The customer is given as code ORG-5001, which the save turns into id 5001 in the stored
        // data tag. The code NOBODY is refused.
        DynamicObject order = event(SALES, "SO-5611", "{\"billno\": \"SO-5611\", \"customer\": \"ORG-5001\", \"amount\": 10, \"items\": [{\"qty\": 1}]}");
        DynamicObject invalid = event(SALES, "SO-5612", "{\"billno\": \"SO-5612\", \"customer\": \"NOBODY\", \"amount\": 5}");
        OperationResult[] result = new OperationResult[1];

        List<String> handOver = logOf(Class.forName("kd.fi.ai.event.BuildVoucherMqUtil"), () -> result[0] =
                OperationServiceHelper.executeOperate("save", "ai_event", new Object[] { order, invalid }));

        assertEquals(List.of(order.getPkValue()), result[0].getSuccessPkIds());
        assertEquals(Map.of(invalid.getPkValue(), "字段customer和字段Customer编码为NOBODY的基础资料编码不合法"), messages(result[0]));
        String dataTag = QueryServiceHelper.queryOne("ai_event", "data_tag", new QFilter[] { new QFilter("id", "=", order.getPkValue()) }).getString("data_tag");
        assertTrue(dataTag.contains("\"customer\":" + ORG), dataTag);
        // The save also writes an index row for the order's billno.
        assertEquals("SO-5611", QueryServiceHelper.queryOne("ai_event_index", "fieldvalue", new QFilter[] {
                new QFilter("eventid", "=", order.getPkValue()), new QFilter("fieldname", "=", "billno") }).getString("fieldvalue"));
        assertFalse(QueryServiceHelper.exists("ai_eventblock", new QFilter[] { new QFilter("id", "=", block.getPkValue()) }));
        // The class has an on-time voucher rule, so the saved event goes to the voucher build service.
        assertTrue(handOver.stream().anyMatch(line -> line.contains("events [" + order.getPkValue() + "] (event class " + SALES + ")")), handOver.toString());
    }

    @Test
    void anEventWithAVoucherIsRefusedBesideAClassWithNoSavedEvents() {
        String order = "{\"billno\": \"SO-5621\", \"customer\": \"ORG-5001\", \"amount\": 10, \"items\": [{\"qty\": 1}]}";
        DynamicObject first = event(SALES, "SO-5621", order);
        // The first save of this payload succeeds, which is the precondition for the second save.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "ai_event", new Object[] { first });
        assertEquals(List.of(first.getPkValue()), saved.getSuccessPkIds());

        DynamicObject again = event(SALES, "SO-5621", order);
        DynamicObject shipment = event(SHIPMENTS, "SH-5622", "{\"srcbillno\": \"SO-5621\"}");
        OperationResult result = OperationServiceHelper.executeOperate("save", "ai_event", new Object[] { again, shipment });

        // The repeat of the same order is refused, while the shipment in the same call is saved.
        assertEquals(List.of(shipment.getPkValue()), result.getSuccessPkIds());
        assertEquals(Map.of(again.getPkValue(), "外部数据已生成凭证"), messages(result));
    }

    /**
     * Finds the ledger voucher whose source is this event and returns its local debit total.
     */
    private static BigDecimal voucherAmount(long eventId) {
        return QueryServiceHelper.queryOne("gl_voucher", "debitlocamount", new QFilter[] { new QFilter("sourcebilltype", "=", "ai_event"),
                new QFilter("sourcebill", "=", eventId) }).getBigDecimal("debitlocamount");
    }

    @Test
    void generatingVouchersBuildsReadyRecordsAndRefusesTheOthers() {
        // The ids mix new-model records (50 3x) and old-model events (50 2x). The success list
        // keeps their input order.
        OperationResult result = OperationServiceHelper.executeOperate("generatevoucher", "ai_event",
                new Object[] { 5033L, 5034L, 5035L, 5032L, 5036L, 5022L, 5025L, 5021L });

        // 5033 (new model) and 5021 (old model) pass the pre-check and get the vouchers of their class's template.
        assertEquals(List.of(5033L, 5021L), result.getSuccessPkIds());
        // The built vouchers total 9 for 5033 and 10 for 5021.
        assertEquals(0, new BigDecimal("9").compareTo(voucherAmount(5033L)));
        assertEquals(0, new BigDecimal("10").compareTo(voucherAmount(5021L)));
        assertEquals(Map.of(
                5034L, "分录数据导入未完成的外部数据不能生成凭证。",
                5035L, "已废弃的外部数据不能生成凭证。",
                5032L, "校验失败的外部数据不能生成凭证。",
                5036L, "外部数据编码：EV-5036存在前置外部数据模型未产生外部数据，请检查。",
                5022L, "外部数据编码：SH-1存在前置外部数据未产生，请检查。",
                5025L, "外部数据编码：SH-2存在前置外部数据未产生，请检查。"), messages(result));
        // The shipment whose order has not arrived is now blocked until it does.
        assertEquals("SO-9", QueryServiceHelper.queryOne("ai_eventblock", "fieldvalue", new QFilter[] { new QFilter("eventid", "=", 5025L) }).getString("fieldvalue"));
    }

    @Test
    void revalidatingFailedRecordsAcceptsTheFixedOneOnly() {
        // Only 5031 has failed status and now valid data. 5032 still fails, 5033 is not in failed
        // status, and 5021 belongs to the old model.
        OperationResult result = OperationServiceHelper.executeOperate("recalibration", "ai_event", new Object[] { 5031L, 5032L, 5033L, 5021L });

        assertEquals(List.of(5031L), result.getSuccessPkIds());
        assertEquals(Map.of(
                5032L, "编码为”EV-5032“的外部数据校验失败：\n【Amount】(amount)校验不通过，字段“amount”为空",
                5033L, "EV-5033：只有校验失败状态的外部数据，才允许重新校验。",
                5021L, "“SO-1”为旧模型的外部数据，不支持重新校验功能。"), messages(result));
        // After a passing revalidation, 5031 has status "1", model row "C" with amount 42, and no
        // stored error messages left under status "1".
        assertEquals("1", status(5031L));
        assertEquals("C", modelRow(5031L).getString("billstatus"));
        assertEquals(0, new BigDecimal("42").compareTo(modelRow(5031L).getBigDecimal("amount")));
        assertEquals(List.of(), errorMessages(5031L, "1"));
        // The failing record keeps status "3" and model row "F", and its error message is still
        // stored.
        assertEquals("3", status(5032L));
        assertEquals("F", modelRow(5032L).getString("billstatus"));
        assertEquals(List.of("【Amount】(amount)校验不通过，字段“amount”为空"), errorMessages(5032L, "1"));
    }

    @Test
    void recordsReleaseTheBlocksWaitingForTheirValues() {
        // Indexes billno SO-1 for old event 5021, so the block lookup finds the block waiting on
        // that value.
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("ai_event_index");
        index.set("eventclassid", SALES);
        index.set("eventid", 5021L);
        index.set("fieldname", "billno");
        index.set("fieldvalue", "SO-1");
        SaveServiceHelper.save(new DynamicObject[] { index });

        // Expects the pair 5201 to 5022 for old event 5021, and the pair 5202 to 5036 for
        // new-model record 5033. Record 5031 gives an empty map.
        assertEquals(Map.of(5201L, 5022L), AiEventUtil.getEventBlockEventInfo(List.of(5021L)));
        assertEquals(Map.of(5202L, 5036L), AiEventUtil.getEventBlockEventInfoV2(Map.of("fah_e_exdemo", List.of(5033L))));
        assertEquals(Map.of(), AiEventUtil.getEventBlockEventInfoV2(Map.of("fah_e_exdemo", List.of(5031L))));
    }
}
