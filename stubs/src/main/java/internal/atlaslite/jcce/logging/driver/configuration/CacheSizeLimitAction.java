// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.CacheSizeLimitAction, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * What a delivery queue does when it is full.
 */
public enum CacheSizeLimitAction implements XMLEnum<CacheSizeLimitAction>
{
	/** The oldest queued element is dropped to make room. */
	DROP_OLDEST,
	/** The new element is dropped. */
	DROP_NEWEST,
	/** The caller waits until there is room. */
	BLOCK;

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public CacheSizeLimitAction fromXml(String value)
	{
		for (CacheSizeLimitAction c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public CacheSizeLimitAction[] enumValues()
	{
		return values();
	}
}
