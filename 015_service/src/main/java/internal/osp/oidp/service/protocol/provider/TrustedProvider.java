/*
 * Holds the settings for one trusted provider: access points keyed by provider ID, authentication
 * cards, groups of named values, contract choices, login parameters, metadata update options and
 * an optional authorization policy evaluator. Most fields are mutable and filled through setters
 * after construction. setAuthorizationPolicy builds the evaluator, whose resource ID comes from
 * the login parameters or falls back to the provider ID, and processAuthorizationPolicy runs it
 * against a session's principal. addAuthenticationCard stores a card here and also registers it
 * with an authentication service when one is available. Display names are resolved in order from
 * resource key, then plain display name, then provider ID.
 */
package internal.osp.oidp.service.protocol.provider;

import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValue;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.configuration.xml.schema.CFGLoginParameters;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.ProviderAuthenticationCard;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.policy.AuthzPolicyEvaluator;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.provider.metadata.Descriptor;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.EntityPolicy;
import internal.osp.oidp.service.protocol.provider.policy.TrustedProviderPolicy;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * The metadata for a specific provider that this OIDP hub trusts.
 */
public abstract class TrustedProvider extends Entity implements HasLoggableName, HasId, HasDisplayName, HasL10NName {
	/**
	 * The display name resource key starts null and is only set later through
	 * setDisplayNameResourceKey.
	 */
	protected TrustedProvider(NIDPAuthenticationService service, String identifier, String displayName,
			Descriptor metadata, EntityPolicy policy) {
		super(metadata, policy);

		m_service = service;
		m_id = identifier;
		m_displayName = displayName;
		m_displayNameResKey = null;
	}

	private final NIDPAuthenticationService m_service;

	protected NIDPAuthenticationService getService() {
		return m_service;
	}

	/**
	 * Keyed by provider ID; setAccessPoint keeps the first entry for an ID and ignores later ones.
	 */
	private final Map<String, AccessPoint> m_accessPoints = new HashMap<>();

	private final Collection<AuthenticationCard> m_authenticationCards = new ArrayList<>();

	private final String m_id;

	@Override
	public String getId() {
		return m_id;
	}

	/**
	 * Outer key is the named-values type; each inner map is stored as passed, so the caller's
	 * later changes to it show through.
	 */
	private final Map<String, Map<String, String>> m_namedValues = new HashMap<>();

	private AuthzPolicyEvaluator m_authzPolicyEvaluator;

	/**
	 * Defaults to allowing any contract until setAnyContractAllowed(false) is called.
	 */
	private boolean m_anyContractAllowed = true;

	private String m_defaultContractId = null;

	private boolean m_ignoreSLOEndpoint = false;

	private final Collection<String> m_authorizedContracts = new ArrayList<>();

	/**
	 * The display.name option (actually the d.n.r.key option will take precedence).
	 */
	private final String m_displayName;

	@Override
	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * The d.n.r.key option.
	 */
	private String m_displayNameResKey;

	@Override
	public String getNameResourceId() {
		return m_displayNameResKey;
	}

	/**
	 * The login parameters of this provider.
	 */
	private CFGLoginParameters m_loginParameters;

	/**
	 * Sized for the number of AuthClassType constants, since each type maps to at most one
	 * contract ID.
	 */
	private final Map<AuthClassType, String> m_typeMap = new HashMap<>(
			CollectionUtil.getHashInitialCapacity(AuthClassType.values().length));

	private boolean m_autoUpdateMetadata;

	private String m_metadataUrl;

	public void setDefaultContractIdForType(String contractId, AuthClassType type) {
		m_typeMap.put(type, contractId);
	}

	/**
	 * A null or INVALID type returns null without a lookup; any other type returns null when no
	 * contract was set for it.
	 */
	public String getContractIdFromType(AuthClassType type) {
		if ((type != null) && type != AuthClassType.INVALID)
			return m_typeMap.get(type);
		return null;
	}

	public void setDefaultContractId(String defaultContractId) {
		m_defaultContractId = defaultContractId;
	}

	public String getDefaultContractId() {
		return m_defaultContractId;
	}

	public boolean isIgnoreSLOEndpoint() {
		return m_ignoreSLOEndpoint;
	}

	public void setIgnoreSLOEndpoint(boolean sloEndpoint) {
		m_ignoreSLOEndpoint = sloEndpoint;
	}

	public void setAnyContractAllowed(boolean anyContractAllowed) {
		m_anyContractAllowed = anyContractAllowed;
	}

	public boolean getAnyContractAllowed() {
		return m_anyContractAllowed;
	}

	public void setAuthorizedContracts(Collection<? extends String> authorizedContractIds) {
		CollectionUtil.copy(m_authorizedContracts, authorizedContractIds);
	}

	/**
	 * Returns the internal list itself, so callers can change it directly.
	 */
	public Collection<String> getAuthorizedContracts() {
		return m_authorizedContracts;
	}

