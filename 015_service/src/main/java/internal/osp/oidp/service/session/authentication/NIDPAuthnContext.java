/*
 * Records one completed authentication on a session: the inner context it satisfied, the methods
 * used, when it happened and when it was last used, an optional proxied provider, the requested
 * types and the fulfilled contract parameters. Public constructors chain down to the
 * seven-argument one, which turns the incoming collections into immutable or copied forms. XML
 * comes in two layouts: a verbose one read by fromXml and written by toXML, and a concise one with
 * short names read by fromXmlConciseMultiple and written by toXmlConcise. In both layouts a
 * caller-supplied AuthnContextBuilder rebuilds the inner context from the same element.
 * getExpiration finds the governing contract through getContractFromContext and returns the
 * earlier of two deadlines: the absolute one and the inactivity one.
 */
package internal.osp.oidp.service.session.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.xml.HasToXmlConcise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Session based authentication context.
 */
public class NIDPAuthnContext implements HasBuildString, HasToXmlConcise {

  /** Interface to build an authentication context given xml. */
  public interface AuthnContextBuilder {

    /** Builds a authentication context from xml. */
    public AuthnContext fromXml(Element xml, NIDPAuthenticationService service);

    /** Builds a authentication context from the concise xml form. */
    public AuthnContext fromXmlConcise(Element xml, NIDPAuthenticationService service);
  }
  /**
   * Verbose element name: fromXml reads every such direct child, and toXML appends one per
   * instance.
   */
  private static final String LEGACY_CONTEXT_ELEMENT = "Context";

  /** Returns a collection of NIDPAuthnContext interpreted from XML. */
  public static Collection<? extends NIDPAuthnContext> fromXml(Element xml, NIDPAuthenticationService service, AuthnContextBuilder builder) {
    // Only direct children with this name and no namespace are read; any other children are
    // ignored.
    Collection<Element> elems = XMLUtil.getChildElementsNS(xml, Namespace.NULL, LEGACY_CONTEXT_ELEMENT);
    if (CollectionUtil.isEmpty(elems)) {
      // When there are no matching children, a shared empty list is returned rather than null.
      return Collections.emptyList();
    }
    Collection<NIDPAuthnContext> retval = new ArrayList<>(elems.size());
    for (Element xmlNode : elems) {
      // Each element goes through the private verbose constructor; with a null builder the
      // resulting instance has a null inner context.
      retval.add(new NIDPAuthnContext(xmlNode, service, builder));
    }
    return retval;
  }
  /**
   * Concise element name; the short attribute names below belong to the concise layout and the
   * LEGACY_ names to the verbose one.
   */
  private static final String TAG_NAME = "C";

  private static final String LEGACY_INSTANT_ATTRIBUTE = "AuthInstant";
  private static final String ATTR_AUTH_INSTANT = "ai";
  private static final String LEGACY_PROXIED_ATTRIBUTE = "ProxiedProvider";
  private static final String ATTR_PROXIED_PROVIDER = "pp";
  private static final String LEGACY_LASTUSED_ATTRIBUTE = "lastUsed";
  private static final String ATTR_LAST_USED = "lu";
  /**
   * Both layouts use this attribute for the method list, so readers and writers of either form
   * agree on it.
   */
  private static final String ATTR_AUTH_METHODS = "am";
  /**
   * Read only by the verbose constructor, where its presence takes precedence over the method
   * list; no writer here emits it.
   */
  private static final String ATTR_AUTHENTICATION_TYPES = "authTypes";
  private static final String LEGACY_ATTR_REQUESTED_AUTHENTICATION_TYPES = "reqAuthTypes";
  private static final String ATTR_REQUESTED_AUTH_TYPES = "rat";
  private static final String LEGACY_TAG_CONTRACT_PARAMETERS = "ContractParams";
  private static final String TAG_CONTRACT_PARAMETERS = "cp";
  private static final String TAG_PARAMETER = "p";
  private static final String ATTR_NAME = "n";
  private static final String ATTR_VALUE = "v";
  private final NIDPAuthenticationService m_service;
  private final AuthnContext m_context;
  private final Collection<? extends AuthContextMethod> m_authMethods;
  /**
   * The only mutable timestamp; setLastUsedTime moves it forward, which pushes back the inactivity
   * deadline in getExpiration.
   */
  private long m_lastUsedTime;
  /**
   * Null stands for "none requested"; getRequestedAuthenticationTypes turns that into an empty
   * collection.
   */
  private Collection<? extends AuthClassType> m_requestedAuthenticationTypes = null;
  /**
   * Fixed at construction; it is the base of the absolute deadline and the fallback for a missing
   * last-used time.
   */
  private final long m_authnInstant;
  private String m_proxiedProvider;
  private final Map<String, String> m_fulfilledContractParameters;

