// Replaces outside code: the library's read/write lock with closeable lock states, written from its callers.
package internal.atlaslite.jcce.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock used with try-with-resources:
 * <code>try (ReadWriteLock.LockState ls = lock.lockForRead()) { ... }</code>.
 */
public class ReadWriteLock
{
	/** A held lock; closing it releases it. */
	public static final class LockState
		implements AutoCloseable
	{
		private Lock m_lock;

		private LockState(Lock lock) {
			m_lock = lock;
			lock.lock();
		}

		/** Releases the lock (once). */
		@Override
		public void close() {
			Lock lock = m_lock;
			m_lock = null;
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

	/** @return The held read lock. */
	public LockState lockForRead() {
		return new LockState(m_lock.readLock());
	}

	/** @return The held write lock. */
	public LockState lockForWrite() {
		return new LockState(m_lock.writeLock());
	}
}
