/*
 * Connects an LDAPSource data source to the authentication source interfaces. It finds users by
 * name, DN or GUID, binds with a password, checks login policy, creates and deletes accounts,
 * reads and writes mapped attributes, and packs a principal into bytes and back. The constructor
 * does the setup once: it resolves the data source, chooses naming attrs, deduplicates search
 * contexts, fills the local-to-native attribute map and compiles the by-name and by-GUID filters,
 * which later calls only read. Principal lookups and searches request the mapped search attrs plus
 * operational ones, pass an LdapContext that carries the search contexts, and turn each returned
 * DataObject into an LDAPPrincipal through getPrincipalFromDataObject. The local schema is the
 * only state built later, lazily and under a read/write lock.
 */
package internal.osp.oidp.service.source.ldap;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.encoding.HasEncodingDefinition;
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
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreReplica;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreSearchContext;
import internal.atlaslite.jcce.ldap.jndi.util.LdapGUID;
import internal.atlaslite.jcce.ldap.jndi.util.SearchScope;
import internal.atlaslite.jcce.logging.AuditEventFilter;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.authsource.AuthFactorDescription;
import internal.osp.oidp.configuration.authsource.ldap.CFGLDAPAuthenticationSource;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGContext;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSinkResult;
import internal.osp.oidp.service.attributes.AttributeSinkResultSet;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.attributes.HasAttributeMapping;
import internal.osp.oidp.service.attributes.userstore.UserStoreAttributeMap;
import internal.osp.oidp.service.attributes.userstore.UserStoreMapEntry;
import internal.osp.oidp.service.common.util.LdapUtil;
import internal.osp.oidp.service.exceptions.OSPMismatchedRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPMissingRequiredDataException;
import internal.osp.oidp.service.exceptions.OSPPrincipalNotFoundException;
import internal.osp.oidp.service.health.HealthCheck;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.provisioning.PrincipalExistsException;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthSourceUtil;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasLoginPolicyCheck;
import internal.osp.oidp.service.source.IAuthenticationSourceHasProvisioning;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.LocalNamespaceSchema;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceContextWrapper;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.data.ldap.LdapDataSourceContext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An authentication source implementation for LDAP sources.<br>
 */
