/*
 * Sets up the pre-scheduling gantt workbench list. initialize sets the title. afterCreateNewData
 * hides two toolbar items, registers a link decorator and then pairs gantt command classes with
 * menu entries under this list's bill form id: details, split ("breakup"), move to pending
 * ("cleanWorkCenter") and "nose to tail". itemClick passes the three version buttons to
 * ResourcePlanVersionHelper. closedCallBack sends version dialog results back to that helper and
 * refreshes the gantt once a split dialog closes with data.
 */
package kd.pmc.pmpd.formplugin.workbench;

import java.util.Arrays;
import java.util.EventObject;

import kd.bd.mpdm.common.gantt.ganttmodel.AllTaskDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmpd.resourceplan.ResourcePlanVersionHelper;

/**
 * 排程方案
 */
public class ResourcePlanPrePlugin extends AbstractListPlugin {

	@Override
	public void initialize() { 
		super.initialize();
		// The title is set in initialize, before any data is bound.
		getView().setFormTitle(new LocaleString(ResManager.loadKDString("检修主资源工作台—预排",
				"ResourcePlanPrePlugin_3","mmc-pmpd-formplugin")));  
	}
	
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
		
		//设置关联关系
        AllTaskDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan",
    			"kd.pmc.pmpd.formplugin.workbench.decorator.ResourceLinkDecorator");
		
		// The bill form id read here scopes every command and menu key below.
		ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
		
		String referenced = formShowParameter.getBillFormId();
		
		// This two-argument call registers "viewResourcePlan" without a form id; the same key is
		// registered again with the form id further down.
		GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourcePlan",
                "kd.pmc.pmpd.formplugin.workbench.command.ViewResourcePlanCommand");

        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanPrePlugin_1","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanPrePlugin_1","mmc-pmpd-formplugin"), "cellClickGtTreeList", 0,
        		"mpdm_workcenter_info".concat("_").concat(referenced));
        
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanPrePlugin_1","mmc-pmpd-formplugin"), "viewResourcePlan", 1,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        // Task and to-do menus both fire the same "viewResourcePlan" command.
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("详情",
        			"ResourcePlanPrePlugin_1","mmc-pmpd-formplugin"), "viewResourcePlan", 0,
        		"pmpd_resourceplan".concat("_").concat(referenced));
        
        GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourcePlan",
        		referenced, "kd.pmc.pmpd.formplugin.workbench.command.ViewResourcePlanCommand");
        
        // "breakup" runs ResourcePlanPlaceTimeSetCommand; its dialog's close arrives in
        // closedCallBack as "placetimeset".
        GanttEventSingleton.getSingleInstance().registerEventCommand("breakup",
        		referenced, "kd.pmc.pmpd.formplugin.workbench.command.ResourcePlanPlaceTimeSetCommand");
		
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("拆分",
    			"ResourcePlanPrePlugin_2","mmc-pmpd-formplugin"), "breakup", 2,
        		"pmpd_resourceplan".concat("_").concat(referenced));
		
		//增加到待排
		GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("拆分",
    			"ResourcePlanPrePlugin_2","mmc-pmpd-formplugin"), "breakup", 2,
        		"pmpd_resourceplan".concat("_").concat(referenced));
		
		// "cleanWorkCenter" is registered as a task menu only, with no to-do counterpart.
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("放入待排",
    			"ResourcePlanPrePlugin_4","mmc-pmpd-formplugin"), "cleanWorkCenter", 3,
        		"pmpd_resourceplan".concat("_").concat(referenced));
		
		GanttEventSingleton.getSingleInstance().registerEventCommand("cleanWorkCenter",
        		referenced, "kd.pmc.pmpd.formplugin.workbench.command.CleanWorkCenterCommand");
		
		// The string "nose to tail" serves as the menu label, the menu event and the command key,
		// so all three must stay identical.
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("nose to tail",
    			"ResourcePlanPrePlugin_5","mmc-pmpd-formplugin"), "nose to tail", 3,
        		"pmpd_resourceplan".concat("_").concat(referenced));
		
		//增加到待排
		GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("nose to tail",
    			"ResourcePlanPrePlugin_5","mmc-pmpd-formplugin"), "nose to tail", 3,
        		"pmpd_resourceplan".concat("_").concat(referenced));
		
		// Binds the "nose to tail" event used by both menus above to ViewNoseToTailCommand.
		GanttEventSingleton.getSingleInstance().registerEventCommand("nose to tail",
        		referenced, "kd.pmc.pmpd.formplugin.workbench.command.ViewNoseToTailCommand");
	}
	
	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // Only the save, view and delete version keys are handled; other toolbar items fall
        // through to the base behaviour.
        if(Arrays.asList(ResourcePlanVersionHelper.SAVEVERSION, ResourcePlanVersionHelper.VIEWVERSION, 
        		ResourcePlanVersionHelper.DELETEVERSION).contains(operationKey)){
        	ResourcePlanVersionHelper.versionItemClick(this.getView(), this, operationKey);
        }
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both version dialogs, save and select, report back through one helper callback.
        if (Arrays.asList(ResourcePlanVersionHelper.CLOSE_SAVEVERSION,
        		ResourcePlanVersionHelper.CLOSE_SELECTVERSION).contains(actionId)) {
        	// 版本回调
        	ResourcePlanVersionHelper.verionClosedCallBack(this.getView(), closedCallBackEvent);
        } else if (StringUtils.equals(actionId, "placetimeset")) {
        	Object returnData = closedCallBackEvent.getReturnData();
        	// A split dialog closed without return data leaves the gantt as it is; any returned
        	// value triggers a full refresh.
        	if (returnData != null) {
        		//拆分回调，刷新一下
    			GanttUtils.ganttRefresh(this.getView());
        	}
        }
    }	
	
}
