/*
 * Rebuilds the standard work-hour industry rows of each work-hour estimate from approved process
 * routes. Project ids come from the linked resource plan. Hours are read from the approved routes
 * of those projects and summed per industry into routine and non-routine totals. They are written
 * back after the detail and summary entries are cleared, and the stage template, when one is set,
 * is applied to the new rows. fill returns an error message or null, and a failing bill does not
 * stop the others.
 */
package kd.pmc.pmpd.opplugin.workhour;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.workhour.WorkHourTemplateHelper;
import kd.pmc.pmpd.common.consts.WorkHourTemplateConsts.EstimatedWorkHourTemplateConsts;
import kd.pmc.pmpd.common.helper.IndustryMappingHelper;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * 获取标准工时（getstandardworkhour）：工时估算单的资源计划中各项目已审核的工艺（sfc_mromanuftech）工时，
 * 按行业（专业与区域映射的行业，无映射时为专业本身）汇总例行与非例行工时，写入“标准工时”页签的行业分录；
 * 有阶段工时模板时按模板填各行业的阶段占比。每日与汇总分录由工时估算重新生成
 */
public class GetStandardWorkHourOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            String error = this.fill(bill);
            if (error != null) {
                this.getOperationResult().addError(new OperateErrorInfo(error, bill.getPkValue()));
            }
        }
    }

    private String fill(DynamicObject bill) {
        // A zero id means no resource plan is chosen, and the bill is left untouched.
        long resourcePlanId = bill.getLong("resourceplanid");
        if (resourcePlanId == 0L) {
            return ResManager.loadKDString("请先选择资源计划。", "GetStandardWorkHourOp_0", "mmc-pmpd-opplugin");
        }
        List<Long> projectIds = new ArrayList<>(8);
        // The query returns one row per project entry of the plan, and rows with an empty project
        // are skipped. The alias reads the field "projcet" as declared on the entity.
        for (DynamicObject row : QueryServiceHelper.query("pmpd_resourceplan", "entry_project.projcet AS project",
                new QFilter("id", "=", resourcePlanId).toArray())) {
            if (row.getLong("project") != 0L) {
                projectIds.add(row.getLong("project"));
            }
        }
        // Table keyed by (industry one id, area id), giving the mapped industry id.
        Table<Long, Long, Long> industryMapping = IndustryMappingHelper.getMappingFromCache();
        // 行业 -> {一级行业, 例行工时, 非例行工时}
        Map<Long, Object[]> industryHours = new LinkedHashMap<>(16);
        // Only routes with billstatus C are read, one result row per operation entry. Rows without
        // an industry one are ignored.
        for (DynamicObject row : QueryServiceHelper.query("sfc_mromanuftech",
                "oprentryentity.oprprofessiona AS industryone, oprentryentity.oprworkhours AS hours, transactiontype, mftentryseq.area AS area",
                new QFilter[]{new QFilter("project", "in", projectIds), new QFilter("billstatus", "=", "C")})) {
            long industryOneId = row.getLong("industryone");
            if (industryOneId == 0L) {
                continue;
            }
            Long industryId = industryMapping.get(industryOneId, row.getLong("area"));
            // The mapped industry is the key when present and non-zero; otherwise the industry one
            // itself is used. For example, industry one 5 in area 9 with no mapping accumulates
            // under 5.
            Object[] hours = industryHours.computeIfAbsent(industryId == null || industryId == 0L ? industryOneId : industryId,
                    k -> new Object[]{industryOneId, BigDecimal.ZERO, BigDecimal.ZERO});
            // Slot 2 holds non-routine hours and slot 1 holds everything else. For example, a
            // routine row of 3 and a non-routine row of 2 under the same key give {one, 3, 2}.
            int index = row.getLong("transactiontype") == EstimatedWorkHourTemplateConsts.NON_ROUTINE_TRANSACTION_TYPE ? 2 : 1;
            hours[index] = ((BigDecimal) hours[index]).add(ObjectConverterWrapper.getBigDecimal(row.get("hours")));
        }
        // Returned before any entry is cleared, so a bill without approved hours keeps its
        // previous rows.
        if (industryHours.isEmpty()) {
            return ResManager.loadKDString("资源计划的项目没有已审核的工艺工时。", "GetStandardWorkHourOp_1", "mmc-pmpd-opplugin");
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("s_entryentity");
        // Both entries are cleared so stale industries and the summary do not remain; the summary
        // is rebuilt by work-hour estimation.
        rows.clear();
        bill.getDynamicObjectCollection("s_entryentity_summary").clear();
        // LinkedHashMap keeps first-seen order, so industry rows follow the order of the route
        // query.
        for (Map.Entry<Long, Object[]> entry : industryHours.entrySet()) {
            DynamicObject row = rows.addNew();
            row.set("s_industry", entry.getKey());
            row.set("s_routineworkhour", entry.getValue()[1]);
            row.set("s_nonroutineworkhour", entry.getValue()[2]);
        }
        DynamicObject stageTemplate = bill.getLong("stage_workhour_id") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(bill.getLong("stage_workhour_id"), WorkHourTemplateHelper.STAGE_TEMPLATE);
        if (stageTemplate != null) {
            // Applied after the industry rows exist, so the template can fill stage ratios on
            // them.
            WorkHourTemplateHelper.applyStageTemplate4Standard(bill, stageTemplate);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return null;
    }
}
