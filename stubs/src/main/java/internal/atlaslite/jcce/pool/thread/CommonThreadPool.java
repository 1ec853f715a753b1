// Replaces outside code: the library's shared pool of threads for scheduled tasks, written from its callers.
package internal.atlaslite.jcce.pool.thread;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool of daemon threads shared by the whole program for tasks run later or repeatedly.
 */
public final class CommonThreadPool
{
	private static ScheduledExecutorService s_executor;
	private static final Set<Thread> THREADS = ConcurrentHashMap.newKeySet();

	private CommonThreadPool() {
	}

	/** @return The shared scheduler, made anew when an earlier one has been shut down. */
	public static synchronized ScheduledExecutorService getExecutor() {
		if (s_executor == null || s_executor.isShutdown()) {
			ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
				Math.max(2, Runtime.getRuntime().availableProcessors()),
				new ThreadFactory() {
					private final AtomicInteger m_count = new AtomicInteger();

					@Override
					public Thread newThread(Runnable task) {
						Thread thread = new Thread(task, "CommonThreadPool-" + m_count.incrementAndGet());
						thread.setDaemon(true);
						THREADS.add(thread);
						return thread;
					}
				});
			executor.setRemoveOnCancelPolicy(true);
			s_executor = executor;
		}
		return s_executor;
	}

	/**
	 * Cancels the tasks not yet run and ends the pool's threads, waiting a few seconds for running tasks, so that
	 * none outlives the web application that loaded this class.
	 */
	public static void shutdown() {
		ScheduledExecutorService executor;
		synchronized (CommonThreadPool.class) {
			executor = s_executor;
			s_executor = null;
		}
		if (executor != null) {
			executor.shutdownNow();
		}
		long deadline = System.currentTimeMillis() + 5000L;
		try {
			for (Thread thread : THREADS) {
				thread.join(Math.max(1L, deadline - System.currentTimeMillis()));
				if (!thread.isAlive()) {
					THREADS.remove(thread);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
