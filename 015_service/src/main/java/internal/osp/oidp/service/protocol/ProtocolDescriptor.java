package internal.osp.oidp.service.protocol;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.configuration.persistence.PersistentStorage;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.configuration.schema.base.CFGOReference;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.framework.net.HasReferrerPolicy;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.protocol.CFGProtocol;
import internal.osp.oidp.configuration.protocol.HasProtocolRuntime;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A protocol instance from the access manager's backing service,
 * as opposed to a configuration object used for setting up the runtime protocol objects.
 *
 */

public abstract class ProtocolDescriptor<C extends CFGProtocol> implements HasBuildString, HasLoggableName, HasId, HasProtocolRuntime, HasReferrerPolicy
{
	/**
	 * Sorts enabled interfaces before disabled ones. Among enabled interfaces, an https proxy
	 * scheme comes first, then a real domain name, and a longer domain comes before a shorter one.
	 * Any remaining tie is ordered by id.
	 */
	public static final Comparator<? super CFGOHTTPInterface> HTTP_INTERFACE_COMPARATOR = new Comparator<CFGOHTTPInterface>()
	{
		@Override
		public int compare(
				final CFGOHTTPInterface intrfc1,
				final CFGOHTTPInterface intrfc2)
		{
			// Checks identity first so two references to the same object compare as equal without
			// reading their fields.
			if (intrfc1 == intrfc2)
			{
				return 0;
			}
			else if (intrfc1.isEnabled())
			{
				if (!intrfc2.isEnabled())
				{
					return -1;
				}
				else
				{
					if ("https".equalsIgnoreCase(intrfc1.getProxyScheme()))
					{
						if (!"https".equalsIgnoreCase(intrfc2.getProxyScheme()))
						{
							return -1;
						}
						// else continue testing (same value)
					}
					else if ("https".equalsIgnoreCase(intrfc2.getProxyScheme()))
					{
						return 1;
					}
					if (isDomainName(intrfc1.getProxyDomain()))
					{
						if (!isDomainName(intrfc2.getProxyDomain()))
						{
							return -1;
						}
						else
						{
							// A longer domain gives a negative result, so it sorts first. For
							// example, lengths 15 and 11 give 11 - 15 = -4, so the 15-character
							// domain comes first.
							return intrfc2.getProxyDomain().length() - intrfc1.getProxyDomain().length();
						}
					}
					else
					{
						if (isDomainName(intrfc2.getProxyDomain()))
						{
							return 1;
						}
						// else continue testing (same value)
					}
				}
			}
			else if (intrfc2.isEnabled())
			{
				return 1;
			}

			return intrfc1.getId().compareTo(intrfc2.getId());
		}

		// A value starting with "localhost", an IPv4 or IPv6 literal, or an undefined value does
		// not count as a domain name.
		private boolean isDomainName(final String name)
		{
			return StringUtil.isDefined(name)
					&& !name.toLowerCase(Locale.ENGLISH).startsWith("localhost")
					&& !GenericURI.isIPv4(name)
					&& !GenericURI.isIPv6(name);
		}
	};

	// ------------------------------------------------------------------------------------------------

	/**
	 * Gets the authentication cards for a service provider.
	 *
	 * @param request
	 * 	 the request with which to look up the cards being added
	 * @param nidpSess 
	 * 	 the current session
	 * @param httpIntfc 
	 * 	 the interface through which this card request occurred
	 * @param endpointTypes 
	 * 	 the endpoint types the cards must support;
	 *   may be null or empty to accept any endpoint type
	 * @param userAgentTypes 
	 *   the user agent types the cards must support;
	 *   may be null or empty to accept any user agent type
	 * @param allCards
	 * 	 an initially empty card list,
	 *   filled in with available cards as necessary for each protocol instance 
	 * @param logMsg 
	 *   the request protocol for logging purposes
	 * @param indent 
	 *   the indent level of the log messages
	 */

	public abstract void getSPAuthenticationCards(
		HttpServletRequest request,
		NIDPSession nidpSess,
		CFGOHTTPInterface httpIntfc, //
		Collection<? extends String> endpointTypes, //
		Collection<? extends String> userAgentTypes, //
		Collection<AuthenticationCard> allCards, //
		LogMessageBuilder logMsg,
		int indent);

