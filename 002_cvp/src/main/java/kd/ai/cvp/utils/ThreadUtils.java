/*
 * Offers an Executor over one shared pool of size 4 that runs each task under the RequestContext
 * of the thread that submitted it.
 */
package kd.ai.cvp.utils;

import java.util.concurrent.Executor;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 视觉识别公共异步线程池：任务在提交者的请求上下文（租户、用户、traceId）中执行
 */
public class ThreadUtils {

	private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("ai-cvp-pool-common", 4);

	private ThreadUtils() {
	}

	/** 提交时带上当前线程的 RequestContext */
	public static Executor get() {
		// RequestContext.get() runs inside the lambda, that is, on the submitting thread at each
		// execute call.
		return task -> POOL.execute(task, RequestContext.get());
	}
}