  /** Builds an authentication context given a source. */
  public NIDPAuthnContext(NIDPAuthenticationService service, AuthnContext context, AuthContextMethod authMethod) {
    // A null method becomes an empty method list, and no contract parameters are recorded.
    this(service, context, (null == authMethod) ? Collections.emptyList() : Collections.singleton(authMethod), Collections.emptyMap());
  }

  /**
   * Constructor taking the list of authentication types as well as the information that were already gathered in the earlier
   * session.
   *
   * @param service NIDP authentication service.
   * @param context The context to be used by this object.
   * @param authMethods
   * @param fulfilledContractParameters
   */
  public NIDPAuthnContext(NIDPAuthenticationService service, AuthnContext context, Collection<? extends AuthContextMethod> authMethods, Map<? extends String, ? extends String> fulfilledContractParameters) {
    this(service, context, null, authMethods, fulfilledContractParameters);
  }

  /**
   * Constructor taking proxied provider information.
   *
   * @param service NIDP authentication service.
   * @param context The context to be used by this object.
   * @param proxiedProvider
   * @param authMethods
   * @param fulfilledContractParameters
   */
  public NIDPAuthnContext(NIDPAuthenticationService service, AuthnContext context, String proxiedProvider, Collection<? extends AuthContextMethod> authMethods, Map<? extends String, ? extends String> fulfilledContractParameters) {
    // The authentication instant is now, and -1 as the last-used time makes the full constructor
    // fall back to that instant.
    this(service, context, proxiedProvider, System.currentTimeMillis(), -1, authMethods, fulfilledContractParameters);
  }

  /**
   * Constructor taking proxied provider information, authentication instant and last used time.
   *
   * @param service NIDP authentication service.
   * @param context The context to be used by this object.
   * @param proxiedProvider
   * @param authInstant
   * @param lastUsedTime
   * @param authMethods
   * @param fulfilledContractParameters
   */
  public NIDPAuthnContext(NIDPAuthenticationService service, AuthnContext context, String proxiedProvider, long authInstant, long lastUsedTime, Collection<? extends AuthContextMethod> authMethods, Map<? extends String, ? extends String> fulfilledContractParameters) {
    m_service = service;
    m_context = context;
    setProxiedProvider(proxiedProvider);
    m_authnInstant = authInstant;
    // Any non-positive value means "use the instant": with instant 5000 and lastUsedTime -1 the
    // stored last-used time is 5000, while 7000 is kept as given.
    setLastUsedTime((lastUsedTime > 0) ? lastUsedTime : authInstant);

    // Methods are normalized: empty or null gives a shared empty list, one gives a singleton, and
    // more gives an unmodifiable copy, so later changes to the caller's collection are not seen.
    if (CollectionUtil.isEmpty(authMethods)) {
      m_authMethods = Collections.emptyList();
    } else if (authMethods.size() == 1) {
      m_authMethods = Collections.singleton(CollectionUtil.getFirst(authMethods));
    } else {
      m_authMethods = Collections.unmodifiableCollection(new ArrayList<>(authMethods));
    }

    if (CollectionUtil.isEmpty(fulfilledContractParameters)) {
      m_fulfilledContractParameters = Collections.emptyMap();
    } else if (fulfilledContractParameters.size() == 1) {
      // A single parameter is kept as an immutable singleton map built from its one entry.
      Map.Entry<? extends String, ? extends String> entry = CollectionUtil.getFirst(fulfilledContractParameters.entrySet());
      m_fulfilledContractParameters = Collections.singletonMap(entry.getKey(), entry.getValue());
    } else {
      // Several parameters are copied into a private HashMap, which getFulfilledContractParameters
      // exposes only through an unmodifiable wrapper.
      m_fulfilledContractParameters = new HashMap<>(fulfilledContractParameters);
    }
  }

