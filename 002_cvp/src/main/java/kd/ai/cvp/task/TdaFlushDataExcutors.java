/*
 * Runs one background polling loop that settles document-difference-analysis tasks recorded as
 * "running". excuteTask claims the shared off flag and submits a TdaTask to a one-thread pool, and
 * the task gives the flag back when its loop ends. On each pass the task takes a distributed lock
 * keyed by tenant and account and reads the running tasks again under it. It posts their numeric
 * IDs to /vrsp/doc/queryBatchTaskInfos, hands tasks that are no longer running to
 * TdaUtils.execNotRunningTask and refreshes the cache for the rest. It then sleeps ten seconds and
 * repeats while any running record is left.
 */
package kd.ai.cvp.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult.BatchTaskInfoVO;
import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.ai.util.JsonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class TdaFlushDataExcutors {
    private static Log LOGGER = LogFactory.getLog(TdaFlushDataExcutors.class);
    /**
     * Starts true, meaning no loop is active; excuteTask swaps it to false to claim the loop, and
     * TdaTask.run sets it back to true in its outer finally.
     */
    private static volatile AtomicBoolean off = new AtomicBoolean(true);
    /**
     * With one thread, tasks submitted here run one after another, never in parallel.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-update", 1);



    /**
     * The method is synchronized and also uses compareAndSet, so a call made while a loop is
     * active only logs and submits nothing. The "updating" message is logged on every call,
     * including the call that has just started the loop.
     */
    public static synchronized void excuteTask(RequestContext rc){
        try {
            if (off.compareAndSet(true, false)) {
                LOGGER.info("cvp-视觉识别服务-更新差异分析-启动刷新任务 ai-cvp-pool-update");
                // TdaTask is built on the calling thread, so the context it captures in its
                // constructor is the caller's current RequestContext.
                threadPool.execute(new TdaTask(), rc);
            }
            LOGGER.info("cvp-视觉识别服务-更新差异分析-正在更新任务中 ai-cvp-pool-update");
        }catch (Exception e) {
            LOGGER.error("cvp-视觉识别服务-更新差异分析-任务启动失败 ai-cvp-pool-update 执行器，异常信息：{}", e.getMessage());
        }
    }

    public static class TdaTask implements Runnable {
        private static Log LOGGER = LogFactory.getLog(TdaTask.class);
        /**
         * Wait passed to tryLock before this pass gives up on the lock.
         */
        private static final long LOCK_WAIT_TIME = 10000;
        /**
         * Pause in milliseconds between passes, given to Thread.sleep, which makes ten seconds.
         */
        private static final long FLUSH_DATA_TIME = 10000;
        private RequestContext rc;
        public TdaTask(){
            rc = RequestContext.get();
        }

        @Override
        public void run() {
            try {
                DynamicObjectCollection preTasks;
                try {
                    // If this first read fails, run returns at once, and the outer finally still
                    // resets the flag.
                    preTasks = queryRunningTask();
                } catch (Exception e) {
                    LOGGER.error(String.format("视觉识别服务-文档差异分析-任务获取批处理任务异常，待下次更新: %s", e.getMessage()));
                    return;
                }
                do {
                    try {
                        if (preTasks != null && preTasks.size() > 0) {
                            // Tenant code and account ID are joined with no separator, so tenant
                            // "t1" with account "100" gives "cvp_updateTdaTask_t1100".
                            String lockKey = "cvp_".concat("updateTdaTask").concat("_").concat(rc.getTenantCode()).concat(rc.getAccountId());
                            DLock lock = getLock(lockKey);
                            try {
                                boolean isLocked = lock.tryLock(LOCK_WAIT_TIME);
                                if (isLocked) {
                                    // The running set is read again after the lock is taken,
                                    // because it may have changed while this thread waited for the
                                    // lock.
                                    DynamicObjectCollection currenTasks = queryRunningTask();
                                    if (currenTasks != null && currenTasks.size() > 0) {
                                        List<Long> taskIds = new ArrayList<>(currenTasks.size());
                                        currenTasks.forEach(t -> {
                                            String taskIdStr = "";
                                            try {
                                                taskIdStr = t.getString("taskid");
                                                // An ID that does not parse as a long is marked as
                                                // an error in the database and left out of the batch
                                                // request.
                                                taskIds.add(Long.parseLong(taskIdStr));
                                            } catch (Exception e) {
                                                LOGGER.warn(String.format("任务ID值：%s,转换Long异常，旧版本任务直接失败处理", taskIdStr), e);
                                                // 任务ID无法转换为数字的旧版本任务，直接置为失败
                                                updateOldData(taskIdStr);
                                            }
                                        });
                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-执行定时任务,获取锁: %s，任务数:%s, 任务:%s", lockKey, taskIds.size(), Arrays.toString(taskIds.toArray())));
                                        // taskIds can be empty when no ID parsed; the request is
                                        // still built and sent.
                                        TdaBatchQueryParam tdaBatchQueryParam = new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
                                        StringEntity paramEntity = new StringEntity(JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
                                        paramEntity.setContentEncoding("UTF-8");
                                        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramEntity);
                                        // Only the first 200 characters of the response are
                                        // logged.
                                        LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s", resultQuery.length() > 200 ? resultQuery.substring(0, 200) : resultQuery));
                                        TdaBatchTaskInfoResult btInfo = JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
                                        // With a non-zero error code nothing is updated, so the
                                        // records stay "running" and are queried again on the next
                                        // pass.
                                        if (0 == btInfo.getErrorCode()) {
                                            List<BatchTaskInfoVO> tdaData = btInfo.getData();
                                            // The two lists split the response on a
                                            // case-insensitive "running" status. A null or any
                                            // other status falls into operations and is processed
                                            // as finished.
                                            List<BatchTaskInfoVO> operations = tdaData.stream().filter(t -> !"running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
                                            List<BatchTaskInfoVO> noOperations = tdaData.stream().filter(t -> "running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
                                            if (operations != null && operations.size() > 0) {
                                                List<String> operationTaskIds = operations.stream().map(BatchTaskInfoVO::getTaskId).collect(Collectors.toList());
                                                LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务，本次预更新任务数：%s, taskIds:%s", operationTaskIds.size(), Arrays.toString(operationTaskIds.toArray())));
                                                for (BatchTaskInfoVO task : operations) {
                                                    // Each task has its own catch, so one failure is
                                                    // logged and the loop moves on to the remaining
                                                    // tasks.
                                                    try {
                                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 开始 TaskId:%s", task.getTaskId()));
                                                        TdaUtils.execNotRunningTask(task);
                                                        LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 结束 TaskId:%s", task.getTaskId()));
                                                    } catch (Exception e) {
                                                        LOGGER.error(String.format("视觉识别服务-文档差异分析,更新任务单个任务taskId：%s,本次处理失败，待下次处理，异常信息: %s", task.getTaskId(), e.getMessage()), e);
                                                    }
                                                }
                                            }
                                            if (noOperations != null && noOperations.size() > 0) {
                                                int total = noOperations.size();
                                                // Tasks still running on the remote side only have
                                                // their cache entry refreshed and their progress
                                                // logged.
                                                noOperations.forEach(task -> {
                                                    TdaUtils.refreshCache(task.getTaskId());
                                                    LOGGER.info(String.format("视觉识别服务-文档差异分析,更新任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", total, task.getTaskId(), task.getProgress()));
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务比对结果，任务执行中，获取锁:%s 失败，等待时间：%s", lockKey, LOCK_WAIT_TIME));
                                }
                            } catch (Exception e) {
                                LOGGER.error(String.format("视觉识别服务-文档差异分析,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
                            } finally {
                                LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务比对结果 完成, 释放锁：%s", lockKey));
                                // The unlock sits in finally, so it runs after any exception
                                // thrown while the lock was held.
                                lock.unlock();
                            }
                        } else {
                            LOGGER.info("视觉识别服务-文档差异分析-批量更新，本次无执行任务");
                        }
                    } catch (Exception e) {
                        LOGGER.error(String.format("视觉识别服务-文档差异分析-获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                    }finally {
                        try {
                            // The next read happens after the sleep, and the loop condition tests
                            // that fresh result. A failure other than an interrupt in this query
                            // leaves run entirely, and the flag is still reset.
                            Thread.sleep(FLUSH_DATA_TIME);
                            preTasks = queryRunningTask();
                        } catch (InterruptedException e) {
                            LOGGER.error(String.format("视觉识别服务-文档差异分析-获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                            // The interrupt status is restored before returning, so the pool
                            // thread can still see it.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }while (preTasks.size() > 0);
            }finally {
                // Giving the flag back lets the next excuteTask call start a new loop.
                off.compareAndSet(false, true);
            }
        }

        /**
         * Sets the end date to now and the status to "error" on the aidb route, for rows whose
         * ftaskid matches the given string.
         */
        private void updateOldData(String taskIdStr) {
            String sql = "update t_cvp_tda_comparison_task set fbillenddate=?,fbillstatus=? where ftaskid=? ";
            Object[] parmas = new Object[]{new Date(), "error", taskIdStr};
            DB.update(new DBRoute("aidb"), sql, parmas);
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }
        /**
         * Returns only the taskid field of cvp_tda_task_history records whose billstatus is
         * "running". Its size decides whether a pass does work and whether the loop continues.
         */
        private static DynamicObjectCollection queryRunningTask() {
            QFilter filter1 = new QFilter("billstatus", "=", "running");
            return QueryServiceHelper.query("cvp_tda_task_history", "taskid", new QFilter[]{filter1});
        }
    }
}
