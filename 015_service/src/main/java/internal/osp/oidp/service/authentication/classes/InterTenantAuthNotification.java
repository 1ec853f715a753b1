/*
 * Sends the user to another tenant: doAuthenticate takes a value of the form tenant id, '#',
 * optional service id from the session's general data, which putInterTenantPrincipalData must have
 * stored earlier. It finds that tenant and an HTTP interface of it that matches the current
 * request, then answers with a self-posting page. That page carries a new tenant token and the
 * contract continue URL to the other tenant's app/interTenantAuth path. When the data is missing,
 * the tenant is unknown or anything throws, the class returns AUTHENTICATED, so the contract goes
 * on without the hop.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.TcpUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.authentication.TenantToken;
import internal.osp.framework.authentication.TenantTokenFactory;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.xml.schema.CFGInterTenantAuthNotification;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This is a utility authentication class that sends the user on to a different tenant.
 * The target tenant is read from the {@link NIDPSessionData} general data stored under {@link #KEY_PRINCIPAL_DATA}, and this
 * authentication class then posts a {@link TenantToken} to that tenant.
 */
public class InterTenantAuthNotification
		extends AuthenticationClass<AuthClassContext> {
	/**
	 * The {@link NIDPSessionData#getGeneralData(String) general data} key for setting in the session data.  The value is set
	 * using {@link #putInterTenantPrincipalData(NIDPSessionData, InterTenantPrincipal)}.
	 */
	public static final String KEY_PRINCIPAL_DATA = "itan.p";

	/* Class Members */

	/**
	 * Add the given inter-tenant principal data to the given session.
	 */
	public static void putInterTenantPrincipalData(NIDPSessionData session, InterTenantPrincipal principal) {
		// The service id is left out when it is "auth". For example, tenant "t1" with service
		// "auth" is stored as "t1#", and with service "hr" as "t1#hr".
		StringBuilder value = new StringBuilder();
		value.append(principal.getOtherTenantId()).append('#');
		if (!"auth".equals(principal.getOtherTenantServiceId())) {
			value.append(principal.getOtherTenantServiceId());
		}
		session.putGeneralData(KEY_PRINCIPAL_DATA, value.toString());
	}

	/* Members */

	private final CFGInterTenantAuthNotification m_config;
	private final TenantTokenFactory m_tokenFactory;

	/* Constructor */

	public InterTenantAuthNotification(CFGInterTenantAuthNotification config, NIDPAuthenticationService service,
			Properties namedArgs, Collection<? extends AuthenticationSourceReference> fallbackSourceReferences) {
		super(service, fallbackSourceReferences);

		m_config = config;
		m_tokenFactory = TenantTokenFactory.getNewInstance();
		// The TTL is set once here, and the factory is then reused for every request this instance
		// handles.
		this.getTokenFactory().setTokenTtl(this.getConfig().getTokenTTL());
	}

	/* Methods */

	protected CFGInterTenantAuthNotification getConfig() {
		return m_config;
	}

	protected TenantTokenFactory getTokenFactory() {
		return m_tokenFactory;
	}

	//AuthenticationClass

	@Override
	protected AuthClassContext createClassContext(AuthClassContext context) {
		// No extra per-class state is needed, so the incoming context is used as is.
		return context;
	}

	@Override
	protected AuthState doAuthenticate(AuthClassContext context) {
		try {
			// Removing the value rather than reading it makes it single use, so a later pass
			// through this class finds nothing and returns AUTHENTICATED.
			String interTenantData = context.getSessionData().removeGeneralData(KEY_PRINCIPAL_DATA);
			if (StringUtil.isDefined(interTenantData)) {
				String[] split = interTenantData.split("#");
				// String.split drops trailing empty strings, so "t1#" yields just ["t1"] and the
				// service falls back to "auth", while a bare "#" yields an empty array and is
				// skipped.
				if (split.length > 0) {
					String otherTenantId = split[0];
					String otherServiceId = (split.length > 1) ? split[1] : "auth";

					OSPTenant otherTenant = OSPContext.getOSPContext().getTenant(otherTenantId);
					if (otherTenant != null) {
						CFGOHTTPInterface requestInterface = OSPRequestContext.getThreadLocal().getRequestInterface();
						String scheme;
						String domain;
						int port;
						// Behind a reverse proxy, the proxy's scheme, domain and port are what the
						// browser used, so those are what the other tenant's interfaces are
						// compared against.
						if (requestInterface.isReverseProxy()) {
							scheme = requestInterface.getProxyScheme();
							domain = requestInterface.getProxyDomain();
							port = TcpUtil.getPort(scheme, requestInterface.getProxyPort());
						} else {
							scheme = requestInterface.getScheme();
							domain = requestInterface.getDomainName();
							port = TcpUtil.getPort(scheme, requestInterface.getPort());
						}
						//First, see if there's already an interface that matches.
						CFGOHTTPInterface otherRequestInterface = null;
						// The loop stops at the first interface whose scheme, domain and port all
						// equal those of the current request; scheme and domain are compared
						// ignoring case.
						for (Iterator<? extends CFGOHTTPInterface> i = otherTenant.getHttpInterfaces().iterator(); (otherRequestInterface == null)
								&& i.hasNext();) {
							CFGOHTTPInterface httpInterface = i.next();
							String httpScheme;
							String httpDomain;
							int httpPort;
							if (httpInterface.isReverseProxy()) {
								httpScheme = httpInterface.getProxyScheme();
								httpDomain = httpInterface.getProxyDomain();
								httpPort = TcpUtil.getPort(scheme, httpInterface.getProxyPort());
							} else {
								httpScheme = httpInterface.getScheme();
								httpDomain = httpInterface.getDomainName();
								httpPort = TcpUtil.getPort(scheme, httpInterface.getPort());
							}

							if (StringUtil.areReferencesEqualIgnoreCase(scheme, httpScheme)
									&& StringUtil.areReferencesEqualIgnoreCase(domain, httpDomain) && (port == httpPort)) {
								otherRequestInterface = httpInterface;
							}
						}
						// When no interface matches, the other tenant's first interface is used,
						// so the hop still happens, possibly to a different host.
						if (otherRequestInterface == null) {
							otherRequestInterface = CollectionUtil.getFirst(otherTenant.getHttpInterfaces());
						}
						UriConstructor otherTenantBaseUrl = OSPRequestContext.getRequestInterfaceBaseUrl(otherRequestInterface,
								1595, OSPContext.getOSPContext().getWebAppContextPath(),
								otherTenantId, otherServiceId);

						otherTenantBaseUrl.appendPathComponent("app");
						otherTenantBaseUrl.appendPathComponent("interTenantAuth");

						// The token names this tenant as the issuer side and the target tenant as
						// the other, so the receiving tenant can check where it came from.
						TenantToken token = this.getTokenFactory().newInstance(context.getService().getTenant().getId(), otherTenantId);
						if (!"auth".equals(otherServiceId)) {
							/*
							 * Only set the service identifier when it differs from "auth".
							 */
							token.getClaims().setServiceId(otherServiceId);
						}

						// The "selfpost" page posts the fields below to the url, handing the token
						// as Authorization and the continue URL as target to the other tenant.
						PageToShow entryPage = new PageToShow("selfpost");

						entryPage.addAttribute("url", otherTenantBaseUrl.toString());
						Map<String, String> fields = new HashMap<>();
						fields.put("Authorization", token.getCompactSerialization());
						fields.put("target", context.getContractContinueUrl().toString());
						entryPage.addAttribute("parameters", fields);

						UIResponder.jspResponse(entryPage);

						// The response has already been written, so the caller must not render
						// anything further.
						return AuthState.HANDLED_REQUEST;
					}
					// This is reached only when the tenant id from the session data does not
					// resolve.
					context.getService().getLogging().logFiner("Unable to resolve tenant '" + otherTenantId + "'.");
				}
			}
		} catch (Throwable t) {
			StackUtil.logThrowable("Unexpected error", t, context.getService().getLogging());
		}

		// This fallback covers missing data, an unresolved tenant and any exception caught above.
		return AuthState.AUTHENTICATED;
	}
}
