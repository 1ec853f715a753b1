package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefUrl;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to represent the configuration for a server using the Atlas NAAF
 * protocol.
 * 
 */
public class CFGNaafServer
    extends
        ConfigIdBase
    implements
        HasIsEnabled
{
  private static final String TAG_NAME = "NaafServer";
  private static final String ATTR_URL = "url";
  private static final String ATTR_PERCENT_LOAD = "percentLoad";
  private static final String ATTR_CONNECT_TIMEOUT = "connectTimeout";
  private static final String ATTR_READ_TIMEOUT = "readTimeout";
  private static final String ATTR_IGNORE_CERT_SUBJECT = "ignoreCertificateSubject";

  private static final int DEFAULT_CONNECT_TIMEOUT = 500;
  private static final int DEFAULT_READ_TIMEOUT = 2000;
  private static final int DEFAULT_PERCENT_LOAD = 0;

  public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME,
      CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

  private static final XMLBaseFactory<CFGNaafServer> FACTORY = new XMLBaseFactoryImpl<CFGNaafServer>(
      CFGOConstants.CFGO_NS, TAG_NAME)
  {
    @Override
    public CFGNaafServer newInstance(Element element)
    {
      return new CFGNaafServer(element);
    }
  };

  /**
   * Gets the factory for creating instances of this class from XML elements.
   * 
   * @return the factory for creating instances of this class from XML elements
   */
  public static XMLBaseFactory<CFGNaafServer> getFactory()
  {
    return FACTORY;
  }

  private final XmlHasIsEnabledImpl m_isEnabledImpl;
  private final String m_url;
  private int m_percentLoad;
  private int m_connectTimeout;
  private int m_readTimeout;
  private boolean m_ignoreCertSubject = false;

  /**
   * Creates a new enabled instance with the provided configuration ID,
   * description and REST base URL, using the default timeouts.
   * 
   * @param configId
   *          the configuration ID
   * @param description
   *          the description
   * @param url
   *          the base URL for REST access
   */
  public CFGNaafServer(String configId, String description, String url)
  {
    super(configId, description, TAG_NAME, CFGOConstants.CFGO_NS);

    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
    m_url = url;

    // Passing 0 selects the defaults through the setters instead of duplicating the constants
    // here.
    setConnectTimeout(0);
    setReadTimeout(0);
  }

  public CFGNaafServer(CFGNaafServer that)
  {
    super(that);

    // The enabled state is copied from the source's helper but bound to this new instance.
    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, that.getIsEnabledImpl());
    m_url = that.getUrl();
    setPercentLoad(that.getPercentLoad());
    setConnectTimeout(that.getConnectTimeout());
    setReadTimeout(that.getReadTimeout());
    setIgnoreCertSubject(that.isIgnoreCertSubject());
  }

  private CFGNaafServer(Element element)
  {
    super(element);

    m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
    // The URL is not checked while parsing; a missing or malformed value is reported only by
    // validate.
    m_url = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_URL);
    setPercentLoad(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_PERCENT_LOAD, DEFAULT_PERCENT_LOAD));
    setConnectTimeout(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CONNECT_TIMEOUT,
        DEFAULT_CONNECT_TIMEOUT));
    setReadTimeout(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_READ_TIMEOUT, DEFAULT_READ_TIMEOUT));
    setIgnoreCertSubject(XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_IGNORE_CERT_SUBJECT, false));
  }

  protected XmlHasIsEnabledImpl getIsEnabledImpl()
  {
    return m_isEnabledImpl;
  }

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
   * Gets the provider requested load factor. The load factor is a number
   * between 0 and 100, inclusive. A value of 0 indicates no preference (the
   * default).
   * 
   * @return the percent load to send to the associated remote Atlas instance
   */
  public int getPercentLoad()
  {
    return m_percentLoad;
  }

  /**
   * Sets the provider requested load factor. the value must be between 0 and
   * 100, inclusive. If the value set is outside of this range, then it will be
   * set to 0.
   * 
   * @param percentLoad
   *          the non-automatic percent load to send to the remote server.
   */
  public void setPercentLoad(int percentLoad)
  {
    // Values outside 1 to 100 collapse to 0, meaning no preference; for example 150 and -5 both
    // become 0, while 100 is kept.
    m_percentLoad = (percentLoad > 0 && percentLoad <= 100) ? percentLoad : 0;
  }

  /**
   * Gets the connect timeout. This value is the number of milliseconds to wait
   * for the NAAF server to respond to the connect request.
   * 
   * @return the connect timeout in milliseconds
   */
  public int getConnectTimeout()
  {
    return m_connectTimeout;
  }

  /**
   * Sets the connect timeout. If the given value is less than or equal to 0,
   * then {@linkplain #DEFAULT_CONNECT_TIMEOUT} is used.
   * 
   * @param timeout
   *          the connect timeout to set (in milliseconds)
   */
  public void setConnectTimeout(int timeout)
  {
    // Zero or negative means the default, so 0 from the convenience constructor gives 500 ms and
    // the stored timeout is always positive.
    m_connectTimeout = (timeout > 0) ? timeout : DEFAULT_CONNECT_TIMEOUT;
  }

  /**
   * Gets the read timeout. This value is the number of milliseconds to wait for
   * the NAAF server to respond to the data request.
   * 
   * @return the read timeout in milliseconds
   */
  public int getReadTimeout()
  {
    return m_readTimeout;
  }

  /**
   * Sets the read timeout. If the given value is less than or equal to 0, then
   * {@linkplain #DEFAULT_READ_TIMEOUT} is used.
   * 
   * @param timeout
   *          the read timeout to set (in milliseconds)
   */
  public void setReadTimeout(int timeout)
  {
    // Same rule as the connect timeout: 0 or less gives 2000 ms.
    m_readTimeout = (timeout > 0) ? timeout : DEFAULT_READ_TIMEOUT;
  }

  /**
   * Whether to ignore certificate subject during NAAF connection. The default
   * is {@code false}.
   * 
   * @return {@code true} if the certificate subject should be ignored for TLS
   */
  public boolean isIgnoreCertSubject()
  {
    return m_ignoreCertSubject;
  }

  /**
   * Sets whether to ignore certificate subject.
   * 
   * @param ignoreCertSubject
   *          {@code true} if the certificate subject should be ignored for TLS
   */
  public void setIgnoreCertSubject(boolean ignoreCertSubject)
  {
    m_ignoreCertSubject = ignoreCertSubject;
  }

  /**
   * The REST base URL. This is the initial part of the URL used to query the
   * NAAF remote server.
   * 
   * @return the REST base URL
   */
  public String getUrl()
  {
    return m_url;
  }

  /**
   * Validation allows 0 for the timeouts, but the setters turn 0 into the default, so a configured
   * 0 never reaches the connection. Percent load 0 to 100 matches the setter's accepted range plus
   * the no-preference value.
   */
  private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(
      new AttrDefItem[] {
          ATTR_DEF_ENABLED_DEFAULT_TRUE,
          new AttrDefUrl(ATTR_URL, Required.REQUIRED),
          new AttrDefInteger(ATTR_PERCENT_LOAD, 0, 100).defaultValue(DEFAULT_PERCENT_LOAD),
          new AttrDefInteger(ATTR_CONNECT_TIMEOUT, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_CONNECT_TIMEOUT),
          new AttrDefInteger(ATTR_READ_TIMEOUT, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_READ_TIMEOUT),
          new AttrDefBoolean(ATTR_IGNORE_CERT_SUBJECT).defaultValue(false) });

  @Override
  public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
  {
    Collection<ValidationItem> result = super.getValidationItems(into);

    if (null != result) {
      result.addAll(VALIDATION_DEFINITIONS);
    }

    return result;
  }

  @Override
  public void validate(ValidationMessages messages)
  {
    // Disabled servers are skipped entirely, so their URL and other settings are never checked.
    if (isEnabled()) {
      // The nested context is closed by try-with-resources even when validation throws.
      try (ValidationMessages nestedMessages = messages.pushNestedEntityContext(this)) {
        super.validate(nestedMessages);

        if (!StringUtil.isDefined(getUrl())) {
          // URL errors go to the nested messages, so disableIfError below sees them and a bad URL
          // disables the server.
          nestedMessages.addError("Missing REST base URL.");
        } else {
          GenericURI uri = new GenericURI(getUrl());

          // the URL needs a scheme, a host and at least one path component
          if (!StringUtil.isDefined(uri.getScheme()) || !StringUtil.isDefined(uri.getHost())
              || uri.getPathComponents().isEmpty()) {
            nestedMessages.addError("Invalid REST base URL.");
          }
        }

        // Runs after all checks so that any error recorded in the nested context turns this server
        // off.
        ConfigUtil.disableIfError(this, nestedMessages);
      }
    }
  }

  @Override
  public Element createElement(Document doc)
  {
    Element e = super.createElement(doc);

    getIsEnabledImpl().append(e);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_URL, getUrl());
    // Values equal to their defaults are passed as the default argument, so a server left at
    // defaults writes only the enabled state and URL.
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_PERCENT_LOAD, getPercentLoad(), 0);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_CONNECT_TIMEOUT, getConnectTimeout(), DEFAULT_CONNECT_TIMEOUT);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_READ_TIMEOUT, getReadTimeout(), DEFAULT_READ_TIMEOUT);
    XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_IGNORE_CERT_SUBJECT, isIgnoreCertSubject(), false);

    return e;
  }

  @Override
  public StringBuilder buildString(StringBuilder buildInto, int indent)
  {
    StringBuilder sb = super.buildString(buildInto, indent);

    StringUtil.toString(sb, getIsEnabledImpl(), indent + 1);
    StringUtil.toString(sb, "URL", getUrl(), indent + 1);
    StringUtil.toString(sb, "Percent load", getPercentLoad(), indent + 1);
    StringUtil.toString(sb, "Connect timeout (millis)", getConnectTimeout(), indent + 1);
    StringUtil.toString(sb, "Read timeout (millis)", getReadTimeout(), indent + 1);
    StringUtil.toString(sb, "Ignore certificate subject", isIgnoreCertSubject(), indent + 1);

    return sb;
  }
}
