/*
 * Edits one scheduled task and its companion parameter record that together drive automatic hour
 * calculation. On new data it reads the task's cron plan into the enable flag, day-of-month and
 * time-of-day fields. It also loads the current-month flag and three serialized filter conditions
 * from the parameter record, seeding two entry rows for fixed and not-fixed hours. Clicking a
 * filter field opens a modal condition form, and its close callback stores the returned JSON in a
 * hidden tag field and readable text in the visible field via convertFilterCondition. The OK
 * button writes everything back, rebuilding the cron plan and saving both records.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.CollectionUtils;

/**
 * 自动工时计算设置插件
 */
public class AutocalHourSettingPlugin extends AbstractFormPlugin {
    /**
     * Primary key of the scheduled task record this form edits; both afterCreateNewData and
     * updatePlan load it with this key.
     */
    private final static String taskplanid = "2S+FNV4EUWJ=";// 定时任务id

    private final static String taskplanEntity = "sch_schedule";// 定时任务实体
    private final static String jobEntity = "sch_job";// 任务实体
    private final static String BTNOK = "btnok";// 确定按钮
    private final static String STATUS = "status";// 定时任务状态
    private final static String PLAN = "plan";
    private final static String ENTRYENTITY = "entryentity";// 数据分录
    private final static String JOBNUMID = "jobnumber.id";
    private final static String PARAMVALUE = "paramvalue";
    private final static String EXCEPTION = "exception";
    /**
     * Each *_TAG field holds the serialized FilterCondition JSON that gets saved, while EXCEPTION
     * and DATAFILTER hold the readable text rendered from it for display only.
     */
    private final static String FILTERSTR_TAG = "filterstr_tag";
    private final static String FILTERSTR = "filterstr";
    private final static String PARAMNAME = "paramname";
    private final static String ISCURMONTH = "iscurmonth";
    private final static String DATAFILTERSTR_TAG = "datafilterstr_tag";
    private final static String DATAFILTER = "datafilter";
    /**
     * FIXED and NOTFIXED serve both as hourtype values of the two entry rows and as keys into the
     * map returned by getJobParams.
     */
    private final static String FIXED = "fixed";
    private final static String NOTFIXED = "notfixed";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // EXCEPTION is a field, not a button; clicking it opens the condition form through
        // click().
        this.addClickListeners(BTNOK, EXCEPTION);
        EntryGrid grid = this.getControl(ENTRYENTITY);
        // Takes the grid's second field editor by position, so reordering the entry's columns
        // changes which field sends its clicks to click().
        TextEdit edit = (TextEdit) grid.getFieldEdits().get(1);
        edit.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskplanid, taskplanEntity);
        if (Objects.nonNull(taskObj)) {
            // Status "0" shows as disabled; any other status, including a missing one, shows as
            // enabled.
            this.getModel().setValue("isenable", !StringUtils.equals(taskObj.getString(STATUS), "0"));
            // 设置更新日
            ComboEdit comboEdit = this.getControl("updateday");
            ComboProp comboProp = (ComboProp) comboEdit.getProperty();
            String day = getDay(taskObj);
            // The cron day-of-month is applied only if it equals one of the combo's item values;
            // for example, a plan day of "15" with no "15" item leaves updateday unset.
            List<ValueMapItem> collect = comboProp.getComboItems().stream().filter(cp -> StringUtils.equals(cp.getValue(), day)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                this.getModel().setValue("updateday", collect.get(0).getValue());
            }
            // updatetime holds seconds since midnight, as computed by getTime.
            this.getModel().setValue("updatetime", getTime(taskObj));
            Map<String, String> jobParams = this.getJobParams();
            // Range "1" means the current month and "2" otherwise; updatePlan maps "1" back to
            // true.
            this.getModel().setValue("range", Boolean.parseBoolean(jobParams.get(ISCURMONTH)) ? "1" : "2");
            String filterstr = jobParams.get(FILTERSTR);
            this.getModel().setValue(FILTERSTR_TAG, filterstr);
            this.getModel().setValue(EXCEPTION, switchCondition(filterstr));
            // Row 0 always carries the fixed-hour filter and row 1 the not-fixed one, but
            // updatePlan finds them again by hourtype rather than by position.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 2);
            this.getModel().setValue(DATAFILTERSTR_TAG, jobParams.get(FIXED), 0);
            this.getModel().setValue(DATAFILTER, switchCondition(jobParams.get(FIXED)), 0);
            this.getModel().setValue("hourtype", FIXED, 0);
            this.getModel().setValue(DATAFILTERSTR_TAG, jobParams.get(NOTFIXED), 1);
            this.getModel().setValue(DATAFILTER, switchCondition(jobParams.get(NOTFIXED)), 1);
            this.getModel().setValue("hourtype",NOTFIXED, 1);

        }

    }

    /**
     * Returns empty text for a null or blank string; otherwise it deserializes the JSON into a
     * FilterCondition and renders it as readable text.
     */
    private String switchCondition(String filterstr) {
        String valuestr = "";
        if (StringUtils.isNotBlank(filterstr)) {
            FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
            valuestr = convertFilterCondition(condition);
        }
        return valuestr;
    }

    private String getDay(DynamicObject taskObj) {
        String plan = taskObj.getString(PLAN);
        // The plan field is a cron expression, and only its day-of-month part is returned, as a
        // string.
        CronStruct parse = CronStruct.parse(plan);
        return parse.getDayOfMonth();
    }

    // 获取定时任务是否计算当月数据，过滤条件
    private Map<String, String> getJobParams() {
        // Loads the single parameter record by its fixed primary key; the boolean is stored as a
        // string so all four values fit in one Map<String, String>.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(1541306945527403520L, "pmpd_schjobparams");
        Map<String, String> rsMap = new HashMap<>(2);
        rsMap.put(ISCURMONTH, Boolean.toString(taskObj.getBoolean(ISCURMONTH)));
        rsMap.put(FILTERSTR, taskObj.getString(FILTERSTR_TAG));
        rsMap.put(FIXED, taskObj.getString("fixed_tag"));
        rsMap.put(NOTFIXED, taskObj.getString("notfixed_tag"));
        return rsMap;
    }

    // 获取定时任务执行时间
    private int getTime(DynamicObject taskObj) {
        String plan = taskObj.getString(PLAN);
        CronStruct parse = CronStruct.parse(plan);
        // Converts the cron fields to seconds of the day. For example, hours 2, minutes 30 and
        // seconds 0 give 2*3600 + 30*60 = 9000. Each field must be a plain integer, or parseInt
        // throws.
        return Integer.parseInt(parse.getHours()) * 3600 + Integer.parseInt(parse.getMinutes()) * 60 + Integer.parseInt(parse.getSeconds());
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case BTNOK:// 提交按钮
                this.updatePlan();
                break;
            case EXCEPTION:
                // A null tag is passed as an empty string so the condition form opens with no
                // filter.
                showConditonUI(this.getModel().getValue(FILTERSTR_TAG) == null ? "" : (String) this.getModel().getValue(FILTERSTR_TAG), EXCEPTION);
                break;
            case DATAFILTER:
                EntryGrid grid = this.getControl(ENTRYENTITY);
                // The focused entry row decides which row's filter is opened; closedCallBack reads
                // the focus row again when writing the result back.
                int focusRow = grid.getEntryState().getFocusRow();
                showConditonUI(this.getModel().getValue(DATAFILTERSTR_TAG, focusRow) == null ? "" : (String) this.getModel().getValue(DATAFILTERSTR_TAG, focusRow), DATAFILTER);
                break;
        }

    }

    private void showConditonUI(String filterstr, String actionid) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmpd_rsplan_conditionui");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(FILTERSTR, filterstr);
        // The action id tells closedCallBack whether the result belongs to the header filter or to
        // an entry row.
        parameter.setCloseCallBack(new CloseCallBack(this, actionid));
        this.getView().showForm(parameter);


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cle) {
        super.closedCallBack(cle);
        if (StringUtils.equals(cle.getActionId(), EXCEPTION)) {
            Object returnData = cle.getReturnData();
            String valuestr = "";
            String filterstr = "";
            // A null return leaves both the JSON tag and the readable text unchanged.
            if (Objects.nonNull(returnData)) {
                FilterCondition condition = SerializationUtils.fromJsonString(returnData.toString(), FilterCondition.class);
                filterstr = returnData.toString();
                valuestr = convertFilterCondition(condition);
                this.getModel().setValue(FILTERSTR_TAG, filterstr);
                this.getModel().setValue(EXCEPTION, valuestr);
            }
        }else if (StringUtils.equals(cle.getActionId(), DATAFILTER)) {
            Object returnData = cle.getReturnData();
            String valuestr = "";
            String filterstr = "";
            EntryGrid grid = this.getControl(ENTRYENTITY);
            // The focus row is read at close time, so the result lands in whichever row has focus
            // when the dialog closes.
            int focusRow = grid.getEntryState().getFocusRow();
            if (Objects.nonNull(returnData)) {
                FilterCondition condition = SerializationUtils.fromJsonString(returnData.toString(), FilterCondition.class);
                filterstr = returnData.toString();
                valuestr = convertFilterCondition(condition);
                this.getModel().setValue(DATAFILTERSTR_TAG, filterstr,focusRow);
                this.getModel().setValue(DATAFILTER, valuestr,focusRow);
            }

        }


    }

    /**
     * 将过滤条件转换为显示文本
     */
    protected String convertFilterCondition(FilterCondition filterCondition) {

        // Field names in the condition are resolved against the pmpd_resourceplan metadata when
        // the text is built.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType("pmpd_resourceplan");
        List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
        Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
        StringBuilder filterStr = new StringBuilder();
        List<SimpleFilterRow> filterRow = new ArrayList<>(16);
        FilterCondition fc = new FilterCondition();
        int row = 1;
        int size = simpleFilterRows.size();
        while (simpleFilterRowIterator.hasNext()) {
            SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
            String leftBracket = simpleFilterRow.getLeftBracket();
            String rightBracket = simpleFilterRow.getRightBracket();
            // Brackets are cleared so FilterBuilder renders the bare condition. The saved brackets
            // are then wrapped around its text, and they are restored on the row at the end of
            // each pass.
            simpleFilterRow.setLeftBracket("");
            simpleFilterRow.setRightBracket("");
            String logicDesc = "";
            String logic = simpleFilterRow.getLogic();
            // Logic "1" maps to the localized "or" text and any other value to "and"; the
            // connector is appended after this row's text.
            if ("1".equals(logic)) {
                logicDesc = ResManager.loadKDString(" 或者", "ResourceRigisterConfigEdit_14", "mpscmm-msplan-formplugin");
            } else {
                logicDesc = ResManager.loadKDString(" 并且", "ResourceRigisterConfigEdit_15", "mpscmm-msplan-formplugin");
            }
            String fieldName = simpleFilterRow.getFieldName();
            List<FilterValue> filterValues = simpleFilterRow.getValue();
            UserService userService = new UserService();
            // Rows on fields ending in _mmc_formula that carry values produce no text. Their value
            // list is emptied in place, which also changes the caller's condition object.
            if (fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()) {
                simpleFilterRow.setValue(new ArrayList<>(0));
            } else {
                filterRow.add(simpleFilterRow);
                // Each row is built alone through a one-row condition, so filterRow is cleared
                // after every build.
                fc.setFilterRow(filterRow);
                FilterBuilder fb = new FilterBuilder(mainType, fc, false);
                fb.setUserService(userService);
                fb.buildFilter(false);
                filterRow.clear();
                // The last row gets no connector; for example, rows A (logic "0") and B render as
                // A, then the "and" text, then B, with a trailing space.
                if (size == row) {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
                } else {
                    filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(logicDesc).append(' ');
                }
            }
            simpleFilterRow.setLeftBracket(leftBracket);
            simpleFilterRow.setRightBracket(rightBracket);
            row++;
        }
        return filterStr.toString();
    }

    // 更新定时任务
    private void updatePlan() {
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskplanid, taskplanEntity);
        if (Objects.nonNull(taskObj)) {
            Boolean isenable = (Boolean) this.getModel().getValue("isenable");
            if (isenable) {
                // Status "1" enables the task and "0" disables it, the inverse of the mapping read
                // in afterCreateNewData.
                taskObj.set(STATUS, "1");
            } else {
                taskObj.set(STATUS, "0");
            }
            // 更新执行时间
            String plan = taskObj.getString(PLAN);
            CronStruct parse = CronStruct.parse(plan);
            String day = (String) this.getModel().getValue("updateday");

            // A blank day falls back to the first day of the month.
            if (StringUtils.isNotBlank(day)) {
                parse.setDayOfMonth(day);
            } else {
                parse.setDayOfMonth("1");
            }
            int time = (int) this.getModel().getValue("updatetime");
            // Splits the seconds of the day back into cron fields; for example, 9000 gives 2
            // hours, 30 minutes and 0 seconds. Zero or a negative value resets the time to
            // midnight.
            if (time > 0) {
                parse.setHours(time / 3600 + "");
                parse.setMinutes(time % 3600 / 60 + "");
                parse.setSeconds(time % 60 + "");
            } else {
                parse.setHours("0");
                parse.setMinutes("0");
                parse.setSeconds("0");
            }
            taskObj.set(PLAN, parse.toString());

            // Reloads the same parameter record that getJobParams reads, so the next
            // afterCreateNewData shows these values.
            DynamicObject jobparams = BusinessDataServiceHelper.loadSingle(1541306945527403520L, "pmpd_schjobparams");
            String range = (String) this.getModel().getValue("range");
            // Stores "true" only for range "1", matching the parse in afterCreateNewData.
            jobparams.set(ISCURMONTH, Boolean.toString(StringUtils.equals(range, "1")));
            String filterstr = (String) this.getModel().getValue(FILTERSTR_TAG);
            jobparams.set(FILTERSTR_TAG, filterstr);

            // 获取分录中固定与非固定工时的过滤条件
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            // Only the first row of each hourtype is used, and a missing type saves an empty
            // filter string.
            List<DynamicObject> fixcolls = entryEntity.stream().filter(e -> StringUtils.equals(e.getString("hourtype"), FIXED)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(fixcolls)) {
                jobparams.set("fixed_tag", fixcolls.get(0).getString("datafilterstr_tag"));
            }else{
                jobparams.set("fixed_tag", "");
            }
            List<DynamicObject> notfixcolls = entryEntity.stream().filter(e -> StringUtils.equals(e.getString("hourtype"), NOTFIXED)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(notfixcolls)) {
                jobparams.set("notfixed_tag", notfixcolls.get(0).getString("datafilterstr_tag"));
            }else{
                jobparams.set("notfixed_tag", "");
            }
            SaveServiceHelper.save(new DynamicObject[]{jobparams});
        }

        // The task record is saved separately from the parameter record above.
        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{taskObj});
        // The success message is shown only when the save returns at least one object.
        if (objects.length > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("自动计算设置成功。","AutocalHourSettingPlugin_0","mmc-pmpd-formplugin"));
        }

    }

    /**
     * 监听字段的变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        switch (name) {
            case EXCEPTION:
                // Clearing the readable text also clears the stored JSON, so a blank field saves
                // no filter.
                if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                    this.getModel().setValue(FILTERSTR_TAG, "");
                }
                break;
            case DATAFILTER:
                if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                    // The row index comes from the change itself, not from grid focus, so the
                    // matching row's JSON is cleared.
                    this.getModel().setValue(DATAFILTERSTR_TAG, "",changeSet[0].getRowIndex());
                }
                break;


        }
    }
}
