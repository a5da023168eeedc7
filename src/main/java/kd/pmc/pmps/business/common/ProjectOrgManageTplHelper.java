/*
 * Works out which organizations the current user may manage. It reads every organization of the
 * project management view through the org service, keeps those the permission service grants to
 * the user, and wraps the result in an id filter for organization F7 lookups.
 */
package kd.pmc.pmps.business.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 可管理组织：项目管理方案视图中的组织（含各级下级组织），限于当前用户有权限的组织
 */
public final class ProjectOrgManageTplHelper {

    /**
     * 项目管理方案组织视图编码
     */
    private static final String PROJECT_ORG_VIEW = "ProjectManageSchemeDefault";

    private ProjectOrgManageTplHelper() {
    }

    /**
     * 当前用户可管理的组织id；有全部组织权限时为视图中的全部组织
     */
    public static List<Long> getAllManageOrg() {
        IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
        List<Long> viewOrgIds = orgService.getAllOrg(PROJECT_ORG_VIEW);
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                null, null, null);
        if (permOrgs.hasAllOrgPerm()) {
            // A fresh list is returned rather than the service's own list.
            return new ArrayList<>(viewOrgIds);
        }
        // Without full permission, the result is the intersection of view orgs and permitted orgs,
        // kept in view order. A null permitted list yields an empty result. Example: view [1,2,3]
        // with permitted [3,1] gives [1,3].
        List<Long> orgIds = new ArrayList<>(viewOrgIds.size());
        List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        for (Long orgId : viewOrgIds) {
            if (hasPermOrgs != null && hasPermOrgs.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /**
     * 组织 F7 过滤：只可选可管理的组织
     */
    public static QFilter getAllManageOrgFilter() {
        return new QFilter("id", "in", getAllManageOrg());
    }
}
