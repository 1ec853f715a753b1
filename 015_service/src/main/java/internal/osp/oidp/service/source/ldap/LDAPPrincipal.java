package internal.osp.oidp.service.source.ldap;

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
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.Collection;
import java.util.Properties;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.w3c.dom.Element;

/**
 * Concrete subclass of NIDPPrincipal for use by LDAP authentication sources.
 *
 * LDAP-specific information includes the DN of an entry.
 */
public class LDAPPrincipal extends NIDPPrincipal
{
  /**
   * Element name used when this principal is written to XML. The short attribute names below must
   * stay stable, because the XML constructors read back exactly these names.
   */
  private static final QName QNAME = new QName("lppr", Namespace.NULL);

  private static final String DN_ATTRIBUTE = "dn";
  private static final String ASSOCIATED_DN_TYPE_ATTRIBUTE = "adnt";
  private static final String ASSOCIATED_DN_ATTRIBUTE = "adn";
  private static final String ASSOCIATED_DN_AUTHSOURCE_ATTRIBUTE = "adnas";
  
  private String m_DN;
  
  private String m_strAssociatedDNType;
  private String m_strAssociatedDN;
  private String m_strAssociatedDNAuthSourceId;

  /**
   * Initialize the principal.
   *
   * @param service
   *        The authentication service instance that is creating this principal.
   *
   * @param username
   *        The user name (including any suffixes) to use when attempting to bind to the directory.
   */
  public LDAPPrincipal(NIDPAuthenticationService service, String username)
  {
    // No authentication source and no DN are given here, so getAuthority() may be null and the DN
    // attributes are then left out of the XML output.
    this(service, (IAuthenticationSource)null, username, null);
  }

  /**
   * Initialize the principal.
   *
   * @param service
   *        The authentication service instance that is creating this principal.
   *
   * @param authSource
   *        The authentication source that is authenticating this principal.
   *
   * @param username
   *        The user name (including any suffixes) to use when attempting to bind to the directory.
   *
   * @param dn
   *        The directory ID (distinguished name) of the entry.
   */
  public LDAPPrincipal(
    NIDPAuthenticationService service,
    IAuthenticationSource authSource,
    String username,
    String dn)
  {
    // A null source becomes a null authority id. This is the same state the XML writers treat as
    // anonymous or unknown.
    super(service, authSource != null ? authSource.getId() : null, username);

    m_DN = dn;
  }