  /** Builds an instance from entity form xml. */
  private NIDPAuthnContext(Element xml, NIDPAuthenticationService service, AuthnContextBuilder builder) {
    m_service = service;
    AuthnContext tmpAuthCtx = null;
    if (null != builder) {
      // The builder parses the same element this constructor reads attributes from, so the inner
      // context's data and this class's attributes share one node.
      tmpAuthCtx = builder.fromXml(xml, service);
    }

    m_context = tmpAuthCtx;
    setProxiedProvider(XMLUtil.getAttributeNS(xml, Namespace.NULL, LEGACY_PROXIED_ATTRIBUTE));
    // A missing instant attribute reads as 0.
    m_authnInstant = XMLUtil.getLongAttributeNS(xml, Namespace.NULL, LEGACY_INSTANT_ATTRIBUTE, 0);
    // The default is the instant read on the previous line, so m_authnInstant must be assigned
    // before this call; without the attribute, last-used equals the instant.
    setLastUsedTime(XMLUtil.getLongAttributeNS(xml, Namespace.NULL, LEGACY_LASTUSED_ATTRIBUTE, this.getAuthnInstant()));

    Collection<? extends AuthContextMethod> tmpAuthMethods = null;
    // When authTypes is present, it wins over the "am" list: each type is wrapped in an
    // AuthContextMethod whose two other arguments are null.
    if (XMLUtil.hasAttributeNS(xml, Namespace.NULL, ATTR_AUTHENTICATION_TYPES)) {
      Collection<AuthClassType> authTypes = AuthClassType.fromXml(xml, Namespace.NULL, ATTR_AUTHENTICATION_TYPES);
      if (!CollectionUtil.isEmpty(authTypes)) {
        Collection<AuthContextMethod> tmp = new ArrayList<>(authTypes.size());
        for (AuthClassType eachAuthType : authTypes) {
          tmp.add(new AuthContextMethod(eachAuthType, null, null));
        }

        tmpAuthMethods = Collections.unmodifiableCollection(tmp);
      }
    } else {
      // Without authTypes the method list is read from "am", the attribute toXML writes.
      tmpAuthMethods = AuthContextMethod.fromXml(xml, Namespace.NULL, ATTR_AUTH_METHODS);
    }

    // A null or empty result is replaced by a shared empty list, so getAuthMethods never returns
    // null.
    m_authMethods = (CollectionUtil.isEmpty(tmpAuthMethods) ? Collections.emptyList() : tmpAuthMethods);
    // The setter stores null when the attribute yields nothing, and a singleton or unmodifiable
    // copy otherwise.
    this.setRequestedAuthenticationTypes(AuthClassType.fromXml(xml, Namespace.NULL, LEGACY_ATTR_REQUESTED_AUTHENTICATION_TYPES));
    Element contractParameters = XMLUtil.getChildElementByTagNameNS(xml, Namespace.NULL, LEGACY_TAG_CONTRACT_PARAMETERS);
    Map<String, String> tmpParameters = null;
    // When the parameters container is absent or has no parameter children, tmpParameters stays
    // null and the map ends up empty.
    if (null != contractParameters) {
      Collection<Element> params = XMLUtil.getChildElementsNS(contractParameters, Namespace.NULL, TAG_PARAMETER);
      if (!CollectionUtil.isEmpty(params)) {
        // One parameter gives an immutable singleton map. Several parameters fill a HashMap, and a
        // repeated name keeps the value of the last element with that name.
        if (params.size() == 1) {
          Element tmp = CollectionUtil.getFirst(params);
          tmpParameters = Collections.singletonMap(XMLUtil.getAttributeNS(tmp, Namespace.NULL, ATTR_NAME), XMLUtil.getAttributeNS(tmp, Namespace.NULL, ATTR_VALUE));
        } else {
          tmpParameters = new HashMap<>(CollectionUtil.getHashInitialCapacity(params.size()));
          for (Element eachElem : params) {
            tmpParameters.put(XMLUtil.getAttributeNS(eachElem, Namespace.NULL, ATTR_NAME), XMLUtil.getAttributeNS(eachElem, Namespace.NULL, ATTR_VALUE));
          }
        }
      }
    }
    m_fulfilledContractParameters = (null == tmpParameters) ? Collections.emptyMap() : tmpParameters;
  }

