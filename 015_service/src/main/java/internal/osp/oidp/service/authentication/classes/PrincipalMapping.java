/*
 * Maps a principal authenticated by an earlier method in the contract to a principal in a target
 * authentication source. The constructor resolves the source and target sources from
 * configuration. It builds a finder from a matching expression or a search filter, or relies on a
 * destination-name attribute instead, and precomputes the source attribute names and their
 * native-to-local name map. At login, doAuthenticate checks the previous principal's authority,
 * picks the target source, and collects that principal's source attribute values. It then finds
 * candidates either by the name attribute or through the finder, which is fed by the inner
 * SourceValueProvider. One candidate, after an optional login policy check, receives identities
 * and configured attributes and becomes the result; zero or several candidates lead to
 * pass-through, contract restart, a redirect to a fallback contract, or failure.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapping;
import internal.osp.oidp.configuration.xml.schema.CFGPrincipalMapping;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.InterTenantPrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasLoginPolicyCheck;
import internal.osp.oidp.service.source.IAuthenticationSourceHasLoginPolicyCheck.LoginPolicyResult;
import internal.osp.oidp.service.source.data.ObjectIdentifier;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Every field is final and assigned once in the constructor; the authentication path only reads
 * them, so configuration errors surface when the mapping is built rather than at login.
 */
