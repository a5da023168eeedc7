/*
 * Builds and reads the feedback map that a background task hands back. success, warn and fail each
 * create a map with the task name and a status, plus either the result data or a message.
 * showBigTaskResult reads the status back. On success it passes the data to a consumer; otherwise
 * it shows a tip or error notification made of the task name followed by the message. The key and
 * status strings below are the contract that both sides share.
 */
package kd.pmc.pmpd.common.bigtask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.IFormView;

/**
 * 后台任务结果工具：任务用 success/warn/fail 组装反馈数据，调用方用 showBigTaskResult 展示
 */
public final class BigTaskHelper {

    /**
     * 任务名称
     */
    private static final String KEY_TASK_NAME = "taskName";

    /**
     * 执行状态：success、warn、fail
     */
    private static final String KEY_STATUS = "status";

    /**
     * 成功时的结果数据
     */
    private static final String KEY_DATA = "data";

    /**
     * 警告或失败的信息
     */
    private static final String KEY_MESSAGE = "message";

    /**
     * The three status values are compared in showBigTaskResult; a map with any other status, or
     * none, shows nothing.
     */
    private static final String STATUS_SUCCESS = "success";

    private static final String STATUS_WARN = "warn";

    private static final String STATUS_FAIL = "fail";

    private BigTaskHelper() {
    }

    /**
     * 任务执行成功
     *
     * @param taskName 任务名称
     * @param data     结果数据
     * @return 反馈数据
     */
    public static Map<String, Object> success(String taskName, Object data) {
        Map<String, Object> result = build(taskName, STATUS_SUCCESS);
        result.put(KEY_DATA, data);
        return result;
    }

    /**
     * 任务没有执行（如无数据可执行）
     *
     * @param taskName 任务名称
     * @param message  提示信息
     * @return 反馈数据
     */
    public static Map<String, Object> warn(String taskName, String message) {
        Map<String, Object> result = build(taskName, STATUS_WARN);
        result.put(KEY_MESSAGE, message);
        return result;
    }

    /**
     * 任务执行失败
     *
     * @param taskName 任务名称
     * @param message  失败原因
     * @return 反馈数据
     */
    public static Map<String, Object> fail(String taskName, String message) {
        Map<String, Object> result = build(taskName, STATUS_FAIL);
        result.put(KEY_MESSAGE, message);
        return result;
    }

    /**
     * 展示任务结果：成功时交给调用方处理结果数据，警告、失败时提示信息
     *
     * @param view           表单视图
     * @param result         任务反馈数据
     * @param successHandler 成功时的处理，参数为结果数据
     */
    public static void showBigTaskResult(IFormView view, Map<String, Object> result, Consumer<Object> successHandler) {
        // With no feedback map, as when the task returned nothing, no prompt is shown at all.
        if (result == null) {
            return;
        }
        // The cast relies on the status being stored as a String, as build does; any other value
        // type would throw ClassCastException.
        String status = (String) result.get(KEY_STATUS);
        if (STATUS_SUCCESS.equals(status)) {
            // On success with a null handler, the result data is simply dropped.
            if (successHandler != null) {
                successHandler.accept(result.get(KEY_DATA));
            }
        } else if (STATUS_WARN.equals(status)) {
            view.showTipNotification(getMessage(result));
        } else if (STATUS_FAIL.equals(status)) {
            view.showErrorNotification(getMessage(result));
        }
    }

    /**
     * 任务名称加信息，如“[工时模板变更任务]没有数据可以执行。”
     */
    private static String getMessage(Map<String, Object> result) {
        Object taskName = result.get(KEY_TASK_NAME);
        Object message = result.get(KEY_MESSAGE);
        // Null parts become empty strings, and the two parts are joined with no separator. For
        // example, task name "[A]" and message "no data" give "[A]no data", and a missing task
        // name leaves just the message.
        return (taskName == null ? "" : taskName.toString()) + (message == null ? "" : message.toString());
    }

    private static Map<String, Object> build(String taskName, String status) {
        // Under the default load factor of 0.75, capacity 4 holds the three entries each factory
        // stores without resizing.
        Map<String, Object> result = new HashMap<>(4);
        result.put(KEY_TASK_NAME, taskName);
        result.put(KEY_STATUS, status);
        return result;
    }
}
