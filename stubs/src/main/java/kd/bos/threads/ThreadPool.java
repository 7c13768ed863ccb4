/** Stand-in for the Kingdee Cosmic platform (kd.bos): a thread pool whose tasks run under a {@link RequestContext}. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
	/** Runs the task under the caller's current request context. */
	void execute(Runnable task);

	/** Runs the task under the given request context. */
	void execute(Runnable task, RequestContext rc);
}
