/*
 * Static lookups for the project specification. Each method returns an empty collection at once
 * when its ids are null or empty. Otherwise it runs one QueryServiceHelper query (getWorkpack runs
 * two) and folds the flat result rows into a list, set or map. The outputs fit each other's
 * inputs: project ids feed getresoucePlanToProject and getWorkpack; work pack ids feed the job
 * card methods; the work area values feed getPlanningAreaToWorkArea; card ids feed getMroOrder;
 * and getWorkpack values feed getCustomerWorkpackToName. The class holds no state, so the methods
 * can be called in any order.
 */
package kd.pmc.pmpd.project.spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目规格书取数：资源计划与项目、工包与工卡、作业区与计划区域、工卡与工单、专业类别
 */
public final class ProjectSpecServcieHelper {

    private static final String RESOURCE_PLAN = "pmpd_resourceplan";

    private static final String EXEC_WORKPACK = "pmpd_exec_workpack";

    private static final String EXEC_WORKPACK_MANAGE = "pmpd_exec_workpack_manage";

    private static final String CUSTOMER_WKPKG_MODEL = "pmpd_customer_wkpkg_model";

    private static final String PLANNING_AREA = "fmm_planningarea";

    private static final String MRO_ORDER = "pom_mroorder";

    private static final String WORK_CATEGORY = "mpdm_workcategory";

    private ProjectSpecServcieHelper() {
    }

