/*
 * Runs the edit form of a resource plan bill. The form holds head date-time fields, entry_repair
 * section rows, a milestone entry and duration fields derived from these dates. propertyChanged
 * sends each field change to a handler, and the handlers check start/end order, recompute
 * durations in the unit of the chosen construction unit, and copy head dates into the first and
 * last entry_repair rows. Save, submit, cancel, entrance and departure may be stopped on their
 * first run, either to ask a question or to open a modal form. A callback then re-invokes the same
 * operation, carrying an option variable or a page-cache key that lets it pass. The page cache
 * links these round trips through the keys operateKey, changeCount and confirmCust, and it is also
 * read for the workscope change flags.
 */
package kd.pmc.pmpd.formplugin.standplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmpd.common.consts.ResourcePlanConst;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.common.helper.DateTimeCheckHelper;
import kd.pmc.pmpd.common.helper.control.DateTimeEditHelper;
import kd.pmc.pmpd.common.helper.control.DecimalEditHelper;
import kd.pmc.pmpd.common.util.MileStoneTplUtils;
import kd.pmc.pmpd.common.util.TimeResult;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @Description 资源维修在场计划--编辑插件
 */
public class ResourcePlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Number of decimal places for head durations computed from two dates and for the conversion
     * to days. Save and submit later round these values to the unitlength precision in
     * refreshAllDurationValue().
     */
    private static final int DEFAULT_SCALE = 10;

    @Override
    public void registerListener(EventObject e) {
        // The project and overdevice pickers both go through beforeF7Select, which tells them
        // apart by property name. The labelcolor picker goes through afterF7Select.
        // workscopedetail gets its own method reference, so it never reaches the beforeF7Select
        // switch. The null checks let the plugin run on layouts that lack any of these controls.
        super.registerListener(e);
        //项目过滤
        BasedataEdit project = (BasedataEdit) this.getControl("projcet");
        if (project != null) {
            project.addBeforeF7SelectListener(this);
        }
        //设备过滤
        BasedataEdit equipment = (BasedataEdit) this.getControl("overdevice");
        if (equipment != null) {
            equipment.addBeforeF7SelectListener(this);
        }
        //标签颜色弹出框
        BasedataEdit color = (BasedataEdit) this.getControl("labelcolor");
        if (color != null) {
            color.addAfterF7SelectListener(this);
        }
        //工作内容明细过滤基础资料
        BasedataEdit workscopedetail = (BasedataEdit) this.getControl("workscopedetail");
        if (workscopedetail != null) {
            workscopedetail.addBeforeF7SelectListener(this::workScopeDetailBeforeF7Select);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();
        if ("entry_repair".equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // Rows added in one batch arrive together, and the last new row takes the estimated
            // departure time as its section end. The row before it has its end cleared, so only
            // the final row carries the plan end. Example: with rows 0 and 1 present, adding row 2
            // sets row 2's end to estideparttime and clears row 1's end.
            RowDataEntity lastEntity = rowDataEntities[rowDataEntities.length - 1];
            int lastIndex = lastEntity.getRowIndex();
            dataModel.setValue("sectionendtime",getModel().getValue("estideparttime"),lastIndex);
            if(lastIndex > 0){
                this.getModel().setValue("sectionendtime",null,lastIndex - 1);
            }
            RowDataEntity firstEntry = rowDataEntities[0];
            int firstIndex = firstEntry.getRowIndex();
            // A row inserted at position 0 becomes the first section, so its start follows
            // estiapproachtime. A row inserted anywhere else keeps its own start.
            if(firstIndex == 0){
                dataModel.setValue("sectionstarttime", dataModel.getValue("estiapproachtime"), firstIndex);
            }
            // Each new row is given every detail of the currently chosen workscope, as
            // setWorkScopeDetail does.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                setWorkScopeDetail(rowDataEntity.getRowIndex());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Projects that are already listed in entry_project are left out of the picker. Rows whose
        // projcet_id is 0 are empty and are skipped. When no real ids remain, no filter is added.
        if ("projcet".equals(name)) {
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entry_project");
            if (!entryEntity.isEmpty()) {
                Object[] pkIds = entryEntity.stream().filter(dynamicObject -> dynamicObject.getLong("projcet_id") != 0).map(dynamicObject -> dynamicObject.get("projcet_id")).toArray();
                if (pkIds.length > 0) {
                    customQFilters.add(new QFilter("id", "not in", pkIds));
                }
            }
        } else if ("overdevice".equals(name)) {
            // Devices can only be chosen after a customer is set. The list is limited to devices
            // whose operator is that customer, and the picker caption is set to the field's
            // display name.
            DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
            if (customer == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择客户。", "ApproachApplicationEditPlugin_10",
                        "mmc-pmpd-formplugin", new Object[]{}));
                return;
            }
            beforeF7SelectEvent.addCustomQFilter(getMaterialOwnerFilter(customer.getPkValue()));
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
            IDataEntityProperty property = basedataEdit.getProperty();
            LocaleString displayName = property.getDisplayName();
            formShowParameter.setCaption(displayName.getLocaleValue());
        }
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control control = (Control) afterF7SelectEvent.getSource();
        // Picking a label colour repaints btn_color at once. init is false, so clearing the colour
        // also resets the button.
        if ("labelcolor".equals(control.getKey())) {
            fillColor(false);
        }
    }

    /**
     * 填充底部标签颜色
     */
    private void fillColor(boolean init){
        // With init true and no colour chosen, the button is left as it is. With init false, a
        // null "bc" is sent, which removes a colour applied earlier. Example: the user clears
        // labelcolor, so color stays null and is still pushed to btn_color.
        DynamicObject labelColor = (DynamicObject)this.getModel().getValue("labelcolor");
        String color = null;
        if(labelColor == null){
            if(init){
                return;
            }
        }else{
            color = labelColor.getString("color");
        }
        Map<String, Object> params = new HashMap<>(2);
        params.put("bc",color);
        this.getView().updateControlMetadata("btn_color",params);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Save and submit first round all durations to unitlength, then record the original
        // estimate times, and then may stop the operation through checkTimeChange.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            //如果不是从界面上触发的, 就不需要走拦截了
            if(this.getPageCache().get("operateKey") != null){
                return;
            }
            refreshAllDurationValue();
            // 原预计进场/离场时间为空时记录当前预计时间
            this.fillOriginalEstimateTime();
            checkTimeChange(args,operateKey);
        } else if ("cancel".equals(operateKey)) {
            // The first cancel has no hasCancelReason variable, so it opens the reason form and
            // stops. closedCallBack then re-invokes cancel with the reason and the hasCancelReason
            // marker set, so that run goes through.
            RefObject<String> afterConfirm = new RefObject<>();
            boolean hasCancelReason = formOperate.getOption().tryGetVariableValue("hasCancelReason",afterConfirm);
            if (!hasCancelReason) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pmpd_resourceplan_cancel");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCloseCallBack(new CloseCallBack(this, "cancelCallBack"));
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        } else if ("entrance".equals(operateKey) || "departure".equals(operateKey)) {
            // Entrance and departure follow the same pattern. The startDate variable returned by
            // the time form is the marker that lets the second run proceed. optionType is passed
            // to the form and comes back in its return data, so the same operation is re-invoked.
            RefObject<String> afterConfirm = new RefObject<>();
            boolean hasTime = formOperate.getOption().tryGetVariableValue("startDate",afterConfirm);
            if (!hasTime) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pmpd_resourceplan_time");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("optionType", operateKey);
                Long id = (Long) this.getModel().getValue("id");
                // An unsaved bill has id 0. The time form needs a stored id, so the operation
                // stops with a prompt to save first.
                if (id == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "ResourcePlanEditPlugin_14",
                            "mmc-pmpd-formplugin", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
                showParameter.setCustomParam("id", id);
                showParameter.setCloseCallBack(new CloseCallBack(this, "timeCallBack"));
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult result = args.getOperationResult();
        if(result != null) {
            // A successful validation operation chains into the real cancel, entrance or departure
            // operation. A successful save or submit reloads the bill through refresh.
            if (StringUtils.equals("cancelvalidation", operateKey) && result.isSuccess()) {
                this.getView().invokeOperation("cancel");
            }else if (StringUtils.equals("save", operateKey) && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }else if (StringUtils.equals("submit", operateKey) && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
            if (StringUtils.equals("entrancevalidation", operateKey) && result.isSuccess()) {
                this.getView().invokeOperation("entrance");
            }
            if (StringUtils.equals("departurevalidation", operateKey) && result.isSuccess()) {
                this.getView().invokeOperation("departure");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null return means the modal form was closed without confirming, so the operation is
        // not re-invoked.
        if (StringUtils.equals("cancelCallBack", actionId)) {
            Object returnData = event.getReturnData();
            if (Objects.nonNull(returnData)) {
                OperateOption cancelOption = OperateOption.create();
                cancelOption.setVariableValue("cancelReason", (String) ((Map) returnData).get("cancelReason"));
                cancelOption.setVariableValue("hasCancelReason", "true");
                this.getView().invokeOperation("cancel", cancelOption);
            }
        } else if (StringUtils.equals("timeCallBack", actionId)) {
            Object returnData = event.getReturnData();
            if (Objects.nonNull(returnData)) {
                // The option is built for the time form's result. startDate is always set because
                // beforeDoOperation checks for it, while endDate is added only when the form
                // returned a non-blank value.
                OperateOption cancelOption = OperateOption.create();
                // 固定只有进场或离场两种类型
                Map<String, String> returnMap = (Map) returnData;
                cancelOption.setVariableValue("startDate", returnMap.get("startDate"));
                String endDate = returnMap.get("endDate");
                if(StringUtils.isNotBlank(endDate)){
                    cancelOption.setVariableValue("endDate", returnMap.get("endDate"));
                }
                this.getView().invokeOperation(returnMap.get("optionType"), cancelOption);
            }
        }
    }

    /**
     * 项目分录中由项目反写的行禁止删行
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if ("entry_project".equals(e.getEntryProp().getName())) {
            // Collects the selected rows whose isreversewriting flag is set. Any such row blocks
            // the platform's own deletion of the whole selection.
            List<Integer> isReverseWritingIndexs = new ArrayList<>();
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                boolean isReverseWriting = (boolean) getModel().getValue("isreversewriting", rowIndex);
                if (isReverseWriting) {
                    isReverseWritingIndexs.add(rowIndex);
                }
            }

            if (isReverseWritingIndexs.isEmpty()) {
                return;
            }
            // The platform deletion is stopped, and the remaining rows are deleted below by this
            // method. Row numbers in the messages are 1-based. Example: selecting rows 0, 2 and 3
            // with row 2 flagged reports "第3行", then deletes rows 0 and 3.
            e.setCancel(true);

            int size = isReverseWritingIndexs.size();
            String formatStr = ResManager.loadKDString(
                    "“项目信息”第%d行由项目反写, 不允许删行。",
                    "ResourcePlanEditPlugin_12",
                    "mmc-pmpd-formplugin",
                    new Object[]{});
            // A single blocked row is shown as a tip. Several blocked rows are listed in a message
            // box, one formatted line per row.
            if (size == 1) {
                this.getView().showTipNotification(String.format(formatStr, (isReverseWritingIndexs.get(0) + 1)));
            } else {
                StringBuilder errorMsg = new StringBuilder();
                for (Integer isReverseWritingIndex : isReverseWritingIndexs) {
                    errorMsg.append(String.format(formatStr, (isReverseWritingIndex + 1))).append('\n');
                }

                this.getView().showMessage(
                        ResManager.loadKDString("删行校验", "ResourcePlanEditPlugin_13", "mmc-pmpd-formplugin",
                                new Object[]{}), errorMsg.toString(), MessageTypes.Default);
            }

            int[] normalRowIndexs = Arrays.stream(rowIndexs)
                    .filter(rowIndex -> !isReverseWritingIndexs.contains(rowIndex))
                    .toArray();

            if (ArrayUtils.isNotEmpty(normalRowIndexs)) {
                // Deletion runs in init mode, so the row events of a normal delete are not raised.
                // updateView is then needed to redraw the grid.
                this.getModel().beginInit();
                this.getModel().deleteEntryRows("entry_project", normalRowIndexs);
                this.getModel().endInit();
                this.getView().updateView("entry_project");
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill defaults its org to the organization of the current request context.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
    }

    /**
     * 复制后重置组织并清理项目分录
     */
    @Override
    public void afterCopyData(EventObject e) {
        // The copy keeps the org of the current user rather than the source bill's org.
        // entry_project is reduced to one clean row and made current, and contract rows are
        // removed.
        BillModel billModel = (BillModel) e.getSource();
        billModel.setValue("org", RequestContext.get().getOrgId());
        this.clearDirtyEntryRow(billModel, "entry_project");
        this.getModel().setEntryCurrentRowIndex("entry_project", 0);
        // 清空合同录入数据
        getModel().deleteEntryData("entry_contract");
    }

    /**
     * 视图加载时设置日期默认值、日期范围及时长精度
     */
    @Override
    public void afterBindData(EventObject e) {
        // The picker defaults and date limits are set first. Then the precision of the duration
        // fields is applied, and then the split text is filled.
        super.afterBindData(e);
        initDefaultSelectedDate();
        setMinDate();
        initEntryDateRange();
        disableSort();
        DecimalEditHelper.setScale(this.getView(),
                (Integer) this.getModel().getValue("unitlength"), ResourcePlanConst.DURATION_KEYS);
        updateTimeLengthScale((Integer) this.getModel().getValue("unitlength"));

        // 隐藏合同页签
        this.hiddenTabPage();
        BigDecimal repairCycle4Day = this.convert2Day((BigDecimal) getModel().getValue("repaircycle"));
        this.fillRepairCycleSplitValue(repairCycle4Day);
        // fillRepairCycleSplitValue writes repaircyclesplit during load. Resetting the changed
        // flag keeps a just-opened bill from counting as modified.
        getModel().setDataChanged(false);

        fillColor(true);
    }

    protected void disableSort() {
        // Every column of entry_repair is made non-sortable. Row order carries meaning here: the
        // first row starts at the approach time, the last row ends at the departure time, and each
        // end sets the next row's start.
        EntryGrid entryGrid = this.getControl("entry_repair");
        List<Control> controls = entryGrid.getControls();
        for (Control control : controls) {
            entryGrid.setColumnProperty(control.getKey(), "sort", false);
        }
    }

    protected void initEntryDateRange() {
        Date startDateTime = (Date) getModel().getValue("estiapproachtime");
        DateTimeEdit startDateTimeEdit  = (DateTimeEdit) getControl("sectionstarttime");
        DateTimeEdit endDateTimeEdit = (DateTimeEdit) getControl("sectionendtime");
        // The lower limit is cut to the whole minute (seconds set to 0) and the upper limit is
        // pushed to second 59, so the boundary minutes stay selectable. Example: an approach of
        // 08:30:45 gives a minimum of 08:30:00, and a departure of 17:15:10 gives a maximum of
        // 17:15:59.
        if(startDateTime != null){
            Calendar instance = Calendar.getInstance();
            instance.setTime(startDateTime);
            instance.set(Calendar.SECOND,0);
            Date time = instance.getTime();
            startDateTimeEdit.setMinDate(time);
            endDateTimeEdit.setMinDate(time);
        }
        Date endDateTime = (Date) getModel().getValue("estideparttime");
        if(endDateTime != null){
            Calendar instance = Calendar.getInstance();
            instance.setTime(endDateTime);
            instance.set(Calendar.SECOND,59);
            Date time = instance.getTime();
            startDateTimeEdit.setMaxDate(time);
            endDateTimeEdit.setMaxDate(time);
        }
    }

    /**
     * 动态设置日期
     */
    protected void setMinDate() {
        // Each end picker cannot go earlier than its paired start: estimated, planned-work or
        // actual.
        Date date = (Date) getModel().getValue("estiapproachtime");
        if(date != null) {
            DateTimeEdit dateTimeEdit = (DateTimeEdit) getControl("estideparttime");
            dateTimeEdit.setMinDate(date);
        }
        date = (Date) getModel().getValue("preapproachtime");
        if(date != null){
            DateTimeEdit dateTimeEdit = (DateTimeEdit) getControl("predeparttime");
            dateTimeEdit.setMinDate(date);
        }
        date = (Date) getModel().getValue("realapproachtime");
        if(date != null){
            DateTimeEdit dateTimeEdit = (DateTimeEdit) getControl("realdeparttime");
            dateTimeEdit.setMinDate(date);
        }
    }

    /**
     * 给所有字段设置默认选日期
     */
    protected void initDefaultSelectedDate() {
        // The time zone of estiapproachtime is used for every field. Start fields get the helper's
        // minimum format string as their default selection, end fields get the maximum, and both
        // head and entry_repair fields are covered.
        TimeZone timeZone = DateTimeEditHelper.getTimeZone(getView(), "estiapproachtime");
        String minFormatString = DateTimeEditHelper.getMinFormatString(timeZone);
        String maxFormatString = DateTimeEditHelper.getMaxFormatString(timeZone);
        DateTimeEditHelper.setDefaultSelectedDate(getView(), minFormatString, ResourcePlanConst.HEAD_STARTDATETIME_KEYS);
        DateTimeEditHelper.setDefaultSelectedDate(getView(), maxFormatString, ResourcePlanConst.HEAD_ENDDATETIME_KEYS);
        DateTimeEditHelper.setDefaultSelectedDate(getView(), "entry_repair", minFormatString, ResourcePlanConst.ENTRY_STARTDATETIME_KEYS);
        DateTimeEditHelper.setDefaultSelectedDate(getView(), "entry_repair", maxFormatString, ResourcePlanConst.ENTRY_ENDDATETIME_KEYS);
    }

    private void hiddenTabPage() {
        // Contract tabs are hidden only when the parent view is the pmpd_resourceplan_simu list.
        // If there is no parent view, or the parent view is not a ListView, the exception is
        // caught and the tabs stay visible.
        try {
            ListView parentView = (ListView) this.getView().getParentView();
            if (parentView.getBillFormId().equals("pmpd_resourceplan_simu")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tabpage_contract", "tabpageap2"});
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String name = event.getProperty().getName();
        // Only the first change in the set is used. Its row index is the entry row for section,
        // occupancy and work-scope fields, and the handlers below use it as such.
        ChangeData changeSet = event.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        switch (name) {
            // Order matters here. The duration and milestone refresh run before the entry rows are
            // filled, and then the first row's start is always set to the new approach time.
            case "estiapproachtime":    //预计进场时间
                estiApproachTimeChanged((Date) newValue);
                changePlanTime();
                fillDefRepairTime(name, "sectionstarttime");
                this.changeEntryStartTime((Date) newValue);
                break;
            case "estideparttime":      //预计离场时间
                estiDepartTimeChanged((Date) newValue);
                changePlanTime();
                fillDefRepairTime(name, "sectionendtime");
                changeEntryEndTime((Date) newValue);
                break;
            case "realapproachtime":    //实际进场时间
                realApproachTimeChanged((Date) newValue);
                break;
            case "realdeparttime":      //实际离场时间
                realDepartTimeChanged((Date) newValue);
                break;
            case "preapproachtime": //预计开工时间
                preApproachTimeChanged((Date) newValue);
                break;
            case "predeparttime":   //预计完工时间
                preDepartTimeChanged((Date) newValue);
                break;
            // A new precision resets the decimal places of the duration fields, the split text,
            // the column editor and every row's timelength.
            case "unitlength":      //时长精度
                DecimalEditHelper.setScale(this.getView(), (Integer) newValue, ResourcePlanConst.DURATION_KEYS);
                BigDecimal repairCycle4Day = this.convert2Day((BigDecimal) getModel().getValue("repaircycle"));
                fillRepairCycleSplitValue(repairCycle4Day);
                updateTimeLengthScale((Integer) newValue);
                refreshTimeLength();
                break;
            // Durations are stored in construction-unit units, so a unit change recomputes the
            // head durations and every row's timelength from the stored dates.
            case "constructionunit"://施工单位
                refreshAllDurationValue((DynamicObject) changeSet.getOldValue(), (DynamicObject) changeSet.getNewValue());
                refreshTimeLength();
                break;
            case "sectionstarttime"://分段占用开始时间
                subsectionDateTimeChanged((Date) newValue, changeSet.getRowIndex(), true);
                break;
            case "sectionendtime"://分段占用结束时间
                subsectionDateTimeChanged((Date) newValue, changeSet.getRowIndex(), false);
                break;
            case "realstarttime"://实际占用开始时间
                occupancyDateTimeChanged((Date) newValue, changeSet.getRowIndex(), true);
                break;
            case "realendtime"://实际占用结束时间
                occupancyDateTimeChanged((Date) newValue, changeSet.getRowIndex(), false);
                break;
            case "repaircycle": //在场周期
                repairCycleChanged((BigDecimal) newValue);
                break;
            case "mianworkcenter": //主维修段
                mianworkcenterChanged(changeSet);
                break;
            case "sectionresource": //挂靠单位
                sectionresourceChaged(changeSet);
                break;
            case "timelength"://维修小时
                timelengthChaged(changeSet);
                break;
            case "plantpl"://选择计划
                fillMilestoneEntry();
                break;
            case "repaircycleday"://在场天数(天)
                changePlanTime();
                break;
            case "workcenter"://主维修单位
                fillDefWorkCenter();
                break;
            case "workscope"://工作内容
                workScopeChanged();
                break;
            case "workscopedetail": //工作内容明细
                workScopeDetailChanged(event);
                break;
            case "workrepaircycle": //预计开工天数(天)
                // Planned-work days are kept as whole numbers rounded up, for example 2.3 becomes
                // 3. When this case is entered again with a whole value, the value stays the same.
                this.getModel().setValue("workrepaircycle",((BigDecimal) newValue).setScale(0, RoundingMode.UP));
                break;
            case "customer"://客户
                customerChanged(changeSet);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // repaircyclesplit is display text rebuilt on every load. Its business-changed flag is
        // cleared so that it alone does not make the form count as having unsaved edits on close.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        DynamicObjectType mainEntityType = dataEntity.getDynamicObjectType();
        int splitOrdinal = mainEntityType.getProperty("repaircyclesplit").getOrdinal();
        dataEntityState.setBizChanged(splitOrdinal, false);
    }

    private void clearEntryField(String entryField, int rowIndex) {
        // Init mode stops the clearing from re-entering propertyChanged for the same field. The
        // cell is then redrawn by hand.
        this.getModel().beginInit();
        this.getModel().setValue(entryField, null, rowIndex);
        this.getModel().endInit();
        this.getView().updateView(entryField, rowIndex);
    }

    /**
     * 实际占用的开始(结束)时间 改变时 检测开始时间大于结束时间（结束时间大于开始时间）
     */
    private void occupancyDateTimeChanged(Date changedDateTime, int rowIndex, boolean isStartDateTimeChanged) {
        if (changedDateTime == null) {
            return;
        }
        Date startDateTime, endDateTime;
        if (isStartDateTimeChanged) {
            startDateTime = changedDateTime;
            endDateTime = (Date) this.getModel().getValue("realendtime", rowIndex);
        } else {
            startDateTime = (Date) this.getModel().getValue("realstarttime", rowIndex);
            endDateTime = changedDateTime;
        }
        if (startDateTime == null || endDateTime == null) {
            return;
        }
        // An end equal to the start is also rejected. The end time is always the field that gets
        // cleared, even when the start was the one edited.
        if (startDateTime.compareTo(endDateTime) >= 0) {
            //清空结束时间
            clearEntryField("realendtime", rowIndex);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "“检修场地时间”第%d行, “实际占用结束时间”需大于“实际占用开始时间”。",
                    "ResourcePlanEditPlugin_0", "mmc-pmpd-formplugin", new Object[]{}), rowIndex + 1));
        }
    }

    /**
     * 分段占用的 开始时间或结束时间变化
     */
    private void subsectionDateTimeChanged(Date changedDateTime, int rowIndex, boolean isStartDateTimeChanged) {
        if (changedDateTime == null) {
            return;
        }
        // Messages are collected and shown together. A missing head time only adds a message, and
        // processing of the row goes on.
        List<String> msgList = new ArrayList<>();
        if(this.getModel().getValue("estiapproachtime") == null){
            msgList.add(ResManager.loadKDString("“预计进场时间”为空，请先输入“预计进场时间”。",
                    "ResourcePlanEditPlugin_1", "mmc-pmpd-formplugin", new Object[]{}));
        }
        if(!isStartDateTimeChanged) {
            if (this.getModel().getValue("estideparttime") == null) {
                msgList.add(ResManager.loadKDString("“预计离场时间”为空，请先输入“预计离场时间”。",
                        "ResourcePlanEditPlugin_2", "mmc-pmpd-formplugin", new Object[]{}));
            }
        }
        Date startDateTime, endDateTime;
        if (isStartDateTimeChanged) {
            startDateTime = changedDateTime;
            endDateTime = (Date) this.getModel().getValue("sectionendtime", rowIndex);
        } else {
            startDateTime = (Date) this.getModel().getValue("sectionstarttime", rowIndex);
            endDateTime = changedDateTime;
        }
        // The change is rejected when both times are set and the start is not earlier than the
        // end. In that case the end time is cleared.
        boolean rejected = startDateTime != null && endDateTime != null && startDateTime.compareTo(endDateTime) >= 0;
        if (rejected) {
            //清空结束时间
            clearEntryField("sectionendtime", rowIndex);
            msgList.add(String.format(ResManager.loadKDString(
                    "“检修场地时间”第%d行, “分段占用结束时间”需大于“分段占用开始时间”。",
                    "ResourcePlanEditPlugin_3", "mmc-pmpd-formplugin", new Object[]{}), rowIndex + 1));
        }
        // When an end time is accepted, the next row starts one minute after it, so the sections
        // follow on in sequence. Example: row 0 ending at 10:00 sets row 1's start to 10:01. That
        // write raises a start change for row 1 in turn.
        if(!isStartDateTimeChanged && !rejected){
            int entryRowCount = getModel().getEntryRowCount("entry_repair");
            // The last row has no next row, so nothing is written.
            if(entryRowCount != (rowIndex + 1)){
                getModel().setValue("sectionstarttime", DateUtils.addMinutes(changedDateTime, 1),rowIndex + 1);
            }
        }
        if (!msgList.isEmpty()) {
            this.getView().showErrorNotification(String.join("\n", msgList));
        }
        if (rejected) {
            return;
        }
        // Row durations use unitlength as their scale, while head durations use DEFAULT_SCALE. If
        // either row time is still empty, timelength becomes zero.
        setDurationValue("timelength", startDateTime, endDateTime, rowIndex,
                (Integer) this.getModel().getValue("unitlength"),
                (DynamicObject) this.getModel().getValue("constructionunit"));
    }

    /**
     * 预计进场时间 发生变化
     */
    private void estiApproachTimeChanged(Date startDateTime) {
        // A null approach time resets the picker's default selection. The helper's callback then
        // recomputes repaircycle from the end time it supplies.
        if (startDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "estiapproachtime", true);
        }
        //预计离场时间>预计进场时间
        DateTimeCheckHelper.startDateTimeChanged(this.getView(), startDateTime, "estideparttime",
                ResManager.loadKDString("预计离场时间>预计进场时间", "ResourcePlanEditPlugin_7",
                        "mmc-pmpd-formplugin", new Object[]{}),
                (endDateTime) -> setDurationValue("repaircycle", startDateTime, endDateTime));
        // Only a non-null approach is copied into preapproachtime, which recomputes
        // workrepaircycle through its own handler. It also becomes the minute-rounded lower limit
        // of both section pickers.
        if(startDateTime != null){
            Calendar instance = Calendar.getInstance();
            instance.setTime(startDateTime);
            instance.set(Calendar.SECOND,0);
            Date time = instance.getTime();
            this.getModel().setValue("preapproachtime",startDateTime);
            DateTimeEdit startDateTimeEdit  = (DateTimeEdit) getControl("sectionstarttime");
            startDateTimeEdit.setMinDate(time);
            DateTimeEdit endDateTimeEdit = (DateTimeEdit) getControl("sectionendtime");
            endDateTimeEdit.setMinDate(time);
        }
    }

    /**
     * 实际进场时间 发生变化
     */
    private void realApproachTimeChanged(Date startDateTime) {
        // Same pattern as the estimated approach, feeding realrepaircycle. This handler sets no
        // other field and no picker limits.
        if (startDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "realapproachtime", true);
        }
        //实际离场时间>实际进场时间
        DateTimeCheckHelper.startDateTimeChanged(this.getView(), startDateTime, "realdeparttime",
                ResManager.loadKDString("实际离场时间>实际进场时间", "ResourcePlanEditPlugin_8",
                        "mmc-pmpd-formplugin", new Object[]{}),
                (endDateTime) -> setDurationValue("realrepaircycle", startDateTime, endDateTime));
    }

    /**
     * 预计开工时间 发生变化
     */
    private void preApproachTimeChanged(Date startDateTime) {
        // The duration is computed at DEFAULT_SCALE. The workrepaircycle case in propertyChanged
        // then rounds it up to a whole number.
        if (startDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "preapproachtime", true);
        }
        //预计完工时间>预计开工时间
        DateTimeCheckHelper.startDateTimeChanged(this.getView(), startDateTime, "predeparttime",
                ResManager.loadKDString("预计完工时间>预计开工时间", "ResourcePlanEditPlugin_9",
                        "mmc-pmpd-formplugin", new Object[]{}),
                (endDateTime) -> setDurationValue("workrepaircycle", startDateTime, endDateTime));
    }

    /**
     * 预计离场时间 发生变化
     */
    private void estiDepartTimeChanged(Date endDateTime) {
        // A non-null departure is copied into predeparttime and becomes the upper limit of both
        // section pickers, pushed to second 59.
        if (endDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "estideparttime", false);
        }
        //预计离场时间>预计进场时间
        DateTimeCheckHelper.endDateTimeChanged(this.getView(), endDateTime, "estiapproachtime",
                "estideparttime", (startDateTime) -> setDurationValue("repaircycle", startDateTime, endDateTime));
        if(endDateTime != null){
            Calendar instance = Calendar.getInstance();
            instance.setTime(endDateTime);
            instance.set(Calendar.SECOND,59);
            Date time = instance.getTime();
            this.getModel().setValue("predeparttime",endDateTime);
            DateTimeEdit startDateTimeEdit  = (DateTimeEdit) getControl("sectionstarttime");
            startDateTimeEdit.setMaxDate(time);
            DateTimeEdit endDateTimeEdit = (DateTimeEdit) getControl("sectionendtime");
            endDateTimeEdit.setMaxDate(time);
        }
    }

    /**
     * 实际离场时间 发生变化
     */
    private void realDepartTimeChanged(Date endDateTime) {
        // Mirrors realApproachTimeChanged for the end side and recomputes realrepaircycle.
        if (endDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "realdeparttime", false);
        }
        //实际离场时间>实际进场时间
        DateTimeCheckHelper.endDateTimeChanged(this.getView(), endDateTime, "realapproachtime",
                "realdeparttime", (startDateTime) -> setDurationValue("realrepaircycle", startDateTime, endDateTime));
    }

    /**
     * 预计完工时间 发生变化
     */
    private void preDepartTimeChanged(Date endDateTime) {
        // Uses the rounding-up variant with scale 0, so workrepaircycle comes out as a whole
        // number of units. When either time is missing, the variant leaves the value unchanged.
        if (endDateTime == null) {
            //设为默认值
            DateTimeEditHelper.setDefaultSelectedDate(this.getView(), "predeparttime", false);
        }
        //预计完工时间>预计开工时间
        DateTimeCheckHelper.endDateTimeChanged(this.getView(), endDateTime, "preapproachtime",
                "predeparttime", (startDateTime) -> setDurationValueUp("workrepaircycle", startDateTime, endDateTime,-1,0));
    }

    /**
     * 按施工单位计算表头时长并赋值
     *
     * @param durationKey 业务字段
     * @param startDateTime 开始时间
     * @param endDateTime 结束时间
     */
    private void setDurationValue(String durationKey, Date startDateTime, Date endDateTime) {
        // An index of -1 addresses the head field, not an entry row. The current construction unit
        // decides the divisor.
        setDurationValue(durationKey, startDateTime, endDateTime,-1,DEFAULT_SCALE,
                (DynamicObject) this.getModel().getValue("constructionunit"));
    }

    /**
     * 按施工单位计算时长并赋值, 任一时间为空时赋值为0
     *
     * @param durationKey 业务字段
     * @param startDateTime 开始时间
     * @param endDateTime 结束时间
     */
    private void setDurationValue(String durationKey, Date startDateTime, Date endDateTime,
                                  int index, int scale, DynamicObject constructionunit) {
        IDataModel model = this.getView().getModel();
        // When either time is missing, the duration is written as zero rather than left as it was.
        if (startDateTime != null && endDateTime != null) {
            BigDecimal duration = calculateDurationValue(startDateTime, endDateTime, scale, constructionunit);
            model.setValue(durationKey, duration, index);
        } else {
            model.setValue(durationKey, BigDecimal.ZERO,index);
        }
    }

    /**
     * 按施工单位计算时长(向上取整)并赋值, 任一时间为空时不处理
     *
     * @param durationKey 业务字段
     * @param startDateTime 开始时间
     * @param endDateTime 结束时间
     */
    private void setDurationValueUp(String durationKey, Date startDateTime, Date endDateTime,
                                  int index, int scale) {
        if (startDateTime == null || endDateTime == null) {
           return;
        }
        DynamicObject constructionunit = (DynamicObject) this.getModel().getValue("constructionunit");
        IDataModel model = this.getView().getModel();
        // Divides the millisecond difference by the unit's value and rounds up. Example: a
        // quotient of 2.1 at scale 0 is stored as 3.
        long dValue = endDateTime.getTime() - startDateTime.getTime();
        ConstructionUnitEnum unit = this.getUnitEnum(constructionunit);
        BigDecimal duration = BigDecimal.valueOf(dValue).divide(unit.getValue(), scale, RoundingMode.UP);
        model.setValue(durationKey, duration, index);
    }

    /**
     * 按施工单位计算两个时间之间的时长
     */
    private BigDecimal calculateDurationValue(Date startDateTime, Date endDateTime, int scale,
                                              DynamicObject constructionunit) {
        // Rounds half up at the given scale. It returns a negative value when the end is before
        // the start.
        long dValue = endDateTime.getTime() - startDateTime.getTime();
        ConstructionUnitEnum unit = this.getUnitEnum(constructionunit);
        return BigDecimal.valueOf(dValue).divide(unit.getValue(), scale, RoundingMode.HALF_UP);
    }

    private void refreshAllDurationValue() {
        // unitlength is unboxed to an int here. Values are rounded in init mode so no change
        // handlers run, and each field is redrawn afterwards. Example: 3.14159 with unitlength 2
        // becomes 3.14.
        int scale = (int) this.getModel().getValue("unitlength");
        this.getModel().beginInit();
        for (String durationKey : ResourcePlanConst.DURATION_KEYS) {
            BigDecimal durationValue = (BigDecimal) this.getModel().getValue(durationKey);
            this.getModel().setValue(durationKey,
                    durationValue.setScale(scale, RoundingMode.HALF_UP));
        }
        this.getModel().endInit();
        for (String durationKey : ResourcePlanConst.DURATION_KEYS) {
            this.getView().updateView(durationKey);
        }
    }

    private void refreshAllDurationValue(DynamicObject oldUnit, DynamicObject newUnit) {
        // Recomputes the estimated, actual and planned-work durations under the newly selected
        // unit. Init mode suppresses their handlers, so repaircycleroundup is derived here
        // directly.
        this.getModel().beginInit();
        Date estiApproachTime = (Date) this.getModel().getValue("estiapproachtime");
        Date estiDepartTime = (Date) this.getModel().getValue("estideparttime");

        setDurationValue("repaircycle", estiApproachTime, estiDepartTime);
        BigDecimal repairCycle = (BigDecimal) this.getModel().getValue("repaircycle");
        Date realApproachTime = (Date) this.getModel().getValue("realapproachtime");
        Date realDepartTime = (Date) this.getModel().getValue("realdeparttime");
        setDurationValue("realrepaircycle", realApproachTime, realDepartTime);
        Date startTime = (Date) this.getModel().getValue("preapproachtime");
        Date endTime = (Date) this.getModel().getValue("predeparttime");
        setDurationValueUp("workrepaircycle", startTime, endTime,-1,0);
        // Uses the repaircycle value just written, rounded up to a whole number.
        this.getModel().setValue("repaircycleroundup", repairCycle.setScale(0, RoundingMode.UP));
        this.getModel().endInit();
        this.getView().updateView("repaircycle");
        this.getView().updateView("repaircycleroundup");
        this.getView().updateView("realrepaircycle");
        this.getView().updateView("workrepaircycle");
    }

    /**
     * Derives the rounded-up cycle, the day count and the split text in init mode, so
     * repaircycleday's own handler does not rebuild the milestones. Example: 2.25 in day units
     * gives 3, 2.25 and "2 Day 6 Hr".
     */
    private void repairCycleChanged(BigDecimal newValue) {
        BigDecimal repairCycle4Day = this.convert2Day(newValue);
        this.getModel().beginInit();
        this.getModel().setValue("repaircycleroundup", newValue.setScale(0, RoundingMode.UP).intValue());
        this.getModel().setValue("repaircycleday", repairCycle4Day);
        this.fillRepairCycleSplitValue(repairCycle4Day);
        this.getModel().endInit();

        this.getView().updateView("repaircyclesplit");
        this.getView().updateView("repaircycleroundup");
        this.getView().updateView("repaircycleday");
    }

    private BigDecimal convert2Day(BigDecimal repairCycle) {
        ConstructionUnitEnum unitEnum = this.getUnitEnum((DynamicObject) this.getModel().getValue("constructionunit"));
        // A DAY value is returned unchanged. Any other unit is rescaled by the ratio of its value
        // to DAY's value, at DEFAULT_SCALE.
        return unitEnum == ConstructionUnitEnum.DAY ? repairCycle : repairCycle.multiply(unitEnum.getValue()).divide(ConstructionUnitEnum.DAY.getValue(), DEFAULT_SCALE, RoundingMode.HALF_UP);
    }

    private void fillRepairCycleSplitValue(BigDecimal repairCycle4Day) {
        int scale = (int) this.getModel().getValue("unitlength");
        // The value is rounded to unitlength first, then split into whole days and the remainder
        // in hours. Example: 1.5 days with unitlength 2 gives "1 Day 12 Hr", while unitlength 0
        // rounds to 2 and gives "2 Day 0 Hr".
        repairCycle4Day = repairCycle4Day.setScale(scale, RoundingMode.HALF_UP);
        BigDecimal day = repairCycle4Day.setScale(0, RoundingMode.DOWN);
        BigDecimal hour = repairCycle4Day.subtract(day).multiply(BigDecimal.valueOf(24)).setScale(2, RoundingMode.HALF_UP);
        String spiltStr = day.stripTrailingZeros().toPlainString() + " Day " + hour.stripTrailingZeros().toPlainString() + " Hr";
        this.getModel().setValue("repaircyclesplit", spiltStr);
    }

    private ConstructionUnitEnum getUnitEnum(DynamicObject unit) {
        // With no construction unit chosen, durations are treated as days. Otherwise the unit is
        // looked up by its number.
        return unit == null ? ConstructionUnitEnum.DAY : ConstructionUnitEnum.forValue(unit.getString("number"));
    }

    private void clearDirtyEntryRow(BillModel billModel, String entrykey) {
        // The entry is left with exactly one row: one is appended when it is empty, and rows 1 to
        // n-1 are deleted otherwise. Example: four rows means rows 1, 2 and 3 are deleted.
        int entryRowCount = billModel.getEntryRowCount(entrykey);
        if (entryRowCount == 0) {
            billModel.appendEntryRow(entrykey, 0, 1);
        } else if (entryRowCount > 1) {
            int[] arrays = IntStream.range(1, entryRowCount).toArray();
            billModel.deleteEntryRows(entrykey, arrays);
        }
        DynamicObject entryEntity = billModel.getEntryEntity(entrykey, 0);
        if (entryEntity != null) {
            // Marking the remaining row as not dirty keeps a blank copied row from counting as
            // user input.
            entryEntity.getDataEntityState().setDirty(false);
        }
    }

    private void mianworkcenterChanged(ChangeData changeData) {
        // Works like a radio button. Ticking a row clears the flag on every other row and copies
        // that row's sectionresource into the head workcenter. Unticking a row clears workcenter.
        int index = changeData.getRowIndex();
        Boolean newValue = (Boolean) changeData.getNewValue();
        if (newValue) {
            int count = this.getModel().getEntryRowCount("entry_repair");
            for (int i = 0; i < count; i++) {
                if (i != index) {
                    //更新为false
                    updateMianWorkCenter(Boolean.FALSE,i);
                }
            }
            this.getModel().setValue("workcenter", this.getModel().getValue("sectionresource", index));
        } else {
            this.getModel().setValue("workcenter", null);
        }
    }

    private void updateMianWorkCenter(Boolean value,int index) {
        // Init mode keeps each false from re-entering mianworkcenterChanged. Without it, that call
        // would clear the head workcenter that was just set.
        this.getModel().beginInit();
        this.getModel().setValue("mianworkcenter",value,index);
        this.getModel().endInit();
        this.getView().updateView("mianworkcenter",index);
    }

    private void sectionresourceChaged(ChangeData changeSet) {
        int index = changeSet.getRowIndex();
        DynamicObject workcenter = (DynamicObject) changeSet.getNewValue();
        // Clearing the unit also resets profitworkcenter on that row. A new unit on the main row
        // becomes the head workcenter.
        if(workcenter == null){
            this.getModel().setValue("profitworkcenter", false,changeSet.getRowIndex());
            return;
        }
        Boolean mainworkcenter = (Boolean) this.getModel().getValue("mianworkcenter", index);
        if (mainworkcenter) {
            this.getModel().setValue("workcenter", workcenter);
        }
    }

    @Deprecated
    protected void updateTimeLength(DynamicObject oldUnit, DynamicObject newUnit) {

    }

    protected void refreshTimeLength() {
        int count = this.getModel().getEntryRowCount("entry_repair");
        // Every row is recomputed with the current unit and precision. Each write runs in init
        // mode and is redrawn row by row.
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            Date startTime = (Date) this.getModel().getValue("sectionstarttime", i);
            Date endTime = (Date) this.getModel().getValue("sectionendtime", i);
            setDurationValue("timelength", startTime, endTime,i,
                    (Integer) this.getModel().getValue("unitlength"),
                    (DynamicObject) this.getModel().getValue("constructionunit"));
            this.getModel().endInit();
            this.getView().updateView("timelength", i);
        }
    }

    /**
     * 检修场地详情时 维修小时 改变
     */
    protected void timelengthChaged(ChangeData changeSet) {
        int index = changeSet.getRowIndex();
        IDataModel model = this.getModel();
        BigDecimal timeLegth = (BigDecimal) changeSet.getNewValue();
        if (null == timeLegth) {
            return;
        }
        model.beginInit();
        // Truncates the entered hours to one more place than unitlength, in init mode so this
        // handler does not fire again. Example: with unitlength 2, 1.23456 becomes 1.234.
        model.setValue("timelength",
                timeLegth.setScale((Integer) this.getModel().getValue("unitlength") + 1, RoundingMode.DOWN), index);
        model.endInit();
        this.getView().updateView("timelength", index);
    }

    protected void fillMilestoneEntry() {
        // The milestone entry is always emptied first, so clearing plantpl leaves it empty.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject planTpl = (DynamicObject) model.getValue("plantpl");
        model.deleteEntryData("milestoneentry");
        if (planTpl == null) {
            return;
        }
        // 重新加载一次需要排序推算
        DynamicObject planTemp = BusinessDataServiceHelper.loadSingle(planTpl.getPkValue(), "pmpd_milestonetpl");
        BigDecimal repaircycleday = (BigDecimal) getModel().getValue("repaircycleday");
        Date estiApproachTime = (Date) getModel().getValue("estiapproachtime");
        // Times are computed only when an approach time is set, and the result is keyed by the
        // milestone row id. Without an approach time, rows are still copied but mitstarttime stays
        // empty.
        Map<Long, TimeResult> milestoneTimes = estiApproachTime == null ? null :
                MileStoneTplUtils.calTplTime(planTemp, estiApproachTime, repaircycleday);
        DynamicObjectCollection milestones = planTemp.getDynamicObjectCollection("treeentryentity");
        TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"milestonename", "planbegin", "percent", "milestoneid", "mitstarttime"});
        for (DynamicObject milestone : milestones) {
            String biztype = milestone.getString("biztype");
            // Only template rows with biztype "A" become milestones.
            if (!StringUtils.equals("A", biztype)) {
                continue;
            }
            Long id = milestone.getLong("id");
            TimeResult timeResult =  milestoneTimes == null ? null :milestoneTimes.get(id);
            tableValueSetter.addRow(new Object[]{milestone.get("milestonename"), milestone.get("planbegin"), milestone.get("percent"), milestone.get("id"),
                    timeResult == null ? null : timeResult.getBeginDate()});
        }
        // All rows are created in one batch in init mode, then the grid is redrawn.
        model.beginInit();
        model.batchCreateNewEntryRow("milestoneentry", tableValueSetter);
        model.endInit();
        this.getView().updateView("milestoneentry");
    }

    /**
     *  标记数据时间发生变化， 需重新计算
     */
    private void changePlanTime() {
        // 里程碑尚未计算过时间则直接填充, 否则标记计划时间已变化
        if(!this.hasHandelTime()){
            // If no milestone has a start time yet, there is nothing to lose, so the entry is
            // rebuilt at once. Otherwise changeCount is set so that save or submit asks first.
            fillMilestoneEntry();
        }else{
            getPageCache().put("changeCount", "1");
        }
    }

    /**
     * 计划时间已变化时弹出对话框确认是否重新计算里程碑时间
     */
    protected void checkTimeChange(BeforeDoOperationEventArgs args,String operateKey){
        // The save is stopped only when estiapproachtime or repaircycleday is among the
        // business-changed properties and changePlanTime has set changeCount.
        DynamicObject obj = getModel().getDataEntity();
        Iterable<IDataEntityProperty> iterable = obj.getDataEntityState().getBizChangedProperties();
        boolean flag = false;
        for (IDataEntityProperty property  : iterable){
            if( StringUtils.equals("estiapproachtime",property.getName()) || StringUtils.equals("repaircycleday",property.getName())){
                flag = true;
                break;
            }
        }
        flag = flag && hasChangeCount();
        if(flag) {
            args.setCancel(true);
            // The operation key is kept so confirmCallBack can re-invoke it, and so the re-run
            // skips these checks.
            this.getPageCache().put("operateKey", operateKey);
            this.getView().showConfirm(ResManager.loadKDString("计划检修周期的时间发生了变化，是否重新执行里程碑计划时间的运算？",
                    "ResourcePlanEditPlugin_18", "mmc-pmpd-formplugin", new Object[]{}),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("timeChangeConfrim"));
        }
    }

    /**
     * 判断是否标记过计划时间变化
     */
    private boolean hasChangeCount(){
        return this.getPageCache().get("changeCount") != null;
    }

    /**
     * 根据里程碑设置的时间去判断是否已经计算过时间
     */
    protected boolean hasHandelTime(){
        // Returns true as soon as any milestone row has an mitstarttime. An empty entry returns
        // false.
        DynamicObjectCollection milestoneentry = this.getModel().getEntryEntity("milestoneentry");
        boolean flag = false;
        for (DynamicObject dynamicObject : milestoneentry ){
            Date date = dynamicObject.getDate("mitstarttime");
            if(date != null){
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Yes rebuilds the milestones first. Both answers re-run the stopped save or submit, and
        // the key is removed afterwards.
        if(StringUtils.equals("timeChangeConfrim",key)){
            if (MessageBoxResult.Yes == result) {
                  this.fillMilestoneEntry();
            }
            this.getView().invokeOperation(this.getPageCache().get("operateKey"));
            this.getPageCache().remove("operateKey");
        } else if ("customer".equals(key)){
            customerConfirmCallBack(event);
        }
    }

    /**
     * 填充第一条明细数据
     */
    protected void fillDefRepair() {
        // Called only when entry_repair is empty, so the new row is index 0. It copies the head
        // unit and times, and it is flagged as main only when a workcenter exists.
        IDataModel dataModel = this.getModel();
        dataModel.createNewEntryRow("entry_repair");
        Object workCenter = dataModel.getValue("workcenter");
        dataModel.setValue("sectionresource",workCenter,0);
        dataModel.setValue("sectionstarttime", dataModel.getValue("estiapproachtime"),0);
        dataModel.setValue("sectionendtime", dataModel.getValue("estideparttime"),0);
        if(workCenter != null){
            dataModel.setValue("mianworkcenter",Boolean.TRUE,0);
        }
    }

    /**
     * 用表头时间填充仅有一条明细时的分段时间
     */
    protected void fillDefRepairTime(String headField,String entryField) {
        IDataModel dataModel = this.getModel();
        Object newData = dataModel.getValue(headField);
        int count = dataModel.getEntryRowCount("entry_repair");
        // With several rows, section times are left to the user. With none, a default row is
        // built. With one row, only an empty field is filled.
        if (count > 1) {
            return;
        }
        if (count == 0) {
            fillDefRepair();
            return;
        }
        Object oldData = dataModel.getValue(entryField,0);
        //仅在为空时填充
        if (oldData == null) {
            dataModel.setValue(entryField,newData,0);
            return;
        }
    }

    /**
     * 填充第一条明细数据的工作中心数据
     */
    protected void fillDefWorkCenter() {
        // With several rows, the first row flagged as main receives the new unit. If no row is
        // flagged, nothing changes.
        IDataModel dataModel = this.getModel();
        Object newData = dataModel.getValue("workcenter");
        int count = dataModel.getEntryRowCount("entry_repair");
        if (count > 1) {
            for(int i=0;i<count;i++){
                Boolean mainWorkCenter = (Boolean) dataModel.getValue("mianworkcenter",i);
                if(mainWorkCenter){
                    dataModel.setValue("sectionresource",newData,i);
                    break;
                }
            }
            return;
        }
        if (count == 0) {
            fillDefRepair();
            return;
        }
        // A single empty row takes the unit and becomes main. A filled row is overwritten only
        // when it is already main.
        Object oldData = dataModel.getValue("sectionresource",0);
        if (oldData == null) {
            dataModel.setValue("sectionresource",newData,0);
            dataModel.setValue("mianworkcenter",Boolean.TRUE,0);
            return;
        }
        if ((boolean)dataModel.getValue("mianworkcenter",0)) {
            dataModel.setValue("sectionresource",newData,0);
            dataModel.setValue("mianworkcenter",Boolean.TRUE,0);
        }
    }

    protected void workScopeDetailBeforeF7Select(BeforeF7SelectEvent event){
        // Details can only be picked after a workscope is chosen. The picker is limited to the
        // detail ids listed on that workscope.
        DynamicObject workscope = (DynamicObject) getModel().getValue("workscope");
        if (workscope == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“工作内容”。", "ResourcePlanEditPlugin_19",
                    "mmc-pmpd-formplugin", new Object[]{}));
            event.setCancel(true);
            return;
        }
        DynamicObjectCollection workCateDetails = workscope.getDynamicObjectCollection("workcatedetails");
        Set<Object> ids = workCateDetails.stream().map(i -> i.get("fbasedataid_id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ids);
        event.getCustomQFilters().add(qFilter);
    }

    public void workScopeChanged(){
        // The rows are rewritten only when a cached flag marks the scope or its template as
        // changed, or when the workscope has been cleared. Otherwise the current selections are
        // kept.
        boolean workScopeChanged = StringUtils.equals("true",getPageCache().get("workscopechange"));
        boolean workScopetplChanged = StringUtils.equals("true",getPageCache().get("workscopetplchange"));
        if(!workScopeChanged && !workScopetplChanged && getModel().getValue("workscope") != null){
            return;
        }
        int count = this.getModel().getEntryRowCount("entry_repair");
        if (count < 1) {
            return;
        }
        DynamicObject workScope = (DynamicObject) this.getModel().getValue("workscope");
        if (workScope != null) {
            DynamicObjectCollection workCateDetails = workScope.getDynamicObjectCollection("workcatedetails");
            // Every row gets the full set of detail ids from the workscope. Clearing the workscope
            // empties every row.
            Object[] ids = workCateDetails.stream().map(i -> i.get("fbasedataid_id")).toArray();
            for (int i = 0; i < count; i++) {
                getModel().setValue("workscopedetail", ids, i);
            }
        } else {
            for (int i = 0; i < count; i++) {
                getModel().setValue("workscopedetail", null, i);
            }
        }
    }
    /**
     * 设置工作内容拼接详情
     */
    public void workScopeDetailChanged(PropertyChangedArgs event){
        ChangeData changeData = event.getChangeSet()[0];
        DynamicObjectCollection newValue = (DynamicObjectCollection) changeData.getNewValue();
        DynamicObject workscope = (DynamicObject) getModel().getValue("workscope");
        // An empty selection clears the joined text of that row.
        if (CollectionUtils.isEmpty(newValue)) {
            this.getModel().setValue("workspdetails", null,changeData.getRowIndex());
            return;
        }
        // The names are joined with the workscope's combosymbol. Example: details X and Y with the
        // symbol "+" give "X+Y".
        String combosymbol = workscope.getString("combosymbol");
        StringJoiner desc = new StringJoiner(combosymbol);
        for (DynamicObject value : newValue) {
            desc.add(value.getDynamicObject("fbasedataid").getString("name"));
        }
        this.getModel().setValue("workspdetails", desc.toString(),changeData.getRowIndex());
    }

    public void updateTimeLengthScale(int scale){
        // Sets the sc property of the timelength column editor to the new scale on the client.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod("entry_repair", "setColEditorProp", new Object[] {"timelength", "sc", scale});
    }

    /**
     * 客户变化
     */
    public void customerChanged(ChangeData changeData){
        // confirmCust marks the change caused by customerConfirmCallBack restoring the old
        // customer. That change is consumed here without a new prompt.
        String confirmCust = getPageCache().get("confirmCust");
        if(StringUtils.isNotEmpty(confirmCust)){
            getPageCache().remove("confirmCust");
            return;
        }
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        // Choosing the first customer needs no confirm. The old primary key travels as the
        // confirm's custom value so that Cancel can restore it.
        if(oldValue != null){
            this.getView().showConfirm(ResManager.loadKDString("更改“客户”将清空“检修设备注册号”数据","ApproachApplicationEditPlugin_11",
                    "mmc-pmpd-formplugin",new Object[]{})+"\r\n"+
                            ResManager.loadKDString("确定要更改吗？","WorkHourEstimateBillEdit_12",
                            "mmc-pmpd-formplugin",new Object[]{}), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("customer", this),null,String.valueOf(oldValue.getPkValue()));
        }
    }

    public void customerConfirmCallBack(MessageBoxClosedEvent event){
        // Cancel sets the flag before restoring the old customer by id, so the restoring change
        // does not prompt again. OK clears overdevice, because the device filter depends on the
        // customer.
        if (event.getResult() == MessageBoxResult.Cancel){
            Long originalId = Long.parseLong(event.getCustomVaule());
            getPageCache().put("confirmCust","1");
            getModel().setValue("customer",originalId);
            getModel().endInit();
        }else {
            getModel().setValue("overdevice", null);
        }
    }
    public QFilter getMaterialOwnerFilter(Object pk){
        // Matches devices whose operator id equals the given customer primary key.
        return new QFilter("operator.id", "=", pk);
    }

    private void changeEntryStartTime(Date newValue) {
        // The first row's start follows the estimated approach, including a null value. Nothing
        // happens while the entry has no rows.
        int i =  this.getModel().getEntryRowCount("entry_repair");
        if(i>0){
            this.getModel().setValue("sectionstarttime", newValue,0);
        }
    }

    private void changeEntryEndTime(Date newValue) {
        // The last row's end follows the estimated departure, including a null value.
        int i =  this.getModel().getEntryRowCount("entry_repair");
        if(i>0){
            this.getModel().setValue("sectionendtime", newValue,i-1);
        }
    }

    private void fillOriginalEstimateTime(){
        // Runs only while originalestiapproachtime is empty. Both original fields take the current
        // estimates, and later saves keep them.
        Object value = this.getModel().getValue("originalestiapproachtime");
        if(value == null){
            this.getModel().setValue("originalestiapproachtime",this.getModel().getValue("estiapproachtime"));
            this.getModel().setValue("originalestideparttime",this.getModel().getValue("estideparttime"));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        // The row that is now last gets the estimated departure as its end. Example: deleting the
        // last of three rows sets row 1's end.
        if("entry_repair".equals(entryName)){
            int count = this.getModel().getEntryRowCount(entryName);
            if(count > 0){
                this.getModel().setValue("sectionendtime",getModel().getValue("estideparttime"), count-1);
            }
        }
    }

    private void setWorkScopeDetail(int rowIndex) {
        // With no workscope chosen, the row is left unchanged.
        DynamicObject workScope = (DynamicObject) this.getModel().getValue("workscope");
        if (workScope != null) {
            DynamicObjectCollection workCateDetails = workScope.getDynamicObjectCollection("workcatedetails");
            Object[] ids = workCateDetails.stream().map(i -> i.get("fbasedataid_id")).toArray();
            getModel().setValue("workscopedetail", ids, rowIndex);
        }
    }
}
