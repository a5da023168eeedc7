// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Metadata;
import kd.bos.stub.Store;

/**
 * Base data by organization: a record is for the organization in its useorg field, or else in its
 * createorg field; an entity with neither field is shared by all organizations.
 */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        DynamicObjectType type = Metadata.entityType(entity);
        if (type.getProperty("useorg") != null) {
            QFilter filter = new QFilter("useorg", "=", orgId);
            return type.getProperty("createorg") == null ? filter
                    : filter.or(new QFilter("useorg", "is null").and(new QFilter("createorg", "=", orgId)));
        }
        if (type.getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return new QFilter("1", "=", 1);
    }

    /** New base data is given to the organization that made it when no use organization is set. */
    public static void baseDataAddnewHandler(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj.containsProperty("useorg") && obj.containsProperty("createorg") && obj.getLong("useorg_id") == 0L
                    && obj.getLong("createorg_id") != 0L) {
                obj.set("useorg", obj.getLong("createorg_id"));
                Store.get().save(obj);
            }
        }
    }
}
