/*
 * Shows a report inside a tab page of this form when that tab is selected. registerListener
 * subscribes the plugin to tab selection on tabap and to item clicks on toolbarap. tabSelected
 * then opens the report form pm_purorderbillrpt_new with TestReportPlugin attached.
 */
package kd.pmc.pmpd.formplugin.base;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

/**
 * 测试ui：选中页签时在页签内显示报表
 */
public class TestShowTrdUiPlugin extends AbstractFormPlugin implements TabSelectListener
{
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
    }
    
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (tabSelectEvent.getTabKey().equals("tabpageap")) {
            ReportShowParameter reportShowParameter = new ReportShowParameter();
            reportShowParameter.setFormId("pm_purorderbillrpt_new");
            // InContainer with target key tabpageap places the report in the selected tab page
            // rather than a separate window, and the fixed page id is used in place of a generated
            // one.
            reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            reportShowParameter.getOpenStyle().setTargetKey("tabpageap");
            reportShowParameter.setPageId("pm_purorderbillrpt_new_00000000001");
            reportShowParameter.addCustPlugin("kd.pmc.pmpd.formplugin.base.TestReportPlugin");
            getView().showForm(reportShowParameter);
        }
        
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("baritemap")) {

        }
    }
    
}
