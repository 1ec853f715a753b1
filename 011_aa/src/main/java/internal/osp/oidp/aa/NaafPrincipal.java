/*
 * Represents a Naaf user as a principal that can be built from a DataObject or from either of two
 * XML forms, and written back to both forms. The DataObject constructor takes the user id and
 * event name from a NaafObjectIdentifier and takes the repository, login and user names from
 * list-valued attributes. The XML constructors read the same attribute keys that toXMLInternal and
 * toXmlConciseInternal write, so a principal survives a round trip through either form.
 * getObjectIdentifier rebuilds an identifier from the names the principal holds, and
 * getDataSourceContext passes the event name on to NaafSource lookups.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.HasDataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class NaafPrincipal extends NIDPPrincipal implements HasDataSourceContext
{
  /**
   * Element name returned only by the deprecated getDefaultElementName.
   */
  private static final QName QNAME = new QName("nfpr", Namespace.NULL);
  /**
   * Each key is shared by a writer and the matching constructor, so the two stay in step. A
   * principal serialised under an earlier key value would no longer be read back.
   */
  private static final String ATTR_REPOSITORY_NAME = "nfrp";
  private static final String ATTR_LOGIN_NAME = "nfln";
  private static final String ATTR_EVENT_NAME = "nfen";
  private static final String ATTR_SSL_CERT_NAME  = "nfss";
  private static final String ATTR_SSL_CERT_SERIALNO  = "nfsn";
  private static final String ATTR_IS_FAKE_PRINCIPAL = "nffp";

  /**
   * The repository and login names are set once in each constructor and never change. The event
   * name and certificate fields can still be changed through setters.
   */
  private final String m_repositoryName;
  private final String m_loginName;
  private String m_eventName;
  private String m_sslCertificate;
  private String m_sslCertificateSerialNo;

  /**
   * Used as the first identifier argument when createFakePrincipal builds its placeholder data
   * object.
   */
  private static final String FAKE_PRINCIPAL_IDENTIFIER = "fake_naaf_identifier";
  public static final String FAKE_PRINCIPAL_REPO = "fake_naaf_repo";
  public static final String FAKE_PRINCIPAL_USERNAME = "fake_naaf_username";
  /**
   * True only when set by createFakePrincipal through the private constructor, or when read from
   * XML. A missing XML attribute reads as false.
   */
  private final boolean m_isFakePrincipal;

  public NaafPrincipal(NIDPAuthenticationService oidpService, String authSourceId, DataObject userData)
  {
    this(oidpService, authSourceId, userData, false);
  }

  private NaafPrincipal(NIDPAuthenticationService oidpService, String authSourceId, DataObject userData, boolean isFakePrincipal)
  {
    // The authSourceId argument is passed through unchanged, and the user id comes from the identifier. A
    // missing or wrong identifier type fails here, before any field is set.
    super(oidpService, authSourceId, getUserData(userData.getIdentifier(), oi -> oi.getUserId()));
    // Each attribute holds a list, and only its first element is kept. This path sets no
    // certificate fields, so they stay null until the setters are called.
    m_repositoryName = CollectionUtil.getFirst(userData.getAttributes().get("naafUserRepository"));
    m_loginName = CollectionUtil.getFirst(userData.getAttributes().get("naafLoginName"));
    setUserName(CollectionUtil.getFirst(userData.getAttributes().get("naafUsername")));
    m_isFakePrincipal = isFakePrincipal;
    // The identifier's event name goes through setEventName, so it is normalised the same way as
    // names read from XML.
    setEventName(getUserData(userData.getIdentifier(), oi -> oi.getEventName()));
  }

  /**
   * Casts the identifier and applies the getter. A null identifier passes the cast but fails
   * inside the getter, and an identifier of another type fails the cast; both are reported as the
   * same IllegalArgumentException. A NullPointerException raised by the getter itself is reported
   * the same way.
   */
  private static String getUserData(ObjectIdentifier objectId, GetUserData getter)
  {
    try
    {
      NaafObjectIdentifier naafId = (NaafObjectIdentifier) objectId;
      return getter.getData(naafId);
    }
    catch (NullPointerException | ClassCastException ex)
    {
      throw new IllegalArgumentException(
        "DataObject used to create NaafPrincipal must have an object identifier of type " +
          NaafObjectIdentifier.class.getName());
    }
  }

  /**
   * Reads the full XML form that toXMLInternal writes. The concise form must go through the
   * three-argument constructor instead.
   */
  public NaafPrincipal(NIDPAuthenticationService oidpService, Element elemPrincipal)
  {
    super(oidpService, elemPrincipal);
    m_repositoryName = XMLUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_REPOSITORY_NAME);
    m_loginName = XMLUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_LOGIN_NAME);
    setEventName(XMLUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_EVENT_NAME));
    m_sslCertificate = XMLUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_SSL_CERT_NAME);
    m_sslCertificateSerialNo = XMLUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_SSL_CERT_SERIALNO);
    m_isFakePrincipal = XMLUtil.getBooleanAttributeNS(elemPrincipal, Namespace.NULL, ATTR_IS_FAKE_PRINCIPAL, false);
  }

  /**
   * Counterpart for the concise form written by toXmlConciseInternal. It reads the same keys
   * through XmlConciseUtil.
   */
  public NaafPrincipal(NIDPAuthenticationService oidpService, Element elemPrincipal, boolean concise)
  {
    super(oidpService, elemPrincipal, concise);
    m_repositoryName = XmlConciseUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_REPOSITORY_NAME);
    m_loginName = XmlConciseUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_LOGIN_NAME);
    setEventName(XmlConciseUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_EVENT_NAME));
    m_sslCertificate = XmlConciseUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_SSL_CERT_NAME);
    m_sslCertificateSerialNo = XmlConciseUtil.getAttributeNS(elemPrincipal, Namespace.NULL, ATTR_SSL_CERT_SERIALNO);
    m_isFakePrincipal = XmlConciseUtil.getBooleanAttributeNS(elemPrincipal, Namespace.NULL, ATTR_IS_FAKE_PRINCIPAL, false);
  }

  @Deprecated
  protected QName getDefaultElementName()
  {
    return NaafPrincipal.QNAME;
  }

  /**
   * Adds the Naaf fields after the base class has filled the element. The fake flag is written
   * even when false, so reading it back never relies on its default.
   */
  @Override
  protected Element toXMLInternal(Element element, boolean assignIds, Properties props, boolean includeTrainlionProps)
  {
    Element elem = super.toXMLInternal(element, assignIds, props, includeTrainlionProps);
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_REPOSITORY_NAME, getRepositoryName());
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_LOGIN_NAME, getLoginName());
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_EVENT_NAME, getEventName());
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_SSL_CERT_NAME, getUserSSLCertificate());
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_SSL_CERT_SERIALNO, getUserSSLCertificateSerialNo());
    XMLUtil.setAttributeNS(elem, Namespace.NULL, ATTR_IS_FAKE_PRINCIPAL, isFakePrincipal());
    return elem;
  }

  @Override
  protected Element toXmlConciseInternal(Element element, boolean includeTrainlionProps) throws XmlTransformException, CoreException
  {
    Element elem = super.toXmlConciseInternal(element, includeTrainlionProps);
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_REPOSITORY_NAME, getRepositoryName());
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_LOGIN_NAME, getLoginName());
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_EVENT_NAME, getEventName());
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_SSL_CERT_NAME, getUserSSLCertificate());
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_SSL_CERT_SERIALNO, getUserSSLCertificateSerialNo());
    XmlConciseUtil.setAttributeNS(elem, Namespace.NULL, ATTR_IS_FAKE_PRINCIPAL, isFakePrincipal());
    return elem;
  }

  /**
   * Always returns false without reading newSettings, so an update never changes this principal.
   */
  public boolean update(NIDPPrincipal newSettings)
  {
    return false;
  }

  /**
   * The guid from the base class, which getObjectIdentifier also passes as the identifier's second
   * argument.
   */
  public String getUniqueIdentifier()
  {
    return getGuid();
  }

  /**
   * Builds a new identifier on each call from the current user name, repository name, guid and
   * event name. A later setUserName or setEventName therefore shows up in the next result.
   */
  public ObjectIdentifier getObjectIdentifier()
  {
    return new NaafObjectIdentifier(
      NaafSource.constructNaafName(getUserName(), getRepositoryName()),
      getUniqueIdentifier(), getEventName());
  }

  public String getLoginName()
  {
    return m_loginName;
  }

  public String getRepositoryName()
  {
    return m_repositoryName;
  }

  public String getEventName()
  {
    return m_eventName;
  }

  public String getUserSSLCertificate()
  {
    return m_sslCertificate;
  }

  /**
   * These setters are the only way the DataObject path gets certificate values, since its
   * constructor leaves them null.
   */
  public void setUserSSLCertificate(String certificate)
  {
    m_sslCertificate = certificate;
  }

  public String getUserSSLCertificateSerialNo()
  {
    return m_sslCertificateSerialNo;
  }

  public void setUserSSLCertificateSerialNo(String certSerialNo)
  {
    m_sslCertificateSerialNo = certSerialNo;
  }

  /**
   * Every path that sets the event name goes through StringUtil.notEmpty, including both XML
   * constructors.
   */
  public void setEventName(String eventName)
  {
    m_eventName = StringUtil.notEmpty(eventName);
  }

  /**
   * Only a NaafSource receives a context, built from the session and this principal's event name.
   * Any other data source gets null.
   */
  public DataSourceContext getDataSourceContext(NIDPSession session, NIDPPrincipal principal, IDataSource dataSource)
  {
    if (dataSource instanceof NaafSource)
    {
      return new NaafDataSourceContext(session, getEventName());
    }
    return null;
  }

  /**
   * The placeholder data carries repository and login attributes but no naafUsername attribute, so
   * the user name is set explicitly after construction. The login name and the user name both end
   * up as FAKE_PRINCIPAL_USERNAME, and the repository becomes FAKE_PRINCIPAL_REPO.
   */
  public static NaafPrincipal createFakePrincipal(NIDPAuthenticationService oidpService, String authSourceId)
  {
    // This object is created so we can pass it into the regular constructor,
    // which also marks the principal as fake
    DataObjectImpl fakePrincipalData = new DataObjectImpl(
        new NaafObjectIdentifier(FAKE_PRINCIPAL_IDENTIFIER, null, null), true);

    List<String> naafUserRepositoryList = new ArrayList<>();
    naafUserRepositoryList.add(FAKE_PRINCIPAL_REPO);
    fakePrincipalData.setAttribute("naafUserRepository", naafUserRepositoryList);

    List<String> naafLoginNameList = new ArrayList<>();
    naafLoginNameList.add(FAKE_PRINCIPAL_USERNAME);
    fakePrincipalData.setAttribute("naafLoginName", naafLoginNameList);

    // Passing true here is the only way outside XML to mark a principal as fake.
    NaafPrincipal fakePrincipal = new NaafPrincipal(oidpService, authSourceId, fakePrincipalData, true);
    fakePrincipal.setUserName(FAKE_PRINCIPAL_USERNAME);

    return fakePrincipal;
  }

  public boolean isFakePrincipal()
  {
    return m_isFakePrincipal;
  }

  /**
   * Prints the Naaf fields one indent level below the base class output. The fake flag is not
   * printed.
   */
  @Override
  public StringBuilder buildString(StringBuilder buffer, int indentLevel)
  {
    buffer = super.buildString(buffer, indentLevel);

    StringUtil.toString(buffer, "Login name", getLoginName(), indentLevel + 1);
    StringUtil.toString(buffer, "Repository", getRepositoryName(), indentLevel + 1);
    StringUtil.toString(buffer, "Event name", getEventName(), indentLevel + 1);
    StringUtil.toString(buffer, "User Certificate ", getUserSSLCertificate() , indentLevel + 1);
    StringUtil.toString(buffer, "User Certificate Serial No", getUserSSLCertificateSerialNo() , indentLevel + 1);

    return buffer;
  }

  /**
   * Lets getUserData apply one cast and one error path to whichever identifier field the caller
   * needs.
   */
  private interface GetUserData
  {
    String getData(NaafObjectIdentifier oi);
  }
}
