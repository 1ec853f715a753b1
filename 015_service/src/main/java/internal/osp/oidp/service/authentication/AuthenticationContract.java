/*
 * Holds one configured authentication contract. The constructor copies settings from its
 * CFGAuthContract, converts the timeouts to milliseconds and caps them by the assurance level. It
 * also copies the executables and source references into unmodifiable collections. Class types and
 * principal attribute sets are derived from those executables through lazy allocators, so they
 * reflect only the executable list fixed at construction. The contract URI is shared by getUri,
 * the AuthnContext statement URI, isEqual and both XML forms, and the XML readers find a contract
 * again by that URI through the authentication manager. The card, main JSP, default flag,
 * properties and inter-tenant flag can still change after construction.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.security.nist.AuthenticatorAssuranceLevel;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGStepUpNotification;
import internal.osp.oidp.configuration.xml.schema.CFGUIBranding;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.ui.UIBranding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class AuthenticationContract extends CoreIdentifiers implements AuthnContext {

	/**
	 * This is Integer.MAX_VALUE seconds in milliseconds; NO_MAX_AGE below is Integer.MAX_VALUE
	 * minutes in milliseconds (2147483647 × 60000), the same minutes scale the constructor uses
	 * for max session age. buildString passes each to StringUtil.toStringPeriod next to the
	 * matching value.
	 */
	public static final long NO_INACTIVITY_TIMEOUT = 2147483647000L; // +-
																			// 2147483647
																			// sec
	public static final long NO_MAX_AGE = 128849018820000L; // +-
																			// 128849018820
																			// sec

	private static final String LEGACY_ATTR_CONTRACT_URI = "ContractURI";
	/**
	 * Short attribute name for the concise XML form; LEGACY_ATTR_CONTRACT_URI is the name used by
	 * toXML and the builder's fromXml, so each reader must keep the same name as its writer.
	 */
	private static final String ATTR_CONTRACT_URI = "cu";

	/**
	 * One stateless builder instance is shared by every contract and returned by
	 * getAuthnContextBuilder.
	 */
	private static final NIDPAuthnContext.AuthnContextBuilder AUTHN_CONTEXT_BUILDER = new AuthnContextBuilderImpl();

	private String m_uri;
	private final String m_pwdServlet;
	private String m_mainJSP;
	private final int m_trustLevel;
	private final long m_inactivityTimeout;
	private final long m_maxSessionAge;
	private final boolean m_checkTrustLevel;
	private final boolean m_allowStepUp;
	private final CFGStepUpNotification m_stepUpNotification;
	private boolean m_showPwdExpUI;
	private boolean m_isDefault;
	private AuthenticationCard m_card;
	private final NIDPAuthenticationService m_service;
	private final Collection<? extends String> m_interTenantIds;
	private boolean m_interTenantContract;

	/**
	 * Built from the executables on demand, so it must not be read before the constructor has
	 * assigned m_executables; until then getExecutables returns null and the loop would throw.
	 */
	private final LazyAllocator<Collection<? extends Collection<? extends String>>> m_requiredPrincipalAttrs = new LazyAllocator<Collection<? extends Collection<? extends String>>>(
			new LazyAllocator.HasAllocate<Collection<? extends Collection<? extends String>>>() {

				@Override
				public Collection<? extends Collection<? extends String>> allocate() {
					// A HashSet of collections keeps each attribute group as its own entry but
					// drops groups equal to one already added, e.g. two executables that both
					// require {mail} yield one entry.
					Collection<Collection<? extends String>> requiredAttrMap = new HashSet<>();
					for (ContractExecutable executable : getExecutables()) {
						for (Collection<? extends String> requiredAttrs : executable.getRequiredPrincipalAttributes(AuthenticationContract.this)) {
							requiredAttrMap.add(requiredAttrs);
						}
					}
					return Collections.unmodifiableCollection(requiredAttrMap);
				}
			});

	private final LazyAllocator<Collection<? extends String>> m_optionalPrincipalAttrs = new LazyAllocator<Collection<? extends String>>(
			new LazyAllocator.HasAllocate<Collection<? extends String>>() {

				@Override
				public Collection<? extends String> allocate() {
					// Unlike the required groups, optional attributes are flattened into one set
					// of names, so a name offered by several executables appears once.
					Collection<String> optionalAttrSet = new HashSet<>();
					for (ContractExecutable executable : getExecutables()) {
						optionalAttrSet.addAll(executable.getOptionalPrincipalAttributes(AuthenticationContract.this));
					}
					return Collections.unmodifiableCollection(optionalAttrSet);
				}
			});

	private final LazyAllocator<Collection<? extends AuthClassType>> m_classRefs = new LazyAllocator<Collection<? extends AuthClassType>>(
			new LazyAllocator.HasAllocate<Collection<? extends AuthClassType>>() {

				@Override
				public Collection<? extends AuthClassType> allocate() {
					// No executables gives an empty list rather than null.
					if (CollectionUtil.isEmpty(getExecutables())) {
						return Collections.emptyList();
					}
					final ArrayList<AuthClassType> result = new ArrayList<>(getExecutables().size());
					for (ContractExecutable executable : getExecutables()) {
						// Only executables that define the user contribute, in the executables'
						// iteration order; the capacity is just an upper bound.
						if (executable.definesUser()) {
							result.add(executable.getAuthClassType());
						}
					}
					return CollectionUtil.finalize(result);
				}

			});

	private final LazyAllocator<AuthClassType> m_authClassType = new LazyAllocator<AuthClassType>(
			new LazyAllocator.HasAllocate<AuthClassType>() {

				@Override
				public AuthClassType allocate() {
					// The first user-defining executable with a usable type wins. Its ClassType
					// property is tried first, then its own type, and if both are INVALID the loop
					// moves on to the next executable.
					for (ContractExecutable executable : getExecutables()) {
						if (executable.definesUser()) {
							AuthClassType authClassType = AuthClassType.fromValue(executable.getProperties()
									.getProperty("ClassType"));
							if(authClassType == AuthClassType.INVALID)
							{
								authClassType = executable.getAuthClassType();
							}
							
							if (authClassType != AuthClassType.INVALID) {
								return authClassType;
							}
						}
					}
					// Reached when there are no executables, none defines the user, or every
					// candidate resolved to INVALID.
					return AuthClassType.INVALID;
				}

			});

	private final Collection<ContractExecutable> m_executables;
	private final Collection<? extends AuthenticationSourceReference> m_authSourceRefs;
	private final long m_endlessLoopWindow;
	private final int m_endlessLoopThresholdCount;
	private final CFGUIBranding m_brandingOverride;
	private Properties m_properties;

	public AuthenticationContract(NIDPAuthenticationService service, CFGAuthContract bootContract, Collection<? extends ContractExecutable> contractExecutables,
			Collection<? extends AuthenticationSourceReference> authSourceRefs) {
		super(bootContract.getId(), bootContract.getDisplayName());
		m_service = service;
		m_uri = bootContract.getUri();
		m_pwdServlet = bootContract.getExpiredPasswordUrl();
		m_showPwdExpUI = bootContract.isShowExpiredPasswordUi();
		m_trustLevel = bootContract.getTrustLevel();
		m_checkTrustLevel = bootContract.isCheckTrustLevels();
		m_endlessLoopWindow = bootContract.getEndlessLoopWindow();
		m_endlessLoopThresholdCount = bootContract.getEndlessLoopThresholdCount();
		// Both input collections are copied into new lists before wrapping, so later changes to
		// the caller's collections do not show through.
		if (CollectionUtil.isEmpty(authSourceRefs)) {
			m_authSourceRefs = Collections.emptyList();
		} else {
			m_authSourceRefs = Collections.unmodifiableCollection(new ArrayList<>(authSourceRefs));
		}
		// Example: an inactivity timeout of 3600 seconds becomes 3,600,000 ms and a max age of 480
		// minutes becomes 28,800,000 ms; both may then be lowered by the assurance level below.
		long inactivityTimeout = bootContract.getInactivityTimeout() * 1000L; // convert
																				// seconds
																				// to
																				// milliseconds
		long maxSessionAge = bootContract.getMaxSessionAge() * 60000L; // convert
																		// minutes
																		// to
																		// milliseconds
		
		if (bootContract.getAAL() != AuthenticatorAssuranceLevel.NONE) {
			// The assurance level's limits are multiplied by 60000, so they are taken as minutes.
			// A smaller limit replaces the configured value, e.g. a limit of 30 turns 3,600,000 ms
			// into 1,800,000 ms, while a larger limit leaves it unchanged.
			if (bootContract.getAAL().getMaxSessionInactivity() * 60000L < inactivityTimeout) {
				inactivityTimeout = bootContract.getAAL().getMaxSessionInactivity() * 60000L;
			}
			if (bootContract.getAAL().getMaxSessionAge() * 60000L < maxSessionAge) {
				maxSessionAge = bootContract.getAAL().getMaxSessionAge() * 60000L;
			}
		}
		m_inactivityTimeout = inactivityTimeout;
		m_maxSessionAge = maxSessionAge;
		m_allowStepUp = bootContract.isAllowStepUp();
		m_stepUpNotification = bootContract.getStepUpNotification();
		if (CollectionUtil.isEmpty(contractExecutables)) {
			m_executables = Collections.emptyList();
		} else {
			m_executables = Collections.unmodifiableCollection(new ArrayList<>(contractExecutables));
		}
		if (StringUtil.isDefined(bootContract.getUIBrandingReference())) {
			m_brandingOverride = getService().getConfigurationManager().getConfiguration().getAuthentication().getUIBranding(bootContract.getUIBrandingReference());
			// A reference that does not resolve only logs a warning; the override stays null, and
			// applyBrandingOverride passes that null on.
			if (m_brandingOverride == null) {
				getService().getLogging().logWarning("Reference UIBranding override with identifier '" + bootContract.getUIBrandingReference() + "' not found.");
			}
		} else {
			m_brandingOverride = null;
		}
		Collection<? extends String> interTenantIds = Collections.emptyList();
		if (!CollectionUtil.isEmpty(bootContract.getInterTenantIds())) {
			interTenantIds = CollectionUtil.finalHashSet(bootContract.getInterTenantIds());
		}
		m_interTenantIds = interTenantIds;
		// Derived from the configured ids, but setInterTenantContract can still force it to true
		// later even when there are no ids.
		m_interTenantContract = !CollectionUtil.isEmpty(getInterTenantIds());
	}

	protected CFGUIBranding getBrandingOverride() {
		return m_brandingOverride;
	}

	public long getInactivityTimeout() {
		return m_inactivityTimeout;
	}

	public long getMaxSessionAge() {
		return m_maxSessionAge;
	}

	public AuthenticationCard getCard() {
		return m_card;
	}

	public void setCard(AuthenticationCard card) {
		m_card = card;
	}

	public void setIsDefault() {
		m_isDefault = true;
	}

	public boolean isDefault() {
		return m_isDefault;
	}

	public boolean isAutoGenerated() {
		// Generated contracts are recognised only by this id prefix.
		return getId().startsWith("{$auto");
	}

	public boolean isLocalContract() {
		// A contract counts as local when it has at least one executable.
		return getExecutableCount() > 0;
	}

	public String getUri() {
		return m_uri;
	}

	public String getPasswordServlet() {
		return m_pwdServlet;
	}

	public boolean getShowPasswordServletUI() {
		return m_showPwdExpUI;
	}

	public int getTrustLevel() {
		return m_trustLevel;
	}

	public boolean checkTrustLevel() {
		return m_checkTrustLevel;
	}

	public void setUIConfig(String config) {
		if (config == null)
			return;
		// Parses name=value pairs separated by semicolons; only the jsp name, in any case, sets
		// m_mainJSP, and the last such pair wins. Example: "jsp=login.jsp;theme=x" sets login.jsp.
		// A pair that splits into other than two pieces, such as "jsp" or "jsp=a=b", is ignored,
		// and a null config leaves the current value.
		StringTokenizer st = new StringTokenizer(config, ";");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			StringTokenizer atk = new StringTokenizer(token, "=");
			if (atk.countTokens() == 2) {
				String name = atk.nextToken();
				String value = atk.nextToken();
				if (name.equalsIgnoreCase("jsp"))
					m_mainJSP = value;
			}
		}
	}

	public String getMainJSPParam() {
		// Name of the UI config key that setUIConfig reads the main JSP from.
		return "jsp";
	}

	public void setMainJSP(String mainJSP) {
		m_mainJSP = mainJSP;
	}

	public String getMainJSP() {
		return m_mainJSP;
	}

	public void applyBrandingOverride() {
		UIBranding.applyOverride(getBrandingOverride());
	}

	public Collection<? extends AuthenticationSourceReference> getAuthenticationSourceRefs() {
		return m_authSourceRefs;
	}

	public boolean isInterTenantContract() {
		return m_interTenantContract;
	}

	public void setInterTenantContract() {
		m_interTenantContract = true;
	}

	public int getExecutableCount() {
		return getExecutables().size();
	}

	public Collection<? extends ContractExecutable> getExecutables() {
		return m_executables;
	}

	public ContractExecutable getExecutable(int index) {
		return CollectionUtil.getNth(index, getExecutables());
	}

	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	public Properties getProperties() {
		return m_properties;
	}

	@Override
	public AuthClassType getAuthClassType() {
		return m_authClassType.get();
	}

	/**
	 * True as soon as any user-defining executable has a ClassType property the authentication
	 * manager resolves to the type that was asked for; otherwise it compares against the
	 * executable's own type.
	 */
	@Override
	public boolean isAuthClassType(AuthClassType authClassType) {
		for (ContractExecutable executable : getExecutables()) {
			if (executable.definesUser()) {
				AuthClassType configuredAuthClassType = AuthClassType.fromValue(executable.getProperties()
						.getProperty("ClassType"));
				if(null != getService().getAuthenticationManager().getType(configuredAuthClassType)
						&& authClassType == configuredAuthClassType)
				{
					return true;
				}
				// This is checked even when a configured ClassType exists but did not match, so an
				// executable can match through either type.
				if (authClassType == executable.getAuthClassType()) {
					return true;
				}
			}
		}

		return false;

	}

	@Override
	public String getProtocolAuthClassType() {
		// Contracts carry no protocol-level class type, so this method and the two below give
		// constant answers.
		return null;
	}

	@Override
	public boolean isProtocolAuthClassType(String protocolAuthClassType) {
		return false;
	}

	@Override
	public Collection<? extends String> getAuthenticatingProviders() {
		return Collections.emptyList();
	}

	// AuthnContext

	@Override
	public String getStatementURI() {
		return m_uri;
	}

	@Override
	public void setStatementURI(String uri) {
		// Shares m_uri with getUri, so this also changes what isEqual compares and what both XML
		// writers emit.
		m_uri = uri;
	}

	public NIDPAuthenticationService getService() {
		return m_service;
	}

	public Collection<? extends AuthClassType> getClassRefs() {
		return m_classRefs.get();
	}

	public Collection<? extends String> getInterTenantIds() {
		return m_interTenantIds;
	}

	public boolean isEqual(AuthenticationContract otherContract) {
		// Matches on name and URI only; a null otherContract or a null own URI throws a
		// NullPointerException.
		if (!getName().equals(otherContract.getName())) {
			return false;
		}
		if (!m_uri.equals(otherContract.getUri())) {
			return false;
		}
		return true;
	}

	public boolean isSatisfiable(AuthenticationContract otherContract) {
		if (otherContract == null) {
			return false;
		}
		// trust level not checked
		if (!m_checkTrustLevel) {
			return false;
		}
		// Example: with this contract at level 3, another contract at level 3 or 5 satisfies it
		// and one at level 2 does not.
		return (otherContract.getTrustLevel() >= m_trustLevel);
	}

	public long getEndlessLoopWindow() {
		return m_endlessLoopWindow;
	}

	public int getEndlessLoopThresholdCount() {
		return m_endlessLoopThresholdCount;
	}

	public Collection<? extends Collection<? extends String>> getRequiredPrincipalAttributes() {
		return m_requiredPrincipalAttrs.get();
	}

	public Collection<? extends String> getOptionalPrincipalAttributes() {
		return m_optionalPrincipalAttrs.get();
	}

	public boolean isAllowStepUp() {
		return m_allowStepUp;
	}

	public CFGStepUpNotification getStepUpNotification() {
		return m_stepUpNotification;
	}

	/* to XML */

	@Override
	public void toXML(Element parent) {
		// Writes the URI under the legacy attribute name, which AuthnContextBuilderImpl.fromXml
		// reads back.
		XMLUtil.setAttributeNS(parent, Namespace.NULL, LEGACY_ATTR_CONTRACT_URI, m_uri);
	}

	@Override
	public Element toXmlConcise(Element parent) throws CoreException, XmlTransformException {
		XmlConciseUtil.setAttributeNS(parent, Namespace.NULL, ATTR_CONTRACT_URI, m_uri);
		return parent;
	}

	/* from XML */

	public static AuthenticationContract fromXmlConcise(NIDPAuthenticationService service, Element parent) {
		String uri;
		AuthenticationContract contract = null;
		// A missing or undefined attribute returns null without any lookup; otherwise the result
		// comes from the authentication manager's local contract lookup by URI.
		if (StringUtil.isDefined(uri = XmlConciseUtil.getAttributeNS(parent, Namespace.NULL, ATTR_CONTRACT_URI))) {
			contract = service.getAuthenticationManager().getLocalContract(uri);
		}
		return contract;
	}

	public static NIDPAuthnContext.AuthnContextBuilder getAuthnContextBuilder() {
		return AUTHN_CONTEXT_BUILDER;
	}

	/* Implement HasBuildString interface */

	@Override
	public StringBuilder buildString(StringBuilder builder, int indent) {
		// Appends this contract's fields one indent level deeper than the base identifiers written
		// by the superclass.
		builder = super.buildString(builder, indent);

		StringUtil.toString(builder, "URI", getUri(), indent + 1);
		StringUtil.toString(builder, "Password servlet", getPasswordServlet(), indent + 1);
		StringUtil.toString(builder, "Main JSP", getMainJSP(), indent + 1);
		StringUtil.toString(builder, "Trust level", getTrustLevel(), indent + 1);
		StringUtil.toStringPeriod(builder, "Session inactivity timeout", getInactivityTimeout(), AuthenticationContract.NO_INACTIVITY_TIMEOUT, indent + 1);
		StringUtil.toStringPeriod(builder, "Session max age", getMaxSessionAge(), AuthenticationContract.NO_MAX_AGE, indent + 1);
		StringUtil.toString(builder, "Check trust level", checkTrustLevel(), indent + 1);
		StringUtil.toString(builder, "Show expired password UI", getShowPasswordServletUI(), indent + 1);
		StringUtil.toString(builder, "Default", isDefault(), indent + 1);
		StringUtil.toStringAbbreviated(builder, "Executable", getExecutables(), indent + 1);
		StringUtil.toStringAbbreviated(builder, "Authentication card", getCard(), indent + 1);

		return builder;
	}

	/* Inner class */

	private static final class AuthnContextBuilderImpl implements NIDPAuthnContext.AuthnContextBuilder {

		@Override
		public AuthnContext fromXml(Element context, NIDPAuthenticationService service) {
			String uri;
			AuthenticationContract contract = null;
			// Reads the legacy attribute written by toXML, mirroring fromXmlConcise for the long
			// form; a missing attribute gives null.
			if (StringUtil.isDefined(uri = XMLUtil.getAttributeNS(context, Namespace.NULL, LEGACY_ATTR_CONTRACT_URI))) {
				contract = service.getAuthenticationManager().getLocalContract(uri);
			}
			return contract;
		}

		@Override
		public AuthnContext fromXmlConcise(Element context, NIDPAuthenticationService service) {
			return AuthenticationContract.fromXmlConcise(service, context);
		}

	}
}
