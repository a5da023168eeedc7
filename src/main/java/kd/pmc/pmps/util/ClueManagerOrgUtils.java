/*
 * Answers clue-manager questions from the clue manager organization records: which user ids are
 * registered, whether one user is registered, and whether one user is registered under the
 * administrator group. Each method queries directly without caching, so the results follow the
 * current records.
 */
package kd.pmc.pmps.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 线索管理员工具：线索管理组织（pmps_cluemanagerorg）中登记的人员及其分组
 */
public final class ClueManagerOrgUtils {

    private static final String CLUE_MANAGER_ORG = "pmps_cluemanagerorg";

    /**
     * 线索管理员人员字段
     */
    private static final String MANAGER_NUMBER = "managernumber";

    /**
     * 超级管理员分组编码
     */
    private static final String ADMIN_GROUP = "administrator";

    private ClueManagerOrgUtils() {
    }

    /**
     * 线索管理组织中登记的全部人员id（去重）
     */
    public static List<Long> getClueManagerOrgUser() {
        DynamicObjectCollection rows = QueryServiceHelper.query(CLUE_MANAGER_ORG, MANAGER_NUMBER, null);
        List<Long> userIds = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long userId = row.getLong(MANAGER_NUMBER);
            // Rows with no person give 0 and are skipped; contains keeps only the first
            // occurrence, at the cost of a linear scan for each row.
            if (userId != 0L && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }

    /**
     * 用户是否为线索管理员（在线索管理组织中登记）
     */
    public static boolean checkFunctionPermission(long userId) {
        return QueryServiceHelper.exists(CLUE_MANAGER_ORG, new QFilter(MANAGER_NUMBER, "=", userId).toArray());
    }

    /**
     * 用户是否为超级管理员（线索管理组织的分组为 administrator）
     */
    public static boolean checkFunctionSuperPermission(long userId) {
        QFilter filter = new QFilter(MANAGER_NUMBER, "=", userId);
        // Both conditions must hold on the same record, so being registered in another group does
        // not count.
        filter.and(new QFilter("group.number", "=", ADMIN_GROUP));
        return QueryServiceHelper.exists(CLUE_MANAGER_ORG, filter.toArray());
    }
}
