/*
 * Creates one execution work package for each contract work package in the batch. The new package
 * copies the name, execution work-package management, version and contract reference, and takes
 * every job-card row through the shared field list. Its supplement number comes from the stored
 * execution packages with the same management and name. A per-batch map is also used, so several
 * contracts with the same key in one run get consecutive numbers. All new packages are saved
 * together at the end.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkPackImportUtils;

/**
 * 生成执行工作包（generateexecworkpkg）：每个合同工作包生成一个同名执行工作包（来源为合同工作包），
 * 带上合同信息与全部工卡行；同一执行工作包维护下已有同名执行工作包时为补单，补单次数加1并沿用其项目
 */
public class ContractWorkPackGenerateExecOp extends AbstractOperationServicePlugIn {

    /**
     * Entity name used both to create the record and to request its number from the coding rule.
     */
    private static final String EXEC_WORKPACK = "pmpd_exec_workpack";

    /**
     * 合同工作包与执行工作包共有的工卡行字段
     */
    private static final String[] ENTRY_FIELDS = {"customer_jobcardno", "customer_jobcardversion", "jobcard",
            "jobcardtitle", "workcategory", "programno", "auxiliarycode", "pagination", "ismultipage", "fieldsource",
            "entry_modifier", "entry_modifytime"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> executeWorkPacks = new ArrayList<>(e.getDataEntities().length);
        // Key "managementId|name" mapped to the supplement number last assigned in this batch.
        // Without it, two contracts with the same key would read the same stored maximum and get
        // equal numbers.
        Map<String, String> assignedSupplements = new HashMap<>();
        for (DynamicObject contractWorkPack : e.getDataEntities()) {
            DynamicObjectCollection rows = contractWorkPack.getDynamicObjectCollection("entryentity");
            // A contract package without rows produces an error and no execution package.
            if (rows.isEmpty()) {
                this.getOperationResult().addError(new OperateErrorInfo(ResManager.loadKDString("合同工作包没有工卡行，不能生成执行工作包。",
                        "ContractWorkPackGenerateExecOp_0", "mmc-pmpd-opplugin"), contractWorkPack.getPkValue()));
                continue;
            }
            long manageId = contractWorkPack.getLong("manageid");
            String name = contractWorkPack.getString("name");
            DynamicObject executeWorkPack = BusinessDataServiceHelper.newDynamicObject(EXEC_WORKPACK);
            // The number is requested from the coding rule for the new, still unsaved record.
            executeWorkPack.set("billno", CodeRuleServiceHelper.getNumber(EXEC_WORKPACK, executeWorkPack, null));
            executeWorkPack.set("billstatus", "A");
            executeWorkPack.set("name", name);
            executeWorkPack.set("manageid", manageId);
            executeWorkPack.set("source", "contract");
            executeWorkPack.set("version", contractWorkPack.getString("version"));
            executeWorkPack.set("contractid", contractWorkPack.getLong("contractid"));
            executeWorkPack.set("contractno", contractWorkPack.getString("contractno"));
            // 补单次数与之前的项目
            Tuple<String, Long> supplementAndProject = WorkPackImportUtils.getMaxSupplementNoAndProject(EXEC_WORKPACK, manageId, name);
            String supplementKey = manageId + "|" + name;
            String previousSupplement = assignedSupplements.get(supplementKey);
            // The first package for a key uses the helper's value; later ones add 1 to the last
            // assigned value. If the helper returns "2", the batch gives "2", then "3". The value
            // must parse as an integer once a second package shares the key.
            String supplement = previousSupplement == null ? supplementAndProject.item1
                    : String.valueOf(Integer.parseInt(previousSupplement) + 1);
            assignedSupplements.put(supplementKey, supplement);
            executeWorkPack.set("supplement", supplement);
            // The earlier project is reused only when the supplement is not "0" and a project id
            // was found.
            if (!"0".equals(supplementAndProject.item1) && supplementAndProject.item2 != 0L) {
                executeWorkPack.set("project", supplementAndProject.item2);
            }
            DynamicObjectCollection executeRows = executeWorkPack.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                DynamicObject executeRow = executeRows.addNew();
                // Only the fields listed in ENTRY_FIELDS are copied, value by value, into each new
                // row.
                for (String field : ENTRY_FIELDS) {
                    executeRow.set(field, row.get(field));
                }
            }
            executeWorkPacks.add(executeWorkPack);
        }
        // A batch in which every contract failed saves nothing.
        if (!executeWorkPacks.isEmpty()) {
            SaveServiceHelper.save(executeWorkPacks.toArray(new DynamicObject[0]));
        }
    }
}
