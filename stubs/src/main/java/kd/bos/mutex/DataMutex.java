// Stand-in for the host platform: data locks (one process, in memory). A lock is held on an object
// of an entity within a group by the current user until released; requiring a lock held by
// someone else fails.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Object entity, Object group, Object dataObjId) {
        return entity + "/" + group + "/" + dataObjId;
    }

    /** Requires each lock ({dataObjId, groupId, entityKey, operationKey, isStrict}); result per data object id. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        String user = String.valueOf(RequestContext.get().getCurrUserId());
        synchronized (LOCKS) {
            for (Map<String, Object> r : requests) {
                String id = String.valueOf(r.get("dataObjId"));
                String key = key(r.get("entityKey"), r.get("groupId"), id);
                Map<String, String> held = LOCKS.get(key);
                boolean ok = held == null || user.equals(held.get("userid"));
                if (ok) {
                    Map<String, String> info = new HashMap<>();
                    info.put("userid", user);
                    info.put("lockedTime", String.valueOf(System.currentTimeMillis()));
                    info.put("operationKey", String.valueOf(r.get("operationKey")));
                    LOCKS.put(key, info);
                }
                result.put(id, ok);
            }
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> r : requests) {
            String id = String.valueOf(r.get("dataObjId"));
            result.put(id, LOCKS.remove(key(r.get("entityKey"), r.get("groupId"), id)) != null);
        }
        return result;
    }

    /** The holder of a lock ({userid, lockedTime, operationKey}), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        return LOCKS.get(key(entityKey, groupId, dataObjId));
    }

    @Override
    public void close() throws java.io.IOException {
    }
}
