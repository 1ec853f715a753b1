/*
 * Holds an identity received from an issuer (issuer, format, name identifier, name qualifier and a
 * federate flag) and moves it to and from an XML element. One constructor takes raw values and
 * keeps only a digest of the identifier. The other rebuilds the fields from the attributes that
 * createElement writes, so a digest read back is not hashed again. Subclasses turn the stored
 * values into an NIDPIdentity through an authentication service, and buildString renders the same
 * fields for display.
 */
package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.encoding.HashDigests;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class NIDPConsumedIdentity extends XMLBase
{
  /**
   * Attribute names shared by createElement and the Element constructor; renaming one stops
   * elements written before the change from being read back.
   */
  private final String ATTR_ISSUER="issuer";
  private final String ATTR_FORMAT="format";
  private final String ATTR_IDENTIFIER="id";
  private final String ATTR_QUALIFIER="qualifier";
  private final String ATTR_FEDERATE="federate";

  private final String m_Issuer;
  private final String m_Format;
  private final String m_Identifier;
  private final String m_NameQualifier;
  private final boolean m_Federate;

  /**
   * Each subclass builds the identity it maps to, using the service the caller passes in.
   */
  public abstract NIDPIdentity toNIDPIdentity(NIDPAuthenticationService authService);

  protected NIDPConsumedIdentity(String issuer,String format,String identifier,boolean federate,String name,Namespace ns)
  {
    super(name,ns);

    m_Issuer=issuer;

    m_Format=format;

    m_Identifier=obfuscate(identifier);

    m_Federate=federate;

    // The qualifier is left unset; only the digest of the identifier is kept. A null or
    // unhashable identifier leaves the identifier field null.
    m_NameQualifier=null;
  }

  protected NIDPConsumedIdentity(Element e)
  {
    super(e);

    m_Issuer=XMLUtil.getAttributeNS(e,Namespace.NULL,ATTR_ISSUER);

    m_Format=XMLUtil.getAttributeNS(e,Namespace.NULL,ATTR_FORMAT);

    m_Identifier=XMLUtil.getAttributeNS(e,Namespace.NULL,ATTR_IDENTIFIER);

    m_NameQualifier=XMLUtil.getAttributeNS(e,Namespace.NULL,ATTR_QUALIFIER);

    // A missing federate attribute yields false.
    m_Federate=XMLUtil.getBooleanAttributeNS(e,Namespace.NULL,ATTR_FEDERATE,false);
  }

  // Replaces the value by its SHA-256 digest; null when hashing fails
  protected String obfuscate(String s)
  {
    if (s==null)
      return null;

    try
    {
      // The digest is taken over the string's bytes in the platform's default charset.
      return HashDigests.sha256Digest(s.getBytes());
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns the issuer, the same value as getIssuer.
   */
  public String getIdentityID()
  {
    return m_Issuer;
  }

  public String getNameIdentifier()
  {
    return m_Identifier;
  }

  protected String getNameQualifier()
  {
    return m_NameQualifier;
  }

  protected boolean isFederate()
  {
    return m_Federate;
  }

  protected String getFormat()
  {
    return m_Format;
  }

  protected String getIssuer()
  {
    return m_Issuer;
  }

  @Override
  public Element createElement(Document doc)
  {
    Element e=super.createElement(doc);

    XMLUtil.setAttributeNS(e,Namespace.NULL,ATTR_ISSUER,getIssuer());

    XMLUtil.setAttributeNS(e,Namespace.NULL,ATTR_FORMAT,getFormat());

    XMLUtil.setAttributeNS(e,Namespace.NULL,ATTR_IDENTIFIER,getNameIdentifier());

    // Writes the qualifier, which is unset for identities built from an identifier.
    XMLUtil.setAttributeNS(e,Namespace.NULL,ATTR_QUALIFIER,getNameQualifier());

    XMLUtil.setAttributeNS(e,Namespace.NULL,ATTR_FEDERATE,isFederate());

    return e;
  }

  @Override
  public StringBuilder buildString(StringBuilder builder,int level)
  {
    builder=super.buildString(builder,level);

    StringUtil.toString(builder,"Issuer",getIssuer(),level + 1);

    StringUtil.toString(builder,"Format",getFormat(),level + 1);

    StringUtil.toString(builder,"Name identifier",getNameIdentifier(),level + 1);

    StringUtil.toString(builder,"Name qualifier",getNameQualifier(),level + 1);

    // Indented one level below the base class's output, like the other fields.
    StringUtil.toString(builder,"Federate",Boolean.valueOf(isFederate()),level + 1);

    return builder;
  }
}
