/*
 * Chains the section entries of each task into gantt links in time order and marks the matching
 * bars as dashed. The sections of each task are sorted by start time, each section is linked to
 * the next one in linkMap, and each section id is mapped to its owning task in tasksMap. Next, the
 * cached taskDataList for the page and data model is read, and bars with cross object TASK and
 * cross type "3" are updated. Each such bar gets a dashed span over its task's estimated approach
 * and departure times and a link to the next section's bar, then the list is cached again and
 * returned.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttCrossObjectEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLinkTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAllTaskDecorator;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.cache.PageCache;

/**
 * @description: 连接
 */
public class ResourceLinkDecorator extends AbstractAllTaskDecorator {


    @Override
    public List<GanttTaskModel> decoratorTasks() {

        //获取到任务主单中可以任务中插卡的字段的fieldKey和fieldentityKey
        DynamicObject ganttSourceObj = getmGanttSourceObj();
        // times[0] is a path prefixed by the entry tag and one separator character, so the
        // substring below strips that prefix, e.g. "entry.starttime" becomes "starttime".
        String[] times = GanttUtils.getTimeFieldDataSource(GanttCrossObjectEnum.TASK.getValue(), "3", ganttSourceObj);
        String dataModelType = this.getContext().getDataModelType();
        PageCache pageCache = new PageCache(this.getPageId());
        // With no time field, nothing is linked or cached and null is returned.
        if (times.length > 0) {

            DynamicObject[] tasks = getTasks();
            String entryTag = getEntryTag();
            String taskUpFlag = "sectionresource";
            String startFiled = times[0].substring(entryTag.length() + 1);

            /*linkMap：key = 上一个section的id，value=当前section的id，tasksMap：key=当前section的id，value=所属任务*/
            Map<String, String> linkMap = new HashMap<>();
            Map<Object, DynamicObject> tasksMap = new HashMap<>(tasks.length);
            for (DynamicObject task : tasks) {

                DynamicObjectCollection col = task.getDynamicObjectCollection(entryTag);
                // The sort makes the chain follow start time; each section must have a start date
                // for compareTo to work.
                List<DynamicObject> collect = col.stream().sorted((x1, x2) -> {
                    Date date1 = x1.getDate(startFiled);
                    Date date2 = x2.getDate(startFiled);
                    return date1.compareTo(date2);
                }).collect(Collectors.toList());

                // key holds the previous section id and is reset for each task, so chains never
                // run from one task into another.
                String key = null;
                for (DynamicObject dynamicObject : collect) {

                    Object up = dynamicObject.get(taskUpFlag);
                    // For the mpdm_workcenter_info data model, only sections with a
                    // sectionresource value join the chain, so the chain bridges over sections
                    // without one; other models chain every section.
                    if (StringUtils.equals(dataModelType, "mpdm_workcenter_info")) {
                        if (Objects.nonNull(up)) {
                            key = getTaskMap(linkMap, tasksMap, task, key, dynamicObject);
                        }

                    } else {
                        key = getTaskMap(linkMap, tasksMap, task, key, dynamicObject);
                    }


                }
            }

            // The cached list must already be present, because its size is read straight away.
            List<GanttTaskModel> taskDataList = (List<GanttTaskModel>) GanttCacheUtils.getCacheBigObjectWithDataModel(pageCache, dataModelType, "taskDataList");
            // Maps section entry id to bar id: links must point at bar ids, while linkMap holds
            // entry ids.
            Map<String, String> taskMap = new HashMap<>(taskDataList.size());
            for (GanttTaskModel ganttTaskModel : taskDataList) {
                if (GanttCrossObjectEnum.TASK.getValue().equals(ganttTaskModel.getCrossObj()) && "3".equals(ganttTaskModel.getCrossType())) {
                    taskMap.put(ganttTaskModel.getTaskEntryId(), ganttTaskModel.getTaskId());

                    DynamicObject task = tasksMap.get(ganttTaskModel.getTaskEntryId());
                    if (task != null) {
                        ganttTaskModel.setIsDashedBar(true);
                        // A missing estimated time becomes 0L milliseconds rather than null.
                        ganttTaskModel.setDashedStartDate(task.getDate("estiapproachtime") == null ? 0L : task.getDate("estiapproachtime").getTime());
                        ganttTaskModel.setDashedEndDate(task.getDate("estideparttime") == null ? 0L : task.getDate("estideparttime").getTime());
                    }
                }
            }
            // A second pass is needed so that taskMap is complete before any bar looks up the bar
            // id of a later section.
            for (GanttTaskModel ganttTaskModel : taskDataList) {
                if (GanttCrossObjectEnum.TASK.getValue().equals(ganttTaskModel.getCrossObj()) && "3".equals(ganttTaskModel.getCrossType())) {
                    GanttLinkTaskModel ganttLinkTaskModel = new GanttLinkTaskModel();
                    ganttLinkTaskModel.setEndLinePosType("pre");
                    ganttLinkTaskModel.setStartLinePosType("next");
                    ganttLinkTaskModel.setTaskId(ganttTaskModel.getTaskId());

                    // Example: sections A, B, C in time order give linkMap A→B and B→C, so bar A
                    // links to bar B, bar B to bar C, and bar C gets no link; setTaskLink replaces
                    // the bar's links with this single one.
                    String next = linkMap.get(ganttTaskModel.getTaskEntryId());
                    if (StringUtils.isNotBlank(next)) {
                        String taskLinkId = taskMap.get(next);
                        ganttLinkTaskModel.setTaskLinkId(taskLinkId);
                        ganttTaskModel.setTaskLink(Collections.singletonList(ganttLinkTaskModel));
                    }

                }
            }
            // Writes the list back so the page cache holds the dashed bars and links set above.
            GanttCacheUtils.cacheBigObjectWithDataModel(pageCache, dataModelType, "taskDataList", taskDataList);
            return taskDataList;
        }
        return null;
    }


    /**
     * 记录上一个section到当前section的连接及当前section所属任务，返回当前section的id
     */
    private String getTaskMap(Map<String, String> linkMap, Map<Object, DynamicObject> tasksMap, DynamicObject task, String key, DynamicObject dynamicObject) {
        String id = dynamicObject.get("id").toString();
        // A blank key marks the first section of a task, for which no link is recorded.
        if (StringUtils.isNotBlank(key)) {
            linkMap.put(key, id);
        }
        // The current id becomes the previous one for the next section in the sorted order.
        key = id;
        tasksMap.put(id, task);
        return key;
    }

}
