/*
 * Models a WS-Federation sign-in request in three situations: an outgoing request to a trusted
 * identity provider built from an authentication card, an incoming request parsed from the wctx,
 * wtrealm, wreply, wauth, wfresh and option parameters, and a request restored from XML. toXML and
 * toXmlConcise pack the fields into one encoded name-value attribute with short keys. fromXML and
 * fromXmlConcise unpack that attribute, re-resolve the card or trusted provider, rebuild the
 * claims token and read the authenticated context. toQueryString turns an outgoing request into
 * sign-in query items, and reprocess hands the request back to the SSO profile for a session.
 */
package internal.osp.oidp.service.wsfed.protocol;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.NameValuePair;
import internal.osp.framework.util.NameValuePairsEncoded;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.oauth2.OAuth2Constants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.wsfed.WSFedConstants;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.authentication.card.WSFedIDPAuthenticationCard;
import internal.osp.oidp.service.wsfed.profile.WSFedSSOProfile;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;
import internal.osp.oidp.service.wsfed.provider.WSFedTrustedIdentityProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedIDPAccessPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * Most AuthnRequest queries answer with fixed values here: no passive or refresh mode, no
 * requested classes, proxies or contract URI, a proxy count of 0 and a trust level of -1.
 */
public class WSFedAuthnRequest extends WSFedRequest implements AuthnRequest
{
  private String                                     m_Target;
  /**
   * Holds the wctx value; it is also returned as the request ID and is sent back as wctx when the
   * request goes out.
   */
  private String                                     m_OpaqueContext;
  /**
   * Holds the wtrealm value of incoming requests; it is restored from XML and becomes the token's
   * AppliesTo when fromXML rebuilds the token.
   */
  private String                                     m_Realm;
  /**
   * References from wauth or from restored XML; blank values are never added, and callers only get
   * a read-only view.
   */
  private final Collection<String>                   m_References             = new ArrayList<>();
  /**
   * Set by wfresh=0 or option=credential on incoming requests; it is always written into the
   * serialized form.
   */
  private boolean                                    m_Force                  = false;
  /**
   * Claims request sent as wreq; it stays null when the provider's policy lists no authentication
   * attributes.
   */
  private WSFedRequestSecurityToken                  m_Token;
  private IDPAuthenticationCard                      m_Card;
  /**
   * Written as child XML of the request element and read back as the first parsed context.
   */
  private NIDPAuthnContext                           m_AuthenticatedContext;
  
  /**
   * Short keys inside the composite attribute; the writers and the readers use the same keys, so
   * renaming one breaks restoring stored requests.
   */
  private static final String                        KEY_REPLY                = "r";
  private static final String                        KEY_DESTINATION          = "d";
  private static final String                        KEY_TARGET               = "t";
  private static final String                        KEY_OPAQUE_CONTEXT       = "o";
  private static final String                        KEY_REALM                = "m";
  private static final String                        KEY_REFERENCES           = "rf";
  @SuppressWarnings("nls")
  private static final String                        DELIM_REFERENCE          = "#%#";
  private static final String                        KEY_CARD                 = "c";
  private static final String                        KEY_PROVIDER_ID          = "pi";
  private static final String                        KEY_FORCE                = "f";
  
  /**
   * Name of the single XML attribute holding all encoded name-value pairs; both readers reject an
   * element without it.
   */
  private static final String                        KEY_COMPOSITE_ATTRIBUTE  = "ca";
  
