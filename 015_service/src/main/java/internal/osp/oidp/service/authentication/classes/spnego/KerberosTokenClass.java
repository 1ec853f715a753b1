/*
 * Authenticates a request from a base64 Kerberos token carried in an HTTP Authorization header
 * with the scheme "Bearer". The constructor picks a SPNEGO authentication source whose configured
 * factors include the Kerberos token. It throws CoreException when none matches. doAuthenticate
 * decodes the header and passes the bytes to that source's data source. On success it asks the
 * same source for the session principal and sets it on the context. A missing or unparsable
 * header, another scheme, or bad base64 leaves the result at SHOW_PAGE.
 */
package internal.osp.oidp.service.authentication.classes.spnego;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.spnego.CFGKerberosTokenAuthentication;
import internal.osp.oidp.configuration.datasource.spnego.CFGKerberosDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.ContractExecutableBase;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.spnego.KerberosDataSource;
import internal.osp.oidp.service.source.spnego.SpnegoAuthenticationSource;
import internal.osp.oidp.service.source.spnego.SpnegoDataSource;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class KerberosTokenClass
	extends ContractExecutableBase<CFGKerberosTokenAuthentication, AuthClassContext>
{
	/**
	 * Set once in the constructor and non-null whenever construction succeeds.
	 */
	private final SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource> m_krbSource;

	public KerberosTokenClass(CFGKerberosTokenAuthentication config,
					 		  NIDPAuthenticationService service,
                              Properties props,
                              Collection<? extends AuthenticationSourceReference> authSources)
		throws CoreException
	{
		super(config, service, props, authSources);

		// Use the (last) SPNEGO source that is configured for Kerberos tokens.
		SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource> krbSource = null;
		// The loop never breaks, so a later match overwrites an earlier one. For example, with
		// sources A and B both offering the factor, B is used.
		for (AuthenticationSourceReference s : authSources)
		{
			IAuthenticationSource authSource = s.getAuthenticationSource();
			if (authSource instanceof SpnegoAuthenticationSource<?, ?, ?>)
			{
				// Generic type arguments are not checked at runtime. The cast holds only because
				// sources configured with the Kerberos token factor use these types.
				@SuppressWarnings("unchecked")
				SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource> source =
					(SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource>) authSource;
				// Sources that are not SPNEGO, or that lack the Kerberos token factor, are
				// skipped.
				if (source.getConfiguredAuthFactors().contains(KerberosDataSource.KERBEROS_TOKEN_DESCRIPTION))
				{
					krbSource = source;
				}
			}
		}
		m_krbSource = krbSource;
		// Checked after the base constructor has already run with all sources.
		if (getKrbSource() == null)
		{
			throw new CoreException(new LoggableMessage("Missing required Kerberos authentication source.", Level.SEVERE));
		}
	}

	protected SpnegoAuthenticationSource<?, CFGKerberosDataSource, KerberosDataSource> getKrbSource()
	{
		return m_krbSource;
	}

	public static AuthClassType getType()
	{
		return AuthClassType.KERBEROS;
	}

	@Override
	protected AuthClassContext createClassContext(AuthClassContext context)
	{
		// No per-class context is built; the caller's context is used as is.
		return context;
	}

	@Override
	protected AuthState doAuthenticate(AuthClassContext context)
	{
		// SHOW_PAGE is the result for every path below that does not reach the data source.
		SpnegoDataSource.AuthResult result = new SpnegoDataSource.AuthResult(AuthState.SHOW_PAGE);
		HttpUtil.HttpAuthorization authorization = ServletHttpUtil.getAuthorization(context.getRequest());
		if (authorization.hasCredentials())
		{
			Map.Entry<String, String> creds = authorization.parseCredentials();
			if (creds != null)
			{
				// The scheme comparison ignores case, so "bearer" is accepted too.
				if ("Bearer".equalsIgnoreCase(creds.getKey()))
				{
					String token = creds.getValue();
					byte[] bytes = null;
					try
					{
						bytes = Base64Util.decode(token);
					}
					catch (Exception ex)
					{
						// A decode failure is logged at SEVERE and not rethrown, and bytes stays
						// null.
						context.getService().getLogging().logAuthentication("Error decoding base-64 token", ex, Level.SEVERE);
					}
					if (bytes != null)
					{
						// The chosen source's data source is a KerberosDataSource, as
						// declared by the source's type parameters.
						result = getKrbSource().getSource().authenticate(bytes, context);
						// Any state other than AUTHENTICATED is returned without touching the
						// context principal.
						if (result.getState() == AuthState.AUTHENTICATED)
						{
							// The lookup uses only the name of the principal from the token
							// result.
							NIDPPrincipal contextPrincipal = getKrbSource().getPrincipal(
								context.getSession(), new StringObjectIdentifier(result.getPrincipal().getName()));
							// When no principal is found, AUTHENTICATED is still returned but the
							// context principal is left unchanged.
							if (contextPrincipal != null)
							{
								context.setPrincipal(contextPrincipal);
							}
						}
					}
				}
			}
		}
		return result.getState();
	}
}
