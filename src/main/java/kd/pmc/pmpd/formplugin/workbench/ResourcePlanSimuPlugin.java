/*
 * Sets up the simulation gantt list in afterCreateNewData. It hides two toolbar items and
 * registers the link decorator for pmpd_resourceplan. It then registers "viewResourcePlan" and
 * "deleteSimuResource" as commands under this list's bill form id, together with menus that fire
 * them: delete on tasks and to-do tasks, and details on plan cells, work-center cells, tasks and
 * to-do tasks.
 */
package kd.pmc.pmpd.formplugin.workbench;

import java.util.EventObject;

import kd.bd.mpdm.common.gantt.ganttmodel.AllTaskDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 排程方案
 */
public class ResourcePlanSimuPlugin extends AbstractListPlugin {
	
	/**
	 * Empty override with no super call, so the base beforeBindData does not run.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	
		// 移除删除按钮
		getView().setVisible(Boolean.FALSE, "tbldel", "tblversiontype");
		ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();

		// Every command and menu key below ends with "_" plus this bill form id, so registrations
		// from different lists stay apart.
		String referenced = formShowParameter.getBillFormId();
		
		//设置关联关系
        AllTaskDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan",
    			"kd.pmc.pmpd.formplugin.workbench.decorator.ResourceLinkDecorator");
	
		GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourcePlan",
                referenced, "kd.pmc.pmpd.formplugin.workbench.command.ViewResourcePlanCommand");
		
		// The delete command is bound before the delete menus that fire it.
		GanttEventSingleton.getSingleInstance().registerEventCommand("deleteSimuResource",
                referenced, "kd.pmc.pmpd.formplugin.workbench.command.DeleteSimuResourcePlanCommand");
		
		// Delete is offered on both tasks and to-do tasks with the same index argument, 3.
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("删除",
    			"ResourcePlanSimuPlugin_0","mmc-pmpd-formplugin"), "deleteSimuResource", 3,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("删除",
    			"ResourcePlanSimuPlugin_0","mmc-pmpd-formplugin"), "deleteSimuResource", 3,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        // Cell-click details for plan rows and for work-center rows share the
        // "cellClickGtTreeList" event and differ only in their key prefix.
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanSimuPlugin_1","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanSimuPlugin_1","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"mpdm_workcenter_info".concat("_").concat(referenced));
        
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanSimuPlugin_1","mmc-pmpd-formplugin"), "viewResourcePlan", 1,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        // To-do tasks use index 0 for details where task menus use 1, matching the other two
        // workbench lists.
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanSimuPlugin_1","mmc-pmpd-formplugin"), "viewResourcePlan", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
	}
	
}
