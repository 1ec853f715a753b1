package internal.osp.oidp.service.source.jdbci;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.SourceAttrValuesSingle;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.CFGAuthPlugin;
import internal.osp.oidp.configuration.authsource.jdbc.CFGJDBCIAuthenticationSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.exceptions.OSPMismatchedRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.provisioning.PrincipalExistsException;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthPluginManager;
import internal.osp.oidp.service.source.AuthenticationSourceSetAttrsBase;
import internal.osp.oidp.service.source.HasAuthPlugins;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasProvisioning;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.LocalNamespaceSchema;
import internal.osp.oidp.service.source.authplugin.AuthPluginUtil;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.jdbci.plugin.JdbcAuthPluginUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

/**
 * Authentication source backed by a JDBC data source. Users are found through a filter over the
 * naming attributes, authenticated through the configured plug-ins, and can be provisioned but
 * never deprovisioned.
 */
public class JDBCIAuthenticationSource
		extends
			AuthenticationSourceSetAttrsBase<CFGJDBCIAuthenticationSource, JDBCISource>
		implements IAuthenticationSourceHasAuthenticate,
			IAuthenticationSourceHasSearch,
			IAuthenticationSourceHasProvisioning,
			HasAuthPlugins {

	/**
	 * The configured plug-ins to use during authentication
	 */
	private final AuthPluginManager<JDBCIPrincipal> m_pluginManager;	

	/**
	 * The DN attribute names.
	 */
	private final Collection<? extends String> m_namingAttrs;

	/**
	 * The attributes read from the data source during a search, these are
	 * native attribute names (as opposed to local names).
	 * 
	 * This collection is unmodifiable.
	 */
	private final Collection<? extends String> m_readAttributes;
	
	/**
	 * Filter used to find a user by its name (using the naming attributes).
	 */
	private final MatchingExpression m_userByNameFilter;

	/**
	 * Compiled filter used to find a user by its name (using the naming attributes).
	 */
	private final CompiledMatchingExpression m_compiledUserByNameFilter;

	/**
	 * Compiled filter used to find a single unique user by its unique 
	 * identifier.
	 */
	private final CompiledMatchingExpression m_compiledUniqueIdFilter;
	
	/**
	 * Cache of search filters to their compiled versions. Valid forever.
	 * The map itself is the lock for access to it.
	 */
	private final Map<SearchFilter,CompiledMatchingExpression> m_searchFilterCache =
			new HashMap<SearchFilter, CompiledMatchingExpression>();
	
	/**
	 * The identity schema representing attributes available from this
	 * source. This is the same as the data source schema, but with
	 * the local names used/applied.
	 */
	private final IdentitySchema m_identitySchema;

	/**
	 * Constructor
	 * @param service The service this authentication source belongs to.
	 * @param config The configuration for this authentication source.
	 * @throws CoreException on error initializing this source. 
	 */
	public JDBCIAuthenticationSource(NIDPAuthenticationService service,
			CFGJDBCIAuthenticationSource config) throws CoreException {
		// The super constructor has to run first, because getSource() and getAttributeMap() below
		// rely on it.
		super(service, config, Collections.singleton(JDBCISource.class));
		// The plug-in manager is created before the object name entry is inferred, but it is
		// initialized only afterwards, so plug-in attribute mappings from handlePluginAttributes
		// land in a map that already holds that entry.
		m_pluginManager = new AuthPluginManager<JDBCIPrincipal>(this, getSource(), JDBCIPrincipal.class);
		if (!getAttributeMap().isLocalNameInMap("{$authsource.ObjectNameAttr}")) {
			// The object name in JDBC is the table; infer the attribute map has the table name
			if (StringUtil.isDefined(getSource().getObjectClassAttrName()))
				getAttributeMap().putEntry("{$authsource.ObjectNameAttr}", getSource().getObjectClassAttrName(),
					true, false, false, false);
		}
		
        	//initialize the authentication plug-ins
		if (getConfig().isPluginAutoConfig()) {
			// Auto-configuration scans the packages returned by getAutoConfigurePackageNames for
			// plug-ins, instead of using the plug-ins listed in the configuration.
			getPluginManager().autoConfigure(getService().getLogging());
		}
		else {
			getPluginManager().initialize(getService().getLogging(), getConfig().getAuthPlugins());
		}
		
		// The read attributes are computed after plug-in initialization, so attributes mapped by
		// plug-ins are included in every search read.
		m_readAttributes = AttributesUtil.getNativeSearchReadAttrs(this);
		m_namingAttrs = getSource().getPrincipalNamingAttrNames();
		// This builds "(NamingAttr = a OR NamingAttr = b ...)". With no naming attributes the
		// parentheses are empty and the expression build or compile is expected to fail here
		// rather than at search time.
		final SelectExpressionBuilder userFilterBuilder = SelectExpressionBuilder.newMatchingInstance();
		userFilterBuilder.lparen();
		boolean firstAttr = true;
		for (String namingAttr : getNamingAttrs()) {
			if (!firstAttr) {
				userFilterBuilder.or();
			}
			// The source side is the placeholder name that UserIdValue supplies at search time.
			// The target is the native column, so a single name value is tested against every
			// naming column.
			userFilterBuilder.source("{$authsource.NamingAttr}").equal().target(namingAttr);
			firstAttr = false;
		}
		userFilterBuilder.rparen();
		// When the object class is stored in a column, restrict the
		// match filter to the configured user class.
		if (StringUtil.isDefined(getSource().getObjectClassAttrName()) && StringUtil.isDefined(getSource().getUserClassName()) )
			userFilterBuilder.and().source("{$authsource.ObjectNameAttr}")
					.equal().value(getSource().getUserClassName());
		// The filters are compiled once with the final attribute map and read attributes. Later
		// changes to the attribute map are not reflected in these compiled filters.
		try {
			m_userByNameFilter = (MatchingExpression) userFilterBuilder.toExpression();
			m_compiledUserByNameFilter = compile(m_userByNameFilter);
			m_compiledUniqueIdFilter = compile(getSource().getUniqueIdFilter());
		}
		catch (ExpressionException error) {
			throw new CoreInitializationException(
					"Error preparing filter expressions", error);
		}
		// The schema wraps the attribute map as it stands at this point, after plug-in mappings
		// and the object name entry have been added.
		m_identitySchema = new LocalNamespaceSchema(getAttributeMap(), getSource().getSchema());
	}
	
	/**
	 * Each plug-in entry is wrapped in a new UserStoreMapEntry before it is stored. An existing
	 * local name is handled however putEntry handles it, presumably replaced.
	 */
	@Override
	public void handlePluginAttributes( Collection<? extends Map.Entry<String,? extends UserStoreMapEntry>> attributes){
		// Copy the plug-in supplied name mappings into this source's attribute map.
		for (Map.Entry<String,? extends UserStoreMapEntry> entry : attributes ) {
			getAttributeMap().putEntry(entry.getKey(), new UserStoreMapEntry(entry.getValue()));
		}
	}
	
	@Override
	public Collection<? extends String> getAutoConfigurePackageNames() {
		// These package names are what auto-configuration scans: the generic plug-in package and
		// the JDBC-specific one.
		Collection<String> ret = new ArrayList<String>();
		ret.add(AuthPluginUtil.class.getPackage().getName());
		ret.add(JdbcAuthPluginUtil.class.getPackage().getName());
		return ret;
	}
	
	@Override
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors() {
		return CFGAuthPlugin.PASSWORD_DESCRIPTION;
	}

	/**
	 * Gets the <code>Collection</code> of naming attributes.
	 * @return Gets the naming attributes.
	 */
	protected Collection<? extends String> getNamingAttrs() {
		return m_namingAttrs;
	}
	
	/**
	 * Gets the first naming attribute. The first item in the 
	 * <code>Collection</code> returned by {@link #getNamingAttrs()}.
	 * @return the first naming attribute.
	 */
	protected String getPrimaryNamingAttr() {
		// This throws NoSuchElementException when no naming attributes are configured.
		return getNamingAttrs().iterator().next();
	}
	
	/**
	 * Gets a <code>Collection</code> containing the names of
	 * the attributes that should be read from the underlying data source.
	 * The names are the names used at the data source level and are not mapped
	 * using any attribute maps.
	 * @return the names of attributes to be read from the data source.
	 * @see AttributesUtil#getNativeSearchReadAttrs(IAuthenticationSource)
	 */
	protected Collection<? extends String> getReadAttrs() {
		return m_readAttributes;
	}
	
	/**
	 * Gets the plug-in manager this source uses.
	 * @return the plug-in manager this source uses. Never <code>null</code>.
	 */
	protected AuthPluginManager<JDBCIPrincipal> getPluginManager() {
		return m_pluginManager;
	}

	@Override
	public String getUserClassName() {
		return getSource().getConfig().getUserTypeName();
	}

	@Override
	public MatchingExpression getUserByNameFilter() {
		return m_userByNameFilter;
	}
	
	/**
	 * Gets the compiled form of the filter used find a user by its name
	 * (using the naming attributes). 
	 * @return the compiled user-by-name filter.
	 * @see #getUserByNameFilter()
	 */
	protected CompiledMatchingExpression getCompiledUserByNameFilter() {
		return m_compiledUserByNameFilter;
	}
	
	/**
	 * Gets the compiled form of the filter used find a user's unique
	 * identifier.
	 * @return the compiled unique ID filter.
	 */
	protected CompiledMatchingExpression getCompiledUniqueIdFilter() {
		return m_compiledUniqueIdFilter;
	}
	
	// Interface Comment: See parent interface for details
	@Override
	public boolean isSameAs(IAuthenticationSource other){
		// Two sources are treated as the same when both are JDBC sources whose data source ids
		// match. Configuration or attribute maps are not compared.
		if ((other instanceof JDBCIAuthenticationSource) && 
				this.getSource().isId(((JDBCIAuthenticationSource)other).getSource().getId())){
			return true;
		}
		return false;
	}
	
	// Interface Comment: See parent interface for details
	@Override
	public Object getGUID(String principalUniqueId) {
		
		//	TODO
		//		The naming attribute should allow any type of value
		//		We should use those value types instead of defaulting to
		//		String values
        	return principalUniqueId;		
	}

	@Override
	public IdentitySchema getSchema() {
		return m_identitySchema;
	}

	@Override
	public boolean authenticate(final NIDPSession session, final NIDPPrincipal principal,
			final Collection<? extends AuthFactor> authFactors) throws Exception, CoreException {
		if (principal instanceof JDBCIPrincipal) {
			// Any principal type other than JDBCIPrincipal simply fails authentication rather than
			// throwing.
			return getPluginManager().authenticate(getService(), session, (JDBCIPrincipal) principal, authFactors);
		}
		// XXX log wrong type of principal
		return false;
	}

	@Override
	public NIDPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier objectId) {
		// Only string identifiers can be looked up. A null or non-string identifier yields null,
		// not an exception.
		if (objectId != null && objectId.hasStringIdentifier()) {
			// The read attributes are recomputed on every call instead of using getReadAttrs().
			// Only the first match is used if the unique ID filter returns several rows.
			DataObject dbObj = CollectionUtil.getFirst(
							getSource().search(new JDBCIContext(session, getCompiledUniqueIdFilter()),
									getCompiledUniqueIdFilter(),
									getSource().getObjectIdValues(objectId.getStringIdentifier()),
									AttributesUtil.getNativeSearchReadAttrs(this), false));
			if (dbObj != null)
				return objectToPrincipal(dbObj);
		}
		return null;
	}

	/**
	 * Compiles the matching expression using this source's attribute map and 
	 * the collection of attributes returned from {@link #getReadAttrs()}.
	 * @param matchExpr The expression to compile.
	 * @return the compiled form of <code>matchExpr</code> 
	 * in a format relative to this authentication source and its data source.
	 * @throws ExpressionException on error compiling the expression.
	 */
	@Override
	public CompiledMatchingExpression compile(
			MatchingExpression matchExpr) throws ExpressionException {
		return getSource().compile(matchExpr, getAttributeMap(), getReadAttrs());
	}
	
	/**
	 * Compiles the match filter using the data source. 
	 * @param searchFilter the filter to compile.
	 * @return a compiled representation of the filter.
	 */
	protected CompiledMatchingExpression compile(
				SearchFilter searchFilter) {
		return getSource().compile(searchFilter);
	}	

	/**
	 * Converts a data source object into a principal representation of the 
	 * JDBC entry. All attributes in <code>JDBCObj</code> 
	 * are added to the attribute source for the returned principal.
	 * @param JDBCObj The JDBC object data.
	 * @return the principal representation of the object.
	 */
	protected JDBCIPrincipal objectToPrincipal(final DataObject JDBCObj) {
		// The GUID, unique id and DN of the principal are all this one string. It stays null when
		// the identifier is not a string.
		String uuid=null;
		if(JDBCObj.getIdentifier().hasStringIdentifier())
			uuid=JDBCObj.getIdentifier().getStringIdentifier();
		final JDBCIPrincipal princ = new JDBCIPrincipal(getService(), getId(),uuid);
		princ.setGuid(uuid); 
		
		Collection<String> principalNames = new ArrayList<>();
		for(String pna : getSource().getPrincipalNamingAttrNames()){
			// This assumes each naming column value is a Collection of Strings. A missing column
			// gives null, and addAll(null) throws NullPointerException.
			principalNames.addAll( (Collection<String>)JDBCObj.getAttributes().get(pna));
		}
		princ.setUserNames(principalNames);
		
		// set our principals attributes
		Collection<? extends AttributeSourceValue> asvs = AttributesUtil.toAttributeSourceValues(JDBCObj, this,getSource(),getSchema());
		princ.getAttributeSource().addAttributes(asvs);
		return princ;
	}

	/**
	 * Implementation of {@link #searchUser(NIDPSession, SearchFilter, SourceAttrValues, boolean)}
	 * that operates on a compiled search filter.
	 * @param session The current session.
	 * @param matchExpr A compiled form of the filter expression that determines which
	 *           objects should be included in the results.
	 * @param filterValues The values used in the filter
	 * @param matchAll <code>true</code> if all values in the expression should be included
     * in the query parameters. <code>false</code> if only the first value should be used
     * for each attribute named.
	 * @return The users matching <code>filter</code> with values
	 * from <code>filterValues</code>.
	 * @see AttributesUtil#getNativeSearchReadAttrs(IAuthenticationSource)
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUser(
			final NIDPSession session,
			final MatchingExpression matchExpr, final SourceAttrValues filterValues, boolean matchAll) {
		// Every failure, including runtime errors, is logged and turned into an empty result.
		// Callers cannot tell "no match" from "search failed".
		try {	
			CompiledMatchingExpression compiledFilter = compile(matchExpr);
			Collection<? extends DataObject> dbObjs = getSource().search(new JDBCIContext(session, compiledFilter),
					compiledFilter, filterValues,
					AttributesUtil.getNativeSearchReadAttrs(this), matchAll);
			if (dbObjs.isEmpty()) {
				return Collections.emptyList();
			}
			else {
				final Collection<JDBCIPrincipal> users = new ArrayList<JDBCIPrincipal>(
						dbObjs.size());
				for (DataObject dbObj : dbObjs) {
					users.add(objectToPrincipal(dbObj));
				}
				// The result is read-only. An empty result returns the shared empty list instead
				// of allocating.
				return Collections.unmodifiableCollection(users);
			}
		}
		catch (Throwable error) {
			LogEntry logEntry = getService().getLogging().buildAuthenticationLog(
					"Error searching for user.", error, Level.SEVERE);
			getService().getLogging().log(logEntry);
			return Collections.emptyList();
		}
	}	
	
	@Override
	public Collection<? extends NIDPPrincipal> searchUser(
			NIDPSession session, final SearchFilter filter, final SourceAttrValues filterValues, boolean matchAll) {
		CompiledMatchingExpression compiledFilter = null;
		// The lookup and the insert are separate locked sections. Two threads may both compile the
		// same filter, and the later put simply overwrites the earlier, equivalent result. That is
		// harmless because entries never expire.
		synchronized (m_searchFilterCache) {
			compiledFilter = m_searchFilterCache.get(filter);
		}
		if (compiledFilter == null) {
			compiledFilter = compile(filter);
			// do a synchronized put, even if we know the value is already there
			synchronized (m_searchFilterCache) {
				m_searchFilterCache.put(filter, compiledFilter);
			}
		}
		return searchUser(session, compiledFilter, filterValues, matchAll);
	}	
	
	/**
	 * Searches for and returns the principal(s) with a name that matches 
	 * <code>name</code>. By default this uses the authentication source's
	 * {@link #getUserByNameFilter()} to build the query from the naming 
	 * attributes.
	 * @param session The current session.
	 * @param name The principal name.
	 * @param searchForUserId 
	 * 		<code>true</code> if method should search for source specific user id (ie LDAP DN)
	 * @return The principal(s), never <code>null</code>.
	 */
	@Override
	public Collection<? extends NIDPPrincipal> searchUserByNameEx( final NIDPSession session, final String name, boolean searchForUserId) {
		// The searchForUserId flag is passed on as matchAll, so it controls whether every filter
		// value or only the first is used as a query parameter.
		return searchUser(session, this.getCompiledUserByNameFilter(), new UserIdValue(escapeValue(name)), searchForUserId);
	}

	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(final NIDPSession session, 
			final NIDPPrincipal principal, final Collection<? extends String> attrNames) {
		if (principal instanceof JDBCIPrincipal && !CollectionUtil.isEmpty(attrNames)) {
			// NB: The passed in attributes are expected to be local names as used
			// by the principal and used outside of this JDBC data source.
			// Transform attrNames to a collection of native names with the
			// intent being that a filter to fetch the JDBC entry includes
			// only the relative entry matching requested attributes.
			final Collection<? extends String> filterAttrNames = AttributesUtil.getNativeReadAttrs(this, attrNames);
			final CompiledMatchingExpression compiledUniqueIdFilter;
			// The precompiled filter selects the source's standard read attributes. It is reused
			// only when those are a superset of what is requested, which avoids a compile on each
			// call.
			if (this.getReadAttrs().containsAll(filterAttrNames)) {
				// If the attributes already read by this source cover the
				// requested attributes, reuse the precompiled unique ID
				// filter. Otherwise compile one for this call.
				compiledUniqueIdFilter = this.getCompiledUniqueIdFilter();
			}
			else {
				try {
					compiledUniqueIdFilter = getSource().compile(
							getSource().getUniqueIdFilter(),
							getAttributeMap(),
							filterAttrNames);
				}
				catch (ExpressionException error) {
					getService().getLogging().logAuthentication(
							"Error reading attributes.", error, Level.SEVERE);
					return Collections.emptyList();
				}
			}
			try {
				// Read errors are logged and end in an empty collection, the same result as an
				// unknown principal or an empty attribute list.
				DataObject dataObj = getSource().getAttributes(new JDBCIContext(session, compiledUniqueIdFilter),
								principal.getObjectIdentifier(getSource()), filterAttrNames);
				return AttributesUtil.toAttributeSourceValues( dataObj, attrNames, this, getSource(), getSchema());
			}
			catch (Throwable error) {
				StackUtil.logThrowable("Error while reading attributes", error,
						getService().getLogging());
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * Get the defined provisioning contexts for this source.
	 * @return A collection of the provisioning contexts defined for this 
	 * authentication source. This collection is never <code>null</code> but
	 * may be empty.
	 */
	@Override
	public Collection<? extends String> getProvisioningContexts() {
		// TODO Load contexts from configuration
		return Collections.emptyList();
	}

	/**
	 * Adds a new user to the data store.
	 * @param session The current session.
	 * @param principalName The name of the new user.
	 * @param authFactors The authentication factors to add for <code>principalName</code>.
	 * @param provisioningContext An optional provisioning context, may be <code>null</code>.
	 * @param attributes The starting attribute values for the new user.
	 * @return The newly created principal.
	 * @throws CoreException on error provisioning <code>principalName</code>.
	 */
	@Override
	public NIDPPrincipal provisionPrincipal(NIDPSession session, String principalName,
			Collection<? extends AuthFactor> authFactors, String provisioningContext,
			Collection<? extends AttributeSourceValue> attributes) throws CoreException {
		try (LogMessageBuilder logger = new LogMessageBuilder(
				Level.FINER, Level.FINEST, getService().getLogging())) {
			StringUtil.labelTerse(logger, "SQL provision user", 0);
			StringUtil.toStringTerse(logger, "Name", principalName, 1);
			// Name uniqueness is checked with a search before the insert, without a lock or
			// transaction. Concurrent provisioning of the same name can pass this check twice.
			Collection<? extends NIDPPrincipal> princs = searchUserByNameEx(session, principalName, true);
			if (!CollectionUtil.isEmpty(princs)) {
				StringUtil.toStringTerse(logger, "User already exists",
						CollectionUtil.getFirst(princs).getUniqueIdentifier(), 1);
				// Only when debug logging is enabled, the extra matching principals are listed
				// after the first.
				if (logger.isLoggable() && princs.size() > 1) {
					final Iterator<? extends NIDPPrincipal> itrPrincs = princs.iterator();
					itrPrincs.next(); // skip the first one, we already printed it
					while (itrPrincs.hasNext()) {
						logger.append(StringUtil.getSpaces(2));
						logger.append(itrPrincs.next().getUniqueIdentifier());
						logger.append('\n');
					}
				}
				throw new PrincipalExistsException(
						"Principal with name '" + principalName + "' already exists in database");
			}
			Map<String,Collection<? extends String>> attrs = new HashMap<String,Collection<? extends String>>();
			if (!CollectionUtil.isEmpty(attributes)) {
				for (AttributeSourceValue attr : attributes) {
					// Local attribute names are translated to native columns. Two local names that
					// map to the same column overwrite each other, and the last one wins.
					attrs.put(getAttributeMap().map(attr.getName()), attr.getDataItemValues());
				}
			}
			// Add the naming attribute to our attribute list (it may have already been added here)
			Collection<? extends String> namingAttrs = getSource().getPrincipalNamingAttrNames();
			if (CollectionUtil.isEmpty(namingAttrs)) {
				throw new CoreException(new LoggableMessage(
						"No principal naming attribute defined",
						Level.SEVERE));
			}
			// TODO The value should match the data type of the naming column
			//	in the table; the schema attribute type in the data object
			//	could hold this information.
			attrs.put(
					CollectionUtil.getFirst(namingAttrs),
					Collections.singleton(principalName));
			// The naming value is put in last, so it overrides any caller-supplied value for the
			// primary naming column.
			final String PNameAttrStr = CollectionUtil.getFirst(namingAttrs);
			final DataObject dataObj = getSource().createObject(
					null,		// not using this value
					PNameAttrStr,
					attrs.entrySet(),
					new JDBCIContext(session, null),
					logger,
					1);
			return objectToPrincipal(dataObj);
		}
	}

	/**
	 * Deletes a user from the data store.
	 * @param session The current session.
	 * @param principalName The name of the principal to be deleted.
	 * @throws CoreException on error deleting the existing principal.
	 */
	@Override
	public void deprovisionPrincipal(NIDPSession session, String principalName) throws CoreException {
		getService().getLogging().logTrace("JDBCI (unimplemented) JDBCIAuthenticationSource deleteUser");
		throw new CoreException(new LoggableMessage(
				"JDBCI authentication source cannot delete users.", //$NON-NLS-1$
				Level.SEVERE));
	}

	@Override
	public byte[] toPrincipalEncoding( final NIDPSession session,
			final NIDPPrincipal principal) throws CoreExceptionWithOutcome {
		if (! (principal instanceof JDBCIPrincipal)) {
			throw new CoreExceptionWithOutcome(
					"Invalid Principal Type: Expected: " + //$NON-NLS-1$
					JDBCIPrincipal.class.getSimpleName() +
					", Got: " + ((null == principal) ? "null" : principal.getClass().getSimpleName()), //$NON-NLS-1$ //$NON-NLS-2$
					XdasOutcome.XDAS_OUT_SERVICE_ERROR);
		}
		final JDBCIPrincipal JDBCIPrin = (JDBCIPrincipal) principal;
		// For a JDBC principal the DN and the GUID are the same value, so the GUID bytes are
		// written twice.
		final String dn = JDBCIPrin.getDN();
		final String guid = JDBCIPrin.getGuid();
		final byte [] baDN   = StringUtil.toUTF8Bytes(dn);
		final byte [] baGUID = StringUtil.toUTF8Bytes(guid);
		// The layout is: 2-byte DN length, 2-byte GUID length, DN bytes, GUID bytes. For example,
		// DN "ab" and GUID "ab" encode to 00 02 00 02 61 62 61 62. Each length must fit in two
		// bytes.
		final byte [] baLen = new byte[2];
		ByteUtil.putIntToTwoBytes(baLen, 0, baDN.length);
		try (MemoryOutputStream mos = new MemoryOutputStream()) {
			mos.write(baLen);
			ByteUtil.putIntToTwoBytes(baLen, 0, baGUID.length);
			mos.write(baLen);
			// Now DN & GUID
			mos.write(baDN);
			mos.write(baGUID);
			return mos.toByteArray();
		} catch (IOException ioErr) {
			throw new CoreExceptionWithOutcome(
					"Unexpected error encoding principal.", //$NON-NLS-1$
					XdasOutcome.XDAS_OUT_SERVICE_ERROR,
					ioErr);
		}
	}

	@Override
	public NIDPPrincipal fromPrincipalEncoding( NIDPSession session,
			byte[] principalEncoding) throws CoreExceptionWithOutcome {
		final Map<String, String> decodedMap = fromPrincipalEncoding(principalEncoding);
		final String dn = decodedMap.get("{$PrincipalUserId}");
		if ((null == dn) || (0 == dn.length()) ) {
			throw new OSPMissingRequiredDataException(Level.INFO, "DN", XdasOutcome.XDAS_OUT_INVALID_IDENTITY); //$NON-NLS-1$
		}
		final String guid = decodedMap.get("{$PrincipalUserGUID}");
		if ((null == guid) || (0 == guid.length())) {
			throw new OSPMissingRequiredDataException(Level.INFO, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY); //$NON-NLS-1$
		}
		// Fetch by GUID
		final NIDPPrincipal nidpPrincipal = getPrincipal(session, new StringObjectIdentifier(guid));
		if (null == nidpPrincipal) {
			throw new OSPPrincipalNotFoundException(Level.INFO, dn);
		}
		final String guidFound = nidpPrincipal.getGuid();
		// This check is case-insensitive. It throws NullPointerException if the found principal
		// has no GUID.
		if (! guidFound.equalsIgnoreCase(guid)) {
			throw new OSPMismatchedRequiredDataException(Level.INFO, guid, guidFound, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY); //$NON-NLS-1$
		}
		return nidpPrincipal;
	}

	@Override
	public Map<String, String> fromPrincipalEncoding( final byte[] principalEncoding)  {
		// The first four bytes are read as two length fields. A zero length leaves its key absent.
		// Offsets come straight from the lengths, so a truncated array fails inside extract.
		final int iDNLen   = ByteUtil.getIntFromTwoBytes(principalEncoding, 0);
		final int iGUIDLen = ByteUtil.getIntFromTwoBytes(principalEncoding, 2);
		final Map<String,String> m = new HashMap<String, String>();
		if (0 != iDNLen){
			final byte [] baDN = ByteUtil.extract(principalEncoding, 4, iDNLen);
			final String dn = StringUtil.toUTF8String(baDN);
			m.put("{$PrincipalUserId}", dn);
		}
		if (0 != iGUIDLen){
			final byte [] baGUID = ByteUtil.extract(principalEncoding, 4 + iDNLen, iGUIDLen);
			final String guid = StringUtil.toUTF8String(baGUID);
			m.put("{$PrincipalUserGUID}", guid);
		}
		return m;
	}

	@Override
	public Collection<? extends String> toStringPrincipalEncoding(final byte[] principalEncoding) {
		final Map<String, String> decode = this.fromPrincipalEncoding(principalEncoding);
		final String dn = decode.get("{$PrincipalUserId}");
		// Only the DN is exposed; the GUID is left out of the string form.
		if (null != dn) {
			final Collection<String> one = Collections.singletonList("{$PrincipalUserId}: " + dn); //$NON-NLS-1$
			return one;
		}
		return Collections.emptyList();
	}
	
	@Override
	public String escapeValue(String value) {
		//	TODO
		//	Code user input value for ' and \ incl ldap
		//  See if we need to special case for JDBC syntax
		return value;
	}

	/**
	 * A simple match value class for locating users by DN. 
	 */
	private static class UserIdValue extends SourceAttrValuesSingle {
		UserIdValue(String userId) {
			// The key must match the placeholder used as the source in the user-by-name filter.
			super("{$authsource.NamingAttr}",userId);
		}
	}

}
