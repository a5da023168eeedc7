/*
 * Moves project team membership between project team bills and the enterprise human resource pool,
 * whose entity comes from the metadata of the team member field. getUserForTeam reads the active
 * members of one team row. copyToEnterpriseHmResPo rebuilds each pool person's project team rows
 * from member maps. averageAssign splits a list into near-equal batches.
 */
package kd.pmc.pmpd.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.enums.ProjectTeamEnum;
import kd.pmc.pmpd.common.helper.ObjectConverterWrapper;

/**
 * 项目团队（pmpd_projectteam）工具：团队成员、企业人力资源池的团队信息
 */
public final class ProjectTeamUtils {

    private static final String PROJECT_TEAM = "pmpd_projectteam";

    /**
     * 人力资源池记录上的项目团队分录及字段
     */
    private static final String POOL_TEAM_ENTRY = "projectteamentry";

    private ProjectTeamUtils() {
    }

    /**
     * 加载项目团队单据（含团队分录和成员子分录）
     *
     * @param id 项目团队id
     * @return 项目团队，不存在时为null
     */
    public static DynamicObject getProjectTeam(Long id) {
        // Both null and 0 count as no team, so nothing is loaded.
        if (id == null || id == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, PROJECT_TEAM);
    }

    /**
     * 企业人力资源池中的全部人员
     *
     * @return 人员id
     */
    public static Set<Long> getUsers() {
        Set<Long> users = new LinkedHashSet<>(16);
        // Ordered by id, and the LinkedHashSet keeps that order.
        for (DynamicObject row : QueryServiceHelper.query(getPoolEntity(), "id", null, "id")) {
            users.add(row.getLong("id"));
        }
        return users;
    }

    /**
     * 获取团队中在团队的成员
     *
     * @param id     项目团队id
     * @param teamId 团队分录id
     * @return 成员id与成员信息（是否主要成员、角色id）
     */
    public static Map<Long, Map<String, Object>> getUserForTeam(Long id, Long teamId) {
        DynamicObject projectTeam = getProjectTeam(id);
        if (projectTeam == null) {
            return Collections.emptyMap();
        }
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject team : projectTeam.getDynamicObjectCollection("entryentity")) {
            // teamId must not be null once the team has entry rows, because equals is called on
            // it.
            if (!teamId.equals(team.getPkValue())) {
                continue;
            }
            for (DynamicObject member : team.getDynamicObjectCollection("subentryentity")) {
                long userId = member.getLong("enterprisehmrespo_id");
                // Members without a pool person, or whose status is not ProjectTeamEnum.ADD, are
                // left out. A person listed twice keeps the info of the later row.
                if (userId == 0L || !ProjectTeamEnum.ADD.getValue().equals(member.getString("memberstatus"))) {
                    continue;
                }
                DynamicObject role = member.getDynamicObject("role");
                Map<String, Object> info = new HashMap<>(4);
                // Keys are full field paths, so callers read the values by path; the role id is
                // null when no role is set.
                info.put("entryentity.subentryentity.ismain", member.getBoolean("ismain"));
                info.put("entryentity.subentryentity.role.id", role == null ? null : role.getPkValue());
                result.put(userId, info);
            }
        }
        return result;
    }

    /**
     * 把项目团队成员信息写到企业人力资源池：先去掉人员在该项目团队的原有行，再按成员信息新增
     *
     * @param productMap 项目团队id与成员信息（id、entryentity.id、role、enterprisehmrespo、addteamdata）
     * @param userSet    涉及的人员id
     * @return 修改后的人力资源池记录，需由调用方保存
     */
    public static List<DynamicObject> copyToEnterpriseHmResPo(Map<Long, List<Map<String, Object>>> productMap,
                                                             Set<Long> userSet) {
        // Only persons that the cache returns are processed, so ids in userSet that are absent
        // from the pool produce no record.
        Map<Object, DynamicObject> pool = BusinessDataServiceHelper.loadFromCache(userSet.toArray(), getPoolEntity());
        List<DynamicObject> result = new ArrayList<>(pool.size());
        for (DynamicObject person : pool.values()) {
            Long personId = ObjectConverterWrapper.getLong(person.getPkValue());
            DynamicObjectCollection rows = person.getDynamicObjectCollection(POOL_TEAM_ENTRY);
            // Removing every row of the teams in productMap before adding makes the call
            // repeatable: running it twice still leaves one row per member.
            rows.removeIf(row -> productMap.containsKey(row.getLong("projectteam_id")));
            for (Map.Entry<Long, List<Map<String, Object>>> entry : productMap.entrySet()) {
                for (Map<String, Object> member : entry.getValue()) {
                    if (!personId.equals(ObjectConverterWrapper.getLong(member.get("enterprisehmrespo")))) {
                        continue;
                    }
                    DynamicObject row = rows.addNew();
                    row.set("projectteam", ObjectConverterWrapper.getLong(entry.getKey()));
                    row.set("teamid", ObjectConverterWrapper.getLong(member.get("entryentity.id")));
                    Long roleId = ObjectConverterWrapper.getLong(member.get("role"));
                    // A role id of 0 is stored as empty rather than as a reference. addteamdata
                    // must be a Date, or the cast throws ClassCastException.
                    row.set("role", roleId == 0L ? null : roleId);
                    row.set("addteamdata", (Date) member.get("addteamdata"));
                }
            }
            // Renumbers seq from 1 over the kept and new rows, in collection order.
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
            result.add(person);
        }
        return result;
    }

    /**
     * 把列表平均分成若干份，余数依次分给前面的份
     *
     * @param source 列表
     * @param n      份数
     * @return 分好的列表
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // n of 0 or below returns an empty list without reading source.
        List<List<T>> result = new ArrayList<>(Math.max(n, 0));
        if (n <= 0) {
            return result;
        }
        int size = source.size();
        int number = size / n;
        int remainder = size % n;
        int start = 0;
        for (int i = 0; i < n; i++) {
            // Example: 7 items in 3 parts give 2 each with remainder 1, so the lengths are 3, 2
            // and 2. With more parts than items, the trailing parts are empty.
            int length = number + (i < remainder ? 1 : 0);
            // Each part is copied into its own list, so later structural changes to source do not
            // affect the result.
            result.add(new ArrayList<>(source.subList(start, start + length)));
            start += length;
        }
        return result;
    }

    /**
     * 企业人力资源池实体：项目团队成员字段引用的基础资料
     */
    private static String getPoolEntity() {
        BasedataProp prop = EntityMetadataCache.getDataEntityType(PROJECT_TEAM)
                .getProperty("entryentity.subentryentity.enterprisehmrespo");
        return prop.getBaseEntityId();
    }
}
