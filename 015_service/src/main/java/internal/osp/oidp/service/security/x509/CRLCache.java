package internal.osp.oidp.service.security.x509;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.ldap.jndi.IJNDIMonitoringListener;
import internal.atlaslite.jcce.ldap.jndi.JNDIException;
import internal.atlaslite.jcce.ldap.jndi.JNDIStore;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreReplica;
import internal.atlaslite.jcce.ldap.jndi.util.DirType;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.framework.util.net.client.OSP_SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Runtime cache for CRLs. This cache does not store any data persistently.
 */
public class CRLCache
{
	/**
	 * LDAP attributes to search for when retrieving a revocation list.
	 */
	private static final Collection<? extends String> REVOCATION_LIST_ATTRS = CollectionUtil.finalCollection(new String[] {"certificateRevocationList", //$NON-NLS-1$
																									         "authorityRevocationList"}); //$NON-NLS-1$

	// ================
	// Member Variables
	// ================

	private final X509Env m_env;

	/**
	 * Keyed by the CDP URL exactly as the caller passed it, not the normalized form; access it
	 * only under m_lock.
	 */
	private final Map<String, X509CRL> m_cache = new HashMap<>();

	/**
	 * URLs from which no CRL will be loaded again; access only under m_lock.
	 */
	private final Collection<String> m_badUrls = new HashSet<>();

	private final ReadWriteLock m_lock = new ReadWriteLock();

	/**
	 * One JNDIStore per scheme, host and port key; access only under m_lock.
	 */
	private final Map<String, JNDIStore> m_ldapConnections = new HashMap<>();

	// ============
	// Construction
	// ============

	/**
	 * Constructor.
	 *
	 * @param env
	 *        X.509 authentication environment. Cannot be <code>null</code>.
	 */
	public CRLCache(final X509Env env) {
		m_env = env;
	}

	// ===============
	// Interface: Base
	// ===============

	/**
	 * Get the X.509 authentication environment.
	 *
	 * @return The environment.
	 */
	protected X509Env getEnv() {
		return m_env;
	}


	// ==================
	// Interface: Methods
	// ==================

