// Replaces outside code: the library's shared pool of threads for scheduled tasks, written from its callers.
package internal.atlaslite.jcce.pool.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool of daemon threads shared by the whole program for tasks run later or repeatedly.
 */
public final class CommonThreadPool
{
	private static final ScheduledExecutorService EXECUTOR;

	static {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
			Math.max(2, Runtime.getRuntime().availableProcessors()),
			new ThreadFactory() {
				private final AtomicInteger m_count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable task) {
					Thread thread = new Thread(task, "CommonThreadPool-" + m_count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});
		executor.setRemoveOnCancelPolicy(true);
		EXECUTOR = executor;
	}

	private CommonThreadPool() {
	}

	/** @return The shared scheduler. */
	public static ScheduledExecutorService getExecutor() {
		return EXECUTOR;
	}
}
