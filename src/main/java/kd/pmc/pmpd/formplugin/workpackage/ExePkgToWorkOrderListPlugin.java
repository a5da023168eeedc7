/*
 * Runs work-order generation for the ids in sortedIds as a background job and lists the matching
 * records. The list is filtered by the manageid and sortedIds the opener passed. On first open a
 * job is dispatched only if a newtask parameter is present, while the retry button dispatches one
 * without that check. Each dispatch disables retry. The job form's close comes back under action
 * generateWorkOrder, where the result is shown, the list is refreshed and retry is enabled again.
 */
package kd.pmc.pmpd.formplugin.workpackage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.pmc.pmpd.business.helper.OperationHelper;
import kd.pmc.pmpd.common.bigtask.BigTaskHelper;
import kd.pmc.pmpd.common.bigtask.JobFormInfoBuilder;
import kd.pmc.pmpd.common.bigtask.JobInfoBuilder;

/**
 * 执行工作包转工单，生成的结果列表。如果生成失败，点击【重新生成】按钮，重新尝试。
 */
public class ExePkgToWorkOrderListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Retry clicks reach click, which dispatches the job again.
        this.addClickListeners("retry");
    }

    private void refreshBillList(){
        BillList billList = this.getBillList();
        billList.refresh();
    }

    private BillList getBillList(){
        return (BillList) this.getControl("billlistap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object manageid = fsp.getCustomParam("manageid");
        // Without manageid the list is not restricted by manage.
        if (manageid!=null){
            e.getQFilters().add(new QFilter("manageid","=",manageid));
        }
        // sortedIds is a JSON array string, so "[11,12]" becomes the filter id in (11, 12); an
        // empty or absent value adds no id filter.
        String sortedIds  = (String) fsp.getCustomParam("sortedIds");
        if(StringUtils.isNotEmpty(sortedIds)){
            e.getQFilters().add(new QFilter("id","in",
                    SerializationUtils.fromJsonString(sortedIds,List.class)));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Passing true means opening the list starts a job only when the opener supplied newtask.
        dispatch(true);
    }

    private void dispatch(boolean rightnow){
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String newTask = (String) fsp.getCustomParam("newtask");
        String sortedIds  = (String) fsp.getCustomParam("sortedIds");
        // Only the presence of newtask matters; its value is never read. Retry passes false to
        // skip this check.
        if(rightnow && newTask==null){
            return;
        }

        // The task receives only sortedIds, the same string used for the list filter, which may be
        // null.
        Map<String,Object> params = new HashMap<>(2);
        params.put("sortedIds",sortedIds);

        JobInfo jobInfo = JobInfoBuilder.builder()
                .appId("pmpd")
                .name(ResManager.loadKDString("生成工单",
                        "WorkPackOperateEditPlugin_11", "mmc-pmpd-formplugin", new Object[0]))
                .taskClassName("kd.pmc.pmpd.formplugin.bigtask.WorkPackageGenerateWorkOrderTask")
                .params(params)
                .build();
        // The close callback routes the job form's closing to closedCallBack with action
        // generateWorkOrder; the job can't be stopped or moved to the background from the form.
        JobFormInfo jobFormInfo = JobFormInfoBuilder.builder()
                .jobInfo(jobInfo)
                .closeCallBack(new CloseCallBack(this,"generateWorkOrder"))
                .clickClassName("kd.pmc.pmpd.formplugin.bigtask.WorkPackageGenerateWorkOrderTaskClick")
                .canBackground(false)
                .canStop(false)
                .build();
        JobForm.dispatch(jobFormInfo,this.getView());

        // Retry stays disabled until workOrderCallBack enables it, so the button can't start a
        // second job before this one's form closes.
        this.getView().setEnable(Boolean.FALSE,"retry");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        /**
         * 工单生成任务回调
         */
        if ("generateWorkOrder".equals(actionId)) {
            workOrderCallBack(returnData, "generatemroorder");
        }
    }

    private void workOrderCallBack(Object returnData, String operationKey){
        if(returnData instanceof Map){
            BigTaskHelper.showBigTaskResult(getView(),(Map)returnData,data->{
                // The task result is a serialized OperationResult string, rebuilt here with its
                // ORM entity type.
                OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(String.valueOf(data),
                        OrmUtils.getDataEntityType(OperationResult.class));
                if (operationResult.isSuccess()){
                    getView().showSuccessNotification(ResManager.loadKDString(
                            "生成工单任务完成。", "ExePkgToWorkOrderListPlugin_0",
                            "mmc-pmpd-formplugin", new Object[0]));
                }else{
                    // Failures are shown against pmpd_exec_workpack with the operation key passed
                    // in, here generatemroorder.
                    OperationHelper.showOperationResult(
                            this.getView(), operationResult, "pmpd_exec_workpack",operationKey);
                }
            });
        }
        // Runs for any return data, including null or a non-map value, so retry is usable again
        // after the job form closes.
        this.refreshBillList();
        this.getView().setEnable(Boolean.TRUE,"retry");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("retry".equals(key)){
            // Passing false dispatches even when the opener gave no newtask.
            dispatch(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Always returns success to the parent, whatever the job outcome.
        this.getView().returnDataToParent("success");
    }

}
