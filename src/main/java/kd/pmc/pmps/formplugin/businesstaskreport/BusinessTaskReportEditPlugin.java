/*
 * Prefills and guards a business task report form. When the form is opened with a taskpkid custom
 * parameter, beforeBindData loads that task and sets both the business and task fields from it.
 * The task picker is cancelled with a tip while no business is chosen. Changing the business
 * clears the task, so the task cannot remain one that belongs to another business.
 */
package kd.pmc.pmps.formplugin.businesstaskreport;

import java.util.EventObject;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessTaskReportEditPlugin  extends AbstractFormPlugin implements  IBillPlugin, BeforeF7SelectListener {

    private static final String KEY_BUSINESS = "business";
    private static final String KEY_BUSINESSTASK = "businesstask";
    private static final String KEY_PMPS_BUSINESSTASK_F7 = "pmps_businesstask_f7";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast expects a Long, and without the parameter nothing is prefilled.
        Long pkId = (Long)this.getView().getFormShowParameter().getCustomParam("taskpkid");
        if (pkId != null) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(pkId, "pmps_businesstask");
            // The business is set before the task: propertyChanged clears the task whenever
            // business changes, so setting them in the reverse order could lose the task.
            this.getModel().setValue(KEY_BUSINESS, task.get(KEY_BUSINESS));
            this.getModel().setValue(KEY_BUSINESSTASK, task);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit businesstask = (BasedataEdit) this.getView().getControl(KEY_BUSINESSTASK);
        businesstask.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        //标识基础资料列表控件获取的单据的FormId
        String billFormId = showParameter.getBillFormId();
        // Routes by the bill form id of the picker's list, not by the field name, and only
        // pmps_businesstask_f7 is handled.
        switch (billFormId){
            case KEY_PMPS_BUSINESSTASK_F7:
              beforePmpsBusinessTaskF7(e);
                break;
            default:
                break;
        }
    }

    /**
     * beforePmpsBusinessTaskF7
     * 未选择商机时阻止选择任务
     * @param e
     */
    private void beforePmpsBusinessTaskF7(BeforeF7SelectEvent e) {
        // Blocks the picker only when business is empty and adds no list filter, so choosing a
        // business just unlocks the picker.
        DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_BUSINESS);
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择商机号，再选择任务。",		// 【任务】根据所属商机限制弹出
                    "BusinessTaskReportEditPlugin_0", "mmc-pmpd-formplugin", new Object[] {}));				// 【任务】根据所属商机限制弹出
            e.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Any change to business, including clearing it, empties the task field.
        if (StringUtils.equals(KEY_BUSINESS, fieldKey)) {
            this.getModel().setValue(KEY_BUSINESSTASK, null);
        }
    }

}