  /** Builds an instance from xml. */
  private NIDPAuthnContext(Element xml, NIDPAuthenticationService service, AuthnContextBuilder builder, boolean concise) {
    // Mirrors the verbose constructor but reads the short names through XmlConciseUtil and asks
    // the builder for its concise form.
    m_service = service;
    AuthnContext tmpAuthCtx = null;
    if (null != builder) {
      tmpAuthCtx = builder.fromXmlConcise(xml, service);
    }

    m_context = tmpAuthCtx;
    setProxiedProvider(XmlConciseUtil.getAttributeNS(xml, Namespace.NULL, ATTR_PROXIED_PROVIDER));
    m_authnInstant = XmlConciseUtil.getTimeAttributeNS(xml, Namespace.NULL, ATTR_AUTH_INSTANT, 0);
    // As in toXmlConcise, the authentication instant is passed twice; in the reading direction, a
    // missing last-used attribute falls back to that instant.
    setLastUsedTime(XmlConciseUtil.getTimeAttributeNS(xml, Namespace.NULL, ATTR_LAST_USED, this.getAuthnInstant(), this.getAuthnInstant()));

    // The concise layout has no authTypes alternative; methods come only from "am".
    Collection<? extends AuthContextMethod> tmpAuthMethods = AuthContextMethod.fromXml(xml, Namespace.NULL, ATTR_AUTH_METHODS);

    m_authMethods = (CollectionUtil.isEmpty(tmpAuthMethods) ? Collections.emptyList() : tmpAuthMethods);
    this.setRequestedAuthenticationTypes(AuthClassType.fromXml(xml, Namespace.NULL, ATTR_REQUESTED_AUTH_TYPES));
    // The same parameter-map rules as in the verbose constructor apply, with the short container
    // name.
    Element contractParameters = XmlConciseUtil.getChildElementByTagNameNS(xml, Namespace.NULL, TAG_CONTRACT_PARAMETERS);
    Map<String, String> tmpParameters = null;
    if (null != contractParameters) {
      Collection<Element> params = XmlConciseUtil.getChildElementsNS(contractParameters, Namespace.NULL, TAG_PARAMETER);
      if (!CollectionUtil.isEmpty(params)) {
        if (params.size() == 1) {
          Element tmp = CollectionUtil.getFirst(params);
          tmpParameters = Collections.singletonMap(XmlConciseUtil.getAttributeNS(tmp, Namespace.NULL, ATTR_NAME), XmlConciseUtil.getAttributeNS(tmp, Namespace.NULL, ATTR_VALUE));
        } else {
          tmpParameters = new HashMap<>(CollectionUtil.getHashInitialCapacity(params.size()));
          for (Element eachElem : params) {
            tmpParameters.put(XmlConciseUtil.getAttributeNS(eachElem, Namespace.NULL, ATTR_NAME), XmlConciseUtil.getAttributeNS(eachElem, Namespace.NULL, ATTR_VALUE));
          }
        }
      }
    }
    m_fulfilledContractParameters = (null == tmpParameters) ? Collections.emptyMap() : tmpParameters;
  }

  /** Creates a new context using this instance as a source. */
  public NIDPAuthnContext create(AuthnContext context) {
    // Copies the provider, instant, methods and parameters into an instance around the new
    // context, and stamps last-used as now. Requested authentication types are not passed on, so
    // the copy starts with none.
    return new NIDPAuthnContext(this.getService(), context, this.getProxiedProvider(), this.getAuthnInstant(), System.currentTimeMillis(), this.getAuthMethods(), this.getFulfilledContractParameters());
  }

  public NIDPAuthenticationService getService() {
    return m_service;
  }

  /**
   * Stamps the current time, which restarts the inactivity window measured by getExpiration.
   */
  public void setLastUsedTime() {
    this.m_lastUsedTime = System.currentTimeMillis();
  }

  protected void setLastUsedTime(long value) {
    this.m_lastUsedTime = value;
  }

  public long getLastUsedTime() {
    return this.m_lastUsedTime;
  }

  public AuthnContext getContext() {
    return this.m_context;
  }

