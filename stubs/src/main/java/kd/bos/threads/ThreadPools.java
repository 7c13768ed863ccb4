/** Stand-in for the Kingdee Cosmic platform (kd.bos): factory of named thread pools (daemon threads). */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.threads.impl.ThreadPoolImpl;

public final class ThreadPools {
	private ThreadPools() {
	}

	public static ThreadPool newFixedThreadPool(String name, int threads) {
		AtomicInteger n = new AtomicInteger();
		return new ThreadPoolImpl(Executors.newFixedThreadPool(Math.max(1, threads), r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		}), name, null);
	}
}
