// Stand-in for the host platform: the hand-over of operations to voucher generation. The
// "generatevoucher" operation builds the vouchers of the objects it ran on (external data per event
// class), and an operation that has an "OnTimeGenerateVoucher" rule (t_meta_opbizruleset with the
// operation key in its entry) builds them on time, both through the voucher build service of the
// accounting application. The ledger's save and submit of a voucher refuse one that does not balance.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.ai.mservice.service.BuildVoucherServiceImpl;
import kd.fi.ai.service.BuildVoucherService;

final class VoucherOperationRules {

    private static final Logger LOG = Logger.getLogger(VoucherOperationRules.class.getName());

    private VoucherOperationRules() {
    }

    /**
     * The host's part of "generatevoucher": the option's variables are the build parameters. External
     * data (ai_event) is built per event class, through the build service's entry for event data. The
     * build's message tells why vouchers were not built: it comes back as the error of each object.
     */
    static void generateVoucher(String entity, String operation, DynamicObject[] data, OperateOption option, OperationResult result) {
        Map<String, Object> params = new HashMap<>(option.getVariables());
        String paramJson = SerializationUtils.toJsonString(params);
        if (!"ai_event".equals(entity)) {
            report(entity, operation, data, service().buildVoucher(entity, ids(data), paramJson), result);
            return;
        }
        Map<Long, List<DynamicObject>> byEventClass = new LinkedHashMap<>();
        for (DynamicObject o : data) {
            byEventClass.computeIfAbsent(o.getLong("eventclass_id"), k -> new ArrayList<>()).add(o);
        }
        for (Map.Entry<Long, List<DynamicObject>> group : byEventClass.entrySet()) {
            DynamicObject[] events = group.getValue().toArray(new DynamicObject[0]);
            report(entity, operation, events, service().eventBuildVoucher(entity, ids(events), paramJson, group.getKey()), result);
        }
    }

    private static void report(String entity, String operation, DynamicObject[] data, String message, OperationResult result) {
        LOG.info("generatevoucher on " + entity + " " + ids(data) + ": " + message);
        if (message != null) {
            result.setMessage(message);
            for (DynamicObject o : data) {
                result.getAllErrorInfo().add(new OperateInfo(o.getPkValue(), operation, message, ErrorLevel.Error));
            }
            result.setSuccess(false);
        }
    }

    /** The ledger's save and submit refuse a voucher whose local debit and credit totals differ. */
    static void checkBalance(String entity, String operation, String opType, List<DynamicObject> data, List<IOperateInfo> messages) {
        if (!"gl_voucher".equals(entity) || !("save".equals(opType) || "submit".equals(opType))) {
            return;
        }
        for (DynamicObject voucher : data) {
            BigDecimal debit = BigDecimal.ZERO;
            BigDecimal credit = BigDecimal.ZERO;
            for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
                debit = debit.add(entry.getBigDecimal("debitlocal"));
                credit = credit.add(entry.getBigDecimal("creditlocal"));
            }
            if (debit.compareTo(credit) != 0) {
                messages.add(new OperateInfo(voucher.getPkValue(), operation, "凭证借贷不平衡：借方合计 "
                        + debit.stripTrailingZeros().toPlainString() + "，贷方合计 " + credit.stripTrailingZeros().toPlainString() + "。", ErrorLevel.Error));
            }
        }
    }

    /** Builds the vouchers of the objects when the operation has an on-time voucher rule. */
    static void onTimeVoucher(String entity, String operation, DynamicObject[] data) {
        boolean ruled;
        try (DataSet rules = DB.queryDataSet(VoucherOperationRules.class.getName(), DBRoute.of("sys.meta"),
                "select a.fid from t_meta_opbizruleset a, t_meta_opbizrulesetentry t where a.fid = t.fid"
                        + " and a.fopbizrule = 'OnTimeGenerateVoucher' and a.fobjecttypeid = ? and t.foperationkey = ?",
                new Object[] { entity, operation })) {
            ruled = rules.hasNext();
        }
        if (ruled) {
            String message = service().onTimeBuildVoucher(entity, operation, ids(data));
            LOG.info("on-time vouchers of " + entity + " " + ids(data) + " after " + operation + ": " + message);
        }
    }

    private static BuildVoucherService service() {
        return new BuildVoucherServiceImpl();
    }

    private static Set<Long> ids(DynamicObject[] data) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject o : data) {
            ids.add(((Number) o.getPkValue()).longValue());
        }
        return ids;
    }
}
