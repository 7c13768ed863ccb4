/*
 * Pulls the results of running information-extraction tasks from the algorithm service and writes
 * them back to cvp_ie_history. syncPullTieResult starts one TieTask per tenant and records the
 * tenant in the pulling set, so a second call while it runs does nothing. The task repeats
 * pullOnce every five seconds under a per-tenant distributed lock until no history row is running.
 * Each pass batch-queries the task ids, refreshes the cache for tasks still running and, for
 * finished ones, stores images, status, encrypted result and end date, then settles the call count
 * through LicenseUtils.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 信息提取任务结果拉取：向算法服务查询运行中的提取任务，把完成的任务结果、页面图片写回提取历史，并核销调用量
 */
public class TiePullResultService {
    private static Log LOGGER = LogFactory.getLog(TiePullResultService.class);
    // 正在拉取结果的租户
    private static final Set<String> pulling = ConcurrentHashMap.newKeySet();
    /**
     * The pool is created with a single thread and is shared by every tenant's TieTask.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-tie", 1);
    private static final long LOCK_WAIT_TIME = 10000;
    private static final long FLUSH_DATA_TIME = 5000;
    private static final String ENTITY = "cvp_ie_history";
    private static final String RUNNING = "running";

    private TiePullResultService() {
        throw new KDBizException("tools class should not init by Constructors.");
    }

    /**
     * 启动本租户的结果拉取（本租户已在拉取时忽略），直到本租户没有运行中的提取任务
     */
    public static synchronized void syncPullTieResult(RequestContext rc) {
        // The tenant key is the tenant code followed by the account id, the same key the task
        // removes when it ends. add returns false while that tenant is already pulling, so nothing
        // is submitted.
        String tenant = rc.getTenantCode().concat(rc.getAccountId());
        try {
            if (pulling.add(tenant)) {
                LOGGER.info("cvp-视觉识别服务-信息提取-启动结果拉取任务 ai-cvp-pool-tie");
                threadPool.execute(new TieTask(rc), rc);
            }
        } catch (Exception e) {
            // If submission throws, the key is dropped again so the tenant is not left marked as
            // pulling with no task behind it.
            pulling.remove(tenant);
            LOGGER.error(String.format("cvp-视觉识别服务-信息提取-结果拉取任务启动失败，异常信息：%s", e.getMessage()), e);
        }
    }

    /**
     * Loads every row with status running. Both the loop condition and each pass use it, so any
     * row whose status never leaves running keeps the task looping.
     */
    private static DynamicObject[] queryRunningTask() {
        return BusinessDataServiceHelper.load(ENTITY, "id,taskid,extractstatus,billieresult,billenddate",
                new QFilter[] {new QFilter("extractstatus", "=", RUNNING)});
    }

    public static class TieTask implements Runnable {
        private RequestContext rc;

        public TieTask(RequestContext rc) {
            this.rc = rc;
        }

