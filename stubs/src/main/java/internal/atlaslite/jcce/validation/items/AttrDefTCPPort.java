// Replaces outside code: the library's definition of a TCP port attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

/**
 * A TCP port attribute (0 to 65535).
 */
public class AttrDefTCPPort extends AttrDefItem
{
	public AttrDefTCPPort(String name)
	{
		super(name, Namespace.NULL, Required.OPTIONAL, null, null);
	}

	public AttrDefTCPPort defaultValue(int value)
	{
		setDefault(Integer.valueOf(value));
		return this;
	}

	@Override
	protected String check(String value)
	{
		return AttrDefLong.checkRange(value, null, 0L, 0, 65535);
	}
}
