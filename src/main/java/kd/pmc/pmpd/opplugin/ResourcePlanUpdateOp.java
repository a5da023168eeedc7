/*
 * Checks the split occupation segments of each resource plan, then saves only the plans that pass.
 * A segment must start strictly before it ends. Both of its times must also lie in a window
 * running from the first millisecond of the expected approach minute to the last millisecond of
 * the expected departure minute. Each failure is reported with the bill number, and a plan with
 * any failure is left out of the single save at the end.
 */
package kd.pmc.pmpd.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 检修主资源计划定位进度的更新（update）：校验拆分后的分段占用时间，再保存计划（不论单据状态）。
 * 分段开始时间须早于结束时间，且都在预计进场、离场时间所在的分钟之内（与单据界面的可选范围一致）。
 */
public class ResourcePlanUpdateOp extends AbstractOperationServicePlugIn {

    /**
     * Resource project name passed to ResManager.loadKDString for every message in this plug-in.
     */
    private static final String PROJECT = "mmc-pmpd-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> done = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject plan : e.getDataEntities()) {
            // Bounds are widened to whole minutes. An approach time of 08:30:27 gives 08:30:00.000
            // and a departure time of 17:45:10 gives 17:45:59.999, so a segment ending at 17:45:30
            // still passes.
            Date min = minute(plan.getDate("estiapproachtime"), 0);
            Date max = minute(plan.getDate("estideparttime"), 59);
            List<String> errors = new ArrayList<>(2);
            for (DynamicObject row : plan.getDynamicObjectCollection("entry_repair")) {
                Date start = row.getDate("sectionstarttime");
                Date end = row.getDate("sectionendtime");
                // The order check runs only when both times are set. Equal times also fail,
                // because start.before(end) is false for them.
                if (start != null && end != null && !start.before(end)) {
                    errors.add(String.format(ResManager.loadKDString("第%s行：分段占用开始时间需早于结束时间。",
                            "ResourcePlanUpdateOp_0", PROJECT), row.getInt("seq")));
                } else if (min != null && (start != null && start.before(min) || end != null && end.before(min))
                        || max != null && (start != null && start.after(max) || end != null && end.after(max))) {
                    // The range branch runs only after the order check passes, so each row yields
                    // at most one message. A null bound or a null segment time skips that side of
                    // the comparison.
                    errors.add(String.format(ResManager.loadKDString("第%s行：分段占用时间需在预计进场时间与预计离场时间之间。",
                            "ResourcePlanUpdateOp_1", PROJECT), row.getInt("seq")));
                }
            }
            for (String error : errors) {
                getOperationResult().addError(new OperateErrorInfo(plan.getString("billno") + "：" + error, plan.getPkValue()));
            }
            if (errors.isEmpty()) {
                done.add(plan);
            }
        }
        // Failing plans are excluded here rather than aborting the operation, so valid plans in
        // the same batch are still saved.
        SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the seconds to the given value and the milliseconds to 0 (for second 0) or 999
     * (otherwise). A null date returns null, which switches that bound off. The default Calendar
     * is used, so minutes follow the JVM time zone.
     */
    private static Date minute(Date date, int second) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, second == 0 ? 0 : 999);
        return calendar.getTime();
    }
}