	/**
	 * Get a CRL object from the cache. If one is not found, attempt to load one from the CDP URL. The loaded CRL will be cached for future use.
	 *
	 * @param cdpUrl
	 *        URL to the CRL.
	 * @param ldapCrlAttribute
	 * 				The LDAP attribute in which the CRL is expected to be stored.
	 * @param parentLogBuff
	 *        Parent logging buffer.
	 * @param traceLevel
	 *        Tracing level.
	 *
	 * @return The CRL. This will be <code>null</code> if one cannot be retrieved from the CDP URL or the CDP URL protocol is not supported.
	 */
	public X509CRL get(final String cdpUrl, final String ldapCrlAttribute, final LogMessageBuilder parentLogBuff, final int traceLevel) {
		// Look up the cache under the read lock.
		X509CRL wCrl = null;
		{
			try (final ReadWriteLock.LockState lock = getLock().lockForRead()) {

				// Check the bad URL list.
				if (getBadUrls().contains(cdpUrl)) {
					// Nothing in this class removes entries from the bad list, so a URL listed
					// here stays skipped for the life of this cache.
					return null;
				}

				// Check for a cached copy of the CRL.
				wCrl = getCache().get(cdpUrl);
				// A CRL with no next update time is never served from the cache, so it is fetched
				// again on every call.
				if ((wCrl != null) && (wCrl.getNextUpdate() != null) && wCrl.getNextUpdate().after(new Date())) {
					StringUtil.toStringTerse(parentLogBuff, "Found cached CRL from", cdpUrl, traceLevel);
					return wCrl;
				}
			}
		}

		// The cached version of the CRL is either expired or has not been found. Reload it.
		if (parentLogBuff.isLoggableTerse()) {
			if (wCrl == null) {
				StringUtil.messageTerse(parentLogBuff, "CRL not found in cache", traceLevel);
			}
			else {
				StringUtil.messageTerse(parentLogBuff, "CRL cached copy is stale", traceLevel);
			}
		}
		try (final ReadWriteLock.LockState lock = getLock().lockForWrite()) {
			// Verify that the CRL still has not been found once the write locak was attained.
			wCrl = getCache().get(cdpUrl);
			// Re-read under the write lock because another thread may have loaded the CRL between
			// releasing the read lock and taking this one.
			if ((wCrl == null) || (wCrl.getNextUpdate() == null) || new Date().after(wCrl.getNextUpdate())) {
				// CRL is missing or expired. Reload it.
				getCache().remove(cdpUrl);

				// Load the CRL from the specified CDP URL.
				final long beginTime = System.currentTimeMillis();
				try {
					// The load runs while the write lock is held, so every other lookup, for any
					// URL, waits until it returns or its timeout expires.
					wCrl = getCRL(cdpUrl, ldapCrlAttribute, parentLogBuff, traceLevel + 1);

					// Check for errors.
					if (wCrl == null) {
						// No CRL could be loaded.
						getBadUrls().add(cdpUrl);
					}
					else {
						// Cache the CRL.
						getCache().put(cdpUrl, wCrl);
					}
				}
				catch (final X509CRLLoadException | CoreInitializationException wExp) {
					// Check for known exceptions that result in the URL being ignored.
					if (wExp instanceof X509CRLLoadException) {
						// Transient failures, and every CoreInitializationException, leave the URL
						// off the bad list so the next call retries it.
						if (!((X509CRLLoadException)wExp).isLikelyTransient()) {
							// Do not attempt to bind to this URL again.
							getBadUrls().add(cdpUrl);
						}
					}
					// Check whether to log a warning message.
					if (getEnv().getLogger().isLoggableWarning()) {
						try (final LogMessageBuilder logBuff = new LogMessageBuilder(Level.WARNING, Level.FINER, getEnv().getLogger())) {
							StringUtil.labelTerse(logBuff, "Error getting CRL from the CDP URL", 0);
							StringUtil.toStringTerse(logBuff, "URL", cdpUrl, 1);
							StringUtil.toStringTerse(logBuff, "Reason", wExp.toString(), 1);
							StringUtil.messageTerse(logBuff, "Treating it as not revoked", 1);
						}
					}
				}
				finally {
					// Log the elapsed time depending on whether a CRL was loaded.
					if (wCrl == null) {
						StringUtil.toStringInstantWithElapsed(parentLogBuff, "Elapsed time while attempting to load CRL", beginTime, traceLevel + 1);
					}
					else {
						StringUtil.toStringInstantWithElapsed(parentLogBuff, "Elapsed time while loading CRL", beginTime, traceLevel + 1);
					}
				}
			}
		}

		return wCrl;
	}

	// ====================
	// Protected Interface
	// ====================

	/**
	 * Get the cache containing the previously obtained CRLs. The cache map is keyed by the URL used to access the CRL.
	 *
	 * @return The cache of previously obtained CRLs. This will never be <code>null</code>.
	 */
	protected Map<String, X509CRL> getCache() {
		return m_cache;
	}

	/**
	 * Get the lock used to guard access to the CRL cache, bad URL list and LDAP connections.
	 *
	 * @return The lock instance. This will never be <code>null</code>.
	 */
	protected ReadWriteLock getLock() {
		return m_lock;
	}

	/**
	 * Get the collection of bad URLs used to obtain a CRL from. Presence of a URL in this list means that a CRL could not be loaded from it and
	 * that the URL will not be used again to load a CRL.
	 *
	 * @return The collection of bad URLs. This will never be <code>null</code>.
	 */
	protected Collection<String> getBadUrls() {
		return m_badUrls;
	}

	/**
	 * Get the collection of LDAP connections currently established and cached for use.
	 *
	 * @return The collection of LDAP connections. This will never be <code>null</code>.
	 */
	protected Map<String, JNDIStore> getLdapConnections() {
		return m_ldapConnections;
	}

	// ==================
	// Implementation: CRL
	// ==================

