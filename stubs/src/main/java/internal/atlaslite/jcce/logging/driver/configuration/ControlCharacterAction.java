// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.ControlCharacterAction, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * What is done with control characters in logged text.
 */
public enum ControlCharacterAction implements XMLEnum<ControlCharacterAction>
{
	/** Written unchanged. */
	NONE,
	/** Removed. */
	REMOVE,
	/** Replaced by a space. */
	SPACE,
	/** Written as a hexadecimal escape (format configured, e.g. "\\x%02X"). */
	HEX;

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public ControlCharacterAction fromXml(String value)
	{
		for (ControlCharacterAction c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public ControlCharacterAction[] enumValues()
	{
		return values();
	}
}
