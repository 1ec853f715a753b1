package internal.osp.oidp.service;

import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.ldap.jndi.JNDIConnection;
import internal.atlaslite.jcce.net.HttpDomain;
import internal.atlaslite.jcce.net.Origin;
import internal.atlaslite.jcce.xml.w3c.XML;
import internal.osp.framework.OSPService;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.ProvidedService;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.util.StackTraceSignature;
import internal.osp.framework.util.StackTraceSignatureEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAuthenticationService;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.DiscoveryProtocol;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.servlets.handler.external.ExternalHandlerDescriptor;
import internal.osp.oidp.service.session.NIDPSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.apache.xml.security.Init;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class NIDPAuthenticationFederationService<C extends CFGAuthenticationService> extends OSPService<C> {
  public static final String INIT_PARAM_SIGN_POST = "SignPost";

  private static final String INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY = "identityRetirementFreq";

  // One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
  private static final long INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEFAULT = 7 * 24 * 1000L * 60L * 60L;

  // One day in milliseconds, 86,400,000. Configured values below this are raised to it, except the
  // value for never.
  private static final long INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_MINIMUM = 1 * 24 * 1000L * 60L * 60L;

  // A frequency of zero means identities are never retired. It is exempt from the minimum clamp.
  public static final long INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_NEVER = 0;

  public static final String INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEBUG_LABEL = "debug";

  // One minute in milliseconds. It is used only when the parameter equals the debug label,
  // ignoring case.
  public static final long INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEBUG = 60000L;

  private ConfigurationManager m_ConfigManager;

  private final Properties m_SecurityProperties;

  private String m_ProxyChannel;

  private HttpDomain m_CommonDomain;

  private boolean m_showLogoutConfirmation;

  private boolean m_DoSPIntros;

  private boolean m_DoIDPIntros;

  private boolean m_RequireSignedAuthRequest;

  private boolean m_RequireSignedAssertions;

  private boolean m_SignPOST;

  private long m_lIdentityRetirementFreq;

  private boolean m_UserOverwrite;

  private final Collection<String> m_JSPPublicAccess;

  private final Collection<DiscoveryProtocol> m_DiscoveryProtocols;

  protected NIDPAuthenticationFederationService(final C config, final OSPTenant tenant, final Properties securityProperties) throws Exception {
    super(config, tenant);

    // store our security properties
    m_SecurityProperties = securityProperties;

    // This is a set, so adding the same public page more than once keeps a single entry.
    m_JSPPublicAccess = new HashSet<String>();
    m_DiscoveryProtocols = new ArrayList<DiscoveryProtocol>();

    // handle our initialization parameters
    setIdentityRetirementFreq(INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEFAULT);
    final String identityRetirementFreq = getParameter(INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY);
    if (identityRetirementFreq != null) {
      if (identityRetirementFreq.equalsIgnoreCase(INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEBUG_LABEL)) {
        setIdentityRetirementFreq(INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_DEBUG);
      }
      else {
        try {
          long freq = Long.parseLong(identityRetirementFreq);
          // For example, a configured 3,600,000 (one hour) becomes 86,400,000. Negative values are
          // raised the same way, while 0 is kept.
          if (INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_MINIMUM > freq && INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_NEVER != freq) {
            freq = INIT_PARAM_IDENTITY_RETIREMENT_FREQUENCY_MINIMUM;
          }

          setIdentityRetirementFreq(freq);
        }
        catch (final Throwable thr) {
          // nothing to do
        }
      }
    }
    setUserOverwrite(getBooleanParameter("AllowUserOverwrite", false));
    final String signPOST = getParameter(INIT_PARAM_SIGN_POST);
    // An empty or missing value leaves signPOST at false. Any text other than "true" (ignoring
    // case) also gives false.
    if (signPOST != null && signPOST.length() > 0) {
      setSignPOST(Boolean.parseBoolean(signPOST));
    }

    // load up our static internal class(es)
    Init.init();
    XML.register(NIDPConstants.SCHEMA_PATH);
  }

  /**
   * Initialize the service to be operational
   *
   * @param configManager The configuration manager
   * @param config The OSP service tenant configuration this service is operating on top of
   * @param workingDir The working directory of the service (framework/tenant/service)
   *
   * @throws Exception If an exception occurs while initializing
   */
  protected void initialize(final ConfigurationManager configManager, final C config, final File workingDir) throws Exception {
    // The manager must be stored before the next call, because getConfigurationManager() reads
    // this field.
    m_ConfigManager = configManager;

    // initialize our configuration manager for general use
    getConfigurationManager().initialize(config, workingDir);

    // place our public JSPs in the JSP allow list
    setPublicJSPs(getConfigurationManager().getPublicPages());

    // handle our proxy channel
    m_ProxyChannel = "http://127.0.0.1:8181/";

    // SP and IDP introductions are enabled only when a matching domain is configured.
    m_DoSPIntros = configManager.getSPIntroDomain() != null;
    m_DoIDPIntros = configManager.getIDPIntroDomain() != null;
    m_CommonDomain = configManager.getIDPIntroCommonDomain();
    m_showLogoutConfirmation = configManager.isShowLogoutConfirmation();
    m_RequireSignedAuthRequest = configManager.getRequireSignedAuthnRequests();

    // if we are not doing IDP introductions then we do not need to store any discovery protocols so disregard the list
    if (!doIDPIntros()) {
      // With IDP introductions off, the list is kept empty.
      m_DiscoveryProtocols.clear();
    }
    else {
      for (final ProtocolDescriptor<?> desc : getDescriptors()) {
        if (desc instanceof DiscoveryProtocol) {
          final MeProvider me = desc.getMeIDP(desc.getPrimaryHTTPInterface());
          // Only protocols whose local IDP has at least one trusted entity can take part in
          // discovery. The list is appended to, so calling initialize() again would add
          // duplicates.
          if (me != null && me.getTrustedEntityCount() > 0) {
            m_DiscoveryProtocols.add((DiscoveryProtocol)desc);
          }
        }
      }
    }
  }

  /**
   * Stop this service and and clean up any resources it was using
   */
  protected void stop() {
    if (m_ConfigManager != null) {
      m_ConfigManager.close();
    }

    // A null manager is what isStopped() tests. Many getters dereference it without a check, so
    // they throw once the service is stopped.
    m_ConfigManager = null;
  }

  protected boolean isStopped() {
    return m_ConfigManager == null;
  }

  /**
   * Get the security properties associated with this service
   *
   * @return This service's security properties
   */
  public Properties getSecurityProperties() {
    return m_SecurityProperties;
  }

  /**
   * Get the list of {@link ProvidedService provided services} this service can provide
   *
   * @return The list of {@link ProvidedService provided services} this service can provide
   */
  public Collection<? extends ProvidedService> getProvidedServices() {
    return Collections.singleton(ProvidedService.Authentication);
  }

  /**
   * Determine whether we debug
   *
   * @return Whether we debug
   */
  public boolean isDebug() {
    // This returns false rather than throwing when the service is not initialized or has stopped.
    return getConfigurationManager() != null && getConfigurationManager().isDebug();
  }

  /**
   * Get our configuration manager
   *
   * @return Our configuration manager
   */
  public ConfigurationManager getConfigurationManager() {
    return m_ConfigManager;
  }

  /**
   * Set our configuration manager
   *
   * @param mgr The configuration manager
   */
  protected void setConfigManager(final ConfigurationManager mgr) {
    m_ConfigManager = mgr;
  }

  /**
   * Determines if the federation service is running in enterprise mode
   *
   * @return <code>true</code> if running in enterprise mode; <code>false</code> if not
   */
  public boolean isEnterpriseMode() {
    return false;
  }

  /**
   * Determines if the federation service is running in app server mode
   *
   * @return <code>true</code> if running in app server mode; <code>false</code> if not
   */
  public boolean isAppServerMode() {
    return false;
  }

  public void setRequireSignedAssertions(final boolean flag) {
    m_RequireSignedAssertions = flag;
  }

  public void setSignPOST(final boolean flag) {
    m_SignPOST = flag;
  }

  public void setUserOverwrite(final boolean flag) {
    m_UserOverwrite = flag;
  }

  public void setIdentityRetirementFreq(final long idRetFreq) {
    m_lIdentityRetirementFreq = idRetFreq;
  }

  public boolean getUserOverwrite() {
    return m_UserOverwrite;
  }

  /**
   * @return the protocol provider common domain (may be <code>null</code>)
   */
  public HttpDomain getCommonDomain() {
    return m_CommonDomain;
  }

  /**
   * @return the back channel proxy URL for protocol exchanges
   */
  public String getProxyBackChannel() {
    return m_ProxyChannel;
  }

  public long getIdentityRetirementFreq() {
    return m_lIdentityRetirementFreq;
  }

  public boolean getSignPOST() {
    return m_SignPOST;
  }

  public boolean getReqSignedAuthRequest() {
    return m_RequireSignedAuthRequest;
  }

  public boolean getRequireSignedAssertions() {
    return m_RequireSignedAssertions;
  }

  public boolean isShowLogoutConfirmation() {
    return m_showLogoutConfirmation;
  }

  /**
   * Determine if we do SP introductions
   *
   * @return Whether we do SP introductions
   */
  public boolean doSPIntros() {
    return m_DoSPIntros;
  }

  /**
   * Determine if we do IDP introductions
   *
   * @return Whether we do IDP introductions
   */
  public boolean doIDPIntros() {
    return m_DoIDPIntros;
  }

  /**
   * Get the state of the globaly cookies Http Only
   *
   * @return The state of the globaly cookies Http Only
   */
  public TernaryValue getCookiesHttpOnly() {
    TernaryValue def = TernaryValue.UNDEFINED;

    // UNDEFINED is returned until a configuration is loaded. Only the manager and its
    // configuration are null-checked here, not the user interface section.
    if (getConfigurationManager() != null && getConfigurationManager().getConfiguration() != null) {
      def = getConfigurationManager().getConfiguration().getUserInterface().getCookiesHttpOnly();
    }

    return def;
  }

  public Collection<? extends ProtocolDescriptor<?>> getDescriptors() {
    // This is a read-only view over the manager's live map, and it needs a running manager.
    return Collections.unmodifiableCollection(m_ConfigManager.getProtocolDescriptors().values());
  }

  /**
   * Get the list of discovery protocols
   *
   * @return A list of discovery protocols
   */
  public Collection<? extends DiscoveryProtocol> getDiscoveryProtocols() {
    return Collections.unmodifiableCollection(m_DiscoveryProtocols);
  }

  /**
   * Determine if the specified JSP is public
   *
   * @param session The session object this call is running in (if one exists)
   * @param name The name of the JSP to test
   *
   * @return whether the specified JSP is public
   */
  public boolean isPublicJSP(final NIDPSession session, final String name) {
    // Any authenticated session may reach every JSP. Without one, only pages in the public list
    // are allowed.
    return (getPublicJSPs().contains(name)) || (session != null && session.checkAuthenticated());
  }

  protected Collection<? extends String> getPublicJSPs() {
    return Collections.unmodifiableCollection(m_JSPPublicAccess);
  }

  protected void setPublicJSPs(final Collection<? extends String> publicJSPs) {
    // This adds to the existing entries and never replaces them, so pages from earlier calls stay
    // public.
    m_JSPPublicAccess.addAll(publicJSPs);
  }

  public ProtocolDescriptor<?> getDescriptor(final String pCode) {
    return m_ConfigManager.getProtocolDescriptors().get(pCode);
  }

  /**
   * Get the external handler descriptor for the specified external handler class
   *
   * @param classname The external handler class name to find the external handler descriptor for
   *
   * @return The external handler descriptor for the specified external handler class; or <code>null</code> if no external handler descriptor was found
   */
  @Deprecated
  public ExternalHandlerDescriptor getExternalHandlerDescriptor(final String classname) {
    // A null class name returns null without looking in the manager.
    return classname == null ? null : m_ConfigManager.getExternalHandlerDescriptors().get(classname);
  }

  /**
   * Retrieve a list of trusted providers
   *
   * @param isIDP Whether we should find IDPs or SPs
   *
   * @return A list of trusted providers that match the request
   */
  public Collection<? extends TrustedProvider> getTrustedProviders(final boolean isIDP) {
    // create the return list
    final Collection<TrustedProvider> providers = new ArrayList<TrustedProvider>();

    // for each protocol
    for (final ProtocolDescriptor<?> proto : getDescriptors()) {
      // get the HTTP interface
      final CFGOHTTPInterface httpIntfc = proto.getPrimaryHTTPInterface();

      // get the me provider of interest
      final MeProvider me = isIDP ? proto.getMeIDP(httpIntfc) : proto.getMeSP(httpIntfc);

      // if we got it add its providers to our list
      if (me != null) {
        providers.addAll(me.getTrustedProviders());
      }
    }
    return providers;
  }

  public Collection<? extends StackTraceSignature> getLDAPStackTraceSignatures() {

    final Collection<StackTraceSignature> retVal = new ArrayList<StackTraceSignature>();

    try {
      // This matches stack frames raised inside the JNDIConnection constructor. Building the entry
      // fails if that constructor name no longer resolves.
      final StackTraceSignatureEntry [] ldapSig = {
        new StackTraceSignatureEntry(JNDIConnection.class, "<init>")};

      retVal.add(new StackTraceSignature(ldapSig));
    }
    catch (final Exception e) {
      // if your are receiving this message then
      // you may need to change the method signatures
      // above to match what is in JNDIConnection
      System.out.println("An LDAP stack entry signature method name has changed.");
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Is the specified origin allowed for this configuration
   *
   * @param origin The {@link Origin} to test
   *
   * @return Whether the specified origin is allowed for this configuration
   */
  public boolean isOriginAllowed(final Origin origin) {
    final ConfigurationManager cfgMgr = getConfigurationManager();
    // With no configuration manager, every origin is refused.
    return cfgMgr != null && cfgMgr.isOriginWhitelisted(origin);
  }
}
