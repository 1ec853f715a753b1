// Replaces outside code: internal.atlaslite.jcce.xdas.XdasOutcome, written from its callers.
package internal.atlaslite.jcce.xdas;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * XDAS event outcomes. Each outcome belongs to one of the three XDAS outcome classes: success,
 * failure or denial; its code is the class digit followed by the detail within that class.
 */
public enum XdasOutcome implements XMLEnum<XdasOutcome>
{
	XDAS_OUT_SUCCESS("0.0.0"),
	XDAS_OUT_PRIV_GRANTED("0.0.1"),
	XDAS_OUT_PRIV_REVOKED("0.0.2"),
	XDAS_OUT_FAILURE("1.0.0"),
	XDAS_OUT_SERVICE_UNAVAILABLE("1.0.1"),
	XDAS_OUT_SERVICE_ERROR("1.0.2"),
	XDAS_OUT_SERVICE_FAILURE("1.0.3"),
	XDAS_OUT_INVALID_INPUT("1.0.4"),
	XDAS_OUT_INSUFFICIENT_INPUT("1.0.5"),
	XDAS_OUT_ENTITY_EXISTS("1.0.6"),
	XDAS_OUT_ENTITY_NON_EXISTANT("1.0.7"),
	XDAS_OUT_ALREADY_DISABLED("1.0.8"),
	XDAS_OUT_DENIAL("2.0.0"),
	XDAS_OUT_INVALID_USER_CREDENTIALS("2.0.1"),
	XDAS_OUT_INVALID_IDENTITY("2.0.2"),
	XDAS_OUT_INSUFFICIENT_PRIVILEGE("2.0.3"),
	XDAS_OUT_POLICY_VIOLATION("2.0.4"),
	XDAS_OUT_EXPIRED("2.0.5"),
	XDAS_OUT_DISABLED("2.0.6");

	private final String m_code;

	private XdasOutcome(String code)
	{
		m_code = code;
	}

	/** @return the dotted XDAS outcome code. */
	public String getCode()
	{
		return m_code;
	}

	/** @return true when the outcome is in the XDAS success class. */
	public boolean isSuccess()
	{
		return m_code.charAt(0) == '0';
	}

	/** @return the constant's name, as written in XML. */
	@Override
	public String toXml()
	{
		return name();
	}

	/** @return the constant with the name or code, or this one when none matches. */
	@Override
	public XdasOutcome fromXml(String value)
	{
		for (XdasOutcome o : values())
		{
			if (o.name().equalsIgnoreCase(value) || o.m_code.equals(value))
				return o;
		}
		return this;
	}

	@Override
	public XdasOutcome[] enumValues()
	{
		return values();
	}
}
