// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/** Per-user settings, kept as bos_usersetting records (user, key, setting). */
public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        List<DynamicObject> found = find(userId, key);
        return found.isEmpty() ? null : found.get(0).getString("setting");
    }

    public static synchronized void setSetting(long userId, String key, String value) {
        List<DynamicObject> found = find(userId, key);
        DynamicObject record = found.isEmpty() ? new DynamicObject(Metadata.entityType("bos_usersetting")) : found.get(0);
        record.set("user", userId);
        record.set("key", key);
        record.set("setting", value);
        Store.get().save(record);
    }

    public static synchronized void clearSetting(long userId, String key) {
        for (DynamicObject record : find(userId, key)) {
            Store.get().delete("bos_usersetting", record.getPkValue());
        }
    }

    private static List<DynamicObject> find(long userId, String key) {
        return Store.get().find("bos_usersetting", new QFilter("user", "=", userId), new QFilter("key", "=", key));
    }
}
