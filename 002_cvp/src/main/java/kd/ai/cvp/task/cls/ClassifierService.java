/*
 * Runs classification jobs stored as cvp_classifier_task records on an executor with one worker
 * thread. excuteTask finds every record still in status new, oldest first, and queues a
 * ClassifierTask for each. The task re-checks the status and takes a distributed lock keyed by
 * tenant, account and task id. It then marks the record running, sends the record's original files
 * to the classifier, and saves one cvp_classifier_rec_task per resulting file. The record ends as
 * success or error, and every run that gets past the lock then calls RecService.excuteTask so the
 * new recognition records are picked up.
 */
package kd.ai.cvp.task.cls;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.core.op.ClassifierOperateFormal;
import kd.ai.cvp.entity.classifier.ClsAlgoResultData;
import kd.ai.cvp.entity.classifier.ClsFileInfo;
import kd.ai.cvp.entity.classifier.ClsProcessResult;
import kd.ai.cvp.entity.classifier.ClsTargetFile;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.threads.impl.ThreadPoolImpl;

import org.apache.commons.lang3.StringUtils;

public class ClassifierService {

	private static Log LOGGER = LogFactory.getLog(ClassifierService.class);
	
	/**
	 * A single worker thread, so queued classifier tasks run one after another in the order
	 * excuteTask submitted them; ES is built before pool, which wraps it.
	 */
	private static ExecutorService ES = createFixedThreadPool("ai-cvp-pool-classifier", 1);
	private static ThreadPool pool = new ThreadPoolImpl(ES, null, aBoolean -> {});

