/*
 * Edit form for a plan room occupation bill. Changing the plan room or the occupation start or end
 * time rebuilds the entry grid through PlanRoomHelper. The two time pickers are bounded against
 * each other so the end stays at least one second after the start. Clicking the resource plan
 * number runs the selectrepl operation and clicking the project picker runs selectpro. On load the
 * projects of the linked resource plan are filled in, and a failed save or submit gets a clearer
 * message when the resource plan number is not unique.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.TimeZone;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmpd.common.helper.control.DateTimeEditHelper;
import kd.pmc.pmps.business.standplan.PlanRoomHelper;

/**
 * @description 计划室表单插件
 */
public class PlanRoomEditPlugin extends AbstractBillPlugIn {

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮点击事件
        this.addClickListeners("resplannum");
        // 设置项目前置F7事件
        BasedataEdit projects = (BasedataEdit) this.getControl("projects");
        // Project selection goes through projectBeforeSelect, which can cancel the standard
        // picker.
        projects.addBeforeF7SelectListener(this::projectBeforeSelect);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "planroom":
                buildPlanRoomEntry();
                break;
            case "resplannum":
                resourcePlanChanged(e);
                break;
            case "occstarttime":
                // The new start time first narrows the end picker, and then the entries are
                // rebuilt from the updated bill.
                Date date = (Date) e.getChangeSet()[0].getNewValue();
                this.timeChanged(date, true, "occendtime");
                buildPlanRoomEntry();
                break;
            case "occendtime":
                date = (Date) e.getChangeSet()[0].getNewValue();
                this.timeChanged(date, false, "occstarttime");
                buildPlanRoomEntry();
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Bounds are applied from the stored values on every bind, so a reopened bill gets the
        // same mutual limits as one edited in place.
        this.timeChanged((Date) this.getModel().getValue("occstarttime"), true, "occendtime");
        this.timeChanged((Date) this.getModel().getValue("occendtime"), false, "occstarttime");
        // 新增时填充申请组织
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            this.getModel().setValue("applyorg", RequestContext.get().getOrgId());
            // Resets the dirty flag so the default organisation alone does not count as an unsaved
            // change.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 填充默认占用时间
        this.initDefaultSelectedDate();
        // 设置项目字段
        this.setResourcePlanProject();
    }

    /**
     * 设置资源计划项目字段值
     */
    private void setResourcePlanProject() {
        Long resPlan = (Long) this.getModel().getValue("resplan");
        if (resPlan == null || resPlan == 0L) {
            return;
        }
        // One row comes back per project entry of the plan. The first column of each row is the
        // project id, and the whole array is set on the projects field.
        DynamicObjectCollection objs = QueryServiceHelper.query("pmpd_resourceplan",
                "entry_project.projcet",
                new QFilter("id", "=", resPlan).toArray());
        if (objs.isEmpty()) {
            return;
        }
        Object[] pks = objs.stream().map(i -> i.get(0)).toArray();
        this.getModel().setValue("projects", pks);
        // Keeps the loaded bill from being marked as changed after the projects are filled.
        this.getModel().setDataChanged(false);
    }

    /**
     * 填充默认占用时间方法
     */
    protected void initDefaultSelectedDate() {
        TimeZone timeZone = DateTimeEditHelper.getTimeZone(this.getView(), "occstarttime");

        String minFormatString = DateTimeEditHelper.getMinFormatString(timeZone);
        String maxFormatString = DateTimeEditHelper.getMaxFormatString(timeZone);

        DateTimeEditHelper.setDefaultSelectedDate(this.getView(), minFormatString,
                Lists.newArrayList("occstarttime"));
        DateTimeEditHelper.setDefaultSelectedDate(this.getView(), maxFormatString,
                Lists.newArrayList("occendtime"));
    }

    /**
     * 时间字段时间改变
     */
    private void timeChanged(Date date, boolean isStartTime, String field) {
        // A start time raises the minimum of the end picker to start plus 1000 ms, and an end time
        // lowers the maximum of the start picker to end minus 1000 ms. For example, a start of
        // 10:00:00 gives an end minimum of 10:00:01, and an end of 18:00:00 gives a start maximum
        // of 17:59:59.
        long sec = 1000;
        if (!isStartTime) {
            sec = -sec;
        }
        if (date != null) {
            date = new Date(date.getTime() + sec);
        }
        DateTimeEdit timeEdit = (DateTimeEdit) this.getControl(field);
        if (isStartTime) {
            // A null date sets the bound to epoch zero for a minimum or to the fixed large
            // timestamp for a maximum, so a cleared field no longer limits the other one.
            if (date == null) {
                date = new Date(0L);
            }
            timeEdit.setMinDate(date);
        } else {
            if (date == null) {
                date = new Date(100000000000000L);
            }
            timeEdit.setMaxDate(date);
        }
    }

    /**
     * 资源计划字段改变
     */
    private void resourcePlanChanged(PropertyChangedArgs e) {
        // Only a cleared number is handled: the linked plan and the values tied to it (equipment,
        // models and projects) are emptied. A non-empty value changes nothing here.
        String resPlanNum = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isEmpty(resPlanNum)) {
            this.getModel().setValue("resplan", null);
            // 清空计划室设备、模组
            this.getModel().setValue("equipment", null);
            this.getModel().setValue("model", null);
            this.getModel().setValue("fixmodel", null);
            // 清空项目信息
            this.getModel().setValue("projects", null);
        }
    }

    /**
     * 构造计划室分录
     */
    private void buildPlanRoomEntry() {
        // The helper receives the whole bill entity, and the entry grid is refreshed afterwards so
        // the client shows its current rows.
        DynamicObject dy = this.getModel().getDataEntity(true);
        PlanRoomHelper.setPlanRoomResource(dy);
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("resplannum", key)) {
            // 展示资源计划编码选择界面
            this.showResourcePlanForm();
        }
    }

    /**
     * 展示工作台
     */
    private void showResourcePlanForm() {
        this.getView().invokeOperation("selectrepl");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
    }

    /**
     * 资源计划关闭回调
     */
    private void resourcePlanCloseBack(ClosedCallBackEvent event) {
    }

    /**
     * 操作执行后调用
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        String key = args.getOperateKey();
        // Only failed save or submit results are rewritten; successful results and other
        // operations pass through unchanged.
        if ((StringUtils.equals("save", key)
                || StringUtils.equals("submit", key))
                && operationResult != null
                && !operationResult.isSuccess()) {
            this.changeErrorMsg(operationResult);
        }
    }

    public void changeErrorMsg(OperationResult operationResult) {
        ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = validateResultCollection.getValidateErrors();
        for (ValidateResult validateResult : validateResults) {
            // Skips any error that is not a group uniqueness check including resplannum, and any
            // such check with no error entries. Only the first error entry's message is replaced,
            // with the current resource plan number put into the %s placeholder.
            if (!(validateResult instanceof GroupFieldsUniqueValidateResult)
                    || !((GroupFieldsUniqueValidateResult) validateResult).getFieldKeys().contains("resplannum")) {
                continue;
            }
            List<OperateErrorInfo> errorInfos = validateResult.getAllErrorInfo();
            if (CollectionUtils.isEmpty(errorInfos)) {
                continue;
            }
            OperateErrorInfo errorInfo = errorInfos.get(0);
            String resNum = (String) this.getModel().getValue("resplannum");
            errorInfo.setMessage(String.format(ResManager.loadKDString("检修主资源计划编码 值 “%s” 已存在计划室占用单，请重新选择。",
                    "PlanRoomEditPlugin_0", "mmc-pmpd-formplugin", new Object[0]), resNum));
        }
    }

    /**
     * 项目选择事件
     */
    private void projectBeforeSelect(BeforeF7SelectEvent event) {
        // Only a click on the picker is cancelled and replaced by the selectpro operation; other
        // sources of F7 selection proceed normally.
        if ("click".equals(event.getSourceMethod())) {
            event.setCancel(true);
            this.getView().invokeOperation("selectpro");
        }
    }
}
