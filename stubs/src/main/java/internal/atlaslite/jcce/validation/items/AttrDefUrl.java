// Replaces outside code: the library's definition of a URL attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An absolute URL attribute.
 */
public class AttrDefUrl extends AttrDefItem
{
	public AttrDefUrl(String name, Required required)
	{
		super(name, Namespace.NULL, required, null, null);
	}

	@Override
	protected String check(String value)
	{
		return checkUrl(value);
	}

	static String checkUrl(String value)
	{
		try
		{
			URI uri = new URI(value);
			return uri.getScheme() == null || (uri.getHost() == null && uri.getSchemeSpecificPart() == null)
				? "expected an absolute URL" : null;
		}
		catch (URISyntaxException e)
		{
			return e.getMessage();
		}
	}
}
