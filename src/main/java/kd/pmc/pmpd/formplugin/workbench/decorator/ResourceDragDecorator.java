/*
 * Post-processes the gantt model once the base class has built it: the drag flag and the
 * left-click menu list of each task are adjusted from the executestatus field of getDynobj(), and
 * the current bill form id also decides whether menus are trimmed.
 */
package kd.pmc.pmpd.formplugin.workbench.decorator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;

/**
 * @description: 拖拽装饰器，executestatus：位置到达、位置离开和取消的不可以拖拽，pmpd_resourceplan_pre：位置离开和取消的去掉部分左键菜单
 */
public class ResourceDragDecorator extends AbstractGanttDecorator {


    /**
     * 生成甘特
     */
    @Override
    public void createGanttModel() {
        super.createGanttModel();

        // Runs after the base build, so these edits are the last ones applied to the tasks.
        decorateMethod();
    }

    /**
     * 对甘特上的task进行装饰，位置到达、位置离开和取消的不能拖拽，位置离开和取消的去掉部分左键菜单
     */
    private void decorateMethod() {
        List<GanttTaskModel> tasks = getComponent().getGanttTaskModel();

        for (GanttTaskModel task : tasks) {
            // The status is read from getDynobj(), not from the task, so within one call every
            // task gets the same result from both checks below.
            String executeStatus =   getDynobj().getString("executestatus");
            if (StringUtils.equals(ExecuteStatusEnum.ENTRANCE.getValue(),executeStatus)
                    || StringUtils.equals(ExecuteStatusEnum.DEPARTURE.getValue(),executeStatus)
                    || StringUtils.equals(ExecuteStatusEnum.CANCEL.getValue(),executeStatus) )
            {
                // Only ever set to false here; tasks with other statuses keep whatever draggable
                // value they already had.
                task.setDraggable(Boolean.FALSE);
            }

            /*位置离开和取消的去掉拆分、清除工作中心、首尾相接的左键菜单*/
            if ( StringUtils.equals(  ( getContext().getBillFormId()) ,  "pmpd_resourceplan_pre") &&
                   (StringUtils.equals(ExecuteStatusEnum.DEPARTURE.getValue(),executeStatus)
                    || StringUtils.equals(ExecuteStatusEnum.CANCEL.getValue(),executeStatus))
            ){
                // Tasks with an empty menu list are skipped and left untouched.
                if(!CollectionUtils.isEmpty(task.getMenus())){
                    List<GanttEnumModel> menus = task.getMenus();
                    // Entries are matched on getCbNumber() and a new filtered list replaces the
                    // old one, e.g. menus [breakup, copy] become [copy].
                    List<GanttEnumModel> collect = menus.stream().filter(x -> !Arrays.asList("breakup", "cleanWorkCenter", "nose to tail").contains(x.getCbNumber())).collect(Collectors.toList());
                    task.setMenus(collect);
                }
            }
        }
    }

}
