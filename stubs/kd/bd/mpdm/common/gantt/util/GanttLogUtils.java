// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.gantt.util;

import java.util.Date;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/** Keeps a gantt log as a record of "mpdm_gantt_log" in the store, by the current user. */
public final class GanttLogUtils {
    private GanttLogUtils() {
    }

    public static void saveLog(GanttLogModel log) {
        DynamicObject record = new DynamicObject(new DynamicObjectType("mpdm_gantt_log"));
        record.set("metakey", log.getMetaKey());
        record.set("billno", log.getBillNo());
        record.set("billid", log.getBillId());
        record.set("billformid", log.getBillFormId());
        record.set("number", log.getNumber());
        record.set("name", log.getName());
        record.set("result", log.getResult());
        record.set("failcause", log.getFailCause());
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        Store.get().save(record);
    }
}
