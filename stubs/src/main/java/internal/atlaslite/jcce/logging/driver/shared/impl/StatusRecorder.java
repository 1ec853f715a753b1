// Replaces outside code: internal.atlaslite.jcce.logging.driver.shared.impl.StatusRecorder, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

/**
 * Records how a driver's deliveries go, for monitoring.
 *
 * @param <K> the measure of one successful send (e.g. its octet count).
 * @param <S> the type of the status snapshot.
 */
public interface StatusRecorder<K, S>
{
	/** Records a successful send. */
	void recordSent(K measure);

	/** Records a failed send. */
	void recordFailure(Throwable cause);

	/** Records records dropped (queue full or undeliverable). */
	void recordDropped(int count);

	/** Records the number of records waiting in the queue. */
	void recordQueued(int count);

	/** @return the status now. */
	S getStatus();

	/** Starts counting again from zero. */
	void reset();
}
