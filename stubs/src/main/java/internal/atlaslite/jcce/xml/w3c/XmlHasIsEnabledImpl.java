// Replaces outside code: the library's enabled state of an XML-bound object, read from and written to its "enabled" attribute, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;

import org.w3c.dom.Element;

/**
 * The enabled flag of an XML-bound object, kept in its "enabled" attribute (written only when
 * it differs from the default).
 */
public class XmlHasIsEnabledImpl extends HasIsEnabledImpl<XMLBase>
{
	private static final String ATTR_ENABLED = "enabled";

	private final boolean m_default;

	/**
	 * @param owner The object.
	 * @param defaultEnabled The default (and initial) flag.
	 */
	public XmlHasIsEnabledImpl(XMLBase owner, boolean defaultEnabled)
	{
		super(owner, defaultEnabled);
		m_default = defaultEnabled;
	}

	/**
	 * @param owner The object.
	 * @param source The state to copy.
	 */
	public XmlHasIsEnabledImpl(XMLBase owner, HasIsEnabledImpl<?> source)
	{
		super(owner, source);
		m_default = source instanceof XmlHasIsEnabledImpl ? ((XmlHasIsEnabledImpl) source).m_default : true;
	}

	/**
	 * @param owner The object.
	 * @param defaultEnabled The default when the attribute is absent.
	 * @param element The element to read the attribute from.
	 */
	public XmlHasIsEnabledImpl(XMLBase owner, boolean defaultEnabled, Element element)
	{
		super(owner, XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, defaultEnabled));
		m_default = defaultEnabled;
	}

	/**
	 * Writes the attribute when the flag differs from the default.
	 *
	 * @param element The element.
	 */
	public void append(Element element)
	{
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabledSetting(), m_default);
	}
}