	/**
	 * Gets the authentication cards for an identity provider.
	 * 
	 * @param nidpSess
	 * 	 the NIDP Session object
	 * @param httpIntfc 
	 *   the interface for which eligibility list is sought
	 * @param endpointTypes 
	 * 	 the endpoint types the cards must support;
	 *   may be null or empty to accept any endpoint type
	 * @param userAgentTypes 
	 *   the user agent types the cards must support;
	 *   may be null or empty to accept any user agent type
	 * @param authnRequest
	 * 	 the authentication request if refresh of this IDP authentication is deemed required
	 * @param refreshRequired
	 *   true if authentication refresh is required and false otherwise
	 * @param cards
	 * 	 an initially empty card list,
	 *   filled in with available cards as necessary for each protocol instance
	 * @param logMsg 
	 *   the request protocol for logging purposes
	 * @param indent 
	 *   the indent level of the log messages
	 */
	public abstract void getIDPAuthenticationCards(
		NIDPSession nidpSess,
		CFGOHTTPInterface httpIntfc, //
		Collection<? extends String> endpointTypes, //
		Collection<? extends String> userAgentTypes,
		AuthnRequest authnRequest,
		boolean refreshRequired,
		Collection<AuthenticationCard> cards,
		LogMessageBuilder logMsg, //
		int indent);

	/**
	 * Initializes protocol specific managers.
	 *
	 * @param manager
	 *	 the configuration manager providing common objects
	 * @throws CoreInitializationException
	 *	 an error loading or connecting to an underlying repository
	 */
	public abstract void initialize(
			ConfigurationManager manager) throws CoreInitializationException;

	/**
	 * Allows the protocol to register any strings
	 * that can be returned in a session to a user.
	 * 
	 * @param atom the atom to which to register the string
	 */
	public abstract void registerSessionStrings( AtomizedStrings atom );

	/**
	 * Shuts down whatever this protocol needs shut down.
	 */
	public abstract void shutdown();

	/**
	 * Gets the endpoints that should be 
	 * allowed for initial access to this protocol.
	 * 
	 * @return the paths that should be allowed, never null
	 */
	public abstract Collection<? extends String> getWhitelistEndpoints();

	/**
	 * Get the patterns (e.g. regex expressions) that represent probable whitelist endpoints
	 * for this protocol.
	 *
	 * Default implementation returns an empty list.
	 *
	 * @return the endpoint patterns that should be allowed, never null; empty by default
	 */
	public Collection<? extends CFGOUrlParts> getWhitelistEndpointPatterns()
	{
		return Collections.emptyList();
	}

	/**
	 * Gets an endpoint handler object for
	 * the Discovery Service or Authentication interface type 
	 * of a given HTTP interface.
	 * 
	 * @param intfc
	 * 	 the interface configuration
	 * @param isIdp
	 * 	 true 
	 *   if protocol endpoint requested for an IdP, 
	 *   false if requested for service provider
	 * @return the endpoint handler
	 * @throws CoreRequestException
	 * 	 wrong interface for the request protocol
	 */
	public abstract BaseHandler getHandler( CFGOHTTPInterface intfc, boolean isIdp ) throws CoreRequestException;

	/**
	 * Performs default authentication using a bearer token.
	 * This is useful if the bearer token Authentication Service 
	 * is used to validate user credentials that are protocol-independent.
	 * 
	 * @param request the request from which to authenticate the user
	 * @param sess the transaction state
	 * @param ectx the authentication context
	 * @return the user if a bearer token was found and validated successfully,
	 *  or null if no bearer token was validated
	 * @throws CoreRequestException invalid bearer token
	 */
	public abstract NIDPSession defaultBearerTokenAuthentication( 
		NIDPSession sess, HttpServletRequest request, AuthnContext ectx ) 
		throws CoreRequestException;

	/**
	 * Preprocesses a session before deleting 
	 * in order to gather any intersession data.
	 * 
	 * @param sess the session
	 */
	public abstract void logoutPreProcessing( NIDPSession sess );

