// Replaces outside code: a response that can be written as JSON, XML or text, written from its callers.
package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.interfaces.base.HasToText;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;

/**
 * A response body that can be written in each of the supported response media types.
 */
public interface HasToResponseTypes extends HasToJson, HasToXmlStream, HasToText
{
}
