// Replaces outside code: the library's interface for an attribute's encoding definition, written from its callers.
package internal.atlaslite.jcce.encoding;

import java.nio.charset.Charset;

/**
 * How the values of an attribute are encoded.
 */
public interface HasEncodingDefinition
{
	/** @return The encoding of values read in. */
	EncodingType getInEncoding();

	/** @return The encoding of values handed out. */
	EncodingType getOutEncoding();

	/** @return The character set of the text form. */
	Charset getCharset();
}
