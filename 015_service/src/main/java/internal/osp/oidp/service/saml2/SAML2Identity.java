package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.assertion.SAML2AssertionConstants;
import internal.osp.oidp.service.saml2.assertion.SAML2NameID;
import internal.osp.oidp.service.saml2.assertion.SAML2NameIDType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML2 representation of the identity.
 */
public class SAML2Identity extends SAML2NameIDType {

  private String m_Issuer;
  private boolean m_IsAffiliation;
  private Object m_Guid;
  private String m_ClusterDN;
  private final NIDPAuthenticationService m_Service;

  /**
   * Returns factory of XML name SAML2NameID element.
   *
   * @param tagName               XML local name
   * @param namespace             XML namespace
   * @param service               authentication service
   * @param me                    local SAML2 provider
   * @param issuer                issuer of the identity
   * @param isIDP                 is the identity IDP assertion in origin
   *
   * @return factory of the object
   */
  public static XMLBaseFactory<SAML2Identity> getFactory(final String tagName, final Namespace namespace,
      final NIDPAuthenticationService service, final MeProvider me, final String issuer,
      final boolean isIDP) {
    // Each parsed element becomes an identity whose local provider ID comes from the given
    // provider, so the provider must not be null.
    return new XMLBaseFactoryImpl<SAML2Identity>(namespace, tagName) {
      @Override
      public SAML2Identity newInstance(final Element element) {
        final SAML2NameID internalFormat = SAML2NameID.getFactory(me).newInstance(element);
        return new SAML2Identity(service, internalFormat, issuer, me.getProviderID(), isIDP);
      }
    };
  }

  /**
   * Constructor of the object.
   *
   * @param service               authentication service
   * @param internalIdentityData  identity converted for internal representation
   * @param issuer                issuer of the identity
   * @param providerID            identifier of the local provider
   * @param isIDP                 is the identity IDP assertion in origin
   */
  public SAML2Identity(final NIDPAuthenticationService service, final SAML2NameIDType internalIdentityData,
      final String issuer, final String providerID, boolean isIDP) {
    super(internalIdentityData, isIDP);
    m_Service = service;
    setIssuer(issuer);
    // Missing qualifiers are filled from the direction: for IDP-origin identities the local
    // provider names the identity, and for incoming ones the issuer does.
    if (isIDP) {
      if (null == super.getNameQualifier()) {
        super.setNameQualifier(providerID);
      }
      if (null == super.getSPNameQualifier()) {
        super.setSPNameQualifier(issuer);
      }
    }
    else {
      if (null == super.getNameQualifier()) {
        super.setNameQualifier(issuer);
      }
      if (null == super.getSPNameQualifier()) {
        super.setSPNameQualifier(providerID);
      }
    }
    // Must run after the qualifiers are set, because it compares the SP name qualifier.
    setAffiliation();

    // For an incoming identity with a defined SPProvidedID, swap NameID and SPProvidedID
    // so that the NameID is usually the subject identifier
    if(!isIDP) {
      // The swap happens after the affiliation check, so that check sees the original qualifiers.
      final String spProvided = getSPProvidedName();
      if(StringUtil.isDefined(spProvided)) {
        final String nameID = getName();
        setName(getSPProvidedName());
        setSPProvidedName(nameID);
      }
    }
  }

  /**
   * Constructor of the object.
   *
   * @param service  authentication service
   * @param data     identity as provided by OSP
   */
  public SAML2Identity(final NIDPAuthenticationService service, final NIDPIdentity data) {
    this(service, data, "NameID", SAML2AssertionConstants.SAML_NS);
  }

  /**
   * Constructor of the object.
   *
   * @param service    authentication service
   * @param data       identity as provided by OSP
   * @param tagName    XML local name of the element
   * @param uri        XML namespace
   */
  public SAML2Identity(final NIDPAuthenticationService service, final NIDPIdentity data,
      final String tagName, final Namespace uri) {
    // A consumed identity is treated as incoming, any other as IDP origin.
    super(data, !data.isConsumedIdentity(), tagName, uri);
    m_Service = service;
    setSPProvidedName(data.getSPProvidedIdentifier());
    setSPNameQualifier(data.getSPNameQualifier());
    setIssuer(data.getProvider());
    setAffiliation();
  }

