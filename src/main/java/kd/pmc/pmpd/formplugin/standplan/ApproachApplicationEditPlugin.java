/*
 * Drives the edit form of an approach application bill. It has a top-level entry "entryentity" and
 * a child entry "subentryentity" that holds time segments. Clicking a top-level row stores its
 * index in the page cache, shows or hides the segment container from that row's isapplysegment
 * flag, and limits the segment date pickers to the row's start and end times. Changing a field
 * recomputes the durations, rejects an end time that is not after the start, and reports rows
 * whose times overlap. Changing the customer asks for confirmation, and the page-cache flag
 * "confirmCust" stops the confirmation from reappearing when the old customer is restored.
 */
package kd.pmc.pmpd.formplugin.standplan;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.pmc.pmpd.common.enums.ConstructionUnitEnum;
import kd.pmc.pmpd.common.helper.control.DateTimeEditHelper;

/**
 * desc:进场申请表-编辑插件
 *
 */
public class ApproachApplicationEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Decimal places used when exactduration is divided out of a millisecond difference; caclTrt
     * also falls back to it when unitlength is 0.
     */
    private static final int DEFAULT_SCALE = 10;
    /**
     * Key of the container whose visibility follows the isapplysegment flag of the relevant
     * top-level row.
     */
    private static final String ADVCON_SPLITTIME = "advconap";
    /**
     * Page-cache key holding the last clicked top-level row index as a decimal string;
     * getSelectedRowFromCache reads a missing value as -1.
     */
    private static final String CACHEKEY_SELECTEDROW = "selectedRow";
    /**
     * Operation keys that beforeDoOperation and afterDoOperation both handle.
     */
    private static final String OP_ROW_CLOSE = "rowclose";
    private static final String OP_ROW_UNCLOSE = "rowunclose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The row click listener lets entryRowClick re-scope the segment entry whenever the user
        // moves between top-level rows.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);

        // 给f7字段添加 客户 的控制逻辑
        BasedataEdit equipment = this.getControl("equipment");
        // The equipment control may not be on the layout, so the listener is only attached when it
        // exists.
        if (equipment != null) {
            equipment.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 为整行关闭、撤销整行关闭操作，获取选择的分录id
        super.beforeDoOperation(args);
        // Assumes every operation reaching this plugin comes from a FormOperate, whose option bag
        // carries data to the operation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (OP_ROW_CLOSE.equals(operateKey) || OP_ROW_UNCLOSE.equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected the operation is cancelled before it runs, so no empty id list
            // is ever sent.
            if (selectRows.length == 0) {
                args.setCancel(true);
                this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "ApproachApplicationEditPlugin_8", "mmc-pmpd-formplugin"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A set, so each selected row's primary key appears once; selectRows are indexes into
            // the entry collection in grid order.
            Set<Object> entryIds = Sets.newHashSetWithExpectedSize(selectRows.length);
            for (int selectRow : selectRows) {
                entryIds.add(entryEntity.get(selectRow).getPkValue());
            }
            // 将选择的分录id记录到操作选项中
            OperateOption option = formOperate.getOption();
            // The ids travel as one JSON string under "selectedEntryIds" in the operate option,
            // for the operation side to read.
            option.setVariableValue("selectedEntryIds", SerializationUtils.toJsonString(entryIds));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //检修设备注册号二开过滤
        if ("equipment".equals(beforeF7SelectEvent.getProperty().getName())) {
            // The equipment list is filtered by customer, so without a customer the picker is
            // cancelled and a tip is shown.
            DynamicObject customer = (DynamicObject) getModel().getValue("customer");
            if (customer == null) {
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择客户。",
						"ApproachApplicationEditPlugin_10", "mmc-pmpd-formplugin"));
            } else {
                // Limits the picker to equipment whose operator.id equals the selected customer's
                // primary key.
                beforeF7SelectEvent.addCustomQFilter(getMaterialOwnerFilter(customer.getPkValue()));
                //设置F7列表标题
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                //获取单据行F7组件
                BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
                // The list caption uses the field's localized display name, taken from the control
                // that raised the event.
                IDataEntityProperty property = basedataEdit.getProperty();
                LocaleString displayName = property.getDisplayName();
                formShowParameter.setCaption(displayName.getLocaleValue());
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // A repeated click on the cached row does nothing. The cache reads as -1 when empty, so
        // the first click on any row index 0 or above always refreshes.
        if (getSelectedRowFromCache() == row) {
            return;
        }
        updateSpiltTimeEntryState(row);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 新增一条下级作业行时，清除选择行的缓存
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // Clearing the cache makes the next click refresh, even if the clicked row has the
            // same index as before.
            getPageCache().remove(CACHEKEY_SELECTEDROW);
            // 新增作业行处理进场分段信息的控制隐藏
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // When several rows are added at once, the visibility follows only the last one.
            int rowIndex = rowDataEntities[rowDataEntities.length - 1].getRowIndex();
            this.getView().setVisible((Boolean) getModel().getValue("isapplysegment", rowIndex), ADVCON_SPLITTIME);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // After a delete the row indexes shift, so the cache is dropped and a click on the
            // current row is simulated, which runs entryRowClick and rebuilds the segment limits
            // for that row.
            getPageCache().remove(CACHEKEY_SELECTEDROW);
            int row = getModel().getEntryCurrentRowIndex("entryentity");
            EntryGrid entryGrid = getView().getControl("entryentity");
            entryGrid.entryRowClick(row);
        }
    }

    private int getSelectedRowFromCache() {
        String str = getPageCache().get(CACHEKEY_SELECTEDROW);
        // An empty or missing value gives -1, which never equals a real row index.
        return StringUtils.isEmpty(str) ? -1 : Integer.parseInt(str);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New bills default the applying organization to the current user's organization.
        getModel().setValue("applyorg", Long.valueOf(RequestContext.get().getOrgId()));
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Copies each row's stored duration into exactduration on the row objects directly, not
        // through getModel().setValue, so the exactduration change handler does not run on load.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("exactduration", dynamicObject.get("duration"));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        BillModel billModel = (BillModel) e.getSource();
        // A copied bill gets the current organization again instead of keeping the source bill's
        // organization.
        billModel.setValue("applyorg", RequestContext.get().getOrgId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // Date limits are set first, using row 0, because no row has been clicked yet when the
        // data is bound.
        this.initDataTimeEdit(view);
        // 是否分段字段控制分段占用时间应用信息的显隐
        view.setVisible((Boolean) this.getModel().getValue("isapplysegment", 0), ADVCON_SPLITTIME);
        // caclTrt may write exactduration values. Resetting the changed flag afterwards keeps
        // those computed values from marking a freshly opened bill as modified.
        this.caclTrt();
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled, so a batch change to several rows acts on
        // its first row alone.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "starttime":
                this.dateTimeChanged(changeData, true);
                break;
            case "endtime":
                this.dateTimeChanged(changeData, false);
                break;
            case "segmentstarttime":
            case "segmentendtime":
                this.splitDateTimeChanged(changeData);
                break;
            case "exactduration":
                this.exactDurationChanged(changeData);
                break;
            case "duration":
                this.durationChanged(changeData);
                break;
            case "durationunit":
                this.durationUnitChanged(changeData);
                break;
            case "unitlength":
                this.unitLengthChanged(changeData);
                break;
            case "isapplysegment":
                this.getView().setVisible((Boolean) changeData.getNewValue(), ADVCON_SPLITTIME);
                break;
            case "workcenter":
                // The work center is mirrored into the first segment row (index 0) under the
                // changed parent row, but only when segment rows exist.
                int entryRowCount = this.getModel().getEntryRowCount("subentryentity");
                if (entryRowCount > 0) {
                    this.setEntryFieldValue("segmentworkcenter", changeData.getNewValue(), 0, changeData.getRowIndex());
                }
                break;
            case "equipment":
            case "model": // [检修设备注册号、检修设备类型] 更改校验时间内有效的[进场时间]
                // A new equipment or model can clash with rows already sharing the pair, so the
                // row's times are checked again.
                this.verifyDateOverlap(changeData.getRowIndex());
                break;
            case "customer":
                this.customerChanged(changeData);
                break;
            case "fixmodel":
                this.fixModelChanged(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * [检修设备注册号、检修设备类型] 更改校验时间内有效的[进场时间]
     */
    private void verifyDateOverlap(int rowIndex) {
        // The check needs both equipment and model, plus at least one of the two times; otherwise
        // there is nothing to compare.
        DynamicObject equipment = (DynamicObject) this.getModel().getValue("equipment", rowIndex);
        if (equipment == null) {
            return;
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model", rowIndex);
        if (model == null) {
            return;
        }
        Date startTime = (Date) this.getModel().getValue("starttime", rowIndex);
        boolean isNullStartTime = startTime == null;
        Date endTime = (Date) this.getModel().getValue("endtime", rowIndex);
        boolean isNullEndTime = endTime == null;
        if (isNullStartTime && isNullEndTime) {
            return;
        }
        // Primary keys are cast to Long so they can be compared with the other rows' equipment_id
        // and model_id values.
        Long equipmentId = (Long) equipment.getPkValue();
        Long modelId = (Long) model.getPkValue();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String tipPrefix = String.format(ResManager.loadKDString("“检修设备注册号”: %1$s，“检修设备类型”: %2$s，存在重叠的预计时间行：",
				"ApproachApplicationEditPlugin_9", "mmc-pmpd-formplugin"), equipment.getString("name"), model.getString("number"));
        StringBuilder sb = new StringBuilder(tipPrefix);
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            if (i != rowIndex) { // 排除当前序号
                DynamicObject dynamicObject = entryEntity.get(i);
                // Only rows with the same equipment and the same model are compared.
                boolean isSameRow = equipmentId.equals(dynamicObject.getLong("equipment_id"))
                        && modelId.equals(dynamicObject.getLong("model_id"));
                if (!isSameRow) {
                    continue;
                }
                Date comparedStartTime = dynamicObject.getDate("starttime");
                Date comparedEndTime = dynamicObject.getDate("endtime");
                // Rows missing either time are skipped, because they do not form a closed
                // interval.
                if (comparedStartTime == null || comparedEndTime == null) {
                    continue;
                }
                // Overlap means this row's start or end falls inside the other row's interval,
                // with both ends inclusive. Example: this row 10:00–12:00 and another row
                // 11:00–13:00; the end 12:00 lies within 11:00..13:00, so that row is reported.
                boolean isOverlap =
                        (!isNullStartTime && startTime.compareTo(comparedStartTime) >= 0 && startTime.compareTo(comparedEndTime) <= 0)
                                || (!isNullEndTime && endTime.compareTo(comparedStartTime) >= 0 && endTime.compareTo(comparedEndTime) <= 0);
                if (isOverlap) {
                    // Rows are reported 1-based, each followed by a full-width comma.
                    sb.append(String.format(ResManager.loadKDString("第%d行", "ApproachApplicationEditPlugin_2", "mmc-pmpd-formplugin"), i + 1)).append('，');
                }
            }
        }
        // The builder grows past the prefix only if some row matched; the trailing comma is then
        // replaced by a full stop and the message is shown as an error.
        int strLength = sb.length();
        if (strLength > tipPrefix.length()) {
            sb.setCharAt(strLength - 1, '。');
            this.getView().showErrorNotification(sb.toString());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // On close, clears the business-changed flag of exactduration on each row, so a difference
        // in that derived field alone does not count as an unsaved change.
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        // With no rows there is no row type to read the property ordinal from, so the method stops
        // here.
        if (collection.isEmpty()) {
            return;
        }
        int ordinal = collection.getDynamicObjectType().getProperty("exactduration").getOrdinal();
        for (DynamicObject dynamicObject : collection) {
            dynamicObject.getDataEntityState().setBizChanged(ordinal, false);
        }
    }

    private void durationUnitChanged(ChangeData changeData) {
        // 重算时长
        int rowIndex = changeData.getRowIndex();
        // A different unit changes the divisor, so the duration is recomputed from the row's
        // times; calculateDuration returns without doing anything if either time is null.
        Date startTime = (Date) this.getModel().getValue("starttime", rowIndex);
        Date endTime = (Date) this.getModel().getValue("endtime", rowIndex);
        this.calculateDuration(rowIndex, startTime, endTime);
    }

    private void unitLengthChanged(ChangeData changeData) {
        // The new precision is applied to the current exactduration, so duration is re-rounded
        // without recomputing from the times.
        int scale = (Integer) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        BigDecimal exactDuration = (BigDecimal) this.getModel().getValue("exactduration", rowIndex);
        this.updateDurationValue(exactDuration, scale, rowIndex);
    }

    private void exactDurationChanged(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        BigDecimal exactDuration = (BigDecimal) changeData.getNewValue();
        // An edited exactduration is rounded to the row's unitlength to produce the displayed
        // duration.
        int scale = (Integer) this.getModel().getValue("unitlength", rowIndex);
        this.updateDurationValue(exactDuration, scale, rowIndex);
    }

    /**
     * Rounds exactduration half-up to scale decimals into duration; for example 2.3456789012 at
     * scale 2 gives 2.35. Init mode keeps durationChanged from firing and overwriting
     * exactduration, which is why updateView must refresh the cell by hand.
     */
    private void updateDurationValue(BigDecimal exactDuration, int scale, int rowIndex) {
        this.getModel().beginInit();
        this.getModel().setValue("duration", exactDuration.setScale(scale, RoundingMode.HALF_UP), rowIndex);
        this.getModel().endInit();
        this.getView().updateView("duration", rowIndex);
    }

    /**
     * A hand-typed duration overrides the computed one. It is rounded to unitlength and written to
     * both fields, so exactduration loses its extra precision; for example 1.005 at scale 2
     * becomes 1.01 in both. Init mode stops the two writes from triggering each other.
     */
    private void durationChanged(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        BigDecimal duration = (BigDecimal) changeData.getNewValue();
        int scale = (Integer) this.getModel().getValue("unitlength", rowIndex);
        duration = duration.setScale(scale, RoundingMode.HALF_UP);
        this.getModel().beginInit();
        this.getModel().setValue("duration", duration, rowIndex);
        this.getModel().setValue("exactduration", duration, rowIndex);
        this.getModel().endInit();
        this.getView().updateView("duration", rowIndex);
        this.getView().updateView("exactduration", rowIndex);
    }

    private ConstructionUnitEnum getUnitEnum(DynamicObject unit) {
        // Without a unit the duration is counted in DAY; otherwise the unit's number selects the
        // enum constant.
        return unit == null ? ConstructionUnitEnum.DAY : ConstructionUnitEnum.forValue(unit.getString("number"));
    }

    /**
     * 更改顶层分录的[预计进场开时]、[预计离场时间]处理
     *
     * @param isStartDateTimeKey 是否更改的[预计进场开时]
     */
    private void dateTimeChanged(ChangeData changeData, boolean isStartDateTimeKey) {
        Date changedDateTime = (Date) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        // 更新第一行子单据体的对应时间
        int entryRowCount = this.getModel().getEntryRowCount("subentryentity");
        if (entryRowCount > 0) {
            this.setEntryFieldValue(isStartDateTimeKey ? "segmentstarttime" : "segmentendtime", changedDateTime, 0, rowIndex);
        }
        // A cleared time has no limit to apply and nothing to validate, so the method stops here.
        if (changedDateTime == null) {
            return;
        }
        // 自适应子单据体对应控件的最大、最小日期限制
        DateTimeEdit startDateTimeEdit = this.getControl("segmentstarttime");
        DateTimeEdit endDateTimeEdit = this.getControl("segmentendtime");
        Date startTime;
        Date endTime;
        // A new start becomes the minimum date of both segment pickers and a new end becomes their
        // maximum; the other bound is read from the model.
        if (isStartDateTimeKey) {
            startDateTimeEdit.setMinDate(changedDateTime);
            endDateTimeEdit.setMinDate(changedDateTime);
            startTime = changedDateTime;
            endTime = (Date) this.getModel().getValue("endtime", rowIndex);
        } else {
            startDateTimeEdit.setMaxDate(changedDateTime);
            endDateTimeEdit.setMaxDate(changedDateTime);
            startTime = (Date) this.getModel().getValue("starttime", rowIndex);
            endTime = changedDateTime;
        }
        List<String> msgList = new ArrayList<>();
        // 验证进场时间是否合理，并自动计算预计时长
        if (startTime != null && endTime != null) {
            // When start is not before end, the end time is cleared outside init mode. That fires
            // this handler again with a null end, which clears the mirrored segment end and
            // returns early. The pickers' maximum dates are restored so they are not left pinned
            // to the rejected value.
            if (startTime.compareTo(endTime) >= 0) {
                this.getModel().setValue("endtime", null, rowIndex, -1);
                DateTimeEditHelper.recoveryMaxDate(this.getView(), "segmentstarttime");
                DateTimeEditHelper.recoveryMaxDate(this.getView(), "segmentendtime");
                msgList.add(String.format(ResManager.loadKDString("“进场信息”第%d行, “预计离场时间”需大于“预计进场时间”。",
						"ApproachApplicationEditPlugin_0", "mmc-pmpd-formplugin"), rowIndex + 1));
            } else {
                // A valid pair recomputes exactduration, and that in turn fires the exactduration
                // handler, which updates duration.
                this.calculateDuration(rowIndex, startTime, endTime);
            }
        }
        // [检修设备注册号、检修设备类型] 更改校验时间内有效的[进场时间]
        DynamicObject equipment = (DynamicObject) this.getModel().getValue("equipment", rowIndex);
        DynamicObject model = (DynamicObject) this.getModel().getValue("model", rowIndex);
        if ((equipment != null) && (model != null)) {
            String tipPrefix = String.format(ResManager.loadKDString("“检修设备注册号”: %1$s，“检修设备类型”: %2$s，存在重叠的预计时间行：",
					"ApproachApplicationEditPlugin_9", "mmc-pmpd-formplugin"), equipment.getString("name"), model.getString("number"));
            this.verifyDateOverlap(changedDateTime, rowIndex, msgList, "entryentity", tipPrefix, "starttime", "endtime", equipment, model);
        }
        // A single message appears as a tip notification; several are joined with line breaks into
        // one message dialog.
        if (!msgList.isEmpty()) {
            if (msgList.size() == 1) {
                this.getView().showTipNotification(msgList.get(0));
            } else {
                String msg = String.join("\n", msgList);
                this.getView().showMessage(
						ResManager.loadKDString("数据校验发生错误", "ApproachApplicationEditPlugin_3", "mmc-pmpd-formplugin"), msg, MessageTypes.Default);
            }
        }
    }

    private void calculateDuration(int rowIndex, Date startTime, Date endTime) {
        if (startTime == null || endTime == null) {
            return;
        }
        // The interval in milliseconds is divided by the unit's value at DEFAULT_SCALE decimals,
        // rounding half-up.
        long dValue = endTime.getTime() - startTime.getTime();
        // durationunit is read without a row index, not from rowIndex.
        ConstructionUnitEnum durationUnit = this.getUnitEnum((DynamicObject) this.getModel().getValue("durationunit"));
        BigDecimal duration = BigDecimal.valueOf(dValue).divide(durationUnit.getValue(), DEFAULT_SCALE, RoundingMode.HALF_UP);
        // Written outside init mode on purpose, so exactDurationChanged fires and derives the
        // rounded duration.
        this.getModel().setValue("exactduration", duration, rowIndex);
    }

    /**
     * 校验单据体内重叠时间
     *
     * @param changedDateTime 新录入、修改的时间
     * @param rowIndex        当前修改记录的分录序号
     * @param msgList         消息集合
     * @param entryKey        分录标识
     * @param prefix          消息前缀
     * @param startTimeKey    待校验的开始时间标识
     * @param endTimeKey      待校验的结束时间标识
     * @param equipment       设备注册号，可为null
     * @param model           设备型号，可为null
     */
    @SuppressWarnings("DuplicatedCode")
    private void verifyDateOverlap(Date changedDateTime, int rowIndex, List<String> msgList, String entryKey, String prefix,
                                   String startTimeKey, String endTimeKey, DynamicObject equipment, DynamicObject model) {
        // With no equipment or model the check runs over the segment entry, and every other row is
        // compared without any equipment or model filter.
        boolean isSubEntry = equipment == null || model == null; // 是否为子单据体，可根据指定分录当前有效
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        StringBuilder sb = new StringBuilder(prefix);
        int size = entryEntity.size();
        for (int i = 0; i < size; i++) {
            if (i != rowIndex) { // 排除当前修改的行
                DynamicObject dynamicObject = entryEntity.get(i);
                if (!isSubEntry) {
                    boolean isSameRow = equipment.getPkValue().equals(dynamicObject.getLong("equipment_id"))
                            && model.getPkValue().equals(dynamicObject.getLong("model_id"));
                    if (!isSameRow) {
                        continue;
                    }
                }
                Date comparedStartTime = dynamicObject.getDate(startTimeKey);
                Date comparedEndTime = dynamicObject.getDate(endTimeKey);
                if (comparedStartTime == null || comparedEndTime == null) {
                    continue;
                }
                // A row matches when the single changed time lies within its interval, both ends
                // inclusive.
                if ((changedDateTime.compareTo(comparedStartTime) >= 0 && changedDateTime.compareTo(comparedEndTime) <= 0)) {
                    sb.append(String.format(ResManager.loadKDString("第%d行", "ApproachApplicationEditPlugin_2", "mmc-pmpd-formplugin"), i + 1)).append('，');
                }
            }
        }
        // The message is added to msgList rather than shown, so the caller can combine it with
        // other validation messages.
        int strLength = sb.length();
        if (strLength > prefix.length()) {
            sb.setCharAt(strLength - 1, '。');
            msgList.add(sb.toString());
        }
    }

    /**
     * @param changeData 子单据体的修改事件数据
     */
    private void splitDateTimeChanged(ChangeData changeData) {
        // Clearing a segment time needs no validation.
        Date changedDateTime = (Date) changeData.getNewValue();
        if (changedDateTime == null) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        // Segment rows are addressed by their own index together with the index of their parent
        // top-level row.
        int parentRowIndex = changeData.getParentRowIndex();
        List<String> msgList = new ArrayList<>();
        // 提示缺少 [预计进场开时] 数据
        if (this.getModel().getValue("starttime", parentRowIndex) == null) {
            msgList.add(String.format(ResManager.loadKDString("“进场信息”第%d行, “预计进场时间”为空，请先输入“预计进场时间”。",
					"ApproachApplicationEditPlugin_4", "mmc-pmpd-formplugin"), parentRowIndex + 1));
        }
        // 提示缺少 [预计离场时间] 数据
        if (this.getModel().getValue("endtime", parentRowIndex) == null) {
            msgList.add(String.format(ResManager.loadKDString("“进场信息”第%d行, “预计离场时间”为空，请先输入“预计离场时间”。",
					"ApproachApplicationEditPlugin_5", "mmc-pmpd-formplugin"), parentRowIndex + 1));
        }
        // 提示[分段占用结束时间]需大于[分段占用开始时间]
        Date startTime = (Date) this.getModel().getValue("segmentstarttime", rowIndex, parentRowIndex);
        Date endTime = (Date) this.getModel().getValue("segmentendtime", rowIndex, parentRowIndex);
        // An end that is not after the start is cleared in init mode, so clearing it does not
        // re-enter this handler.
        if (startTime != null && endTime != null && startTime.compareTo(endTime) >= 0) {
            this.setEntryFieldValue("segmentendtime", null, rowIndex, parentRowIndex);
            msgList.add(String.format(ResManager.loadKDString("“分段时间”第%d行, “分段占用结束时间”需大于“分段占用开始时间”。",
					"ApproachApplicationEditPlugin_6", "mmc-pmpd-formplugin"), rowIndex + 1));
        }
        // 校验子单据体内时间段是否重叠
        String tipPrefix = ResManager.loadKDString("“分段时间”存在重叠的分段占用时间行：",
				"ApproachApplicationEditPlugin_7", "mmc-pmpd-formplugin");
        // Passing null equipment and model switches the overlap check to segment mode, where all
        // other segment rows are compared.
        this.verifyDateOverlap(changedDateTime, rowIndex, msgList, "subentryentity", tipPrefix, "segmentstarttime", "segmentendtime", null, null);
        if (!msgList.isEmpty()) {
            if (msgList.size() == 1) {
                this.getView().showTipNotification(msgList.get(0));
            } else {
                String msg = String.join("\n", msgList);
                this.getView().showMessage(
						ResManager.loadKDString("数据校验发生错误", "ApproachApplicationEditPlugin_3", "mmc-pmpd-formplugin"), msg, MessageTypes.Default);
            }
        }
    }

    /**
     * Writes in init mode so the field's change handler does not run; updateView then pushes the
     * new value to the client cell.
     */
    private void setEntryFieldValue(String entryField, Object value, int rowIndex, int parentRowIndex) {
        this.getModel().beginInit();
        this.getModel().setValue(entryField, value, rowIndex, parentRowIndex);
        this.getModel().endInit();
        this.getView().updateView(entryField, rowIndex, parentRowIndex);
    }

    private void initDataTimeEdit(IFormView view) {
        // The time zone of the starttime field is used to build the minimum and maximum date
        // format strings for both entries.
        TimeZone timeZone = DateTimeEditHelper.getTimeZone(view, "starttime");
        String minFormatString = DateTimeEditHelper.getMinFormatString(timeZone);
        String maxFormatString = DateTimeEditHelper.getMaxFormatString(timeZone);
        // 为两个分录分别设置 最大值和最小值
        DateTimeEditHelper.setDefaultSelectedDate(view, "entryentity", minFormatString,
                Lists.newArrayList("starttime"));
        DateTimeEditHelper.setDefaultSelectedDate(view, "entryentity", maxFormatString,
                Lists.newArrayList("endtime"));
        DateTimeEditHelper.setDefaultSelectedDate(view, "subentryentity", minFormatString,
                Lists.newArrayList("segmentstarttime"));
        DateTimeEditHelper.setDefaultSelectedDate(view, "subentryentity", maxFormatString,
                Lists.newArrayList("segmentendtime"));
        //更改子单据体的  开始结束时间的 最大值、最小值
        Date startDateTime = (Date) this.getModel().getValue("starttime", 0);
        DateTimeEdit startDateTimeEdit = this.getControl("segmentstarttime");
        DateTimeEdit endDateTimeEdit = this.getControl("segmentendtime");
        // Limits are taken from row 0 because this runs at bind time, before any row has been
        // clicked.
        if (startDateTime != null) { // 设置最小值
            startDateTimeEdit.setMinDate(startDateTime);
            endDateTimeEdit.setMinDate(startDateTime);
        }
        Date endDateTime = (Date) this.getModel().getValue("endtime", 0);
        if (endDateTime != null) { // 设置最大值
            startDateTimeEdit.setMaxDate(endDateTime);
            endDateTimeEdit.setMaxDate(endDateTime);
        }
    }

    private void updateSpiltTimeEntryState(int row) {
        // 隐藏/显示分段占用时间行
        this.getView().setVisible((Boolean) this.getModel().getValue("isapplysegment", row), ADVCON_SPLITTIME);
        // 缓存当前序号
        this.getPageCache().put(CACHEKEY_SELECTEDROW, Integer.toString(row));
        // 更新分段占用时间数据及界面
        IFormView view = this.getView();
        view.sendFormAction(view);
        TimeZone timeZone = DateTimeEditHelper.getTimeZone(view, "segmentstarttime");
        // The default selected dates are reset before the new row's limits are applied.
        DateTimeEditHelper.setDefaultSelectedDate(view, "subentryentity", DateTimeEditHelper.getMinFormatString(timeZone),
                Lists.newArrayList("segmentstarttime"));
        DateTimeEditHelper.setDefaultSelectedDate(view, "subentryentity", DateTimeEditHelper.getMaxFormatString(timeZone),
                Lists.newArrayList("segmentendtime"));
        // 根据根分录的 开始结束时间 调整子分录的 开始结束时间字段的 最大/最小值
        DateTimeEdit startDateTimeEdit = this.getControl("segmentstarttime");
        DateTimeEdit endDateTimeEdit = this.getControl("segmentendtime");
        Date startTime = (Date) this.getModel().getValue("starttime", row);
        Date endTime = (Date) this.getModel().getValue("endtime", row);
        // A parent without a start or end gets the default minimum or maximum restored, so limits
        // left by a previously clicked row do not carry over.
        if (startTime != null) {
            startDateTimeEdit.setMinDate(startTime);
            endDateTimeEdit.setMinDate(startTime);
        } else {
            DateTimeEditHelper.recoveryMinDate(view, "segmentstarttime");
            DateTimeEditHelper.recoveryMinDate(view, "segmentendtime");
        }
        if (endTime != null) {
            startDateTimeEdit.setMaxDate(endTime);
            endDateTimeEdit.setMaxDate(endTime);
        } else {
            DateTimeEditHelper.recoveryMaxDate(view, "segmentstarttime");
            DateTimeEditHelper.recoveryMaxDate(view, "segmentendtime");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 根据操作进行处理：去重-打开去重配置界面
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The "distinct" operation opens the de-duplication configuration form for this bill.
        if (StringUtils.equals("distinct", key)) {
            this.showDistinctConfForm();
        } else if (OP_ROW_CLOSE.equals(key) || OP_ROW_UNCLOSE.equals(key)) {
            OperationResult operationResult = args.getOperationResult();
            // If the row close or unclose produced a result, this bill's own primary key is
            // removed from its success ids.
            if (operationResult != null) {
                // 从成功结果中移除当前单据ID
                operationResult.getSuccessPkIds().remove(this.getModel().getDataEntity().getPkValue());
            }
        } else if ("audit".equals(key)) {
            // After audit or unaudit the form is refreshed so it shows the bill as it now stands.
            this.getView().invokeOperation("refresh");
        } else if ("unaudit".equals(key)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showDistinctConfForm() {
        // Opens "pmpd_appdistinctconf" in edit status on a new main tab and passes this bill's
        // primary key as the custom parameter "appappId".
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pmpd_appdistinctconf");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("appappId", this.getModel().getDataEntity().getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    public QFilter getMaterialOwnerFilter(Object object) {
        // 设备与客户关系，只显示该客户的设备
        return new QFilter("operator.id", "=", object);
    }

    //客户改变变更事件
    public void customerChanged(ChangeData changeData) {
        // The flag is set by customerConfirmCallBack just before it restores the old customer.
        // That restore fires this handler again, and the flag makes this pass consume itself and
        // skip the confirmation.
        String confirmCust = this.getPageCache().get("confirmCust");
        if (StringUtils.isNotEmpty(confirmCust)) {
            this.getPageCache().remove("confirmCust");
            return;
        }
        DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
        // Setting the first customer (old value null) asks nothing and clears nothing. Otherwise
        // the old primary key is passed as a string in the custom value so a cancel can restore
        // it.
        if (oldValue != null) {
            this.getView().showConfirm(ResManager.loadKDString("更改“客户”将清空“检修设备注册号”数据",
					"ApproachApplicationEditPlugin_11", "mmc-pmpd-formplugin")
                    + "\r\n" + ResManager.loadKDString("确定要更改吗？",
					"WorkHourEstimateBillEdit_12", "mmc-pmpd-formplugin"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener("customer", this), null, oldValue.getPkValue() + "");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if ("customer".equals(callBackId)) {
            this.customerConfirmCallBack(event);
        }
    }

    //客户确认改变事件
    public void customerConfirmCallBack(MessageBoxClosedEvent event) {
        // Only Cancel restores the old customer; any other result clears the equipment on every
        // row. The flag must be set before setValue, because setValue runs customerChanged again
        // at once.
        if (event.getResult() == MessageBoxResult.Cancel) {
            Long originalId = Long.parseLong(event.getCustomVaule());
            this.getPageCache().put("confirmCust", "1");
            this.getModel().setValue("customer", originalId);
        } else {
            clearEquipmentData();
        }
    }

    public void clearEquipmentData() {
        int count = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            // Each clear goes through the model, so the equipment handler fires; with equipment
            // now null, its overlap check returns early.
            this.getModel().setValue("equipment", null, i);
        }
    }

    private void fixModelChanged(ChangeData changeData) {
        //通过检修车型号获取检修车型
        DynamicObject model = (DynamicObject) changeData.getNewValue();
        // Clearing the repair model clears the model too, and that fires the model handler, whose
        // overlap check then returns early.
        if (model == null) {
            this.getModel().setValue("model", null, changeData.getRowIndex());
            return;
        }
        // A remote business service maps the selected primary key to a model id. A null or zero
        // result leaves the current model unchanged.
        Long id = (Long) DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService",
                "getMrTypeModelId", new Object[]{model.getPkValue()});
        if (id != null && id != 0L) {
            this.getModel().setValue("model", id, changeData.getRowIndex());
            return;
        }
    }

    /**
     * 实际计算时长
     */
    protected void caclTrt() {
        // Runs only for new bills, for example bills built with their rows already filled in.
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            return;
        }
        int count = this.getModel().getEntryRowCount("entryentity");
        if (count < 1) return;

        for (int i = 0; i < count; i++) {
            Date startTime = (Date) getModel().getValue("starttime", i);
            Date endTime = (Date) getModel().getValue("endtime", i);
            // Rows missing a time, or whose start is not before the end, are skipped.
            if (startTime == null || endTime == null || startTime.compareTo(endTime) >= 0) {
                continue;
            }
            long dValue = endTime.getTime() - startTime.getTime();
            int scale = (Integer) this.getModel().getValue("unitlength", i);
            ConstructionUnitEnum durationUnit = this.getUnitEnum((DynamicObject) this.getModel().getValue("durationunit"));
            // Unlike calculateDuration, the division uses the row's unitlength as its scale and
            // falls back to DEFAULT_SCALE only when unitlength is 0.
            BigDecimal duration = BigDecimal.valueOf(dValue).divide(durationUnit.getValue(), scale == 0 ? DEFAULT_SCALE : scale, RoundingMode.HALF_UP);
            // Setting exactduration fires its change handler, which fills duration; afterBindData
            // then clears the changed flag.
            this.getModel().setValue("exactduration", duration, i);
        }
    }

}
