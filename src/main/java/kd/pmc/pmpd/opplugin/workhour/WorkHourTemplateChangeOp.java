/*
 * Opens an audited work-hour template for change. A snapshot is saved as a history version, and
 * the template itself is set to status D. History records carry the template id in sourcebillid
 * and are refused here. Only templates with status C are accepted.
 */
package kd.pmc.pmpd.opplugin.workhour;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.helper.DynamicObjectCopyHelper;

/**
 * 工时模板变更（change）：已审核的模板变为未生效（D）以便修改，变更前的内容保存为历史版本：
 * 编码为“编码_序号”，版本为序号，sourcebillid 为模板id。再次审核时与这份历史对比得到变更行
 */
public class WorkHourTemplateChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject template : e.getDataEntities()) {
            // A non-zero sourcebillid marks a history version, which cannot be changed again.
            if (template.getLong("sourcebillid") != 0L) {
                this.getOperationResult().addError(new OperateErrorInfo(ResManager.loadKDString("历史版本不能变更。",
                        "WorkHourTemplateChangeOp_0", "mmc-pmpd-opplugin"), template.getPkValue()));
                continue;
            }
            if (!"C".equals(template.getString("status"))) {
                this.getOperationResult().addError(new OperateErrorInfo(ResManager.loadKDString("只有已审核的模板才能变更。",
                        "WorkHourTemplateChangeOp_1", "mmc-pmpd-opplugin"), template.getPkValue()));
                continue;
            }
            String entity = template.getDataEntityType().getName();
            // The version is the count of existing histories for this template plus one. With two
            // histories, the new one becomes version 3 with number "ABC_3" when the template
            // number is ABC.
            int version = QueryServiceHelper.query(entity, "id",
                    new QFilter("sourcebillid", "=", template.getPkValue()).toArray()).size() + 1;
            // The copy is made before the status is set to D, while the template still has status
            // C.
            DynamicObject history = DynamicObjectCopyHelper.copy(template);
            history.set("number", template.getString("number") + "_" + version);
            history.set("version", version);
            history.set("sourcebillid", template.getPkValue());
            template.set("status", "D");
            // The history and the modified template are saved in one call per template.
            SaveServiceHelper.save(new DynamicObject[]{history, template});
        }
    }
}