	/**
	 * Translates a session attribute string into
	 * an integer representing the protocol-specific id.
	 * Implementors are encouraged to respect 
	 * changes in atomized string tables 
	 * and perform the requested number conversion.
	 * 
	 * @param id the protocol-specific identifier 
	 * @return the protocol specific atomized string index
	 * @see #registerSessionStrings(AtomizedStrings)
	 */
	public abstract int getAtomIndexFromEntityId( String id );
	
	/**
	 * Translates an atomized string id 
	 * (previously assigned in this protocol)
	 * into a String representing the protocol-specific entity identifier. 
	 * Implementors are encouraged to respect 
	 * changes in atomized string tables 
	 * and perform the requested number conversion.
	 * 
	 * @param id the the protocol-specific atomized string index
	 * @return the protocol-specific identifier, or null if none found
	 * @see #registerSessionStrings(AtomizedStrings)
	 */
	public abstract String getEntityIdFromAtomIndex( int id );
	
	/**
	 * Gets an object that can return localized 
	 * human-friendly display names of entities for this protocol.
	 * 
	 * @param id the entity id
	 * @return a display name supplied
	 */
	public abstract HasL10NName getEntityL10NNameSupplier( String id );

	// ------------------------------------------------------------------------------------------------
	
	private final C m_config;
	private final Properties m_securityProperties;
	private final KeyLibrary m_keys;
	private final NIDPAuthenticationService m_service;
	private String m_providerId;
	/**
	 * Linked maps keep the order in which interfaces were inserted, so buildString and getFirst
	 * see them in that order.
	 */
	private final Map<CFGOHTTPInterface,MeProvider> m_meIdpProviders = new LinkedHashMap<CFGOHTTPInterface,MeProvider>(CollectionUtil.getHashInitialCapacity(3));

	private final Map<CFGOHTTPInterface,MeProvider> m_meSpProviders = new LinkedHashMap<CFGOHTTPInterface,MeProvider>(CollectionUtil.getHashInitialCapacity(3));
	/**
	 * A linked set drops duplicate interfaces and keeps their configured order, which makes the
	 * first element the primary interface.
	 */
	private final Collection<CFGOHTTPInterface> m_httpInterfaces = new LinkedHashSet<CFGOHTTPInterface>();

	public ProtocolDescriptor(
			final NIDPAuthenticationService service,
			final C config,
			final Properties securityProperties)
	{
		m_service = service;
		m_config = config;
		// Falls back to an empty Properties so getSecurityProperties() never returns null.
		m_securityProperties = (securityProperties != null) ? securityProperties : new Properties();
		// The key library is read once when the object is built; any cast failure surfaces here.
		m_keys = (KeyLibrary) getSecurityProperties().get("internal.osp.framework.key-library");
	}

	public C getConfig()
	{
		return m_config;
	}

	/**
	 * Used only when the configured lifetime is zero or negative; subclasses may override it.
	 */
	protected long getDefaultSingleUseTokenMaxLifetime()
	{
		return 86400000L; // one day in milliseconds
	}

	public boolean isValidateMessagesSchema()
	{
		return getConfig().isValidateMessagesSchema();
	}

	public final long getSingleUseTokenMaxLifetime()
	{
		// The configured value is in seconds and is converted to milliseconds; for example, 300
		// becomes 300000.
		long lifetime = getConfig().getSingleUseTokenMaxLifetime() * 1000L;
		if (lifetime <= 0)
		{
			lifetime = getDefaultSingleUseTokenMaxLifetime();
			if (lifetime <= 0)
			{
				// Guarantees a positive lifetime even when a subclass default is zero or negative.
				lifetime = 1L; // must not be zero
			}
		}
		return lifetime;
	}

	public boolean isReferrerPolicySet()
	{
		return getConfig().isReferrerPolicySet();
	}

	public ReferrerPolicy getReferrerPolicy()
	{
		return getConfig().getReferrerPolicy();
	}

	public boolean isIgnoreInvalidEntities()
	{
		return getService().getConfigurationManager().isIgnoreInvalidEntities();
	}

	public Properties getSecurityProperties()
	{
		return m_securityProperties;
	}

	public String getProviderID()
	{
		return m_providerId;
	}

