// Replaces outside code: the library's interface for streams that can be truncated, written from its callers.
package internal.atlaslite.jcce.io;

import java.io.IOException;

/**
 * A stream that can be cut to a length.
 */
public interface HasTruncate
{
	/**
	 * @param size The new length in bytes.
	 * @throws IOException If the stream cannot be truncated.
	 */
	void truncate(long size) throws IOException;
}