  /**
   * Builds an outgoing request to the identity provider behind the card, taking the trusted
   * provider, provider ID and destination from the card's provider and its metadata endpoint. That
   * provider must be a WSFedTrustedIdentityProvider with a WSFedIDPAccessPolicy, or the casts
   * throw ClassCastException.
   */
  public WSFedAuthnRequest(final NIDPAuthenticationService service, final MeProvider mProvider, final WSFedIDPAuthenticationCard card, final String opaqueContext,
      final Properties provAttributes)
  {
    super(service, mProvider, provAttributes);
    this.m_Card = card;
    setTrustedProvider(m_Card.getTrustedProvider());
    this.m_OpaqueContext = opaqueContext;
    // Must follow setTrustedProvider, since the provider ID is read from the provider just set.
    setProviderID(getTrustedProvider().getProviderID());
    setDestination(((WSFedTrustedIdentityProvider) getTrustedProvider()).getIDPMetadata().getEndpoint());
    final WSFedIDPAccessPolicy idpPolicy = (WSFedIDPAccessPolicy) getTrustedProvider().getAccessPolicy();
    final Collection<? extends String> authAttrs = idpPolicy.getAuthAttrs();
    if (authAttrs.isEmpty())
    {
      // no need for a token if no attributes are requested
      return;
    }
    // One claim is added for each authentication attribute that has an entry in the policy's
    // attribute map, under its native name and a namespace with prefix wsid; attributes without an
    // entry are skipped, so the token can end up with no claims.
    m_Token = new WSFedRequestSecurityToken(provAttributes);
    m_Token.setTokenType(((WSFedIDPAuthenticationCard) this.m_Card).getTokenType());
    m_Token.setRequestType("http://schemas.xmlsoap.org/ws/2005/02/trust/Issue"); //$NON-NLS-1$
    final AssertionAttributeMap attrMap = idpPolicy.getAttributeMap();
    for (final String attr : authAttrs)
    {
      final AssertionMapEntry entry = attrMap.getEntry(attr);
      if (entry == null)
      {
        continue;
      }
      m_Token.addClaim(entry.getNativeName(), Namespace.get(entry.getAttrNamespace(), "wsid")); //$NON-NLS-1$
    }
    if (m_Realm != null)
    {
      m_Token.setAppliesTo(m_Realm);
    }
  }
  
  /**
   * Parses an incoming sign-in request from request parameters. Throws CoreException carrying the
   * end-user SECURITY_TOKEN_INVALID message when wtrealm does not name a trusted provider.
   */
  public WSFedAuthnRequest(final NIDPAuthenticationService service, final MeProvider mProvider, final Map<String, String[]> parms, final Properties provAttributes)
      throws CoreException
  {
    super(service, mProvider, parms, provAttributes);
    // wctx is kept as given and later serves as the request ID.
    setOpaqueContext(getParmValue("wctx")); //$NON-NLS-1$
    m_Realm = getParmValue("wtrealm"); //$NON-NLS-1$
    String reply = getParmValue("wreply"); //$NON-NLS-1$
    final String reference = getParmValue("wauth"); //$NON-NLS-1$
    if (reference != null)
    {
      addReference(reference);
    }
    // Only a wfresh that parses to 0 forces authentication; e.g. wfresh=0 sets force, while
    // wfresh=30 or no wfresh leaves it false unless option=credential is given.
    if (StringUtil.parseInt(getParmValue("wfresh"), -1) == 0) //$NON-NLS-1$
    {
      m_Force = true;
    }
    // OR-ed with the wfresh result, so either condition forces re-authentication.
    m_Force = m_Force || ("credential".equals(getParmValue("option"))); //$NON-NLS-1$ //$NON-NLS-2$
    String providerID = null;
    // The realm is the lookup key for the trusted provider, so a null or unknown wtrealm leads to
    // the exception below.
    setTrustedProvider(mProvider.getTrustedProvider(m_Realm));
    if (getTrustedProvider() == null)
    {
      final LocalizableMessage message = new LocalizableMessage(getService(), OIDPEndUserResDesc.SECURITY_TOKEN_INVALID, LocalizableMessage.NO_LOCALE);
      throw new CoreException(message, "An invalid or no provider is specified."); //$NON-NLS-1$
    }
    setProviderID(getTrustedProvider().getProviderID());
    // The descriptor endpoint is the fallback reply address. When it is null, a wreply within the
    // realm is kept and any other wreply is dropped.
    providerID = ((WSFedDescriptor) getTrustedProvider().getMetadata()).getEndpoint();
    if (reply == null)
    {
      if (providerID != null)
      {
        // No wreply given, use the provider endpoint.
        reply = providerID;
      }
    }
    else
    {
      // Example with realm /app and endpoint E: wreply /app/home or /app?x=1 is kept, while /apple
      // or /other is replaced by E.
      if (!isWithinRealm(reply, m_Realm))
      {
        reply = providerID;
      }
    }
    // The reply is still null when neither wreply nor a descriptor endpoint is present.
    setReply(reply);
  }
  