  /**
   * Initialize the principal from its XMLized form.
   *
   * @param service
   *        The authentication service instance that is creating this principal.
   *
   * @param eleXml
   *        The XML element representing the object.
   */
  public LDAPPrincipal(
    NIDPAuthenticationService service,
    Element eleXml)
  {
    super(service, eleXml);

    // Any of these attributes may be absent, because toXMLInternal writes none of them when there
    // was no authority.
    m_DN = XMLUtil.getAttributeNS(eleXml, Namespace.NULL, DN_ATTRIBUTE);
    
    m_strAssociatedDNType = XMLUtil.getAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_TYPE_ATTRIBUTE);
    m_strAssociatedDN = XMLUtil.getAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_ATTRIBUTE);
    m_strAssociatedDNAuthSourceId = XMLUtil.getAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_AUTHSOURCE_ATTRIBUTE);
  }

  /**
   * Initialize the instance from an XML-ized form.
   *
   * Support for partial XML is provided to support retrieving the principal from the OSP repository,
   *  where the principal will have relevant general data plus any authority information,
   *  but not data from the member variables.
   *
   * @param service
   *        The NAG service instance that is creating this token.
   *
   * @param eleXML
   *        The XML-ized form of the object.
   *
   * @param partial
   *        Whether the provided form is ONLY a partial XML form.
   */
  public LDAPPrincipal(
    NIDPAuthenticationService service,
    Element eleXML,
    boolean partial)
  {
    super(service, eleXML, partial);

    // This reads the concise form, so it must stay paired with toXmlConciseInternal, just as the
    // constructor above is paired with toXMLInternal.
    m_DN = XmlConciseUtil.getAttributeNS(eleXML, Namespace.NULL, DN_ATTRIBUTE);
    
    m_strAssociatedDNType = XmlConciseUtil.getAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_TYPE_ATTRIBUTE);
    m_strAssociatedDN = XmlConciseUtil.getAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_ATTRIBUTE);
    m_strAssociatedDNAuthSourceId = XmlConciseUtil.getAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_AUTHSOURCE_ATTRIBUTE);
  }

  @Override
  public String getUniqueIdentifier()
  {
    // The DN is used as the unique, user and log identifier, so all three are null until a DN is
    // known.
    return getDN();
  }

  /**
   * Return the Directory ID (distinguished name) for the entry.
   *
   * @return The Directory ID (distinguished name) for the entry.
   */
  public String getDN()
  {
    return m_DN;
  }

  @Override
  public String getUserIdentifier()
  {
    return m_DN;
  }

  @Override
  public String getLogIdentifier()
  {
    return m_DN;
  }

  /**
   * Sets the type of object represented by the associated DN 
   * 
   * @param type
   */
  public void setAssociatedDNType(String type) 
  {
	  m_strAssociatedDNType = type;
  }
  
  /**
   * Returns the type of object represented by the associated DN 
   * 
   * @return
   */
  public String getAssociatedDNType() 
  {
	  return m_strAssociatedDNType;
  }
  
  /**
   * Sets the distInguished name of an object (not the principal DN) that has 
   * an association to the principal object as a Serialized string
   * 
   * @param dn
   */
  public void setAssociatedDN(String dn) 
  {
	  m_strAssociatedDN = dn;
  }
  
  /**
   * Returns the distinguished name of an object (not the principal DN) that has
   * an association to the principal object as a Serialized string
   * 
   * @return
   */
  public String getAssociatedDN()  
  {
	  return m_strAssociatedDN;
  }
  
  /**
   * Set the authentication source of the associated DN
   * @param sourceId
   */
  public void setAssociatedDNAuthSourceId(String sourceId) 
  {
	  m_strAssociatedDNAuthSourceId = sourceId;
  }
  
  /**
   * Return the authentication source of the associated DN
   * @return
   */
  public String getAssociatedDNAuthSourceId()  
  {
	  return m_strAssociatedDNAuthSourceId;
  }
  /**
   * Become the provided principal. This method is used if the user has been forced to supply a different 
   * username during authentication (e.g. password expired, password in grace). It is expected that only
   * certain persistable aspects of the principal are consistent (e.g. GUID, DN).
   * In this case, we need to know the username supplied by user and the GUID/DN of the account that they
   * are actually authenticating against. In such cases, we will "become" (copy) the persistent properties 
   * of the principal that they actually authenticated against.
   * 
   * @param principalToBecome principal that we will copy the properties from
   * @return true if the properties were copied; false if the provided principal is not an
   *   LDAP principal or the superclass refused to become it.
   */
  public boolean become(NIDPPrincipal principalToBecome) 
  {
	  // Only another LDAP principal carries a DN to copy. Any other type is refused before the
	  // superclass changes any state.
	  if (!(principalToBecome instanceof LDAPPrincipal)) {
		  return false;
	  }
	  
	  // The superclass goes first. If it refuses, the DN and associated fields stay untouched, so
	  // the object is never left half-changed.
	  if (!super.become(principalToBecome)) {
		  return false;
	  }

	  
	  // Every field is copied, including nulls, so an associated DN present here is cleared if the
	  // other principal has none.
	  m_DN = ((LDAPPrincipal)principalToBecome).getDN();
	  
	  m_strAssociatedDNType = ((LDAPPrincipal)principalToBecome).getAssociatedDNType();
	  m_strAssociatedDN = ((LDAPPrincipal)principalToBecome).getAssociatedDN();
	  m_strAssociatedDNAuthSourceId = ((LDAPPrincipal)principalToBecome).getAssociatedDNAuthSourceId();
	  
	  return true;
  }
  
  /**
   * Updates the DN of the principal 
   * 
   * @param principal principal to update from
   * @return true if data was updated 
   */
 
  public boolean update(NIDPPrincipal principal)
  {
	  boolean bChanged = false;
	  
	  // A null or non-LDAP principal is ignored and reported as unchanged.
	  if ((principal == null) ||
		  (!(principal instanceof LDAPPrincipal))) 
	  {
		  return false;
	  }
	  	  
	  // A null incoming DN only replaces a null current DN. For example, current "cn=a" with
	  // incoming null stays "cn=a", while current null with incoming "cn=b" becomes "cn=b".
	  String dn = ((LDAPPrincipal)principal).getDN();
	  
	  // we never blow away a DN
	  if ((m_DN == null) ||
		  ((dn != null) &&
		  (!m_DN.equals(dn)))) 
	  {
		  m_DN = dn;
		  bChanged = true;
		  
	  }
	  	  
	  return bChanged; 
  }  
  
  /**
   * Override the method to use the value of a naming attribute RDN if the preferred
   * username is the form of a distinguished name.
   */
  public boolean setPreferredUserName(String value)
  {
	  // Only an LDAP authentication source supplies the naming attributes used to pick an RDN.
	  IAuthenticationSource source = getAuthority();
	  
	  if (!(source instanceof LDAPAuthenticationSource)) {
		  return false;
	  }
	  
	  Collection<? extends String> namingAttrs = ((LDAPAuthenticationSource)source).getSearchUsernameAttrs();
	
	  // If we don't match any naming attributes, we can't do the processing
	  if (!StringUtil.isDefined(value) || 
			  CollectionUtil.isEmpty(namingAttrs) ||
			  (getUserNames().size() <= 1)) // No valid user names
	  {
		  return false;
	  }
	  
	  if (getService().getLogging().isLoggableTrace())
	  {
		  StringBuilder builder = new StringBuilder();

          StringUtil.toString(builder, "DN", value, 0);
          StringUtil.toString(builder, "Naming attributes", StringUtil.toSingleString(namingAttrs, ", "), 0);
          StringUtil.toString(builder, "User name count", Integer.valueOf(getUserNames().size()), 0);

          getService().getLogging().logTrace(builder.toString());
	  }
      
	  boolean isPrincipalNameSet = false; 
	  try
	  {
        // A value that does not parse as a DN throws, and the catch below turns that into false.
        LdapName cn = new LdapName(value);
        int rdns = cn.size();
        if (0 < rdns)
            for (int rdnNum = rdns - 1; rdnNum >= 0 ; rdnNum--) 
            {
          	Rdn rdn = cn.getRdn(rdnNum);
          	String rdnType = rdn.getType();
          	// RDN types are matched case-insensitively against the naming attributes.
          	if (!StringUtil.isDefined(rdnType) || !StringUtil.isStringIn(rdnType, namingAttrs, true)) continue;
          	
          	// skip values that are not strings
          	Object rdnObject = rdn.getValue();
          	if (!(rdnObject instanceof String)) continue;
          	
          	String rdnValue = (String) rdnObject;
          	
          	//check if the preferred user name check fails
          	//if not continue with the loop
          	if (!StringUtil.isDefined(rdnValue) || !super.setPreferredUserName(rdnValue))
          		continue;
          	
          	//success case
          	isPrincipalNameSet = true;
          	break;
        }
	  }
	  catch (Exception ex)
	  {
          // value is not a usable DN; the preferred user name is not set
	  }
	  
	  return isPrincipalNameSet;
  }
  
  @Override
  protected QName getDefaultElementName()
  {
    return QNAME;
  }

  @Override
  protected Element toXMLInternal(
    Element eleParent,
    boolean checkAccess,
    Properties prop,
    boolean cachableOnly)
  {
    Element eleXml = super.toXMLInternal(eleParent, checkAccess, prop, cachableOnly);

    // An authority is required before any DN fields are written, so an anonymous principal
    // serialises without them.
    if (getAuthority() != null)
    {
      // Don't output anonymous/unknown account data.
      XMLUtil.setAttributeNS(eleXml, Namespace.NULL, DN_ATTRIBUTE, m_DN);
      
      XMLUtil.setAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_TYPE_ATTRIBUTE, m_strAssociatedDNType);
      XMLUtil.setAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_ATTRIBUTE, m_strAssociatedDN);
      XMLUtil.setAttributeNS(eleXml, Namespace.NULL, ASSOCIATED_DN_AUTHSOURCE_ATTRIBUTE, m_strAssociatedDNAuthSourceId);
    }

    return eleXml;
  }

  @Override
  protected Element toXmlConciseInternal(
    Element eleParent,
    boolean cachableOnly)
    throws XmlTransformException, CoreException
  {
    Element eleXML = super.toXmlConciseInternal(eleParent, cachableOnly);

    if (getAuthority() != null)
    {
      // Don't output anonymous/unknown account data.
      XmlConciseUtil.setAttributeNS(eleXML, Namespace.NULL, DN_ATTRIBUTE, m_DN);
      
      XmlConciseUtil.setAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_TYPE_ATTRIBUTE, m_strAssociatedDNType);
      XmlConciseUtil.setAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_ATTRIBUTE, m_strAssociatedDN);
      XmlConciseUtil.setAttributeNS(eleXML, Namespace.NULL, ASSOCIATED_DN_AUTHSOURCE_ATTRIBUTE, m_strAssociatedDNAuthSourceId);
    }

    return eleXML;
  }

  /**
   * Return a string to be used when the object is converted to a user-readable string.
   *
   * Derived classes are free to-override this implementation.
   *
   * @param sbLog
   *        The string builder used to hold the generated string.
   *
   * @param iIndentLevel
   *        The indentation level for this entry.
   *
   * @return The string for the component, returned as the same object as sbLog is returned in.
   */
  @Override
  public StringBuilder buildString(final StringBuilder sbLog, final int iIndentLevel)
  {
    StringBuilder    sbRC;

    sbRC = super.buildString(sbLog, iIndentLevel);
    StringUtil.toString(sbRC, "DN", getDN(), iIndentLevel + 1);
    
    StringUtil.toString(sbRC, "Associated DN Type", getAssociatedDNType(), iIndentLevel + 1);
    StringUtil.toString(sbRC, "Associated DN", getAssociatedDN(), iIndentLevel + 1);
    StringUtil.toString(sbRC, "Associated DN Auth Source Id", getAssociatedDNAuthSourceId(), iIndentLevel + 1);
    
    return sbRC;
  }
}
