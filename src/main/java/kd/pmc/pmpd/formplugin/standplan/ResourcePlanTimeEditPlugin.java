/*
 * Drives a pop-up that edits a resource plan's actual arrival and departure times. The caller
 * passes "optionType" and "id" as custom parameters. preOpenForm sets the caption, and
 * afterCreateNewData loads the record's two times into the model. afterBindData sets the picker
 * defaults and a lower bound on departure, and propertyChanged hands boundary checks to
 * DateTimeCheckHelper in departure mode. afterDoOperation, after a successful "confirm", sends the
 * formatted times back to the parent and closes the pop-up. Only the exact value "departure"
 * selects departure mode; any other value, including a missing one, is handled as arrival.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.common.helper.DateTimeCheckHelper;
import kd.pmc.pmpd.common.helper.control.DateTimeEditHelper;

/**
 *
 * @description 弹框实现编辑实际进场和离场时间功能
 *
 */
 public class ResourcePlanTimeEditPlugin extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";
    private static final String REALAPPROACHTIME = "realapproachtime";
    private static final String REALDEPARTTIME = "realdeparttime";
    /**
     * Custom-parameter key read by every handler below; the value "departure" switches the form
     * into departure mode.
     */
    private static final String OPTIONTYPE = "optionType";//离场 or 进场 操作
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs E){
        super.preOpenForm(E);
        // The caption is chosen before the form opens, so a null or unknown option type falls to
        // the arrival caption.
        FormShowParameter showParameter = (FormShowParameter)E.getSource();
        String optionType = (String)showParameter.getCustomParam(OPTIONTYPE);
        if (StringUtils.equals(optionType,"departure"))
            showParameter.setCaption(ResManager.loadKDString("离场操作","ResourcePlanTimeEditPlugin_0","mmc-pmpd-formplugin"));
        else
            showParameter.setCaption(ResManager.loadKDString("入场操作","ResourcePlanTimeEditPlugin_1","mmc-pmpd-formplugin"));

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String optionType = (String)getView().getFormShowParameter().getCustomParam(OPTIONTYPE);
        // The caller must pass the plan's primary key as a Long; loadSingle reads only the two
        // time fields.
        Long id = (Long)getView().getFormShowParameter().getCustomParam("id");//获取单据主键
        DynamicObject resourcePlan = BusinessDataServiceHelper.loadSingle(id,"pmpd_resourceplan","realapproachtime, realdeparttime");
        Date startDate = resourcePlan.getDate(REALAPPROACHTIME);
        Date endTime = resourcePlan.getDate(REALDEPARTTIME);
        //设置 实际离场时间、实际进场时间
        getModel().setValue(REALAPPROACHTIME,startDate);
        // Both fields start from the stored values, so a plan that already has times shows them
        // for editing.
        getModel().setValue(REALDEPARTTIME,endTime);

        //判断是否已经设置过实际进场时间 或者 是否是 离场操作
        if (StringUtils.equals(optionType,"departure")) {
            //设置了实际进场时间,则进场时间不可编辑
            if (startDate != null)
                getView().setEnable(Boolean.FALSE,"realapproachtime");
        }else {
            // In arrival mode the departure field is hidden and filled with the current time, but
            // afterDoOperation sends only startDate back in this mode.
            getView().setVisible(Boolean.FALSE,"realdeparttime");
            getModel().setValue(REALDEPARTTIME,new Date());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The time zone comes from the arrival control and is reused for both format strings.
        TimeZone timeZone = DateTimeEditHelper.getTimeZone(getView(), REALAPPROACHTIME);
        String optionType = (String)getView().getFormShowParameter().getCustomParam(OPTIONTYPE);
        String formatString = DateTimeEditHelper.getMinFormatString(timeZone);
        // The arrival picker always gets the min-format default; the departure picker gets the
        // max-format default only in departure mode.
        DateTimeEditHelper.setDefaultSelectedDate(getView(),
                formatString, Collections.singletonList(REALAPPROACHTIME));
        if (StringUtils.equals(optionType,"departure")) {
            formatString = DateTimeEditHelper.getMaxFormatString(timeZone);
            DateTimeEditHelper.setDefaultSelectedDate(getView(),
                    formatString, Collections.singletonList(REALDEPARTTIME));
        }
        //实际离场日期不可选择比实际进场更早,可以选择同一天，但不能比实际进场时间更早
        Date startDate = (Date) getModel().getValue(REALAPPROACHTIME);
        // With no arrival time, no lower bound is placed on the departure picker, so any departure
        // date stays selectable.
        if (startDate != null) {
            DateTimeEdit dateTimeEdit = ((DateTimeEdit) this.getControl(REALDEPARTTIME));
            dateTimeEdit.setMinDate(startDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String optionType = (String)getView().getFormShowParameter().getCustomParam(OPTIONTYPE);
        if (StringUtils.equals(optionType,"departure")){
            String name = e.getProperty().getName();
            // Only the first change entry is read, so this handler expects one changed value per
            // event.
            ChangeData changeSet = e.getChangeSet()[0];
            Object newValue = changeSet.getNewValue();
            /* 实际离场时间改变 或者 实际进场时间改变
             * 有强制改变默认时分秒,或进行时间边界校验
             */
            if (StringUtils.equals(REALAPPROACHTIME,name)) {
                Date startDateTime = ((Date) newValue);
                // When arrival is cleared, the picker default is reset (flag true for arrival)
                // before the bound check runs with a null time.
                if (startDateTime == null) {
                    DateTimeEditHelper.setDefaultSelectedDate(getView(), REALAPPROACHTIME, true);
                }
                // Delegates the check of the new arrival time against the departure field, passing
                // the message shown when the order is broken.
                DateTimeCheckHelper.startDateTimeChanged(getView(), startDateTime, REALDEPARTTIME,
                        ResManager.loadKDString("实际离场时间>实际进场时间", "ResourcePlanEditPlugin_8",
                                "mmc-pmpd-formplugin"), null);
            } else if (StringUtils.equals(REALDEPARTTIME,name)) {
                Date endDateTime = ((Date) newValue);
                if (endDateTime == null) {
                    // A cleared departure resets its picker default with flag false, mirroring the
                    // arrival case.
                    DateTimeEditHelper.setDefaultSelectedDate(getView(), REALDEPARTTIME, false);
                }
                DateTimeCheckHelper.endDateTimeChanged(getView(), endDateTime, REALAPPROACHTIME,REALDEPARTTIME,null);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        boolean success = args.getOperationResult().isSuccess();
        // Nothing is returned unless the "confirm" operation itself succeeded.
        if ("confirm".equals(operateKey) && success) {
            Date startDate = (Date)getModel().getValue(REALAPPROACHTIME);
            Date endDate = (Date)getModel().getValue(REALDEPARTTIME);
            String optionType = (String)getView().getFormShowParameter().getCustomParam(OPTIONTYPE);
            //有效性验证
            if (StringUtils.equals(optionType,"departure")) {
                // Equal times fail this test, because after() is strict: arrival 10:00 and
                // departure 10:00 show the tip, and the pop-up stays open.
                if (!endDate.after(startDate)) {
                    getView().showTipNotification(ResManager.loadKDString("“实际离场时间”需大于“实际进场时间”。","ResourcePlanDateValidator_1", "mmc-pmpd-opplugin"));
                    return;
                }
            }
            Long id = (Long)getView().getFormShowParameter().getCustomParam("id");
            Map<String, String> returnMap = new HashMap<>(2);
            // Both times are formatted to whole seconds in the JVM's default time zone, and the
            // parent receives them as strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            returnMap.put("startDate", sdf.format(startDate));
            // endDate is sent only in departure mode, so in arrival mode the parent gets
            // startDate, optionType and id.
            if (StringUtils.equals(optionType,"departure"))
                returnMap.put("endDate", sdf.format(endDate));
            returnMap.put(OPTIONTYPE,optionType);
            returnMap.put("id",id.toString());
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }
}
