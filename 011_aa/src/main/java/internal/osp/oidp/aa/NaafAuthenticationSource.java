/*
 * Adapts an AA server back end, reached through NaafSource, to the identity provider's
 * authentication-source interfaces. It looks up users, runs one authentication step at a time,
 * reads attributes, and turns principals into a compact binary encoding and back. The constructor
 * fills the attribute map with the naming and operational attributes and compiles two matching
 * filters. getPrincipal and searchUser hand those filters to the source. authenticate gathers side
 * data carried as factors, the session's prior completed methods and TLS certificate details, then
 * calls the source once. toPrincipalEncoding writes a version byte, four strings and the cached
 * attributes; the decoding methods read that layout back and rebuild the principal by looking it
 * up again.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethod;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.auth.methods.NaafMethodFactory;
import internal.osp.oidp.aa.auth.methods.NaafState;
import internal.osp.oidp.aa.configuration.CFGNaafAuthenticationSource;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.rest.authdata.IAuthData;
import internal.osp.oidp.aa.rest.authdata.PasswordAuthData;
import internal.osp.oidp.aa.rest.fido2.Fido2ResponseData;
import internal.osp.oidp.aa.rest.fido2.Fido2StartLoginData;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.MapEntry;
import internal.osp.oidp.service.attributes.cache.CacheAttributeSource;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceBase;
import internal.osp.oidp.service.source.HasCancelAuthentication;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.LocalNamespaceSchema;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.exceptions.DisabledAccountException;
import internal.osp.oidp.service.source.exceptions.IncorrectPasswordException;
import internal.osp.oidp.service.source.exceptions.LogonProcessExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;
import internal.osp.oidp.service.source.exceptions.UserRejectedAuthenticationException;
import internal.osp.oidp.service.source.factor.PasswordFactor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Authentication Source that retrieves users from an AA server.
 */
