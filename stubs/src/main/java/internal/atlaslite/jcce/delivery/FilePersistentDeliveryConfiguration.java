// Replaces outside code: internal.atlaslite.jcce.delivery.FilePersistentDeliveryConfiguration, written from its callers.
package internal.atlaslite.jcce.delivery;

import internal.atlaslite.jcce.exception.CoreInitializationException;

import java.io.File;

/**
 * The settings of a delivery queue that is kept in a file.
 *
 * @param <T> the type of the queued records.
 */
public interface FilePersistentDeliveryConfiguration<T extends HasToOctetString> extends PersistentDeliveryConfiguration<T>
{
	/** @return the directory of the queue file, or null for the default one. */
	File getPath() throws CoreInitializationException;

	/** @return the name that makes the queue file unique. */
	String getIdentifier();
}
