/*
 * Recomputes the entry count of every resource plan that has a repair device. Plans are grouped by
 * device, and the count is the number of distinct bill numbers among that device's plans whose
 * status is entrance or departure. All loaded plans are written back in one update, including
 * those that have not entered.
 */
package kd.pmc.pmps.business.standplan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;

/**
 * 检修主资源计划（pmpd_resourceplan）的进场架次
 */
public final class ResourcePlanHelper {

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    /**
     * 检修设备
     */
    private static final String KEY_EQUIPMENT = "overdevice";

    /**
     * 进场架次
     */
    private static final String KEY_ENTERTOTALNUMBER = "entertotalnumber";

    private ResourcePlanHelper() {
    }

    /**
     * 更新进场架次：同一检修设备已进场（位置到达、位置离开）的资源计划数，同一单据编号的预排与执行版本只计一次
     */
    public static void updateEnterTotalNumber() {
        // Only billno, status, device and count are loaded, which is all the update reads and
        // writes.
        DynamicObject[] plans = BusinessDataServiceHelper.load(RESOURCE_PLAN,
                "billno,executestatus," + KEY_EQUIPMENT + "," + KEY_ENTERTOTALNUMBER,
                new QFilter(KEY_EQUIPMENT, "is not null", null).toArray());
        Map<Long, Set<String>> entered = new HashMap<>(16);
        for (DynamicObject plan : plans) {
            String status = plan.getString("executestatus");
            if (ExecuteStatusEnum.ENTRANCE.getValue().equals(status)
                    || ExecuteStatusEnum.DEPARTURE.getValue().equals(status)) {
                // Collecting bill numbers in a set makes pre and executed versions that share a
                // number count once. Example: device E with B1 (pre, entrance), B1 (executed,
                // entrance), B2 (departure) and B3 (not entered) gives 2.
                entered.computeIfAbsent(plan.getLong(KEY_EQUIPMENT + "_id"), k -> new HashSet<>())
                        .add(plan.getString("billno"));
            }
        }
        for (DynamicObject plan : plans) {
            Set<String> billNos = entered.get(plan.getLong(KEY_EQUIPMENT + "_id"));
            // Every plan of the device gets that count, and a device with no entered plan gets 0.
            plan.set(KEY_ENTERTOTALNUMBER, billNos == null ? 0 : billNos.size());
        }
        SaveServiceHelper.update(plans);
    }
}
