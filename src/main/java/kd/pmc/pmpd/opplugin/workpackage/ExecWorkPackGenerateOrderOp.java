/*
 * Creates MRO work orders from ready execution work packages, handled in the order given by the
 * sortedIds option when it is present. Each eligible row gets one new order and records its id,
 * number and a sequence number. Sequence numbers continue from the largest one used by any
 * execution package of the same project. newOrder is shared with the management-level job-card
 * operation. A package that yields no order reports an error.
 */
package kd.pmc.pmpd.opplugin.workpackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.id.ID;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.WorkPackageUtils;

/**
 * 生成工单（generatemroorder）：按选择顺序（sortedIds）处理就绪的执行工作包，每个已匹配工卡、未生成工单
 * 且客户工卡未取消的行生成一张MRO工单（项目、工卡、页码），行上记工单号、工单id和在项目内的作业序号
 */
public class ExecWorkPackGenerateOrderOp extends AbstractOperationServicePlugIn {

    private static final String MRO_ORDER = "pom_mroorder";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<DynamicObject> workPacks = new ArrayList<>(Arrays.asList(e.getDataEntities()));
        // sortedIds is a JSON array of primary keys; compared as strings, so numeric and string
        // ids both match.
        String sortedIds = this.getOption().getVariableValue("sortedIds", "");
        if (StringUtils.isNotBlank(sortedIds)) {
            List<String> order = new ArrayList<>();
            for (Object id : SerializationUtils.fromJsonString(sortedIds, List.class)) {
                order.add(String.valueOf(id));
            }
            // Packages missing from the list get index -1 and move to the front. List.sort is
            // stable, so they keep their original relative order.
            workPacks.sort(Comparator.comparingInt(workPack -> order.indexOf(String.valueOf(workPack.getPkValue()))));
        }
        for (DynamicObject workPack : workPacks) {
            String error = this.generate(workPack);
            if (error != null) {
                this.getOperationResult().addError(new OperateErrorInfo(error, workPack.getPkValue()));
            }
        }
    }

    private String generate(DynamicObject workPack) {
        // Readiness is set by the ready operation; a package that is not ready is rejected before
        // any query.
        if (!workPack.getBoolean("isready")) {
            return ResManager.loadKDString("执行工作包未就绪，不能生成工单。", "ExecWorkPackGenerateOrderOp_0", "mmc-pmpd-opplugin");
        }
        long projectId = workPack.getLong("project_id");
        // The maximum covers all execution packages of the project, including this one.
        int sequence = maxSequence(projectId);
        List<DynamicObject> orders = new ArrayList<>(16);
        for (DynamicObject row : workPack.getDynamicObjectCollection("entryentity")) {
            DynamicObject jobCard = row.getDynamicObject("jobcard");
            // A row is skipped when no job card is matched, when a work order number already
            // exists, or when the status helper returns true for the customer job card.
            if (jobCard == null || StringUtils.isNotBlank(row.getString("jobno"))
                    || WorkPackageUtils.checkCustomerWorkCardStatus(row.getString("customer_jobcardstatus"))) {
                continue;
            }
            DynamicObject order = newOrder(projectId, jobCard, row.getString("pagination"));
            orders.add(order);
            row.set("jobid", order.getPkValue());
            row.set("jobno", order.getString("billno"));
            // With a stored maximum of 12, three eligible rows get 13, 14 and 15 in row order.
            row.set("sequencenumber", ++sequence);
        }
        if (orders.isEmpty()) {
            return ResManager.loadKDString("没有可生成工单的行（已匹配工卡且未生成工单）。", "ExecWorkPackGenerateOrderOp_1", "mmc-pmpd-opplugin");
        }
        // Orders are saved before the package, whose rows reference their ids and numbers.
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{workPack});
        return null;
    }

    /**
     * 项目下执行工作包已用的最大作业序号
     */
    private static int maxSequence(long projectId) {
        // Starts at 0, so a project without any sequence numbers starts new rows at 1.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query("pmpd_exec_workpack", "entryentity.sequencenumber AS seq",
                new QFilter("project", "=", projectId).toArray())) {
            max = Math.max(max, row.getInt("seq"));
        }
        return max;
    }

    /**
     * 新的MRO工单（已分配id与编号，未保存）：一个工单行，记项目与工卡，页码为工卡行的页码
     *
     * @param projectId 项目id
     * @param jobCard   工卡
     * @param pageSeq   页码，多页工卡在页码选择中再定
     * @return 工单
     */
    static DynamicObject newOrder(long projectId, Object jobCard, String pageSeq) {
        // The order is returned unsaved. The caller saves it, and the id set at the end is what
        // getPkValue returns to the caller for the row link.
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(MRO_ORDER);
        order.set("billno", CodeRuleServiceHelper.getNumber(MRO_ORDER, order, null));
        order.set("billstatus", "A");
        order.set("pageseq", pageSeq);
        DynamicObject orderRow = order.getDynamicObjectCollection("treeentryentity").addNew();
        // A project id of 0 is stored as null instead of as id 0.
        orderRow.set("project", projectId == 0L ? null : projectId);
        orderRow.set("jobcard", jobCard);
        order.set("id", ID.genLongId());
        return order;
    }
}