  /**
   * Bare instance for fromXML and fromXmlConcise, which fill every field through setters.
   */
  private WSFedAuthnRequest(final NIDPAuthenticationService service, final MeProvider provider, final Properties provAttributes)
  {
    super(service, provider, provAttributes);
  }
  
  /**
   * Accepts a reply only if it starts with the realm and the match ends on a boundary: the end of
   * the reply, a realm ending in '/', or a next character of '/', '?' or '#'. With realm /app, the
   * replies /app, /app/x, /app?q and /app#f pass and /apple fails; a null realm always fails.
   * reply must not be null.
   */
  private static boolean isWithinRealm(final String reply, final String realm)
  {
    if (realm == null || !reply.startsWith(realm))
    {
      return false;
    }
    if (reply.length() == realm.length() || realm.endsWith("/")) //$NON-NLS-1$
    {
      return true;
    }
    final char next = reply.charAt(realm.length());
    return next == '/' || next == '?' || next == '#';
  }
  
  /**
   * Restores a request written by toXML from the element that carries the composite attribute.
   * Throws CoreException when that attribute is undefined or when the service has no WS-Fed
   * protocol descriptor; the descriptor result itself is not used further.
   */
  @SuppressWarnings("boxing")
  public static WSFedAuthnRequest fromXML(final NIDPAuthenticationService service, final Element elmRoot, final MeProvider provider, final boolean includeGroups,
      final Properties provAttributes) throws CoreException
  {
    final String compAttr = XMLUtil.getAttributeNS(elmRoot, Namespace.NULL, KEY_COMPOSITE_ATTRIBUTE);
    if (!StringUtil.isDefined(compAttr))
    {
      throw new CoreException(new LoggableMessage("Invalid XML representation of WS-FED authn request", Level.SEVERE)); //$NON-NLS-1$
    }
    if (service.getDescriptor(WSFedProtocol.getProtocolId()) == null)
    {
      throw new CoreException(new LoggableMessage("Unable to resolve WS-Fed protocol", Level.SEVERE)); //$NON-NLS-1$
    }
    
    // Decodes the attribute with the same outer and inner encodings and '&' separator that toXML
    // uses to write it.
    final NameValuePairsEncoded nvps = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&", compAttr); //$NON-NLS-1$
    
    final WSFedAuthnRequest request = new WSFedAuthnRequest(service, provider, provAttributes);
    request.setReply(nvps.getValue(KEY_REPLY));
    request.setDestination(nvps.getValue(KEY_DESTINATION));
    request.setTarget(nvps.getValue(KEY_TARGET));
    request.setOpaqueContext(nvps.getValue(KEY_OPAQUE_CONTEXT));
    request.setRealm(nvps.getValue(KEY_REALM));
    
    final String references = nvps.getValue(KEY_REFERENCES);
    if (StringUtil.isDefined(references))
    {
      request.setReferences(//
          StringUtil.fromSingleString(references, DELIM_REFERENCE));
    }
    // Boolean.parseBoolean turns a missing or unrecognized value into false.
    request.setForceAuthn(Boolean.parseBoolean(nvps.getValue(KEY_FORCE)));
    
    // A stored card ID takes precedence: when it resolves to an IDPAuthenticationCard, the card
    // supplies the trusted provider and the provider ID, and the stored pi value is not read.
    final String cardID = nvps.getValue(KEY_CARD);
    if (StringUtil.isDefined(cardID))
    {
      final AuthenticationCard card = provider.getAuthenticationCard(cardID);
      if (card instanceof IDPAuthenticationCard)
      {
        request.setCard((IDPAuthenticationCard) card);
        request.setTrustedProvider(request.getCard().getTrustedProvider());
        request.setProviderID(request.getTrustedProvider().getProviderID());
      }
    }
    // Without a usable card, the stored provider ID is restored as is and looked up only if
    // defined; an unknown ID leaves the trusted provider null, which skips the token rebuild
    // below.
    if (request.getCard() == null)
    {
      final String providerID = nvps.getValue(KEY_PROVIDER_ID);
      request.setProviderID(providerID);
      if (StringUtil.isDefined(request.getProviderID()))
      {
        request.setTrustedProvider(provider.getTrustedProvider(request.getProviderID()));
      }
    }
    
    // The token is not serialized, so unless includeGroups is set it is rebuilt from the
    // provider's current policy, the same way the outgoing constructor builds it.
    if (!includeGroups && null != request.getTrustedProvider())
    {
      final AccessPolicy policy = request.getTrustedProvider().getAccessPolicy();
      if (policy instanceof WSFedIDPAccessPolicy)
      {
        final WSFedIDPAccessPolicy idpPolicy = (WSFedIDPAccessPolicy) policy;
        final Collection<? extends String> authAttrs = idpPolicy.getAuthAttrs();
        if (!authAttrs.isEmpty())
        {
          request.setToken(new WSFedRequestSecurityToken(provAttributes));
          // The token type is known only from a WSFed card; a restore through the provider ID
          // leaves it unset.
          if (request.getCard() instanceof WSFedIDPAuthenticationCard)
          {
            request.getToken().setTokenType(((WSFedIDPAuthenticationCard) request.getCard()).getTokenType());
          }
          request.getToken().setRequestType("http://schemas.xmlsoap.org/ws/2005/02/trust/Issue"); //$NON-NLS-1$
          final AssertionAttributeMap attrMap = idpPolicy.getAttributeMap();
          for (final String attr : authAttrs)
          {
            final AssertionMapEntry entry = attrMap.getEntry(attr);
            if (entry == null)
            {
              continue;
            }
            request.getToken().addClaim(entry.getNativeName(), Namespace.get(entry.getAttrNamespace(), "wsid")); //$NON-NLS-1$
          }
          // The restored realm is available at this point, so a defined realm becomes the token's
          // AppliesTo.
          if (StringUtil.isDefined(request.getRealm()))
          {
            request.getToken().setAppliesTo(request.getRealm());
          }
        }
      }
    }
    // toXML writes the authenticated context as child XML of the request element; only the first
    // parsed context is kept.
    NIDPAuthnContext ctx = (NIDPAuthnContext) CollectionUtil.getFirst(NIDPAuthnContext.fromXml(elmRoot, service, AuthenticationContract.getAuthnContextBuilder()));
    request.setAuthenticatedContext(ctx);
    if (service.getLogging().isLoggableTrace())
    {
      service.getLogging().logTrace("Rebuilt " + request.getClass().getSimpleName() + " from XML:\n" + request.toString(1)); //$NON-NLS-1$
    }
    return request;
  }
  
