// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/** Locks on records, one per entity and record id, held in one table for the process. */
public class DataMutex {
    private static final Map<String, Map<String, String>> LOCKS = new HashMap<>();

    private static String key(String dataObjId, String entityKey) {
        return entityKey + "#" + dataObjId;
    }

    /** Takes the lock; a lock of another user refuses, and so does one of the same user when strict. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        String userId = RequestContext.get().getUserId();
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
            if (held != null) {
                return !isStrict && userId.equals(held.get("userid"));
            }
            Map<String, String> info = new HashMap<>();
            info.put("userid", userId);
            info.put("groupid", groupId);
            info.put("entitykey", entityKey);
            info.put("operationkey", operationKey);
            info.put("dataobjid", dataObjId);
            LOCKS.put(key(dataObjId, entityKey), info);
            return true;
        }
    }

    /** Who holds the lock, or null when the record is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
            return held == null ? null : new HashMap<>(held);
        }
    }

    /** Releases a lock taken for the operation; true when one was released. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            Map<String, String> held = LOCKS.get(key(dataObjId, entityKey));
            if (held == null || !operationKey.equals(held.get("operationkey"))) {
                return false;
            }
            LOCKS.remove(key(dataObjId, entityKey));
            return true;
        }
    }
}
