/*
 * Checks permission on release-type operations and opens the resource release list after them.
 * Before any operation whose key contains "release", it cancels the operation with an error notice
 * unless the user is a super user or holds the operation's permission item in the workbench's
 * project organization. After such an operation, it opens the pmpd_resourcerelease list and passes
 * it the operation key and project organization, which that list reads as opKey and orgId.
 */
package kd.pmc.pmpd.formplugin.standplan;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmpd.common.util.WorkBenchUtil;

/**
 * @Description 发布插件
 */
public class ResourcePlanReleaseListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof DefaultEntityOperate) {
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // The check is a substring test, so every operation key containing "release" is
            // checked.
            if (operateKey.contains("release")) {
                if (!hasReleasePermssion(operate)) {
                    args.setCancel(true);
                    String errMsg = String.format(
                            ResManager.loadKDString("无\"检修主资源计划\"的\"%s\"权限，请联系管理员。",
                                    "ResourcePlanReleaseListPlugin_1", "mmc-pmpd-formplugin", new Object[0]),
                            operate.getOperateName());
                    this.getView().showErrorNotification(errMsg);
                }
            }
        }
        // The base handler runs after this check, whether or not the operation was cancelled.
        super.beforeDoOperation(args);
    }

    private boolean hasReleasePermssion(DefaultEntityOperate operate) {
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return true;//超管返回true
        }
        // Collects the organizations where the user holds this operation's permission item on
        // pmpd_resourceplan.
        HasPermOrgResult allPermOrgs =
                PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "pmpd",
                        "pmpd_resourceplan", operate.getPermissionItemId());
        // 获取项目组织ID
        long verifyOrg = WorkBenchUtil.getProjectOrgId(this.getView().getPageId());
        // Allowed only when the workbench page's project organization is among those
        // organizations.
        return allPermOrgs.getHasPermOrgs().contains(verifyOrg);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getOperateKey().contains("release")) {
            ListShowParameter param = ShowFormHelper
                    .createShowListForm("pmpd_resourcerelease", true, 0, false);
            param.setCustomParam("opKey", e.getOperateKey());
            // The organization id is passed as a long; the release list reads it back with
            // toString and parses it.
            param.setCustomParam("orgId", WorkBenchUtil.getProjectOrgId(this.getView().getPageId()));
            this.getView().showForm(param);
        }
    }
}
