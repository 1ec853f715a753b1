/*
 * Builds a data source that gets one user's attributes by sending HTTP GET requests to configured
 * OAuth 2.0 URLs and reading values out of the JSON responses. Construction first merges optional
 * extra URLs and schemas into a copy of the configuration. It then builds lookup maps from schema
 * entry to URLs and from native name to schema entries, adds composite GUID and user-name
 * pseudo-attributes, and derives an identity schema. At lookup time getAttributesImpl resolves the
 * access token, maps the requested names to schema entries, requests each distinct URL once and
 * merges the values by attribute name. Each request's outcome is counted in a counter map that
 * monitoring reads.
 */
package internal.osp.oidp.service.source.oauth2;

import internal.atlaslite.jcce.collections.CounterMap;
import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.tree.JSONNode;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.ResponseReader;
import internal.atlaslite.jcce.net.content.FormUrlEncodedContentWriter;
import internal.atlaslite.jcce.net.content.JsonNodeResponseReader;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPHeader;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.datasource.CFGOAuthAttrEntryBase;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2DataSourceBase;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchema;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeSchemaEntry;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.AttributesUtil;
import internal.osp.oidp.service.source.DataSourceImpl;
import internal.osp.oidp.service.source.IDataSourceAttributeSyntax;
import internal.osp.oidp.service.source.data.CompositeAttribute;
import internal.osp.oidp.service.source.data.CompositePseudoAttribute;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.oauth.JsonPathFactory;
import internal.osp.oidp.service.source.oauth2.exceptions.OSPOAuth2GetProfileException;
import internal.osp.oidp.service.source.oauth2.exceptions.OSPOAuth2MalformedJSONException;
import internal.osp.oidp.service.source.oauth2.monitoring.data.impl.DataSetOAuth2AccountRegistrationDataSourceImpl;
import internal.osp.oidp.service.source.oauth2.monitoring.data.impl.DataSetOAuth2ProfileRequestsDataSourceImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * This class is the base implementation for all OAuth 2.0 data stores.  
 * It operates assuming that the data for a single user can be retrieved
 * from the configured URLs.
 * 
 */