public class PrincipalMapping extends ContractExecutableBase<CFGPrincipalMapping, PrincipalMappingContext> implements HasBuildString
	{
	/**
	 * Templates for MessageFormat; argument positions must match the format calls below, e.g. this
	 * one takes the target id as {0} and the mapping display name as {1}.
	 */
	private static final String MSG_AUTH_SRC_NOT_FOUND = 
		"AuthenticationSource \"{0}\" referenced by principal mapping \"{1}\" not found";
	private static final String MSG_INVALID_EXPRESSION = 
		"Matching expression from principal mapping \"{0}\" is not usable with AuthenticationSource \"{1}\": {2}";
	private static final String MSG_INVALID_FILTER = 
		"Search filter from principal mapping \"{0}\" is incorrect: {1}}";
	
	private static final String MSG_MISSING_SRC_ATTRS = 
		"A possible reason for the inability to map principal \"{0}\" is because values for the following attributes are unavailable: {1}";
	private static final String MSG_UNABLE_TO_MAP_ATTR_NAME = 
		"Unable to map attribute name \"{0}\"";
	private static final String MSG_NO_PRINCIPAL_FOUND = 
		"No matching principal found for \"{0}\" in AuthenticationSource \"{1}\".";
	private static final String MSG_MULTIPLE_PRINCIPALS_FOUND = 
		"Multiple principals found for \"{0}\" in AuthenticationSource \"{1}\": {2}";
	private static final String MSG_AUTH_SRC_FROM_PRINCIPAL_NOT_FOUND = 
		"Authentication Source \"{0}\" from principal attribute \"{1}\" not found.";
	private static final String MSG_AUTH_ID_FROM_PRINCIPAL_NOT_FOUND = 
		"Target Id \"{0}\" from principal attribute \"{1}\" not found.";

	/**
	 * Used both as a trace message and as a SEVERE log text; {0} receives the XML form of the
	 * state that is returned.
	 */
	private static final String MSG_PRINCIPAL_SOURCE_MATCHING =
			"Principal authority missing, or existing principal is from our target, or principal doesn't match our source auth source," +
			" returning {0}";

	/**
	 * Source authority the incoming principal must come from; when it is null the authority
	 * comparison is skipped and native attribute names map to themselves.
	 */
	private final IAuthenticationSource m_source;
	/**
	 * Fixed target source; it stays null when a destination-id attribute name is configured, and
	 * the target is then resolved per principal in getTargetAuthSource.
	 */
	private final IAuthenticationSource m_dest;
	/**
	 * Null only in the branch where neither expression nor filter is configured and a
	 * destination-name attribute drives the lookup.
	 */
	private final PrincipalFinder m_finder;
	/**
	 * Alternative groups of source attribute names the finder needs: those from the expression,
	 * one set from the filter's value names, or empty for name-attribute mapping.
	 */
	private final Collection<? extends Collection<String>> m_srcAttrSets;
	/**
	 * Union of every name in the attribute sets, so the previous principal's values can be fetched
	 * in one call.
	 */
	private final Collection<String> m_allSrcAttrs;
	/**
	 * Native attribute name to local name, consulted by SourceValueProvider when no value is found
	 * under the native name.
	 */
	private final Map<String, String> m_srcNativeToLocalName;
	/**
	 * Card id of the fallback contract, or null when none is configured; used in the redirect
	 * query.
	 */
	private final String m_authCardId;

	/**
	 * Throws InvalidParameterException or IllegalArgumentException for unresolvable configuration,
	 * so a broken mapping cannot be constructed.
	 */
	public PrincipalMapping(CFGPrincipalMapping cfgObject,
						NIDPAuthenticationService service, 
						Properties props,
						Collection<? extends AuthenticationSourceReference> authRefs)
	{
			super(cfgObject, service, props, authRefs);

			ConfigurationManager configurationManager = getService().getConfigurationManager();
		m_source = configurationManager.getAuthSource(getConfig().getSrcId());
		IAuthenticationSource dest = null;
		// Without a destination-id attribute the target is fixed and must resolve now; otherwise
		// it is looked up per login.
		if (!StringUtil.isDefined(getDestIdAttrName()))
		{
			// If we will be getting the target Id from the source attribute, we don't need destination yet
			dest = configurationManager.getAuthSource(getConfig().getDestId());
			if (dest == null)
			{
				throw new InvalidParameterException(
					MessageFormat.format(MSG_AUTH_SRC_NOT_FOUND, getConfig().getDestId(), getConfig().getDisplayName()));
			}
		}
		m_dest = dest;
		
		if (getConfig().getExpression() != null) 
		{
			try
			{
				// With a known target the finder is created against that source; otherwise it is
				// created from the expression alone, because the target is known only per
				// principal.
				if (getDest() != null)
				{
					m_finder = PrincipalFinder.newInstance(getConfig().getExpression(), getDest());
				}
				else
				{
					m_finder = PrincipalFinder.newInstance(getConfig().getExpression());
				}
			}
			catch (Exception e)
			{
				// Any finder construction failure is rethrown with the mapping name and the target
				// name, or "Unspecified" when the target is chosen at login.
				throw new InvalidParameterException(
					MessageFormat.format(
						MSG_INVALID_EXPRESSION, getConfig().getDisplayName(), getDest() != null ? getDest().getDisplayName() : "Unspecified", e.getMessage()));
			}
			m_srcAttrSets = m_finder.getMatchingExpression().getSourceAttributeNames();
		} 
		else if (getConfig().getSearchFilter() != null)
		{
			try
			{
				m_finder = PrincipalFinder.newInstance(getConfig().getSearchFilter());
				m_srcAttrSets = Collections.singleton(getConfig().getSearchFilter().getValueNames());
			}
			catch (Exception e)
			{
				throw new InvalidParameterException(MessageFormat.format(MSG_INVALID_FILTER, getConfig().getDisplayName(), e.getMessage()));
			}
		}
		else if (StringUtil.isDefined(getConfig().getDestNameAttrName()))
		{
			m_srcAttrSets = Collections.emptySet();
			m_finder = null;
		}
		else
		{
			// Precedence is expression, then search filter, then destination-name attribute; when
			// both expression and filter are set, the filter is not used.
			throw new IllegalArgumentException("Missing expression or filter or Destiniation id id attribute name");
		}
		m_allSrcAttrs  = new HashSet<>();
		Map<String, String> native2Local = new HashMap<>();
		// Builds the union and the name map, e.g. sets {mail} and {uid, ou} give the union {mail,
		// uid, ou} and three map entries, each local name taken from the source attribute map.
		for (Collection<String> srcAttrNames : getSourceAttrSets())
		{
			m_allSrcAttrs.addAll(srcAttrNames);
			for (String nativeName : srcAttrNames)
			{
				if (getSource() == null)
				{
					// Template equals local and native for attr prov context
					native2Local.put(nativeName, nativeName);
				}
				else
				{
					native2Local.put(nativeName, getSource().getAttributeMap().map(nativeName));
				}
			}
		}
		// A single entry is kept as an immutable singleton map, otherwise the HashMap itself is
		// kept; either way the map is only read afterwards.
		if (native2Local.size() == 1)
		{
			Map.Entry<String, String> singleton = native2Local.entrySet().iterator().next();
			m_srcNativeToLocalName = Collections.singletonMap(singleton.getKey(), singleton.getValue() );
		}
		else
		{
			m_srcNativeToLocalName = native2Local;
		}

		// A configured fallback contract must resolve to a contract with a card, otherwise
		// construction fails; the card id is later placed in the redirect query.
		String authCardId = null;
		String fallbackContractId = getConfig().getFallbackContractId();
		if (StringUtil.isDefined(fallbackContractId))
		{
			AuthenticationContract contract = service.getConfigurationManager().getAuthenticationContract(fallbackContractId);
			if (contract == null || contract.getCard() == null)
			{
				throw new IllegalArgumentException("Unable to resolve '" + fallbackContractId + "' to an authentication contract.");
			}
			authCardId = contract.getCard().getId();
		}
		m_authCardId = authCardId;
	}

	public static AuthClassType getType()
	{
		return AuthClassType.MAPPING;
	}

	protected String getDestIdAttrName()
	{
		return getConfig().getDestIdAttrName();
	}

	protected String getDestNameAttrName()
	{
		return getConfig().getDestNameAttrName();
	}

	protected PrincipalFinder getFinder()
	{
		return m_finder;
	}

	protected IAuthenticationSource getSource()
	{
		return m_source;
	}

	protected IAuthenticationSource getDest()
	{
		return m_dest;
	}

	/**
	 * Returns the fixed target when one exists; otherwise reads the previous principal's attribute
	 * named by the destination-id attribute name and looks up a source with that id. Returns null,
	 * after a SEVERE log, when the attribute is absent or the id is unknown, and the caller then
	 * returns NOT_AUTHENTICATED.
	 */
	protected IAuthenticationSource getTargetAuthSource(PrincipalMappingContext context, NIDPPrincipal principal)
	{
		IAuthenticationSource rc;
		if (getDest() != null)
		{
			rc = getDest();
		}
		else
		{
			NIDPAuthenticationService service = context.getService();
			rc = null;
			String targetId = null;
			AttributeSourceValue authIdAttr = principal.getAttribute(context.getSession(), getDestIdAttrName());
			if (authIdAttr != null)
			{
				targetId = authIdAttr.getDataItemValue();
				rc = service.getConfigurationManager().getAuthSource(targetId);
			}
			if (rc == null)
			{
				String msg = MessageFormat.format(MSG_AUTH_SRC_FROM_PRINCIPAL_NOT_FOUND, targetId, getDestIdAttrName());
				service.getLogging().logAuthentication(msg, Level.SEVERE);
			}
		}
		return rc;
	}

	/**
	 * Reads the destination-name attribute value from the previous principal and asks that
	 * principal's own authority, not the target source, to turn it into an ObjectIdentifier; a
	 * missing value is logged at SEVERE.
	 */
	protected ObjectIdentifier getTargetID(PrincipalMappingContext context, NIDPPrincipal principal)
	{
		NIDPAuthenticationService service = context.getService();
		String targetId = null;
		AttributeSourceValue authIdAttr = principal.getAttribute(context.getSession(), getDestNameAttrName());
		if (authIdAttr != null)
		{
			targetId = authIdAttr.getDataItemValue();
		}
		if (targetId == null)
		{
			String msg = MessageFormat.format(MSG_AUTH_ID_FROM_PRINCIPAL_NOT_FOUND, targetId, getDestNameAttrName());
			service.getLogging().logAuthentication(msg, Level.SEVERE);
		}
		return principal.getAuthority().getObjectIdentifier(targetId);
	}

	protected Collection<? extends Collection<String>> getSourceAttrSets()
	{
		return m_srcAttrSets;
	}

	protected Collection<String> getAllSrcAttrs()
	{
		return m_allSrcAttrs;
	}

	protected Map<String, String> getSourceNativeToLocalNames()
	{
		return m_srcNativeToLocalName;
	}

	/**
	 * The returned PrincipalMappingContext is the context doAuthenticate receives.
	 */
	@Override
	protected PrincipalMappingContext createClassContext(AuthClassContext context)
	{
		return new PrincipalMappingContext(context);
	}


	protected String getAuthCardId()
	{
		return m_authCardId;
	}

	@Override
	protected AuthState doAuthenticate(PrincipalMappingContext context)
	{
		IAuthenticationSource targetAuthSource;
		NIDPLogging logging = context.getService().getLogging();
		// The mapping input is the principal produced by the preceding method in the contract;
		// without one there is nothing to map.
		NIDPPrincipal principal = context.getPrincipalFromPreviousMethod();
		if (principal == null)
		{
			logging.logTrace("No previously authenticated principal, no mapping possible, returning not authenticated");
			return AuthState.NOT_AUTHENTICATED;
		}

		// A principal that is not inter-tenant is mapped only when it has an authority, that
		// authority equals the source (when set), and it differs from the fixed target. Otherwise
		// the principal is passed through as authenticated, or the step fails when
		// failIfPrincipalSourceIsMisMatched is set. E.g. a principal already from the target
		// passes through unchanged. Inter-tenant principals always continue to mapping.
		if (!(principal instanceof InterTenantPrincipal) &&
			(principal.getAuthority() == null ||
			getSource() != null &&
				 !principal.getAuthority().getId().equals(getSource().getId()) ||
				 (getDest() != null &&
						  principal.getAuthority().getId().equals(getDest().getId()))))
		{
			// Not from our source authority
			AuthState rc = AuthState.AUTHENTICATED;
			String msg = MessageFormat.format(MSG_PRINCIPAL_SOURCE_MATCHING,
					getConfig().failIfPrincipalSourceIsMisMatched() ? AuthState.NOT_AUTHENTICATED.toXml() : AuthState.AUTHENTICATED.toXml());
			if (getConfig().failIfPrincipalSourceIsMisMatched())
			{
				LocalizableMessage locMsg = new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED);
				LoggableMessage logMsg = new LoggableMessage(msg, Level.SEVERE);
				setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_IDENTITY, locMsg, logMsg);
				rc = AuthState.NOT_AUTHENTICATED;
			}
			else
			{
				context.setPrincipal(principal);
				logging.logTrace(msg);
			}
			return rc;
		}

		targetAuthSource = getTargetAuthSource(context, principal);
		if (targetAuthSource == null)
		{
			logging.logTrace("No target auth source identified; returning not authenticated");
			return AuthState.NOT_AUTHENTICATED;
		}

		// Iterator removal requires the collection returned by getAttributes to support remove,
		// per the Iterator contract.
		Collection<? extends AttributeSourceValue> available = principal.getAttributes(context.getSession(), getAllSrcAttrs());
		if (!available.isEmpty())
		{
			for (Iterator<? extends AttributeSourceValue> iter = available.iterator(); iter.hasNext(); )
			{
				AttributeSourceValue attr = iter.next();
				if (attr.isValueEmpty())
				{
					// This will treat empty as missing (lack of source val) for default
					// behavior but will allow translation of a substitution string to the empty string
					// in attribute mapping
					iter.remove();
				}
			}
		}

		Collection<? extends NIDPPrincipal> candidates = Collections.emptyList();
		try
		{
			// A configured destination-name attribute takes precedence over the finder; the result
			// is wrapped as a one-element candidate set, or none when no principal has that name.
			if (StringUtil.isDefined(getDestNameAttrName()))
			{
				NIDPPrincipal named = targetAuthSource.getPrincipal(context.getSession(), getTargetID(context, principal));
				candidates = (named == null) ? Collections.<NIDPPrincipal>emptyList() : Collections.singleton(named);
			}
			else
			{
				// Values reach the finder only through SourceValueProvider; an
				// UnmappableAttributeException thrown there is handled by the first catch below.
				candidates = getFinder().findPrincipals(
						context, targetAuthSource, new SourceValueProvider(context, available), true);
			}
		}
		catch (UnmappableAttributeException e)
		{
			// An attribute name that cannot be supplied ends the login with an invalid-identity
			// outcome, the error stored on the session and the terminating error page.
			String logText = MessageFormat.format(MSG_UNABLE_TO_MAP_ATTR_NAME, e.getAttrName());
			context.setFailure(XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
			LoggableMessage loggingMsg = new LoggableMessage(logText, Level.SEVERE);
			CoreException cause = new CoreException(loggingMsg, e);
			context.getSession().setMessage(new NIDPError(context.getService(), cause));
			context.addLoggingMessage(loggingMsg);
			return setErrorPage(context);
		}
		catch (CoreExceptionWithOutcome e)
		{
			context.setFailure(XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
			context.getSession().setMessage(new NIDPError(context.getService(), e));
			return setErrorPage(context);
		}

		// Fallbacks are tried in order: inter-tenant restart, pass-through of the unmapped
		// principal, redirect to the fallback contract, then failure.
		if (candidates.isEmpty())
		{
			// Restart is chosen only while the session still holds inter-tenant principals, so the
			// contract can try another candidate.
			if (principal instanceof InterTenantPrincipal &&
					getConfig().isRestartContractOnInterTenantFailure() &&
					!CollectionUtil.isEmpty(context.getSession().getInterTenantPrincipals()))
			{
				if (logging.isLoggableFiner())
				{
					try (LogMessageBuilder builder =
								 new LogMessageBuilder(Level.FINER, Level.FINEST, logging))
					{
						StringUtil.messageTerse(builder, "No match found for principal from other tenant", 0);
						StringUtil.toStringAbbreviatedTerse(builder, "Principal", principal, 1);
						StringUtil.messageTerse(builder,
								"Restarting contract to try next candidate principal from other tenants", 0);
					}
				}
				return AuthState.RESTART_AUTHENTICATION;
			}
			else if (!getConfig().failIfPrincipalIsNotMapped())
			{
				context.setPrincipal(principal);
				logging.logTrace("No user mapped and configured to allow unmapped users; returning authenticated");
				return AuthState.AUTHENTICATED;
			}
			else if (StringUtil.isDefined(getAuthCardId()) && !getConfig().isErrorPageOnFail())
			{
				// 303 See Other
				UIResponder.redirectResponse(303, buildContractRedirect(context));
				// The 303 response is already written, so the request is reported as handled
				// rather than as a login result.
				return AuthState.HANDLED_REQUEST;
			}
			else
			{

				String text = MessageFormat.format(MSG_NO_PRINCIPAL_FOUND,
												   getPrincipalIdentifier(principal), targetAuthSource.getDisplayName());
				LoggableMessage loggingMsg = new LoggableMessage(text, Level.SEVERE);
				CoreException cause = new CoreException(loggingMsg);
				LocalizableMessage msg = new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED);
				// When some expected attribute had no value, the log message is replaced by one
				// listing those names, chained onto the original cause and stored on the session,
				// e.g. sets {mail} with no values available give missingAttrs {mail}.
				Collection<String> missingAttrs = checkMissingAttrs(available);
				if (!missingAttrs.isEmpty())
				{
					loggingMsg = new LoggableMessage(
						MessageFormat.format(MSG_MISSING_SRC_ATTRS,
											 getPrincipalIdentifier(principal), StringUtil.toSingleString(missingAttrs)),
						Level.SEVERE);
					msg = getDefaultFailMessage(context);
					cause = new CoreException(
						loggingMsg,
						cause);
					context.getSession().setMessage(new NIDPError(context.getService(), cause));
				}

				if (getConfig().isErrorPageOnFail())
				{
					msg = getDefaultFailMessage(context);
				}
				setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_IDENTITY, msg, loggingMsg);
				// The error page terminates the request with the mapping-failed text; otherwise a
				// plain NOT_AUTHENTICATED lets the contract carry on.
				return getConfig().isErrorPageOnFail() ? setErrorPage(context) : AuthState.NOT_AUTHENTICATED;
			}
		}
		else
		{
			NIDPPrincipal foundPrincipal;
			// An ambiguous match is a failure, and every candidate's identifier is listed in the
			// SEVERE log.
			if (candidates.size() > 1) 
			{
				String text = MessageFormat.format(MSG_MULTIPLE_PRINCIPALS_FOUND,
												   getPrincipalIdentifier(principal),
												   targetAuthSource.getDisplayName(),
												   getPrincipalsIdentifiers(candidates)); 
				LoggableMessage loggingMsg = new LoggableMessage(text, Level.SEVERE);
				setLoginFailedError(context, XdasOutcome.XDAS_OUT_INVALID_IDENTITY, getDefaultFailMessage(context), loggingMsg);
				return getConfig().isErrorPageOnFail() ? setErrorPage(context) : AuthState.NOT_AUTHENTICATED;
			}

			foundPrincipal = candidates.iterator().next();
			// The policy check runs only when the found principal's authority supports it and the
			// configuration enables it; an exception yields a service-error outcome, while DENIED
			// yields a failure outcome.
			if (foundPrincipal.getAuthority() instanceof IAuthenticationSourceHasLoginPolicyCheck &&
					getConfig().isCheckLoginPolicy())
			{
				IAuthenticationSourceHasLoginPolicyCheck authSrc = 
					(IAuthenticationSourceHasLoginPolicyCheck)foundPrincipal.getAuthority();
				LoginPolicyResult loginPolicyCheckResult;
				try
				{
					loginPolicyCheckResult = authSrc.doLoginPolicyCheck(context.getSession(), foundPrincipal);
				}
				catch (CoreException e)
				{
					context.setFailure(XdasOutcome.XDAS_OUT_SERVICE_ERROR);
					context.addLoggingMessage(new LoggableMessage("Unexpected error while evaluating login policy for " + foundPrincipal.getUserName(), Level.SEVERE));
					context.getSession().setMessage(new NIDPError(context.getService(), e));
					return getConfig().isErrorPageOnFail() ? setErrorPage(context) : AuthState.NOT_AUTHENTICATED;
				}
				if (loginPolicyCheckResult == LoginPolicyResult.DENIED)
				{
					context.getService().getLogging().logWarning("Login for " + foundPrincipal.getUserName() + " denied by policy check.");
					context.setFailure(XdasOutcome.XDAS_OUT_FAILURE);
					context.addMessage(new LocalizableMessage(context.getService(), OIDPEndUserResDesc.LOGIN_FAILED, context.getLocale()));
					return getConfig().isErrorPageOnFail() ? setErrorPage(context) : AuthState.NOT_AUTHENTICATED;
				}
			}

			// Reached only after the single-candidate and policy checks pass, so a rejected
			// mapping leaves the found principal without committed identities.
			foundPrincipal.commitIdentities(principal);

			// Copies each configured native attribute of the previous principal onto the found
			// principal under every local name mapped to it, e.g. native "mail" mapped to "email"
			// and "contact" adds two attributes.
			CFGAttributeMapping map = getConfig().getAttributeMap();
			if (map != null && !map.isEmpty())
			{
				Collection<? extends AttributeSourceValue> attrs = 
					principal.getAttributes(context.getSession(), map.getAllNativeNames());
				if (attrs != null && !attrs.isEmpty())
				{
					try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, context.getService().getLogging()))
					{
						StringUtil.labelTerse(builder, "Add attributes to resulting principal", 0);
						for (AttributeSourceValue attr : attrs)
						{
							Collection<? extends CFGAttributeMapEntry> entries = map.getAllByNativeName(attr.getName());
							for (CFGAttributeMapEntry entry : entries)
							{
								AttributeSourceValue localAttr =
									new AttributeSourceValue(entry.getLocalAttrName(), attr);
								foundPrincipal.getAttributeSource().addAttribute(
									entry.getLocalAttrName(), localAttr, builder, 1);
							}
						}
					}
				}
			}

			// The mapped principal replaces the previous one as this step's result.
			context.setPrincipal(foundPrincipal);

			if (logging.isLoggableFiner())
			{
				try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, logging))
				{
					StringUtil.labelTerse(builder, "Successfully mapped principal", 0);
					StringUtil.toStringAbbreviatedTerse(builder, "Source", principal, 1);
					StringUtil.toStringAbbreviatedTerse(builder, "Mapped", foundPrincipal, 1);
				}
			}
			return AuthState.AUTHENTICATED;
		}
	}


	// REVISIT - This works fine for just the method.  It could be more
	// accurate to determine if just a portion (an attribute set) has been authenticated.
	// Right now if any fail, ask for all principal attrs.
	@Override
	public Collection<? extends Collection<? extends String>> getRequiredPrincipalAttributes()
		{
		// Reports the same attribute sets the finder consumes, so the contract knows which
		// principal attributes must be available before this step.
		return getSourceAttrSets();
		}

	/**
	 * The context supplies only the service; the locale is taken from the thread-local request
	 * context.
	 */
	protected LocalizableMessage getDefaultFailMessage(AuthClassContext context)
	{
		return new LocalizableMessage(context.getService(), OIDPEndUserResDesc.PRINCIPAL_MAPPING_FAILED, OSPRequestContext.getThreadLocal().getLocale());
	}
	
	
	/**
	 * Shows the "err" page with the mapping-failed text under "usermessage" and returns
	 * SHOW_PAGE_TERMINATE, which ends the contract at this step.
	 */
	protected AuthState setErrorPage(AuthClassContext context)
			{
		LocalizableMessage message = getDefaultFailMessage(context);
		PageToShow page = new PageToShow("err");
		page.addAttribute("usermessage", 
				message.getMessage(context.getService(), OSPRequestContext.getThreadLocal().getLocale()));
		context.setPageToShow(page);
		return AuthState.SHOW_PAGE_TERMINATE;
			}

	/**
	 * For each expected set, collects the names that have no returned value and unions them, e.g.
	 * sets {mail} and {uid, ou} with only uid present give {mail, ou}.
	 */
	protected Collection<String> checkMissingAttrs(Collection<? extends AttributeSourceValue> srcAttrs)
			{
		Collection<String> rc = new HashSet<>();
		for (Collection<String> expected : getSourceAttrSets())
		{
			Collection<String> missing = new HashSet<>(expected);
			for (AttributeSourceValue attr : srcAttrs)
			{
				missing.remove(attr.getName());
			}
			rc.addAll(missing);
		}
		return rc;
			}

	/**
	 * Prefers the user name, then the user identifier, then the empty string, so formatted
	 * messages get a non-null argument.
	 */
	protected static String getPrincipalIdentifier(NIDPPrincipal p)
	{
		String rc = p.getUserName() != null ? p.getUserName() : p.getUserIdentifier();
		return rc != null ? rc : "";
		}
		
	/**
	 * Joins the identifiers of all candidates for the multiple-principals log message.
	 */
	protected static String getPrincipalsIdentifiers(Collection<? extends NIDPPrincipal> p)
			{
		Collection<String> identifiers = new ArrayList<>(p.size());
		for (NIDPPrincipal curr : p)
			{
			identifiers.add(getPrincipalIdentifier(curr));
			}
		return StringUtil.toSingleString(identifiers);
			}
			
	/**
	 * Writes the class name, then source, target, destination-id attribute name and finder one
	 * indent level deeper.
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringUtil.toStringSimpleClass(sb,  this, indent);
		StringUtil.toStringAbbreviated(sb, "Source", getSource(), indent + 1);
		StringUtil.toStringAbbreviated(sb, "Target", getDest(), indent + 1);
		StringUtil.toString(sb, "Target Id attribute name", getConfig().getDestIdAttrName(), indent + 1);
		StringUtil.toStringAbbreviated(sb, "Finder", getFinder(), indent + 1);
		return sb;
	}
	
	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}

	/**
	 * Adapts the collected attribute values to the finder's lookup interface, keyed by attribute
	 * name; a later value with the same name replaces an earlier one.
	 */
	private class SourceValueProvider implements SourceAttrValues
		{
		private final PrincipalMappingContext m_context;
		private final Map<? extends String, ? extends AttributeSourceValue> m_values;
		private final long m_now;

		SourceValueProvider(PrincipalMappingContext context,
			Collection<? extends AttributeSourceValue> values)
			{
				// The timestamp is captured once per provider, so every dummy value in one lookup
				// uses the same time.
				this.m_now = System.currentTimeMillis();
			m_context = context;
			if (CollectionUtil.isEmpty(values))
			{
				m_values = Collections.emptyMap();
			}
			else
			{
				Map<String, AttributeSourceValue> init = new HashMap<>(
					CollectionUtil.getHashInitialCapacity(values.size()));
				for (AttributeSourceValue curr : values)
				{
					init.put(curr.getName(), curr);
				}
				m_values = init;
		}
			}

		@Override
		public Collection<? extends String> getValues(String attrName)
		{
			// Looks up the native name first, then the local name mapped from it.
			AttributeSourceValue sourceAttrValue = m_values.get(attrName);
			if (sourceAttrValue == null)
			{
				String localAttrName = getSourceNativeToLocalNames().get(attrName);
				if (localAttrName != null)
				{
					sourceAttrValue = m_values.get(localAttrName);
		}
			}
			if (sourceAttrValue != null)
			{
				return sourceAttrValue.getDataItemValues();
			}

			// With several attribute sets or a filter, a missing attribute yields the context's
			// random number XORed with the low 32 bits of the creation time, e.g. random 3 and low
			// bits 5 give "6". With a single set and no filter the lookup aborts with
			// UnmappableAttributeException.
			if (getSourceAttrSets().size() > 1 || getConfig().getSearchFilter() != null)
			{
				// Try dummy value - Search filter could make this match all
				return Collections.singleton(
						Integer.toString(m_context.getRandom()  ^ (int)(
								m_now & ~0L)));
			}
			else
			{
				throw new UnmappableAttributeException(attrName);
			}
		}
			} 

		/**
		 * Records the failure outcome and adds both the user message and the log message to the
		 * context.
		 */
		protected void setLoginFailedError(AuthClassContext context,
			XdasOutcome outcome,
			LocalizableMessage userMessage,
			LoggableMessage loggingMsg)
		{
			context.setFailure(outcome);
			context.addMessages(userMessage, loggingMsg);
	}

	/**
	 * Rebuilds the current request URI with its query, clears scheme, host and port so the result
	 * is relative, and adds the fallback card id and preferQueryStringContract=true. Finally, the
	 * session data appends its id to the URI.
	 */
	private UriConstructor buildContractRedirect(AuthClassContext context)
	{
		String requestUri = context.getRequest().getRequestURI();
		if (context.getRequest().getQueryString() != null)
		{
			requestUri = requestUri + '?' + context.getRequest().getQueryString();
		}
		GenericURI uri = new GenericURI(requestUri);
		uri.setScheme(null);
		uri.setHost(null);
		uri.setPort(0);
		uri.setQueryItem("acAuthCardId", new String[]{getAuthCardId()});
		// Maybe use POST with details form instead of using the query string
		uri.setQueryItem("preferQueryStringContract", new String[]{Boolean.TRUE.toString()});

		context.getSessionData().appendIDToUrl(uri);

		return uri;
	}

	/**
	 * Unchecked, so getValues can throw it without declaring it; doAuthenticate catches it and
	 * reports the stored attribute name.
	 */
	private static class UnmappableAttributeException extends RuntimeException
	{
		UnmappableAttributeException(String attrName)
		{
			super();
			m_attrName = attrName;
		}

		public String getAttrName()
		{
			return m_attrName;
		}

		private final String m_attrName;
	}

	}
