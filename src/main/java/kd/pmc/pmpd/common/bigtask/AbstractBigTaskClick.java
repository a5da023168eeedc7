package kd.pmc.pmpd.common.bigtask;

import java.util.Map;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractJobClick;

/**
 * 后台任务结束时的处理：成功交给子类展示，警告、失败在发起任务的界面提示
 */
public abstract class AbstractBigTaskClick extends AbstractJobClick {

    @Override
    public void click(TaskInfo task, Map<String, Object> customData) {
        // 任务未反馈结果数据（如执行异常），由任务界面展示失败原因；警告、失败由发起任务界面的关闭回调提示
        if (getMainView() == null || customData == null || !BigTaskHelper.STATUS_SUCCESS.equals(customData.get(BigTaskHelper.KEY_STATUS))) {
            return;
        }
        showSuccessMessage(customData.get(BigTaskHelper.KEY_DATA));
    }

    /**
     * 任务执行成功后的提示
     *
     * @param data 任务反馈的结果数据
     */
    protected abstract void showSuccessMessage(Object data);
}
