/*
 * Runs OCR recognition for cvp_classifier_rec_task records on a one-thread pool. excuteTask queues
 * a RecTask for each record in status new, oldest first. The task re-checks the status, takes a
 * distributed lock keyed by tenant, account and record id, and marks the record running. It then
 * passes the storage type, template number, OCR id and path to RecDispatcherService and stores the
 * outcome on the record. Unlike the classifier task, it triggers no further work.
 */
package kd.ai.cvp.task.cls;

import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.core.ocr.rec.RecDispatcherService;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class RecService {

	private static Log LOGGER = LogFactory.getLog(RecService.class);

	/**
	 * One worker, so records are recognised one at a time.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("ai-cvp-pool-rec", 1);
	/**
     * 查询新建状态的识别任务并提交到线程池执行。
     */
    public synchronized static void excuteTask() {
        // Not wrapped in try/catch, so a failing query propagates to the caller, such as out of
        // ClassifierTask.run.
        DynamicObjectCollection ids = QueryServiceHelper.query("cvp_classifier_rec_task", "id",
                new QFilter[] {new QFilter("billstatus", "=", "new")}, "createtime asc");
        for(DynamicObject idObj : ids) {
            long id = idObj.getLong("id");
            pool.execute(new RecTask(id));
        }
    }
    /**
     * 识别任务。
     */
    public static  class RecTask implements Runnable {

        public RecTask(long recTaskId) {
			this.recTaskId = recTaskId;
		}

		private final long recTaskId;

        /**
         * Captured on the thread that builds the task and read later on the worker thread for the
         * lock key and trace id.
         */
        private RequestContext rc = RequestContext.get();

        private static final long LOCK_WAIT_TIME = 3000L;

		/**
		 * Joined with tenant, account and record id with no separator to form the lock key.
		 */
		private static final String LOCK_KEY_PER = "cvp_classifier_rec";

		@Override
		public void run() {

			DynamicObject task = null;

			try {

				boolean isExec = QueryServiceHelper.exists("cvp_classifier_rec_task",
						new QFilter[] {new QFilter("id", "=", recTaskId).and("billstatus", "=", "new")});
				
	            	
	            String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat(rc.getAccountId()).concat(String.valueOf(recTaskId));
	            
	            DLock lock = getLock(lockKey);
	            
				// tryLock is skipped when the record is no longer new, so a duplicate queued copy
				// returns here.
				if (!isExec || !lock.tryLock(LOCK_WAIT_TIME)) {
					LOGGER.info(String.format("视觉识别服务-分类识别器-识别任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",
							recTaskId, isExec));
					return;
				}

				try {
					task = BusinessDataServiceHelper.loadSingle(recTaskId, "cvp_classifier_rec_task");
					task.set("billstatus", "running");
					// Persisted before the dispatcher call so later status checks see the record
					// as taken.
					SaveServiceHelper.update(task);						

					//拼接待处理图片参数
					String storageTypeStr = task.getString("storagetype");
					String templateNunber = task.getString("templatenum");
					String ocrId = task.getString("ocrid");
					String path = task.getString("filepath");
					StorageTypeEnum storageType = StorageTypeEnum.getStorageTypeEnum(storageTypeStr);
                    OcrAlgoDistingshInfo result = RecDispatcherService.dispatcherByBill(storageType, templateNunber, ocrId, path);
                    int errorCode = result.getErrorCode();
                    // Any code other than OCR_ALGO_OK marks the record error, yet the data and
                    // description below are stored in both cases.
                    if (OcrConstant.OCR_ALGO_OK == errorCode) {

						task.set("billstatus", "success");

					}else{

						task.set("billstatus", "error");
					}
					task.set("recdata", JSON.toJSONString(result.getData()));
					task.set("process", result.getDescription());


				} catch (Exception e) {

					// 打印日志信息
					String error = e.getMessage() != null ? e.getMessage() : e.toString();
					String message = String.format("单前任务执行的traceId:%s ,异常信息：%s", rc.getTraceId(),
							error.length() > 300 ? error.substring(0, 299) : error);
					LOGGER.error(String.format("视觉识别服务-分类识别器-识别任务 异常，待下次更新: %s", message), e);
					// Thrown after the finally releases the lock; the outer catch then records
					// error with this message.
					throw new KDBizException(message);
				}finally{
                    // 释放锁
					LOGGER.info(String.format("视觉识别服务-分类识别器-识别任务, 释放锁：%s", lockKey));
                    lock.unlock();
                }
            } catch (Exception e) {
            	
            	// 更新识别任务失败
            	LOGGER.error(String.format("组合识别-识别任务，失败 >>>> 识别任务ID:%s", recTaskId));
            	
            	// 单据执行异常
				if(Objects.nonNull(task)) {
					// task is null when the failure came before loadSingle, and then nothing is
					// saved.
					task.set("billstatus", "error");
					task.set("process", e.getMessage());
				}
            }
            
			if (Objects.nonNull(task)) {
				// One save of status, recdata and process for both the success and failure paths.
				SaveServiceHelper.update(task);
			}

		}
        /**
         * 获取锁(快速模式)
         */
        private  DLock getLock(String lockKey) {
            // Only creates the lock; run acquires it with tryLock.
            DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }
        
    }
}
