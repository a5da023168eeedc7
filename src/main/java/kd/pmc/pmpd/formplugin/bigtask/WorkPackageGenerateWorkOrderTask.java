/*
 * Runs the "generatemroorder" operation for work package ids in a shared thread pool while the
 * scheduler thread reports progress. The ids arrive as a JSON string under "sortedIds"; a blank
 * value only produces a warning. The worker and the polling loop share one app cache entry keyed
 * by the task id. The worker sets that entry in its finally block, and the loop checks it once a
 * second, stops when it appears and then removes it. The success data is the operation service's
 * string result.
 */
package kd.pmc.pmpd.formplugin.bigtask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.operate.CoreMutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.pmc.pmpd.common.bigtask.BigTaskHelper;

public class WorkPackageGenerateWorkOrderTask extends AbstractTask {
    private static final ThreadExecutorService THREAD_POOL = getThreadPool();
    /**
     * This cache entry is the only signal passed from the worker thread back to the polling loop.
     */
    private static final IAppCache APP_CACHE = AppCache.get("pmpd");
    private static final Log LOG = LogFactory.getLog(WorkPackageGenerateWorkOrderTask.class);

    private static ThreadExecutorService getThreadPool() {
        return MMCCommonThreadPoolUtil.getThreadExecutorService();
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        long start = System.currentTimeMillis();
        this.feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "WorkPackageGenerateWorkOrderTask_0", "mmc-pmpd-formplugin", new Object[0]), (Object)null);
        String sortedIdCache = (String)map.get("sortedIds");
        if (StringUtils.isBlank(sortedIdCache)) {
            this.feedbackCustomdata(BigTaskHelper.warn(this.getTaskName(), ResManager.loadKDString("没有可以执行的数据。", "WorkPackageGenerateWorkOrderTask_1", "mmc-pmpd-formplugin", new Object[0])));
        } else {
            // The ids are deserialized only to build the id array; the raw JSON string is also
            // passed unchanged as an operation variable.
            List<Long> sortedIds = (List)SerializationUtils.fromJsonString(sortedIdCache, List.class);
            // The current request and operation contexts are handed to the pool so the operation
            // runs under the caller's context.
            THREAD_POOL.execute(() -> {
                try {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("sortedIds", sortedIdCache);
                    operateOption.setVariableValue("isOpenIntentLocks", String.valueOf(CoreMutexHelper.isOpenIntentLocks()));
                    String operationResult = this.executeOperate("generatemroorder", "pmpd_exec_workpack", sortedIds.toArray(), operateOption);
                    this.feedbackCustomdata(BigTaskHelper.success(this.getTaskName(), operationResult));
                } catch (Throwable throwable) {
                    this.feedbackCustomdata(BigTaskHelper.fail(this.getTaskName(), throwable.getMessage()));
                    LOG.error(throwable.getMessage(), throwable);
                } finally {
                    // 标记后台操作已结束，结束下面的进度轮询
                    APP_CACHE.put(this.taskId, "1");
                }

            }, MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());

            try {
                int progress = 0;
                while (APP_CACHE.get(this.taskId, String.class) == null) {
                    TimeUnit.SECONDS.sleep(1L);
                    // Progress rises by 10 each second to 90, then stays at 99 until the flag
                    // appears, since the real progress is unknown.
                    progress = progress >= 90 ? 99 : progress + 10;
                    this.feedbackProgress(progress, String.format(ResManager.loadKDString("已执行%d毫秒", "WorkPackageGenerateWorkOrderTask_3", "mmc-pmpd-formplugin", new Object[0]), System.currentTimeMillis() - start), (Object)null);
                }
            } catch (InterruptedException e) {
                throw new KDBizException(e, new ErrorCode("mmc.pmpd.GenerateWorkOrderException", "%s"), new Object[]{e.getMessage()});
            } finally {
                // The flag is cleared both after a normal exit and after an interruption.
                APP_CACHE.remove(this.taskId);
            }

        }
    }

    private String getTaskName() {
        return ResManager.loadKDString("生成工单", "WorkPackageGenerateWorkOrderTask_2", "mmc-pmpd-formplugin", new Object[0]);
    }

    /**
     * Looks up the app that owns the entity and invokes OperationService.invokeOperation there,
     * casting the result to a String.
     */
    public String executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
        return (String)DispatchServiceHelper.invokeBOSService(dt.getAppId(), OperationService.class.getSimpleName(), "invokeOperation", new Object[]{operationKey, entityNumber, ids, option});
    }
}