  /**
   * Runs the same restore steps and checks as fromXML on input written by toXmlConcise; it differs
   * only in reading the authenticated context with fromXmlConciseMultiple.
   */
  @SuppressWarnings("boxing")
  public static WSFedAuthnRequest fromXmlConcise(final NIDPAuthenticationService service, final Element element, final MeProvider provider, final boolean includeGroups,
      final Properties provAttributes) throws CoreException
  {
    final Element elmRoot = element;
    final String compAttr = XMLUtil.getAttributeNS(elmRoot, Namespace.NULL, KEY_COMPOSITE_ATTRIBUTE);
    if (!StringUtil.isDefined(compAttr))
    {
      throw new CoreException(new LoggableMessage("Invalid XML representation of WS-FED authn request", Level.SEVERE)); //$NON-NLS-1$
    }
    if (service.getDescriptor(WSFedProtocol.getProtocolId()) == null)
    {
      throw new CoreException(new LoggableMessage("Unable to resolve WS-Fed protocol", Level.SEVERE)); //$NON-NLS-1$
    }
    
    final NameValuePairsEncoded nvps = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&", compAttr); //$NON-NLS-1$
    
    final WSFedAuthnRequest request = new WSFedAuthnRequest(service, provider, provAttributes);
    request.setReply(nvps.getValue(KEY_REPLY));
    request.setDestination(nvps.getValue(KEY_DESTINATION));
    request.setTarget(nvps.getValue(KEY_TARGET));
    request.setOpaqueContext(nvps.getValue(KEY_OPAQUE_CONTEXT));
    request.setRealm(nvps.getValue(KEY_REALM));
    
    final String references = nvps.getValue(KEY_REFERENCES);
    if (StringUtil.isDefined(references))
    {
      request.setReferences(//
          StringUtil.fromSingleString(references, DELIM_REFERENCE));
    }
    request.setForceAuthn(Boolean.parseBoolean(nvps.getValue(KEY_FORCE)));
    
    final String cardID = nvps.getValue(KEY_CARD);
    if (StringUtil.isDefined(cardID))
    {
      final AuthenticationCard card = provider.getAuthenticationCard(cardID);
      if (card instanceof IDPAuthenticationCard)
      {
        request.setCard((IDPAuthenticationCard) card);
        request.setTrustedProvider(request.getCard().getTrustedProvider());
        request.setProviderID(request.getTrustedProvider().getProviderID());
      }
    }
    if (request.getCard() == null)
    {
      final String providerID = nvps.getValue(KEY_PROVIDER_ID);
      request.setProviderID(providerID);
      if (StringUtil.isDefined(request.getProviderID()))
      {
        request.setTrustedProvider(provider.getTrustedProvider(request.getProviderID()));
      }
    }
    
    // With includeGroups set, or with no trusted provider resolved, the token stays null and no
    // wreq can be produced later.
    if (!includeGroups && null != request.getTrustedProvider())
    {
      final AccessPolicy policy = request.getTrustedProvider().getAccessPolicy();
      if (policy instanceof WSFedIDPAccessPolicy)
      {
        final WSFedIDPAccessPolicy idpPolicy = (WSFedIDPAccessPolicy) policy;
        final Collection<? extends String> authAttrs = idpPolicy.getAuthAttrs();
        if (!authAttrs.isEmpty())
        {
          request.setToken(new WSFedRequestSecurityToken(provAttributes));
          if (request.getCard() instanceof WSFedIDPAuthenticationCard)
          {
            request.getToken().setTokenType(((WSFedIDPAuthenticationCard) request.getCard()).getTokenType());
          }
          request.getToken().setRequestType("http://schemas.xmlsoap.org/ws/2005/02/trust/Issue"); //$NON-NLS-1$
          final AssertionAttributeMap attrMap = idpPolicy.getAttributeMap();
          for (final String attr : authAttrs)
          {
            final AssertionMapEntry entry = attrMap.getEntry(attr);
            if (entry == null)
            {
              continue;
            }
            request.getToken().addClaim(entry.getNativeName(), Namespace.get(entry.getAttrNamespace(), "wsid")); //$NON-NLS-1$
          }
          if (StringUtil.isDefined(request.getRealm()))
          {
            request.getToken().setAppliesTo(request.getRealm());
          }
        }
      }
    }
    // Reads the concise form that toXmlConcise writes and keeps only the first context.
    NIDPAuthnContext ctx = (NIDPAuthnContext) CollectionUtil.getFirst(NIDPAuthnContext.fromXmlConciseMultiple(service, elmRoot, AuthenticationContract.getAuthnContextBuilder()));
    request.setAuthenticatedContext(ctx);
    if (service.getLogging().isLoggableTrace())
    {
      service.getLogging().logTrace("Rebuilt " + request.getClass().getSimpleName() + " from XML:\n" + request.toString(1)); //$NON-NLS-1$
    }
    return request;
  }
  
