package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An HTTP interface of a tenant: the address, port and TLS setting it is reached at and, when it
 * is reached through a reverse proxy, the scheme, domain, port and path the clients use.
 */
public class CFGOHTTPInterface
	extends CFGOTCPInterfaceBase
	implements HasCookieSameSite
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	private static final String TAG_NAME = "HTTPInterface";
	/**
	 * These attributes are read and written without a namespace.
	 */
	private static final String ATTR_PROXY_SCHEME = "proxyScheme";
	private static final String ATTR_PROXY_DOMAIN = "proxyDomain";
	private static final String ATTR_PROXY_PORT = "proxyPort";
	private static final String ATTR_PROXY_PATH_MASK = "proxyPathMask";

	/**
	 * Parent schemas use this to allow any number of HTTPInterface children, including none.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
			new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	private static final XMLBaseFactory<CFGOHTTPInterface> FACTORY = new XMLBaseFactoryImpl<CFGOHTTPInterface>(CFGOConstants.CFGO_NS, TAG_NAME)
		{
		@Override
		public CFGOHTTPInterface newInstance(Element xmlElement)
			{
			return new CFGOHTTPInterface(xmlElement);
			}
		};

	/**
	 * Gets the factory for HTTP interfaces.
	 */
	public static XMLBaseFactory<CFGOHTTPInterface> getFactory()
		{
		return FACTORY;
		}

	/**
	 * Creates the interfaces of a listening address of a servlet container. A wildcard address
	 * gives one interface for each address of the local network interfaces.
	 *
	 * @param address The address listened on; null or a wildcard address for all local
	 *     addresses.
	 * @param port The port listened on.
	 * @param secure Whether connections are secured by TLS.
	 * @param idTemplate The {@link MessageFormat} template of the identifier, with the scheme as
	 *     {0}, the address as {1} and the port as {2}.
	 * @param displayNameTemplate The template of the display name, with the same arguments.
	 * @return The interfaces; empty when no local address can be found.
	 */
	public static Collection<CFGOHTTPInterface> fromInetAddress(InetAddress address, int port, boolean secure, String idTemplate, String displayNameTemplate)
		{
		// Filled with one address, or with every address of the local network interfaces that are
		// up.
		Collection<InetAddress> addresses = new ArrayList<>();
		if ((address != null) && !address.isAnyLocalAddress())
			{
			addresses.add(address);
			}
		else
			{
			try
				{
				// The list may be null when no interfaces are found; the loop then adds nothing
				// and the result is empty.
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while ((networkInterfaces != null) && networkInterfaces.hasMoreElements())
					{
					NetworkInterface networkInterface = networkInterfaces.nextElement();
					// Interfaces that are down are skipped. If isUp throws, the catch below ends
					// the listing, and the addresses gathered so far are still used.
					if (networkInterface.isUp())
						{
						// Every address of an up interface is taken, loopback and IPv6 included.
						addresses.addAll(Collections.list(networkInterface.getInetAddresses()));
						}
					}
				}
			catch (SocketException e)
				{
				// No local addresses can be listed; no interfaces are created.
				}
			}

		String scheme = secure ? "https" : "http";
		Collection<CFGOHTTPInterface> result = new ArrayList<>(addresses.size());
		for (InetAddress next : addresses)
			{
			String host = next.getHostAddress();
			// The zone of a link-local IPv6 address is not part of a URL host.
			int zone = host.indexOf('%');
			if (zone >= 0)
				{
				// For example, fe80:0:0:0:0:0:0:1%2 becomes fe80:0:0:0:0:0:0:1.
				host = host.substring(0, zone);
				}
			// The port is passed as a string, because MessageFormat would format an Integer with
			// grouping, so that 8443 could come out as 8,443.
			Object[] arguments = { scheme, host, Integer.toString(port) };
			result.add(new CFGOHTTPInterface(
				MessageFormat.format(idTemplate, arguments),
				MessageFormat.format(displayNameTemplate, arguments),
				host, port, secure));
			}
		return result;
		}

	/*************************************************************************/
	// Members
	/*************************************************************************/

	private String m_proxyScheme;
	private String m_proxyDomain;
	/**
	 * 0 means the default port of the proxy scheme; setProxyPort never stores a negative value.
	 */
	private int m_proxyPort;
	private int m_proxyPathMask;
	private CookieSameSite m_cookieSameSite = CookieSameSite.DEFAULT;

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct an interface that is reached directly.
	 *
	 * @param id The identifier.
	 * @param name The display name.
	 * @param address The domain name or IP address.
	 * @param port The port.
	 * @param secure Whether connections are secured by TLS.
	 */
	public CFGOHTTPInterface(String id, String name, String address, int port, boolean secure)
		{
		// The proxy fields start unset, so the interface is reached directly.
		super(id, name, address, port, secure, TAG_NAME);
		}

	/**
	 * Construct from an XML element
	 */
	protected CFGOHTTPInterface(Element xmlElement)
		{
		super(xmlElement);
		setProxyScheme(XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_PROXY_SCHEME));
		setProxyDomain(XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_PROXY_DOMAIN));
		// A missing proxyPort or proxyPathMask attribute reads as 0, which is also what
		// createElement leaves out.
		setProxyPort(XMLUtil.getIntegerAttributeNS(xmlElement, Namespace.NULL, ATTR_PROXY_PORT, 0));
		setProxyPathMask(XMLUtil.getIntegerAttributeNS(xmlElement, Namespace.NULL, ATTR_PROXY_PATH_MASK, 0));
		setCookieSameSite(XMLUtil.getEnumAttributeNS(xmlElement, Namespace.NULL, ATTR_COOKIE_SAME_SITE, CookieSameSite.DEFAULT));
		}

	/**
	 * Copy constructor
	 */
	public CFGOHTTPInterface(CFGOHTTPInterface httpInterface)
		{
		super(httpInterface);
		// The raw fields are copied, not the getters, because the getters put in the interface's
		// own values when there is no reverse proxy.
		setProxyScheme(httpInterface.m_proxyScheme);
		setProxyDomain(httpInterface.m_proxyDomain);
		setProxyPort(httpInterface.m_proxyPort);
		setProxyPathMask(httpInterface.m_proxyPathMask);
		setCookieSameSite(httpInterface.getCookieSameSite());
		}

	/*************************************************************************/
	// Accessors
	/*************************************************************************/

	/**
	 * Gets the scheme the interface is reached at directly.
	 *
	 * @return "https" for TLS, otherwise "http".
	 */
	public String getScheme()
		{
		return isTLS() ? "https" : "http";
		}

	/**
	 * Gets whether clients reach the interface through a reverse proxy, which is so when a proxy
	 * domain is given.
	 *
	 * @return True for a reverse proxy.
	 */
	public boolean isReverseProxy()
		{
		return StringUtil.isDefined(m_proxyDomain);
		}

	/**
	 * Gets the scheme clients use.
	 *
	 * @return The proxy scheme, or the scheme of the interface when there is no reverse proxy or
	 *     it names no scheme.
	 */
	public String getProxyScheme()
		{
		// A proxy scheme given without a proxy domain is ignored.
		return (isReverseProxy() && StringUtil.isDefined(m_proxyScheme)) ? m_proxyScheme : getScheme();
		}

	public void setProxyScheme(String scheme)
		{
		// Trimmed and lowercased with Locale.ROOT so that validation and equals can compare
		// exactly; "  HTTPS " becomes "https". A null or undefined scheme is stored as null.
		m_proxyScheme = StringUtil.isDefined(scheme) ? scheme.trim().toLowerCase(Locale.ROOT) : null;
		}

	/**
	 * Gets whether clients connect with TLS.
	 *
	 * @return True if the scheme clients use is https.
	 */
	public boolean isProxyTLS()
		{
		return "https".equalsIgnoreCase(getProxyScheme());
		}

	/**
	 * Gets the domain clients use.
	 *
	 * @return The proxy domain, or the address of the interface when there is no reverse proxy.
	 */
	public String getProxyDomain()
		{
		return isReverseProxy() ? m_proxyDomain : getAddress();
		}

	public void setProxyDomain(String domain)
		{
		// A domain of only spaces trims to empty and is stored as none, so it does not turn on the
		// reverse proxy.
		m_proxyDomain = StringUtil.notEmpty(domain != null ? domain.trim() : null);
		}

	/**
	 * Gets the port clients use.
	 *
	 * @return The proxy port, 0 for the default port of the proxy scheme, or the port of the
	 *     interface when there is no reverse proxy.
	 */
	public int getProxyPort()
		{
		return isReverseProxy() ? m_proxyPort : getPort();
		}

	public void setProxyPort(int port)
		{
		// Negative ports become 0, the default port. Values above 65535 are not limited here; only
		// the attribute definition bounds them.
		m_proxyPort = Math.max(0, port);
		}

	/**
	 * Gets the mask of the path parts that the reverse proxy supplies, so that they are not added
	 * to URLs again.
	 *
	 * @return The mask; 0 when there is no reverse proxy.
	 */
	public int getProxyPathMask()
		{
		// The mask only applies with a reverse proxy.
		return isReverseProxy() ? m_proxyPathMask : 0;
		}

	public void setProxyPathMask(int mask)
		{
		// Stored as given; only the attribute definition bounds it to 0 and above.
		m_proxyPathMask = mask;
		}

	@Override
	public CookieSameSite getCookieSameSite()
		{
		return m_cookieSameSite;
		}

	public void setCookieSameSite(CookieSameSite cookieSameSite)
		{
		// Null becomes the default, so getCookieSameSite never returns null.
		m_cookieSameSite = (cookieSameSite != null) ? cookieSameSite : CookieSameSite.DEFAULT;
		}

	/*************************************************************************/
	// Validation
	/*************************************************************************/

	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
			new AttrDefString(ATTR_PROXY_SCHEME),
			new AttrDefString(ATTR_PROXY_DOMAIN),
			new AttrDefInteger(ATTR_PROXY_PORT, 0, 65535).defaultValue(0),
			new AttrDefInteger(ATTR_PROXY_PATH_MASK, 0, Integer.MAX_VALUE).defaultValue(0),
			ATTR_DEF_COOKIE_SAME_SITE);

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
		{
		items = super.getValidationItems(items);
		if (null != items)
			items.addAll(VALIDATION_DEFINITIONS);
		return items;
		}

	/**
	 * A disabled interface is skipped; an interface with errors is disabled, as TCP interfaces are.
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
		{
		// A disabled interface gets no checks and no messages.
		if (isEnabled())
			{
			try (ValidationMessages vmLocal = validationMessages.pushEntityContext(this))
				{
				super.validate(vmLocal);
				// The raw field is checked, so a bad scheme is reported even without a proxy
				// domain. Exact lowercase comparison is enough because setProxyScheme lowercases.
				if ((m_proxyScheme != null) && !"http".equals(m_proxyScheme) && !"https".equals(m_proxyScheme))
					{
					vmLocal.addError("Proxy scheme \"" + m_proxyScheme + "\" is neither http nor https.");
					}
				// Runs after the scheme check so that a bad scheme also disables the interface.
				ConfigUtil.disableIfError(this, vmLocal);
				}
			}
		}

	/*************************************************************************/
	// Output
	/*************************************************************************/

	@Override
	public Element createElement(Document document)
		{
		Element element = super.createElement(document);
		// The raw fields are written, not the derived values, so an interface without a proxy gets
		// no proxy attributes. A port or mask of 0 is left out as the default.
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_SCHEME, m_proxyScheme);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_DOMAIN, m_proxyDomain);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_PORT, m_proxyPort, 0);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_PATH_MASK, m_proxyPathMask, 0);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIE_SAME_SITE, getCookieSameSite(), CookieSameSite.DEFAULT);
		return element;
		}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indent)
		{
		builder = super.buildString(builder, indent);
		// Proxy settings are only listed when a reverse proxy is in use.
		if (isReverseProxy())
			{
			StringUtil.toString(builder, "Proxy scheme", getProxyScheme(), indent + 1);
			StringUtil.toString(builder, "Proxy domain", getProxyDomain(), indent + 1);
			StringUtil.toString(builder, "Proxy port", getProxyPort(), indent + 1);
			StringUtil.toString(builder, "Proxy path mask", getProxyPathMask(), indent + 1);
			}
		StringUtil.toString(builder, "Cookie SameSite", getCookieSameSite(), indent + 1);
		return builder;
		}

	@Override
	public boolean equals(Object obj)
		{
		if (this == obj)
			return true;
		if (!super.equals(obj) || !(obj instanceof CFGOHTTPInterface))
			return false;
		CFGOHTTPInterface that = (CFGOHTTPInterface)obj;
		// The scheme is compared exactly because it is stored lowercased; the domain is compared
		// ignoring case, and hashCode hashes it the same way.
		return StringUtil.areReferencesEqual(m_proxyScheme, that.m_proxyScheme)
			&& StringUtil.areReferencesEqualIgnoreCase(m_proxyDomain, that.m_proxyDomain)
			&& (m_proxyPort == that.m_proxyPort)
			&& (m_proxyPathMask == that.m_proxyPathMask)
			&& (getCookieSameSite() == that.getCookieSameSite());
		}

	@Override
	public int hashCode()
		{
		// Only the domain is added to the inherited hash, ignoring case as equals does. Objects
		// equal under equals therefore hash alike.
		return HashCodeUtil.hashIgnoreCase(super.hashCode(), m_proxyDomain);
		}
	}
