/*
 * Assigns order numbers per project to tasks that are already saved, then writes them back. The
 * existing maximum for each project is read without the given tasks, and the list is then walked
 * in order, raising each project's counter by one per task.
 */
package kd.pmc.pmts.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务（pmts_task）取值帮助类
 */
public final class PmtsTaskValueHelper {

    private static final String TASK = "pmts_task";

    private static final String ORDER_NO = "orderno";

    private PmtsTaskValueHelper() {
    }

    /**
     * 按项目给任务编排序号：同一项目下接着该项目已有任务的最大序号依次加一，按列表顺序编排后保存
     *
     * @param tasks 已保存的任务
     */
    public static void setTaskOrderNo(List<DynamicObject> tasks) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        Set<Object> taskIds = new HashSet<>(tasks.size());
        Set<Long> projectIds = new HashSet<>(8);
        for (DynamicObject task : tasks) {
            taskIds.add(task.getPkValue());
            // Tasks with no project are grouped under 0 and numbered together.
            projectIds.add(getProjectId(task));
        }
        // 各项目已有任务（不含本次任务）的最大序号
        Map<Long, Integer> project2MaxOrderNo = new HashMap<>(projectIds.size());
        // Leaving out the given tasks keeps their own old numbers from raising the starting point
        // when they are renumbered.
        QFilter filter = new QFilter("projectnum", "in", projectIds).and(new QFilter("id", "not in", taskIds));
        for (DynamicObject row : QueryServiceHelper.query(TASK, "projectnum," + ORDER_NO, filter.toArray())) {
            project2MaxOrderNo.merge(row.getLong("projectnum"), row.getInt(ORDER_NO), Math::max);
        }
        for (DynamicObject task : tasks) {
            // merge adds 1 to the stored maximum, or starts at 1 when the project has none; for
            // example, a maximum of 5 and two tasks of that project give 6 and 7.
            int orderNo = project2MaxOrderNo.merge(getProjectId(task), 1, Integer::sum);
            task.set(ORDER_NO, orderNo);
        }
        SaveServiceHelper.update(tasks.toArray(new DynamicObject[0]));
    }

    private static long getProjectId(DynamicObject task) {
        DynamicObject project = task.getDynamicObject("projectnum");
        return project == null ? 0L : Long.parseLong(String.valueOf(project.getPkValue()));
    }
}
