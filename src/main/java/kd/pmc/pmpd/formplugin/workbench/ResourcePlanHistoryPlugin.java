/*
 * Sets up a gantt list view of resource-plan history in afterCreateNewData. It hides two toolbar
 * items and registers the "viewResourcePlan" command under this list's bill form id. It then
 * registers "详情" menus for plan and work-center cells, for tasks and for to-do tasks, and finally
 * a link decorator for pmpd_resourceplan.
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
public class ResourcePlanHistoryPlugin extends AbstractListPlugin {
	
	/**
	 * Empty override with no super call, so the base class's beforeBindData work does not run for
	 * this list.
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
		
		// The bill form id becomes the suffix of every menu key, e.g. "pmpd_resourceplan_" plus
		// this id, which scopes the menus to this list.
		String referenced = formShowParameter.getBillFormId();

		
		// The command is registered before the menus that fire "viewResourcePlan".
		GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourcePlan",
                referenced, "kd.pmc.pmpd.formplugin.workbench.command.ViewResourcePlanCommand");

        // Cell-click menus on plan rows and on work-center rows use the same "cellClickGtTreeList"
        // event.
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanHistoryPlugin_0","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanHistoryPlugin_0","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"mpdm_workcenter_info".concat("_").concat(referenced));
        
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanHistoryPlugin_0","mmc-pmpd-formplugin"), "viewResourcePlan", 1,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanHistoryPlugin_0","mmc-pmpd-formplugin"), "viewResourcePlan", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        //设置关联关系
        AllTaskDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan",
    			"kd.pmc.pmpd.formplugin.workbench.decorator.ResourceLinkDecorator");
		
	}
	
}