  public long getAuthnInstant() {
    return m_authnInstant;
  }

  public void setProxiedProvider(String proxiedProvider) {
    // Every provider value, including those from both XML readers, passes through
    // StringUtil.notEmpty before it is stored.
    this.m_proxiedProvider = StringUtil.notEmpty(proxiedProvider);
  }

  public String getProxiedProvider() {
    return m_proxiedProvider;
  }

  public Collection<? extends AuthContextMethod> getAuthMethods() {
    return this.m_authMethods;
  }

  public Collection<? extends AuthClassType> getRequestedAuthenticationTypes() {
    if (this.m_requestedAuthenticationTypes == null) {
      return Collections.emptyList();
    }

    return this.m_requestedAuthenticationTypes;
  }

  public void setRequestedAuthenticationTypes(Collection<? extends AuthClassType> requestedAuthenticationTypes) {
    // Same normalization as for methods, except that null or empty clears the field to null
    // instead of storing an empty list.
    if (!CollectionUtil.isEmpty(requestedAuthenticationTypes)) {
      if (requestedAuthenticationTypes.size() == 1) {
        this.m_requestedAuthenticationTypes = Collections.singleton(CollectionUtil.getFirst(requestedAuthenticationTypes));
      } else {
        this.m_requestedAuthenticationTypes = Collections.unmodifiableCollection(new ArrayList<>(requestedAuthenticationTypes));
      }
    } else {
      this.m_requestedAuthenticationTypes = null;
    }
  }

  public Map<? extends String, ? extends String> getFulfilledContractParameters() {
    // Returns a read-only view on each call, so callers cannot change the stored map.
    return (null == m_fulfilledContractParameters) ? Collections.emptyMap() : Collections.unmodifiableMap(m_fulfilledContractParameters);
  }

  public String getStatementURI() {
    // Null when there is no inner context; otherwise the context's own statement URI.
    return ((getContext() == null) ? null : getContext().getStatementURI());
  }

  public String getAuthStatementURI() {
    // Fallback chain: the context's statement URI, then the value of the first method whose type
    // is not INVALID, then "Remote IDP" when a provider is proxied, else "Unknown". For example,
    // with no context and methods [INVALID, X], it returns X's value.
    String tmp = getStatementURI();
    if (tmp != null) {
      return tmp;
    }

    for (AuthContextMethod eachMethod : getAuthMethods()) {
      if (eachMethod.getType() != AuthClassType.INVALID) {
        return eachMethod.getType().getValue();
      }
    }

    if (getProxiedProvider() != null) {
      return "Remote IDP";
    }

    return "Unknown";
  }

  /** Returns the known contract given the context. */
  private AuthenticationContract getContractFromContext() {
    // Without an inner context no contract can be resolved, and both timeout getters fall back to
    // the service defaults.
    if (getContext() == null) {
      return null;
    }
    // A context that is itself a contract is used directly, with no manager lookup.
    if (getContext() instanceof AuthenticationContract) {
      return (AuthenticationContract) getContext();
    }

    AuthenticationManager authManager = getService().getAuthenticationManager();
    // Lookups stop at the first hit: by statement URI, then by the protocol auth class type, and
    // finally by auth class type through getContractFromType.
    AuthenticationContract retval = authManager.getContract(getContext().getStatementURI());
    if (retval != null) {
      return retval;
    }

    retval = authManager.getContract(getContext().getProtocolAuthClassType());
    if (retval != null) {
      return retval;
    }

    return authManager.getContractFromType(getContext().getAuthClassType());
  }

  /**
   * Returns the inactivity timeout based on inactivity timeout of the corresponding contract if it is set; otherwise it returns
   * the system default inactivity timeout.
   */
  public long getInactivityTimeout() {
    // Starts at a sentinel. If there is no contract, or the contract reports that same value, the
    // service's default session timeout is returned instead.
    long inactivityTimeout = 2147483647000L;
    AuthenticationContract authCtxt = getContractFromContext();
    if (authCtxt != null) {
      inactivityTimeout = authCtxt.getInactivityTimeout();
    }

    if (inactivityTimeout != 2147483647000L) {
      return inactivityTimeout;
    }

    return getService().getDefaultSessionTimeout();
  }