        @Override
        public void run() {
            try {
                // The do-while makes at least one pass run even if no row is running yet. A failed
                // pass is logged and retried after the sleep. Only an exception from the loop
                // condition, or an interrupt, ends the loop early.
                do {
                    try {
                        pullOnce();
                    } catch (Exception e) {
                        LOGGER.error(String.format("视觉识别服务-信息提取-拉取任务结果异常，待下次更新: %s", e.getMessage()), e);
                    }
                    Thread.sleep(FLUSH_DATA_TIME);
                } while (queryRunningTask().length > 0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so the pool thread still sees
                // the interruption.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error(String.format("视觉识别服务-信息提取-获取运行中任务异常，待下次更新: %s", e.getMessage()), e);
            } finally {
                // Runs however the loop ends, so a later syncPullTieResult can start a new task
                // for this tenant.
                pulling.remove(rc.getTenantCode().concat(rc.getAccountId()));
            }
        }

        private void pullOnce() throws Exception {
            // The lock is per tenant. If another holder keeps it for more than 10 s, this pass is
            // skipped and the loop simply tries again after the sleep.
            String lockKey = "cvp_updateTieTask_".concat(rc.getTenantCode()).concat(rc.getAccountId());
            DLock lock = DLock.create(lockKey, String.format("锁:%s,信息提取任务更新锁", lockKey));
            lock.fastMode();
            if (!lock.tryLock(LOCK_WAIT_TIME)) {
                LOGGER.info(String.format("视觉识别服务-信息提取-获取锁:%s 失败，等待下次更新", lockKey));
                return;
            }
            try {
                Map<String, DynamicObject> histories = new HashMap<>();
                List<Long> taskIds = new ArrayList<>();
                for (DynamicObject history : queryRunningTask()) {
                    String taskId = history.getString("taskid");
                    try {
                        // A non-numeric id cannot be queried, so its row is saved as error at
                        // once. This removes it from the running set instead of keeping the loop
                        // alive.
                        taskIds.add(Long.parseLong(taskId));
                        histories.put(taskId, history);
                    } catch (NumberFormatException e) {
                        LOGGER.warn(String.format("任务ID值：%s,转换Long异常，直接失败处理", taskId), e);
                        save(history, new TieExtractData(rc.getTraceId(), taskId, "error",
                                ResManager.loadKDString("任务ID无效", "TiePullResultService_1", "ai-cvp-common")));
                    }
                }
                // With no numeric id left there is nothing to query; the finally block still
                // releases the lock.
                if (taskIds.isEmpty()) {
                    return;
                }
                Map<String, Object> paramMap = new HashMap<>(4);
                paramMap.put("taskIds", taskIds);
                paramMap.put("sourceType", "cvp");
                paramMap.put("tenantCode", rc.getTenantCode());
                paramMap.put("tenantName", rc.getTenantInfo().getName());
                StringEntity paramStr = new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
                paramStr.setContentEncoding("UTF-8");
                String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
                TieExtractResult result = JSON.parseObject(resultQuery, TieExtractResult.class);
                // On an error code or missing data, the whole batch stays running and is retried
                // on the next pass. The log keeps at most the first 200 characters of the reply.
                if (result == null || 0 != result.getErrorCode() || result.getData() == null) {
                    LOGGER.info(String.format("视觉识别服务-信息提取-批量查询提取结果失败：%s",
                            resultQuery.length() > 200 ? resultQuery.substring(0, 200) : resultQuery));
                    return;
                }
                for (TieExtractData data : result.getData()) {
                    DynamicObject history = histories.get(data.getTaskId());
                    // Results for task ids not loaded in this pass are ignored.
                    if (history == null) {
                        continue;
                    }
                    // A task still running only has its cache refreshed. Any other status, such as
                    // success or error, finishes the row.
                    if (RUNNING.equalsIgnoreCase(data.getStatus())) {
                        TdaUtils.refreshCache(data.getTaskId());
                    } else {
                        finishTask(history, data);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Only a success that carries images transfers them. If the transfer throws
         * KDBizException, the row is stored as error with a re-extract message and the count is
         * settled as failed. Other statuses are saved as reported and settled as failed. A
         * KDBizException from saving also leads to a failed settlement.
         */
        private void finishTask(DynamicObject history, TieExtractData data) {
            String taskId = data.getTaskId();
            boolean isSuc = "success".equalsIgnoreCase(data.getStatus());
            try {
                if (isSuc && data.getTieImages() != null && !data.getTieImages().isEmpty()) {
                    try {
                        IeUtils.batchBusUploadImages(data.getTieImages(), taskId);
                    } catch (KDBizException e) {
                        LOGGER.error(String.format("视觉识别服务-信息提取-任务:%s 图片转存失败", taskId), e);
                        isSuc = false;
                        data.setStatus("error");
                        data.setProgress(ResManager.loadKDString("提取结果图片转存失败，请重新提取。",
                                "TiePullResultService_0", "ai-cvp-common"));
                    }
                }
                save(history, data);
                LOGGER.info(String.format("视觉识别服务-信息提取-更新任务完成 TaskId:%s, 状态:%s", taskId, data.getStatus()));
                LicenseUtils.ensureCallNumToAlgoAsync(isSuc, taskId, SourceTypeEnum.INFOEXTRACT);
            } catch (KDBizException e) {
                LOGGER.error(String.format("视觉识别服务-信息提取-任务:%s 完毕处理失败", taskId), e);
                LicenseUtils.ensureCallNumToAlgoAsync(false, taskId, SourceTypeEnum.INFOEXTRACT);
            }
        }

        /**
         * Writes the status, the whole result serialised to JSON and encrypted, and the reported
         * end date, falling back to the current time when the service gave none.
         */
        private static void save(DynamicObject history, TieExtractData data) {
            history.set("extractstatus", data.getStatus());
            history.set("billieresult", CommonUtil.encryptString(JSON.toJSONString(data)));
            history.set("billenddate", data.getEndDate() != null ? data.getEndDate() : new Date());
            SaveServiceHelper.save(new DynamicObject[] {history});
        }
    }
}
