// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.stub.Host;

/**
 * Runs a job for a form: the job is dispatched through JobClient; its progress is shown on the form; when the
 * task has ended the click class (created by name) hears the end, then the form's plugin named in the close
 * callback gets closedCallBack with the task's custom data as return data.
 */
public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        String name = info.getJobInfo().getName();
        show(view, "job", name + " dispatched");
        JobClient.dispatch(info.getJobInfo(), new JobClient.Listener() {
            @Override
            public void progress(String taskId, int progress, String desc) {
                show(view, "progress", name + " " + progress + "% " + (desc == null ? "" : desc));
            }

            @Override
            public void ended(TaskInfo task, Map<String, Object> customData) {
                show(view, "job", name + " " + task.getStatus());
                if ("FAILED".equals(task.getStatus())) {
                    view.showErrorNotification(task.getFailureReason());
                }
                click(info, view, task, customData);
                callBack(info.getCloseCallBack(), view, customData);
            }
        });
    }

    private static void click(JobFormInfo info, IFormView view, TaskInfo task, Map<String, Object> customData) {
        if (info.getClickClassName() == null) {
            return;
        }
        AbstractJobClick click;
        try {
            click = (AbstractJobClick) Class.forName(info.getClickClassName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create click class " + info.getClickClassName(), e);
        }
        click.setMainView(view);
        click.click(task, customData);
    }

    private static void callBack(CloseCallBack callBack, IFormView view, Map<String, Object> customData) {
        if (callBack == null || !(view instanceof FormView)) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, callBack.getActionId(), customData);
        for (AbstractFormPlugin plugin : new ArrayList<>(((FormView) view).getPlugins())) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    private static void show(IFormView view, String kind, String text) {
        if (view instanceof FormView) {
            ((FormView) view).show(kind, text);
        } else {
            Host.log("[" + kind + "] " + text);
        }
    }
}