  @Override
  public String getProtocolId()
  {
    return WSFedProtocol.getProtocolId();
  }
  
  /**
   * Resumes the request for the given session: it looks up the WS-Fed protocol, builds an SSO
   * profile for the identity provider that matches this server's provider interface, and passes
   * this request to processRST with false.
   */
  @Override
  public void reprocess(final NIDPSession session) throws Exception
  {
    final WSFedProtocol protocol = (WSFedProtocol) getService().getDescriptor(WSFedProtocol.getProtocolId());
    final WSFedSSOProfile wsfedProfile = new WSFedSSOProfile(getService(), session, protocol.getMeIDP(getMe().getProviderInterface()));
    wsfedProfile.processRST(this, false);
  }
  
  @Override
  public String getAction()
  {
    return "wsignin1.0"; //$NON-NLS-1$
  }
  
  @Override
  public IDPAuthenticationCard getCard()
  {
    return m_Card;
  }
  
  protected void setCard(IDPAuthenticationCard card)
  {
    m_Card = card;
  }
  
  public WSFedRequestSecurityToken getToken()
  {
    return m_Token;
  }
  
  protected void setToken(WSFedRequestSecurityToken token)
  {
    m_Token = token;
  }
  
  public void setOpaqueContext(String OpaqueContext)
  {
    m_OpaqueContext = OpaqueContext;
  }
  