	@Override
	public String getLoggableName() {
		return StringUtil.buildLoggableName(this);
	}

	/**
	 * Resolves the resource ID on each call, so later changes to the login parameters take effect.
	 * A defined "internal.osp.oidp.authz.policy.refid" value wins; otherwise the provider ID is
	 * used. With refid "polA" the result is {"polA"}, and without it {providerID}; the result is
	 * always a one-element set.
	 */
	public class AuthzResourceId implements AuthzPolicyEvaluator.HasResourceIds {
		@Override
		public Collection<? extends String> getResourceIds() {
			String policyId = null;
			if (TrustedProvider.this.getLoginParameters() != null) {
				ConfigNamedValue contractOption = TrustedProvider.this.getLoginParameters()
						.getNamedValue("internal.osp.oidp.authz.policy.refid");
				if ((contractOption != null) && StringUtil.isDefined(contractOption.getValue()))
					policyId = contractOption.getValue();
			}
			if (policyId == null)
				policyId = TrustedProvider.this.getProviderID();
			return Collections.singleton(policyId);
		}
	}

	protected AuthzPolicyEvaluator getAuthzPolicyEvaluator() {
		return m_authzPolicyEvaluator;
	}

	/**
	 * Passing null removes the evaluator, after which processAuthorizationPolicy authorizes every
	 * call.
	 */
	public void setAuthorizationPolicy(CFGAuthorizationPolicy authzPolicy) {
		if (authzPolicy != null)
			m_authzPolicyEvaluator = new AuthzPolicyEvaluator(getService(), new AuthzResourceId(), authzPolicy);
		else
			m_authzPolicyEvaluator = null;
	}

	public boolean isEnterpriseProvider() {
		return false;
	}

	public TrustedProviderPolicy getProviderPolicy() {
		// The policy given at construction must be a TrustedProviderPolicy, or this cast throws
		// ClassCastException.
		return (TrustedProviderPolicy) getPolicy();
	}

	/**
	 * An existing entry for the ID is kept unchanged, even if the new policy or affiliation
	 * differs.
	 */
	public void setAccessPoint(String providerID, AccessPolicy policy, boolean affiliation) {
		if (isAccessPoint(providerID))
			return;

		m_accessPoints.put(providerID, new AccessPoint(policy, affiliation));
	}

	private boolean isAccessPoint(String providerID) {
		return null != getAccessPoint(providerID);
	}

	public AccessPoint getAccessPoint(String providerID) {
		return m_accessPoints.get(providerID);
	}

	public Map<String, ? extends AccessPoint> getAccessPoints() {
		return Collections.unmodifiableMap(m_accessPoints);
	}

	/**
	 * Looks up the access point registered under this provider's own ID; returns null unless one
	 * was set for that ID.
	 */
	public AccessPolicy getAccessPolicy() {
		return getAccessPointPolicy(this.getProviderID());
	}

	public AccessPolicy getAccessPointPolicy(String providerID) {
		AccessPoint point = getAccessPoint(providerID);
		if (null != point)
			return point.getPolicy();

		return null;
	}

