package com.meldaria.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Stand-in of the ERP host's named lock (not the host's own code): one JVM-wide lock per name. */
public class ResourceLock {

	private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	public static class LockHandle {
		private final ReentrantLock lock;

		LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}
	}

	/** With esperar true waits for the lock; false gives null when another thread holds it. */
	public static LockHandle getLock(String nome, boolean esperar) {
		ReentrantLock lock = LOCKS.computeIfAbsent(nome, n -> new ReentrantLock());
		if (!esperar) {
			return lock.tryLock() ? new LockHandle(lock) : null;
		}
		lock.lock();
		return new LockHandle(lock);
	}

	/** Null is allowed. */
	public static void release(LockHandle handle) {
		if (handle != null && handle.lock.isHeldByCurrentThread()) {
			handle.lock.unlock();
		}
	}
}
