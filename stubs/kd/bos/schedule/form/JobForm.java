// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.List;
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
 * Runs a job for a form: the job is dispatched through JobClient and a progress form stays open on the form
 * while the user watches the task; its progress is shown on the form. When a watched task has ended the progress
 * form closes and the form's plugin named in the close callback gets closedCallBack with the task's custom data as
 * return data. The progress form's background button closes the progress form at once:
 * the callback gets no return data, and the click class (created by name) hears the task's end.
 */
public final class JobForm {
    /** The progress forms open: each is {info, view}. */
    private static final List<Object[]> WATCHED = new ArrayList<>();

    private JobForm() {
    }

    public static void dispatch(JobFormInfo info, IFormView view) {
        String name = info.getJobInfo().getName();
        show(view, "job", name + " dispatched");
        Object[] watched = {info, view};
        synchronized (WATCHED) {
            WATCHED.add(watched);
        }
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
                boolean watching;
                synchronized (WATCHED) {
                    watching = WATCHED.remove(watched);
                }
                if (watching) {
                    callBack(info.getCloseCallBack(), view, customData);
                } else {
                    click(info, view, task, customData);
                }
            }
        });
    }

    /** The background button of the progress form open last on the view: the form closes, the task runs on. */
    public static void background(IFormView view) {
        Object[] watched = null;
        synchronized (WATCHED) {
            for (Object[] w : WATCHED) {
                if (w[1] == view) {
                    watched = w;
                }
            }
            if (watched == null) {
                throw new IllegalStateException("no progress form is open on this form");
            }
            WATCHED.remove(watched);
        }
        JobFormInfo info = (JobFormInfo) watched[0];
        show(view, "job", info.getJobInfo().getName() + " sent to the background");
        callBack(info.getCloseCallBack(), view, null);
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
