/*
 * Edit form logic for a nose to tail bill, which chains one customer's resource plans as entry
 * rows ordered by estimated approach time, with interval days between neighbouring rows. Each row
 * holds an approach, a resource plan, the interval days before and after it, and approach and
 * depart times copied from the plan. A detail grid shows the selected row's plan repair sections,
 * shifted by the cumulative day offset from getRowDiffDayMap. Sorting rebuilds the rows and
 * recomputes the intervals, and editing nextintervalday shifts the dates of later rows. Saving
 * checks dates against intervals and may ask for confirmation, and the break operation moves
 * selected rows into a new saved record. Page-cache flags (nochange, daysNoChange, customerChange)
 * keep reactions to programmatic value changes from running.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.enums.ExecuteStatusEnum;
import kd.pmc.pmpd.common.util.NoseToTailUtil;

import org.apache.commons.lang3.time.DateUtils;

/**
 * <p>
 * NOSE TO TAIL 编辑插件
 */
public class NoseToTailEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Column order for detail rows; each value list built in addResourcePlanDeatil must follow it:
     * section resource id, start time, end time.
     */
    private static final String[] FIELDS_DETAIL = {
            "sectionresource", "sectionstarttime", "sectionendtime"
    };

    /**
     * Positional column order for entry rows built in afterBindData and sort: approach id,
     * resource plan id, preintervalday, nextintervalday, approach time, depart time.
     */
    private static final String[] FIELDS_ENTITY = {
            "approach", "resourceplan", "preintervalday", "nextintervalday", "estiapproachtime1", "estideparttime1",
    };
    /**
     * 排序按钮
     */
    private static final String BAR_SORT = "sort";

    /**
     * 修改天数按钮
     */
    private static final String BAR_MODIFYDAY = "modifyday";

    /**
     * 新增分录
     */
    private static final String BAR_NEWENTRY = "newentry";

    /**
     * 删除分录
     */
    private static final String BAR_DELETEENTRY = "deleteentry";
    /**
     * Page-cache key; while it is present, propertyChanged leaves the break button alone. It is
     * set only for the span of afterBindData.
     */
    private static final String NOCHANGE = "nochange";

    /**
     * Callback id shared by the confirm shown for the break operation and the matching case in
     * confirmCallBack.
     */
    private static final String BREAKCONFIRM = "breakConfirm";

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // A negative row index means the click was not on a data row, so it is ignored.
        int rowIndex = event.getRowIndex();
        String key = event.getFieldName();
        if (StringUtils.equals(key, "resourceplan") && rowIndex >= 0) {
            // Reads the plan's primary key from the row and opens it read-only on the
            // pmpd_resourceplan form.
            Long resourceId = (Long) this.getModel().getValue("resourceplan_id", rowIndex);
            showResourcePlan(resourceId, "pmpd_resourceplan");
        }
    }

    /**
     * <h2>打开资源计划</h2>
     *
     * @param resourceId 资源计划ID
     * @param formId     打开表单标识
     * @return void
     */
    private void showResourcePlan(Long resourceId, String formId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(resourceId);
        showParameter.setFormId(formId);
        // The page id joins the current user id and the plan id, so the same user clicking the
        // same plan always produces the same page id.
        showParameter.setPageId(Long.toString(RequestContext.get().getCurrUserId())
                .concat("_").concat(Long.toString(resourceId)));
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marks the values set further down in this method as loading, not user edits, so
        // propertyChanged does not disable break for them; the flag is removed at the end.
        this.getPageCache().put(NOCHANGE, "true");
        // 编辑已有数据
        Object number = this.getModel().getValue("number");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // If a bill with this number already exists the record is being edited, so customer and
        // row keys are locked; otherwise the form is filled from the parameters passed by the
        // caller.
        QFilter filter = new QFilter("number", "=", number);
        boolean exists = QueryServiceHelper.exists("pmpd_nosetotail", new QFilter[]{filter});
        if (exists) {
            customerDisable();
        } else {
            // 创建时按传入的客户和资源计划新增一行
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The caller passes the customer as a String and the resource plan as a Long; a blank
            // customer skips row creation.
            String customIdStr = (String) formShowParameter.getCustomParam("customer");
            Long resourcePlanId = (Long) formShowParameter.getCustomParam("resourceplan");
            if (StringUtils.isNotBlank(customIdStr)) {
                this.getModel().setItemValueByID("customer", Long.parseLong(customIdStr));
                List<Object> entity = Lists.newArrayListWithExpectedSize(4);
                // Values follow FIELDS_ENTITY: approach id 0 (no approach), the passed plan, both
                // interval days 0, and null times that setCalValue fills below.
                entity.add(0L); // 默认不关联航线
                entity.add(resourcePlanId);
                entity.add(0);
                entity.add(0);
                entity.add(null);
                entity.add(null);

                this.batchCreateEntryRow("entryentity", FIELDS_ENTITY, Collections.singletonList(entity));
                this.getView().updateView("entryentity");
            }
        }
        // For a non-empty grid, copies each plan's times into its row, then shows the first row's
        // sections with offset 0.
        if (entryEntity != null && entryEntity.size() > 0) {
            // 带出预计进离场时间
            setCalValue(entryEntity);
            // 显示分录详情数据
            DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", 0);
            this.addResourcePlanDeatil(resourcePlan, 0);
        }
        this.getPageCache().remove(NOCHANGE);
    }

    /**
     * <h2>禁用客户及分录的航线、资源计划，并标记已排序</h2>
     *
     * @return void
     */
    private void customerDisable() {
        // Locks the customer and each row's approach and plan, and sets issort, which the
        // modify-day button requires.
        this.getView().setEnable(Boolean.FALSE, "customer");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            this.getView().setEnable(Boolean.FALSE, i, "approach", "resourceplan");
        }
        this.getModel().setValue("issort", Boolean.TRUE);
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks row clicks and hyperlinks on the grid, F7 selection on approach and resourceplan,
        // and item clicks on the advcontoolbarap toolbar.
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);

        BasedataEdit approach = this.getControl("approach");
        if (approach != null) {
            approach.addBeforeF7SelectListener(this);
        }

        BasedataEdit resourceplan = this.getControl("resourceplan");
        if (resourceplan != null) {
            resourceplan.addBeforeF7SelectListener(this);
        }

        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Both F7 fields need a customer; without one the lookup is cancelled with a tip.
        DynamicObject customer = (DynamicObject) this.getModel().getValue("customer");
        if (Objects.isNull(customer)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择客户。", "NoseToTailEditPlugin_0", "mmc-pmpd-formplugin"));
            evt.setCancel(true);
            return;
        }

        Long customerId = (Long) (customer.getPkValue());
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // Only the resource plan lookup gets a list filter; the approach lookup only gets the
        // customer check.
        if ("resourceplan".equals(evt.getProperty().getName())) {
            // Offers this customer's plans with version 0, pulishstatus "0", isnosetotail "0", an
            // approach time after the end of today, and an execute status other than departure or
            // cancel.
            QFilter qFilter = new QFilter("customer", "=", customerId);
            qFilter.and(new QFilter("version", "=", 0L));
            qFilter.and(new QFilter("pulishstatus", "=", "0"));
            qFilter.and(new QFilter("estiapproachtime", ">", NoseToTailUtil.getTodayEnd()));
            qFilter.and(new QFilter("isnosetotail", "=", "0"));
            qFilter.and(new QFilter("executestatus", "not in",
                    Arrays.asList(ExecuteStatusEnum.DEPARTURE.getValue(), ExecuteStatusEnum.CANCEL.getValue())));
            int row = evt.getRow();
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Excludes plans already used on other rows but not the row being edited, so its
            // current plan stays selectable. With plans A, B and C on rows 0 to 2, editing row 1
            // excludes A and C.
            for (int i = 0; i < entryentity.size(); i++) {
                if (i == row) {
                    continue;
                }
                DynamicObject resourceplan = entryentity.get(i).getDynamicObject("resourceplan");
                if (Objects.nonNull(resourceplan)) {
                    ids.add(resourceplan.getLong("id"));
                }
            }
            if (!CollectionUtils.isEmpty(ids)) {
                qFilter.and(new QFilter("id", "not in", ids));
            }
            showParam.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Save is checked only when the option lacks the "confirm" variable; confirmCallBack sets
        // that variable after the user accepts.
        if ("save".equals(key)) {
            FormOperate operate = (FormOperate) args.getSource();
            boolean confirm = operate.getOption().containsVariable("confirm");
            if (!confirm) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Placeholders only; the previous-row dates are compared from the second row on.
                Date preStartDate = new Date(0);
                Date preEndDate = new Date(0);
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    Date startDate = entry.getDate("estiapproachtime1");
                    Date endDate = entry.getDate("estideparttime1");
                    Object dayObj = entry.get("preintervalday");
                    int preDay = 0;
                    if (dayObj != null) {
                        preDay = Integer.parseInt(dayObj.toString());
                    }
                    boolean startIsNull = false;
                    if (startDate == null) {
                        // A missing approach time is treated as the latest possible date, so it is
                        // never before the previous row, but any dated row after it will be.
                        startDate = new Date(Long.MAX_VALUE);
                        startIsNull = true;
                    }

                    // From the second row on, an approach time earlier than the previous row's
                    // needs confirmation. When the approach time exists, the day gap from the
                    // previous depart time must equal this row's preintervalday: a gap of 3
                    // against preintervalday 2 asks for confirmation.
                    if (i != 0) {
                        if (startDate.before(preStartDate)) {
                            saveConfirm(args);
                            return;
                        }
                        // 当进港时间不为空时判断能否对的上时间
                        if (!startIsNull) {
                            int days = NoseToTailUtil.getDiffDay(preEndDate, startDate);
                            if (days != preDay) {
                                saveConfirm(args);
                                return;
                            }
                        }

                    }

                    // The last row must have nextintervalday 0, since no row follows it.
                    if (i == entryEntity.size() - 1) {
                        // 判断下隔天是否为0
                        Object nextDayObj = entry.get("nextintervalday");
                        int nextDay = 0;
                        if (nextDayObj != null) {
                            nextDay = Integer.parseInt(nextDayObj.toString());
                        }
                        if (nextDay != 0) {
                            saveConfirm(args);
                            return;
                        }
                    }
                    // Carries this row's dates forward to check the next row.
                    preStartDate = startDate;
                    preEndDate = endDate;
                }
            }
            // 执行排序
            this.sort("estiapproachtime1", "estideparttime1");
        } else if ("break".equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Break needs at least one selected row and must leave at least one row behind.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分录再进行拆分。", "NoseToTailEditPlugin_5",
                        "mmc-pmpd-formplugin"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (entryEntity.size() == selectRows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("请不要选择所有分录进行拆分。", "NoseToTailEditPlugin_6",
                        "mmc-pmpd-formplugin"));
                return;
            }
            // The split itself runs in confirmCallBack once the user accepts.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(BREAKCONFIRM, this);
            this.getView().showConfirm(ResManager.loadKDString("拆分会将所选分录行从该nose to tail中删除，拆分至另一个新nose to tail中，是否继续？",
                            "NoseToTailEditPlugin_9", "mmc-pmpd-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, listener);
        }

    }

    private void saveConfirm(BeforeDoOperationEventArgs args) {
        // Shows the update warning and cancels the current save; accepting reruns save with
        // "confirm" set, which skips these checks.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveConfirm", this);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("pmpd_resourceplan", MetaCategory.Form), MetaCategory.Form);
        String infoMsg = ResManager.loadKDString(
                "Nose To Tail分录行的间隔天数修改，将会更新检修主资源计划的预计进场时间、预计离场时间。",
                "NoseToTailEditPlugin_1", "mmc-pmpd-formplugin");
        String titleMsg = ResManager.loadKDString("Nose To Tail数据更新确认，是否保存？", "NoseToTailEditPlugin_10",
                "mmc-pmpd-formplugin");
        this.getView().showConfirm(titleMsg, infoMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                confirmCallBacks);
        args.setCancel(true);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Adding or removing rows makes the grid differ from the saved record, so break stays off
        // until a save succeeds.
        super.afterDeleteRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "entryentity")) {
            this.getView().setEnable(Boolean.FALSE, "break");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "entryentity")) {
            this.getView().setEnable(Boolean.FALSE, "break");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String actionID = evt.getCallBackId();
        // Only Yes acts on the callbacks; any other result goes to the else branch.
        if (evt.getResult() == MessageBoxResult.Yes) {
            switch (actionID) {
                case "saveConfirm":
                    // Reruns save with the confirm variable so beforeDoOperation skips validation
                    // and only sorts.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirm", String.valueOf(Boolean.TRUE));
                    this.getView().invokeOperation("save", operateOption);
                    break;
                case "customerConfirm":
                    // Customer change accepted: clears the sort and modify flags and empties both
                    // grids, since the rows belonged to the old customer.
                    this.getModel().setValue("modifystatus", Boolean.FALSE);
                    this.getModel().setValue("issort", Boolean.FALSE);
                    deleteEntry("entryentity");
                    deleteEntry("detailtentry");
                    break;
                case BREAKCONFIRM:
                    EntryGrid entryGrid = this.getControl("entryentity");
                    // Selected grid indexes are applied to the record reloaded from the database,
                    // which holds because break is enabled only while the grid matches the saved
                    // data.
                    int[] selectRows = entryGrid.getSelectRows();

                    DynamicObject noseDym = NoseToTailUtil.getNoseToTailById((Long) getModel().getValue("id"));
                    DynamicObjectCollection dynamicObjectCollection = noseDym.getDynamicObjectCollection("entryentity");
                    List<DynamicObject> otherList = new ArrayList<>(selectRows.length);
                    // Removes from the end of the selection so that, for ascending indexes,
                    // earlier removals do not shift rows still to be removed.
                    for (int i = selectRows.length - 1; i >= 0; i--) {
                        DynamicObject remove = dynamicObjectCollection.remove(selectRows[i]);
                        otherList.add(remove);
                    }
                    // 排序保存
                    NoseToTailUtil.sortEntity(dynamicObjectCollection);
                    SaveServiceHelper.save(new DynamicObject[]{noseDym});

                    // 创建新的Nose to Tail
                    DynamicObject otherNoseDym = ORM.create().newDynamicObject("pmpd_nosetotail");
                    long id = ID.genLongId();
                    otherNoseDym.set("id", id);
                    String number = CodeRuleServiceHelper.getNumber("pmpd_nosetotail", otherNoseDym, "");
                    otherNoseDym.set("number", number);
                    otherNoseDym.set("customer", noseDym.get("customer"));
                    otherNoseDym.set("status", "A");
                    otherNoseDym.set("enable", "1");
                    otherNoseDym.set("creator", RequestContext.get().getCurrUserId());
                    otherNoseDym.set("createtime", new Date());
                    otherNoseDym.set("modifier", RequestContext.get().getCurrUserId());
                    otherNoseDym.set("modifytime", new Date());
                    DynamicObjectCollection otherEntryEntity = otherNoseDym.getDynamicObjectCollection("entryentity");
                    // Only approach, both interval days and resource plan are copied to the new
                    // rows, and each moved approach and plan is pointed at the new record's id.
                    for (DynamicObject dynamicObject : otherList) {
                        DynamicObject entry = otherEntryEntity.addNew();
                        entry.set("approach", dynamicObject.get("approach"));
                        entry.set("nextintervalday", dynamicObject.get("nextintervalday"));
                        entry.set("preintervalday", dynamicObject.get("preintervalday"));
                        entry.set("resourceplan", dynamicObject.get("resourceplan"));
                        // 更新航线的nose to tail和资源计划的 nose to tail
                        NoseToTailUtil.updateApprochNoseId(dynamicObject.getLong("approach_id"), id);
                        NoseToTailUtil.updatePlanNoseId(dynamicObject.getLong("resourceplan_id"), id, 0);
                    }
                    NoseToTailUtil.sortEntity(otherEntryEntity);
                    SaveServiceHelper.save(new DynamicObject[]{otherNoseDym});

                    // From a Gantt view, this form closes and the parent view opens the new record
                    // in the pmpd_nosetotail_popup form, modal; sendFormAction pushes that to the
                    // client.
                    Object openType = this.getView().getFormShowParameter().getCustomParam("opentype");
                    if (openType != null && StringUtils.equals("gantt", openType.toString())) {
                        // 甘特图
                        this.getView().close();
                        IFormView parentView = this.getView().getParentView();
                        FormShowParameter formShowParamter = GanttCommandUtils.createFormShowParamter((Long) otherNoseDym.getPkValue(),
                                "pmpd_nosetotail_popup");
                        formShowParamter.getOpenStyle().setShowType(ShowType.Modal);
                        formShowParamter.setCustomParam("opentype", "gantt");
                        parentView.showForm(formShowParamter);
                        this.getView().sendFormAction(parentView);
                    } else {
                        BaseModel model = (BaseModel) this.getModel();
                        // Otherwise the current record is reloaded so the grid shows the rows left
                        // after the split, and the new record opens for editing in a new tab.
                        model.load((Long) getModel().getValue("id"));
                        this.getView().updateView();
                        // 打开新创建的对象
                        BaseShowParameter baseShowParameter = new BaseShowParameter();
                        baseShowParameter.setFormId("pmpd_nosetotail");
                        baseShowParameter.setStatus(OperationStatus.EDIT);
                        baseShowParameter.setPkId(otherNoseDym.getPkValue());
                        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(baseShowParameter);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Cancel on the customer prompt: sets customerChange, then restores the cached old
            // customer; the flag makes propertyChanged skip the prompt for that restore and clear
            // itself.
            if (StringUtils.equals(actionID, "customerConfirm")) {
                this.getPageCache().put("customerChange", "true");
                String oldCustomerId = this.getPageCache().get("oldCustomerId");
                this.getModel().setItemValueByID("customer", Long.parseLong(oldCustomerId));
            }
        }

    }

    private void deleteEntry(String entryTag) {
        // Deletes every row by passing indexes 0 to size-1; an empty grid is left untouched.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryTag);
        int size = entryentity.size();
        if (size != 0) {
            int[] line = new int[size];
            for (int i = 0; i < size; i++) {
                line[i] = i;
            }
            this.getModel().deleteEntryRows(entryTag, line);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String key = op != null ? op.getOperateKey() : "";
        if (StringUtils.equals(key, "save")) {
            // A failed save leaves the form as it is.
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            // Reloads the record by the first saved key so the grid shows the stored rows, locks
            // customer and row keys, and turns break back on.
            Long pkValue = (Long) args.getOperationResult().getSuccessPkIds().get(0);
            this.customerDisable();

            BillModel model = (BillModel) this.getModel();
            model.load(pkValue);
            this.getView().updateView();
            this.getView().setEnable(Boolean.TRUE, "break");
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is used; its row index matters for entry fields, while for
        // customer it is not read.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();

        // 数据变更，就不能拆分了
        if (StringUtils.isBlank(this.getPageCache().get(NOCHANGE)) && !StringUtils.equals("number", name)) {
            this.getView().setEnable(Boolean.FALSE, "break");
        }

        if (StringUtils.equals("resourceplan", name)) {
            // 资源计划变更
            DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", rowIndex);
            setCalValue(this.getModel().getEntryEntity("entryentity"));
            addResourcePlanDeatil(resourcePlan, rowIndex);

        } else if (StringUtils.equals("nextintervalday", name)) {
            // 恢复旧值引起的变更不再处理
            String daysNoChange = this.getPageCache().get("daysNoChange");
            if (StringUtils.isNotBlank(daysNoChange)) {
                return;
            }
            Object newValue = changeData.getNewValue();
            if (Objects.nonNull(newValue)) {
                // 计算新旧值差值
                Map<Integer, Integer> lineDiffMap = getRowDiffDayMap();
                // 从修改天数的那一个开始，重新更新计算 预计进离场
                int size = this.getModel().getEntryEntity("entryentity").size();
                // The last row has no following row to receive the new value as its
                // preintervalday.
                if (rowIndex < size - 1) {
                    this.getModel().setValue("preintervalday", newValue, rowIndex + 1);
                }
                // Row i+1 is shifted by the map value for row i, applied to the plan's original
                // dates. With plan gaps of 1 and 2 days and nextintervalday of 3 and 2, both rows
                // 1 and 2 move by 2 days.
                for (int i = rowIndex; i < size - 1; i++) {
                    Integer diffDays = lineDiffMap.get(i);
                    int nextRowIndex = i + 1;
                    DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", nextRowIndex);
                    if (Objects.nonNull(resourcePlan)) {
                        this.getModel().setValue("estiapproachtime1",
                                DateUtils.addDays(resourcePlan.getDate("estiapproachtime"), diffDays), nextRowIndex);
                        this.getModel().setValue("estideparttime1",
                                DateUtils.addDays(resourcePlan.getDate("estideparttime"), diffDays), nextRowIndex);
                    }
                }
                // Warns about rows whose approach time is no longer after today.
                validateDate();
            } else {
                // Clearing the field is not allowed; the old value is put back.
                restoreDayChange(changeData, rowIndex);
            }
        } else if (StringUtils.equals("customer", name)) {
            String customerChange = this.getPageCache().get("customerChange");
            // A prompt appears only when replacing an existing customer and the change is not the
            // restore after a cancel; the old id is cached so cancel can restore it.
            if (StringUtils.isBlank(customerChange) && Objects.nonNull(changeData.getOldValue())) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("customerConfirm", this);
                this.getPageCache().put("oldCustomerId", ((DynamicObject) changeData.getOldValue()).getPkValue().toString());
                this.getView().showConfirm(
                        ResManager.loadKDString("更改客户将清空所有数据，是否更改。", "NoseToTailEditPlugin_3", "mmc-pmpd-formplugin"),
                        MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                // Clears the flag left by the restore, so the next user change prompts again.
                this.getPageCache().remove("customerChange");
            }
        }
    }

    /**
     * <h2>天数验证</h2>
     *
     * @return void
     */
    private void validateDate() {
        int size = this.getModel().getEntryEntity("entryentity").size();
        // Collects 1-based row numbers whose approach time is at or before the end of today; rows
        // without a time are skipped. Rows 1 and 3 give the text "1,3".
        List<String> errorRows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Date startTime = (Date) this.getModel().getValue("estiapproachtime1", i);
            if (Objects.nonNull(startTime) && startTime.getTime() <= NoseToTailUtil.getTodayEnd().getTime()) {
                errorRows.add(Integer.toString(i + 1));
            }
        }
        if (!CollectionUtils.isEmpty(errorRows)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行分录预计进场时间小于明天。",
                    "NoseToTailEditPlugin_2", "mmc-pmpd-formplugin"), String.join(",", errorRows)));
        }

    }

    /**
     * <h2>修改时天数恢复不需要的变更</h2>
     *
     * @return void
     */
    private void restoreDayChange(ChangeData changeData, int rowIndex) {
        // The flag makes the nested propertyChanged for this restore return early; it is removed
        // right after.
        this.getPageCache().put("daysNoChange", "true");
        this.getModel().setValue("nextintervalday", changeData.getOldValue(), rowIndex);
        this.getPageCache().remove("daysNoChange");
    }

    /**
     * For each row i except the last, adds nextintervalday minus the day gap between plan i's
     * depart and plan i+1's approach to a running total stored at i. Rows lacking either plan add
     * nothing, and the last row repeats the previous total. With nextintervalday 3, 2 and plan
     * gaps 1, 2, the map is {0:2, 1:2, 2:2}.
     */
    private Map<Integer, Integer> getRowDiffDayMap() {
        int size = this.getModel().getEntryEntity("entryentity").size();
        int diffDays = 0;
        Map<Integer, Integer> lineDiffMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            if (i != size - 1) {
                Integer nextDays = (Integer) this.getModel().getValue("nextintervalday", i);
                DynamicObject beforePlan = (DynamicObject) this.getModel().getValue("resourceplan", i);
                DynamicObject afterPlan = (DynamicObject) this.getModel().getValue("resourceplan", i + 1);
                if (Objects.isNull(beforePlan) || Objects.isNull(afterPlan)) {
                    diffDays += 0;
                } else {
                    int nextDays1 = NoseToTailUtil.getDiffDay(beforePlan.getDate("estideparttime"),
                            afterPlan.getDate("estiapproachtime"));
                    diffDays = nextDays - nextDays1 + diffDays;
                }
            }
            lineDiffMap.put(i, diffDays);
        }
        return lineDiffMap;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Shows the clicked row's plan sections in the detail grid.
        int row = evt.getRow();
        DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", row);
        addResourcePlanDeatil(resourcePlan, row);
    }

    private void addResourcePlanDeatil(DynamicObject resourcePlan, int row) {
        Integer diffDay = 0;
        // Row 0 has no shift; row r uses the running total stored for row r-1, matching the shift
        // applied to that row's dates.
        if (row != 0) {
            Map<Integer, Integer> rowDiffDayMap = this.getRowDiffDayMap();
            diffDay = rowDiffDayMap.get(row - 1);
        }
        // The detail grid is always cleared first, so a row without a plan leaves it empty.
        DynamicObjectCollection detailtEntry = this.getModel().getEntryEntity("detailtentry");
        int size = detailtEntry.size();
        if (size > 0) {
            int[] line = new int[size];
            for (int i = 0; i < size; i++) {
                line[i] = i;
            }
            this.getModel().deleteEntryRows("detailtentry", line);
        }

        if (Objects.isNull(resourcePlan)) {
            return;
        }

        Long resourcePlanId = (Long) resourcePlan.getPkValue();
        List<List<Object>> details = new ArrayList<>();
        // Loads the full plan to read its entry_repair sections, shifting each start and end time
        // by the row's offset.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(resourcePlanId, "pmpd_resourceplan");
        DynamicObjectCollection entryRepair = dynamicObject.getDynamicObjectCollection("entry_repair");
        for (DynamicObject object : entryRepair) {
            List<Object> detail = Lists.newArrayListWithExpectedSize(3);
            detail.add(object.getLong("sectionresource_id"));
            detail.add(DateUtils.addDays(object.getDate("sectionstarttime"), diffDay));
            detail.add(DateUtils.addDays(object.getDate("sectionendtime"), diffDay));
            details.add(detail);
        }
        this.batchCreateEntryRow("detailtentry", FIELDS_DETAIL, details);
        this.getView().updateView("detailtentry");
    }

    private void batchCreateEntryRow(String entryKey, String[] fields, List<List<Object>> values) {
        // An empty list adds nothing.
        if (CollectionUtils.isEmpty(values)) {
            return;
        }

        // Each value list is positional and must match the field array; rows are added in one
        // batch between beginInit and endInit.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tvs = new TableValueSetter(fields);
        for (List<Object> value : values) {
            tvs.addRow(value.toArray());
        }
        model.batchCreateNewEntryRow(entryKey, tvs);
        model.endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getOperationKey();
        // The sort button reorders rows and locks customer and row keys, setting issort.
        if (StringUtils.equals(operateKey, BAR_SORT)) {
            this.sort("estiapproachtime1", "estideparttime1");
            this.customerDisable();
        } else if (StringUtils.equals(operateKey, BAR_MODIFYDAY)) {
            // Day editing needs a sorted grid. Each press flips modifystatus.
            Boolean isSort = (Boolean) this.getModel().getValue("issort");
            if (!isSort) {
                this.getView().showTipNotification(ResManager.loadKDString("请先排序后再修改间隔天数。",
                        "NoseToTailEditPlugin_4", "mmc-pmpd-formplugin"));
                return;
            }
            Boolean modifyStatus = (Boolean) this.getModel().getValue("modifystatus");
            this.getModel().setValue("modifystatus", !modifyStatus);
            // 修改天数状态，将已进场、离场或取消的分录行的上一行间隔天数设置禁用
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // For each row whose plan has entrance, departure or cancel status, disables
            // nextintervalday on the row before it, so the gap leading into that plan cannot
            // change.
            for (int i = 1; i < entryEntity.size(); i++) {
                DynamicObject resourcePlan = entryEntity.get(i).getDynamicObject("resourceplan");
                if (resourcePlan != null) {
                    String executeStatus = resourcePlan.getString("executestatus");
                    if (Arrays
                            .asList(ExecuteStatusEnum.ENTRANCE.getValue(), ExecuteStatusEnum.DEPARTURE.getValue(),
                                    ExecuteStatusEnum.CANCEL.getValue())
                            .contains(executeStatus)) {
                        this.getView().setEnable(Boolean.FALSE, i - 1, "nextintervalday");
                    }
                }
            }
        } else if (StringUtils.equals(operateKey, BAR_NEWENTRY) || StringUtils.equals(operateKey, BAR_DELETEENTRY)) {
            // Adding or deleting rows marks the grid unsorted, so day editing is blocked until it
            // is sorted again.
            this.getModel().setValue("issort", Boolean.FALSE);
        }
    }

    private void sort(String startTimeField, String endTimeField) {
        // 获取所有分录，按照指定字段排序
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int size = entryEntity.size();
        if (size == 0) {
            return;
        }
        // Keeps only rows with a plan or an approach, ordered by approach time, with missing times
        // last; equal times keep their grid order because the stream is ordered.
        List<DynamicObject> collect = entryEntity.stream()
                .filter(x -> Objects.nonNull(x.get("resourceplan")) || Objects.nonNull(x.get("approach")))
                .sorted(Comparator.comparing(
                        x -> Objects.isNull(x.getDate(startTimeField)) ? new Date(Long.MAX_VALUE) : x.getDate(startTimeField)))
                .collect(Collectors.toList());
        // 删除分录
        int[] line = new int[size];
        for (int i = 0; i < size; i++) {
            line[i] = i;
        }
        // All rows, including ones dropped by the filter, are deleted, then the kept rows are
        // recreated in sorted order.
        this.getModel().deleteEntryRows("entryentity", line);

        List<List<Object>> entityList = new ArrayList<>(collect.size());
        // 依次赋值
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject dynamicObject = collect.get(i);
            List<Object> entity = Lists.newArrayListWithExpectedSize(4);
            entity.add(dynamicObject.getLong("approach_id"));
            entity.add(dynamicObject.getLong("resourceplan_id"));
            // preintervalday is 0 for the first row and otherwise the previous rebuilt row's
            // nextintervalday, at index 3 of its value list.
            if (i == 0) {
                entity.add(0);
            } else {
                Object days = entityList.get(i - 1).get(3);
                entity.add(days);
            }

            // 获取下一条的 开始时间
            Date preEnd = dynamicObject.getDate(endTimeField);
            Date nextStart = null;
            if (i < collect.size() - 1) {
                nextStart = collect.get(i + 1).getDate(startTimeField);
            }
            // nextintervalday is the day gap from this row's depart time to the next row's
            // approach time, or 0 when either is missing, so the last row always gets 0.
            if (Objects.nonNull(preEnd) && Objects.nonNull(nextStart)) {
                int days = NoseToTailUtil.getDiffDay(preEnd, nextStart);
                entity.add(days);
            } else {
                entity.add(0);
            }
            entity.add(dynamicObject.getDate(startTimeField));
            entity.add(dynamicObject.getDate(endTimeField));
            entityList.add(entity);
        }
        this.batchCreateEntryRow("entryentity", FIELDS_ENTITY, entityList);
        this.getView().updateView("entryentity");
        // 显示分录详情数据
        DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", 0);
        this.addResourcePlanDeatil(resourcePlan, 0);
    }

    private void setCalValue(DynamicObjectCollection afterEntryEntity) {
        // Only the collection's size is used; values are read and written through the model by
        // index, and rows without a plan keep their current times.
        for (int i = 0; i < afterEntryEntity.size(); i++) {
            DynamicObject resourcePlan = (DynamicObject) this.getModel().getValue("resourceplan", i);
            if (Objects.nonNull(resourcePlan)) {
                this.getModel().setValue("estiapproachtime1", resourcePlan.get("estiapproachtime"), i);
                this.getModel().setValue("estideparttime1", resourcePlan.get("estideparttime"), i);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-change check, so closing the form does not prompt.
        e.setCheckDataChange(false);
    }
}