	private final static int MAX_FIX_QUEUESIZE = 100000;
	/**
	 * Assigned as a side effect of createFixedThreadPool while ES is initialised; the declaration
	 * has no initializer, so the later step of static initialisation does not overwrite that
	 * value.
	 */
	private volatile static LinkedBlockingQueue queue;
    /**
     * Builds an executor whose core and maximum thread counts are equal, with keep-alive 0 and a
     * queue bounded to MAX_FIX_QUEUESIZE (100000) entries; WaitingRejectedHandler receives
     * submissions once that queue is full, and the result is wrapped by ThreadLifeCycleManager.
     */
    private static ExecutorService createFixedThreadPool(String poolName, int nThreads) {
        // 线程数上限为1000
        if (nThreads > 1000) {
            // Clamp: a request for 1500 threads yields 1000.
            nThreads = 1000;
        }
        queue = new LinkedBlockingQueue<>(MAX_FIX_QUEUESIZE);
        return ThreadLifeCycleManager.wrapExecutorService(
                new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, queue,
                        new ThreadFactory() {
                            // Numbers threads from 1 for each pool, so the single thread here is
                            // named ai-cvp-pool-classifier-1.
                            private AtomicInteger atomicInteger = new AtomicInteger(0);

                            @Override
                            public Thread newThread(Runnable r) {
                                return new Thread(r, poolName + "-"
                                        + atomicInteger.incrementAndGet());
                            }
                        }, new WaitingRejectedHandler()));
    }
	
    /**
     * 查询新建状态的分类任务并提交到线程池执行。
     */
    public synchronized static void excuteTask() {
        // Synchronized on the class, so two callers never interleave their submissions. The same
        // id can be queued twice if this runs again before the first run moves the record out of
        // status new; the status check in run then makes the later copy return without work. A
        // failing query is logged at info level and swallowed.
        try {
            LOGGER.info("cvp-视觉识别服务-启动分类任务 ai-cvp-pool-classifier");
            DynamicObjectCollection ids = QueryServiceHelper.query("cvp_classifier_task", "id",
                    new QFilter[] {new QFilter("billstatus", "=", "new")}, "createtime asc");
            for(DynamicObject idObj : ids) {
                long id = idObj.getLong("id");
                pool.execute(new ClassifierTask(id));
            }
            LOGGER.info("cvp-视觉识别服务-启动分类任务-正在更新任务中 ai-cvp-pool-classifier");
        }catch (Exception e){
            LOGGER.info("cvp-视觉识别服务-启动分类任务-任务启动失败 ai-cvp-pool-classifier  执行器，异常信息：{}", e.getMessage(), e);
        }
    }
    /**
     * 分类任务任务。
     */
    public static  class ClassifierTask implements Runnable {


    	private final long classifyTaskId;

        public ClassifierTask(long classifyTaskId) {
        	this.classifyTaskId = classifyTaskId;
        }

        /**
         * Captured when the task is constructed, that is on the thread calling excuteTask, and
         * read on the worker thread for the lock key and the trace id.
         */
        private RequestContext rc = RequestContext.get();

        private static final long LOCK_WAIT_TIME = 3000L;
        private static final String LOCK_KEY_PER = "cvp_classifier_";

        @Override
        public void run() {
        	
			DynamicObject task = null;
            try {
            	
            	boolean isExec = QueryServiceHelper.exists("cvp_classifier_task",
            			new QFilter[] {new QFilter("id", "=", classifyTaskId).and("billstatus", "=", "new")});
            	
            	// Parts are joined with no separator: tenant t1, account a1 and task 42 give
            	// cvp_classifier_t1a142.
            	String lockKey = LOCK_KEY_PER.concat(rc.getTenantCode()).concat(rc.getAccountId()).concat(String.valueOf(classifyTaskId));
            	
            	DLock lock = getLock(lockKey);
            	
                // Because of the short-circuit, tryLock (waiting up to LOCK_WAIT_TIME, 3000 ms) is
                // attempted only when the record is still new.
                if(!isExec || !lock.tryLock(LOCK_WAIT_TIME)) {
                	
                    LOGGER.info(String.format("视觉识别服务-分类识别器-分类任务,获任务执行权失败，中断本次任务，分类任务ID: %s ,查询新建状态: %s",
                    		                   classifyTaskId, isExec));
                    // Returning here skips the final save and the RecService trigger below.
                    return;
                }
				
                try {
                    // 加载分类任务
                	task = BusinessDataServiceHelper.loadSingle(classifyTaskId, "cvp_classifier_task");

                    // 设置任务状态为进行中
                    task.set("billstatus", "running");
                    // Saved at once so the running state is persisted before the long classifier
                    // call, and later status checks no longer see the record as new.
                    SaveServiceHelper.update(task);

                    DynamicObjectCollection originals = task.getDynamicObjectCollection("cvp_cls_original_info");
                    long classifierId = task.getLong("classifierid");
                    List<ClsTargetFile> files = new ArrayList<>(originals.size());

                    for(DynamicObject o: originals){
                        String fileId = String.valueOf(o.getPkValue());
                        String filename = o.getString("filename");
                        String fileType = o.getString("filetype");
                        String filePath = o.getString("filepath");
                        String fileSize = o.getString("filesize");
                        String storagetypeStr = o.getString("storagetype");
                        StorageTypeEnum storagetype = StorageTypeEnum.getStorageTypeEnum(storagetypeStr);
                        ClsTargetFile file = new ClsTargetFile(filePath, fileId, filename, fileType, fileSize, storagetype);
                        files.add(file);
                        // Set on the loaded entry only; nothing in this loop saves it, so it is
                        // written when task is saved at the end.
                        o.set("clstype", "success");
                    }

                    ClsProcessResult clsResult = ClassifierOperateFormal.instance.run(files, classifierId);
                    List<ClsFileInfo> clsFileInfos = clsResult.getClsFileInfos();
                    ClsAlgoResultData algoResult = clsResult.getClsResult();
                    List<ClsAlgoResultData.ClassifierInfo> clsDatas = algoResult.getClsSuccess();//成功文件
                    List<ClsAlgoResultData.ClassifierInfo> clsFailure = algoResult.getClsFailure();
                    // Failure entries are appended to the success list so createRecTask can find a
                    // classifier result for every file, failed or not; this mutates the list
                    // returned by getClsSuccess.
                    clsDatas.addAll(clsFailure);
                    DynamicObject[] recTasks = new DynamicObject[clsFileInfos.size()];
                    for(int i = 0; i < clsFileInfos.size(); i++){
                        recTasks[i] = createRecTask(clsFileInfos, clsDatas, i);
                    }

                    SaveServiceHelper.save(recTasks);

                    // Only set here; the status is persisted by the update after the outer try.
                    task.set("billstatus", "success");

                }catch (Exception e){
					// 打印日志信息
					String error = e.getMessage() != null ? e.getMessage() : e.toString();
					// Long messages are cut: a 500-character message keeps its first 299
					// characters.
					String message = String.format("单前任务执行的traceId:%s ,异常信息：%s", rc.getTraceId(), error.length() > 300 ? error.substring(0, 299) : error);
					LOGGER.error(String.format("视觉识别服务-分类识别器-分类任务 异常，待下次更新: %s",message), e);
					// The finally releases the lock first, then the outer catch marks the task
					// error and stores this message as process.
					throw new KDBizException(message);
				}finally{
                    // 释放锁
					LOGGER.info(String.format("视觉识别服务-分类识别器-分类任务, 释放锁：%s", lockKey));
                    lock.unlock();
                }
			} catch (Exception e) {
				// 更新分类任务失败
				LOGGER.error(String.format("组合识别-分类任务，失败 >>>> 分类任务ID:%s ", classifyTaskId));
				// 单据执行异常
				if (Objects.nonNull(task)) {
					// task is still null when the failure came before loadSingle, for example from
					// the status query or the lock, and then nothing is saved.
					task.set("billstatus", "error");
					task.set("process", e.getMessage());
				}
			}
			// Single save of the final status and entry changes, shared by the success and failure
			// paths.
			if (Objects.nonNull(task)) {
				SaveServiceHelper.update(task);
			}
			// Exceptions thrown by this call are not caught here and leave run.
			RecService.excuteTask();
        }


        /**
         * Builds one unsaved cvp_classifier_rec_task for clsFileInfos[i], matching its imageId
         * against ClassifierInfo.fileId, with billno holding the classifier task id. If no entry
         * matches, get() throws NoSuchElementException, which fails the whole classifier task.
         */
        public DynamicObject createRecTask(List<ClsFileInfo> clsFileInfos, List<ClsAlgoResultData.ClassifierInfo> clsDatas, int i) {

            DynamicObject recTask = ORM.create().newDynamicObject("cvp_classifier_rec_task");
            ClsFileInfo fileInfo = clsFileInfos.get(i);
            String imageId = fileInfo.getImageId();
            ClsAlgoResultData.ClassifierInfo cInfo = clsDatas.stream().filter(c -> imageId.equals(c.getFileId())).findFirst().get();
            String templateNum = cInfo.getTemplateNum();
            recTask.set("templatenum", templateNum);
            recTask.set("billno", classifyTaskId);
            recTask.set("originalfileid", fileInfo.getOriginalfileid());
            recTask.set("fileid", imageId);
            recTask.set("filepath", fileInfo.getImagePath());
            recTask.set("filenum", fileInfo.getPageNum());
            recTask.set("storagetype", fileInfo.getStoragetype().getStorageType());
            recTask.set("tid", cInfo.getTId());
            recTask.set("ocrid", cInfo.getOcrId());
            recTask.set("confidence", cInfo.getConfidence());
            // A blank template number gives status non, which RecService.excuteTask never queries,
            // so only files with a template get recognised.
            recTask.set("billstatus", StringUtils.isBlank(templateNum) ? "non" : "new");
            return recTask;
        }
        /**
         * 获取锁(快速模式)
         */
        private static DLock getLock(String lockKey) {
            // Only creates the lock object; it is acquired through tryLock in run.
            DLock lock = DLock.create(lockKey, String.format("锁:%s,差异分析任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }

    }




}