  public String getOpaqueContext()
  {
    return m_OpaqueContext;
  }
  
  public void setRealm(String realm)
  {
    m_Realm = realm;
  }
  
  public String getRealm()
  {
    return m_Realm;
  }
  
  @Override
  public void setAuthenticatedContext(NIDPAuthnContext authenticatedContext)
  {
    this.m_AuthenticatedContext = authenticatedContext;
  }
  
  @Override
  public NIDPAuthnContext getAuthenticatedContext()
  {
    return m_AuthenticatedContext;
  }
  
  @Override
  public String getTarget()
  {
    return m_Target;
  }
  
  /**
   * The wctx value doubles as the request ID, so the ID is null when no wctx was sent or stored.
   */
  @Override
  public String getRequestID()
  {
    return m_OpaqueContext;
  }
  
  @Override
  public boolean isRefresh()
  {
    return false;
  }
  
  @Override
  public boolean isPassive()
  {
    return false;
  }
  
  @Override
  public boolean refersToClass()
  {
    return true;
  }
  
  @Override
  public Collection<? extends AuthClassType> getRequestedClasses()
  {
    return Collections.emptyList();
  }
  
  @Override
  public Collection<? extends String> getProxyIDPs()
  {
    return Collections.emptyList();
  }
  
  @Override
  public int getProxyCount()
  {
    return 0;
  }
  
  /**
   * Trust levels are not tracked: the getter always returns -1 and the setter discards its
   * argument.
   */
  @SuppressWarnings("static-method")
  public int getTrustLevel()
  {
    return -1;
  }
  
  @SuppressWarnings("static-method")
  public void setTrustLevel(int trustLevel)
  {
    // ignored
  }
  
  @Override
  public TrustedProvider getProvider()
  {
    return getTrustedProvider();
  }
  
  @Override
  public MeProvider getMeProvider()
  {
    return getMe();
  }
  
  /**
   * Read-only view over the live collection, so later addReference or setReferences calls show
   * through it.
   */
  @Override
  public Collection<? extends String> getReferences()
  {
    return Collections.unmodifiableCollection(m_References);
  }
  
  /**
   * Fills the existing collection through CollectionUtil.copy; the field is final and is never
   * replaced.
   */
  public void setReferences(Collection<? extends String> references)
  {
    CollectionUtil.copy(m_References, references);
  }
  
  /**
   * Null or undefined values are dropped, so a wauth parameter without a value adds nothing.
   */
  public void addReference(String reference)
  {
    if (StringUtil.isDefined(reference))
    {
      m_References.add(reference);
    }
  }
  
  @Override
  public boolean isForceAuthn()
  {
    return m_Force;
  }
  
  @Override
  public void setForceAuthn(boolean force)
  {
    m_Force = force;
  }
  
