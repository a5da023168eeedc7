/*
 * Runs four job-card actions on an execution work-package management record, chosen by operation
 * key. Panel job cards are appended from this record's panel comparison tables, in panel order and
 * then by panel sequence. Internal job cards are appended from the maintenance scheme for the
 * customer and model, each passing the applicability rule service and the internal card check. The
 * two order actions share generateOrder: panel rows use the unit's main project and internal rows
 * use their own project and pagination. Each action throws KDBizException when nothing was added
 * or generated; otherwise the management record is saved.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 执行工作包维护的面板工卡与内部工卡：
 * generatepaneljobcard-按本维护的面板比对表（面板顺序、面板内序号）加入面板工卡；
 * generateinternaljobcard-加入修程方案中适用（适用性规则通过、适用于客户和机型）的内部工卡；
 * generatepanelmroorder-未生成工单的面板工卡按机组的主项目生成MRO工单；
 * generateinternalmroorder-选中的（selectedEntryIds）未生成工单的内部工卡按其项目生成MRO工单
 */
public class WorkPackManageJobCardOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject manage : e.getDataEntities()) {
            // The default branch handles generateinternalmroorder and any other key.
            switch (e.getOperationKey()) {
                case "generatepaneljobcard":
                    this.generatePanelJobCard(manage);
                    break;
                case "generateinternaljobcard":
                    this.generateInternalJobCard(manage);
                    break;
                case "generatepanelmroorder":
                    // A null selection means every panel row is a candidate.
                    this.generateOrder(manage, "entry_panel_jobcard", "panel_", null);
                    break;
                default:
                    this.generateOrder(manage, "entry_internal_jobcard", "internal_",
                            this.getOption().getVariableValue("selectedEntryIds", "[]"));
                    break;
            }
            // Reached only if the action did not throw. An exception leaves this loop, so later
            // records in the batch are not processed.
            SaveServiceHelper.save(new DynamicObject[]{manage});
        }
    }

    private void generatePanelJobCard(DynamicObject manage) {
        DynamicObjectCollection rows = manage.getDynamicObjectCollection("entry_panel_jobcard");
        // Job-card ids already present are used to skip duplicates; rows with an empty job card
        // contribute 0, which is never added.
        Set<Long> existed = jobCardIds(rows, "panel_jobcard_id");
        int before = rows.size();
        boolean hasTable = false;
        // Only comparison tables whose manageid equals this record's id are loaded.
        for (DynamicObject table : BusinessDataServiceHelper.load("pmpd_panel_comparsion",
                "entryentity.panel,entryentity.subentryentity.panelseq,entryentity.subentryentity.jobcard",
                new QFilter("manageid", "=", manage.getPkValue()).toArray())) {
            for (DynamicObject panel : table.getDynamicObjectCollection("entryentity")) {
                List<DynamicObject> cards = new ArrayList<>(panel.getDynamicObjectCollection("subentryentity"));
                // Cards are sorted by panel sequence within each panel; panels keep their stored
                // order.
                cards.sort(Comparator.comparingInt(card -> card.getInt("panelseq")));
                for (DynamicObject card : cards) {
                    // Set once at least one card row exists, so tables without card rows count as
                    // no table.
                    hasTable = true;
                    long jobCardId = card.getLong("jobcard_id");
                    // Set.add returns false for ids already present, which also drops a card
                    // listed under two panels. For example, card 7 under panels A and B is added
                    // once.
                    if (jobCardId != 0L && existed.add(jobCardId)) {
                        rows.addNew().set("panel_jobcard", jobCardId);
                    }
                }
            }
        }
        // The missing-table check comes first, so an empty import is not reported as "all
        // generated".
        if (!hasTable) {
            throw new KDBizException(ResManager.loadKDString("没有本执行工作包维护的面板比对表，请先导入面板比对表。",
                    "WorkPackManageJobCardOp_0", "mmc-pmpd-opplugin"));
        }
        // An unchanged row count means every card in the tables was already present.
        if (rows.size() == before) {
            throw new KDBizException(ResManager.loadKDString("面板比对表中的面板工卡已全部生成。", "WorkPackManageJobCardOp_1", "mmc-pmpd-opplugin"));
        }
    }

    private void generateInternalJobCard(DynamicObject manage) {
        long customerId = manage.getLong("customer_id");
        long equipmentId = manage.getLong("equipment_id");
        long maintenanceModel = WorkPackageUtils.getMaintenanceModel(equipmentId);
        Map<String, Long> models = WorkPackageUtils.findMaintenanceModel(maintenanceModel);
        // The scheme is looked up by customer and the "modelone" entry of the model map, falling
        // back to the unit's own maintenance model.
        DynamicObject scheme = WorkPackageUtils.getMaintenanceScheme(customerId, models.getOrDefault("modelone", maintenanceModel));
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("没有客户和机组适用的修程方案。", "WorkPackManageJobCardOp_2", "mmc-pmpd-opplugin"));
        }
        // Checked before any row is added; added cards are attached to this main project.
        long projectId = WorkPackageUtils.getMainProjectId(equipmentId);
        if (projectId == 0L) {
            throw new KDBizException(ResManager.loadKDString("机组没有项目。", "WorkPackManageJobCardOp_3", "mmc-pmpd-opplugin"));
        }
        // The "modelmpdone" model, used for the applicability check of each card, also falls back
        // to the maintenance model.
        long modelMpdOneId = models.getOrDefault("modelmpdone", maintenanceModel);
        DynamicObjectCollection rows = manage.getDynamicObjectCollection("entry_internal_jobcard");
        Set<Long> existed = jobCardIds(rows, "internal_jobcard_id");
        int before = rows.size();
        for (DynamicObject schemeRow : scheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject workCard = schemeRow.getDynamicObject("entryworkcard");
            // Scheme rows without a work card, or whose card is already on the record, are
            // skipped.
            if (workCard == null || existed.contains((Long) workCard.getPkValue())) {
                continue;
            }
            List<Long> ruleIds = new ArrayList<>(4);
            for (DynamicObject rule : schemeRow.getDynamicObjectCollection("entryapplicablerule")) {
                ruleIds.add(rule.getLong("fbasedataid_id"));
            }
            // The rule service is called with the management id and the row's rule ids; only the
            // result "C" counts as applicable.
            String result = (String) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ApplicableruleValService",
                    "applicableruleVal", new Object[]{manage.getPkValue(), ruleIds});
            if ("C".equals(result) && WorkPackageUtils.checkInternalWorkCard(workCard, customerId, modelMpdOneId)) {
                // The id is recorded before the card is added, so a card repeated later in the
                // scheme is skipped.
                existed.add((Long) workCard.getPkValue());
                WorkPackageUtils.addInternalWorkCard(projectId, (Long) workCard.getPkValue(),
                        BusinessDataServiceHelper.loadSingle(workCard.getPkValue(), "mpdm_mrocardroute"), rows);
            }
        }
        // Also raised when every applicable card was already present.
        if (rows.size() == before) {
            throw new KDBizException(ResManager.loadKDString("修程方案中没有可加入的内部工卡。", "WorkPackManageJobCardOp_4", "mmc-pmpd-opplugin"));
        }
    }

    /**
     * 工卡行生成工单：selectedEntryIds 为空时为全部行；已有工单的行跳过
     */
    private void generateOrder(DynamicObject manage, String entryKey, String prefix, String selectedEntryIds) {
        Set<String> selected = new HashSet<>(16);
        if (selectedEntryIds != null) {
            // selectedEntryIds is a JSON array of entry ids compared as strings. The default "[]"
            // selects nothing, so the action then ends with the no-orders error.
            for (Object id : SerializationUtils.fromJsonString(selectedEntryIds, List.class)) {
                selected.add(String.valueOf(id));
            }
        }
        // Looked up even for internal rows, which use their own project instead.
        long mainProjectId = WorkPackageUtils.getMainProjectId(manage.getLong("equipment_id"));
        List<DynamicObject> rows = new ArrayList<>(16);
        for (DynamicObject row : manage.getDynamicObjectCollection(entryKey)) {
            DynamicObject jobCard = row.getDynamicObject(prefix + "jobcard");
            // A row is skipped when it is outside the selection, has no job card, or already has a
            // work order number.
            if (selectedEntryIds != null && !selected.contains(String.valueOf(row.getPkValue()))
                    || jobCard == null || StringUtils.isNotBlank(row.getString(prefix + "jobno"))) {
                continue;
            }
            // Validation runs over all rows before any order is built, so a row without a project
            // aborts the action with no order created.
            if ((selectedEntryIds == null ? mainProjectId : row.getLong("internal_project_id")) == 0L) {
                throw new KDBizException(String.format(ResManager.loadKDString("工卡“%s”没有项目，不能生成工单。",
                        "WorkPackManageJobCardOp_5", "mmc-pmpd-opplugin"), jobCard.getString("number")));
            }
            rows.add(row);
        }
        List<DynamicObject> orders = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Panel rows use the main project and no page number; internal rows use their own
            // project and pagination.
            DynamicObject order = ExecWorkPackGenerateOrderOp.newOrder(
                    selectedEntryIds == null ? mainProjectId : row.getLong("internal_project_id"),
                    row.getDynamicObject(prefix + "jobcard"), selectedEntryIds == null ? null : row.getString("internal_pagination"));
            orders.add(order);
            row.set(prefix + "jobid", order.getPkValue());
            row.set(prefix + "jobno", order.getString("billno"));
        }
        if (orders.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可生成工单的工卡（已生成工单的工卡不再生成）。",
                    "WorkPackManageJobCardOp_6", "mmc-pmpd-opplugin"));
        }
        // Only the orders are saved here; the job ids and numbers written on the rows are saved
        // with the management record by the caller.
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }

    /**
     * Collects the given id field of every row; rows where the field is empty contribute 0.
     */
    private static Set<Long> jobCardIds(DynamicObjectCollection rows, String field) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }
}
