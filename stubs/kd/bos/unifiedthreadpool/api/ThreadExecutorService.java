// Stand-in for the platform: written from the calls the project makes; not the platform's code.
package kd.bos.unifiedthreadpool.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

/** A named pool of daemon threads; a task runs with the operation context of its caller. */
public class ThreadExecutorService {
    private final ExecutorService pool;

    public ThreadExecutorService(String name, int threads) {
        pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public void execute(Runnable task, String taskType, RequestContext requestContext, OperationContext operationContext) {
        pool.execute(() -> {
            OperationContext.set(operationContext);
            task.run();
        });
    }
}
