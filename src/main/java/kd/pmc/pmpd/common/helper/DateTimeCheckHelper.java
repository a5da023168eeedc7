/*
 * Validates a start/end date pair on a form as either value changes: the end must be strictly
 * later than the start, or the user gets a tip and the end field is cleared. The two entry points
 * mirror each other and differ in which time arrives as the new value, which one is read from the
 * model, and how the message is built. When either time is empty the check passes. The optional
 * callback then receives the time that was read from the model.
 */
package kd.pmc.pmpd.common.helper;

import java.util.Date;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 开始、结束时间校验：结束时间需大于开始时间，不满足时提示并清空结束时间
 */
public final class DateTimeCheckHelper {

    private DateTimeCheckHelper() {
    }

    /**
     * 开始时间改变：与结束时间比较，结束时间不大于开始时间时提示并清空结束时间
     *
     * @param view          表单视图
     * @param startDateTime 新的开始时间
     * @param endKey        结束时间字段
     * @param errorMsg      校验规则说明，如“预计离场时间>预计进场时间”
     * @param validCallback 校验通过（或任一时间为空）时的处理，参数为结束时间，可为空
     */
    public static void startDateTimeChanged(IFormView view, Date startDateTime, String endKey, String errorMsg,
                                            Consumer<Date> validCallback) {
        IDataModel model = view.getModel();
        Date endDateTime = (Date) model.getValue(endKey);
        // after() is strict, so an end equal to the start fails just like an end before it.
        if (startDateTime != null && endDateTime != null && !endDateTime.after(startDateTime)) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("时间不合理，需满足：%s。", "DateTimeCheckHelper_0", "mmc-pmpd-common"),
                    errorMsg));
            // 清空结束时间，会触发结束时间的值改变事件
            model.setValue(endKey, null);
            // Returning here skips the callback, so callers only act on a pair that passed or was
            // incomplete.
            return;
        }
        if (validCallback != null) {
            validCallback.accept(endDateTime);
        }
    }

    /**
     * 结束时间改变：与开始时间比较，结束时间不大于开始时间时提示并清空结束时间
     *
     * @param view          表单视图
     * @param endDateTime   新的结束时间
     * @param startKey      开始时间字段
     * @param endKey        结束时间字段
     * @param validCallback 校验通过（或任一时间为空）时的处理，参数为开始时间，可为空
     */
    public static void endDateTimeChanged(IFormView view, Date endDateTime, String startKey, String endKey,
                                          Consumer<Date> validCallback) {
        IDataModel model = view.getModel();
        Date startDateTime = (Date) model.getValue(startKey);
        if (startDateTime != null && endDateTime != null && !endDateTime.after(startDateTime)) {
            // Unlike the start-side check, the message names both fields by display name through
            // LocaleStringHelper, which falls back to the field key when no name is found.
            view.showTipNotification(String.format(
                    ResManager.loadKDString("“%1$s”需大于“%2$s”。", "DateTimeCheckHelper_1", "mmc-pmpd-common"),
                    LocaleStringHelper.getPropertyDisplayName(model.getDataEntityType(), endKey),
                    LocaleStringHelper.getPropertyDisplayName(model.getDataEntityType(), startKey)));
            model.setValue(endKey, null);
            return;
        }
        // The callback receives the start time read from the model, which may be null.
        if (validCallback != null) {
            validCallback.accept(startDateTime);
        }
    }
}
