/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the thread pool over an executor. Each task runs with the
 * request context it was given (by default the submitter's), which is put back afterwards.
 */
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
	private static final Log LOG = LogFactory.getLog(ThreadPoolImpl.class);
	private final ExecutorService executor;
	private final String name;

	public ThreadPoolImpl(ExecutorService executor, String name, Consumer<Boolean> closeListener) {
		this.executor = executor;
		this.name = name;
	}

	@Override
	public void execute(Runnable task) {
		execute(task, RequestContext.get());
	}

	@Override
	public void execute(Runnable task, RequestContext rc) {
		RequestContext carried = rc == null ? RequestContext.get() : rc;
		executor.execute(() -> {
			RequestContext old = RequestContext.get();
			RequestContext.set(carried);
			try {
				task.run();
			} catch (RuntimeException | Error e) {
				LOG.error("thread pool " + name + ": task failed", e);
				throw e;
			} finally {
				RequestContext.set(old);
			}
		});
	}
}
