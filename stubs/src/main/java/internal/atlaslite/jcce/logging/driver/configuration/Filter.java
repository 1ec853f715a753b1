// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.Filter, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.XMLEnum;

import java.util.Collection;

/**
 * A filter: a list of entries that are either the only ones let through (whitelist) or the ones
 * held back (blacklist).
 */
public interface Filter
{
	/** The "type" attribute, blacklist by default. */
	ValidationItem ATTR_DEF_TYPE_DEFAULT_BLACKLIST = new AttrDefEnum("type", Type.BLACKLIST).defaultValue(Type.BLACKLIST);

	enum Type implements XMLEnum<Type>
	{
		BLACKLIST,
		WHITELIST;

		/** @return the constant's name, as written in XML. */
		@Override
		public String toXml()
		{
			return name();
		}

		/** @return the constant with the name (case ignored), or this one when none matches. */
		@Override
		public Type fromXml(String value)
		{
			for (Type t : values())
			{
				if (t.name().equalsIgnoreCase(value))
					return t;
			}
			return this;
		}

		@Override
		public Type[] enumValues()
		{
			return values();
		}
	}

	Type getType();

	Collection<?> getFilterEntries();
}