	public String getProtocolID()
	{
		return getConfig().getType();
	}

	@Override
	public String getDisplayName()
	{
		return getConfig().getDisplayName();
	}

	public PersistentStorage getStorageProvider()
	{
		return getService().getTenant().getStorageProvider(getConfig().getPersistentStorageRefId());
	}

	@Override
	public String getLoggableName()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Protocol[");
		if (StringUtil.isDefined(getDisplayName()))
		{
			sb.append(getDisplayName()).append(" (");
		}
		sb.append("id=").append(getProtocolID()).append(",provider=").append(getProviderID());
		if (StringUtil.isDefined(getDisplayName()))
		{
			sb.append(')');
		}
		sb.append(']');
		return sb.toString();
	}

	/**
	 * Returns null when there are no interfaces or when no provider is registered for the first
	 * interface.
	 */
	public MeProvider getPrimaryMeIDP()
	{
		return getMeIDP(getPrimaryHTTPInterface());
	}

	public MeProvider getMeIDP(final CFGOHTTPInterface intfc)
	{
		return m_meIdpProviders.get(intfc);
	}

	public MeProvider getPrimaryMeSP()
	{
		return getMeSP(getPrimaryHTTPInterface());
	}

	public MeProvider getMeSP(final CFGOHTTPInterface intfc)
	{
		return m_meSpProviders.get(intfc);
	}

	public MeProvider getMe(final CFGOHTTPInterface intfc, final boolean isIdp)
	{
		return isIdp ? getMeIDP(intfc) : getMeSP(intfc);
	}

	public void setProviderId(final String providerId)
	{
		m_providerId = providerId;
	}

	/**
	 * Registers the provider under its own interface and under each child interface, so lookups
	 * through a child interface find the parent's provider. A later call for the same interface
	 * replaces the earlier entry.
	 */
	public void addMeIDP(final MeProvider provider)
	{
		m_meIdpProviders.put(provider.getProviderInterface(), provider);
		for  (final CFGOHTTPInterface subsidiaryIntfc : getSubsidiaryInterfaces(provider.getProviderInterface()))
		{
			m_meIdpProviders.put(subsidiaryIntfc, provider);
		}
	}