  /**
   * Returns the maximun age; if no maximun age is in the corresponding contract, it returns the system default max session age
   * value.
   */
  public long getMaxAge() {
    // Same sentinel scheme as the inactivity timeout: when there is no contract or the contract
    // reports this value, the service's default max age is used.
    long maxSessionAge = 128849018820000L;
    AuthenticationContract authCtxt = getContractFromContext();
    if (authCtxt != null) {
      maxSessionAge = authCtxt.getMaxSessionAge();
    }

    if (maxSessionAge != 128849018820000L) {
      return maxSessionAge;
    }
    return getService().getDefaultSessionMaxAge();
  }

  /** Returns the expiration based on max session age and inactivity timeout settings applied to corresponding contract. */
  public long getExpiration() {
    // Resolves the max age inline with the same sentinel and default as getMaxAge, so the absolute
    // deadline matches what getMaxAge reports.
    long maxSessionAge = 128849018820000L;

    AuthenticationContract authCtxt = getContractFromContext();
    if (authCtxt != null) {
      maxSessionAge = authCtxt.getMaxSessionAge();
    }

    if (maxSessionAge == 128849018820000L) {
      maxSessionAge = getService().getDefaultSessionMaxAge();
    }

    // Worked example: instant 0 with max age 8h gives an absolute deadline of 8h; last used at 2h
    // with a 1h inactivity timeout gives 3h, so 3h is returned.
    long absoluteExpiration = getAuthnInstant() + maxSessionAge;
    long inactiveExpiration = getLastUsedTime() + getInactivityTimeout();

    // The earlier deadline wins; on a tie both values are equal, so picking the inactivity one
    // changes nothing.
    return ((inactiveExpiration <= absoluteExpiration) ? inactiveExpiration : absoluteExpiration);
  }

  /** Transforms this instance to entity form xml. */
  public void toXML(Element xml) {
    // Verbose writer, the counterpart of the private verbose constructor; methods go under "am",
    // so a reread takes the "am" branch rather than authTypes.
    Element element = XMLUtil.appendChildNS(xml, Namespace.NULL, LEGACY_CONTEXT_ELEMENT);
    XMLUtil.setAttributeNS(element, Namespace.NULL, LEGACY_INSTANT_ATTRIBUTE, Long.toString(getAuthnInstant()));
    XMLUtil.setAttributeNS(element, Namespace.NULL, LEGACY_LASTUSED_ATTRIBUTE, Long.toString(getLastUsedTime()));

    // The provider attribute is left out when there is none; the reader then passes null through
    // setProxiedProvider.
    if (getProxiedProvider() != null) {
      XMLUtil.setAttributeNS(element, Namespace.NULL, LEGACY_PROXIED_ATTRIBUTE, getProxiedProvider());
    }

    AuthContextMethod.toXml(element, Namespace.NULL, ATTR_AUTH_METHODS, getAuthMethods());
    AuthClassType.toXml(element, Namespace.NULL, LEGACY_ATTR_REQUESTED_AUTHENTICATION_TYPES, this.getRequestedAuthenticationTypes());

    if (null != getContext()) {
      // The context appends its own data into this same element, which is where builder.fromXml
      // later looks for it.
      getContext().toXML(element);
    }
    // The parameters container is written only when non-empty; on reading, its absence yields an
    // empty map, so both cases read back the same way.
    if (!CollectionUtil.isEmpty(getFulfilledContractParameters())) {
      Element elemParameters = XMLUtil.appendChildNS(element, Namespace.NULL, LEGACY_TAG_CONTRACT_PARAMETERS);
      for (Map.Entry<? extends String, ? extends String> eachEntry : getFulfilledContractParameters().entrySet()) {
        Element elemParameter = XMLUtil.appendChildNS(elemParameters, Namespace.NULL, TAG_PARAMETER);
        XMLUtil.setAttributeNS(elemParameter, Namespace.NULL, ATTR_NAME, eachEntry.getKey());
        XMLUtil.setAttributeNS(elemParameter, Namespace.NULL, ATTR_VALUE, eachEntry.getValue());
      }
    }
  }

