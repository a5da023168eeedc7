/*
 * A list plugin for a Gantt workbench over resource plan data. On initialize it sets a localized
 * form title. After data is created it hides the delete toolbar item and registers event commands,
 * row and task context menus and a task decorator with shared singletons, keyed by the list's bill
 * form id. It then reacts to user actions: a successful "pre" operation opens the
 * pmpd_resourceplan_pre list in a new main tab in edit status. Version toolbar clicks and the
 * matching popup close callbacks are handed to ResourcePlanVersionHelper.
 */
package kd.pmc.pmpd.formplugin.workbench;

import java.util.Arrays;
import java.util.EventObject;

import kd.bd.mpdm.common.gantt.ganttmodel.AllTaskDecoratorSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmpd.resourceplan.ResourcePlanVersionHelper;

/**
 * <p>
 *     检修主资源计划对象甘特工作台
 * </p>
 */
public class ResourcePlanWorkBenchPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setFormTitle(new LocaleString(
            ResManager.loadKDString("检修主资源工作台", "ResourcePlanWorkBenchPlugin_6", "mmc-pmpd-formplugin")));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The bill form id from the list show parameters is part of every command and menu key
        // registered below, so registrations are separated per bill form.
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        this.getView().setVisible(Boolean.FALSE, new String[]{"tbldel"});

        //工作台事件注册
        GanttEventSingleton.getSingleInstance().registerEventCommand("toProject",billFormId,"kd.pmc.pmpd.formplugin.workbench.command.BarToProjectCommand");
        // "toProject" and "viewResourcePlan" are the same strings the task menus below pass as
        // their action, so a rename must be made in both places.
        GanttEventSingleton.getSingleInstance().registerEventCommand("viewResourcePlan",billFormId,"kd.pmc.pmpd.formplugin.workbench.command.ViewResourcePlanCommand");
        //注册菜单事件
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情", "ResourcePlanWorkBenchPlugin_0", "mmc-pmpd-formplugin"), "cellClickGtTreeList", 0, "pmpd_resourceplan"+"_"+billFormId);
        // The same detail entry is registered a second time under the work center key
        // "mpdm_workcenter_info", so both kinds of tree rows get it.
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情", "ResourcePlanWorkBenchPlugin_0", "mmc-pmpd-formplugin"), "cellClickGtTreeList", 0, "mpdm_workcenter_info"+"_"+billFormId);
        // The task menu for resource plan bars gets two entries, with 0 passed for the
        // linked-generation entry and 1 for the detail entry.
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("关联生成", "ResourcePlanWorkBenchPlugin_1", "mmc-pmpd-formplugin"), "toProject", 0, "pmpd_resourceplan"+"_"+billFormId);
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("详情", "ResourcePlanWorkBenchPlugin_0", "mmc-pmpd-formplugin"), "viewResourcePlan", 1, "pmpd_resourceplan"+"_"+billFormId);
        GanttMenusUtils.registerToDoTaskMenums(ResManager.getLocaleString("详情", "ResourcePlanWorkBenchPlugin_0", "mmc-pmpd-formplugin"), "viewResourcePlan", 0, "pmpd_resourceplan"+"_"+billFormId);
        //注册任务栏或者时间单元格式刷 装饰器类
        AllTaskDecoratorSingleton.getSingleInstance().registerDecoratorClass("pmpd_resourceplan","kd.pmc.pmpd.formplugin.workbench.decorator.ResourceLinkDecorator");

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // When the source is null the key becomes empty, and no branch below matches it.
        String key = op != null ? ((FormOperate)args.getSource()).getOperateKey() : "";
        if (StringUtils.equals(key, "pre")) {
            // A failed pre operation returns here, so the pre-list is opened only after success.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            // The result list is opened in a new main tab with edit status.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmpd_resourceplan_pre", false, 0, false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the three version items are forwarded to the helper; any other toolbar key is left
        // to the superclass handling above.
        if (Arrays.asList(new String[]{ResourcePlanVersionHelper.SAVEVERSION,
                ResourcePlanVersionHelper.VIEWVERSION, ResourcePlanVersionHelper.DELETEVERSION}).contains(itemKey)) {
            ResourcePlanVersionHelper.versionItemClick(this.getView(), this, itemKey);
        }
    }

    /**
     * 弹窗回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 处理弹框返回
        String actionId = closedCallBackEvent.getActionId();
        // Only close events from the save-version and select-version popups are forwarded, and the
        // whole event is passed to the helper.
        if (Arrays.asList(new String[] {ResourcePlanVersionHelper.CLOSE_SAVEVERSION,
                ResourcePlanVersionHelper.CLOSE_SELECTVERSION}).contains(actionId)) {
            ResourcePlanVersionHelper.verionClosedCallBack(this.getView(), closedCallBackEvent);

        }
    }
}
