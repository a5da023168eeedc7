// Stand-in for the gantt framework: written from the calls the project makes; not the framework's code.
package kd.bd.mpdm.common.utils;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;

/** The shared pool the manufacturing apps run background work on; a task names its type. */
public final class MMCCommonThreadPoolUtil {
    private static final ThreadExecutorService POOL = new ThreadExecutorService("mmc-common", 4);

    private MMCCommonThreadPoolUtil() {
    }

    public static ThreadExecutorService getThreadExecutorService() {
        return POOL;
    }

    public enum TaskTypeEnum {
        PMC_TASK("pmc_task");

        private final String taskTypeName;

        TaskTypeEnum(String taskTypeName) {
            this.taskTypeName = taskTypeName;
        }

        public String getTaskTypeName() {
            return taskTypeName;
        }
    }
}
