/*
 * Shows the outcome when a user clicks a finished background job. The job's feedback map goes to
 * BigTaskHelper, which calls the subclass's showSuccessMessage on success and shows a notification
 * for warn or fail.
 */
package kd.pmc.pmpd.common.bigtask;

import java.util.Map;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractJobClick;

/**
 * 转入后台的任务结束时的处理：用户看着执行完的任务，结果由发起任务界面的关闭回调展示；
 * 转入后台的任务只有点击类能提示结果，成功交给子类展示，警告、失败直接提示
 */
public abstract class AbstractBigTaskClick extends AbstractJobClick {

    /**
     * The customData here is expected to be a map built by BigTaskHelper's success, warn or fail,
     * so that its status and data keys match.
     */
    @Override
    public void click(TaskInfo task, Map<String, Object> customData) {
        // 任务未反馈结果数据（如执行异常）时不提示，失败原因由任务界面展示
        BigTaskHelper.showBigTaskResult(getMainView(), customData, this::showSuccessMessage);
    }

    /**
     * 任务执行成功后的提示
     *
     * @param data 任务反馈的结果数据
     */
    protected abstract void showSuccessMessage(Object data);
}
