/*
 * Runs cancel, entrance and departure on main resource plans, plus their validation variants.
 * checkStatus checks each plan's execute status, and execute then reads dialog values from the
 * operation options and writes them to the plan. Validation keys run only checkStatus and never
 * save. Plans with errors are reported by bill number; the rest are saved together.
 */
package kd.pmc.pmpd.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;

/**
 * 检修主资源计划执行操作：取消（cancelReason）、入场（startDate）、离场（startDate、endDate），
 * 以及它们的校验操作（cancelvalidation、entrancevalidation、departurevalidation，只校验执行状态）。
 * 未进场的计划可取消、入场；未离场且未取消的计划可离场。
 */
public class ResourcePlanExecuteOp extends AbstractOperationServicePlugIn {

    private static final String PROJECT = "mmc-pmpd-opplugin";

    /**
     * A blank execute status is handled as this planned value.
     */
    private static final String PLANNED = "0";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        // Stripping "validation" lets the check share one action name; "entrancevalidation"
        // becomes "entrance".
        String action = key.replace("validation", "");
        List<DynamicObject> done = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject plan : e.getDataEntities()) {
            String error = checkStatus(action, plan);
            if (error == null && !key.endsWith("validation")) {
                error = execute(action, plan);
            }
            if (error != null) {
                getOperationResult().addError(new OperateErrorInfo(
                        String.format("%s：%s", plan.getString("billno"), error), plan.getPkValue()));
            } else {
                done.add(plan);
            }
        }
        // Validation operations never save, and nothing is saved when every plan failed.
        if (!key.endsWith("validation") && !done.isEmpty()) {
            SaveServiceHelper.save(done.toArray(new DynamicObject[0]));
        }
    }

    private String checkStatus(String action, DynamicObject plan) {
        // Only a null id or a Long 0 id counts as unsaved.
        if (plan.getPkValue() == null || Long.valueOf(0L).equals(plan.getPkValue())) {
            return ResManager.loadKDString("请先保存单据。", "ResourcePlanExecuteOp_5", PROJECT);
        }
        String status = StringUtils.isBlank(plan.getString("executestatus")) ? PLANNED : plan.getString("executestatus");
        // Departure is allowed from any status except departure or cancel, planned included.
        if ("departure".equals(action)) {
            if (ExecuteStatusEnum.DEPARTURE.getValue().equals(status) || ExecuteStatusEnum.CANCEL.getValue().equals(status)) {
                return ResManager.loadKDString("已离场或已取消的检修主资源计划不能离场。", "ResourcePlanExecuteOp_0", PROJECT);
            }
        } else if (!PLANNED.equals(status)) {
            return "cancel".equals(action)
                    ? ResManager.loadKDString("只有未进场的检修主资源计划可以取消。", "ResourcePlanExecuteOp_1", PROJECT)
                    : ResManager.loadKDString("只有未进场的检修主资源计划可以入场。", "ResourcePlanExecuteOp_2", PROJECT);
        }
        return null;
    }

    private String execute(String action, DynamicObject plan) {
        if ("cancel".equals(action)) {
            // A missing or blank reason fails the plan before any field is set.
            String reason = getOption().getVariableValue("cancelReason", null);
            if (StringUtils.isBlank(reason)) {
                return ResManager.loadKDString("请填写取消原因。", "ResourcePlanExecuteOp_3", PROJECT);
            }
            plan.set("cancelreason", reason);
            plan.set("executestatus", ExecuteStatusEnum.CANCEL.getValue());
            return null;
        }
        // Entrance and departure both need a start time. A value that cannot be parsed is reported
        // as missing.
        Date start = date("startDate");
        if (start == null) {
            return ResManager.loadKDString("请填写实际进场时间。", "ResourcePlanExecuteOp_4", PROJECT);
        }
        if ("entrance".equals(action)) {
            plan.set("realapproachtime", start);
            plan.set("executestatus", ExecuteStatusEnum.ENTRANCE.getValue());
            return null;
        }
        Date end = date("endDate");
        // The end time must be strictly after the start; equal times are rejected.
        if (end == null || !end.after(start)) {
            return ResManager.loadKDString("“实际离场时间”需大于“实际进场时间”。", "ResourcePlanDateValidator_1", PROJECT);
        }
        plan.set("realapproachtime", start);
        plan.set("realdeparttime", end);
        // 实际在场周期按施工单位计算，与单据界面一致
        DynamicObject unit = plan.getDynamicObject("constructionunit");
        // With no construction unit the DAY unit is used.
        ConstructionUnitEnum unitEnum = unit == null ? ConstructionUnitEnum.DAY : ConstructionUnitEnum.forValue(unit.getString("number"));
        // The millisecond difference is divided by the unit's value and rounded half-up to
        // unitlength decimal places.
        plan.set("realrepaircycle", BigDecimal.valueOf(end.getTime() - start.getTime())
                .divide(unitEnum.getValue(), plan.getInt("unitlength"), RoundingMode.HALF_UP));
        plan.set("executestatus", ExecuteStatusEnum.DEPARTURE.getValue());
        return null;
    }

    /** 时间弹框返回的时间（yyyy-MM-dd HH:mm:ss），未传时为空 */
    private Date date(String name) {
        String value = getOption().getVariableValue(name, null);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. Text that does
            // not match yields null.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