  @Override
  public void setTarget(String Target)
  {
    m_Target = Target;
  }
  
  @SuppressWarnings("static-method")
  @Override
  public String getContractURI()
  {
    return null;
  }
  
  /**
   * Adds sign-in items on top of the superclass items: wctx only when set, wtrealm as this
   * server's own provider ID, and wreply as its own path with an sp component followed by
   * assertion_consumer, so the identity provider answers this server.
   */
  @Override
  protected void toQueryString(UriConstructor uriBuilder)
  {
    super.toQueryString(uriBuilder);
    if (m_OpaqueContext != null)
    {
      uriBuilder.setQueryItem("wctx", new String[] { m_OpaqueContext }); //$NON-NLS-1$
    }
    uriBuilder.setQueryItem("wtrealm", new String[] { getMeDescriptor().getProviderID() }); //$NON-NLS-1$
    uriBuilder.setQueryItem(
        "wreply", //$NON-NLS-1$
        new String[] { getMeDescriptor().getPath().appendPathComponent("sp").toString() + "assertion_consumer" }); //$NON-NLS-1$ //$NON-NLS-2$
    // When the token cannot be written as a document, the exception is dropped and the query goes
    // out without wreq.
    try
    {
      if (m_Token != null)
      {
        uriBuilder.setQueryItem("wreq", new String[] { m_Token.toDocumentString() }); //$NON-NLS-1$
      }
    }
    catch (final Exception e)
    {
      // Ignored
    }
  }
  
  /**
   * Local name of the child element that toXML and toXmlConcise append.
   */
  public static String getRequestName()
  {
    return "AuthnRequest"; //$NON-NLS-1$
  }
  
  /**
   * Appends one request element in the WS-Fed namespace to elmRoot. Every defined field goes into
   * the composite attribute, and the authenticated context, if present, is written as child XML;
   * the token is not written. Reply, destination and provider ID come from the superclass
   * accessors.
   */
  @Override
  public void toXML(Element elmRoot)
  {
    final Element elmRequest = XMLUtil.appendChildNS(elmRoot, WSFedConstants.WSFED_NS, getRequestName());
    
    final NameValuePairsEncoded nvp = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&"); //$NON-NLS-1$
    
    if (StringUtil.isDefined(getReply()))
    {
      nvp.add(new NameValuePair(KEY_REPLY, getReply()));
    }
    if (StringUtil.isDefined(getDestination()))
    {
      nvp.add(new NameValuePair(KEY_DESTINATION, getDestination()));
    }
    if (StringUtil.isDefined(m_Target))
    {
      nvp.add(new NameValuePair(KEY_TARGET, m_Target));
    }
    if (StringUtil.isDefined(m_OpaqueContext))
    {
      nvp.add(new NameValuePair(KEY_OPAQUE_CONTEXT, m_OpaqueContext));
    }
    if (StringUtil.isDefined(m_Realm))
    {
      nvp.add(new NameValuePair(KEY_REALM, m_Realm));
    }
    // References are joined with DELIM_REFERENCE into one value.
    if (!CollectionUtil.isEmpty(m_References))
    {
      final String references = StringUtil.toSingleString(m_References, DELIM_REFERENCE);
      if (StringUtil.isDefined(references))
      {
        nvp.add(new NameValuePair(KEY_REFERENCES, references));
      }
    }
    if (null != this.getCard())
    {
      final String cardID = this.getCard().getId();
      if (StringUtil.isDefined(cardID))
      {
        nvp.add(new NameValuePair(KEY_CARD, cardID));
      }
    }
    // The provider ID is written even when a card ID is, so fromXML can fall back to it if the
    // card ID no longer resolves.
    if (StringUtil.isDefined(getProviderID()))
    {
      nvp.add(new NameValuePair(KEY_PROVIDER_ID, getProviderID()));
    }
    // Force is the only pair written every time, as true or false.
    nvp.add(new NameValuePair(KEY_FORCE, Boolean.toString(m_Force)));
    XMLUtil.setAttributeNS(elmRequest, Namespace.NULL, KEY_COMPOSITE_ATTRIBUTE, nvp.toString());
    
    if (null != m_AuthenticatedContext)
    {
      m_AuthenticatedContext.toXML(elmRequest);
    }
  }
  