	/**
	 * Load a CRL from the specified CDP URL.
	 *
	 * @param cdpUrl
	 *        URL to the CRL.
	 * @param ldapCrlAttribute
	 * 				The LDAP attribute in which the CRL is expected to be stored.
	 * @param parentLogBuff
	 *        Parent logging buffer.
	 * @param traceLevel
	 *        Tracing level.
	 *
	 * @return The CRL. This will be <code>null</code> if the CDP URL is undefined or no CRL was found at it.
	 * @throws X509CRLLoadException
	 *         Thrown if the CRL could not be retrieved.
	 * @throws CoreInitializationException
	 *         Thrown if a connection to the LDAP connection could not be established.
	 */
	private X509CRL getCRL(String cdpUrl, final String ldapCrlAttribute, final LogMessageBuilder parentLogBuff, final int traceLevel)
			throws X509CRLLoadException, CoreInitializationException {
		try {
			// Validate.
			if (!StringUtil.isDefined(cdpUrl)) {
				return null;
			}

			final GenericURI uri = new GenericURI(cdpUrl);

			// Normalize the URL.
			cdpUrl = new GenericURI(cdpUrl).toString();

			// Obtain the CRL.
			if (cdpUrl.startsWith("http")) {
				final HttpRequest request;
				if ("https".equalsIgnoreCase(uri.getScheme())) {
					request = new HttpRequest(HttpUtil.HttpMethod.GET, cdpUrl, new X509CRLReader(), OSP_SSLSocketFactory.getInstance());
				}
				else {
					request = new HttpRequest(HttpUtil.HttpMethod.GET, cdpUrl, new X509CRLReader());
				}
				request.setConnectTimeout(OSPContext.getTCPTimeoutREQUESTMillis());
				// The read timeout reuses the connect timeout, so each phase gets the same limit.
				request.setReadTimeout(request.getConnectTimeout());
				return (X509CRL)request.issue();
			}
			// Covers both ldap and ldaps; only ldaps sets a secure connection below.
			if (cdpUrl.startsWith("ldap")) {
				// Attempt to retrieve an existing JNDI store instance for the LDAP server URL.
				final String connKey = new GenericURI().setScheme(uri.getScheme()).setHost(uri.getHost()).setPort(uri.getPort()).toString();
				JNDIStore jndiStore = null;
				try (final ReadWriteLock.LockState lock = getLock().lockForRead()) {
					jndiStore = getLdapConnections().get(connKey);
				}

				// Create one if one hasn't been established yet.
				if (jndiStore == null) {
					// Look again under the write lock so two threads do not each create a store
					// for the same server.
					try (final ReadWriteLock.LockState lock = getLock().lockForWrite()) {
						jndiStore = getLdapConnections().get(connKey);
						if (jndiStore == null) {
							// Establish a connection to the LDAP server for the CDP.

							// Determine whether the DN path matches an Active Directory pattern.
							DirType dirType = DirType.EDIR;
							// Any path component containing this RDN selects Active Directory;
							// otherwise the directory type stays EDIR.
							for (final String component : (List<String>)(List)uri.getPathComponents()) {
								if (component.contains("CN=Public Key Services")) {
									dirType = DirType.ACTIVE_DIRECTORY;
									break;
								}
							}

							// The password holder is closed as soon as the store has been built.
							try (final PasswordHolder password = OSPTrustUtil.getPassword(getEnv().getConfig().getCRLPasswordLDAP(), getEnv().getPasswordLoader())) {
								jndiStore = new JNDIStore((IJNDIMonitoringListener)null,
														  getEnv().getLogger(),
														  getEnv().getLogger(),
														  null,
														  connKey,
														  connKey,
														  getEnv().getConfig().getCRLUsernameLDAP(),
														  password,
														  dirType,
														  null);
							}
							final JNDIStoreReplica.JNDIStoreReplicaParams jndiParams = new JNDIStoreReplica.JNDIStoreReplicaParams().setHost(uri.getHost())
					        																	   .setPort(uri.getPort())
					        																	   .setSecureConnection("ldaps".equalsIgnoreCase(uri.getScheme()))
					        																	   .setMaxConnections(1)
					        																	   .setSocketFactoryClassname(OSP_SocketFactory.class.getName())
					        																	   .setSecureSocketFactoryClassname(OSP_SSLSocketFactory.class.getName())
					        																	   .setBindTimeout(OSPContext.getLdapBindTimeoutMillis())
					        																	   .setReadTimeout(OSPContext.getLdapReadTimeoutMillis());
					        final JNDIStoreReplica replica = new JNDIStoreReplica("CRLUserStoreReplica",
					        																			"CRLUserStoreReplicaDisplayName",
					        																			jndiStore,
					        																			jndiParams);
							jndiStore.addUserStoreReplica(replica);

							// Associate the JNDI store to the cached connection collection.
							getLdapConnections().put(connKey, jndiStore);
						}
					}
				}

				GenericURI tmpUri = new GenericURI();
				tmpUri.appendPath(uri.getPathComponents());
				final String path = tmpUri.getDecodedPath();

				// Attempt to retrieve the CRL through JNDI.
				SearchResult result = null;
				try {
					// A JNDIException on the first lookup is swallowed so the reversed DN can
					// still be tried; failures on the second lookup propagate and are wrapped
					// below.
					result = jndiStore.getObject(path, REVOCATION_LIST_ATTRS, null, parentLogBuff, traceLevel);
				}
				catch (final JNDIException excp) {
					// Ignore exception due to the object not being found.
				}
				if (result == null) {
					// The path may be Active Directory style. Attempt to reverse it.
					result = jndiStore.getObject(X509Util.reverseDN(path), REVOCATION_LIST_ATTRS, null);
				}

				// Check for errors.
				if (result == null) {
					// Object was not found.
					return null;
				}
				final Attributes resultAttrs = result.getAttributes();
				if (resultAttrs == null) {
					// Attributes were not found.
					return null;
				}

				// Load the CRL from the returned attributes.
				X509CRL wCrl = null;
				// Both revocation list attributes are requested, but only the one named by the
				// caller is read; if it is absent the result is null.
				final Attribute crlAttr = resultAttrs.get(ldapCrlAttribute);
				if (crlAttr != null) {
					// The attribute value is expected to hold the DER bytes of the CRL.
					wCrl = X509Util.loadCRL(new MemoryInputStream((byte[])crlAttr.get()));
				}

				return wCrl;
			}
			throw new MalformedURLException("Protocol not supported or none specified");
		}
		catch (final IOException | HttpException | InvalidParameterException | JNDIException | NamingException | NoSuchProviderException | CRLException | CertificateException wExp) {
			// Every listed checked exception, including the unsupported protocol case, is reported
			// as one load exception carrying the normalized URL.
			throw new X509CRLLoadException(cdpUrl, wExp);
		}
	}

	// ======================================
	// Inner Class: ResponseReader<X509CRL>
	// ======================================

	/**
	 * CRL DER file reader.
	 */
	private static class X509CRLReader implements ResponseReader<X509CRL>
	{
		// =======================================
		// Implementation: ResponseReader<X509CRL>
		// =======================================

		/**
		 * Supported response types.
		 */
		private static Collection<? extends MediaType> SUPPORTED_TYPES = CollectionUtil.finalCollection(new MediaType[] {MediaType.APPLICATION_OCTET_STREAM,
		                                                                                                MediaType.APPLICATION_PKIX_CRL});

		/**
		 * Both generic binary and CRL media types are accepted from the server.
		 */
		public Collection<? extends MediaType> getSupportedMediaTypes() {
			return SUPPORTED_TYPES;
		}

		@Override
		public X509CRL constructResponse(final InputStream responseData, final Charset mediaContentEncoding) throws IOException {
			try {
				return X509Util.loadCRL(responseData);
			}
			catch (final NoSuchProviderException | CRLException | CertificateException wExp) {
				// Wrapped because this method may only throw IOException.
				throw new IOException("Error loading CRL.", wExp);
			}
		}
	}
}
