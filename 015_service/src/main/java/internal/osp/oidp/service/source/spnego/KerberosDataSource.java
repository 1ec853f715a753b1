/*
 * Validates SPNEGO/Kerberos tokens against one or more service principals. The constructor writes
 * the Kerberos and JAAS settings into JVM-wide system properties. When none are configured, it
 * takes service principals from the JAAS configuration. It then creates one accept-only credential
 * and GSS context per principal, each kept in a ContextHolder. authenticate makes a fresh
 * KerberosAuthentication for each request, which offers the token to each holder's context in turn
 * under that holder's write lock and renews the context afterward. The resulting principal and any
 * response token become the AuthResult and the WWW-Authenticate header.
 */
package internal.osp.oidp.service.source.spnego;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.datasource.spnego.CFGKerberosDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosDataSource extends SpnegoDataSource<CFGKerberosDataSource> {
	///////////////////////////////////////////////////////////
	// Static Data
	///////////////////////////////////////////////////////////

	private final static String KRB_IDENTIFIER = "kerberos";
	/**
	 * The one factor reported by getConfiguredAuthFactors.
	 */
	public final static AuthFactorDescription KERBEROS_TOKEN_DESCRIPTION =
		new AuthFactorDescription(AuthFactor.Type.Other, KRB_IDENTIFIER);

	/**
	 * JAAS application entry names searched, in this order, for principal options when the
	 * configuration lists no service principals.
	 */
	private static final String[] CONFIG_NAMES = {"com.sun.security.jgss.krb5.accept", "IBMJGSSRBPM"};

	///////////////////////////////////////////////////////////
	// Member Data
	///////////////////////////////////////////////////////////

	private final GSSManager m_gssManager;
	/**
	 * One holder per service principal, filled only in the constructor. All requests share these
	 * holders, so every use goes through the holder's lock.
	 */
	private final Collection<ContextHolder> m_alGssCtx;

	///////////////////////////////////////////////////////////
	// Construction & Intitialization
	///////////////////////////////////////////////////////////

	public KerberosDataSource(CFGKerberosDataSource config, NIDPAuthenticationService service, Properties securityProperties)
		throws CoreException {
		// System properties are shared by the whole JVM, so every Kerberos or JAAS user in the
		// process sees these settings; an undefined configured value leaves the existing property
		// untouched. Any Throwable during setup is logged and rethrown as a CoreException, so
		// construction either finishes every step or fails.
		super(config, service, securityProperties);

		try {
			try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, getService().getLogging())) {
				// Configure the Kerberos properties to establish the KDC configurations
				setSystemProperty("java.security.krb5.realm", getConfig().getRealm());
				setSystemProperty("java.security.krb5.kdc", getConfig().getKdc());
				setSystemProperty("java.security.krb5.conf", getConfig().getKrbConf());
				setSystemProperty("java.security.auth.login.config", getConfig().getJaasConf());

				Collection<String> principals = getConfig().getServicePrincipals();

				// Fallback runs only when no principals are configured. The JAAS configuration is
				// refreshed after the login-config property above has been set, and the principal
				// option of every entry under each name in CONFIG_NAMES is added to the
				// configuration.
				if (getConfig().getServicePrincipals().isEmpty()) {
					// If no principals manually defined: Check the system default configs,
					final Configuration systemConfig = Configuration.getConfiguration();
					systemConfig.refresh();
					for (String nextConfigName : CONFIG_NAMES) {
						AppConfigurationEntry[] entries = systemConfig.getAppConfigurationEntry(
							nextConfigName);
						if (entries != null) {
							for (AppConfigurationEntry nextEntry : entries) {
								Object principal = nextEntry.getOptions().get("principal");
								if (principal != null) {
									getConfig().addServicePrincipal(principal.toString());
								}
							}
						}
					}
				}

				// Configure the JGSS properties to establish the GSS process
				System.getProperties().setProperty("javax.security.auth.useSubjectCredsOnly", "false");

				// Configure any optional/extended properties for Kerberos server and client processing.
				if (getService().getLogging().isLoggableTrace()) {
					// Kerberos debug output is switched on only when trace logging is enabled;
					// nothing here clears it again.
					System.getProperties().setProperty("sun.security.krb5.debug", "true");
				}

				// Get the GSS manager instance
				m_gssManager = GSSManager.getInstance();

				// Create context for each service principal in the list
				// and store it for future usage.
				m_alGssCtx = new ArrayList<>();
				GSSContext gssContext = null;

				// Each credential is acquired for both mechanisms, so one context can accept
				// either form of token.
				Oid[] mechs = new Oid[]{new Oid("1.2.840.113554.1.2.2"), // krb5
					new Oid("1.3.6.1.5.5.2") // SPNEGO
				};
				for (String servicePrincipal : principals) {
					GSSName nameKrb5Principal = getGssManager().createName(servicePrincipal, null);
					// The credential is kept in the holder so that renew can later create fresh
					// contexts from it.
					GSSCredential credKrb5 =
						getGssManager().createCredential(nameKrb5Principal, GSSCredential.DEFAULT_LIFETIME,
							mechs, GSSCredential.ACCEPT_ONLY);
					gssContext = getGssManager().createContext(credKrb5);
					m_alGssCtx.add(new ContextHolder(gssContext, credKrb5));
				}

				// The supported mechanisms are formatted only when FINER logging is enabled,
				// numbered from 0.
				Oid[] gssMechs = getGssManager().getMechs();
				if (logger.isLoggable()) {
					logger.append("Supported Mechanisms (").append(gssMechs.length).append("):\n");
					int i = 0;
					for (Oid id : gssMechs) {
						StringUtil.toString(logger, Integer.toString(i++), id, 1);
					}
				}
			}
		} catch (Throwable e) {
			StackUtil.logThrowable("Could not initialize Kerberos/GSS", e, getService().getLogging());
			throw new CoreException(
				new LoggableMessage("Error initializing Kerberos support", Level.SEVERE), e);
		}
	}

	private void setSystemProperty(String name, String value) {
		if (StringUtil.isDefined(value)) {
			System.getProperties().setProperty(name, value);
		}
	}

	///////////////////////////////////////////////////////////
	// Accessors/Mutators
	///////////////////////////////////////////////////////////

	protected GSSManager getGssManager() {
		return m_gssManager;
	}

	protected Collection<? extends ContextHolder> getGSSContexts() {
		return m_alGssCtx;
	}

	///////////////////////////////////////////////////////////
	// Data Source
	///////////////////////////////////////////////////////////

	@Override
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors() {
		return Collections.singleton(KERBEROS_TOKEN_DESCRIPTION);
	}

	///////////////////////////////////////////////////////////
	// Authentication
	///////////////////////////////////////////////////////////

	@Override
	public AuthResult authenticate(byte[] token, AuthClassContext authContext) {
		// Starts from SHOW_PAGE and becomes AUTHENTICATED only once a context yields a principal.
		// Any exception, from a missing token to a rejected one, is logged and still gives
		// SHOW_PAGE with a null principal; no 401 is set on that path.
		AuthState eStatus = AuthState.SHOW_PAGE;
		KerberosPrincipal krbPrincipal = null;
		try {
			// A new object per call keeps the principal and response token of concurrent requests
			// apart; only the contexts are shared.
			KerberosAuthentication krbAuth = new KerberosAuthentication();
			krbAuth.process(token);

			// If the GSS context produced a response token, send it back
			// in the "WWW-Authenticate" response header
			byte[] responseToken = krbAuth.getNextToken();
			// Any response token, base64 encoded, is sent as a Negotiate challenge whether or not
			// a principal was found.
			if (responseToken != null) {
				String strResponseToken = Base64Util.encode(responseToken);
				authContext.getResponse().setHeader("WWW-Authenticate",
					HttpUtil.getNegotiateChallenge(strResponseToken));
			}

			krbPrincipal = krbAuth.getPrincipal();
			// Reaching here with a null principal means no exception occurred, but no holder's
			// context completed with this token, or there were no holders.
			if (krbPrincipal == null) {
				getService().getLogging().logSevere("No Kerberos principal found in the token.");
				authContext.getResponse().setStatus(401);
			} else {
				getService().getLogging().logInfo("Kerberos principal match found in the userstore.");
				eStatus = AuthState.AUTHENTICATED;
			}
		} catch (Throwable e) {
			StackUtil.logThrowable("Error processing SPNEGO/Kerberos", e, getService().getLogging());
		}

		return new AuthResult(eStatus, krbPrincipal);
	}

	///////////////////////////////////////////////////////////
	// To String
	///////////////////////////////////////////////////////////

	@Override
	public StringBuilder buildString(StringBuilder out, int sectionCount) {
		out = super.buildString(out, sectionCount);
		StringUtil.toString(out, getConfig(), sectionCount + 1);
		return out;
	}

	///////////////////////////////////////////////////////////
	// Kerberos (GSSAPI) Authentication Implementation
	///////////////////////////////////////////////////////////

	private class KerberosAuthentication {
		/**
		 * Per-request state: the principal from the first context that completes, and the last
		 * non-null response token produced by any context.
		 */
		private KerberosPrincipal m_krbPrincipal;
		private byte[] m_nextToken;

		KerberosAuthentication() throws Exception {
		}

		public KerberosPrincipal getPrincipal() {
			return m_krbPrincipal;
		}

		public byte[] getNextToken() {
			return m_nextToken;
		}

		/**
		 * A second call after a principal has been found throws IllegalStateException. A null
		 * token is rejected before any context is touched.
		 */
		public void process(byte[] token) throws Exception {
			if (token == null) {
				throw new CoreException(new LoggableMessageBuilder("No SPNEGO Token found")
					.level(Level.WARNING)
					.build());
			}

			if (getPrincipal() == null) {
				// Get/Establish the GSS Context needed for the Token Validation
				try {
					byte[] respToken = null;
					GSSContext krb5Context;
					// Holders are tried in list order until one sets the principal; the rest are
					// still iterated but skipped. Any exception inside the loop, including one
					// from renew, ends the whole loop and is rethrown as a CoreException, so
					// holders after it get no attempt for this token.
					for (ContextHolder gssCtx : getGSSContexts()) {
						if (m_krbPrincipal == null) {
							// Disposes the shared context after every attempt, whether it succeeded or
							// not (also when a refused token throws, which would leave it mid-negotiation
							// for every later request). The holder then replaces it with a fresh context
							// from the same credential.
							try (ReadWriteLock.LockState lock = gssCtx.acquire();
								AutoCloseable disposal = () -> gssCtx.renew(getGssManager())) {
								// Resources close in reverse order. renew therefore runs first,
								// while the write lock is still held, so no other request can pick
								// up the disposed context; the lock is released only once the
								// fresh context is in place. The logging below must also stay
								// inside this block, because it reads the context before disposal.
								krb5Context = gssCtx.getContext();

								// acceptSecContext can both complete the context and return a
								// token for the client, so respToken is captured before the
								// established check.
								if (!krb5Context.isEstablished()) {
									// Loop on each gssContext for a matching principal.
									respToken = krb5Context.acceptSecContext(token, 0, token.length);
									if (krb5Context.isEstablished()) {
										m_krbPrincipal = new KerberosPrincipal(krb5Context.getSrcName().toString());
									}
								}

								// Logging the context values
								if (getService().getLogging().isLoggableInfo()) {
									try (LogMessageBuilder msg = new LogMessageBuilder(Level.INFO, Level.FINER,
										getService().getLogging())) {
										StringUtil.labelTerse(msg, "Kerberos GSS", 0);
										StringUtil.toStringTerse(msg, "Context established",
											krb5Context.isEstablished(), 1);
										StringUtil.toStringTerse(msg, "Client",
											krb5Context.getSrcName(), 1);
										StringUtil.toStringTerse(msg, "Server",
											krb5Context.getTargName(), 1);
										// getLifetime counts seconds, so dividing by 60 gives
										// whole minutes: 36000 seconds logs as 600.
										StringUtil.toStringVerbose(msg, "Lifetime (minutes)",
											krb5Context.getLifetime() / 60, 1);
										StringUtil.toStringVerbose(msg, "Mutual Authn State",
											krb5Context.getMutualAuthState(), 1);
										StringUtil.toStringVerbose(msg, "Mutual Authn",
											krb5Context.getSrcName(), 1);
										StringUtil.toStringVerbose(msg, "Seq Detect state",
											krb5Context.getSequenceDetState(), 1);
										StringUtil.toStringVerbose(msg, "Replay Detect state",
											krb5Context.getReplayDetState(), 1);
									}
								}
							}
							// respToken is not reset between holders, so an earlier holder's token
							// is kept unless a later holder returns its own.
							if (respToken != null) {
								m_nextToken = respToken;
							}
						}
					}
				} catch (Throwable e) {
					throw new CoreException(new LoggableMessageBuilder("Error processing SPNEGO/Kerberos")
						.level(Level.WARNING)
						.build(), e);
				}
			} else {
				throw new IllegalStateException("GSS Context already established");
			}
		}
	}

	///////////////////////////////////////////////////////////
	// Inner Classes
	///////////////////////////////////////////////////////////

	private static class ContextHolder {
		/**
		 * Pairs a shared GSS context with the credential it came from. renew replaces the context,
		 * so callers must fetch it through getContext after acquiring the lock rather than keep a
		 * reference to it.
		 */
		private GSSContext m_context;
		private GSSCredential m_credential;
		/**
		 * One lock per holder, taken for write on every use. Requests for the same service
		 * principal run one at a time, while different holders stay independent.
		 */
		private final ReadWriteLock m_lock = new ReadWriteLock();

		private ContextHolder(GSSContext context) {
			m_context = context;
		}

		private ContextHolder(GSSContext context, GSSCredential credential) {
			this(context);
			m_credential = credential;
		}

		/**
		 * Swaps m_context with no synchronization of its own, so it must run while the holder's
		 * lock is held, as process does.
		 */
		private void renew(GSSManager manager) throws GSSException {
			m_context.dispose();
			m_context = manager.createContext(m_credential);
		}

		public GSSContext getContext() {
			return m_context;
		}

		/**
		 * The caller must close the returned state to release the lock; process does this through
		 * try-with-resources.
		 */
		public ReadWriteLock.LockState acquire() {
			return m_lock.lockForWrite();
		}
	}
}
