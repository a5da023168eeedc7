/*
 * Matches job cards for rows that have a customer job-card number but no matched card, in contract
 * or execution work packages. Each row looks up cards whose cardnumid equals that number. A single
 * applicable card with page hours is filled into the row. Otherwise a current difference report is
 * created, listing the reason codes and the candidate cards. The package's previous current
 * reports are set to history in the same save, and matched card and row id pairs are passed on for
 * version updates.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkPackVersionUtils;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 匹配工卡（match）：合同或执行工作包中未匹配工卡的行，按客户工卡号找工卡（工卡的 cardnumid）。
 * 只有一张、有页面工时且适用于执行工作包维护的客户和机型时直接填入该行；否则生成一张当前差异报告
 * （defect-无工卡，multi-多张，nopagehours-无页面工时，inconformity-不适用），由差异报告选择或维护工卡。
 * 工作包原有的当前差异报告转为历史
 */
public class WorkPackMatchOp extends AbstractOperationServicePlugIn {

    private static final String DIFFERENCE_REPORT = "pmpd_difference_report";

    private static final String JOB_CARD = "mpdm_mrocardroute";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject workPack : e.getDataEntities()) {
            List<DynamicObject> rows = new ArrayList<>(16);
            for (DynamicObject row : workPack.getDynamicObjectCollection("entryentity")) {
                // Rows already matched, or without a customer job-card number, are not candidates.
                if (row.getDynamicObject("jobcard") == null && StringUtils.isNotBlank(row.getString("customer_jobcardno"))) {
                    rows.add(row);
                }
            }
            // A package with no candidate rows gets an error; its reports are left unchanged.
            if (rows.isEmpty()) {
                this.getOperationResult().addError(new OperateErrorInfo(ResManager.loadKDString("没有待匹配工卡的行（需有客户工卡号且未匹配工卡）。",
                        "WorkPackMatchOp_0", "mmc-pmpd-opplugin"), workPack.getPkValue()));
                continue;
            }
            this.match(workPack, rows);
        }
    }

    private void match(DynamicObject workPack, List<DynamicObject> rows) {
        // The entity name decides the contract variant passed to fillJobCardInfo.
        boolean isContractWorkPack = "pmpd_contract_workpack".equals(workPack.getDataEntityType().getName());
        DynamicObject manage = BusinessDataServiceHelper.loadSingle(workPack.getLong("manageid"), "pmpd_exec_workpack_manage");
        long customerId = manage == null ? 0L : manage.getLong("customer_id");
        // Without a management record or equipment, the customer and model stay 0 and the
        // applicability check below is skipped.
        long modelId = manage == null || manage.getLong("equipment_id") == 0L ? 0L
                : WorkPackageUtils.getMaintenanceModel(manage.getLong("equipment_id"), "modelmpdone");
        // 原有的当前差异报告转为历史
        List<DynamicObject> reports = new ArrayList<>(rows.size());
        // Existing current reports are flagged in memory here and saved together with the new ones
        // at the end.
        for (DynamicObject report : BusinessDataServiceHelper.load(DIFFERENCE_REPORT, "ishistory", new QFilter[]{
                new QFilter("workpackageid", "=", workPack.getPkValue()), new QFilter("ishistory", "=", "0")})) {
            report.set("ishistory", "1");
            reports.add(report);
        }
        List<Object[]> matched = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject[] cards = BusinessDataServiceHelper.load(JOB_CARD,
                    "number, cardname, cardnumid, group, refwordcard, riskcard, firstexe, isom, customer, maintenequipmodel, pageentity.pageseq, pageentity.pagesumhours",
                    new QFilter("cardnumid", "=", row.getString("customer_jobcardno")).toArray());
            List<String> differences = new ArrayList<>(2);
            boolean noPageHours = false;
            // Set when the helper returns true for any candidate card, whatever the number of
            // candidates.
            for (DynamicObject card : cards) {
                noPageHours = noPageHours || WorkPackageUtils.verifyWorkHourInfo(card);
            }
            // Only one of defect, multi or inconformity is recorded, in that priority, and
            // nopagehours can be appended to it. Two candidates with one lacking page hours give
            // "multi,nopagehours".
            if (cards.length == 0) {
                differences.add("defect");
            } else if (cards.length > 1) {
                differences.add("multi");
            } else if (manage != null && !WorkPackageUtils.checkInternalWorkCard(cards[0], customerId, modelId)) {
                differences.add("inconformity");
            }
            if (noPageHours) {
                differences.add("nopagehours");
            }
            // Only a row with exactly one applicable card and no page-hour issue is filled; its
            // card id and row id are kept as a pair.
            if (differences.isEmpty()) {
                WorkPackageUtils.fillJobCardInfo(row, cards[0], isContractWorkPack);
                matched.add(new Object[]{cards[0].getPkValue(), row.getPkValue()});
            } else {
                reports.add(newReport(workPack, row, cards, String.join(",", differences)));
            }
        }
        // The package is saved first, then versions are updated for matched pairs, and finally the
        // old and new reports are saved.
        SaveServiceHelper.save(new DynamicObject[]{workPack});
        WorkPackVersionUtils.update4WorkCard(matched);
        SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
    }

    /**
     * 工作包行的差异报告：候选工卡各一行（无工卡时一个空行），关联该工作包行
     */
    private static DynamicObject newReport(DynamicObject workPack, DynamicObject row, DynamicObject[] cards, String differenceType) {
        // The report starts at status A and is current (ishistory "0").
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(DIFFERENCE_REPORT);
        report.set("billno", CodeRuleServiceHelper.getNumber(DIFFERENCE_REPORT, report, null));
        report.set("billstatus", "A");
        report.set("workpackageid", workPack.getPkValue());
        report.set("ishistory", "0");
        report.set("differencetype", differenceType);
        DynamicObjectCollection cardRows = report.getDynamicObjectCollection("entryentity");
        for (DynamicObject card : cards) {
            cardRows.addNew().set("jobcard", card);
        }
        // With no candidate cards, one empty row with isselect false is still added, so the report
        // always has a row.
        if (cards.length == 0) {
            cardRows.addNew().set("isselect", false);
        }
        // Links the report to the work-package row through its entry id.
        report.getDynamicObjectCollection("entry_workpack").addNew().set("workpackentryid", row.getPkValue());
        return report;
    }
}