public abstract class OAuth2DataSourceBase<C extends CFGOAuth2DataSourceBase<C>> extends DataSourceImpl<C>
    implements IOAuth2DataSource, HasSecurityProperties
{
    /**
     * Delegates with no extra URLs or schemas, so addDefaultConfig leaves the configuration as
     * given.
     */
    protected OAuth2DataSourceBase(
        C dsConfig,
        NIDPAuthenticationService service,
        Properties resEnv)
        throws CoreException
    {
        this(dsConfig,service,resEnv,null,null);
    }
    
    /**
     * The order of steps matters here. m_config must be set before any getConfig call. The
     * pseudo-attributes must be added before getCompositePseudoAttributes is read.
     * m_nativeToSchema must be set before OAuth2IdentitySchema is built, because that class's
     * constructor reads it. A configuration with no GUID entry or no user-name entry fails with
     * CoreException.
     */
    protected OAuth2DataSourceBase(
        C dsConfig,
        NIDPAuthenticationService service,
        Properties resEnv,
        Collection<? extends CFGOUrl> extraUrls,
        Collection<? extends CFGOAuth2AttributeSchema> extraSchemas)
        throws CoreException
    {
        super(dsConfig,service,resEnv);
        // Until this assignment getConfig falls back to the superclass configuration, so every
        // getConfig call after this line sees the merged copy.
        m_config=addDefaultConfig(dsConfig,extraUrls,extraSchemas);
        // Groups the enabled entries by the URL their schema references. Two schemas that point at
        // the same URL share one list.
        Map<CFGOUrl,ArrayList<CFGOAuth2AttributeSchemaEntry>> tmpSchemaToUrl=
            new HashMap<CFGOUrl,ArrayList<CFGOAuth2AttributeSchemaEntry>>();
        for (CFGOAuth2AttributeSchema schema: getConfig().getAttributeSchemas())
        {
            final CFGOUrl url=getConfig().getUrl(schema.getUrlRefId());
            ArrayList<CFGOAuth2AttributeSchemaEntry> list=tmpSchemaToUrl.get(url);
            if (list==null)
            {
                list=new ArrayList<CFGOAuth2AttributeSchemaEntry>();
                tmpSchemaToUrl.put(url,list);
            }
            for (CFGOAuth2AttributeSchemaEntry entry: schema.getSchemaEntries())
            {
                // only load enabled attributes
                if (!entry.isEnabled()) continue;
                // an entry without its own scope inherits the scope of its schema
                if (StringUtil.isDefined(entry.getScope())==false && StringUtil.isDefined(schema.getScope()))
                {
                    // The copy is what gets stored, so the configured entry keeps its own empty
                    // scope.
                    entry=new CFGOAuth2AttributeSchemaEntry(entry).setScope(schema.getScope());
                }
                list.add(entry);
            }
        }
        
        // Inverts the grouping into entry to URLs. An entry that several URLs supply collects all
        // of them, and getAttributeUrls later takes their union.
        Map<CFGOAuth2AttributeSchemaEntry,ArrayList<CFGOUrl>> mapByAttr=
            new HashMap<CFGOAuth2AttributeSchemaEntry,ArrayList<CFGOUrl>>();
        for (Map.Entry<CFGOUrl,ArrayList<CFGOAuth2AttributeSchemaEntry>> entry: tmpSchemaToUrl.entrySet())
        {
            for (CFGOAuth2AttributeSchemaEntry e: entry.getValue())
            {
                ArrayList<CFGOUrl> list=mapByAttr.get(e);
                if (list==null)
                {
                    list=new ArrayList<CFGOUrl>();
                    mapByAttr.put(e,list);
                }
                list.add(entry.getKey());
            }
        }
    
        // Every entry that toSchemaEntries can return is a key of this map, because
        // m_nativeToSchema below is filled only from these keys. getAttributeUrls relies on that
        // when it calls get without a null check.
        m_schemaToUrl=CollectionUtil.finalize(mapByAttr);
        m_pathFactory=new JsonPathFactory();
        
        // Create the Guid attribute
        List<CFGOAuth2AttributeSchemaEntry> attrs=new ArrayList<CFGOAuth2AttributeSchemaEntry>();
        // GUID entries are collected from every schema. After sorting with GUID_COMPARATOR, their
        // names become the ordered components of the {$guid} composite.
        for(CFGOAuth2AttributeSchema s: getConfig().getAttributeSchemas())
        {
            attrs.addAll(s.getOrderedGuidEntries());  
        }
        if (attrs.isEmpty())
        {
            LoggableMessage msg=new LoggableMessage(
                "An OAuth2DataSource (id: "+getId()+") must identify at least one attribute schema"+
                " entry for Guid.",
                Level.SEVERE);
            throw new CoreException(msg);
        }
        // This sort sets the component order of the composite attribute.
        Collections.sort(attrs,CFGOAuth2AttributeSchemaEntry.GUID_COMPARATOR);
        Collection<String> attrNames=new ArrayList<String>();
        for (CFGOAuth2AttributeSchemaEntry e: attrs) attrNames.add(e.getName());
        final CompositeAttribute guidAttr=new CompositeAttribute(
            WELL_KNOWN_ATTRIBUTE_GUID,attrNames,new IdentityDataClassifier(IdentityDataType.SYSTEM,IdentityDataSubtype.GUID));
        addPseudoAttribute(guidAttr);
        
        // Create the UserName attribute
        attrs.clear();
        // The same lists are cleared and refilled for the user-name composite, which is checked
        // and built the same way but sorted with NAME_COMPARATOR.
        attrNames.clear();
        for(CFGOAuth2AttributeSchema s: getConfig().getAttributeSchemas())
        {
            attrs.addAll(s.getOrderedUserNameEntries());  
        }
        if (attrs.isEmpty())
        {
            LoggableMessage msg=new LoggableMessage(
                "An OAuth2DataSource (id: "+getId()+") must identify at least one attribute schema"+
                " entry for User Name.",
                Level.SEVERE);
            throw new CoreException(msg);
        }
        Collections.sort(attrs,CFGOAuth2AttributeSchemaEntry.NAME_COMPARATOR);
        for (CFGOAuth2AttributeSchemaEntry e: attrs) attrNames.add(e.getName());
        final CompositeAttribute unameAttr=new CompositeAttribute(
            WELL_KNOWN_ATTRIBUTE_USERNAME,attrNames,new IdentityDataClassifier(IdentityDataType.SYSTEM,IdentityDataSubtype.USERNAME));
        addPseudoAttribute(unameAttr);

        final Map<String,Collection<CFGOAuth2AttributeSchemaEntry>> mapNameToSchema;
        // In the case-insensitive form, the TreeMap's comparator makes names such as "Email" and
        // "email" share one key and one entry collection.
        if (areAttributeNamesCaseSensitive())
        {
            mapNameToSchema=new HashMap<String,Collection<CFGOAuth2AttributeSchemaEntry>>();
        }
        else
        {
            mapNameToSchema=new TreeMap<String,Collection<CFGOAuth2AttributeSchemaEntry>>(
                StringUtil.CASE_IGNORE_COMPARATOR);
        }
        // Entries with the same name from different schemas or URLs end up in one collection. A
        // request for that name therefore fetches all of them.
        for(CFGOAuth2AttributeSchemaEntry e: m_schemaToUrl.keySet())
        {
            Collection<CFGOAuth2AttributeSchemaEntry> col=mapNameToSchema.get(e.getName());
            if (col==null)
            {
                col=new ArrayList<CFGOAuth2AttributeSchemaEntry>();
                mapNameToSchema.put(e.getName(),col);
            }
            col.add(e);
        }
        // Each composite name maps to the union of the entries of its component names. Requesting
        // {$guid}, for example, expands to every entry that makes up the GUID. The assert expects
        // each component name to be a key already added by the loop above.
        for(CompositePseudoAttribute composite: getCompositePseudoAttributes())
        {
            Collection<CFGOAuth2AttributeSchemaEntry> col=mapNameToSchema.get(composite.getName());
            if (col==null)
            {
                col=new ArrayList<CFGOAuth2AttributeSchemaEntry>();
                mapNameToSchema.put(composite.getName(),col);
            }
            for(String compName: composite.getComponentNames())
            {
                Collection<CFGOAuth2AttributeSchemaEntry> set=mapNameToSchema.get(compName);
                assert (set!=null);
                if (CollectionUtil.isEmpty(set)==false)
                {
                    col.addAll(set);
                }
            }
        }
        // Compacts each value: one entry becomes a singleton, two become a DeuceSet, and larger or
        // empty lists are trimmed. The ArrayList cast holds because every value was created as an
        // ArrayList above.
        for(Map.Entry<String,Collection<CFGOAuth2AttributeSchemaEntry>> entry: mapNameToSchema.entrySet())
        {
            if (entry.getValue().size()==1)
            {
                entry.setValue(Collections.singleton(CollectionUtil.getFirst(entry.getValue())));
            }
            else if (entry.getValue().size()==2)
            {
                final Iterator<CFGOAuth2AttributeSchemaEntry> iter=entry.getValue().iterator();
                CFGOAuth2AttributeSchemaEntry first=iter.next(); 
                CFGOAuth2AttributeSchemaEntry second=iter.next(); 
                entry.setValue(new DeuceSet<CFGOAuth2AttributeSchemaEntry>(first,second));
            }
            else
            {
                ((ArrayList<?>)entry.getValue()).trimToSize();
            }
        }

        // Must be assigned before the next line, whose constructor iterates this map.
        m_nativeToSchema=Collections.unmodifiableMap(mapNameToSchema);
        m_identitySchema=new OAuth2IdentitySchema();
        
        // Find the config item that stores the Profile URL and use it as the
        // store identifier
        String storeIdentifier=getId();
        for(CFGOUrl oUrl: getConfig().getURLs())
        {
            if ("ProfileUrl".equals(oUrl.getType()))
            {
                storeIdentifier=oUrl.getUrl();
            }   
        }
        m_storeIdentifier=storeIdentifier;
    }
    
    /**
     * Returns the given configuration when both extras are empty. Otherwise it makes a copy
     * through reflection and adds to the copy. A configuration class without a public copy
     * constructor that takes its own runtime class fails with CoreInitializationException.
     */
    @SuppressWarnings("unchecked")
    protected C addDefaultConfig(
        C dsConfig,
        Collection<? extends CFGOUrl> extraUrls,
        Collection<? extends CFGOAuth2AttributeSchema> extraSchemas)
        throws CoreInitializationException
    {
        if (CollectionUtil.isEmpty(extraUrls) && CollectionUtil.isEmpty(extraSchemas)) return dsConfig;
        
        try
        {
            // getConstructor needs the parameter type to be exactly the runtime class, not a
            // superclass of it.
            final Constructor<?> constructor=
                dsConfig.getClass().getConstructor(dsConfig.getClass());
            dsConfig=(C)constructor.newInstance(dsConfig);
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
            IllegalArgumentException | InvocationTargetException ex)
        {
            StackUtil.logThrowable("Error making copy of "+dsConfig.getClass().getSimpleName(),ex,getService().getLogging());
            throw new CoreInitializationException("Unable to construct copy of OAuth2 data source configuration.",ex);
        }

        // If no profile URL, then let's use the default
        String profileUrlId=null;
        // Unlike the constructor's store-identifier loop, this takes the first ProfileUrl and
        // stops.
        for(CFGOUrl url: dsConfig.getURLs()) 
        {
            if ("ProfileUrl".equals(url.getType()))
            {
                profileUrlId=url.getId();
                break;
            }
        }
        // Only when the configuration has no ProfileUrl is the first ProfileUrl among the extras
        // added. Extra URLs of any other type are never added.
        if (!StringUtil.isDefined(profileUrlId) && !CollectionUtil.isEmpty(extraUrls))
        {
            // Only a profile URL is taken from the extra URLs
            for(CFGOUrl url: extraUrls)
            {
                if ("ProfileUrl".equals(url.getType()))
                {
                    dsConfig.addURL(url);
                    profileUrlId=url.getId();
                    break;
                }
            }
        }
        // Extra schemas are merged only when a profile URL id exists; without one they are
        // dropped.
        if (StringUtil.isDefined(profileUrlId) && !CollectionUtil.isEmpty(extraSchemas))
        {
            Collection<CFGOAuth2AttributeSchema> existingSchemas=
                new ArrayList<CFGOAuth2AttributeSchema>(extraSchemas.size());
            // A schema counts as a profile schema when it references the profile URL id or carries
            // the "Profile" decorator.
            for(CFGOAuth2AttributeSchema schema: dsConfig.getAttributeSchemas())
            {
                if (profileUrlId.equals(schema.getUrlRefId()) || "Profile".equals(schema.getDecorator()))
                {
                    existingSchemas.add(schema);
                }
            }
    
            // With no profile schema configured, every extra schema is copied and bound to the
            // profile URL.
            if (CollectionUtil.isEmpty(existingSchemas))
            {
                for(CFGOAuth2AttributeSchema schema: extraSchemas)
                {
                    dsConfig.addAttributeSchema(new CFGOAuth2AttributeSchema(schema).setUrlRefId(profileUrlId));
                }
            }
            else
            {
                // Extra schemas whose scope matches no existing profile schema are added whole.
                // For example, existing scopes {"email"} and extra scopes {"email","openid"} add
                // only the "openid" schema.
                Collection<CFGOAuth2AttributeSchema> missingScope=
                    new ArrayList<CFGOAuth2AttributeSchema>(extraSchemas.size());
                for(CFGOAuth2AttributeSchema newSchema: extraSchemas)
                {
                    boolean foundIt=false;
                    for(CFGOAuth2AttributeSchema existingSchema: existingSchemas)
                    {
                        if (StringUtil.areReferencesEqual(newSchema.getScope(),existingSchema.getScope()))
                        {
                            foundIt=true;
                            break;
                        }
                    }
                    if (!foundIt)
                    {
                        missingScope.add(newSchema);
                    }
                }
                for(CFGOAuth2AttributeSchema schema: missingScope)
                {
                    dsConfig.addAttributeSchema(new CFGOAuth2AttributeSchema(schema).setUrlRefId(profileUrlId));
                }
                // The loop runs over this snapshot, because copyAttributeSchema removes and adds
                // schemas in dsConfig while the loop is running.
                final Collection<CFGOAuth2AttributeSchema> addedSchemas=new ArrayList<CFGOAuth2AttributeSchema>(dsConfig.getAttributeSchemas());
                // Add entries of the new schemas that are missing from the existing schemas
                for(CFGOAuth2AttributeSchema newSchema: extraSchemas)
                {
                    // A schema just added from missingScope also matches its own extra schema
                    // here. Its entries are all found to be present, so it is left as is.
                    for(CFGOAuth2AttributeSchema existingSchema: addedSchemas)
                    {
                        // The schema applies only if the scope matches
                        if (!StringUtil.areReferencesEqual(newSchema.getScope(),existingSchema.getScope())) 
                        {
                            continue;
                        }
                        // Make sure the existing item is still a profile item
                        if (!profileUrlId.equals(existingSchema.getUrlRefId()))
                        {
                            continue;
                        }
                        
                        boolean cloned=false;
                        for(CFGOAuth2AttributeSchemaEntry newEntry: newSchema.getSchemaEntries())
                        {
                            // No need to re-add an attribute schema entry that already exists
                            if (!newEntry.isEnabled()) continue;
                            // Disabled extra entries, and names the existing schema already has,
                            // are skipped, so configured entries win over the defaults.
                            if (existingSchema.getEnabled(newEntry.getName())!=null) continue;
                            
                            // The schema is copied once, before its first new entry, and every
                            // later entry goes to that same copy. Schemas that need no new entries
                            // are never copied.
                            if (!cloned)
                            {
                                // Take a copy of the existing schema before adding the first new entry
                                existingSchema=copyAttributeSchema(dsConfig,existingSchema);
                                cloned=true;
                            }
                            final CFGOAuth2AttributeSchemaEntry cloneEntry=new CFGOAuth2AttributeSchemaEntry(newEntry);
                            existingSchema.addSchemaEntry(cloneEntry);
                        }
                    }
                }
            }
        }
        return dsConfig;
    }
    
    /**
     * Copy the specified attribute schema entry in order to facilitate
     * adding more items to the set of schema that matches the scope
     * and URL
     * @param dsConfig The data source that holds the attribute schema to be copied
     * @param existingSchema The existing schema instance to be copied
     * @return A copy of the provided attribute schema
     */
    protected CFGOAuth2AttributeSchema copyAttributeSchema(
        C dsConfig,
        CFGOAuth2AttributeSchema existingSchema)
    {
        // Removes the original by URL and scope, or by decorator and scope when it has no URL,
        // then adds a copy. Callers must keep adding to the returned copy, since the original is
        // no longer in dsConfig.
        if (StringUtil.isDefined(existingSchema.getUrlRefId()))
        {
            dsConfig.removeAttributeSchemaByUrl(existingSchema.getUrlRefId(),existingSchema.getScope());
        }
        else
        {
            dsConfig.removeAttributeSchemaByDecorator(existingSchema.getDecorator(),existingSchema.getScope());
        }
        final CFGOAuth2AttributeSchema cloneSchema=new CFGOAuth2AttributeSchema(existingSchema);
        dsConfig.addAttributeSchema(cloneSchema);
        return cloneSchema;
    }
    
    /**
     * Returns the schema entries for the native name, or an empty collection if there are none
     */
    protected Collection<? extends CFGOAuth2AttributeSchemaEntry> getAttrSchema(String attrNativeName)
    {
        // The lookup follows the case rule of m_nativeToSchema. Composite names such as {$guid}
        // return their expanded component entries.
        return (CollectionUtil.emptyIfNull(m_nativeToSchema.get(attrNativeName)));
    }

    /**
     * Returns all map of config attribute schema entries from native name
     * @param nativeName The native name in the profile URL for which we are getting an attribute schema
     * @return The collection of schema entries that are interpretations of the provided native name
     */
    protected Collection<? extends CFGOAuth2AttributeSchemaEntry> getSchemaFromNativeName(String nativeName)
    {
        Collection<? extends CFGOAuth2AttributeSchemaEntry> schema=m_nativeToSchema.get(nativeName);
        return schema!=null?(schema):(Collections.<CFGOAuth2AttributeSchemaEntry>emptyList());
    }
    
    @Override
	@SuppressWarnings("unchecked")
    public C getConfig()
    {
        // While the superclass constructor runs, m_config is still null, so the superclass
        // configuration is returned.
        return m_config!=null?(m_config):super.getConfig();
    }

	@Override
    public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema(Map<String, Object> props)
	{		
		// Builds two fresh data sets on each call, from the account-registration helper and the
		// profile-request helper.
		List<MonitoringSchemaDataSet> schemaDataList = new ArrayList<>();
		
		DataSetOAuth2AccountRegistrationDataSourceImpl dsAcctReg = new DataSetOAuth2AccountRegistrationDataSourceImpl(this);
		schemaDataList.add(dsAcctReg.getDataSet(props));
		DataSetOAuth2ProfileRequestsDataSourceImpl dsProfileReq = new DataSetOAuth2ProfileRequestsDataSourceImpl(this);
		schemaDataList.add(dsProfileReq.getDataSet(props));
		
		return schemaDataList;
	}
	
    public CounterMap getMonitoring()
    {
        // Returns the live counter map that makeAttributeRequest increments, not a snapshot.
        return(m_profileUrlRequests);
    }
    
    @Override
    public String getClientId()
    {
        // Null when no configuration is available.
        String clientId=null;
        if (null!=getConfig())
        {
            clientId=getConfig().getClientId();
        }
        return(clientId);
    }

    protected PasswordHolder getClientSecret()
    {
        PasswordHolder clientSecret=null;
        if (null!=getConfig())
        {
            // The configured secret is resolved through the tenant's password loader. Without a
            // configuration the holder wraps null.
            clientSecret=OSPTrustUtil.getPassword(getConfig().getClientSecret(),getService().getTenant().getPasswordLoader());
        }
        else
        {
            clientSecret=new PasswordHolder(null);
        }
        return(clientSecret);
    }

    @Override
    public void addClientCredentials(FormUrlEncodedContentWriter writer)
    {
        writer.addValue("client_id",getClientId());
        // Try-with-resources closes the holder as soon as its password has been written to the
        // form.
        try (final PasswordHolder clientSecret=getClientSecret())
        {
            writer.addValue("client_secret",clientSecret.getPassword());
        }
    }

    /**
     * Returns the JSON Path factory that will be used to extract all values from the HTTP responses
     * @return The factory that can convert a path into an array of path parts
     */
    protected JsonPathFactory getPathFactory()
    {
        return(m_pathFactory);
    }
    
	/**
	 * @param attrs Collection of attribute NAMES. see CFGOAuth2AttributeSchemaEntry 
	 */
	@Override
    public Collection<? extends String> getScopeValues(Collection<? extends String> attrs)
	{
	    // Null or empty input gives an empty set. Otherwise the result holds the scopes of every
	    // entry behind each name. For example, "email" with scope "email" and "name" with scope
	    // "profile" give {"email","profile"}. Unknown names and entries without a scope add
	    // nothing.
	    if (CollectionUtil.isEmpty(attrs)) return(Collections.<String>emptySet());
		// A set, because several attributes can share the same scope
		Collection<String> scopes=new HashSet<String>(CollectionUtil.getHashInitialCapacity(20));
		for (String entryName: attrs)
		{
		    // Let's get a collection of attributes based upon the name. 
			for (CFGOAuth2AttributeSchemaEntry attrSchema: getAttrSchema(entryName))
			{
				if(StringUtil.isDefined(attrSchema.getScope()))
				{
					scopes.add(attrSchema.getScope());
				}
			}
		}
		return(scopes);
	}
	
    @Override
    public String getStoreIdentifier()
        throws CoreExceptionWithOutcome
    {
        return(m_storeIdentifier);
    }
    
    @Override
    protected IdentitySchema getNativeIdentitySchema()
        throws CoreExceptionWithOutcome
    {
        return(m_identitySchema);
    }

    @Override
    public Collection<String> getPrincipalNamingAttrNames()
    {
        return(Collections.singleton(WELL_KNOWN_ATTRIBUTE_USERNAME));
    }
    
    @Override
    public String getPrincipalGuidAttrName()
    {
        return(WELL_KNOWN_ATTRIBUTE_GUID);
    }
    
	/**
     * @see internal.osp.oidp.service.source.DataSourceImpl#getAttributesImpl(internal.osp.oidp.service.source.data.DataSourceContext,
     *      internal.osp.oidp.service.source.data.ObjectIdentifier,
     *      java.util.Collection)
	 */
	@Override
    protected DataObject getAttributesImpl(
    	DataSourceContext context,
    	ObjectIdentifier oid,
        Collection<? extends String> attrsReq)
        throws CoreException
    {
   		// Only identifiers with a string form are accepted; anything else fails with
   		// CoreException.
   		if (oid==null)
		{
   		    throw new CoreException(new LoggableMessage("No object identifier",Level.SEVERE));
		}
   		if (oid.hasStringIdentifier()==false)
   		{
   		    throw new CoreException(new LoggableMessage(
   		        "Unsupported object identifier: "+oid.getClass().getName(),Level.SEVERE));
   		}
		
        String accessToken=null;
        Map<? extends String,? extends String> replacementTags=null;
        // Three forms are accepted. An OAuth2ObjectIdentifier supplies its token and replacement
        // tags. A composite-form string is parsed into one, which supplies only its token, so no
        // extra tags apply. Any other string is used directly as the access token.
        if (oid instanceof OAuth2ObjectIdentifier)
        {
    		final OAuth2ObjectIdentifier inOid=(OAuth2ObjectIdentifier)oid;
    		accessToken=inOid.getAccessToken();
    		replacementTags=inOid.getReplacementTags();
        }
        else if (OAuth2ObjectIdentifier.isCompositeForm(oid.getStringIdentifier()))
        {
            // Here, we have a composite identifer, but assume it is formatted how we expect
            oid=new OAuth2ObjectIdentifier(oid.getStringIdentifier(),true);
            accessToken=((OAuth2ObjectIdentifier)oid).getAccessToken();
        }
        else
        {
            // Otherwise the identifier itself is the access token
            accessToken=oid.getStringIdentifier();
        }
        
        // Unknown names drop out here, and composite names expand into their component entries.
        Collection<? extends CFGOAuth2AttributeSchemaEntry> attrs=toSchemaEntries(attrsReq);
	   	Map<? extends String,? extends Collection<? extends String>> attrValues;
        try (final LogMessageBuilder message=
                new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging()))
	   	{
	   	    try
	   	    {
	            // Adds the token under "{$accessToken}", so URL and header templates that contain
	            // that tag receive it.
	            replacementTags=addReplacementTag(replacementTags,WELL_KNOWN_ATTRIBUTE_ACCESSTOKEN,accessToken);
	     	    attrValues=getAttributesFromSchema(attrs,replacementTags,accessToken,message,0);
	        }
	        catch (CoreException ce)
	        {
	            // A CoreException while fetching is logged, and the result becomes an empty map.
	            // The caller gets a DataObject with no values instead of an exception.
	            StackUtil.logThrowable(message,"Error obtaining OAuth2 attribute values",ce,1);  
	            attrValues=Collections.emptyMap();
	        }
        }
        // The result uses the same case rule as the name maps.
        return(new DataObjectImpl(oid,attrValues,areAttributeNamesCaseSensitive()));
    }

    /**
     * Used as a utility to add the access token and the access token replacement tags into a single
     * map for use in generating the properly formatted OAuth 2.0 API request.
     * @param tags The map of existing tag values. 
     * @param newTagName The name of the new tag
     * @param newTagValue The value of the new tag
     * @return The tag map including the new tag
     */
    protected Map<? extends String,? extends String> addReplacementTag(
        Map<? extends String,? extends String> tags,
        String newTagName,
        String newTagValue)
    {
        // A null or empty map gives an immutable single-entry map. Otherwise the tags are copied
        // into a new map, so the caller's map is not changed, and an existing tag of the same name
        // is overwritten.
        if (CollectionUtil.isEmpty(tags))
        {
            return(Collections.singletonMap(newTagName,newTagValue));
        }
        final Map<String,String> updatedTags=new HashMap<String,String>(CollectionUtil.getHashInitialCapacity(tags.size()+1));
        updatedTags.putAll(tags);
        updatedTags.put(newTagName,newTagValue);
        return(updatedTags);
        
    }
    
    private Map<? extends String,? extends Collection<? extends String>> getAttributesFromSchema(
        Collection<? extends CFGOAuth2AttributeSchemaEntry> attrs,
        Map<? extends String,? extends String> replacementTagsForMain,
        String accessToken,
        LogMessageBuilder logBufBuilder,
        int nLevel)
        throws CoreException
    {
        // nLevel sets the indentation of the trace lines written to the log builder.
        logBufBuilder.append(StringUtil.getSpaces(nLevel)).append("Get attributes from schema:\n");
        
        final Map<String,Collection<? extends String>> rawAttrValues=newAttrValueMap(-1);
        // Each distinct URL is requested once, and each response is searched for every requested
        // entry, not just the entries mapped to that URL.
        for (CFGOUrl url: getAttributeUrls(attrs))
        {
            // Only the enabled headers that apply to this URL are sent.
            Collection<? extends CFGOHTTPHeader> headers=
                CFGOAuth2DataSourceBase.getHTTPHeadersFor(url,getConfig().getEnabledHTTPHeaders());
            final JSONNode jsonRoot=makeAttributeRequest(
                url,headers,replacementTagsForMain,attrs,accessToken,logBufBuilder);
            // A null response, from a missing URL or token, adds nothing for that URL.
            if (null!=jsonRoot)
            {
                JsonPathFactory pathFactory=getPathFactory();
                for (CFGOAuth2AttributeSchemaEntry attr: attrs)
                {
                    Collection<? extends String> values=
                        getJSonValue(jsonRoot,attr,pathFactory,logBufBuilder,nLevel+1);
                    if (CollectionUtil.isEmpty(values)==false)
                    {
                        // Values are keyed by entry name, so entries and URLs that share a name
                        // are merged. For example, "a@x" from URL A plus "a@x","b@x" from URL B
                        // give "a@x","b@x", in first-seen order and without duplicates.
                        Collection<? extends String> existing=rawAttrValues.get(attr.getName());
                        if (existing!=null)
                        {
                            Collection<String> merge=new LinkedHashSet<String>(
                                CollectionUtil.getHashInitialCapacity(existing.size()+values.size()));
                            merge.addAll(existing);
                            merge.addAll(values);
                            values=merge;
                        }
                        rawAttrValues.put(attr.getName(),(Collection<String>)values);
                    }
                }
            }
        }    
        return(rawAttrValues);
    }
    
    /**
     * This method provide the data source subclass an opportunity to make some dynamic updates to the given attributes
     * URL before the data source implementation gets the attribute values. If the subclass does not override this
     * method then the default implementation will simply return the unchanged <code>url</code>.
     */
    protected UriConstructor adjustAttributesUrl(
        UriConstructor url,
        Collection<? extends CFGOAuth2AttributeSchemaEntry> attribute)
    {
        return(url);
    }
    
    private JSONNode makeAttributeRequest(
    	CFGOUrl cfgUrl,
        Collection<? extends CFGOHTTPHeader> cfgHeaders,
        Map<? extends String,? extends String> replacementTags,
        Collection<? extends CFGOAuth2AttributeSchemaEntry> attrs,
        String accessToken,
        LogMessageBuilder logBufBuilder)
        throws CoreException
    {
        // Without a URL or an access token, no request is made and nothing is counted. The severe
        // message is logged only when the builder allows SEVERE.
        final String strUrl=cfgUrl.getUrl();
        if (StringUtil.isDefined(strUrl)==false || StringUtil.isDefined(accessToken)==false)
        {
            if (logBufBuilder.isLoggable(Level.SEVERE))
            {
                getService().getLogging().logSevere("No OAuth2 Get Public Profile url was registered. User attributes are unavailable and the principal will probably be unknown.");
            }
            return(null);
        }
        // Tags are replaced first, then the subclass hook may rewrite the parsed URI.
        String fullUrl=applyReplacementTags(strUrl,replacementTags);
        fullUrl=adjustAttributesUrl(new GenericURI(fullUrl),attrs).toString();
        if (logBufBuilder.isLoggableTerse())
        {
            logBufBuilder.append("Initiating request to OAuth 2.0 User API:\n");
        }
        try 
        {
            // The total is counted before the request is sent. The attempt then normally adds to
            // one of successful, JSON parse error or failed.
            m_profileUrlRequests.inc(PROFILE_URL_MONTORING_TOTAL_REQUESTS);
            final ResponseReader reqReader=new JsonNodeResponseReader();
            // A GET whose response is read as a JSON tree, using the OSP SSL socket factory.
            final HttpRequest httpReq=new HttpRequest(
                    HttpUtil.HttpMethod.GET,fullUrl,reqReader,null,null,null,OSP_SSLSocketFactory.getInstance(),null);
            httpReq.setLogMessageBuilder(logBufBuilder);
            httpReq.setLogIndentLevel(1);         
            // Header values get the same tag replacement. For example, a value of "Bearer
            // {$accessToken}" becomes "Bearer " followed by the token.
            for(CFGOHTTPHeader header: cfgHeaders)
            {
                final String value=applyReplacementTags(header.getHeaderValue(),replacementTags);
                httpReq.addRequestHeader(header.getHeaderName(),value);
            }
            // this call issues the request and reads the JSON response
            final JSONNode jNode=(JSONNode)httpReq.issue();
            m_profileUrlRequests.inc(PROFILE_URL_MONTORING_SUCCESSFUL_REQUESTS);
            return(jNode);
        }
        catch(Exception ex)
        {
            // The JSON parse error may be wrapped several levels deep, so look at the innermost cause
            Throwable rootCause=ex;
            // Follows the cause chain to its deepest cause.
            while (rootCause.getCause()!=null)
            {
                rootCause=rootCause.getCause();
            }
            if (rootCause instanceof JSONParseException)
            {
                m_profileUrlRequests.inc(PROFILE_URL_MONTORING_JSON_PARSE_ERRORS);
                // A parse error becomes OSPOAuth2MalformedJSONException. Any other failure becomes
                // OSPOAuth2GetProfileException wrapping the original exception.
                throw new OSPOAuth2MalformedJSONException(getService(),(JSONParseException)rootCause);
            }
            m_profileUrlRequests.inc(PROFILE_URL_MONTORING_FAILED_REQUESTS);
            throw new OSPOAuth2GetProfileException(getService(),ex);
        }
    }

    private Collection<? extends CFGOUrl> getAttributeUrls(
        Collection<? extends CFGOAuth2AttributeSchemaEntry> attrs)
    {
        // Returns the union of the URLs for all entries, with no defined order because it is a
        // HashSet.
        if (CollectionUtil.isEmpty(attrs)) return(Collections.<CFGOUrl>emptyList());
        Collection<CFGOUrl> urls=new HashSet<CFGOUrl>(CollectionUtil.getHashInitialCapacity(10));
        for (CFGOAuth2AttributeSchemaEntry e: attrs)
        {
            urls.addAll(m_schemaToUrl.get(e));
        }
        return(urls);
    }
    
    private Collection<? extends CFGOAuth2AttributeSchemaEntry> toSchemaEntries(Collection<? extends String> names)
    {
        Collection<CFGOAuth2AttributeSchemaEntry> entries=new ArrayList<CFGOAuth2AttributeSchemaEntry>();
        // The result can hold the same entry twice, for example when a composite and one of its
        // components are both requested. Values still merge by name later.
        for(String nativeName: names)
        {
            entries.addAll(getSchemaFromNativeName(nativeName));
        }
        return(entries);
    }

    /**
     * Replaces each replacement tag found in the given string with its value.
     * @param strUrl
     *  The String which has the REST API endpoint.
     * @param replacementTags
     *  The map which stores the replacement map. 
     */
    private static String applyReplacementTags(
        String strUrl,
        Map<? extends String,? extends String> replacementTags)
    {
        // Each tag key is replaced as literal text. For example, "…/me?t={$accessToken}" with
        // {$accessToken}→"abc" becomes "…/me?t=abc". Keys are applied in the map's iteration
        // order.
        if (CollectionUtil.isEmpty(replacementTags)==false)
        {
        	for (Map.Entry<? extends String,? extends String> entry: replacementTags.entrySet())
        	{
        		strUrl=StringUtil.replaceSubString(strUrl,entry.getKey(),entry.getValue());
        	}
        }
        return(strUrl);
    }

    /**
     * Get the values of the specified data item from an JSONNode
     * NOTE: JSONObject processing errors are <i>silently swallowed</i>.
     * @param jsonRoot
     * @param attrEntry The entity entry in an attribute.
     * @param pathFactory
     * @param logBufBuilder
     * @param nLevel
     * @return
     *  All values (which could be multiple JSON nodes) of this attribute. If JSON parsing 
     *  failed, or no nodes were found, an empty collection is returned. 
     */
    protected static Collection<? extends String> getJSonValue(
        JSONNode jsonRoot,
        CFGOAuth2AttributeSchemaEntry attrEntry,
        JsonPathFactory pathFactory,
        LogMessageBuilder logBufBuilder,
        int nLevel)
    {
        // The lookup path is the entry's data path when one is defined, otherwise its name.
        final String dataName=attrEntry.getName();
        try
        {
        	String nodeName=dataName;
        	if(StringUtil.isDefined(attrEntry.getDataPath()))
        	{
        	    nodeName=attrEntry.getDataPath();
        	}
            // A ParseException raised while resolving the path is caught below and gives an empty
            // result.
            JSONNode node=jsonRoot.getNode(pathFactory.getPath(nodeName));
            // The node value itself is not logged
            StringUtil.toStringTerse(logBufBuilder,"Native name",dataName,nLevel);
        	StringUtil.toStringVerbose(logBufBuilder,"Data path",attrEntry.getDataPath(),nLevel+1);
            StringUtil.toStringTerse(logBufBuilder,"JSON node exists",(null!=node),nLevel+1);
            if(null != node)
            {
                // A JSON null yields a single empty string, which is a value, not an absent
                // attribute.
                if (node.isNull())
                {
                    return(Collections.singleton(""));
                }
                if (node.isString())
                {
                    return(Collections.singleton(node.getString()));
                }
                else if (node.isNumber())
                {
                    return(Collections.singleton(node.getNumber()));
                }
                else if (node.isBoolean())
                {
                    // Booleans become "true" or "false".
                    return(Collections.singleton(Boolean.toString(node.getBoolean())));
                }
                else if(node.isObject() || node.isArray())
                {
                    // Objects and arrays need a configured Java class to parse them
                    final String javaClassName=attrEntry.getJavaClass();
                    // Objects and arrays without a configured Java class are only logged, and the
                    // method falls through to the empty result.
                    if(null == javaClassName)
                    {
                        logBufBuilder.append(StringUtil.getSpaces(nLevel)).append("Error mapping JSON node to attribute:\n");
                        StringUtil.toStringTerse(logBufBuilder,"Value is JSON array or object",true,nLevel+1);
                    }
                    else
                    {
                        try
                        {
                            // A new syntax instance is created from the class name on every call.
                            // A null parse result yields a single empty string.
                            final IDataSourceAttributeSyntax attrSyntax=ClassUtil.getInstanceFromClass(
                                    ClassUtil.getClassFromName(javaClassName,IDataSourceAttributeSyntax.class));
                            final AttributeSourceValue attrValue=attrSyntax.parse(node,dataName);
                            if(null != attrValue)
                            {
                                return(attrValue.getDataItemValues());
                            }
                            return(Collections.singleton(""));
                        }
                        catch(CoreException ex)
                        {
                            if(logBufBuilder.isLoggableTerse())
                            {
                                logBufBuilder.append(StringUtil.getSpaces(nLevel)).append("Error mapping JSON node to attribute:\n");
                                StringUtil.toStringTerse(logBufBuilder,"Java class",javaClassName,nLevel+1);
                                StackUtil.logThrowable(logBufBuilder,"Exception",ex,nLevel+1);
                            }
                        }
                    }
                 }
            }
        } 
        catch(ParseException ex)
        {
            StackUtil.logThrowable(logBufBuilder,"Error obtaining attribute",ex,nLevel+1);            
        }
    
        return(Collections.<String>emptyList());
        
    }
    
    /**
     * Built once during construction, from m_nativeToSchema. It gives each native name a
     * classifier only when its entries agree on one, and derives value types from the configured
     * entry types.
     */
    private class OAuth2IdentitySchema implements IdentitySchema
    {
        private final Map<? extends String,? extends IdentityDataClassifier> m_byName;
        private final Map<? extends IdentityDataClassifier,? extends Collection<? extends String>> m_byClassifier;
        
        OAuth2IdentitySchema()
        {
            final Map<String,IdentityDataClassifier> byName;
            if (areAttributeNamesCaseSensitive())
            {
                byName=new HashMap<String,IdentityDataClassifier>();
            }
            else
            {
                byName=new TreeMap<String,IdentityDataClassifier>(StringUtil.CASE_IGNORE_COMPARATOR);
            }
            // A single entry gives its own classifier, if it has one. With several entries,
            // entries without a classifier are ignored. If the first entry has none but a later
            // one has, or a later classifier's type differs from the first, the name gets no
            // classifier. Otherwise the first classifier is used.
            for (String nativeName: m_nativeToSchema.keySet())
            {
                final Collection<? extends CFGOAuth2AttributeSchemaEntry> entries=getAttrSchema(nativeName);
                if (CollectionUtil.isEmpty(entries)) continue;
                Iterator<? extends CFGOAuth2AttributeSchemaEntry> iter=entries.iterator();
                CFGOAuth2AttributeSchemaEntry first=iter.next();
                IdentityDataClassifier firstClassifier=(first.getIdentityData()!=null)?
                    (first.getIdentityData().asClassifier()):(null);
                
                // If there is only one entry for the attribute, then add its classifier if it has one
                if (entries.size()==1)
                {
                    if (firstClassifier!=null) byName.put(nativeName,firstClassifier);
                    continue;
                }
                
                boolean differ=false;
                while(iter.hasNext())
                {
                    CFGOAuth2AttributeSchemaEntry next=iter.next();
                    IdentityDataClassifier nextClassifier=(next.getIdentityData()!=null)?
                            (next.getIdentityData().asClassifier()):(null);
                    // At this point, we compare the type of classifier
                    if (nextClassifier==null) continue;
                    if (firstClassifier==null || IdentityDataClassifier.TYPE_COMPARATOR.compare(
                        firstClassifier, nextClassifier)!=0)
                    {
                        // In this case, we found a second, unique classifier.  This is
                        // not an error.  We just won't return a value for the name
                        differ=true;
                        break;                        
                    }
                }
                if (!differ)
                {
                    byName.put(nativeName,firstClassifier);
                }
            }
            m_byName=Collections.unmodifiableMap(byName);
            // The reverse map from classifier to names is derived from m_byName, so the two stay
            // consistent.
            m_byClassifier=AttributesUtil.createClassifierToNameMap(m_byName);
        }
        
        /**
         * No entries give STRING, a single entry gives its own type, and agreeing entries give
         * their shared type. Mixed types, such as INTEGER with DATE, fall back to STRING.
         */
        private CFGOAuthAttrEntryBase.ValueType getConfigValueType(String nativeName)
        {
            final Collection<? extends CFGOAuth2AttributeSchemaEntry> entries=getAttrSchema(nativeName);
            if (CollectionUtil.isEmpty(entries)) return(CFGOAuthAttrEntryBase.ValueType.STRING);
            Iterator<? extends CFGOAuth2AttributeSchemaEntry> iter=entries.iterator();
            CFGOAuthAttrEntryBase.ValueType first=iter.next().getValueType();
            // If there is only one entry for the attribute, then return its value type
            if (entries.size()==1) return(first);
            // Otherwise, if all values match, return the first
            boolean allSame=true;
            while(iter.hasNext())
            {
                CFGOAuth2AttributeSchemaEntry next=iter.next();
                if (next.getValueType()!=first)
                {
                    allSame=false;
                    break;
                }
            }
            // Otherwise, default to a string
            return(allSame?(first):(CFGOAuthAttrEntryBase.ValueType.STRING));
        }
        
        @Override
        public EvaluationSchema.ValueType getValueType(String nativeName)
        {
            final CFGOAuthAttrEntryBase.ValueType vt=getConfigValueType(nativeName);
            // INTEGER and DATE both evaluate as numbers.
            switch(vt)
            {
            case INTEGER:
            case DATE:
                return(EvaluationSchema.ValueType.NUMBER);
            case STRING: 
            default: 
                return(EvaluationSchema.ValueType.STRING);
            }
        }

        @Override
        @SuppressWarnings({"unchecked","rawtypes"})
        public ValueConverter<Long> getNumberConverter(String nativeName)
        {
            final CFGOAuthAttrEntryBase.ValueType vt=getConfigValueType(nativeName);
            switch(vt)
            {
            // Matches getValueType: each name reported as NUMBER gets a converter, and STRING
            // names get null.
            case DATE: return((ValueConverter)DateTimeToNumber.DATE_TIME_CONVERTER);
            case INTEGER: return((ValueConverter)NumberConverter.CONVERTER);
            case STRING:
            default: 
                return(null);
            }
        }

        @Override
        public ValueConverter<BigInteger> getBigIntegerConverter(String nativeName)
        {
            // No name gets a big-integer converter.
            return(null);
        }

        @Override
        public IdentityDataClassifier getClassifier(String nativeName)
        {
            // The lookup follows the case rule chosen when the schema was built.
            return(m_byName.get(nativeName));
        }

        @Override
        public Collection<? extends String> getAttributes(IdentityDataClassifier classifier)
        {
            return(CollectionUtil.emptyIfNull(m_byClassifier.get(classifier)));
        }
    }        
    
    /**
     * The merged configuration; getConfig returns it once the constructor has assigned it.
     */
    private final C m_config;
    private final JsonPathFactory m_pathFactory;
	// Maps each schema entry to the URLs that supply its values
    private final Map<? extends CFGOAuth2AttributeSchemaEntry,? extends Collection<? extends CFGOUrl>> m_schemaToUrl;
    /**
     * Unmodifiable map from native or composite name to its entries, each value compacted by size.
     */
    private final Map<? extends String,? extends Collection<? extends CFGOAuth2AttributeSchemaEntry>> m_nativeToSchema;
    public static final String URL_SPECIFIER_PREFIX="{#";
    public static final String URL_SPECIFIER_POSTFIX="}";
    /**
     * This tag is replaced literally in URLs and header values with the access token.
     */
    public static final String WELL_KNOWN_ATTRIBUTE_ACCESSTOKEN = "{$accessToken}";
    /**
     * The names of the composite GUID and user-name pseudo-attributes built in the constructor.
     */
    private static final String WELL_KNOWN_ATTRIBUTE_GUID="{$guid}";
    private static final String WELL_KNOWN_ATTRIBUTE_USERNAME="{$username}";
    public static final String CFG_PUBLIC_PROFILE_URL_HEADERNAME_PREFIX="PublicProfileRequestUrlHeaderName";
    public static final String CFG_PUBLIC_PROFILE_URL_HEADERVALUE_PREFIX="PublicProfileRequestUrlHeaderValue";
	
    /**
     * The keys counted in m_profileUrlRequests for each profile request attempt.
     */
    public static final String PROFILE_URL_MONTORING_TOTAL_REQUESTS="totalProfileRequests";
    public static final String PROFILE_URL_MONTORING_SUCCESSFUL_REQUESTS="successfulProfileRequests";
    public static final String PROFILE_URL_MONTORING_FAILED_REQUESTS="failedProfileRequests";
    public static final String PROFILE_URL_MONTORING_JSON_PARSE_ERRORS="jsonParseErrors";
    /**
     * Shared by every lookup on this data source and exposed through getMonitoring.
     */
    private final CounterMap m_profileUrlRequests=new CounterMap();
	private final IdentitySchema m_identitySchema;
	/**
	 * The last ProfileUrl's URL, or the data source id when none is configured.
	 */
	private final String m_storeIdentifier;
}
