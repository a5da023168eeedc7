/*
 * Answers permission questions for the main maintenance resource workbench, checking resource plan
 * permission items in the organisation of the current request.
 */
package kd.pmc.pmpd.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 检修主资源工作台工具：工作台的项目组织、资源计划的权限校验
 */
public final class WorkBenchUtil {

    private static final String APP_ID = "pmpd";

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private WorkBenchUtil() {
    }

    /**
     * 工作台页面的项目组织：当前组织
     *
     * @param pageId 工作台页面id
     * @return 项目组织id
     */
    public static long getProjectOrgId(String pageId) {
        return RequestContext.get().getOrgId();
    }

    /**
     * 当前用户在工作台的项目组织下是否有资源计划的权限项
     *
     * @param view         工作台视图
     * @param permissionId 权限项id
     * @return true-有权限
     */
    public static boolean checkPermission(IFormView view, String permissionId) {
        long orgId = getProjectOrgId(view.getPageId());
        // Org 0 is passed as null, and only a result of exactly 1 counts as granted.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                orgId == 0L ? null : orgId, APP_ID, RESOURCE_PLAN, permissionId) == 1;
    }
}