  /**
   * Returns the issuer of the reference.
   *
   * @return issuer of the reference
   */
  protected String getIssuer() {
    return m_Issuer;
  }

  /**
   * Sets issuer of the identity reference.
   *
   * @param issuer issuer of the identity
   */
  protected void setIssuer(final String issuer) {
    m_Issuer = issuer;
  }

  /**
   * Returns authentication service the object was initialized with.
   *
   * @return authentication service
   */
  protected NIDPAuthenticationService getService() {
    return m_Service;
  }

  private void setAffiliation() {
    if (isIDPType()) {
      // Throws if the SP name qualifier is still null; the constructors normally fill it first.
      m_IsAffiliation = !getSPNameQualifier().equals(m_Issuer);
    }
    else {
      // Incoming identities are compared against the primary local service provider, which must
      // exist.
      final String me = getService().getDescriptor(SAML2Protocol.getProtocolId()).getPrimaryMeSP().getProviderID();
      m_IsAffiliation = !getSPNameQualifier().equals(me);
    }
  }

  /**
   * Returns true if the identity assertion encoded in  this object is an affiliation made by
   * the identity service provider.
   * <p>
   * <b>NOTE:</b> currently the element can neither distinguish nor validate the possible
   * affiliations, so that the method will return <b>true</b> whenever the SP name qualifier
   * differs from the expected provider.
   * </p>
   *
   * @return true if the assertion is an affiliation
   */
  public boolean isAffiliation() {
    return m_IsAffiliation;
  }

  /**
   * Sets the affiliation flag.
   *
   * @param isAffiliation  affiliation flag
   */
  protected void setIsAffliation(final boolean isAffiliation) {
    m_IsAffiliation = isAffiliation;
  }

  /**
   * Sets the provider Identifier, but only if it's an affiliation.
   * <p>
   * Warning: do not use for anything else than user on NIDPIdentity.
   * </p>
   *
   * @param providerId provider ID
   */
  public void setProviderID(String providerId) {
    if (isAffiliation()) {
      m_Issuer = providerId;
    }
  }

  public String getIdentityID() {
    // Plain incoming identities use the issuer; IDP-origin and affiliated identities use the SP
    // name qualifier.
    if (!isIDPType() && !isAffiliation()) {
      return getIssuer();
    }
    return getSPNameQualifier();
  }

  public String getProvider() {
    return getIssuer();
  }

  public boolean isSameIdentity(final NIDPIdentity identity) {
    // Name, format and SP name qualifier must all be non-null here, or this throws.
    if (!getName().equals(identity.getId()))
      return false;
    if (!getFormat().equals(identity.getFormat()))
      return false;
    if (!getSPNameQualifier().equals(identity.getSPNameQualifier()))
      return false;
    return true;
  }

  public Object getAuthenticationGuid() {
    return m_Guid;
  }

  public void setAuthenticationGuid(final Object authenticationGuid) {
    m_Guid = authenticationGuid;
  }

  public String getAuthenticationClusterDN() {
    return m_ClusterDN;
  }

  public void setAuthenticationClusterDN(final String authenticationClusterDN) {
    m_ClusterDN = authenticationClusterDN;
  }

  public final Document toDocument()
  throws CoreException {
    return toDocument(null);
  }

  @Override
  public StringBuilder buildString(StringBuilder sb, int indent) {
    sb = super.buildString(sb, indent);
    StringUtil.toString(sb, "Provider identifier", getIssuer(), indent + 1);
    StringUtil.toString(sb, "GUID", getAuthenticationGuid(), indent + 1);
    StringUtil.toString(sb, "Authentication cluster identifier", getAuthenticationClusterDN(), indent + 1);
    return sb;
  }

  public NIDPIdentity toNIDPIdentity(NIDPAuthenticationService service) {
    // Built with the service held by this object; the service argument is ignored.
    final NIDPIdentity identity = new NIDPIdentity(getService(),
        getName(),
        getSPProvidedName(),
        getFormat(),
        getNameQualifier(),
        getSPNameQualifier(),
        getIssuer(),
        SAML2Protocol.getProtocolId(),
        false);
    // Any format other than persistent makes the identity temporary.
    identity.setTemporary(!this.isPersistentFormat());
    return identity;
  }
}
