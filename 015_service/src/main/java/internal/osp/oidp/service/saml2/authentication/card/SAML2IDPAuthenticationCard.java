package internal.osp.oidp.service.saml2.authentication.card;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.protocol.saml2.AuthnContextComparisonType;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2IDPAccessSettings;
import internal.osp.oidp.configuration.protocol.saml2.SAML2Constants;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.HasSubjectSpecification;
import internal.osp.oidp.service.authentication.card.IDPAuthenticationCard;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.profile.SAML2Profile;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.saml2.protocol.SAML2AuthnRequest;
import internal.osp.oidp.service.saml2.protocol.SAML2RequestedAuthnContext;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.saml2.provider.metadata.IDPSSODescriptor;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Implementation of IDP authentication card for SAML 2 protocol.
 */
public class SAML2IDPAuthenticationCard extends IDPAuthenticationCard
    implements HasSubjectSpecification
{
  /**
   * The context class references; these are only used if the request specifies that reference context elements
   * are to be used.
   */
  private final Collection<String> m_ctxClassRefs = new LinkedHashSet<String>();

  /**
   * The context comparison type. Default is "unspecified". Otherwise one of "exact", "minimum", "maximum"
   * or "better".
   */
  private AuthnContextComparisonType m_contextComparisonType;

  /**
   * The authentication request format binding.
   */
  private String m_binding;
  /**
   * The authentication request format binding endpoint.
   */
  private Endpoint m_endpoint;
  /**
   * The consent type to request.
   */
  private String m_consent;

  /**
   * If true, then the subject identifier format at the IdP should be automatically determined during request construction.
   */
  private boolean m_autoRequestedSubjectIdentifierFormat = true;

  /**
   * If not null, then this is the preferred subject identifier format to request from the identity provider.
   */
  private String m_requestedSubjectIdentifierFormat;

  /**
   * When true, an authentication request is built in an abbreviated form that omits the requested subject.
   */
  private boolean m_omitRequestedSubject;

  /**
   * Creates a card and associates it with the given service. The card must be associated with the given provider.
   *
   * @param service The NIDP service to use to handle the transfer processing.
   * @param meProvider The me provider.
   * @param trustedProvider The card's provider.
   * @param config The card configuration.
   */
  public SAML2IDPAuthenticationCard(NIDPAuthenticationService service, MeProvider meProvider,
      SAML2TrustedProvider trustedProvider, CFGAuthCard config)
  {
    // The base constructor runs first, so the defaults below override whatever it set for the
    // comparison type and NameID format.
    super(service, meProvider, trustedProvider, config);

    // Default is unspecified comparison of context class references.
    setContextComparisonType(null);

    // Default to the transient subject identifier format.
    setNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
  }

  /**
   * Creates a copy of the given card.
   *
   * @param src The card to copy.
   */
  public SAML2IDPAuthenticationCard(SAML2IDPAuthenticationCard src)
  {
    // The base copy runs first; the SAML 2 fields are then copied one by one.
    super(src);
    setContextComparisonType(src.getContextComparisonType());
    // The class refs go into this card's own set, so later edits to either card leave the other
    // alone.
    setContextClassRefs(src.getContextClassRefs());
    setBinding(src.getBinding());
    // A null endpoint stays null; otherwise the endpoint is duplicated with copy() rather than
    // shared with the source.
    if (src.getBindingEndpoint() != null) {
      setBindingEndpoint(src.getBindingEndpoint().copy());
    }
    m_consent = src.m_consent;
    m_autoRequestedSubjectIdentifierFormat = src.m_autoRequestedSubjectIdentifierFormat;
    m_requestedSubjectIdentifierFormat = src.m_requestedSubjectIdentifierFormat;
    m_omitRequestedSubject = src.m_omitRequestedSubject;
  }

  @Override
  public IDPAuthenticationCard copy()
  {
    return new SAML2IDPAuthenticationCard(this);
  }

  /**
   * Returns the protocol id.
   *
   * @return The protocol id.
   */
  @Override
  public String getProtocolId()
  {
    return SAML2Protocol.getProtocolId();
  }

  /**
   * Returns the use for this authentication card.
   *
   * @return The use for this authentication card.
   */
  @Override
  public String getUse()
  {
    return "IDPInitiatedLoginToIDP";
  }

  /**
   * Returns the active descriptor for this.
   *
   * @return The active descriptor for this.
   */
  @Override
  protected SAML2Protocol getMeDescriptor()
  {
    return (SAML2Protocol) getService().getDescriptor(SAML2Protocol.getProtocolId());
  }

  /**
   * Returns true.
   *
   * @return True.
   */
  @Override
  public boolean isFederatable()
  {
    return true;
  }

  /**
   * Returns true if the name ID format used by this card is transient.
   *
   * @return True if the name ID format used by this card is transient.
   */
  @Override
  public boolean isTemporary()
  {
    return isTemporary(getNameIDFormat());
  } // isTemporary

  /**
   * Returns true if the given format will cause the NameID to be temporary.
   *
   * @param format The format to test.
   * @return True if the given format will cause the NameID to be temporary.
   */
  public boolean isTemporary(String format)
  {
    // Throws NullPointerException on a null format; the comparison is exact and case-sensitive.
    return format.equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
  } // isTemporary

  /**
   * Returns the consent URI, if any.
   *
   * @return The consent URI; null if none.
   */
  public String getConsent()
  {
    return m_consent;
  }

  /**
   * Sets the consent URI.
   *
   * @param consent The consent URI to set, possibly an alias;
   * null or empty for no consent.
   */
  public void setConsent(String consent)
  {
    // An undefined value skips the alias lookup and is then stored as null, meaning no consent.
    if (StringUtil.isDefined(consent)) {
      // A value with no alias entry is kept as given and treated as a full consent URI.
      String uri = SAML2PConstants.CONSENT_ALIAS_TO_CONSENT.get(consent);
      if (uri != null) {
        // Translate the alias to the URI.
        consent = uri;
      }
    }
    m_consent = StringUtil.notEmpty(consent);
  }

  /**
   * Returns the context comparison type used to compare context class references
   * when the request specifies that custom reference contexts should be used.
   *
   * @return The context comparison type.
   */
  public AuthnContextComparisonType getContextComparisonType()
  {
    return m_contextComparisonType;
  }

  /**
   * Sets the context comparison type used to compare context class references
   * when the request specifies that custom reference contexts should be used.
   *
   * @param mgmContextComparisonType The context comparison type to set, null for default.
   */
  public void setContextComparisonType(AuthnContextComparisonType mgmContextComparisonType)
  {
    // Null maps to UNSPECIFIED, so the isCompareX checks never have to handle null.
    m_contextComparisonType = (mgmContextComparisonType != null) ? mgmContextComparisonType
                                                                : AuthnContextComparisonType.UNSPECIFIED;
  }

  /**
   * Sets the context comparison type to "exact".
   */
  public void setCompareExact()
  {
    setContextComparisonType(AuthnContextComparisonType.EXACT);
  }

  /**
   * Sets the context comparison type to "minimum".
   */
  public void setCompareMinimum()
  {
    setContextComparisonType(AuthnContextComparisonType.MINIMUM);
  }

  /**
   * Sets the context comparison type to "maximum".
   */
  public void setCompareMaximum()
  {
    setContextComparisonType(AuthnContextComparisonType.MAXIMUM);
  }

  /**
   * Sets the context comparison type to "better".
   */
  public void setCompareBetter()
  {
    setContextComparisonType(AuthnContextComparisonType.BETTER);
  }

  /**
   * Returns true if this card is configured for context comparison match "exact".
   *
   * @return True if this card is configured for context comparison match "exact".
   * @see #getContextComparisonType
   */
  public boolean isCompareExact()
  {
    return getContextComparisonType() == AuthnContextComparisonType.EXACT;
  }

  /**
   * Returns true if this card is configured for context comparison match "minimum".
   *
   * @return True if this card is configured for context comparison match "minimum".
   * @see #getContextComparisonType
   */
  public boolean isCompareMinimum()
  {
    return getContextComparisonType() == AuthnContextComparisonType.MINIMUM;
  }

  /**
   * Returns true if this card is configured for context comparison match "maximum".
   *
   * @return True if this card is configured for context comparison match "maximum".
   * @see #getContextComparisonType
   */
  public boolean isCompareMaximum()
  {
    return getContextComparisonType() == AuthnContextComparisonType.MAXIMUM;
  }

  /**
   * Returns true if this card is configured for context comparison match "better".
   *
   * @return True if this card is configured for context comparison match "better".
   * @see #getContextComparisonType
   */
  public boolean isCompareBetter()
  {
    return getContextComparisonType() == AuthnContextComparisonType.BETTER;
  }

  /**
   * Gets the collection of context class references as read-only.
   *
   * @return The class references.
   */
  public Collection<? extends String> getContextClassRefs()
  {
    // The view is read-only but live: later changes to the set show through an earlier returned
    // view.
    return Collections.unmodifiableCollection(m_ctxClassRefs);
  }

  /**
   * Replaces all class refs with the given collection.
   *
   * @param classRefs The class refs to use.
   */
  public void setContextClassRefs(Collection<? extends String> classRefs)
  {
    // The backing set is a LinkedHashSet, so duplicates are dropped and first-seen order is kept.
    CollectionUtil.copy(m_ctxClassRefs, classRefs);
  }

  /**
   * Adds the given class ref to the set of context class refs.
   *
   * @param classRef The class ref to add.
   */
  public void addContextClassRef(String classRef)
  {
    // Null and undefined class refs are ignored rather than added.
    if (StringUtil.isDefined(classRef)) {
      m_ctxClassRefs.add(classRef);
    }
  }

  /**
   * Returns the appropriate references based upon the context of the request. If the request refers to
   * class references then the class references are returned; otherwise the inherited references are returned.
   *
   * @param authnRequest The authentication request.
   * @return The appropriate references.
   */
  @Override
  protected Collection<? extends String> getContextReferences(AuthnRequest authnRequest)
  {
    // For class-ref requests only this card's own class refs are offered; otherwise the inherited
    // references are used.
    if (authnRequest.refersToClass()) {
      return getContextClassRefs();
    } else {
      return super.getContextReferences(authnRequest);
    }
  } // getContextReferences

  /**
   * Returns true if and only if any of this card's class references maps to the given authentication class.
   *
   * @param authCls The authentication class reference.
   * @return True if any of this card's class references maps to the given authentication class.
   */
  public boolean isClassRef(AuthClassType authCls)
  {
    TrustedProviderProtocol trustedProtocol = getMeDescriptor();
    // Matching goes through native classes, so a class ref counts only if the SAML 2 descriptor
    // maps it to authCls.
    for (String classRef : m_ctxClassRefs) {
      if (CollectionUtil.isObjectIn(authCls, trustedProtocol.getNativeClasses(classRef))) {
        return true;
      }
    }
    return false;
  }

  protected void setBinding(String binding)
  {
    m_binding = binding;
  }

  @Override
  public void setNoRefs()
  {
    // The inherited references are cleared first, and then this card's class refs are cleared too.
    super.setNoRefs();

    m_ctxClassRefs.clear();

  } // setNoRefs

  /**
   * Returns the SAML 2 binding used for authentication requests.
   *
   * @return The SAML 2 binding.
   */
  public String getBinding()
  {
    return m_binding;
  }

  /**
   * Returns the endpoint for the SAML 2 binding used for authentication requests.
   *
   * @return The binding endpoint.
   */
  public Endpoint getBindingEndpoint()
  {
    return m_endpoint;
  }

  protected void setBindingEndpoint(Endpoint endpoint)
  {
    m_endpoint = endpoint;
  }

  /**
   * Returns the flag indicating whether to automatically determine the requested subject identifier format
   * for the target SAML2 identity provider.
   *
   * @return True to determine automatically.
   */
  public boolean isAutoRequestedSubjectIdentifierFormat()
  {
    return m_autoRequestedSubjectIdentifierFormat;
  }

  /**
   * Sets the flag indicating whether to automatically determine the requested subject identifier format
   * for the target SAML2 identity provider.
   *
   * @param autoRequestedSubjectIdentifierFormat The new flag.
   */
  public void setAutoRequestedSubjectIdentifierFormat(boolean autoRequestedSubjectIdentifierFormat)
  {
    m_autoRequestedSubjectIdentifierFormat = autoRequestedSubjectIdentifierFormat;

    // If not automatically determining then make sure a default setting is loaded.
    if ((m_autoRequestedSubjectIdentifierFormat == false) && !StringUtil.isDefined(getRequestedSubjectIdentifierFormat())) {
      m_requestedSubjectIdentifierFormat = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
    }
  }

  public String getRequestedSubjectIdentifierFormat()
  {
    return m_requestedSubjectIdentifierFormat;
  }

  /**
   * Sets the preferred subject identifier format to request from the identity provider. An alias is
   * translated to the full format URI.
   *
   * @param format The requested format; null or empty, or "auto" for automatic determination.
   */
  public void setRequestedSubjectIdentifierFormat(String format)
  {
    // Any defined value other than "auto" (in any case) turns automatic determination off.
    if (StringUtil.isDefined(format) && !"auto".equalsIgnoreCase(format)) {
      m_autoRequestedSubjectIdentifierFormat = false;
    } else {
      // Null, empty or "auto" stores the unspecified format and turns automatic determination back
      // on.
      format = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
      m_autoRequestedSubjectIdentifierFormat = true;
    }
    // Ensure the format is a fully qualified URI.
    String uri = SAML2Constants.ALIAS_TO_NAME_FORMAT.get(format);
    if (uri != null) {
      // Translate the alias to the named ID format URI.
      format = uri;
    }
    m_requestedSubjectIdentifierFormat = StringUtil.notEmpty(format);
  }

  /**
   * Returns the flag indicating whether an authentication request is built in an abbreviated form that
   * omits the requested subject.
   *
   * @return The flag indicating whether an authentication request is built in an abbreviated form.
   */
  public boolean isOmitRequestedSubject()
  {
    return m_omitRequestedSubject;
  }

  /**
   * Sets the flag indicating whether an authentication request is built in an abbreviated form that
   * omits the requested subject. A value of true causes the abbreviated form to be used.
   *
   * @param omitRequestedSubject The new option flag.
   */
  public void setOmitRequestedSubject(boolean omitRequestedSubject)
  {
    m_omitRequestedSubject = omitRequestedSubject;
  }

  /**
   * Returns true.
   *
   * @return True.
   */
  @Override
  public boolean isIntroducable()
  {
    return true;
  }

  /**
   * Sends an authentication request to the trusted provider.
   *
   * @param session The NIDP session.
   * @throws Exception When an error occurs.
   */
  @Override
  public void sendAuthnRequest(NIDPSession session) throws Exception
  {
    sendAuthnRequest(session, null, null);
  } // sendAuthnRequest

  protected void sendAuthnRequest(NIDPSession session, NIDPPrincipal nidp, AuthenticationContract contract) throws Exception
  {
    boolean isPassive = false;
    OSPRequestContext request = OSPRequestContext.getThreadLocal();
    // Any "intro" parameter, even an empty one, makes the request passive.
    if (request.getRequest().getParameter("intro") != null){
      isPassive = true;
    }
    SAML2SSOProfile ssoProfile = new SAML2SSOProfile(getService(), session, getMeProvider(), contract);
    // Set the target.
    String target = ssoProfile.getTarget();
    // The profile's target wins; the card's endpoint URL is used only when no target is defined.
    if (!StringUtil.isDefined(target)) {
      target = getEndpointUrl();
    }
    // isPassive goes into both passive-related arguments, so an intro request is sent with both
    // set.
    ssoProfile.sendRequest(this, nidp, target, true, getConsent(), isPassive, isPassive, false);
  }

  @Override
  public boolean sendRequestToIDP(NIDPSession session, NIDPSessionData data, AuthenticationContract contract)
    throws Exception
  {
    return sendRequestToIDP(session, data, null, contract);
  }

  /**
   * Sends an authentication request to the specified provider within the given session.
   *
   * @param session The NIDP session.
   * @param data The session data used to complete the request.
   * @param nidp The principal, if any.
   * @param contract The current authentication contract.
   * @return Always true.
   * @throws Exception When an error occurs.
   */
  @Override
  public boolean sendRequestToIDP(NIDPSession session, NIDPSessionData data, NIDPPrincipal nidp, AuthenticationContract contract)
    throws Exception
  {
    // Send the request.
    OSPRequestContext.getThreadLocal().addPathElement(getId());
    sendAuthnRequest(session, nidp, contract);

    return true;
  } // sendRequestToIDP

  /**
   * Sends an introductory request to the specified provider within the given session.
   *
   * @param session The NIDP session.
   * @param contract The current authentication contract.
   * @param target The intro provider target.
   * @return Always true.
   * @throws Exception When an error occurs.
   */
  @Override
  public boolean sendIntroRequest(NIDPSession session, AuthenticationContract contract, String target)
    throws Exception
  {
    SAML2SSOProfile ssoprof = new SAML2SSOProfile(getService(), session, getMeProvider(), contract);
    // Intro requests are always sent with both passive-related flags set to true.
    ssoprof.sendRequest(this, null, target, true, getConsent(),
                        true, true, false);
    return true;
  } // sendIntroRequest

  /**
   * Returns the requested context of this card, class references or
   * declaration references as configured.
   *
   * @return The context; null if none.
   */
  public SAML2RequestedAuthnContext getRequestContext()
  {
    Collection<? extends String> context;
    // Only CLASS_REF and DECL_REF contexts produce a result; any other type returns null.
    switch (getContextType()) {
      case CLASS_REF:
        context = getContextClassRefs();
        break;
      case DECL_REF:
        context = getContextStatementRefs();
        break;
      default:
        return null;
    }
    // An empty reference list gives null rather than an empty requested context.
    if (CollectionUtil.isEmpty(context)) {
      return null;
    }

    // Create the reference context.
    SAML2RequestedAuthnContext refContext
      = new SAML2RequestedAuthnContext(getContextType() == CFGSAML2IDPAccessSettings.RequestContextType.CLASS_REF);
    refContext.setComparison(getContextComparisonType());
    // Copy all the references.
    for (String ref : context) {
      refContext.addReference(ref);
    }
    // Return the complete context.
    return refContext;
  } // getRequestContext

  /**
   * Returns true if and only if this card can be used to service the given request subject of
   * the given reference context, which means that its statement reference context must obey
   * the comparison options.
   *
   * @param request The authentication request.
   * @return The true if and only if this card can be used to service the given context.
   */
  @Override
  protected boolean isProxyableReference(AuthnRequest request)
  {
    // All comparison options must be configured for allowance.
    if (request.isRequestForMinimum() && !isCompareMinimum()) {
      return false;
    }
    if (request.isRequestForMaximum() && !isCompareMaximum()) {
      return false;
    }
    if (request.isRequestForBetter() && !isCompareBetter()) {
      return false;
    }
    if (request.isRequestForExact() && !isCompareExact()) {
      return false;
    }
    // Only after the comparison checks pass does the inherited reference check run.
    return super.isProxyableReference(request);
  } // isProxyableReference

  /**
   * Returns the context for a proxy request using this card, if any.
   *
   * @param request The authentication request.
   * @return The context for the proxy request.
   */
  public SAML2RequestedAuthnContext getProxiedRequestContext(AuthnRequest request)
  {
    Collection<String> mechcCtx = new ArrayList<String>();
    Collection<String> stmtCtx = new ArrayList<String>();
    // A false result here, such as when the request has no context, means no proxied context is
    // built.
    if (!fillContextLists(request, mechcCtx, stmtCtx)) {
      return null;
    }

    // Determine whether any class references have been identified.
    boolean hasRemote = mechcCtx.size() > 0;

    // Use the requested comparison where applicable.
    AuthnContextComparisonType compareType = AuthnContextComparisonType.UNSPECIFIED;
    if (request instanceof SAML2AuthnRequest) {
      compareType = ((SAML2AuthnRequest) request).getCompare();
    }

    return new SAML2RequestedAuthnContext((hasRemote ? mechcCtx : stmtCtx), compareType, hasRemote);
  } // getProxiedRequestContext

  /**
   * Populates the given context lists with this card's references that match the request's references.
   * Class references go to the first list, statement references to the second.
   * <p>
   * If the "anyAuthentication" value is requested then all of this card's references are added, falling back
   * to its class references.
   *
   * @param request The authentication request.
   * @param mechCtxt The collection to fill with class references.
   * @param stmtCtxt The collection to fill with any statements.
   * @return True if and only if there was a successful filling of the collection.
   */
  public boolean fillContextLists(AuthnRequest request, Collection<String> mechCtxt, Collection<String> stmtCtxt)
  {
    Collection<? extends String> requestRefs = request.getReferences();

    // Nothing to work with.
    if (!request.hasRequestedContext() || CollectionUtil.isEmpty(requestRefs)) {
      return false;
    }

    // Get all available context.
    Collection<? extends String> availContext = getContextReferences(request);

    // The descriptor is for this provider; the request's descriptor is for the initiating provider.
    SAML2Protocol framework = getMeDescriptor();
    TrustedProviderProtocol initiatingFramework = request.getMeDescriptor();
    // The same protocol allows direct string matching; different protocols must go through native
    // classes.
    boolean sameProtocol = framework.getProtocolID().equals(initiatingFramework.getProtocolID());

    // Use class context when the request refers to classes, statements otherwise.
    Collection<String> context = stmtCtxt;
    if (request.refersToClass()) {
      context = mechCtxt;
    }

    // Copy each match, maintaining the order of the sender's context.
    for (String requestRef : requestRefs) {
      // The any-authentication reference stops the loop and adds all available references,
      // whatever its position.
      if (requestRef.equals("/uri/anyauthentication")) {
        // If no references are available, fall back to the class refs and put them in the class
        // list.
        if (CollectionUtil.isEmpty(availContext)) {
          // Try using this card's class references as targets.
          if (CollectionUtil.isEmpty(getContextClassRefs())) {
            // With no references and no class refs there is nothing to offer, so the request is
            // not proxyable.
            return false;
          }

          availContext = getContextClassRefs();
          context = mechCtxt;
        }

        context.addAll(availContext);
        return true;
      }
      // Each request reference is checked against every available reference, so output follows the
      // request's order. Duplicates are possible when several request refs match one availRef.
      for (String availRef : availContext) {
        // Across protocols class references match through their native classes, otherwise they must be equal.
        if (request.refersToClass()) {
          if (!sameProtocol) {
            // Across protocols a reference matches when the two sides share at least one native
            // class.
            if (CollectionUtil.isAnyObjectIn(framework.getNativeClasses(availRef),
                                             initiatingFramework.getNativeClasses(requestRef))) {
              context.add(availRef);
            }
          }
          else if (availRef.equals(requestRef)) {
            context.add(availRef);
          }
        }
        // Statement context references must match as well.
        else if (availRef.equals(requestRef)) {
          context.add(availRef);
        }
      }
    }
    // Filled and therefore proxyable.
    return true;
  } // fillContextLists

  /**
   * Returns true if and only if this card can be used to service the given context and supports the NameID
   * policy of the request.
   *
   * @param initiatingAuthnRequest The request.
   * @return True if and only if this card can be used to service the given request in full.
   */
  @Override
  public boolean isProxyable(AuthnRequest initiatingAuthnRequest)
  {
    // Must have an allowable context class.
    if (!isProxyableReference(initiatingAuthnRequest)) {
      return false;
    }

    // The requested NameID format, if any.
    String requestedSubjectFedTerm = null;
    if (initiatingAuthnRequest instanceof SAML2AuthnRequest) {
      requestedSubjectFedTerm = ((SAML2AuthnRequest) initiatingAuthnRequest).getNameIDFormat();
    }

    SAML2Protocol thisFramework = getMeDescriptor();
    TrustedProviderProtocol initiatingFramework = initiatingAuthnRequest.getMeDescriptor();

    // Compare the translated NameID policies of the request and of this card.
    boolean allowCreate = true;
    if (initiatingAuthnRequest instanceof SAML2AuthnRequest) {
      allowCreate = ((SAML2AuthnRequest) initiatingAuthnRequest).allowCreateNameID();
    }
    // Both policies are reduced to the same integer scale so the two sides can be compared.
    int initiatorTermSetting = initiatingFramework.getTranslatedNameIDPolicy(requestedSubjectFedTerm, allowCreate);
    int targetTermSetting = thisFramework.getTranslatedNameIDPolicy(getNameIDFormat(), getFederateFromLogin());

    // Initiator setting 2 is accepted whatever the target allows.
    if (initiatorTermSetting == 2) {
      return true;
    }
    else if ((initiatorTermSetting == 0) || (initiatorTermSetting == 1)) {
      if ((targetTermSetting == 0) || (targetTermSetting == 1)
          || (targetTermSetting == 3)) {
        return true;
      }
      else if (targetTermSetting == 2) {
        return false;
      }
    }

    // The last resort, the access point's policy permits support for either identifier.
    if ((targetTermSetting != 0)
        && (targetTermSetting != 1)
        && (targetTermSetting != 2)) {

      // Get the access points policy that we need to check against.
      SPAccessPolicy accessPointPolicy = (SPAccessPolicy) initiatingAuthnRequest.getProvider()
        .getAccessPointPolicy(initiatingAuthnRequest.getProviderID());

      if (accessPointPolicy.allowPersistentIdentifier() || accessPointPolicy.allowTransientIdentifier()) {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  /**
   * Sets the binding to one that is acceptable; whenever possible Artifact will be used
   * followed by POST and then Redirect.
   *
   * @throws CoreInitializationException If no available binding can be found.
   */
  public void setBinding()
    throws CoreInitializationException
  {
    SSODescriptor thisSpDescriptor = (SSODescriptor) getMeDescriptor().getPrimaryMeSP().getMetadata();
    IDPSSODescriptor thisIdPDescriptor = (IDPSSODescriptor) getTrustedProvider().getMetadata();
    AccessPolicy aggregateProviderPolicy = getTrustedProvider().getAccessPoint(getProviderID()).getPolicy();

    // The binding is reset first, so a failed search can never keep a stale earlier binding.
    m_binding = null;

    // Artifact is tried first, then POST, then Redirect; each later step runs only if no binding
    // or no endpoint was found yet.
    if (thisSpDescriptor.supportsArtifactResolution() && thisIdPDescriptor.supportsSingleSignOnServiceArtifact()
        && aggregateProviderPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact")) {
      m_binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
      // A target from the access-point policy overrides the endpoint given in the IdP metadata.
      String target = (aggregateProviderPolicy != null) ? aggregateProviderPolicy.getSingleSignOnServiceEndpoint(
          m_binding) : null;
      if (StringUtil.isDefined(target)) {
        m_endpoint = new SAML2Profile.ManufacturedEndpoint(target, m_binding);
      } else {
        m_endpoint = thisIdPDescriptor.getSingleSignOnServiceEndpoint(m_binding);
      }
    }
    // POST is also tried when Artifact was chosen but no endpoint could be resolved for it.
    if ((m_binding == null || m_endpoint == null)&& thisIdPDescriptor.supportsSingleSignOnServicePost()
        && aggregateProviderPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST")) {
      m_binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
      String target = (aggregateProviderPolicy != null) ? aggregateProviderPolicy.getSingleSignOnServiceEndpoint(
          m_binding) : null;
      if (StringUtil.isDefined(target)) {
        m_endpoint = new SAML2Profile.ManufacturedEndpoint(target, m_binding);
      } else {
        m_endpoint = thisIdPDescriptor.getSingleSignOnServiceEndpoint(m_binding);
      }
    }
    if ((m_binding == null || m_endpoint == null) && thisIdPDescriptor.supportsSingleSignOnServiceRedirect()
        && aggregateProviderPolicy.isBindingAllowedForSSO("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
      m_binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
      String target = (aggregateProviderPolicy != null) ? aggregateProviderPolicy.getSingleSignOnServiceEndpoint(
          m_binding) : null;
      if (StringUtil.isDefined(target)) {
        m_endpoint = new SAML2Profile.ManufacturedEndpoint(target, m_binding);
      } else {
        m_endpoint = thisIdPDescriptor.getSingleSignOnServiceEndpoint(m_binding);
      }
    }
    // A binding without an endpoint counts as failure, as does no binding at all.
    if (m_binding == null || m_endpoint == null) {
      throw new CoreInitializationException("No available binding at provider or no provider binding can be used due to configured policy.");
    }
  } // setBinding

  @Override
  public StringBuilder buildString(StringBuilder sb, int tab)
  {
    sb = super.buildString(sb, tab);

    StringUtil.toStringAbbreviated(sb, "SSO endpoint", getBindingEndpoint(), tab + 1);
    StringUtil.toString(sb, "Binding", getBinding(), tab + 1);
    StringUtil.toStringLabeled(sb, "Context class references", getContextClassRefs(), tab + 1);
    StringUtil.toString(sb, "Context comparison type", getContextComparisonType(), tab + 1);
    StringUtil.toString(sb, "Consent", getConsent(), tab + 1);
    // The requested format is printed only when automatic determination is off.
    if (isAutoRequestedSubjectIdentifierFormat()) {
      StringUtil.toString(sb, "Automatically determine requested subject identifier format",
                          Boolean.valueOf(isAutoRequestedSubjectIdentifierFormat()), tab + 1);
    } else {
      StringUtil.toString(sb, "Requested subject identifier format", getRequestedSubjectIdentifierFormat(), tab + 1);
    }
    return sb;
  } // buildString
}
