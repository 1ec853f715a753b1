package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.NetAddressUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A TCP interface: the address (a domain name or an IP address, none for all local addresses),
 * the port and whether the connections are secured by TLS.
 */
public abstract class CFGOTCPInterfaceBase
	extends ConfigIdBase
	implements HasIsEnabled
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	private static final String ATTR_ADDRESS = "address";
	private static final String ATTR_PORT = "port";
	private static final String ATTR_SECURE = "secure";

	/**
	 * The port used when none is given, for connections not secured by TLS.
	 */
	public static final int DEFAULT_PORT = 80;

	/**
	 * The port used when none is given, for connections secured by TLS.
	 */
	public static final int DEFAULT_SECURE_PORT = 443;

	/*************************************************************************/
	// Members
	/*************************************************************************/

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	private String m_address;
	/**
	 * Only ever set through setPort, so it is never 0 or negative. Values above 65535 are kept and
	 * reported only by validate.
	 */
	private int m_port;
	private boolean m_secure;

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct
	 *
	 * @param id The identifier.
	 * @param name The display name.
	 * @param address The domain name or IP address; null or empty for all local addresses.
	 * @param port The port; 0 or less for the default port.
	 * @param secure Whether connections are secured by TLS.
	 * @param tagName The local name of the element, in the CFGO namespace.
	 */
	protected CFGOTCPInterfaceBase(String id, String name, String address, int port, boolean secure, String tagName)
		{
		super(id, name, tagName, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
		// setSecure must run before setPort, because setPort picks its default from isTLS. Port 0
		// with secure true gives 443; with the calls reversed it would give 80.
		setSecure(secure);
		setAddress(address);
		setPort(port);
		}

	/**
	 * Construct from an XML element
	 */
	protected CFGOTCPInterfaceBase(Element xmlElement)
		{
		super(xmlElement);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, xmlElement);
		// The same order applies here. A missing port attribute is read as 0 and becomes 80 or
		// 443, depending on the secure attribute read just before.
		setSecure(XMLUtil.getBooleanAttributeNS(xmlElement, Namespace.NULL, ATTR_SECURE, false));
		setAddress(XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_ADDRESS));
		setPort(XMLUtil.getIntegerAttributeNS(xmlElement, Namespace.NULL, ATTR_PORT, 0));
		}

	/**
	 * Copy constructor
	 */
	protected CFGOTCPInterfaceBase(CFGOTCPInterfaceBase tcpInterface)
		{
		super(tcpInterface);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl)tcpInterface.getIsEnabledImpl());
		// TLS is copied before the port for the same reason as in the other constructors.
		setSecure(tcpInterface.isTLS());
		setAddress(tcpInterface.getAddress());
		setPort(tcpInterface.getPort());
		}

	/*************************************************************************/
	// Accessors
	/*************************************************************************/

	protected XmlHasIsEnabledImpl getIsEnabledImpl()
		{
		return m_isEnabledImpl;
		}

	/**
	 * Gets whether the interface is enabled; it is not when disabled in the XML or after an error.
	 */
	@Override
	public boolean isEnabled()
		{
		return getIsEnabledImpl().isEnabled();
		}

	public void setEnabled(boolean enabled)
		{
		getIsEnabledImpl().setEnabled(enabled);
		}

	/**
	 * Gets the address as configured: a domain name or an IP address.
	 *
	 * @return The address, or null for all local addresses.
	 */
	public String getAddress()
		{
		return m_address;
		}

	public void setAddress(String address)
		{
		m_address = StringUtil.notEmpty(address != null ? address.trim() : null);
		}

	/**
	 * Gets the domain name of the interface.
	 *
	 * @return The address when it is a domain name, otherwise null.
	 */
	public String getDomainName()
		{
		// Any non-null address that is neither IPv4 nor IPv6 counts as a domain name. A null
		// address gives null from both this getter and getIpAddress.
		return isIpAddress(getAddress()) ? null : getAddress();
		}

	/**
	 * Gets the IP address of the interface.
	 *
	 * @return The address when it is an IP address, otherwise null.
	 */
	public String getIpAddress()
		{
		return isIpAddress(getAddress()) ? getAddress() : null;
		}

	/**
	 * Gets whether the interface listens on all local addresses: no address, or the IPv4 or IPv6
	 * wildcard address.
	 *
	 * @return True for all local addresses.
	 */
	public boolean isAnyLocalInterface()
		{
		String address = getAddress();
		return (address == null) || "0.0.0.0".equals(address) || "::".equals(address) || "[::]".equals(address)
			|| "0:0:0:0:0:0:0:0".equals(address);
		}

	private static boolean isIpAddress(String address)
		{
		return (address != null) && (NetAddressUtil.isIPv4(address) || NetAddressUtil.isIPv6(address));
		}

	/**
	 * Gets the port.
	 *
	 * @return The port.
	 */
	public int getPort()
		{
		return m_port;
		}

	/**
	 * Sets the port; 0 or less gives the default port of the TLS setting.
	 *
	 * @param port The port.
	 */
	public void setPort(int port)
		{
		// setPort(0) gives 443 with TLS and 80 without, while setPort(8443) keeps 8443. Changing
		// TLS afterwards does not change a port that was already defaulted.
		m_port = (port > 0) ? port : (isTLS() ? DEFAULT_SECURE_PORT : DEFAULT_PORT);
		}

	/**
	 * Gets whether connections are secured by TLS.
	 *
	 * @return True for TLS.
	 */
	public boolean isTLS()
		{
		return m_secure;
		}

	public void setSecure(boolean secure)
		{
		m_secure = secure;
		}

	/*************************************************************************/
	// Validation
	/*************************************************************************/

	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			ATTR_DEF_ENABLED_DEFAULT_TRUE,
			new AttrDefString(ATTR_ADDRESS),
			new AttrDefInteger(ATTR_PORT, 1, 65535),
			new AttrDefBoolean(ATTR_SECURE).defaultValue(false));

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
		{
		items = super.getValidationItems(items);
		if (null != items)
			items.addAll(VALIDATION_DEFINITIONS);
		return items;
		}

	@Override
	public void validate(ValidationMessages validationMessages)
		{
		super.validate(validationMessages);
		// Because setPort turns 0 or less into a default, this in effect reports ports above
		// 65535, such as 70000, which the setter keeps.
		if ((getPort() < 1) || (getPort() > 65535))
			{
			validationMessages.addError("Port " + getPort() + " is not in the range 1 to 65535.");
			}
		}

	/*************************************************************************/
	// Output
	/*************************************************************************/

	@Override
	public Element createElement(Document document)
		{
		Element element = super.createElement(document);
		getIsEnabledImpl().append(element);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ADDRESS, getAddress());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PORT, getPort());
		// False is passed as the default value of the secure attribute.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SECURE, isTLS(), false);
		return element;
		}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indent)
		{
		builder = super.buildString(builder, indent);
		StringUtil.toString(builder, getIsEnabledImpl(), indent + 1);
		StringUtil.toString(builder, "Address", (getAddress() != null) ? getAddress() : "(all local addresses)", indent + 1);
		StringUtil.toString(builder, "Port", getPort(), indent + 1);
		StringUtil.toString(builder, "TLS", Boolean.valueOf(isTLS()), indent + 1);
		return builder;
		}

	@Override
	public boolean equals(Object obj)
		{
		if (this == obj)
			return true;
		// Fields of the base class are compared by super.equals before the TCP fields.
		if (!super.equals(obj) || !(obj instanceof CFGOTCPInterfaceBase))
			return false;
		CFGOTCPInterfaceBase that = (CFGOTCPInterfaceBase)obj;
		// Addresses are compared ignoring case, and hashCode uses hashIgnoreCase to match. "HOST"
		// and "host" are therefore equal and hash alike. The enabled flag is compared but not
		// hashed, which keeps equal objects hashing equally.
		return (isEnabled() == that.isEnabled())
			&& StringUtil.areReferencesEqualIgnoreCase(getAddress(), that.getAddress())
			&& (getPort() == that.getPort())
			&& (isTLS() == that.isTLS());
		}

	@Override
	public int hashCode()
		{
		return HashCodeUtil.hash(HashCodeUtil.hashIgnoreCase(super.hashCode(), getAddress()), getPort());
		}
	}
