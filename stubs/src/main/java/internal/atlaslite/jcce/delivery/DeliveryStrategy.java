// Replaces outside code: internal.atlaslite.jcce.delivery.DeliveryStrategy, written from its callers.
package internal.atlaslite.jcce.delivery;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * How records are delivered.
 */
public enum DeliveryStrategy implements XMLEnum<DeliveryStrategy>
{
	/** Sent at once by the caller; lost when sending fails. */
	IMMEDIATE,
	/** Queued in memory and sent by a delivery thread. */
	TRANSIENT,
	/** Queued in memory and in a file, and sent by a delivery thread; survives a restart. */
	PERSISTENT,
	/** Sent at once; queued in memory when sending fails. */
	IMMEDIATE_WITH_TRANSIENT_FALLBACK,
	/** Sent at once; queued in memory and in a file when sending fails. */
	IMMEDIATE_WITH_PERSISTENT_FALLBACK;

	/** @return true when the strategy first tries to send in the caller's thread. */
	public boolean isImmediateFirst()
	{
		return this == IMMEDIATE || this == IMMEDIATE_WITH_TRANSIENT_FALLBACK || this == IMMEDIATE_WITH_PERSISTENT_FALLBACK;
	}

	/** @return true when queued records are kept in a file. */
	public boolean isPersistent()
	{
		return this == PERSISTENT || this == IMMEDIATE_WITH_PERSISTENT_FALLBACK;
	}

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name (case ignored), or this one when none matches. */
	@Override
	public DeliveryStrategy fromXml(String value)
	{
		for (DeliveryStrategy c : values())
		{
			if (c.name().equalsIgnoreCase(value))
				return c;
		}
		return this;
	}

	@Override
	public DeliveryStrategy[] enumValues()
	{
		return values();
	}
}
