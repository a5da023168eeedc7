/*
 * Fills plan-room usage bills with plan-room resources and looks up printer resources.
 * setPlanRoomResource turns the header planroom field, single or multi-select, into one resource
 * entry row per distinct plan room. queryPrinterResource queries plan rooms flagged as printers.
 */
package kd.pmc.pmps.business.standplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划室占用单（pmpd_planroomuse）的计划室资源：资源为计划室基础资料（mpdm_planroom）
 */
public final class PlanRoomHelper {

    private static final String PLAN_ROOM = "mpdm_planroom";

    /**
     * 计划室资源是否为打印机
     */
    private static final String KEY_ISPRINTER = "isprinter";

    private PlanRoomHelper() {
    }

    /**
     * 按表头所选计划室重建资源分录（entryentity）：每个计划室一行
     *
     * @param bill 计划室占用单
     */
    public static void setPlanRoomResource(DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        // Existing rows are cleared first, so calling this again after the header changes leaves
        // no stale rows. With no plan room selected, the entry ends up empty.
        rows.clear();
        for (Object planRoomId : getPlanRoomIds(bill.get("planroom"))) {
            // A room that cannot be loaded returns null and gets no row.
            DynamicObject planRoom = BusinessDataServiceHelper.loadSingleFromCache(planRoomId, PLAN_ROOM);
            if (planRoom != null) {
                rows.addNew().set("resource", planRoom);
            }
        }
    }

    /**
     * 打印机资源，第 0 列为资源id
     *
     * @param filter 附加条件，可为空
     */
    public static DynamicObjectCollection queryPrinterResource(QFilter filter) {
        QFilter printer = new QFilter(KEY_ISPRINTER, "=", Boolean.TRUE);
        if (filter != null) {
            // The extra condition is joined with AND, so it can only narrow the printer result.
            printer.and(filter);
        }
        return QueryServiceHelper.query(PLAN_ROOM, "id", printer.toArray());
    }

    /**
     * 计划室字段值（单选或多选）中的计划室id
     */
    private static List<Object> getPlanRoomIds(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getPkValue());
        } else if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject planRoom = row.getDynamicObject("fbasedataid");
                // Duplicates are dropped while keeping first-seen order. Any other value type
                // yields an empty list.
                if (planRoom != null && !ids.contains(planRoom.getPkValue())) {
                    ids.add(planRoom.getPkValue());
                }
            }
        }
        return ids;
    }
}
