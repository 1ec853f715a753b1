// Replaces outside code: internal.atlaslite.jcce.logging.driver.shared.impl.OutputFormat, written from its callers.
package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * How a text driver writes a log entry: as a plain line, as JSON or as XML.
 */
public enum OutputFormat implements XMLEnum<OutputFormat>
{
	RAW, JSON, XML;

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public OutputFormat fromXml(String value)
	{
		for (OutputFormat c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public OutputFormat[] enumValues()
	{
		return values();
	}
}