  @Override
  /**
   * Transforms this instance to xml in the concise format.
   */
  public Element toXmlConcise(Element xml) throws XmlTransformException, CoreException {
    // Concise writer, read back by the four-argument private constructor through
    // fromXmlConciseMultiple.
    Element element = XmlConciseUtil.appendChildNS(xml, Namespace.NULL, TAG_NAME);
    XmlConciseUtil.setTimeAttributeNS(element, Namespace.NULL, ATTR_AUTH_INSTANT, getAuthnInstant(), 0);
    XmlConciseUtil.setTimeAttributeNS(element, Namespace.NULL, ATTR_LAST_USED, getLastUsedTime(), getAuthnInstant(), this.getAuthnInstant());

    XmlConciseUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXIED_PROVIDER, getProxiedProvider());

    AuthContextMethod.toXml(element, Namespace.NULL, ATTR_AUTH_METHODS, getAuthMethods());
    AuthClassType.toXml(element, Namespace.NULL, ATTR_REQUESTED_AUTH_TYPES, this.getRequestedAuthenticationTypes());

    if (null != getContext()) {
      getContext().toXmlConcise(element);
    }
    if (!CollectionUtil.isEmpty(getFulfilledContractParameters())) {
      Element elemParameters = XmlConciseUtil.appendChildNS(element, Namespace.NULL, TAG_CONTRACT_PARAMETERS);
      for (Map.Entry<? extends String, ? extends String> eachEntry : getFulfilledContractParameters().entrySet()) {
        Element elemParameter = XMLUtil.appendChildNS(elemParameters, Namespace.NULL, TAG_PARAMETER);
        XmlConciseUtil.setAttributeNS(elemParameter, Namespace.NULL, ATTR_NAME, eachEntry.getKey());
        XmlConciseUtil.setAttributeNS(elemParameter, Namespace.NULL, ATTR_VALUE, eachEntry.getValue());
      }
    }

    return element;
  }

  /** Returns a collection of NIDPAuthnContext interpreted from XML. */
  public static Collection<? extends NIDPAuthnContext> fromXmlConciseMultiple(NIDPAuthenticationService service, Element xml, AuthnContextBuilder builder) {
    // Reads every direct concise child; each one becomes an instance through the concise
    // constructor, and none yields an empty list.
    Collection<Element> elems = XmlConciseUtil.getChildElementsNS(xml, Namespace.NULL, TAG_NAME);
    if (CollectionUtil.isEmpty(elems)) {
      return Collections.emptyList();
    }
    Collection<NIDPAuthnContext> retval = new ArrayList<>(elems.size());
    for (Element xmlNode : elems) {
      retval.add(new NIDPAuthnContext(xmlNode, service, builder, true));
    }
    return retval;
  }

  @Override
  public StringBuilder buildString(StringBuilder stringb, int level) {
    // Writes a header for this object, then each field one nesting level deeper, with the
    // parameter map itself one further level below its label.
    StringUtil.toStringSimpleClass(stringb, this, level);
    StringUtil.toStringInstantWithElapsed(stringb, "Auth instant", this.getAuthnInstant(), level + 1);
    StringUtil.toStringInstantWithElapsed(stringb, "Last used time", this.getLastUsedTime(), level + 1);
    StringUtil.toString(stringb, "Authentication methods", AuthContextMethod.toSingleString(this.getAuthMethods()), level +1);
    StringUtil.toString(stringb, "Requested authentication types", XMLEnum.toSingleString(this.getRequestedAuthenticationTypes()), level + 1);
    if (!CollectionUtil.isEmpty(this.getFulfilledContractParameters())) {
      StringUtil.label(stringb, "Fulfilled contract parameters", level + 1);
      StringUtil.toString(stringb, this.getFulfilledContractParameters(), level + 2);
    }
    StringUtil.toString(stringb, "Proxied Provider", this.getProxiedProvider(), level +1);
    // The inner context is written last, at the same level as the fields.
    StringUtil.toString(stringb, this.getContext(), level + 1);

    return stringb;
  }

  public final String toString(int level) {
    // Starts with a 128-character buffer; buildString appends everything and returns that same
    // builder.
    return this.buildString(new StringBuilder(128), level).toString();
  }

  @Override
  public final String toString() {
    // Top-level rendering at nesting level 0; toString and toString(int) are final, so subclasses
    // change the output only through buildString.
    return this.toString(0);
  }
}
