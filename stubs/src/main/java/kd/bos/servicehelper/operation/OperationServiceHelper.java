// Stand-in for the host platform: runs an operation on entity objects as the host does: the
// plug-ins and validators registered on the operation in the entity metadata, then the host's
// own part of the operation (save, delete, submit, audit) in one transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static OperationResult executeOperate(String operation, String entity, Object[] pksOrObjects) {
        return executeOperate(operation, entity, pksOrObjects, OperateOption.create());
    }

    /** Runs an operation; the outermost one of a thread is a request, and its thread cache ends with it. */
    public static OperationResult executeOperate(String operation, String entity, Object[] pksOrObjects, OperateOption option) {
        DEPTH.get()[0]++;
        try {
            return run(operation, entity, pksOrObjects, option);
        } finally {
            if (--DEPTH.get()[0] == 0) {
                kd.bos.cache.ThreadCache.clear();
            }
        }
    }

    private static OperationResult run(String operation, String entity, Object[] pksOrObjects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> meta = type.getOperations().stream().filter(m -> operation.equals(m.get("key"))).findFirst().orElse(Map.of());
        String opType = meta.get("type") == null ? operation : (String) meta.get("type");
        OperationResult result = new OperationResult();
        List<DynamicObject> objects = new ArrayList<>();
        if (pksOrObjects.length > 0 && pksOrObjects[0] instanceof DynamicObject) {
            for (Object o : pksOrObjects) {
                objects.add((DynamicObject) o);
            }
        } else {
            objects.addAll(List.of(ORM.create().load(type, pksOrObjects)));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : names(meta.get("plugins"))) {
            AbstractOperationServicePlugIn plugin = newInstance(name);
            plugin.setOption(option);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        for (String name : names(meta.get("validators"))) {
            addValidators.addValidator(newInstance(name));
        }
        plugins.forEach(p -> p.onAddValidators(addValidators));

        BeforeOperationArgs before = new BeforeOperationArgs(operation, objects.toArray(new DynamicObject[0]));
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if ("save".equals(opType)) {
            objects.forEach(ORM.create()::assignIds);
        }
        List<IOperateInfo> messages = result.getValidateResult().getAllErrorInfo();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[objects.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(objects.get(i), i);
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(entity, operation, extended, option, messages);
            validator.validate();
        }
        VoucherOperationRules.checkBalance(entity, operation, opType, objects, messages);
        Set<Object> failed = new HashSet<>();
        for (IOperateInfo info : messages) {
            if (!(info instanceof OperateInfo) || ((OperateInfo) info).getLevel() != ErrorLevel.Warning) {
                failed.add(info.getPkValue());
            }
        }
        objects.removeIf(o -> failed.contains(o.getPkValue()));
        result.setSuccess(failed.isEmpty());
        if (objects.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = objects.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.required()) {
            try {
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operation, data)));
                hostOperation(type, opType, meta, data);
                if ("generatevoucher".equals(opType)) {
                    VoucherOperationRules.generateVoucher(entity, operation, data, option, result);
                }
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operation, data)));
            } catch (RuntimeException e) {
                tx.markRollback();
                plugins.forEach(p -> p.rollbackOperation(new RollbackOperationArgs(operation, data)));
                result.getAllErrorInfo().add(new OperateInfo(null, operation, e.getMessage(), ErrorLevel.Error));
                result.setSuccess(false);
                return result;
            }
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operation, data)));
        VoucherOperationRules.onTimeVoucher(entity, operation, data);
        for (DynamicObject o : data) {
            if (result.getAllErrorInfo().stream().noneMatch(info -> o.getPkValue().equals(info.getPkValue()))) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        }
        return result;
    }

    /** The host's own part of an operation: plain changes in the store. */
    private static void hostOperation(MainEntityType type, String opType, Map<String, Object> meta, DynamicObject[] data) {
        switch (opType) {
            case "save":
                ORM.create().save(data);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject o : data) {
                    ids.add(o.getPkValue());
                }
                ORM.create().delete(type, ids.toArray());
                break;
            case "submit":
            case "audit":
            case "unaudit":
                Map<?, ?> parameter = meta.get("parameter") instanceof Map ? (Map<?, ?>) meta.get("parameter") : Map.of();
                String statusProp = parameter.get("statusProp") == null ? "billstatus" : (String) parameter.get("statusProp");
                String value = parameter.get("value") != null ? (String) parameter.get("value")
                        : "submit".equals(opType) ? "B" : "audit".equals(opType) ? "C" : "A";
                if (type.getProperty(statusProp) != null) {
                    for (DynamicObject o : data) {
                        o.set(statusProp, value);
                    }
                    ORM.create().save(data);
                }
                break;
            default:
                break;
        }
    }

    private static List<String> names(Object list) {
        List<String> names = new ArrayList<>();
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                names.add(String.valueOf(o));
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
