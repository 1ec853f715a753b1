// Replaces outside code: the library's definition of a text attribute in a schema, written from its callers.
package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

/**
 * A text attribute; any value is valid (a required one must not be empty).
 */
public class AttrDefString extends AttrDefItem
{
	public AttrDefString(String name)
	{
		this(name, Namespace.NULL, Required.OPTIONAL);
	}

	public AttrDefString(String name, Required required)
	{
		this(name, Namespace.NULL, required);
	}

	public AttrDefString(String name, Namespace namespace, Required required)
	{
		super(name, namespace, required, null, null);
	}

	public AttrDefString defaultValue(String value)
	{
		setDefault(value);
		return this;
	}

	@Override
	protected String check(String value)
	{
		return null;
	}
}