  /**
   * Writes the same composite attribute as toXML but stores the authenticated context in its
   * concise form and returns the new element; fromXmlConcise reads it back.
   */
  @SuppressWarnings("boxing")
  @Override
  public Element toXmlConcise(Element elmRoot) throws CoreException, XmlTransformException
  {
    final Element elmRequest = XMLUtil.appendChildNS(elmRoot, WSFedConstants.WSFED_NS, getRequestName());
    
    final NameValuePairsEncoded nvp = new NameValuePairsEncoded(OAuth2Constants.ENCODING_OUTER, OAuth2Constants.ENCODING_INNER, "&"); //$NON-NLS-1$
    
    if (StringUtil.isDefined(getReply()))
    {
      nvp.add(new NameValuePair(KEY_REPLY, getReply()));
    }
    if (StringUtil.isDefined(getDestination()))
    {
      nvp.add(new NameValuePair(KEY_DESTINATION, getDestination()));
    }
    if (StringUtil.isDefined(m_Target))
    {
      nvp.add(new NameValuePair(KEY_TARGET, m_Target));
    }
    if (StringUtil.isDefined(m_OpaqueContext))
    {
      nvp.add(new NameValuePair(KEY_OPAQUE_CONTEXT, m_OpaqueContext));
    }
    if (StringUtil.isDefined(m_Realm))
    {
      nvp.add(new NameValuePair(KEY_REALM, m_Realm));
    }
    if (!CollectionUtil.isEmpty(m_References))
    {
      final String references = StringUtil.toSingleString(m_References, DELIM_REFERENCE);
      if (StringUtil.isDefined(references))
      {
        nvp.add(new NameValuePair(KEY_REFERENCES, references));
      }
    }
    if (null != this.getCard())
    {
      final String cardID = this.getCard().getId();
      if (StringUtil.isDefined(cardID))
      {
        nvp.add(new NameValuePair(KEY_CARD, cardID));
      }
    }
    if (StringUtil.isDefined(getProviderID()))
    {
      nvp.add(new NameValuePair(KEY_PROVIDER_ID, getProviderID()));
    }
    nvp.add(new NameValuePair(KEY_FORCE, Boolean.toString(m_Force)));
    XMLUtil.setAttributeNS(elmRequest, Namespace.NULL, KEY_COMPOSITE_ATTRIBUTE, nvp.toString());
    
    if (null != m_AuthenticatedContext)
    {
      m_AuthenticatedContext.toXmlConcise(elmRequest);
    }
    return elmRequest;
  }
  
  /**
   * E.g. a request with target T logs as WSFedAuthnRequest[T]; without a defined target, only the
   * class name is logged.
   */
  @Override
  public String getLoggableName()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("WSFedAuthnRequest"); //$NON-NLS-1$
    if (StringUtil.isDefined(getTarget()))
    {
      sb.append('[').append(getTarget()).append(']');
    }
    return sb.toString();
  }
  
  /**
   * Appends the superclass lines, then target, opaque context, realm and force one level deeper,
   * and the authenticated context two levels deeper than indentLevel.
   */
  @SuppressWarnings("boxing")
  @Override
  public StringBuilder buildString(StringBuilder sb, int indentLevel)
  {
    super.buildString(sb, indentLevel);
    StringUtil.toString(sb, "Target", getTarget(), indentLevel + 1); //$NON-NLS-1$
    StringUtil.toString(sb, "Opaque Context", getOpaqueContext(), indentLevel + 1); //$NON-NLS-1$
    StringUtil.toString(sb, "Realm", getRealm(), indentLevel + 1); //$NON-NLS-1$
    StringUtil.toString(sb, "Force", isForceAuthn(), indentLevel + 1); //$NON-NLS-1$
    StringUtil.toString(sb, getAuthenticatedContext(), indentLevel + 2);
    return sb;
  }
  
}
