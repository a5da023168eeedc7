/*
 * List plugin behind the plan room occupation Gantt board. On initialize it sets the title and
 * hides the version type item. When data is created it caches the default display settings for the
 * page. Afterwards it registers the bar click command and the left tree and Gantt task menus, each
 * keyed by the list's bill form id.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 计划室占用看板列表插件
 */
public class PlanRoomGanttListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("计划室占用",
                "PlanRoomGanttListPlugin_1", "mmc-pmpd-formplugin", new Object[0])));
        this.getView().setVisible(Boolean.FALSE, new String[]{"tblversiontype"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        GanttPageShowModel pageShowModel = new GanttPageShowModel();
        pageShowModel.setIsVerticalMode(Boolean.TRUE);
        // Sets vertical layout, half-size cells, task borders, lines and row check boxes, stored
        // per page id under the defaultPageShowSet key.
        pageShowModel.setCellScale(new BigDecimal("0.5"));
        pageShowModel.setIsTaskBorderShow(Boolean.TRUE);
        pageShowModel.setIsLineShow(Boolean.TRUE);
        pageShowModel.setIsRowCheckBoxShow(Boolean.TRUE);
        GanttCacheUtils.cacheBigObject(this.getView().getPageId(), "defaultPageShowSet", pageShowModel);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"tbldel"});
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId(); // 获取计划室标识符

        // Registers the viewplanroom command on the shared singleton for this bill form id; the
        // Gantt task menu below uses the same key.
        GanttEventSingleton.getSingleInstance().registerEventCommand("viewplanroom",
                billFormId,
                "kd.bd.mpdm.formplugin.gantt.command.BarClickGtListCommand");
        // 左侧菜单加载
        GanttMenusUtils.registerMenums(ResManager.getLocaleString("详情",
                "ResourcePlanWorkBenchPlugin_0",
                "mmc-pmpd-formplugin"),
                "cellClickGtTreeList",
                0,
                "mpdm_planroom".concat("_").concat(billFormId));

        // 甘特菜单加载
        GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString("详情",
                "ResourcePlanWorkBenchPlugin_0",
                "mmc-pmpd-formplugin"),
                "viewplanroom",
                1,
                "pmpd_planroomuse".concat("_").concat(billFormId));
    }
}
