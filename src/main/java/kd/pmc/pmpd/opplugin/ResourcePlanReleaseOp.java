/*
 * Publishes main resource plans. For each plan the existing published plan is found by bill number
 * and execute status. If one exists, the listed differences from fieldMap are copied onto it; if
 * not, the whole plan is copied as the published one. Published plans are saved together, and
 * plans with no differences are reported and skipped.
 */
package kd.pmc.pmpd.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.DynamicObjectCopyHelper;
import kd.pmc.pmpd.common.enums.ResourcePublicStatusEnum;

/**
 * 主资源计划发布（releasedata）：把预排计划与同一单据编号的已发布计划之间的差异（发布列表传入的 fieldMap：
 * 单据id → 实体标识（表头为计划标识，分录为“分录标识~分录id”）→ 差异字段，逗号分隔）写入已发布计划；
 * 分录的 addentry 为新增行，delentry 为已发布计划中删除的行。没有已发布计划时按预排计划复制一张发布。
 */
public class ResourcePlanReleaseOp extends AbstractOperationServicePlugIn {

    private static final String PROJECT = "mmc-pmpd-opplugin";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // An empty selection cancels the operation before any transaction work.
        if (e.getDataEntities().length == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请选择要发布的检修主资源计划。", "ResourcePlanReleaseOp_1", PROJECT));
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String json = getOption().getVariableValue("fieldMap", null);
        // A blank fieldMap leaves it null, so every plan is reported as having nothing to publish.
        Map<String, Map<String, String>> fieldMap = StringUtils.isBlank(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
        List<DynamicObject> released = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject plan : e.getDataEntities()) {
            // Differences are keyed by the plan id in string form.
            Map<String, String> difs = fieldMap == null ? null : fieldMap.get(String.valueOf(plan.getPkValue()));
            if (difs == null || difs.isEmpty()) {
                getOperationResult().addError(new OperateErrorInfo(String.format(ResManager.loadKDString(
                        "%s：没有需要发布的差异。", "ResourcePlanReleaseOp_0", PROJECT), plan.getString("billno")), plan.getPkValue()));
                continue;
            }
            // Only the id is loaded here, to test whether a published plan exists.
            DynamicObject pub = BusinessDataServiceHelper.loadSingle(plan.getDataEntityType().getName(), "id",
                    new QFilter[]{new QFilter("billno", "=", plan.getString("billno")),
                            new QFilter("pulishstatus", "=", ResourcePublicStatusEnum.EXECUTE.getValue())});
            if (pub == null) {
                // A first publish copies the whole plan, so the listed differences are not applied
                // one by one.
                pub = DynamicObjectCopyHelper.copy(plan);
                pub.set("pulishstatus", ResourcePublicStatusEnum.EXECUTE.getValue());
            } else {
                // Reloads the published plan in full so its entries can be edited.
                pub = BusinessDataServiceHelper.loadSingle(pub.getPkValue(), plan.getDataEntityType().getName());
                for (Map.Entry<String, String> dif : difs.entrySet()) {
                    // Each value is a comma list of fields; for example "entryentity~123" mapped
                    // to "qty,price" copies two fields of row 123.
                    release(plan, pub, dif.getKey(), Arrays.asList(dif.getValue().split(",")));
                }
            }
            released.add(pub);
        }
        SaveServiceHelper.save(released.toArray(new DynamicObject[0]));
    }

    private static void release(DynamicObject plan, DynamicObject pub, String entityKey, List<String> fields) {
        // A key without "~" names the header, so the fields are copied directly.
        if (!entityKey.contains("~")) {
            fields.forEach(field -> pub.set(field, plan.get(field)));
            return;
        }
        String entry = entityKey.split("~")[0];
        String rowId = entityKey.split("~")[1];
        DynamicObjectCollection pubRows = pub.getDynamicObjectCollection(entry);
        // delentry removes the published row whose id equals the id in the key.
        if (fields.contains("delentry")) {
            pubRows.removeIf(row -> rowId.equals(String.valueOf(row.getPkValue())));
            return;
        }
        DynamicObject row = plan.getDynamicObjectCollection(entry).stream()
                .filter(r -> rowId.equals(String.valueOf(r.getPkValue()))).findFirst().orElse(null);
        // A row id missing from the plan is ignored.
        if (row == null) {
            return;
        }
        // Published rows are matched by seq, not by id, because the two plans' rows have different
        // ids.
        DynamicObject pubRow = pubRows.stream().filter(r -> r.getInt("seq") == row.getInt("seq")).findFirst().orElse(null);
        if (pubRow == null) {
            // With no row at that seq a new row is added, and every property except id and seq is
            // copied, whatever fields were listed.
            pubRow = pubRows.addNew();
            pubRow.set("seq", row.getInt("seq"));
            fields = new ArrayList<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                    fields.add(p.getName());
                }
            }
        }
        for (String field : fields) {
            pubRow.set(field, row.get(field));
        }
    }
}
