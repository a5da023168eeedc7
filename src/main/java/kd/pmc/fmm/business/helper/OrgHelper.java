/*
 * Collects the ids of organizations in the project-management structure view. It runs one query on
 * bos_org_structure with four filters and gathers the org ids into an insertion-ordered set.
 */
package kd.pmc.fmm.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织帮助类
 */
public final class OrgHelper {

    /**
     * 项目管理组织视图方案
     */
    private static final String PROJECT_VIEW = "ProjectManageSchemeDefault";

    private OrgHelper() {
    }

    /**
     * 项目组织结构下的组织：组织可用、是控制单元且未冻结
     *
     * @return 组织id
     */
    public static Set<Object> getOrgStructureProject() {
        QFilter[] filters = new QFilter[]{new QFilter("org.enable", "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("isfreeze", "=", Boolean.FALSE),
                new QFilter("view.number", "=", PROJECT_VIEW)};
        Set<Object> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
            // Ids are read as long, so the set holds Long values; a row with no org reads as 0 and
            // is dropped below.
            long orgId = row.getLong("org");
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