	public void addMeSP(final MeProvider provider)
	{
		m_meSpProviders.put(provider.getProviderInterface(), provider);
		for  (final CFGOHTTPInterface subsidiaryIntfc : getSubsidiaryInterfaces(provider.getProviderInterface()))
		{
			m_meSpProviders.put(subsidiaryIntfc, provider);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Collection<? extends CFGOHTTPInterface> getSubsidiaryInterfaces(final CFGOHTTPInterface parentIntfc)
	{
		// The list is created only when the first child is found; otherwise the shared empty list
		// is returned, so callers must not modify the result.
		Collection<CFGOHTTPInterface> subsidiaries = null;
		if (parentIntfc != null)
		{
			final CFGOReference parentRef = getConfig().getInterfaceReference(parentIntfc.getId());
			if (parentRef != null)
			{
				for  (final CFGOReference childRef : (Collection<CFGOReference>) (Collection) parentRef.getChildReferences())
				{
					// Child references that do not resolve to an interface of the tenant are
					// skipped.
					final CFGOHTTPInterface subsidiaryIntfc = getService().getTenant().getHttpInterface(childRef.getRefId());
					if (subsidiaryIntfc != null)
					{
						if (subsidiaries == null)
						{
							subsidiaries = new ArrayList<CFGOHTTPInterface>();
						}
						subsidiaries.add(subsidiaryIntfc);
					}
				}
			}
		}

		return (subsidiaries != null) ? subsidiaries : Collections.<CFGOHTTPInterface>emptyList();
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	protected KeyLibrary getKeys()
	{
		return m_keys;
	}

	public CFGOHTTPInterface getPrimaryHTTPInterface()
	{
		return CollectionUtil.getFirst(getHTTPInterfaces());
	}

	public Collection<? extends CFGOHTTPInterface> getHTTPInterfaces()
	{
		// Returns a read-only view, so changes to the set still show through it.
		return Collections.unmodifiableCollection(m_httpInterfaces);
	}

	protected void setHTTPInterfaces(final Collection<? extends CFGOHTTPInterface> httpInterfaces)
	{
		// Called from subclasses to fill the set; the set's order decides which interface is
		// primary.
		CollectionUtil.copy(m_httpInterfaces, httpInterfaces);
	}

	/**
	 * Uses the interface of the current request only if this protocol has an interface with the
	 * same id. Otherwise it falls back to the primary interface, which is null if there are none.
	 */
	public CFGOHTTPInterface getEffectiveHttpInterface()
	{
		CFGOHTTPInterface effectiveHttpInterface = null;
		final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
		if (ctx != null && ctx.getRequestInterface() != null)
		{
			effectiveHttpInterface = ctx.getRequestInterface();
			boolean found = false;
			for  (final CFGOHTTPInterface protocolIntfc : getHTTPInterfaces())
			{
				if (StringUtil.areReferencesEqual(protocolIntfc.getId(), effectiveHttpInterface.getId()))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				effectiveHttpInterface = null;
			}
		}

		if (effectiveHttpInterface == null)
		{
			effectiveHttpInterface = CollectionUtil.getFirst(getHTTPInterfaces());
		}

		return effectiveHttpInterface;
	}

	public UriConstructor getPath()
	{
		return getPath(getEffectiveHttpInterface());
	}

	public UriConstructor getPath(final CFGOHTTPInterface httpInterface)
	{
		// The final URI path component is this protocol's type id.
		final UriConstructor uc = OSPRequestContext.getRequestInterfaceBaseUrl(httpInterface,
				1595,
				OSPContext.getOSPContext().getWebAppContextPath(),
				getService().getTenant().getId(),
				getService().getId());
		uc.appendPathComponent(getProtocolID());
		return uc;
	}
	
	/**
	 * Delegates to the abstract default, so subclasses can override this method while still
	 * reaching the default behavior.
	 */
	public NIDPSession bearerTokenAuthentication( 
		final NIDPSession sess, final HttpServletRequest request, final AuthnContext ectx ) 
	throws CoreRequestException
	{
		return defaultBearerTokenAuthentication( sess, request, ectx );
	}

	// ------------------------------------------------------------------------
	// METHODS
	// ------------------------------------------------------------------------
	
	@Override
	public StringBuilder buildString(final StringBuilder sb, final int depth)
	{
		StringUtil.toStringSimpleClass(sb, this, depth);
		StringUtil.toString(sb, "Display name", getDisplayName(), depth + 1);
		StringUtil.toString(sb, "Protocol identifier", getProtocolID(), depth + 1);
		StringUtil.toString(sb, "Provider identifier", getProviderID(), depth + 1);
		StringUtil.toString(sb, "Security properties count", getSecurityProperties().size(), depth + 1);

		// With one provider, or none, the provider is printed without its interface label; only
		// several entries are listed by interface.
		if (m_meIdpProviders.size() > 1)
		{
			StringUtil.label(sb, "IDP providers by interface", depth + 1);
			for (final Map.Entry<CFGOHTTPInterface,MeProvider> me : m_meIdpProviders.entrySet())
			{
				StringUtil.toStringAbbreviated(sb, "Interface", me.getKey(), depth + 2);
				StringUtil.toString(sb, me.getValue(), depth + 3);
			}
		}
		else
		{
			StringUtil.toString(sb, CollectionUtil.getFirst(m_meIdpProviders.values()), depth + 1);
		}

		if (m_meSpProviders.size() > 1)
		{
			StringUtil.label(sb, "SP providers by interface", depth + 1);
			for (final Map.Entry<CFGOHTTPInterface,MeProvider> me : m_meSpProviders.entrySet())
			{
				StringUtil.toStringAbbreviated(sb, "Interface", me.getKey(), depth + 2);
				StringUtil.toString(sb, me.getValue(), depth + 3);
			}
		}
		else
		{
			StringUtil.toString(sb, CollectionUtil.getFirst(m_meSpProviders.values()), depth + 1);
		}

		return sb;
	}

	public final String toString(final int depth)
	{
		return buildString(new StringBuilder(128), depth).toString();
	}

	@Override
	public final String toString()
	{
		return toString(0);
	}
}
