/**
 * Stand-in for the Kingdee Cosmic platform (kd.bos): the distributed lock, here in-process: every DLock with the same
 * key shares one lock, so threads exclude one another. {@link #unlock} releases only a lock that this thread holds.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
	private final String key;
	private final String description;
	private final ReentrantLock lock;

	private DLock(String key, String description) {
		this.key = key;
		this.description = description;
		this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
	}

	public static DLock create(String key, String description) {
		return new DLock(key, description);
	}

	/** The platform's fast mode skips its lock-holder bookkeeping; in-process there is none to skip. */
	public DLock fastMode() {
		return this;
	}

	public boolean tryLock(long waitMillis) {
		try {
			return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public void unlock() {
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	@Override
	public void close() {
		unlock();
	}

	@Override
	public String toString() {
		return "DLock[" + key + ", " + description + "]";
	}
}