public class LDAPAuthenticationSource extends CoreIdentifiers
	implements IAuthenticationSourceHasAuthenticate, 
		IAuthenticationSourceHasSearch, 
		IAuthenticationSourceHasProvisioning, 
		IAuthenticationSourceHasLoginPolicyCheck, 
		HasAttributeMapping<UserStoreMapEntry>
	{
	/**
	 * Source-value name that carries the searched GUID. GuidValue binds its value under this name,
	 * and the GUID filter built in the constructor reads it through source(...), so both must use
	 * this same constant.
	 */
	private static final String NAME_USER_GUID = "{$ldap.authsource.user_guid}";
    /** exclude create peer association from audit log */
    private static final AuditEventFilter FILTER_AUTHENTICATE = AuditEventFilterFactory.newExcludeFilter(new XdasTaxonomy[] {XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC});
				
	/**
	 * Local-to-native attribute map. The constructor fills it from configuration plus a default
	 * objectClass entry for {$authsource.ObjectNameAttr}. compile, the searches, attribute reads
	 * and writes, and provisioning all use it.
	 */
	private final UserStoreAttributeMap m_map; 
	private final NIDPAuthenticationService m_service;
	private final LDAPSource m_dataSource;
	/**
	 * Search contexts deduplicated by context and scope and numbered in configuration order; empty
	 * when none are configured. LdapContext hands them to the data source on each call.
	 */
	private final Collection<? extends JNDIStoreSearchContext> m_searchContexts;
    /**
     * Context strings of the non-BASE search contexts, in the same order; callers of
     * getProvisioningContexts get them read-only.
     */
    private final Collection<String> m_provisioningContexts;
	/**
	 * When true and search contexts exist, getPrincipal returns null for any DN that lies outside
	 * every search context.
	 */
	private final boolean m_restrictToContexts;
	/**
	 * Naming attrs, unique ignoring case and kept in configuration order; the first search attr
	 * serves as the primary naming attr. Each list falls back to the data source defaults when
	 * configuration yields no names.
	 */
	private final Collection<String>   m_searchNamingAttrs;
	private final Collection<String>   m_createNamingAttrs;
	/**
	 * Display name attrs taken as configured; getPrincipalFromDataObject uses the first one that
	 * has a non-empty value.
	 */
	private final Collection<? extends String> m_principalDisplayNameAttrs;
	/**
	 * Native attrs requested on every principal lookup, whether or not they are mapped; built once
	 * in the constructor.
	 */
	private final Collection<? extends String> m_operationalSearchReadAttrs;
	/**
	 * Native attribute that holds the failed login count, normalised through StringUtil.notEmpty;
	 * when it is defined, getPrincipalFromDataObject parses it into the principal.
	 */
	private final String m_failedLoginCountAttrName;
	/**
	 * Store returned by getInstanceDataStore; it may be null, in which case the constructor logs a
	 * warning.
	 */
	private final InstanceDataStore m_instanceDataStore;
	
	/**
	 * Uncompiled by-name filter, kept for getUserByNameFilter; searches use the two compiled
	 * filters below.
	 */
	private final MatchingExpression m_userByNameFilter;
	private final CompiledMatchingExpression m_compiledUserByNameFilter;
	private final CompiledMatchingExpression m_compiledUserByGuidFilter;
	
	//	Local Schema Lock
	private final ReadWriteLock m_schemaLock = new ReadWriteLock();
	
	/**
	 * Local schema, built lazily by getSchema; volatile so that a reference written under the
	 * write lock is seen by later readers.
	 */
	private volatile IdentitySchema m_identitySchema = null;
		
	/**
	 * Checks the configured contexts during healthCheckEx; it is built with null contexts when
	 * none are configured.
	 */
	private final SearchContextHealthCheck m_searchContextHealthCheck;

 	/**
	 * @param service NIDP Service - container
	 * @param config Service configuration
	 */
	public LDAPAuthenticationSource(NIDPAuthenticationService service, CFGLDAPAuthenticationSource config)
		throws CoreException
		{
		// The order of the steps below matters. The naming attrs must be set before
		// initOperationalSearchReadAttrs calls getPrimaryNamingAttr. The attribute map must exist
		// before the filters are compiled, because compile reads the map and this source's native
		// search read attrs.
		super(config.getId(), config.getDisplayName());

		m_service = service;
		
		// The referenced data source must exist and must be an LDAPSource; if either check fails,
		// construction stops with a CoreInitializationException.
		IDataSource dataSource = getService().getConfigurationManager().getDataSourceManager().get(config.getDataSourceRefId());
		if (dataSource == null) throw new CoreInitializationException("Unable to resolve data source reference " + config.getDataSourceRefId(), null);
		if (!(dataSource instanceof LDAPSource)) throw new CoreInitializationException("Referenced data source implementation must be LDAPSource", null); 
		m_dataSource = (LDAPSource) dataSource;
		
		m_restrictToContexts = config.isRestrictToContexts();

		//	Create the instance data store if configured.
		m_instanceDataStore = AuthSourceUtil.initInstanceDataStore(m_service,  config, getDataSource());
		// A missing instance data store is only logged as a warning; construction continues with a
		// null store.
		if (getInstanceDataStore() == null) {
			getService().getLogging().logConfiguration(StringUtil.buildLoggableName(this) + ": No instance data store configured or available.", Level.WARNING);
		}

		//	Attr names
		Collection<String> tempSearchNames = new ArrayList<>();
		Collection<String> tempCreateNames = new ArrayList<>();
		// Disabled entries and blank names are skipped. The TreeSets reject case variants while
		// the lists keep first-seen order: for example, enabled search attrs "cn", "CN" and "uid"
		// give the list [cn, uid].
		if (!CollectionUtil.isEmpty(config.getNamingAttrs())) {
			Collection<String> tempSearchNameUnique = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
			Collection<String> tempCreateNameUnique = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
			for (CFGLDAPAuthenticationSource.CFGNamingAttr namingAttr : config.getNamingAttrs()) 
				{
				if (!namingAttr.isEnabled()) continue;
				String attrName = namingAttr.getName();
				if (!StringUtil.isDefined(attrName)) continue;
					
				if (namingAttr.getUses().contains(CFGLDAPAuthenticationSource.CFGNamingAttr.AttrUse.SEARCH)) {
					if (tempSearchNameUnique.add(attrName)) tempSearchNames.add(attrName);
					}
				if (namingAttr.getUses().contains(CFGLDAPAuthenticationSource.CFGNamingAttr.AttrUse.CREATE)) {
					if (tempCreateNameUnique.add(attrName)) tempCreateNames.add(attrName);
					}
				}
			}
		// When configuration produced no search names, or no create names, the data source's
		// default naming attrs for that use are taken instead.
		if (tempSearchNames.isEmpty()) {
			tempSearchNames.addAll(getDataSource().getPrincipalNamingAttrNames());
			}
		if (tempCreateNames.isEmpty()) {
			tempCreateNames.addAll(getDataSource().getCreatePrincipalNamingAttrNames());
			}
		
		m_searchNamingAttrs = Collections.unmodifiableCollection(tempSearchNames);
		m_createNamingAttrs = Collections.unmodifiableCollection(tempCreateNames);
		
		//	Search contexts.
		Collection<CFGContext> configuredContexts = config.getSearchContexts();
		// Contexts are deduplicated by the key "context:scope", so the same DN with two different
		// scopes gives two entries. ctr counts only the entries kept: inputs A/scope1, A/scope1,
		// B/scope2 get the numbers 0 and 1. The health check receives every distinct context
		// string, whatever its scope.
		if (!configuredContexts.isEmpty()) {
			Collection<String> displayNameSearchContextTest = new HashSet<>(CollectionUtil.getHashInitialCapacity(configuredContexts.size()));
			Collection<String> allContexts = new HashSet<>(CollectionUtil.getHashInitialCapacity(configuredContexts.size()));
			Collection<JNDIStoreSearchContext> temp = new ArrayList<>(configuredContexts.size());
			int ctr=0;
			for (CFGContext cfgSearchContext : configuredContexts) {
				String testKey = cfgSearchContext.getContext() + ':' + cfgSearchContext.getScope().toXml();
				if (!displayNameSearchContextTest.contains(testKey)) {
					temp.add(new JNDIStoreSearchContext(ctr++, cfgSearchContext.getScope(), cfgSearchContext.getContext()));
					displayNameSearchContextTest.add(testKey);
					}
				allContexts.add(cfgSearchContext.getContext());
				}
			m_searchContexts = Collections.unmodifiableCollection(temp);
			m_searchContextHealthCheck = new SearchContextHealthCheck(getService(), getDataSource(), allContexts, this);
			} 
		else 
			{
			m_searchContexts = Collections.emptyList();
			m_searchContextHealthCheck = new SearchContextHealthCheck(getService(), getDataSource(), null, this);
			}
		
		//	Create the provisioning contexts from the search contexts that are not base scoped
		if (getSearchContexts().isEmpty()) {
			m_provisioningContexts = Collections.emptyList();
			}
		else {
			// BASE-scoped search contexts are left out of the provisioning list: for example, ou=a
			// with a subtree scope and ou=b with BASE give [ou=a].
			m_provisioningContexts = new ArrayList<>(getSearchContexts().size());
			for (JNDIStoreSearchContext context : getSearchContexts()) {
				if (context.getScope() != SearchScope.BASE) m_provisioningContexts.add(context.getContext());
				}
			}

		
		// Attribute mapping (Local <-> Native)
		m_map = new UserStoreAttributeMap(getId(), getDisplayName(), getDataSource().areAttributeNamesCaseSensitive());
		// Each configured entry is added with its read-with-search, cachable, private and required
		// flags; whether names are case sensitive follows the data source.
		for (CFGAttributeMapEntry entry : config.getAttributeMapping().getMapEntries()) {
			getAttributeMap().putEntry(entry.getLocalAttrName(), entry.getNativeAttrName(), entry.isReadWithSearch(), entry.isCachable(), entry.isPrivate(), entry.isRequired());
			}
		
		//	internal attributes - Add mapping if not set in configuration.
		if (!getAttributeMap().isLocalNameInMap("{$authsource.ObjectNameAttr}")) {
			// Maps the class-test target to objectClass, read with search. Because this runs only
			// when the local name is not yet mapped, a configured mapping for the same name takes
			// precedence.
			getAttributeMap().putEntry("{$authsource.ObjectNameAttr}", "objectClass", true, false, false, false);
			}
				
		// principal display name attrs
		m_principalDisplayNameAttrs = config.getPrincipalDisplayNameAttrs();

		//	Get the failed login count attr name from the DirTypePlugin
		m_failedLoginCountAttrName = initFailedLoginCountAttrName();
		
		//	Set up all the operational read attributes
		m_operationalSearchReadAttrs = initOperationalSearchReadAttrs();
		
		// The by-name filter has the form class = user class AND (n1 = NamingAttr OR n2 =
		// NamingAttr ...), with one term per search naming attr. With [cn, uid], a searched value
		// v matches entries of the user class whose cn or uid equals v. The GUID filter is the
		// class test AND GUID attr = the NAME_USER_GUID source value.
		try {
			//	The user search based on any of the search naming attributes.
			SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
			builder.target("{$authsource.ObjectNameAttr}").equal().value(getUserClassName()).and();
			builder.lparen();
			
			boolean first = true;
			for (String NamingAttr : getSearchUsernameAttrs()) {
				if (!first) builder.or();
				builder.target(NamingAttr).equal().source("{$authsource.NamingAttr}");
				first = false;
				}
			builder.rparen();
			m_userByNameFilter = (MatchingExpression) builder.toExpression();
			m_compiledUserByNameFilter = compile(getUserByNameFilter());
			
			//	Now the user search based on GUID
			builder.reset();
			// reset clears the by-name terms so that the same builder can produce the GUID filter.
			builder.target("{$authsource.ObjectNameAttr}").equal().value(getUserClassName()).and();
			builder.target(getDataSource().getPrincipalGuidAttrName()).equal().source(NAME_USER_GUID);
			m_compiledUserByGuidFilter = compile((MatchingExpression) builder.toExpression());
			
			} 
		catch (ExpressionException expressionException) 
			{
			// Any failure while building or compiling either expression aborts construction.
			throw new CoreInitializationException("Unexpected error creating search expressions", expressionException);
			}

		// Dumps the full configuration through buildString, but only when trace logging is on.
		if (getService().getLogging().isLoggableTrace()) getService().getLogging().logTrace(toString());
		}

	//	Set up all the operational read attributes
	private Collection<? extends String> initOperationalSearchReadAttrs() {
		// Order: primary naming attr, then GUID attr, then the failed login count attr if the
		// directory plugin names one. Case duplicates with mapped attrs are merged later by
		// addOperationalSearchReadAttrs.
		ArrayList<String> tempReadAttrs = new ArrayList<>();
		tempReadAttrs.add(getPrimaryNamingAttr());
		//	Always make sure the GUID attribute is read.
		tempReadAttrs.add(getDataSource().getPrincipalGuidAttrName());
		if (getDataSource() instanceof LDAPSource) {
			LDAPSource src = getDataSource();
			
			if (StringUtil.isDefined(src.getDirTypePlugin().getFailedLoginCountAttributeName())) {
				tempReadAttrs.add(src.getDirTypePlugin().getFailedLoginCountAttributeName());
				}
			}
		return CollectionUtil.finalize(tempReadAttrs);
		}
		
	private String initFailedLoginCountAttrName() {
		// The name comes from the data source's directory type plugin; the result is whatever
		// StringUtil.notEmpty returns for it.
		String failedLoginCountAttrName = null;
		if (getDataSource() instanceof LDAPSource) {
			LDAPSource src = getDataSource();
			failedLoginCountAttrName = StringUtil.notEmpty(src.getDirTypePlugin().getFailedLoginCountAttributeName());
			}
		return failedLoginCountAttrName;
		}
	

	protected NIDPAuthenticationService getService() { return m_service; }
	
	
	protected LDAPSource getDataSource() { return m_dataSource; }

	/**
	 * Replicas of the underlying LDAP data source.
	 */
	public Collection<? extends JNDIStoreReplica> getReplicas() {
		if (getDataSource() instanceof LDAPSource) {
			return getDataSource().getReplicas();
			}
		return Collections.emptyList();
		}

	@Override
	public InstanceDataStore getInstanceDataStore() { return m_instanceDataStore; }

	@Override
	public String getStoreIdentifier() throws CoreExceptionWithOutcome {
		return getDataSource().getStoreIdentifier();
		}

	/**
	 * @return A local schema based on the User Store's Attribute Map.
	 * @throws CoreExceptionWithOutcome on error reading the data source schema
	 */
	@Override
	public IdentitySchema getSchema() throws CoreExceptionWithOutcome
		{
		// Double-checked creation. A read-locked check comes first; only when no schema exists yet
		// is the write lock taken and the field checked again, so two threads that both saw null
		// build the schema only once. The schema wraps the attribute map and the data source
		// schema and is reused from then on.
		IdentitySchema localSchema;
		
		//	Is the Local Schema available with the read lock?
		try (ReadWriteLock.LockState lock = m_schemaLock.lockForRead())	{
			localSchema = m_identitySchema;
			}
		
		//	No. Lock for write.
		if (localSchema == null)	{
			try (ReadWriteLock.LockState lock = m_schemaLock.lockForWrite()) 
				{
				//	Try again.
				localSchema = m_identitySchema;
				
				//	No. Create it.
				if (localSchema == null) 
					{
					localSchema = m_identitySchema = new LocalNamespaceSchema(getAttributeMap(), getDataSource().getSchema());
					}
				}
			}
		return localSchema;
		}

	
	@Override
	public MatchingExpression getUserByNameFilter() { return m_userByNameFilter; }

	protected CompiledMatchingExpression getCompiledUserByNameFilter() { return m_compiledUserByNameFilter; }
	
	protected CompiledMatchingExpression getCompiledUserByGuidFilter() { return m_compiledUserByGuidFilter; }
	
	/**
	 * Returns a new read-only view on each call.
	 */
	protected Collection<? extends String> getPrincipalDisplayNameAttrs() { return Collections.unmodifiableCollection(m_principalDisplayNameAttrs); }
	
	protected String getFailedLoginCountAttrName() { return m_failedLoginCountAttrName; }
	
	
	@Override
	public UserStoreAttributeMap getAttributeMap() { return m_map; }
	
	
	protected SearchContextHealthCheck getSearchContextHealthCheck() { return m_searchContextHealthCheck; }
	
	
	@Override
	public String getUserClassName()
		{
		return getDataSource().getPrincipalObjectClassname();
		}
	
	 
	protected Collection<? extends String> getSearchUsernameAttrs() { return m_searchNamingAttrs; }
	
	 
	protected Collection<? extends String> getCreateUsernameAttrs() { return m_createNamingAttrs; }
	
	 
	/**
	 * Requires at least one search naming attr; on an empty collection, iterator().next() throws
	 * NoSuchElementException.
	 */
	protected String getPrimaryNamingAttr() { return getSearchUsernameAttrs().iterator().next(); }
		
		
	/**
	 * Gets the boolean indicating that any search operation must be qualified
	 * with the list of allowed contexts.
	 */
	public boolean isRestrictToContexts() { return m_restrictToContexts; }

	
 	/**
 	 * Indicates if two data sources are the same. LDAP compares the store identifiers.
 	 */
	@Override
	public boolean isSameAs(IAuthenticationSource otherDataSource) 
		{
		// Only another LDAPAuthenticationSource can match, and the decision rests on the store
		// identifiers, not on the configuration id. A failure reading either identifier is logged
		// and treated as "not the same".
		if (!(otherDataSource instanceof LDAPAuthenticationSource)) return false;
		else {
			try {
				return StringUtil.areReferencesEqual(this.getStoreIdentifier(), otherDataSource.getStoreIdentifier());
				} 
			catch (CoreExceptionWithOutcome ex) 
				{
				StackUtil.logThrowable("Unexpected error obtaining store identifier", ex, getService().getLogging());
				return false;
				}
			}
		}

	
	@Override
	public Object getGUID(String guid)
		{
		try 	{
			// Returns null, after logging, when the string cannot be parsed as an LdapGUID.
			return new LdapGUID(guid);
			}
		catch (Exception exception)	{
			StackUtil.logThrowable("Unexpected error creating LdapGUID instance", exception, getService().getLogging());
			return null;
			}
		}

	
	@Override
	public void deprovisionPrincipal(NIDPSession session, String principalName) throws CoreException {
		// The name is used directly as the object identifier, with no attribute mapping; failures
		// of the delete propagate as CoreException.
		try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			//	No need to map attributes.
			getDataSource().deleteObject(new StringObjectIdentifier(principalName), session, logBuilder, 0);
			}
		}

	
	@Override
	public Collection<? extends AuthFactorDescription> getConfiguredAuthFactors()
		{
		// Only the password factor is offered; authenticate likewise accepts only a single
		// password factor.
		return Collections.singleton(AuthFactorDescription.PASSWORD_DESCRIPTION);
		}
	
	
	@Override
	public boolean authenticate(
		NIDPSession session, 
		NIDPPrincipal principal,
		Collection<? extends AuthFactor> authFactors
		) throws CoreException {
		// Other principal types, and any factor set other than exactly one password factor, return
		// false without contacting the directory.
		if (!(principal instanceof LDAPPrincipal)) return false;
		
		if (authFactors.size() == 1 && 
			CollectionUtil.getFirst(authFactors).getType() == AuthFactor.Type.Password)
			{
			//  Suppress audit log entries for this event.
			OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
			// The audit filter drops create-peer-association events raised during the bind.
			// unsuppressAudit in the finally block removes the filter even when authenticateUser
			// throws, so it does not carry over to later work on the same thread.
			if (requestContext != null) {
				requestContext.suppressAudit(FILTER_AUTHENTICATE);
				}
			try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
				//	No need to map attributes.
				getDataSource().authenticateUser(principal.getObjectIdentifier(getDataSource()), CollectionUtil.getFirst(authFactors), session, logBuilder, 0);
			
				// Reached only when authenticateUser returns normally; anything it reports as a
				// failure propagates as an exception, since this branch has no false path.
				return true;
				}
			finally {
				if (requestContext != null) {
					requestContext.unsuppressAudit();
					}
				}
			}
		return false;
		}

	
	@Override
	public Collection<? extends String> getProvisioningContexts()
		{
		// Read-only view of the provisioning contexts built in the constructor.
		return Collections.unmodifiableCollection(m_provisioningContexts);
		}

	
	@Override
	public NIDPPrincipal provisionPrincipal(NIDPSession session, String principalName, Collection<? extends AuthFactor> authFactors, String objectContext, Collection<? extends AttributeSourceValue> attributeValues) throws CoreException
		{
		try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			StringUtil.labelTerse(logBuilder, "Add user", 0);
			StringUtil.toStringTerse(logBuilder, "Name", principalName, 1);
			StringUtil.toStringTerse(logBuilder, "Container", objectContext, 1);
			
			//	Find the password
			AuthFactor authFactor = null;
			// The first password factor found must exist before anything else is done; the full
			// factor collection is still what gets passed on.
			for (AuthFactor testFactor : authFactors) {
				if (testFactor.getType() == AuthFactor.Type.Password) {
					authFactor = testFactor;
					break;
					}
				}
			if (authFactor == null) 
				{
				StringUtil.messageTerse(logBuilder, "Missing password", 1);
				throw new CoreException(new LoggableMessage("Missing password.", Level.SEVERE));
				}

			//	Find any duplicates.
			Collection<? extends LDAPPrincipal> foundAccounts = searchUserByNameEx(session, principalName, false);
			// An account with the same name blocks creation only when it sits directly in
			// objectContext. LdapName lists RDNs from the rightmost, so dropping the last one
			// removes the leaf: "cn=jdoe,ou=users,o=org" has parent "ou=users,o=org". A match in
			// another container is allowed, while a DN that cannot be parsed is treated as an
			// existing account.
			if (!foundAccounts.isEmpty())
				{
				for (NIDPPrincipal foundPrincipal : foundAccounts) 
					{
					try	{
						LDAPPrincipal existingPrincipal = (LDAPPrincipal) foundPrincipal;
						LdapName principalLdapName = new LdapName(existingPrincipal.getDN());
						List<Rdn> rdnValues = principalLdapName.getRdns();
						LdapName parentName = new LdapName(rdnValues.subList(0, rdnValues.size() - 1));
						LdapName destName = new LdapName(objectContext);
						
						if (parentName.equals(destName)) {
							StringUtil.toStringTerse(logBuilder, "User already exists", existingPrincipal.getDN(), 1);
							throw new PrincipalExistsException("Principal with name '" + principalName + "' already exists in context " + objectContext);
							}
						} 
					catch (InvalidNameException nameEx) 
						{
						StackUtil.logThrowable(logBuilder, "Unexpected error", nameEx, 1);
						throw new PrincipalExistsException("Principal with name '" + principalName + "' already exists in context " + objectContext);
						}
					}
				}
			
			//	OK, do it.
			Map<String, Collection<?>> nativeAuthFactors = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
			//	Native password is passed as the authenticator.
			nativeAuthFactors.put("{$AFAN}", authFactors);
			
			//	Attributes
			if (!CollectionUtil.isEmpty(attributeValues)) {
				// Each value is stored under its native name in a case-insensitive map, so when
				// two local names map to the same native name only the later value remains. The
				// same map also carries the auth factors under "{$AFAN}".
				for (AttributeSourceValue sourceValue : attributeValues) {
					nativeAuthFactors.put(getAttributeMap().map(sourceValue.getName()), sourceValue.getDataItemValues());
					}
				}
			
			//	naming attr
			String selectedNamingAttr = null;
			// The escaped principal name is the form that is compared and stored as the naming
			// value.
			String escapedPrincipalName = escapeValue(principalName);
			// Picks the first create naming attr whose supplied values already contain the escaped
			// name. For example, with create attrs [cn, uid], no cn value and uid = ["jdoe"], the
			// user "jdoe" selects uid.
			for (String createNamingAttr : getCreateUsernameAttrs()) 
				{
				Collection<?> values = nativeAuthFactors.get((createNamingAttr));
				if (CollectionUtil.isEmpty(values)) continue;
				if (values.contains(escapedPrincipalName)) {
					selectedNamingAttr = createNamingAttr;
					break;
					}
				}
			// Otherwise the first create naming attr is used and the escaped name is put first
			// among its values: a missing cn gives cn = ["jdoe"], while cn = ["John"] becomes
			// ["jdoe", "John"].
			if (selectedNamingAttr == null) {
				//	None configured. Use primary and include in attribute mapping if not there.
				selectedNamingAttr = CollectionUtil.getFirst(getCreateUsernameAttrs());
				Collection<?> values = nativeAuthFactors.get((selectedNamingAttr));
				if (CollectionUtil.isEmpty(values)) 
					{
					nativeAuthFactors.put((selectedNamingAttr), Collections.singleton(escapedPrincipalName));
					}
				else 
					{
					//	Add the new name to the top of the current values.
					ArrayList<Object> ama = new ArrayList<>(values.size() + 1);
					ama.add(escapedPrincipalName); ama.addAll(values);
					nativeAuthFactors.put((selectedNamingAttr), ama);
					}
				}
			
			//	Provision the account.
			DataObject createdObject = getDataSource().createObject(new StringObjectIdentifier(objectContext), selectedNamingAttr, nativeAuthFactors.entrySet(), session, logBuilder, 1);
			// The new entry is read back through getPrincipal, so the returned principal reflects
			// what the directory holds. With restrict-to-contexts on and objectContext outside
			// every search context, this yields null.
			return getPrincipal(session, createdObject.getIdentifier());
			}
		}
	

	
	/**
	 * The set of configured attributes for searches.
	 * The native names and their corresponding local mapped attribute names.
	 */
	protected ReadAttrs getConfiguredSearchReadAttrs() {
		// Rebuilt on every call from the map's search entries; the sets ignore case, so names that
		// differ only in case collapse into one.
		Collection<String> nativeAttrNames = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
		Collection<String> localAttrNames  = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
		for (Map.Entry<? extends String, ? extends UserStoreMapEntry> nameEntry : getAttributeMap().getSearchEntries().entrySet()) {
			nativeAttrNames.add(nameEntry.getValue().getNativeName());
			localAttrNames.add(nameEntry.getKey());
			}
		return new ReadAttrs(nativeAttrNames, localAttrNames);
		}
	
	
	/**
	 * Returns the native attribute names always read for a principal: the primary naming attr, the GUID attr and, if any, the failed login count attr.
	 */
	protected Collection<? extends String> getOperationalSearchReadAttrs() { return m_operationalSearchReadAttrs; }
	
	
	/**
	 * Adds the operational search read attributes to the specified collection.
	 * @param toReadAttrNames A collection of native attribute names.
	 * @return A new collection containing both the operational search attributes and the specified ones.
	 */
	protected Collection<? extends String> addOperationalSearchReadAttrs(Collection<? extends String> toReadAttrNames) {
		// Returns a new case-insensitive sorted set. For example, ["mail", "CN"] plus the
		// operational ["cn", guidAttr] keeps "CN" once (TreeSet keeps the spelling added first),
		// together with mail and guidAttr, in comparator order.
		Set<String> clone = new TreeSet<>(StringUtil.CASE_IGNORE_COMPARATOR);
		clone.addAll(toReadAttrNames);
		clone.addAll(getOperationalSearchReadAttrs());
		return clone;
		}
	
	
	@Override
   public LDAPPrincipal getPrincipal(NIDPSession session, ObjectIdentifier identifier) {
		// A null identifier, or one without a string form, returns null instead of throwing.
		if (identifier == null || !identifier.hasStringIdentifier()) return null;
		
		try {
			// A 32-character string that looks like hex is resolved as a GUID by search, and the
			// DN path below is not taken.
			if (identifier.getStringIdentifier().length() == 32 && HexUtil.isLikelyHexString(identifier.getStringIdentifier())) {
				return getPrincipalByGUID(session, identifier.getStringIdentifier());
				}
			
			//	Check restriction to contexts
			if (isRestrictToContexts() && !getSearchContexts().isEmpty()) {
				// The DN must parse and must reside in at least one search context, or the method
				// returns null. With no search contexts configured, the restriction is not
				// applied.
				LdapName testName;
				try {
					testName = new LdapName(identifier.getStringIdentifier());
					} 
				catch (InvalidNameException nameEx) 
					{
					return null;
					}
				
				boolean allowed = false;
				for (JNDIStoreSearchContext allowedContext : getSearchContexts()) {
					if (allowedContext.residesIn(testName)) {
						allowed = true;
						break;
						}
					}
				if (!allowed) return null;
				}
			
			//	Get the attrs and go.
			final ReadAttrs configuredSearchReadAttrs = getConfiguredSearchReadAttrs();
			//	Add the operational attrs, including the GUID attr.
			Collection<? extends String> atttrs = addOperationalSearchReadAttrs(configuredSearchReadAttrs.getNativeNames());
			
			// Requests the mapped search attrs plus the operational ones, so the GUID and the
			// primary name are always requested for getPrincipalFromDataObject; only the local
			// names of the search entries are converted.
			final DataObject foundObject = getDataSource().getAttributes(new LdapContext(session), identifier, atttrs);
			return getPrincipalFromDataObject(session, foundObject, configuredSearchReadAttrs.getLocalNames());
			} 
		catch (CoreException ex) 
			{
			// A lookup failure returns null; the DN and the cause are logged only when trace
			// logging is on.
			if (getService().getLogging().isLoggableTrace()) {
				String ldapdn = identifier.getStringIdentifier();
				getService().getLogging().logTrace("Failed to find user with DN " + ldapdn, ex);
				}
			}
		return null;
		}
	
	
	public LDAPPrincipal getPrincipalByGUID(NIDPSession session, String guidString) {
		try {
			// The GUID is converted to the escaped hex form used as the filter value and bound
			// through GuidValue. Only the first match is returned, and any failure, including a
			// malformed GUID, returns null without logging.
			LdapGUID tgt = new LdapGUID(guidString);
			String searchValue = tgt.getAsEscapedHexString();
			Collection<? extends  LDAPPrincipal> values = searchUser(session, getCompiledUserByGuidFilter(), new GuidValue(searchValue), false);
			return CollectionUtil.getFirst(values);
			} 
		catch (Exception ex) 
			{
			return null;
			}
		}


	@Override
	public Collection<? extends LDAPPrincipal> searchUserByNameEx(NIDPSession session, String userName, boolean requireUnique)	{
		// The name is escaped first. If the escaped form is a full DN, the entry is read directly
		// and the result holds at most one principal. Otherwise the compiled by-name filter runs
		// with the value bound to the naming-attr source, and requireUnique is passed as
		// searchUser's findAll flag.
		String searchName = escapeValue(userName);
 		if (LdapUtil.isFullDN(searchName)) {
			LDAPPrincipal principal = getPrincipal(session, new StringObjectIdentifier(searchName));
			return principal == null ? Collections.emptyList() : Collections.singletonList(principal);
			}
		return searchUser(session, getCompiledUserByNameFilter(), new UserIdValue(searchName), requireUnique);
		}


	@Override
	public CompiledMatchingExpression compile(MatchingExpression toCompile) throws ExpressionException {
		// Compilation turns local names into native ones through this source's attribute map,
		// together with the native search read attrs.
		return getDataSource().compile(toCompile, getAttributeMap(), AttributesUtil.getNativeSearchReadAttrs(this));
		}


	@Override
	public Collection<LDAPPrincipal> searchUser(NIDPSession session, MatchingExpression expression, SourceAttrValues sourceValue, boolean findAll) 
		{
		try {
			// The expression is compiled on every call against the current attribute map.
			CompiledMatchingExpression searchExpr = compile(expression);
			final ReadAttrs configuredSearchReadAttrs = getConfiguredSearchReadAttrs();
			Collection<? extends String> atttrs = addOperationalSearchReadAttrs(configuredSearchReadAttrs.getNativeNames());
			// Each result entry becomes a principal. Any Throwable, including one raised while
			// converting a principal, is logged as a warning and results in an empty list, the
			// same value returned when nothing matches.
			Collection<? extends DataObject> searchRemultObject = getDataSource().search(new LdapContext(session), searchExpr, sourceValue, atttrs, findAll);
			if (!searchRemultObject.isEmpty()) 
				{
				Collection<LDAPPrincipal> principals = new ArrayList<>(searchRemultObject.size());
				for (DataObject dataObject : searchRemultObject) 
					{
					principals.add(getPrincipalFromDataObject(session, dataObject, configuredSearchReadAttrs.getLocalNames()));
					}
				return principals;
				}
			} catch (Throwable error) {
				LogEntry logEntry = getService().getLogging().buildAuthenticationLog("Error while searching for user a with a matching expression. Returning zero principals.", 
						error, Level.WARNING);
				getService().getLogging().log(logEntry);
			}
		return Collections.emptyList();
	}


	@Override
	public Collection<? extends NIDPPrincipal> searchUser(NIDPSession session, SearchFilter searchFilter, SourceAttrValues sourceValues, boolean findAll)
		 {
			try {
				// Same flow as the expression variant, except the SearchFilter goes to the data
				// source without compiling.
				final ReadAttrs configuredSearchReadAttrs = getConfiguredSearchReadAttrs();
				Collection<? extends String> atttr = addOperationalSearchReadAttrs(configuredSearchReadAttrs.getNativeNames());
				Collection<? extends DataObject> searchRemultObject = getDataSource().search(new LdapContext(session), searchFilter, sourceValues, atttr, findAll);
				if (!searchRemultObject.isEmpty()) 
					{
					Collection<NIDPPrincipal> princpals = new ArrayList<>(searchRemultObject.size());
					for (DataObject dataObject : searchRemultObject) 
						{
						princpals.add(getPrincipalFromDataObject(session, dataObject, configuredSearchReadAttrs.getLocalNames()));
						}
					return princpals;
					}
				} catch (Throwable error) {
					LogEntry logEntry = getService().getLogging().buildAuthenticationLog("Error while searching for user a with a SearchFilter. Returning zero principals.", 
							error, Level.WARNING);
					getService().getLogging().log(logEntry);
				}
			return Collections.emptyList();
		}

	
	/**
	 * Returns the configured search contexts.
	 */
	protected Collection<? extends JNDIStoreSearchContext> getSearchContexts() { return Collections.unmodifiableCollection(m_searchContexts); }
	
	
	
	/**
	 * Describes one attribute for the encoding framework: its name, input and output encodings,
	 * and charset name.
	 */
	public static class LdapAttributeDescriptor implements HasEncodingDefinition {
		private final String m_name;
		private final EncodingType m_inEncode;
		private final EncodingType m_outEncode;
		private final String m_charSet;
		
		public LdapAttributeDescriptor(String name, EncodingType inEnc, EncodingType outEnc, String charSet) {
			m_name 		= name;
			m_inEncode	= inEnc;
			m_outEncode	= outEnc;
			m_charSet	= charSet;
			}
		
		public String getName() { return m_name; }
		
		/* (non-Javadoc)
		 * @see internal.atlaslite.jcce.encoding.HasEncodingDefinition#getInEncoding()
		 */
		@Override
		public EncodingType getInEncoding() { return m_inEncode; }
		
		
		/* (non-Javadoc)
		 * @see internal.atlaslite.jcce.encoding.HasEncodingDefinition#getOutEncoding()
		 */
		@Override
		public EncodingType getOutEncoding() { return m_outEncode; }
		
		
		/* (non-Javadoc)
		 * @see internal.atlaslite.jcce.encoding.HasEncodingDefinition#getCharset()
		 */
		@Override
		public Charset getCharset() 
			{
			// Resolves the stored name on every call; Charset.forName throws for a null, illegal
			// or unsupported name.
			return Charset.forName(getCharSet());
			}
		
		public String getCharSet() { return m_charSet; }
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
			{
			StringBuilder b = new StringBuilder();
			// Produces name[in ,out], for example "photo[X ,Y]" for in-encoding X and out-encoding
			// Y.
			b.append(getName()).append('[').append(getInEncoding()).append(" ,").append(getOutEncoding()).append(']');
			return b.toString();
			}
		
		}
	
	
	private Collection<? extends AttributeSourceValue> getAttributesFromDataObject(DataObject dataObject, Collection<? extends String> targetLocalNames) {				
		// A null object is turned into an exception so that it takes the same path as a conversion
		// error: logged, with an empty list returned. Conversion uses the local schema, which
		// getSchema may build on first use.
		try {
			if (dataObject == null) {
				throw new CoreException(new LoggableMessage("Could not get results from LDAP server.", Level.WARNING));
				}
			
			return AttributesUtil.toAttributeSourceValues(dataObject, targetLocalNames, this, getDataSource(), getSchema());
			} 
		catch (Throwable ex) 
			{
			StackUtil.logThrowable("Unexpected error converting attributes to local form", ex, getService().getLogging());
			return Collections.emptyList();
			}
		}

	
	private LDAPPrincipal getPrincipalFromDataObject(NIDPSession session, DataObject dataObject, Collection<? extends String> targetLocalNames) {
		// Null input gives null. A non-string identifier throws IllegalArgumentException and a
		// missing GUID value throws IllegalStateException, so every principal built here has both
		// a DN and a GUID.
		if (dataObject == null) return null;
		ObjectIdentifier idnt = dataObject.getIdentifier();
		if (!idnt.hasStringIdentifier()) throw new IllegalArgumentException("Wrong ObjectIdentifier type, got " + idnt.getClass().getName());
		
		String dn = idnt.getStringIdentifier();
		String guid = CollectionUtil.getFirst(dataObject.getAttributes().get(getDataSource().getPrincipalGuidAttrName()));
		if (!StringUtil.isDefined(guid)) throw new IllegalStateException("Did not get GUID from object read.");
		
		LDAPPrincipal principal = new LDAPPrincipal(getService(), this, guid, dn);
		//	Set the username from the primary naming attr.
		String userName = CollectionUtil.getFirst(dataObject.getAttributes().get(getPrimaryNamingAttr()));
		if (StringUtil.isDefined(userName)) {
			principal.setUserName(userName);
			}
		//	Attributes -- these must be mapped to local names to go in the principals source data map.
		Collection<? extends AttributeSourceValue> valueList = getAttributesFromDataObject(dataObject, targetLocalNames);
		// Mapped attributes are added first because the display-name step below reads them back
		// from the principal's attribute source.
		principal.getAttributeSource().addAttributes(valueList);
		//	Display names: the first non-empty display name attr is used.
		if (!getPrincipalDisplayNameAttrs().isEmpty()) {
			for (String dispAttrName : getPrincipalDisplayNameAttrs()) {
				AttributeSourceValue attributeSourceValue = principal.getAttributeSource().getAttribute(session, principal, dispAttrName);
				if (null != attributeSourceValue && !attributeSourceValue.isValueEmpty()) {
					principal.setUserNames(attributeSourceValue.getDataItemValues());
					break;
					}
				}
			}
		//	Failed login count
		if (StringUtil.isDefined(getFailedLoginCountAttrName())) {
			String fliAttr = CollectionUtil.getFirst(dataObject.getAttributes().get(getFailedLoginCountAttrName()));
			if (StringUtil.isDefined(fliAttr)) {
				try {
					int failedLogins = Integer.parseInt(fliAttr);
					principal.setFailedLoginAttempts(failedLogins);
					} catch (NumberFormatException fid) {
						principal.setFailedLoginAttempts(0);
					}
				}
			}
		return principal;
		}


	@Override
	public LoginPolicyResult doLoginPolicyCheck(NIDPSession session, NIDPPrincipal principal) throws CoreException {
		try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {
			// The principal must be an LDAPPrincipal; any other type fails at this cast.
			String dn = ((LDAPPrincipal) principal).getDN();
			StringUtil.labelTerse(logBuilder, "Login policy check", 0);
			StringUtil.toStringTerse(logBuilder, "Principal DN", dn, 1);
		
			// The four denied reasons all map to DENIED, NO_POLICY and ALLOWED pass through, and
			// any other result is treated as DENIED; each case logs its reason.
			switch (getDataSource().checkLoginPolicy(principal.getObjectIdentifier(getDataSource()), logBuilder, 1))	{
				case DENIED_ACCOUNT_EXPIRED:
					StringUtil.toStringTerse(logBuilder, "Result", "Denied: account expired.", 2);
					return LoginPolicyResult.DENIED;
					
				case DENIED_ACCOUNT_LOCKED:
					StringUtil.toStringTerse(logBuilder, "Result", "Denied: account locked.", 2);
					return LoginPolicyResult.DENIED;
					
				case DENIED_ACCOUNT_DISABLED:
					StringUtil.toStringTerse(logBuilder, "Result", "Denied: account disabled.", 2);
					return LoginPolicyResult.DENIED;
					
				case DENIED_PASSWORD_EXPIRED:
					StringUtil.toStringTerse(logBuilder, "Result", "Denied: password expired.", 2);
					return LoginPolicyResult.DENIED;
					
				case NO_POLICY:
					StringUtil.toStringTerse(logBuilder, "Result", "Allowed: No policy.", 2);
					return LoginPolicyResult.NO_POLICY;
					
				case ALLOWED:
					StringUtil.toStringTerse(logBuilder, "Result", "Allowed.", 2);
					return LoginPolicyResult.ALLOWED;
					
				default:
					StringUtil.toStringTerse(logBuilder, "Result", "Denied: no reason given.", 2);
					return LoginPolicyResult.DENIED;
				}
			}
		}
	
	
	@Override
	public Collection<? extends AttributeSourceValue> getAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends String> localAttrNames) 
		{
		// A null principal gives an empty list without contacting the directory.
		if (principal != null) 
			{
			try	{
				// An unmapped local name gets a default map entry built from the name itself;
				// native names keep the order of localAttrNames.
				Collection<String> nativeNames = new ArrayList<>(localAttrNames.size());
				
				//	Map from local to native names.
				for (String localName : localAttrNames) 
					{
					UserStoreMapEntry entry = getAttributeMap().getEntry(localName);
					if (entry == null) entry = new UserStoreMapEntry(localName);
					nativeNames.add(entry.getNativeName());
					}

				// The result is converted back using the requested local names; a CoreException is
				// logged and gives an empty list.
				DataObject dataObject = getDataSource().getAttributes(new LdapContext(session), principal.getObjectIdentifier(getDataSource()), nativeNames);
				return getAttributesFromDataObject(dataObject, localAttrNames);
				} 
			catch (CoreException ex) 
				{StackUtil.logThrowable("Error reading attributes", ex, getService().getLogging());
				}
			}
		return Collections.emptyList();
		}

	
	/**
	 * Performs the actual construction of the values and performs a set attributes.
	 * @param identifier The identity of the principal.
	 * @param context The data source context used to set the attributes.
	 * @param attrValues The collection of attribute values to set.
	 * @return An AttributeSinkResultSet with one result per attribute. If there is no principal identifier or no
	 * attribute values the status is "DataNotAvailable"; an attribute that could not be set gets the status "Failure".
	 */
	protected AttributeSinkResultSet setAttributes(ObjectIdentifier identifier, DataSourceContext context, Collection<? extends AttributeSourceValue> attrValues) 
		{
		AttributeSinkResultSet resultSet = new AttributeSinkResultSet();
		if (identifier == null || CollectionUtil.isEmpty(attrValues)) {
			resultSet.add((new AttributeSinkResult("[all]", getId())).setStatus("DataNotAvailable").setStatusMessage("No principal or no attribute names."));
			return resultSet;
			}
		
		// Each attribute is written in its own call, so a failure affects only its own result;
		// AttributesUtil.getNativeWriteAttrs maps the local name to the native one. For example,
		// three values where the second fails give three results, the second with status Failure
		// and "Error: " plus the throwable text.
		for (AttributeSourceValue sourceValue : attrValues) {
			AttributeSinkResult result = new AttributeSinkResult(sourceValue.getName(), getId());
			try	{
				getDataSource().setAttributes(context, identifier, AttributesUtil.getNativeWriteAttrs(Collections.singleton(CollectionUtil.newEntry(sourceValue.getName(), sourceValue.getDataItemValues())), this));
				}
			catch (Throwable th) 
				{ 
				result.setStatus("Failure").setStatusMessage("Error: " + th.toString());
				}
			resultSet.add(result);
			}
		return resultSet;
		}
	

	@Override
	public AttributeSinkResultSet setAttributes(NIDPSession session, NIDPPrincipal principal, Collection<? extends AttributeSourceValue> attributeValues) {
		// A null principal leaves the identifier null, which the protected overload reports as
		// DataNotAvailable.
		ObjectIdentifier identifier = null;
		if (principal != null) 
			{ identifier = principal.getObjectIdentifier(getDataSource()); }
		
		//	Set the attribute.
		return setAttributes(identifier, new LdapContext(session), attributeValues);
		}

	
	@Override
	public byte[] toPrincipalEncoding(NIDPSession session, NIDPPrincipal principal) throws CoreExceptionWithOutcome
		{
		// Only an LDAPPrincipal can be encoded; the message names the actual type, or "null".
		if (!(principal instanceof LDAPPrincipal)) {
			throw new CoreExceptionWithOutcome("Invalid Principal Type: Expected: " 
					+ LDAPPrincipal.class.getSimpleName() +", Got: " 
					+ (null == principal 
							? "null" 
							: principal.getClass().getSimpleName()), XdasOutcome.XDAS_OUT_SERVICE_ERROR);
			}
		
		LDAPPrincipal ldapPrincipal = (LDAPPrincipal) principal;
		String dn = ldapPrincipal.getDN();
		String guid = ldapPrincipal.getGuid();
			
		// DN and GUID are always encoded; each of the three associated fields stays an empty array
		// when it is null.
		byte[] dnBytes = StringUtil.toUTF8Bytes(dn);
		byte[] guidBytes = StringUtil.toUTF8Bytes(guid);
	
		byte[] assocDnTypeBytes = new byte[0];
		byte[] assocDnBytes = new byte[0];
		byte[] assocDnAuthSourceIdBytes = new byte[0];

		if (null != ldapPrincipal.getAssociatedDNType()) {
			assocDnTypeBytes = StringUtil.toUTF8Bytes(ldapPrincipal.getAssociatedDNType());
			}
		if (null != ldapPrincipal.getAssociatedDN()) {
			assocDnBytes = StringUtil.toUTF8Bytes(ldapPrincipal.getAssociatedDN());
			}
		if (null != ldapPrincipal.getAssociatedDNAuthSourceId()) {
			assocDnAuthSourceIdBytes = StringUtil.toUTF8Bytes(ldapPrincipal.getAssociatedDNAuthSourceId());
			}
		
		// Layout: a 10-byte header of five two-byte lengths (DN, GUID, associated DN type,
		// associated DN, associated auth source id), then the fields in that order with no
		// separators. For example, a 20-byte DN, a 32-byte GUID and no associated fields give 62
		// bytes, with the GUID starting at offset 30.
		byte[] lengthBytes = new byte[2];
		try (MemoryOutputStream mos = new MemoryOutputStream())	{
				ByteUtil.putIntToTwoBytes(lengthBytes, 0, dnBytes.length);
				mos.write(lengthBytes);
				ByteUtil.putIntToTwoBytes(lengthBytes, 0, guidBytes.length);
				mos.write(lengthBytes);
				ByteUtil.putIntToTwoBytes(lengthBytes, 0, assocDnTypeBytes.length);
				mos.write(lengthBytes);
				ByteUtil.putIntToTwoBytes(lengthBytes, 0, assocDnBytes.length);
				mos.write(lengthBytes);
				ByteUtil.putIntToTwoBytes(lengthBytes, 0, assocDnAuthSourceIdBytes.length);
				mos.write(lengthBytes);
				
				mos.write(dnBytes);
				mos.write(guidBytes);
				if (0 != assocDnTypeBytes.length) {
					mos.write(assocDnTypeBytes);
					}
				if (0 != assocDnBytes.length) {
					mos.write(assocDnBytes);
					}
				if (0 != assocDnAuthSourceIdBytes.length) {
					mos.write(assocDnAuthSourceIdBytes);
					}
				return mos.toByteArray();
			}
		catch (IOException ioException)	{
			// An IOException from the memory stream is wrapped with a service-error outcome.
			throw new CoreExceptionWithOutcome("Unexpected error encoding principal.", XdasOutcome.XDAS_OUT_SERVICE_ERROR, ioException);
			}
		}

	/**
	 * Map keys under which fromPrincipalEncoding returns the associated fields; the DN and GUID
	 * use "{$PrincipalUserId}" and "{$PrincipalUserGUID}".
	 */
	public static final String LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_TYPE	= "{$PrincipalAssociatedDNType}";
	public static final String LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN		= "{$PrincipalAssociatedDN}";
	public static final String LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_AUTHSOURCEID = "{$PrincipalAssociatedDNAuthSourceId}";

	
	@Override
	public Map<String, String> fromPrincipalEncoding(byte[] encoding) 
		{
		// Reads the header written by toPrincipalEncoding; each field starts at 10 plus the
		// lengths of all earlier fields. With the 20-byte DN and 32-byte GUID from the example
		// above, an associated DN type would start at 62.
		int dnLength 		= ByteUtil.getIntFromTwoBytes(encoding, 0);
		int guidLength 		= ByteUtil.getIntFromTwoBytes(encoding, 2);
		int extLength1 		= ByteUtil.getIntFromTwoBytes(encoding, 4);
		int extLength2		= ByteUtil.getIntFromTwoBytes(encoding, 6);
		int extLength3		= ByteUtil.getIntFromTwoBytes(encoding, 8);
		
		Map<String, String> map = new HashMap<>();
		// Zero-length fields are left out of the map, so callers see an empty field and an absent
		// one the same way.
		if (0 != dnLength) {
			map.put("{$PrincipalUserId}", StringUtil.toUTF8String(ByteUtil.extract(encoding, 10, dnLength)));
			}
		if (0 != guidLength) {
			map.put("{$PrincipalUserGUID}", StringUtil.toUTF8String(ByteUtil.extract(encoding, 10 + dnLength, guidLength)));
			}
		if (0 != extLength1) {
			map.put(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_TYPE, StringUtil.toUTF8String(ByteUtil.extract(encoding, 10 + dnLength + guidLength , extLength1)));
			}
		if (0 != extLength2) {
			map.put(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN, StringUtil.toUTF8String(ByteUtil.extract(encoding, 10 + dnLength + guidLength + extLength1, extLength2)));
			}
		if (0 != extLength3) {
			map.put(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_AUTHSOURCEID, StringUtil.toUTF8String(ByteUtil.extract(encoding, 10 + dnLength + guidLength + extLength1 + extLength2, extLength3)));
			}
		
		return map;
		}
		

	@Override
	public NIDPPrincipal fromPrincipalEncoding(NIDPSession session, byte[] encoding) throws CoreExceptionWithOutcome	{
		// DN and GUID are both required. The DN lookup is tried first. If it returns no principal,
		// the GUID search is used, and dn takes that principal's current DN, which then becomes
		// the preferred user name.
		Map<String, String> map = fromPrincipalEncoding(encoding);
		
		//	Both the DN and the GUID are required.
		String dn = map.get("{$PrincipalUserId}");
		if (!StringUtil.isDefined(dn)) throw new OSPMissingRequiredDataException(Level.INFO, "DN", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
		String guid = map.get("{$PrincipalUserGUID}");
		if (!StringUtil.isDefined(guid)) throw new OSPMissingRequiredDataException(Level.INFO, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
		
		LDAPPrincipal user = getPrincipal(session, new StringObjectIdentifier(dn));
		if (user == null)	{
			user = getPrincipalByGUID(session, guid);
			if (user == null) throw new OSPPrincipalNotFoundException(Level.INFO, dn);
			dn = user.getDN();
			}
		
		user.setPreferredUserName(dn);
		
		// The encoded GUID must match the found principal's GUID, ignoring case, whichever path
		// found it; otherwise OSPMismatchedRequiredDataException is thrown.
		String retrievedGuid = user.getGuid();
		if (!retrievedGuid.equalsIgnoreCase(guid)) throw new OSPMismatchedRequiredDataException(Level.INFO, guid, retrievedGuid, "GUID", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
		//	Restore the associated DN, DN type and auth source id
		String assocDnType = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_TYPE);
		String assocDn = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN);
		String assocDnAuthSourceId = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_AUTHSOURCEID);
		// Associated fields are set only when the encoding holds them; absent ones keep whatever
		// the looked-up principal already has.
		if (null != assocDnType) {
			user.setAssociatedDNType(assocDnType);
			}
		if (null != assocDn) {
			user.setAssociatedDN(assocDn);
			}
		if (null != assocDnAuthSourceId) {
			user.setAssociatedDNAuthSourceId(assocDnAuthSourceId);
			}
		return user;
		}

	
	@Override
	public Collection<? extends String> toStringPrincipalEncoding(byte[] encoding) 
		{
		// One "key: value" line per field present in the map, in header order; zero-length fields
		// produce no line.
		Map<String, String> map = fromPrincipalEncoding(encoding);
		List<String> l = new ArrayList<>();
		
		String id = map.get("{$PrincipalUserId}");
		if (null != id) {
			l.add("{$PrincipalUserId}" + ": " + id);
			}
		
		String guid = map.get("{$PrincipalUserGUID}");
		if (null != guid) {
			l.add("{$PrincipalUserGUID}" + ": " + guid);
			}
		
		String assocDnType = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_TYPE);
		if (null != assocDnType) {
			l.add(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_TYPE + ": " + assocDnType);
			}
		
		String assocDn = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN);
		if (null != assocDn) {
			l.add(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN + ": " + assocDn);
			}
		
		String assocDnAuthSourceId = map.get(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_AUTHSOURCEID);
		if (null != assocDnAuthSourceId) {
			l.add(LDAP_PRINCIPAL_ENCODED_USER_ASSOCIATED_DN_AUTHSOURCEID + ": " + assocDnAuthSourceId);
			}
		
		return l;
		}

	
	@Override
	public OSPHealthComponent healthCheckEx(Locale locale, boolean details, LogMessageBuilder messages, int indent)
		{
		// The data source result is attached as a child, and any non-PASSED status is copied to
		// this component. Contexts are checked only while the status is still PASSED and contexts
		// exist, and the success description is added only if every check passed.
		OSPHealthComponent component = HealthCheck.initHealthComponent(getService(), "AuthenticationSource", locale, this);

		//	Check data source.
		OSPHealthComponent dataSourceComponent = getDataSource().healthCheckEx(locale, details, messages, indent);
		if (dataSourceComponent != null) {
			component.addHealthComponent(dataSourceComponent);
			//	If non-passed, set data source status to user store.
			if (dataSourceComponent.getStatus() != OSPHealthComponent.Status.PASSED) component.setStatus(dataSourceComponent.getStatus());
			}

		//	If passed, validate configured contexts.
		if (component.getStatus() == OSPHealthComponent.Status.PASSED && !getSearchContexts().isEmpty()) getSearchContextHealthCheck().performCheck(component, locale, details, messages, indent);
		
		//	If still passed, message.
		if (component.getStatus() == OSPHealthComponent.Status.PASSED) component.addDescription(ResourceManager.getInstance().getString(getService(), OIDPEndUserResDesc.HEALTH_AUTHSOURCE_SUCCESS, locale, new String[] {getDisplayName()} ));
	
		return component;
		}

	
	/**
	 * Delegates to the static LDAPSource escaping, which searchUserByNameEx and provisionPrincipal
	 * both use through this method.
	 */
	@Override
	public String escapeValue(String value) { return LDAPSource.escapeValue(value); }

	
	@Override
	public StringBuilder buildString(StringBuilder result, int indentLevel) {
		// Appends this source's settings one indent deeper than the base output; the constructor
		// logs this text when trace logging is on.
		StringBuilder b = super.buildString(result, indentLevel);
		StringUtil.toString(b, "Restrict to contexts", Boolean.valueOf(isRestrictToContexts()), indentLevel + 1);
		StringUtil.toString(b, "Principal by name filter", getCompiledUserByNameFilter(), indentLevel + 1);
		StringUtil.toString(b, "Principal by guid filter", getCompiledUserByGuidFilter(), indentLevel + 1);
		StringUtil.toString(b, "Principal name attrs", StringUtil.toSingleString(getPrincipalDisplayNameAttrs()), indentLevel + 1);
		StringUtil.toString(b, getInstanceDataStore(), indentLevel + 1);
		
		StringUtil.toString(b, getSearchContexts(), indentLevel + 1);
		StringUtil.toString(b, getAttributeMap(), indentLevel + 1);
		
		return b;
		}
	
	
	/**
	 * SourceAttrValues impl for a single principal name value.
	 */
	private static class UserIdValue extends SourceAttrValuesSingle
		{
		/**
		 * Binds the value to the source name that the naming-attr terms of the by-name filter
		 * reference.
		 */
		UserIdValue(String value) {
			super("{$authsource.NamingAttr}", value);
			}
		};
	
	/**
	 * SourceAttrValues impl for a single principal GUID value.
	 */
	private static class GuidValue extends SourceAttrValuesSingle
		{
		/**
		 * Binds the value to NAME_USER_GUID, the name the GUID filter built in the constructor
		 * references.
		 */
		GuidValue(String value) {
			super(NAME_USER_GUID, value);
			}
		};
		
	
	/**
	 * LDAPPrincipal search attr data.
	 */
	protected static class ReadAttrs {
		/**
		 * Native names to request from the directory, paired with the local names the result is
		 * converted into.
		 */
		private final Collection<? extends String> m_nativeNames;
		private final Collection<? extends String> m_localNames;
		
		public ReadAttrs(Collection<? extends String> nativeNames, Collection<? extends String> localNames) {
			m_nativeNames	= nativeNames;
			m_localNames	= localNames;
			}
		public Collection<? extends String> getNativeNames() { return m_nativeNames; }
		public Collection<? extends String> getLocalNames() { return m_localNames; }
		}


	/**
	 * DSCW impl with search contexts cfg'ed in auth source wrapped around current DSC, typically the session context.
	 */
	protected class LdapContext extends DataSourceContextWrapper implements LdapDataSourceContext {
		/**
		 * Wraps the caller's context, usually the session, and answers getSearchContexts from the
		 * enclosing source, so each data source call receives this source's configured search
		 * contexts.
		 */
		public LdapContext(DataSourceContext wrapped) {
			super(wrapped);
			}
			
		@Override
		public Collection<? extends JNDIStoreSearchContext> getSearchContexts() {
			return LDAPAuthenticationSource.this.getSearchContexts();
			}
		}
	}
