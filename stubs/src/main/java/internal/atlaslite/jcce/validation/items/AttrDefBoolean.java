// Replaces outside code: the library's definition of a boolean attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

/**
 * A boolean attribute (true/false, 1/0, yes/no, on/off).
 */
public class AttrDefBoolean extends AttrDefItem
{
	public AttrDefBoolean(String name)
	{
		this(name, Required.OPTIONAL);
	}

	public AttrDefBoolean(String name, Required required)
	{
		super(name, Namespace.NULL, required, null, null);
	}

	public AttrDefBoolean defaultValue(boolean value)
	{
		setDefault(Boolean.valueOf(value));
		return this;
	}

	@Override
	protected String check(String value)
	{
		return XMLUtil.parseBoolean(value) == null ? "expected true or false" : null;
	}
}