public class NaafAuthenticationSource
		extends AuthenticationSourceBase<CFGNaafAuthenticationSource, NaafSource> 
		implements IAuthenticationSourceHasAuthenticate, IAuthenticationSourceHasSearch, HasCancelAuthentication {

	/**
	 * Request context service object key holding the AA event name
	 */
	public static final String KEY_EVENT_NAME =  "internal.osp.oidp.aa.NaafAuthenticationSource.event-name";
	/**
	 * Request context service object key; when true, prior completed methods are not sent
	 */
	public static final String KEY_NO_FULFILLED_METHODS =  "internal.osp.oidp.aa.NaafAuthenticationSource.no-fulfilled-methods";
	/**
	 * Written as the first byte of every encoding by toPrincipalEncoding.
	 * fromPrincipalEncoding(byte[]) only stores the byte it reads back under {$Version} and does
	 * not compare it with this value.
	 */
	public static final int PRINCIPAL_VERSION = 1;
	private static final String PRINCIPAL_ENCODING_USER_NAME = "{$PrincipalName}";
	private static final String PRINCIPAL_ENCODING_REPOSITORY_NAME = "{$RepositoryName}";
	/**
	 * Key under which fromPrincipalEncoding(byte[]) stores the cached-attribute section, rewritten
	 * in the same layout and then Base64 MIME encoded, for the session overload to decode.
	 */
	public static final String PRINCIPAL_CACHED_ATTRS = "{$PrincipalCachedAttrs}";
	/**
	 * fromPrincipalEncoding(byte[]) reads one string per entry in iteration order. It pairs them
	 * with the unique identifier, login name, user name and repository name that
	 * toPrincipalEncoding writes in that order, so both lists must keep the same sequence.
	 */
	private static final Collection<? extends String> ENCODING_FIELDS = CollectionUtil.finalCollection(
		"{$PrincipalUserGUID}", "{$PrincipalUserId}", PRINCIPAL_ENCODING_USER_NAME, PRINCIPAL_ENCODING_REPOSITORY_NAME);
	/**
	 * Operational attributes that should be added to the configuration.
	 */
	private static final Collection<? extends String> OPERATIONAL_ATTRS = CollectionUtil.finalCollection(
		"naafUsername", "naafLoginName", "naafUserRepository");
	/**
	 * Filled once in the constructor with one description for each method NaafMethodFactory
	 * returns, and exposed read-only by getConfiguredAuthFactors.
	 */
	private final Collection<AuthFactorDescription> m_supportedAuthFactors = new ArrayList<>();
	/**
	 * Matches the naming attribute against the naafUsername value. This filter and the three
	 * fields that follow are built and compiled once in the constructor.
	 */
	private final MatchingExpression m_userByNameFilter;
	private final CompiledMatchingExpression m_compiledUserByNameFilter;
	/**
	 * The same condition plus an equal match on naafUserRepository. getPrincipal uses it when the
	 * parsed name carries a repository.
	 */
	private final MatchingExpression m_userByNameAndRepositoryFilter;
	private final CompiledMatchingExpression m_compiledUserByNameAndRepositoryFilter;
	/**
	 * Built from the attribute map after the constructor has added its entries, so it also sees
	 * the naming and operational attributes.
	 */
	private final IdentitySchema m_identitySchema;
	
	public NaafAuthenticationSource(NIDPAuthenticationService service, CFGNaafAuthenticationSource config) 
			throws CoreException {
		// Registers NaafSource as the single source class. The getSource() calls below return that
		// source.
		super(service, config, Collections.singleton(NaafSource.class));
		// Each known method contributes its factor description, whether or not configuration
		// enables it.
		for (NaafMethod method : NaafMethodFactory.getMethods()) {
			m_supportedAuthFactors.add(method.getAuthFactorDescription());
		}
		// Maps the naming attribute to naafUsername unless configuration already mapped it, so the
		// name filter built below has a native target to compare against.
		if (!this.getAttributeMap().isLocalNameInMap("{$authsource.NamingAttr}")) {
			this.getAttributeMap().putEntry("{$authsource.NamingAttr}", "naafUsername", true, false, false, false);
		}
		// Each operational attribute gets an entry with an identical local name only when no
		// existing entry already uses it as native name, so configured mappings win.
		for (String localName : OPERATIONAL_ATTRS) {
			if (null == this.getAttributeMap().getEntryByNativeName(localName)) {
				this.getAttributeMap().putEntry(localName, localName, true, false, true, false);
			}
		}
		try {
			// One builder yields both filters. The first expression is taken and compiled before
			// and() extends it; the second toExpression call then returns the name condition plus
			// the repository match.
			SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
			builder.source("{$authsource.NamingAttr}").equal().target("naafUsername");
			m_userByNameFilter = (MatchingExpression)builder.toExpression();
			// compile relies on getSource() and on the attribute map, both prepared by super and
			// by the steps above, so these lines must stay after them.
			m_compiledUserByNameFilter = this.compile(this.getUserByNameFilter());
			builder.and();
			builder.source("naafUserRepository").equal().target("naafUserRepository");
			m_userByNameAndRepositoryFilter = (MatchingExpression)builder.toExpression();
			m_compiledUserByNameAndRepositoryFilter = this.compile(this.getUserByNameAndRepositoryFilter());
		} catch (ExpressionException e) {
			// Any expression failure stops the source from initializing rather than leaving it
			// without filters.
			throw new CoreInitializationException("Error compiling expressions", e);
		}
		m_identitySchema = new LocalNamespaceSchema(this.getAttributeMap(), this.getSource().getSchema());
	}
	
	/**
	 * Resolves an identifier to a principal. A string of 32 characters that looks like hex is
	 * treated as a user id and read directly; anything else is parsed as a name, optionally with
	 * repository, and searched. Returns null for a null identifier, one with no string form, or no
	 * match.
	 */
	@Override
	public NaafPrincipal getPrincipal(NIDPSession session, ObjectIdentifier oi) throws CoreCommunicationException {
		NaafPrincipal principal = null;
		if (null != oi && oi.hasStringIdentifier()) {
			DataObject object = null;
			// For example, a 32-character string for which HexUtil.isLikelyHexString holds goes to
			// findUserById, while a 10-character login name goes to the search branch below.
			if (32 == oi.getStringIdentifier().length() 
					&& HexUtil.isLikelyHexString(oi.getStringIdentifier())) {
				try {
					// Only a NaafObjectIdentifier carries an event name; other identifier types
					// send null.
					String eventName = (oi instanceof NaafObjectIdentifier) ? ((NaafObjectIdentifier)oi).getEventName() : null;
					object = this.getSource().findUserById(eventName,
						oi.getStringIdentifier(), AttributesUtil.getNativeSearchReadAttrs(this));
				} catch (NaafInvalidDataException | CoreInitializationException e) {
					// Data and initialization errors from the lookup are reported as communication
					// errors, the only checked type this method declares.
					throw new CoreCommunicationException("Error attempting to read user by user_id", e);
				}
			} else {
				// The parsed repository decides the filter. With a repository, both terms must
				// match; without one, only the user name is compared.
				NaafName naafName = NaafSource.parseNaafName(oi.getStringIdentifier());
				CompiledMatchingExpression expr;
				if (StringUtil.isDefined(naafName.getRepository())) {
					expr = this.getCompiledUserByNameAndRepositoryFilter();
				} else {
					expr = this.getCompiledUserByNameFilter();
				}
				String eventName = null;
				if (oi instanceof NaafObjectIdentifier) {
					eventName = ((NaafObjectIdentifier)oi).getEventName();
				}
				Collection<? extends DataObject> users;
				try {
					// NameAttrValues supplies the parsed parts as the values for the filter's
					// terms. false fills the position searchUser names findAll.
					users = this.getSource().search(new NaafDataSourceContext(session, eventName), expr, 
						new NameAttrValues(naafName), AttributesUtil.getNativeSearchReadAttrs(this), false);
				} catch (NaafSource.SearchCommunicationException e) {
					// The wrapper's cause is rethrown on its own, so callers see the declared
					// communication exception and not the wrapper.
					throw e.getCause();
				}
				// The principal is built from the first result only; any further matches are
				// ignored.
				object = CollectionUtil.getFirst(users);
			}
			if (null != object) {
				principal = new NaafPrincipal(this.getService(), this.getId(), object);
				// Attributes read with the lookup are cached on the principal right away, so later
				// reads of them need no further call to the source.
				principal.getAttributeSource().addAttributes(
					AttributesUtil.toAttributeSourceValues(object, this, this.getSource(), this.getSchema()));
			}
		}
		return principal;
	}

	/**
	 * Sends one authentication step for a NaafPrincipal to the AA server. Returns true when the
	 * step succeeds or the server reports the logon as already complete. Any other principal type,
	 * including null, returns false without a call.
	 */
	@SuppressWarnings("resource")
	@Override
	public boolean authenticate(NIDPSession session, NIDPPrincipal principal, Collection<? extends AuthFactor> authFactors) 
			throws PasswordExpiredException, DisabledAccountException, NaafMoreDataException, NaafNoAccessException, 
				CoreInvalidDataException, CoreCommunicationException, LogonProcessExpiredException, 
				UserRejectedAuthenticationException, NaafClientSSLCertValidationException, NaafCategoryRequiredException {
		boolean success = false;
		if (principal instanceof NaafPrincipal) {
			NaafPrincipal naafPrincipal = (NaafPrincipal)principal;
			String state = null;
			AuthFactor authFactor = null;
			String eventName = null;
			// params collects the optional category id, the TLS certificate data and the prior
			// methods before the single source call below.
			NaafSource.UserAuthParams params = new NaafSource.UserAuthParams();
			// Declared outside the try block so the finally block can close it on every path.
			NaafPasswordFactor pwFactor = null;
			try {
				// Factors of type Other with known identifiers carry side data: the state,
				// the event name, or a category id. The last remaining factor becomes the one
				// sent for authentication, and a password factor is wrapped so it can be closed.
				for (AuthFactor factor : authFactors) {
					if (factor.getType() == AuthFactor.Type.Other
							&& NaafState.IDENTIFIER.equals(factor.getIdentifier())) {
						state = StringUtil.toUTF8String(factor.getData());
					} else if (factor.getType() == AuthFactor.Type.Other
							&& "11c976b4-0859-4b05-81a5-1da14648cddd".equals(factor.getIdentifier())) {
						eventName = StringUtil.toUTF8String(factor.getData());
					} else if (factor.getType() == AuthFactor.Type.Other
							&& "28fb4c25-eacb-46c7-be44-5aa59af9d04a".equals(factor.getIdentifier())) {
						params.setCategoryId(StringUtil.toUTF8String(factor.getData()));
					} else {
						// The raw password bytes go into a closable factor. An IOException from
						// its constructor becomes an unchecked error, since this method does not
						// declare it.
						if (factor instanceof PasswordFactor) {
							try {
								pwFactor = new NaafPasswordFactor(factor.getData());
								authFactor = pwFactor;
							} catch (IOException e) {
								throw new IllegalStateException("Unexpected error creating password factor.", e);
							}
						} else {
							authFactor = factor;
						}
					}
				}
				params.setUserTLSCertificate(naafPrincipal.getUserSSLCertificate());
				params.setUserTLSCertificateSerialNo(naafPrincipal.getUserSSLCertificateSerialNo());
				// When true, prior completed methods are left unset even for an authenticated
				// session.
				boolean addEmptyMethod = false;
				// Check whether the request asked to send no prior fulfilled methods
				OSPRequestContext context = OSPRequestContext.getThreadLocal();
				if (null != context) {
					Boolean hasKey=context.getServiceObject(NaafAuthenticationSource.KEY_NO_FULFILLED_METHODS, Boolean.class);
					addEmptyMethod = (hasKey != null && hasKey.booleanValue());
				}
				// Prior methods are gathered only for a session that is already authenticated. The
				// null-instance logger keeps this check from writing log output.
				if (!addEmptyMethod && null != session && session.isAuthenticated(LogMessageBuilder.NULL_INSTANCE, 0)) {
					Collection<NaafAuthMethod> completedMethods = null;
					// Methods NaafAuthMethod cannot map are dropped. The LinkedHashSet keeps the
					// session's order and drops duplicates; if nothing maps, completedMethods
					// stays null and null is passed on.
					for (AuthContextMethod authContextMethod : session.getAuthenticatedMethods()) {
						NaafAuthMethod naafMethod = NaafAuthMethod.fromAuthContextMethod(authContextMethod);
						if (NaafAuthMethod.UNKNOWN != naafMethod) {
							if (null == completedMethods) {
								completedMethods = new LinkedHashSet<>();
							}
							completedMethods.add(naafMethod);
						}
					}
					params.setPriorCompletedMethods(completedMethods);
				}
				try {
					// A single call sends login name, repository, state, event name and the chosen
					// factor. state, eventName and authFactor stay null when no matching factor
					// was supplied.
					DataObject object = this.getSource().authenticateUser(naafPrincipal.getLoginName(), 
						naafPrincipal.getRepositoryName(), state, eventName, authFactor, 
						AttributesUtil.getNativeSearchReadAttrs(this), params);
					// Attributes returned with a successful step are copied into the principal's
					// cache, but only those whose native name has a local name in the attribute
					// map.
					if (!CollectionUtil.isEmpty(object.getAttributes())) {
						try (LogMessageBuilder logger = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging())) {
							StringUtil.labelTerse(logger, "Get attributes from returned user data", 0);
							for (Map.Entry<? extends String, ? extends Collection<? extends String>> entry: object.getAttributes().entrySet()) {
								String localName = this.getAttributeMap().getLocalNameFromNativeName(entry.getKey());
								if (StringUtil.isDefined(localName)) {
									AttributeSourceValue asv = new AttributeSourceValue(localName, entry.getValue());
									asv.setPropertiesFromMapEntry(this.getAttributeMap().getEntry(localName));
									naafPrincipal.getAttributeSource().addAttribute(localName, asv, logger, 1);
								}
							}
						}
					}
					success = true;
				} catch (IncorrectPasswordException e) {
					this.getService().securityDelay();
					this.getService().getLogging().logDebug("AA authentication factor is incorrect.", e);
				} catch (LogonProcessExpiredException e) {
					throw e;
				} catch (UserRejectedAuthenticationException e) {
					throw e;
				} catch (NaafClientSSLCertValidationException e) {
					throw e;
				} catch (SourceAuthenticationException e) {
					// Any other source failure is logged at debug level and leaves success false.
					this.getService().getLogging().logDebug("Error authenticating AA user: " + e.getMessage(), e);
				} catch (NaafLogonAlreadyCompleteException e) {
					// A logon the server reports as already finished counts as success.
					this.getService().getLogging().logFiner("Logon already complete.");
					success = true;
				}
			} finally {
				if (null != pwFactor) {
					pwFactor.close();
				}
			}
		}
		return success;
	}

	/**
	 * Returns a read-only view, so callers cannot change the list built in the constructor.
	 */
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors() {
		return Collections.unmodifiableCollection(m_supportedAuthFactors);
	}

	@Override
	public void cancelAuthentication(String state) {
		// The state string is passed to the source unchanged.
		this.getSource().cancelAuthentication(state);
	}
	
	/**
	 * Compiles against this source's attribute map and search read attributes. It serves the
	 * constructor's filters and every searchUser call.
	 */
	public CompiledMatchingExpression compile(MatchingExpression expr) throws ExpressionException {
		return this.getSource().compile(expr, this.getAttributeMap(), AttributesUtil.getNativeSearchReadAttrs(this)); 
	}
	
	/**
	 * @return the userByNameFilter
	 */
	public MatchingExpression getUserByNameFilter() {
		return m_userByNameFilter;
	}

	/**
	 * @return the compiledUserByNameFilter
	 */
	protected CompiledMatchingExpression getCompiledUserByNameFilter() {
		return m_compiledUserByNameFilter;
	}

	/**
	 * @return the userByNameAndRepositoryFilter
	 */
	protected MatchingExpression getUserByNameAndRepositoryFilter() {
		return m_userByNameAndRepositoryFilter;
	}

	/**
	 * @return the compiledUserByNameAndRepositoryFilter
	 */
	protected CompiledMatchingExpression getCompiledUserByNameAndRepositoryFilter() {
		return m_compiledUserByNameAndRepositoryFilter;
	}

	/**
	 * The name becomes the single value of the naming attribute for the name filter; findAll is
	 * passed on to searchUser as given.
	 */
	public Collection<? extends NIDPPrincipal> searchUserByNameEx(NIDPSession session, String name, boolean findAll) {
		return this.searchUser(session, this.getCompiledUserByNameFilter(), 
			new SourceAttrValuesSingle("{$authsource.NamingAttr}", this.escapeValue(name)), findAll);
	}

	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, MatchingExpression expr, 
			SourceAttrValues attrValues, boolean findAll) {
		// Stays the empty list when the search finds nothing or the expression fails to compile.
		Collection<? extends NIDPPrincipal> principals = Collections.emptyList();
		try {
			CompiledMatchingExpression compiled = this.compile(expr);
			String eventName = null;
			// The event name comes from the request context when one is bound to the current
			// thread; otherwise null is sent.
			OSPRequestContext context = OSPRequestContext.getThreadLocal();
			if (null != context) {
				eventName = context.getServiceObject(NaafAuthenticationSource.KEY_EVENT_NAME, String.class);
			}
			Collection<? extends DataObject> results = this.getSource().search(new NaafDataSourceContext(session, eventName), 
				compiled, attrValues, AttributesUtil.getNativeSearchReadAttrs(this), 
					findAll);
			if (!CollectionUtil.isEmpty(results)) {
				Collection<NaafPrincipal> userPrincipals = new ArrayList<>(results.size());
				// principals refers to this list before the loop fills it, so the filled list is
				// what gets returned.
				principals = userPrincipals;
				for (DataObject object : results) {
					NaafPrincipal principal = new NaafPrincipal(this.getService(), this.getId(), object);
					// Each result becomes a principal with its search attributes cached, as in
					// getPrincipal.
					principal.getAttributeSource().addAttributes(
						AttributesUtil.toAttributeSourceValues(object, this, this.getSource(), this.getSchema()));
					userPrincipals.add(principal);
				}
			}
		} catch (ExpressionException e) {
			// Compile errors are logged, and the empty list is returned instead of an exception.
			session.getService().getLogging().logSevere("Error compiling search expression", e);
		}
		return principals;
	}
	
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, SearchFilter searchFilter,
			SourceAttrValues attrValues, boolean findAll) {
		return Collections.emptyList();
	}

	/**
	 * Reads requested attributes for a NaafPrincipal from the source and returns them under local
	 * names. It returns an empty list for other principal types, for no names, when the source
	 * returns null, or on any CoreException, which is logged.
	 */
	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> attrNames) {
		Collection<? extends AttributeSourceValue> attrValues = Collections.emptyList();
		if (principal instanceof NaafPrincipal && !CollectionUtil.isEmpty(attrNames)) {
			try {
				// A case-insensitive set, so native names that differ only by case are requested
				// once.
				Collection<String> nativeNames = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
				nativeNames.addAll(AttributesUtil.getNativeReadAttrs(this, attrNames));
				ObjectIdentifier oi = principal.getObjectIdentifier(this.getSource());
				String eventName = null;
				if (oi instanceof NaafObjectIdentifier) {
					eventName = ((NaafObjectIdentifier)oi).getEventName();
				}
				DataObject attributeData = this.getSource()
						.getAttributes(new NaafDataSourceContext(session, eventName), oi, nativeNames);
				if (null != attributeData) {
					// Keep only the requested always-read attributes; their values come from the principal
					nativeNames.retainAll(NaafSource.ALWAYS_READ_ATTRS);
					// For example, if the request named one always-read attribute and the source
					// returned no attributes, the list is still built and holds just the value
					// taken from the principal.
					if (!attributeData.getAttributes().isEmpty() || !nativeNames.isEmpty()) {
						Collection<AttributeSourceValue> valuesTmp = new ArrayList<>();
						attrValues = valuesTmp;
						// Always-read values come from the principal by local name. Names for
						// which the principal returns null are skipped.
						for (String nativeAttrName : nativeNames) {
							AttributeSourceValue asv = principal.getAttribute(session, 
								this.getAttributeMap().getLocalNameFromNativeName(nativeAttrName));
							if (null != asv) {
								valuesTmp.add(asv);
							}
						}
						for (Map.Entry<? extends String, ? extends Collection<? extends String>> entry: attributeData.getAttributes().entrySet()) {
							Collection<? extends String> localNames = this.getAttributeMap().getLocalNamesFromNativeName(entry.getKey());
							// A native name with no mapping is returned under its native name. A
							// native name mapped to several local names yields one value per local
							// name, each with the properties of its own map entry.
							if (CollectionUtil.isEmpty(localNames)) {
								AttributeSourceValue asv = new AttributeSourceValue(entry.getKey(), 
									entry.getValue(), this.getSource().getAttrOutEncoding(entry.getKey()));
								valuesTmp.add(asv);
							} else {
								for (String localName : localNames) {
									AttributeSourceValue asv = new AttributeSourceValue(localName, 
										entry.getValue(), this.getSource().getAttrOutEncoding(entry.getKey()));
									asv.setPropertiesFromMapEntry(this.getAttributeMap().getEntry(localName));
									valuesTmp.add(asv);
								}
							}
						}
					}
				}
			} catch (CoreException e) {
				StackUtil.logThrowable("Unexpected error while reading AA user data", e, this.getService().getLogging());
			}
		}
		return attrValues;
	}

	public String getUserClassName() {
		return this.getSource().getPrincipalObjectClassname();
	}

	public boolean isSameAs(IAuthenticationSource source) {
		// Two sources match when their ids are equal; nothing else is compared.
		return this.getId().equals(source.getId());
	}

	public Object getGUID(String guid) {
		return guid;
	}

	@Override
	public IdentitySchema getSchema() {
		return m_identitySchema;
	}

	public String escapeValue(String compareValue) {
		return compareValue;
	}

	/**
	 * Collects the principal's cached non-empty values of attributes the map marks cachable. It
	 * then adds the principal's event name when none was cached. Returns null when there is
	 * nothing to encode.
	 */
	protected Collection<AttributeSourceValue> getEncodingAttrs(Collection<AttributeSourceValue> attrs, NIDPSession session, NaafPrincipal principal) {
		Collection<AttributeSourceValue> attrValues = null;
		CacheAttributeSource source = principal.getAttributeSource();
		boolean hasEventName = false;
		if (!source.isEmpty()) {
			for (Map.Entry<String, UserStoreMapEntry> entry : this.getAttributeMap().getEntries()) {
				// Only entries both marked cachable and obtainable from the cache are read, so the
				// attribute map decides what survives encoding.
				if (entry.getValue().isCachable() && source.isObtainableAttribute(entry.getKey())) {
					AttributeSourceValue asv = source.getAttribute(session, null, entry.getKey());
					if (!asv.isValueEmpty()) {
						if (null == attrValues) {
							attrValues = new ArrayList<>();
						}
						attrValues.add(asv);
						if ("naafUserEventName".equals(asv.getName())) {
							hasEventName = true;
						}
					}
				}
			}
		} 
		if (!hasEventName && StringUtil.isDefined(principal.getEventName())) {
			// add event name to encoding so we have it on decode
			if (null == attrValues) {
				attrValues = new ArrayList<>(1);
			}
			// This added value is written only if naafUserEventName has a map entry with a native
			// index, because toPrincipalEncoding checks that for every attribute.
			attrValues.add(new AttributeSourceValue("naafUserEventName", principal.getEventName()));
		}
		return attrValues;
	}
	
	/**
	 * Layout: version byte, then four strings (unique identifier, login name, user name,
	 * repository) and a count byte. Each attribute follows as an index byte, a value-count byte
	 * only when multi-valued, and its strings. Any principal that is not a NaafPrincipal, null
	 * included, throws.
	 */
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome {
		if (principal instanceof NaafPrincipal) {
			NaafPrincipal naafPrincipal = (NaafPrincipal)principal;
			MemoryOutputStream buffer = new MemoryOutputStream();
			try (BinaryOutputStream stream = new BinaryOutputStream(buffer)) {
				stream.writeByte(PRINCIPAL_VERSION);
				stream.writeString(naafPrincipal.getUniqueIdentifier());
				stream.writeString(naafPrincipal.getLoginName());
				stream.writeString(naafPrincipal.getUserName());
				stream.writeString(naafPrincipal.getRepositoryName());
				Collection<AttributeSourceValue> attrs = this.getEncodingAttrs(null, session, naafPrincipal);
				if (null == attrs) {
					// A zero count marks an encoding with no cached attributes.
					stream.write(0);
				} else {
					// The count needs its own pass because its byte comes before the entries it
					// counts.
					int count = 0;
					for (AttributeSourceValue asv : attrs) {
						UserStoreMapEntry mapEntry = this.getAttributeMap().getEntry(asv.getName());
						if (null != mapEntry && this.getSource().getNativeAttrIndex(mapEntry.getNativeName()) >= 0) {
							count++;
						}
					}
					stream.write(count);
					for (AttributeSourceValue asv : attrs) {
						UserStoreMapEntry mapEntry = this.getAttributeMap().getEntry(asv.getName());
						if (null != mapEntry) {
							int nativeAttrIdx = this.getSource().getNativeAttrIndex(mapEntry.getNativeName());
							// Attributes without a native index are skipped, and the count written
							// above excludes them, so it matches the entries that follow.
							if (nativeAttrIdx >= 0) {
								if (asv.isMultiValued()) {
									// The high bit marks a multi-valued entry, so indexes must
									// stay below 0x80. For example, index 5 with three values is
									// written as 0x85, then 3, then three strings.
									nativeAttrIdx |= 0x80;
								}
								stream.write(nativeAttrIdx);
								if (asv.isMultiValued()) {
									stream.write(asv.getDataItemValues().size());
								}
								// A single-valued entry writes its values with no count in front,
								// and the decoders read exactly one string for it.
								for (String dataItem : asv.getDataItemValues()) {
									stream.writeString(dataItem);
								}
							}
						}
					}
				}
			} catch (IOException e) {
				throw new CoreExceptionWithOutcome("Unexpected error encoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
			}
			return buffer.toByteArray();
		} else {
			throw new CoreExceptionWithOutcome("Invalid Principal Type: Expected: " + NaafPrincipal.class.getSimpleName()
					+ ", Got: " + ((null == principal) ? "null" : principal.getClass().getSimpleName()),
					XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		}
	}

	/**
	 * Decodes the fields and rebuilds the cached attributes from the Base64 section. It then looks
	 * the user up again through getPrincipal, so decoding needs the source to answer. Throws
	 * OSPPrincipalNotFoundException when the lookup finds nothing.
	 */
	@Override
	public NaafPrincipal fromPrincipalEncoding(NIDPSession session, byte[] encoding) throws CoreExceptionWithOutcome {
		Map<String, String> encodingFields = this.fromPrincipalEncoding(encoding);
		String eventName = null;
		Map<String, AttributeSourceValue> cachedAttrs = null;
		String cachedAttrData = encodingFields.get(PRINCIPAL_CACHED_ATTRS);
		if (StringUtil.isDefined(cachedAttrData)) {
			byte[] data = Base64Util.decodeMIME(cachedAttrData);
			MemoryInputStream memIn = new MemoryInputStream(data);
			try (BinaryInputStream cacheStream = new BinaryInputStream(memIn)) {
				// Reads the layout written by toPrincipalEncoding and copied by
				// fromPrincipalEncoding(byte[]): a count, then per entry an index byte, an
				// optional value count and the strings.
				int size = cacheStream.read();
				while (size-- > 0) {
					int nativeAttrIndex = cacheStream.read();
					// For example, 0x85 gives multi-valued index 5, while 0x05 gives single-valued
					// index 5.
					boolean hasMultiple = (nativeAttrIndex & 0x80) != 0;
					String nativeAttrName = this.getSource().getNativeAttrName(nativeAttrIndex & ~0x80);
					if (null != nativeAttrName) {
						AttributeSourceValue asv;
						if (!hasMultiple) {
							String attrValue = cacheStream.readString();
							asv = new AttributeSourceValue(nativeAttrName, attrValue,
									this.getSource().getAttrOutEncoding(nativeAttrName));
						} else {
							int numValues = cacheStream.read();
							Collection<String> attrValues = new ArrayList<>(numValues);
							while (numValues-- > 0) {
								attrValues.add(cacheStream.readString());
							}
							asv = new AttributeSourceValue(nativeAttrName, attrValues,
									this.getSource().getAttrOutEncoding(nativeAttrName));
						}
						// Restored values are marked cachable and take the private flag from their
						// map entry when one exists.
						asv.setCachable(true);
						// Get the local name
						String name = this.getAttributeMap().getLocalNameFromNativeName(asv.getName());
						// Without a mapping, the native name serves as the cache key.
						if (!StringUtil.isDefined(name)) {
							name = asv.getName();
						}
						MapEntry mapEntry = this.getAttributeMap().getEntry(name);
						if (null != mapEntry) {
							asv.setPrivate(mapEntry.isPrivate());
						}
						if ("naafUserEventName".equals(asv.getName())) {
							// The event name is recovered here and later given to both the
							// identifier and the principal.
							eventName = asv.getDataItemValue();
						}
						if (null == cachedAttrs) {
							cachedAttrs = new HashMap<>();
						}
						cachedAttrs.put(name, asv);
					}
				}
			} catch (IOException e) {
				throw new CoreExceptionWithOutcome("Unexpected error decoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, e);
			}
		}
		// When the name field is defined, the lookup goes by name and repository; otherwise it
		// uses the stored user id and GUID.
		String name = encodingFields.get(PRINCIPAL_ENCODING_USER_NAME);
		String repository = encodingFields.get(PRINCIPAL_ENCODING_REPOSITORY_NAME);
		final ObjectIdentifier oi;
		if (StringUtil.isDefined(name) && StringUtil.isDefined(name)) {
			// The string built here is what getPrincipal later splits with parseNaafName to choose
			// its filter.
			oi = new NaafObjectIdentifier(NaafSource.buildUsername(name, repository), null, eventName);
		} else {
			oi = new NaafObjectIdentifier(encodingFields.get("{$PrincipalUserId}"), 
					encodingFields.get("{$PrincipalUserGUID}"), eventName);
		}
		NaafPrincipal principal = this.getPrincipal(session, oi);
		if (null == principal) {
			throw new OSPPrincipalNotFoundException(Level.INFO, oi.getStringIdentifier());
		}
		// Setting the event name lets the next encoding carry it again through getEncodingAttrs.
		principal.setEventName(eventName);
		if (!CollectionUtil.isEmpty(cachedAttrs)) {
			for (Map.Entry<String, AttributeSourceValue> entry : cachedAttrs.entrySet()) {
				// Cached values are added after the lookup, keyed by local name where one exists.
				principal.getAttributeSource().addAttribute(entry.getKey(), entry.getValue(), LogMessageBuilder.NULL_INSTANCE, 0);
			}
		}
		return principal;
	}

	/**
	 * Returns the defined fields plus {$Version}. Fields read as undefined strings are left out.
	 * The cached-attribute section is rewritten in the same layout and stored Base64 encoded under
	 * one key.
	 */
	public Map<String, String> fromPrincipalEncoding(byte[] encoding) throws CoreExceptionWithOutcome {
		try (BinaryInputStream stream = new BinaryInputStream(new MemoryInputStream(encoding))) {
			Map<String, String> encodingFields = new HashMap<>();
			encodingFields.put("{$Version}", Integer.toString(stream.readUnsignedByte()));
			for (String field : ENCODING_FIELDS) {
				String value = stream.readString();
				if (StringUtil.isDefined(value)) {
					encodingFields.put(field, value);
				}
			}
			int size = stream.read();
			// With a zero or negative count, the cached-attribute key is left out and the session
			// overload skips that step.
			if (size > 0) {
				MemoryOutputStream memOut = new MemoryOutputStream();
				try (BinaryOutputStream cacheStream = new BinaryOutputStream(memOut)) {
					cacheStream.write(size);
					while (size-- > 0) {
						int nativeAttrIndex = stream.read();
						cacheStream.write(nativeAttrIndex);
						int numValues = 1;
						// A multi-valued entry carries its own count, and a single-valued one has
						// exactly one string.
						if ((nativeAttrIndex & 0x80) != 0) {
							numValues = stream.read();
							cacheStream.write(numValues);
						}
						while (numValues-- > 0) {
							cacheStream.writeString(stream.readString());
						}
					}
				}
				encodingFields.put(PRINCIPAL_CACHED_ATTRS, Base64Util.encodeMIME(memOut.toByteArray()));
			}
			return encodingFields;
		} catch (IOException e) {
			// Any read failure marks the encoding as an invalid identity rather than a service
			// error.
			throw new CoreExceptionWithOutcome("Error decoding principal data", XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
					e);
		}
	}

	/**
	 * Decodes the binary principal format into strings.
	 * 
	 * @param encoding principal encoded in the namespace format.
	 * @return Collection of strings with the names/values of the identity attributes.
	 *   Each string is of the form <name>:<value> 
	 */
	public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding) throws CoreExceptionWithOutcome {
		Map<String, String> fields = this.fromPrincipalEncoding(encoding);
		if (!fields.isEmpty()) {
			// For example, {$Version} read as 1 becomes "{$Version}:1". The order follows the
			// HashMap and is not fixed.
			Collection<String> values = new ArrayList<>(fields.size());
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				values.add(entry.getKey() + ':' + entry.getValue());
			}
			return values;
		}
		return Collections.emptyList();
	}

	/**
	 * This and the next two FIDO2 methods pass straight through to the source with their arguments
	 * unchanged.
	 */
	public boolean hasFido2UsernamelessLogin() throws JSONParseException, CoreCommunicationException, HttpException, IOException {
		return this.getSource().hasFido2UsernamelessLogin();
	}

	public Fido2StartLoginData getLoginData() throws JSONParseException, CoreCommunicationException, HttpException, IOException {
		return this.getSource().getFido2UsernamelessData();
	}

	public Fido2ResponseData getFido2UsernameData(String logonProcessId, String rawId, String id,
			String clientDataJson, String authenticatorData, String signature, String userHandle) throws JSONParseException,
			CoreCommunicationException, HttpException, IOException {
		return this.getSource().getFido2Username(logonProcessId, rawId, id, clientDataJson,
				authenticatorData, signature, userHandle);
	}
	
	/**
	 * Supplies filter values from a parsed name. The attribute is first translated to its native
	 * name when the map has an entry for it. naafUsername then yields the user name,
	 * naafUserRepository the repository, and any other name an empty list.
	 */
	private class NameAttrValues implements SourceAttrValues {
		private final NaafName m_name;		
		NameAttrValues(NaafName paramName) {
			m_name = paramName;
		}
		@Override
		public Collection<? extends String> getValues(String attrName) {
			// For example, the local naming attribute mapped to naafUsername yields the parsed
			// user name.
			MapEntry entry = NaafAuthenticationSource.this.getAttributeMap().getEntry(attrName);
			if (null != entry) {
				attrName = entry.getNativeName();
			}
			if ("naafUsername".equals(attrName)) {
				return Collections.singleton(m_name.getUsername());
			} else if ("naafUserRepository".equals(attrName)) {
				return Collections.singleton(m_name.getRepository());
			}
			return Collections.emptyList();
		}
	}
	
	/**
	 * Password factor bound to the PASSWORD method instance. authenticate wraps each
	 * PasswordFactor in one and closes it in its finally block.
	 */
	private static class NaafPasswordFactor extends NaafAuthFactor {
		
		private NaafPasswordFactor(byte[] data) throws IOException {
			super(AuthFactor.Type.Password, data, NaafMethodInstance.getInstance(NaafAuthMethod.PASSWORD));
		}

		@Override
		protected IAuthData getAuthData(String eventName) {
			return new PasswordAuthData(new PasswordHolder(
					(null != eventName) ? eventName.toCharArray() : null));
		}
		
	}
}
