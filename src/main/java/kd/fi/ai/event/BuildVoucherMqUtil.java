package kd.fi.ai.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Hands saved external data (event) records on to voucher generation: the records are grouped by
 * their event class and each group goes to the voucher build service's entry for event sources,
 * as a real-time ("E") build of vouchers.
 */
public final class BuildVoucherMqUtil {

    private static final Log logger = LogFactory.getLog(BuildVoucherMqUtil.class);

    private static final String ENTITY_EVENT = "ai_event";

    /**
     * The voucher build service and its entry for event sources:
     * eventBuildVoucher(entityKey, billIds, paramJson, eventClassId).
     */
    private static final String SERVICE_CLASS = "kd.fi.ai.mservice.service.BuildVoucherServiceImpl";
    private static final String SERVICE_METHOD = "eventBuildVoucher";

    private static final String OPR_GENERATE_VOUCHER = "generateVoucher";
    private static final String BUILD_TYPE_ON_TIME = "E";

    /**
     * Static holder only; never instantiated.
     */
    private BuildVoucherMqUtil() {
    }

    /**
     * Builds the vouchers of these records. A failure is logged and does not undo the records'
     * save, which has already been committed; one class's failure does not stop the others.
     *
     * @param eventIds ids of ai_event records
     */
    public static void buildVoucherByMq(List<Long> eventIds) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        // Ids that no longer match an ai_event record are dropped here. When none match, the
        // service is never loaded.
        Map<Long, Set<Long>> idsByEventClass = groupByEventClass(eventIds);
        if (idsByEventClass.isEmpty()) {
            return;
        }
        Object service;
        Method entry;
        try {
            Class<?> serviceClass = Class.forName(SERVICE_CLASS);
            // The service is reached by class name. A missing class, constructor or method is
            // logged and ends the call without building anything, and nothing is thrown to the
            // caller.
            service = serviceClass.getDeclaredConstructor().newInstance();
            entry = serviceClass.getMethod(SERVICE_METHOD, String.class, Set.class, String.class, Long.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.error(String.format("The voucher build service %s.%s cannot be reached, vouchers of events %s are not generated.",
                    SERVICE_CLASS, SERVICE_METHOD, eventIds), e);
            return;
        }
        // Built once; every class group gets the same opr and buildType.
        String paramJson = buildParamJson();
        for (Map.Entry<Long, Set<Long>> group : idsByEventClass.entrySet()) {
            try {
                // One call per event class, with that class's ids in the order they were given.
                Object result = entry.invoke(service, ENTITY_EVENT, group.getValue(), paramJson, group.getKey());
                logger.info("build voucher of events {} (event class {}): {}", group.getValue(), group.getKey(), result);
            } catch (InvocationTargetException e) {
                // The service's own exception is logged, not its reflective wrapper. The loop then
                // goes on with the next class.
                logger.error(String.format("Voucher generation of events %s (event class %s) failed.",
                        group.getValue(), group.getKey()), e.getCause());
            } catch (IllegalAccessException e) {
                logger.error(String.format("The voucher build service %s.%s cannot be called.", SERVICE_CLASS, SERVICE_METHOD), e);
                // Access failure would repeat for every group, so the remaining groups are
                // skipped.
                return;
            }
        }
    }

    /**
     * Event class id to its records, in the order of the ids given.
     */
    private static Map<Long, Set<Long>> groupByEventClass(List<Long> eventIds) {
        Map<Long, Long> classById = new HashMap<>(eventIds.size());
        for (DynamicObject event : QueryServiceHelper.query(ENTITY_EVENT, "id,eventclass.id eventclassid",
                new QFilter[]{new QFilter("id", "in", eventIds)})) {
            classById.put(event.getLong("id"), event.getLong("eventclassid"));
        }
        Map<Long, Set<Long>> idsByEventClass = new LinkedHashMap<>(8);
        for (Long id : eventIds) {
            Long eventClassId = classById.get(id);
            if (eventClassId != null) {
                // Duplicate ids in the input collapse into one entry of the set.
                idsByEventClass.computeIfAbsent(eventClassId, k -> new LinkedHashSet<>()).add(id);
            }
        }
        return idsByEventClass;
    }

    private static String buildParamJson() {
        Map<String, Object> params = new HashMap<>(4);
        params.put("opr", OPR_GENERATE_VOUCHER);
        params.put("buildType", BUILD_TYPE_ON_TIME);
        return SerializationUtils.toJsonString(params);
    }
}
