/*
 * Permission and submit checks for the role rows of a human resource plan. The single-user
 * isAuthority compares a user id with a record's primary key as text. The collection overload
 * applies that test to each multi-select row, and getIsRoleAdministrators applies it to each
 * role's roleadministrators to find the role indexes a user manages. checkSubentryEntity walks
 * every role's assigned people and gathers all messages before returning a single result.
 */
package kd.pmc.pmbd.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 项目人力资源规划（pmbd_project_hm_res_pl1）工具：负责人判断、分配人员校验
 */
public final class ProjectHumanResourcePlanningUtil {

    /**
     * 多选基础资料行上引用的资料
     */
    private static final String BASEDATA_ID = "fbasedataid";

    private ProjectHumanResourcePlanningUtil() {
    }

    /**
     * 用户是否是该人员（如创建人）
     *
     * @param userId 用户id
     * @param user   人员，可为空
     * @return 是否同一人
     */
    public static boolean isAuthority(String userId, DynamicObject user) {
        // The key is compared through String.valueOf, so a numeric key 42 matches the user id
        // "42"; a null record never matches.
        return user != null && String.valueOf(user.getPkValue()).equals(userId);
    }

    /**
     * 用户是否在负责人（多选用户）之中
     *
     * @param userId         用户id
     * @param administrators 负责人行
     * @return 是否是负责人
     */
    public static boolean isAuthority(String userId, DynamicObjectCollection administrators) {
        // A null collection means there are no administrators, so nobody matches.
        if (administrators == null) {
            return false;
        }
        for (DynamicObject row : administrators) {
            // Each row holds the referenced user under fbasedataid; the loop stops at the first
            // match.
            if (isAuthority(userId, row.getDynamicObject(BASEDATA_ID))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 用户作为角色负责人（roleadministrators）的角色行
     *
     * @param roleEntityColl 角色分录
     * @param userId         用户id
     * @return 角色行下标（从0开始）
     */
    public static Set<Integer> getIsRoleAdministrators(DynamicObjectCollection roleEntityColl, String userId) {
        // Indexes are positions in roleEntityColl; an empty set means the user manages no role.
        Set<Integer> rows = new HashSet<>(8);
        for (int i = 0; i < roleEntityColl.size(); i++) {
            DynamicObject role = roleEntityColl.get(i);
            if (isAuthority(userId, role.getDynamicObjectCollection("roleadministrators"))) {
                rows.add(i);
            }
        }
        return rows;
    }

    /**
     * 提交前校验各角色的分配人员：每行须填写人员，人数不得超过需求人数
     *
     * @param roleEntityColl 角色分录（含分配人员子分录）
     * @return 校验通过时为 TRUE，否则 FALSE 对应提示信息
     */
    public static Map<Boolean, String> checkSubentryEntity(DynamicObjectCollection roleEntityColl) {
        List<String> errors = new ArrayList<>(4);
        for (DynamicObject role : roleEntityColl) {
            DynamicObject roleObj = role.getDynamicObject("role");
            // A role row without a role reference is still checked, and its messages show an empty
            // name.
            String roleName = roleObj == null ? "" : roleObj.getString("name");
            DynamicObjectCollection people = role.getDynamicObjectCollection("subentryentity");
            for (int i = 0; i < people.size(); i++) {
                // Row numbers in messages are 1-based, so the person row at index 0 is reported as
                // row 1.
                if (people.get(i).getDynamicObject("enterprisehmrespo") == null) {
                    errors.add(String.format(ResManager.loadKDString("角色“%1$s”第%2$s行分配人员未填写人员。",
                            "ProjectHumanResourcePlanningUtil_0", "mmc-pmbd-common"), roleName, i + 1));
                }
            }
            int requirementNumber = role.getInt("requirementnumber");
            // All person rows are counted, filled or not: 3 rows against a requirement of 2 add a
            // message, and so would 3 rows against 0.
            if (people.size() > requirementNumber) {
                errors.add(String.format(ResManager.loadKDString("角色“%1$s”分配人员数量（%2$s）超过需求人数（%3$s）。",
                        "ProjectHumanResourcePlanningUtil_1", "mmc-pmbd-common"), roleName, people.size(),
                        requirementNumber));
            }
        }
        Map<Boolean, String> result = new HashMap<>(1);
        // The map always has exactly one entry: true mapped to null when nothing failed, otherwise
        // false mapped to all messages joined by newlines.
        result.put(errors.isEmpty(), errors.isEmpty() ? null : String.join("\n", errors));
        return result;
    }
}
