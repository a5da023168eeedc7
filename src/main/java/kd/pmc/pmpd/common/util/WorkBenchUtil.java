package kd.pmc.pmpd.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 检修主资源工作台工具：工作台的项目组织、资源计划的权限校验
 */
public final class WorkBenchUtil {

    /**
     * 工作台页面缓存中选择的项目组织
     */
    public static final String CACHEKEY_PROJECT_ORG = "projectorg";

    private static final String APP_ID = "pmpd";

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private WorkBenchUtil() {
    }

    /**
     * 工作台页面的项目组织：页面缓存中选择的项目组织，未选择时为当前组织
     *
     * @param pageId 工作台页面id
     * @return 项目组织id
     */
    public static long getProjectOrgId(String pageId) {
        String orgId = pageId == null ? null : new PageCache(pageId).get(CACHEKEY_PROJECT_ORG);
        if (StringUtils.isNumeric(orgId) && !orgId.isEmpty()) {
            return Long.parseLong(orgId);
        }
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
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                orgId == 0L ? null : orgId, APP_ID, RESOURCE_PLAN, permissionId) == 1;
    }
}
