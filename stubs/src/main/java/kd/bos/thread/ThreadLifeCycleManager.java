/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): takes an executor under the platform's care. Its threads are made
 * daemon threads, so that they end with the platform (the host) instead of keeping the JVM alive.
 */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public final class ThreadLifeCycleManager {
	private ThreadLifeCycleManager() {
	}

	public static ExecutorService wrapExecutorService(ExecutorService executor) {
		if (executor instanceof ThreadPoolExecutor) {
			ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;
			ThreadFactory factory = tpe.getThreadFactory();
			tpe.setThreadFactory(r -> {
				Thread t = factory.newThread(r);
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}
}