    /**
     * 资源计划的项目分录中的项目
     *
     * @param resourcePlanId 资源计划id
     * @return 项目id，按分录顺序
     */
    public static List<Long> getProjectToresoucePlan(Long resourcePlanId) {
        // Callers always get a non-null list, which is empty when there is no plan to read.
        List<Long> projectIds = new ArrayList<>(8);
        // A 0 id is treated the same as a missing one, so no query is run for it.
        if (resourcePlanId == null || resourcePlanId == 0L) {
            return projectIds;
        }
        QFilter filter = new QFilter("id", "=", resourcePlanId);
        // The select reads one row per project entry line, sorted by entry seq, so the list
        // follows the order of the entry table.
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getProjectToresoucePlan", RESOURCE_PLAN,
                "entry_project.projcet AS projectid", filter.toArray(), "entry_project.seq")) {
            long projectId = row.getLong("projectid");
            // Rows with project 0 are skipped, and a repeated project keeps its first position.
            // For example, entries 5, 0, 5, 7 give [5, 7]. The contains check is linear, which is
            // acceptable because the list is built from one plan's entries.
            if (projectId != 0L && !projectIds.contains(projectId)) {
                projectIds.add(projectId);
            }
        }
        return projectIds;
    }

    /**
     * 项目分录中含这些项目的当前版本资源计划
     *
     * @param projectIds 项目id
     * @return 资源计划id
     */
    public static Set<Long> getresoucePlanToProject(Set<Long> projectIds) {
        Set<Long> resourcePlanIds = new LinkedHashSet<>(4);
        if (projectIds == null || projectIds.isEmpty()) {
            return resourcePlanIds;
        }
        // Version 0 keeps only the current plans, so snapshot copies that carry a version id are
        // left out.
        QFilter filter = new QFilter("entry_project.projcet", "in", projectIds).and(new QFilter("version", "=", 0L));
        // The filter is on an entry field, so one plan can come back once per matching entry line;
        // the LinkedHashSet collapses these repeats and keeps ascending id order.
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getresoucePlanToProject", RESOURCE_PLAN,
                "id", filter.toArray(), "id")) {
            resourcePlanIds.add(row.getLong("id"));
        }
        return resourcePlanIds;
    }

    /**
     * 工包下的工卡及工卡的作业区
     *
     * @param workPacks 执行工作包id
     * @return key：工卡id，value：作业区id（无作业区为0）
     */
    public static Map<Long, Long> getJobCardToWorkpack(Set<Long> workPacks) {
        Map<Long, Long> result = new LinkedHashMap<>(16);
        if (workPacks == null || workPacks.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", workPacks);
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getJobCardToWorkpack", EXEC_WORKPACK,
                "entryentity.jobcard.id AS cardid, entryentity.jobcard.workarea AS workarea", filter.toArray(), "id")) {
            long cardId = row.getLong("cardid");
            // Entry lines without a job card are dropped. If a card appears in two packs, the
            // later row's work area replaces the earlier one, but the card keeps its first
            // position in the LinkedHashMap.
            if (cardId != 0L) {
                result.put(cardId, row.getLong("workarea"));
            }
        }
        return result;
    }

    /**
     * 工包下标记为大修工包内作业的工卡
     *
     * @param workPacks 执行工作包id
     * @return 工卡id
     */
    public static Set<Long> getJobCardToWorkpackByImportWorkMark(Set<Long> workPacks) {
        Set<Long> cardIds = new LinkedHashSet<>(16);
        if (workPacks == null || workPacks.isEmpty()) {
            return cardIds;
        }
        QFilter filter = new QFilter("id", "in", workPacks).and(new QFilter("entryentity.importworkmark", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getJobCardByImportWorkMark", EXEC_WORKPACK,
                "entryentity.jobcard.id AS cardid, entryentity.importworkmark AS importworkmark", filter.toArray(), "id")) {
            // 过滤条件按单据命中，分录行再按标识筛选
            if (row.getBoolean("importworkmark") && row.getLong("cardid") != 0L) {
                // The set collapses a card that is marked in more than one pack.
                cardIds.add(row.getLong("cardid"));
            }
        }
        return cardIds;
    }

    /**
     * 作业区所属的计划区域
     *
     * @param workAreas 作业区id
     * @return key：作业区id，value：计划区域id
     */
    public static Map<Long, Long> getPlanningAreaToWorkArea(Set<Long> workAreas) {
        Map<Long, Long> result = new HashMap<>(16);
        if (workAreas == null || workAreas.isEmpty()) {
            return result;
        }
        // Matching on the entry work area returns every entry row of a matching planning area,
        // including rows for work areas that were not asked for; the contains check below discards
        // those.
        QFilter filter = new QFilter("entryentity.workarea", "in", workAreas);
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getPlanningArea", PLANNING_AREA,
                "id, entryentity.workarea AS workarea", filter.toArray(), "id")) {
            long workArea = row.getLong("workarea");
            // 一个作业区只归属第一个计划区域
            if (workAreas.contains(workArea)) {
                // Rows come back ordered by planning area id, so the lowest id wins. For example,
                // if work area 9 sits in areas 20 and 12, the map gets 9 -> 12.
                result.putIfAbsent(workArea, row.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 工卡对应的工单
     *
     * @param jobcards 工卡id
     * @return key：工卡id，value：工单编号（billno）、所需资源与机型支持情况（entryresourcestatus）
     */
    public static Map<Long, Map<String, Object>> getMroOrder(Set<Long> jobcards) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        if (jobcards == null || jobcards.isEmpty()) {
            return result;
        }
        // The entry-level filter returns all entry rows of the matching orders, so rows for other
        // job cards are skipped in the loop.
        QFilter filter = new QFilter("treeentryentity.jobcard", "in", jobcards);
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getMroOrder", MRO_ORDER,
                "billno, treeentryentity.jobcard AS jobcard, treeentryentity.entryresourcestatus AS entryresourcestatus",
                filter.toArray(), "billno")) {
            long jobcard = row.getLong("jobcard");
            // Rows are sorted by billno, so the first order in that sort wins for each card. For
            // example, card 4 on orders B-2 and A-7 maps to A-7.
            if (!jobcards.contains(jobcard) || result.containsKey(jobcard)) {
                continue;
            }
            Map<String, Object> order = new HashMap<>(2);
            order.put("billno", row.getString("billno"));
            // The resource status is stored as the raw field value, with no conversion.
            order.put("entryresourcestatus", row.get("entryresourcestatus"));
            result.put(jobcard, order);
        }
        return result;
    }

    /**
     * 只保留有重大描述工卡的专业类别
     *
     * @param workcategories 专业类别id
     * @return 其中标记为只保留重大工卡的专业类别id
     */
    public static Set<Long> getWorkCategorieForName(Set<Long> workcategories) {
        Set<Long> result = new HashSet<>(8);
        if (workcategories == null || workcategories.isEmpty()) {
            return result;
        }
        // The majoronly flag narrows the input ids to the flagged categories; ids with no matching
        // record are simply absent from the result.
        QFilter filter = new QFilter("id", "in", workcategories).and(new QFilter("majoronly", "=", Boolean.TRUE));
        for (DynamicObject row : QueryServiceHelper.query(WORK_CATEGORY, "id", filter.toArray())) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * 专业类别名称与id
     *
     * @param workcategories 专业类别id
     * @return key：名称，value：id
     */
    public static Map<String, Long> getWorkCategorieForId(Set<Long> workcategories) {
        Map<String, Long> result = new HashMap<>(16);
        if (workcategories == null || workcategories.isEmpty()) {
            return result;
        }
        // No sort order is given to this query.
        for (DynamicObject row : QueryServiceHelper.query(WORK_CATEGORY, "id, name",
                new QFilter("id", "in", workcategories).toArray())) {
            // The map is keyed by name, so when two categories share a name only one id survives,
            // and this code does not fix which one.
            result.put(row.getString("name"), row.getLong("id"));
        }
        return result;
    }

    /**
     * 作业卡表体按专业类别展示的顺序：专业类别按编码排序的名称
     *
     * @return 专业类别名称
     */
    public static List<String> getWorkCategorieShowOrder() {
        List<String> names = new ArrayList<>(16);
        // A null filter reads every category, ordered by number. A name that appears twice keeps
        // its first position, so the order follows the lowest number carrying that name.
        for (DynamicObject row : QueryServiceHelper.query(WORK_CATEGORY, "name", null, "number")) {
            String name = row.getString("name");
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * 项目下的执行工作包及其客户工作包维护
     *
     * @param projectIds 项目id
     * @return key：执行工作包id，value：客户工作包维护id（无则为0）
     */
    public static Map<Long, Long> getWorkpack(Set<Long> projectIds) {
        Map<Long, Long> result = new LinkedHashMap<>(8);
        if (projectIds == null || projectIds.isEmpty()) {
            return result;
        }
        // The first step maps each work pack of the projects to its manage record, in ascending
        // work pack id order.
        Map<Long, Long> workPack2Manage = new LinkedHashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("ProjectSpecServcieHelper_getWorkpack", EXEC_WORKPACK,
                "id, manageid", new QFilter("project", "in", projectIds).toArray(), "id")) {
            workPack2Manage.put(row.getLong("id"), row.getLong("manageid"));
        }
        Map<Long, Long> manage2Customer = new HashMap<>(8);
        if (!workPack2Manage.isEmpty()) {
            // The second step maps those manage records to customer work pack records; the values
            // collection is passed to the "in" filter as it is.
            for (DynamicObject row : QueryServiceHelper.query(EXEC_WORKPACK_MANAGE, "id, customer_workpkgmanageid",
                    new QFilter("id", "in", workPack2Manage.values()).toArray())) {
                manage2Customer.put(row.getLong("id"), row.getLong("customer_workpkgmanageid"));
            }
        }
        for (Map.Entry<Long, Long> entry : workPack2Manage.entrySet()) {
            // A pack whose manage record was not found gets 0. For example, packs 1 -> 10 and 2 ->
            // 0 give {1: customer of 10, 2: 0}.
            result.put(entry.getKey(), manage2Customer.getOrDefault(entry.getValue(), 0L));
        }
        return result;
    }

    /**
     * 客户工作包维护下的工作包名称
     *
     * @param manageIds 客户工作包维护id
     * @return 工作包名称（去重，保持顺序）
     */
    public static Set<String> getCustomerWorkpackToName(Set<Long> manageIds) {
        Set<String> names = new LinkedHashSet<>(8);
        if (manageIds == null || manageIds.isEmpty()) {
            return names;
        }
        // Model rows are read in id order, so the set keeps the names in that order.
        for (DynamicObject row : QueryServiceHelper.query(CUSTOMER_WKPKG_MODEL, "workpkgname",
                new QFilter("wkpkgmaid", "in", manageIds).toArray(), "id")) {
            String name = row.getString("workpkgname");
            // Null and empty names are skipped, and the set drops repeated names.
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }
}
