// Replaces outside code: internal.atlaslite.jcce.delivery.SenderFactory, written from its callers.
package internal.atlaslite.jcce.delivery;

import java.io.Closeable;
import java.io.IOException;

/**
 * Makes the senders that deliver records to their destination.
 *
 * @param <T> the type of the records.
 */
public interface SenderFactory<T>
{
	/** @return a new sender; it connects when it first sends. */
	Sender<T> newSender();

	/**
	 * Delivers records; one sender is used by one thread at a time.
	 *
	 * @param <T> the type of the records.
	 */
	interface Sender<T> extends Closeable
	{
		/** Delivers the record, or throws when it could not be delivered. */
		void send(T element) throws IOException;
	}
}
