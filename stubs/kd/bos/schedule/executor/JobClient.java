// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.schedule.executor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

/**
 * Dispatches jobs in this process. A dispatched job gets a task record (sch_task) and waits in a queue; the
 * queued tasks run, in order, when runPending is called (the host calls it when the user's action is done).
 * A run creates the task class by name, calls execute with the job's params as the job's user, and records
 * status, times, progress and custom data on the task record.
 */
public final class JobClient {
    /** Hears one task: its progress and its end. */
    public interface Listener {
        void progress(String taskId, int progress, String desc);

        void ended(TaskInfo task, Map<String, Object> customData);
    }

    private static final Deque<Object[]> QUEUE = new ArrayDeque<>();
    private static final Map<String, Listener> LISTENERS = new ConcurrentHashMap<>();
    private static boolean running;

    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        return dispatch(job, null);
    }

    /** Records the task and queues it; returns the task id. */
    public static synchronized String dispatch(JobInfo job, Listener listener) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sch_task");
        task.set("jobid", job.getId());
        task.set("name", job.getName());
        task.set("appid", job.getAppId());
        task.set("jobtype", job.getJobType() == null ? null : job.getJobType().name());
        task.set("classname", job.getTaskClassname());
        task.set("runbyuser", job.getRunByUserId() != 0L ? job.getRunByUserId() : RequestContext.get().getCurrUserId());
        task.set("status", "SCHEDULED");
        task.set("dispatchtime", System.currentTimeMillis());
        Store.get().save(task);
        String taskId = String.valueOf(task.getPkValue());
        if (listener != null) {
            LISTENERS.put(taskId, listener);
        }
        QUEUE.add(new Object[]{taskId, job});
        return taskId;
    }

    /** Runs the queued tasks, also those that the runs queue, until the queue is empty. */
    public static void runPending() {
        synchronized (JobClient.class) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            Object[] next;
            while ((next = poll()) != null) {
                run((String) next[0], (JobInfo) next[1]);
            }
        } finally {
            synchronized (JobClient.class) {
                running = false;
            }
        }
    }

    private static synchronized Object[] poll() {
        return QUEUE.poll();
    }

    private static void run(String taskId, JobInfo job) {
        DynamicObject task = Store.get().loadSingle("sch_task", taskId);
        task.set("status", "RUNNING");
        task.set("runtime", System.currentTimeMillis());
        Store.get().save(task);
        RequestContext context = RequestContext.get();
        long user = context.getCurrUserId();
        String status = "COMPLETED";
        String reason = null;
        AbstractTask instance = null;
        try {
            instance = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            instance.taskId = taskId;
            context.setCurrUserId(task.getLong("runbyuser_id"));
            instance.execute(context, job.getParams() == null ? new HashMap<>() : job.getParams());
        } catch (Exception | LinkageError e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            status = "FAILED";
            reason = cause.getMessage() == null ? cause.toString() : cause.getMessage();
        } finally {
            context.setCurrUserId(user);
        }
        task = Store.get().loadSingle("sch_task", taskId);
        if ("RUNNING".equals(task.getString("status"))) {
            task.set("status", status);
            task.set("failurereason", reason);
            task.set("endtime", System.currentTimeMillis());
            Store.get().save(task);
        }
        end(task, instance == null ? null : instance.customData);
    }

    private static void end(DynamicObject task, Map<String, Object> customData) {
        Listener listener = LISTENERS.remove(String.valueOf(task.getPkValue()));
        if (listener != null) {
            listener.ended(new TaskInfo(task), customData);
        }
    }

    /** Stops a task: a queued one leaves the queue; a running one is marked stopped and its end is kept. */
    public static void stop(String taskId) {
        Object[] queued = null;
        synchronized (JobClient.class) {
            for (Object[] entry : QUEUE) {
                if (entry[0].equals(taskId)) {
                    queued = entry;
                }
            }
            QUEUE.remove(queued);
        }
        DynamicObject task = Store.get().loadSingle("sch_task", taskId);
        if (task == null || new TaskInfo(task).isTaskEnd()) {
            return;
        }
        task.set("status", "STOPPED");
        task.set("endtime", System.currentTimeMillis());
        Store.get().save(task);
        if (queued != null) {
            end(task, null);
        }
    }

    static void progress(String taskId, int progress, String desc) {
        if (taskId == null) {
            return;
        }
        DynamicObject task = Store.get().loadSingle("sch_task", taskId);
        if (task != null) {
            task.set("progress", progress);
            task.set("description", desc);
            Store.get().save(task);
        }
        Listener listener = LISTENERS.get(taskId);
        if (listener != null) {
            listener.progress(taskId, progress, desc);
        }
    }

    static void customData(String taskId, Map<String, Object> data) {
        DynamicObject task = taskId == null ? null : Store.get().loadSingle("sch_task", taskId);
        if (task != null) {
            task.set("customdata", String.valueOf(data));
            Store.get().save(task);
        }
    }
}