	/**
	 * When service is null, logging is skipped and the overload below falls back to this provider's service.
	 */
	public void addAuthenticationCard(NIDPAuthenticationService service, ProviderAuthenticationCard card) {
		if (service != null) {
			try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, service.getLogging())) {
				addAuthenticationCard(service, card, msg, 0);
			}
		} else {
			// NULL_INSTANCE lets the four-argument method log without null checks when no service
			// supplies logging.
			this.addAuthenticationCard(service, card, LogMessageBuilder.NULL_INSTANCE, 0);
		}
	}

	/**
	 * Add an authentication card to the trusted provider.
	 */
	public void addAuthenticationCard(NIDPAuthenticationService service, ProviderAuthenticationCard card,
			LogMessageBuilder msg, int nestingLevel) {
		// A null card is ignored: it is neither stored nor registered.
		if (card == null) {
			return;
		}
		// The card is stored here before registration, so it stays listed even when no service is
		// available.
		m_authenticationCards.add(card);
		// An explicit service wins over this provider's own; if both are null the card is only
		// kept locally.
		NIDPAuthenticationService target = (service != null) ? service : getService();
		if (target != null)
			target.getAuthenticationManager().putCard(card, card.getProviderInterface(), msg, nestingLevel);
	}

	public Collection<? extends AuthenticationCard> getAuthenticationCards() {
		// Read-only view of the live list; later additions show through.
		return Collections.unmodifiableCollection(m_authenticationCards);
	}

	public AuthenticationCard getAuthenticationCard(String cardId) {
		// The match comes from CollectionUtil.findById over the read-only card view and is cast to
		// AuthenticationCard.
		return (AuthenticationCard) CollectionUtil.findById(cardId, getAuthenticationCards());
	}

	public void addNamedValues(String namedValuesType, Map<String, String> namedValues) {
		m_namedValues.put(namedValuesType, namedValues);
	}

	/**
	 * An unknown type yields an empty map, never null; a known type yields a read-only view of the
	 * stored map.
	 */
	public Map<String, String> getNamedValues(String namedValuesType) {
		Map<String, String> namedValues = m_namedValues.get(namedValuesType);
		if (namedValues == null)
			return Collections.emptyMap();
		return Collections.unmodifiableMap(namedValues);
	}

	/**
	 * Returns null when either the type or the name within it is missing.
	 */
	public String getNamedValue(String namedValuesType, String name) {
		String value = null;
		Map<String, String> namedValues = m_namedValues.get(namedValuesType);
		if (null != namedValues)
			value = namedValues.get(name);
		return value;
	}

	public CFGLoginParameters getLoginParameters() {
		return m_loginParameters;
	}

	public void setLoginParameters(CFGLoginParameters auxParameters) {
		this.m_loginParameters = auxParameters;
	}

	public boolean isAutoUpdateMetadata() {
		return m_autoUpdateMetadata;
	}

	public void setAutoUpdateMetadata(boolean autoUpdate) {
		m_autoUpdateMetadata = autoUpdate;
	}

	public String getMetadataUrl() {
		return m_metadataUrl;
	}

	public void setMetadataUrl(String url) {
		m_metadataUrl = StringUtil.notEmpty(url);
	}

	public boolean processAuthorizationPolicy(NIDPAuthenticationService service, NIDPSession session,
			NIDPSessionData contractData, HttpServletRequest request, NIDPLogging logging) {
		// Opens a FINER/FINEST log builder on the given logging and closes it once evaluation
		// returns.
		try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, logging)) {
			return processAuthorizationPolicy(service, session, contractData, request, msg, 0);
		}
	}

	/**
	 * Evaluates an Authorization Policy.
	 *
	 * @param service        the service
	 * @param session        the session
	 * @param contractData   the contract data
	 * @param request        the request
	 * @param msg            the log message builder
	 * @param nestingLevel   the nesting level
	 * @return <code>true</code> if authorized.
	 */
	public boolean processAuthorizationPolicy(NIDPAuthenticationService service, NIDPSession session,
			NIDPSessionData contractData, HttpServletRequest request, LogMessageBuilder msg, int nestingLevel) {
		// Starts as authorized, so with no evaluator configured the result is always true.
		boolean authorized = true;

		if (this.getAuthzPolicyEvaluator() != null) {
			StringUtil.labelTerse(msg, "Evaluate authorization policy for trusted provider", nestingLevel);
			StringUtil.toStringTerse(msg, "Provider", this.getProviderID(), nestingLevel + 1);
			// A missing principal, or one without an authority, denies access without running the
			// evaluator.
			NIDPPrincipal principal = session.getPrincipal();
			if ((principal != null) && (principal.getAuthority() != null)) {
				try {
					authorized = this.getAuthzPolicyEvaluator().evaluate(principal, session, contractData, request,
							msg, nestingLevel + 1);
				} catch (CoreExceptionWithOutcome | ExpressionEvaluationException e) {
					StackUtil.logThrowable(msg, "Error evaluating authorization policy", e, nestingLevel + 1);
					authorized = false;
				}
				StringUtil.toStringTerse(msg, "Authorized", authorized, nestingLevel + 1);
			} else {
				authorized = false;
			}
		}
		return authorized;
	}

	public void setDisplayNameResourceKey(String nameVal) {
		m_displayNameResKey = nameVal;
	}

	public String getDisplayName(IResourceKeyResolver resources) {
		return getDisplayName(resources, (Locale) null);
	}

	/**
	 * Tries the resource key first and uses its text only if defined, then the plain display name,
	 * then the provider ID. With key "k" that has no resource text and display name "Portal", the
	 * result is "Portal"; with neither, it is the provider ID.
	 */
	public String getDisplayName(IResourceKeyResolver resources, Locale locale) {
		String displayName = null;

		if (StringUtil.isDefined(getNameResourceId())) {
			displayName = ResourceManager.getInstance().getString(resources, getNameResourceId(), locale);
			if (StringUtil.isDefined(displayName))
				return displayName;
		}
		if (StringUtil.isDefined(getDisplayName()))
			return getDisplayName();

		return getProviderID();
	}

	@Override
	public StringBuilder buildString(StringBuilder out, int nestingLevel) {
		// Appends four settings one level below the Entity output that the super call writes
		// first.
		out = super.buildString(out, nestingLevel);
		nestingLevel++;
		StringUtil.toString(out, "Display name resource key", getNameResourceId(), nestingLevel);
		StringUtil.toString(out, "Auto update provider metadata", isAutoUpdateMetadata(), nestingLevel);
		StringUtil.toString(out, "Metadata location", getMetadataUrl(), nestingLevel);
		StringUtil.toString(out, "Ignore SLO endpoint", isIgnoreSLOEndpoint(), nestingLevel);
		return out;
	}

}
