/*
 * Holds the whole configuration of the authentication service as a tree of configuration objects.
 * The tree is read from an AuthenticationService XML element, then queried and extended by
 * callers, validated and written back to XML. The private element constructor parses each child
 * kind through its factory. Authentication and data source kinds come from built-in factory lists
 * joined with factories found by the service loader, and createElement reverses the parse,
 * attributes first and child elements after. Lookups by ID scan the lists in order. The find
 * helper routes ReferenceResolver calls by reference type either to those lookups or to the
 * authentication part. Optional single settings may be null, and most of their getters hand back a
 * new default object instead.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.ReferrerPolicy;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactory;
import internal.atlaslite.jcce.xml.w3c.ExecutableFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.imagepool.ImageSet;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOExternalFile;
import internal.osp.framework.configuration.schema.base.CFGOHealthCheck;
import internal.osp.framework.configuration.schema.base.CFGOResourceStringSet;
import internal.osp.framework.configuration.schema.base.HasReferenceValidation;
import internal.osp.framework.configuration.schema.base.ReferenceResolver;
import internal.osp.framework.configuration.schema.base.ReferenceType;
import internal.osp.framework.configuration.service.CFGOServiceBase;
import internal.osp.oidp.configuration.attr.sink.CFGAttrSink;
import internal.osp.oidp.configuration.attr.sink.ldap.CFGLDAPMappingAttributeSink;
import internal.osp.oidp.configuration.attr.sink.mapping.CFGMappingAttributeSink;
import internal.osp.oidp.configuration.attr.source.CFGAttrSource;
import internal.osp.oidp.configuration.attr.source.identity.CFGIdentityAttributeSource;
import internal.osp.oidp.configuration.attr.source.ldap.CFGLDAPMappingAttributeSource;
import internal.osp.oidp.configuration.attr.source.mapping.CFGMappingAttributeSource;
import internal.osp.oidp.configuration.attr.source.session.CFGSessionAttributeSource;
import internal.osp.oidp.configuration.attr.store.CFGAttrStore;
import internal.osp.oidp.configuration.attr.store.identity.CFGIdentityAttributeStore;
import internal.osp.oidp.configuration.attr.store.ldap.CFGLDAPMappingAttributeStore;
import internal.osp.oidp.configuration.attr.store.mapping.CFGMappingAttributeStore;
import internal.osp.oidp.configuration.auth.CFGCaptcha;
import internal.osp.oidp.configuration.authsource.AuthSourceFactory;
import internal.osp.oidp.configuration.authsource.CFGAuthSource;
import internal.osp.oidp.configuration.authsource.file.CFGFileAuthenticationSource;
import internal.osp.oidp.configuration.authsource.idp.CFGIDPAuthenticationSource;
import internal.osp.oidp.configuration.authsource.importedprincipal.CFGImportedPrincipalAuthenticationSource;
import internal.osp.oidp.configuration.authsource.jdbc.CFGJDBCIAuthenticationSource;
import internal.osp.oidp.configuration.authsource.ldap.CFGLDAPAuthenticationSource;
import internal.osp.oidp.configuration.authsource.oauth2.CFGOAuth2AuthenticationSource;
import internal.osp.oidp.configuration.authsource.oauth2.CFGOAuth2ClientAuthenticationSource;
import internal.osp.oidp.configuration.authsource.oauth2.oidc.CFGOpenIdAuthenticationSource;
import internal.osp.oidp.configuration.authsource.selection.CFGSelectionAuthenticationSource;
import internal.osp.oidp.configuration.authsource.spnego.CFGKerberosAuthenticationSource;
import internal.osp.oidp.configuration.authsource.x509.CFGX509AuthenticationSource;
import internal.osp.oidp.configuration.datasource.CFGDataSource;
import internal.osp.oidp.configuration.datasource.CFGNullDataSource;
import internal.osp.oidp.configuration.datasource.DataSourceFactory;
import internal.osp.oidp.configuration.datasource.file.CFGFileDataSource;
import internal.osp.oidp.configuration.datasource.jdbc.CFGJDBCIDataSource;
import internal.osp.oidp.configuration.datasource.ldap.CFGLDAPDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.CFGFacebookDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.CFGMSLiveDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2ClientDataSource;
import internal.osp.oidp.configuration.datasource.oauth2.CFGOAuth2DataSource;
import internal.osp.oidp.configuration.datasource.oauth2.oidc.CFGOpenIdDataSource;
import internal.osp.oidp.configuration.datasource.reflect.CFGReflectionDataSource;
import internal.osp.oidp.configuration.datasource.saml.CFGSAML1DataSource;
import internal.osp.oidp.configuration.datasource.saml2.CFGOAuth2SAML2DataSource;
import internal.osp.oidp.configuration.datasource.saml2.CFGSAML2DataSource;
import internal.osp.oidp.configuration.datasource.spnego.CFGKerberosDataSource;
import internal.osp.oidp.configuration.datasource.x509.CFGX509DataSource;
import internal.osp.oidp.configuration.instance.CFGInstanceStore;
import internal.osp.oidp.configuration.instance.CFGSingleAttrInstanceStore;
import internal.osp.oidp.configuration.xml.schema.ui.CFGOriginWhitelist;
import java.util.ServiceLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The configuration of the identity service: its authentication (methods, contracts, protocols), sources, attribute handling, user interface, session and security settings. It is also the resolver of the references between its items.
 */
public class CFGAuthenticationService
        extends CFGOServiceBase
        implements ReferenceResolver
{
    /**
     * Element name shared by the factory and the empty-configuration constructor, so parsed and
     * newly built instances carry the same tag.
     */
    private static final String TAG_NAME = "AuthenticationService";

    /**
     * Factory handed to callers that parse XML; it is the only route to the private element
     * constructor.
     */
    private static final XMLBaseFactory<CFGAuthenticationService> FACTORY = new CFGFactoryBase<CFGAuthenticationService>(TAG_NAME)
    {
        // Builds the whole tree from the element, including the service-loader lookup of extra
        // source factories.
        @Override
        public CFGAuthenticationService newInstance(Element element)
        {
            return new CFGAuthenticationService(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGAuthenticationService> getFactory()
    {
        return FACTORY;
    }

    /**
     * Class name reported by getJavaClass; it is kept as a string, so this class does not load the
     * run-time implementation.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.NIDPAuthenticationService";

    /**
     * Creates an empty configuration.
     *
     * @param id the ID of the service
     * @param displayName the display name
     */
    public CFGAuthenticationService(String id, String displayName)
    {
        super(id, displayName, TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Copy constructor: only the authentication part gets its own copy. Each list is a new list
     * that holds the same element objects as the source, and every other single setting is the
     * same object, so changing a shared child through either instance affects both.
     */
    public CFGAuthenticationService(CFGAuthenticationService that)
    {
        super(that);
        // A null authentication part stays null rather than becoming an empty copy.
        m_authentication = (null != that.m_authentication) ? new CFGAuthentication(that.m_authentication) : null;
        // addAll copies references, so adding to this list later does not change the source's
        // list, but editing an element does.
        m_authSources.addAll(that.m_authSources);
        m_dataSources.addAll(that.m_dataSources);
        m_attrSinks.addAll(that.m_attrSinks);
        m_attrSources.addAll(that.m_attrSources);
        m_attrStores.addAll(that.m_attrStores);
        m_instanceStores.addAll(that.m_instanceStores);
        m_assertionAttrMaps.addAll(that.m_assertionAttrMaps);
        m_authPolicies.addAll(that.m_authPolicies);
        m_userLookups.addAll(that.m_userLookups);
        m_listeners.addAll(that.m_listeners);
        m_runtimeFiles.addAll(that.m_runtimeFiles);
        m_resourceStringSets.addAll(that.m_resourceStringSets);
        m_captchas.addAll(that.m_captchas);
        m_imageSets.addAll(that.m_imageSets);
        // Assigned by reference, not copied.
        m_cluster = that.m_cluster;
        m_logout = that.m_logout;
        m_security = that.m_security;
        m_session = that.m_session;
        m_userInterface = that.m_userInterface;
        m_originWhitelist = that.m_originWhitelist;
        m_targetWhitelist = that.m_targetWhitelist;
        m_throttleByLdapLoad = that.m_throttleByLdapLoad;
        m_healthCheck = that.m_healthCheck;
        m_defaultAuthSourceRefId = that.m_defaultAuthSourceRefId;
        m_orgName = that.m_orgName;
        m_orgDisplayName = that.m_orgDisplayName;
        m_orgURL = that.m_orgURL;
        m_contactType = that.m_contactType;
        m_contactCompany = that.m_contactCompany;
        m_contactGivenName = that.m_contactGivenName;
        m_contactSurName = that.m_contactSurName;
        m_contactEmail = that.m_contactEmail;
        m_contactTelephone = that.m_contactTelephone;
        m_referrerPolicy = that.m_referrerPolicy;
    }

    /**
     * Reads every child kind and attribute from the element in one pass; the order of these reads
     * does not matter, because each one looks only at the element.
     */
    private CFGAuthenticationService(Element element)
    {
        super(element);
        // Single children read with newInstance may be left null; the getters further down supply
        // defaults for most of them.
        m_authentication = newInstance(element, CFGAuthentication.getFactory());
        // The factory arrays begin with the built-in kinds and end with any factories added
        // through the service loader.
        m_authSources.addAll(newCollection(element, getFactories(AuthSourceFactory.class, BUILT_IN_AUTH_SOURCES)));
        m_dataSources.addAll(newCollection(element, getFactories(DataSourceFactory.class, BUILT_IN_DATA_SOURCES)));
        // Attribute sinks, sources and stores use fixed factory arrays, so only the kinds listed
        // here are read for them.
        m_attrSinks.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGLDAPMappingAttributeSink.getFactory(), CFGMappingAttributeSink.getFactory() }));
        m_attrSources.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGIdentityAttributeSource.getFactory(), CFGLDAPMappingAttributeSource.getFactory(), CFGMappingAttributeSource.getFactory(), CFGSessionAttributeSource.getFactory() }));
        m_attrStores.addAll(newCollection(element, new XMLBaseFactory<?>[] { CFGIdentityAttributeStore.getFactory(), CFGLDAPMappingAttributeStore.getFactory(), CFGMappingAttributeStore.getFactory() }));
        m_instanceStores.addAll(newCollection(element, CFGSingleAttrInstanceStore.getFactory()));
        m_assertionAttrMaps.addAll(newCollection(element, CFGAssertionAttributeMap.getFactory()));
        m_authPolicies.addAll(newCollection(element, CFGAuthorizationPolicy.getFactory()));
        m_userLookups.addAll(newCollection(element, CFGUserLookup.getFactory()));
        m_listeners.addAll(newCollection(element, CFGListener.getFactory()));
        m_runtimeFiles.addAll(newCollection(element, CFGOExternalFile.getFactory()));
        m_resourceStringSets.addAll(newCollection(element, CFGOResourceStringSet.getFactory()));
        m_captchas.addAll(newCollection(element, CFGCaptcha.getFactory()));
        m_imageSets.addAll(newCollection(element, CFGImageSet.getFactory()));
        m_cluster = newInstance(element, CFGCluster.getFactory());
        m_logout = newInstance(element, CFGLogout.getFactory());
        m_security = newInstance(element, CFGSecurity.getFactory());
        m_session = newInstance(element, CFGSession.getFactory());
        m_userInterface = newInstance(element, CFGUserInterface.getFactory());
        m_originWhitelist = newInstance(element, CFGOriginWhitelist.getFactory());
        m_targetWhitelist = newInstance(element, CFGTargetWhitelist.getFactory());
        m_throttleByLdapLoad = newInstance(element, CFGThrottleByLdapLoad.getFactory());
        m_healthCheck = newInstance(element, CFGOHealthCheck.getFactory());
        // Attributes are read without a namespace; the default source reference is kept as a raw
        // ID and is not checked here.
        m_defaultAuthSourceRefId = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_AUTH_SOURCE);
        m_orgName = XMLUtil.getAttributeNS(element, Namespace.NULL, "orgName");
        m_orgDisplayName = XMLUtil.getAttributeNS(element, Namespace.NULL, "orgDisplayName");
        m_orgURL = XMLUtil.getAttributeNS(element, Namespace.NULL, "orgURL");
        m_contactType = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactType");
        m_contactCompany = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactCompany");
        m_contactGivenName = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactGivenName");
        m_contactSurName = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactSurName");
        m_contactEmail = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactEmail");
        m_contactTelephone = XMLUtil.getAttributeNS(element, Namespace.NULL, "contactTelephone");
        // The referrer policy is parsed only when the attribute is defined, so an absent attribute
        // leaves the field null and isReferrerPolicySet false.
        String referrerPolicy = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_REFERRER_POLICY);
        // NO_HEADER serves only as the instance whose fromXml parses the string; the result
        // depends on the attribute value, not on NO_HEADER.
        m_referrerPolicy = StringUtil.isDefined(referrerPolicy) ? ReferrerPolicy.NO_HEADER.fromXml(referrerPolicy) : null;
    }

    /**
     * Attribute name shared by parsing and createElement so the two stay symmetric.
     */
    private static final String ATTR_DEFAULT_AUTH_SOURCE = "defaultAuthSourceRef";

    /**
     * Shared the same way; the attribute is written only when a policy is set.
     */
    private static final String ATTR_REFERRER_POLICY = "referrerPolicy";

    /**
     * The authentication sources of this part.
     */
    private static final List<XMLBaseFactory<?>> BUILT_IN_AUTH_SOURCES = java.util.Arrays.asList(
            CFGFileAuthenticationSource.getFactory(), CFGIDPAuthenticationSource.getFactory(),
            CFGImportedPrincipalAuthenticationSource.getFactory(), CFGJDBCIAuthenticationSource.getFactory(),
            CFGLDAPAuthenticationSource.getFactory(), CFGOAuth2AuthenticationSource.getFactory(),
            CFGOAuth2ClientAuthenticationSource.getFactory(), CFGOpenIdAuthenticationSource.getFactory(),
            CFGSelectionAuthenticationSource.getFactory(), CFGKerberosAuthenticationSource.getFactory(),
            CFGX509AuthenticationSource.getFactory());

    /**
     * The data sources of this part.
     */
    private static final List<XMLBaseFactory<?>> BUILT_IN_DATA_SOURCES = java.util.Arrays.asList(
            CFGNullDataSource.getFactory(), CFGFileDataSource.getFactory(), CFGJDBCIDataSource.getFactory(),
            CFGLDAPDataSource.getFactory(), CFGFacebookDataSource.getFactory(), CFGMSLiveDataSource.getFactory(),
            CFGOAuth2DataSource.getFactory(), CFGOAuth2ClientDataSource.getFactory(), CFGOpenIdDataSource.getFactory(),
            CFGReflectionDataSource.getFactory(), CFGSAML1DataSource.getFactory(), CFGSAML2DataSource.getFactory(),
            CFGOAuth2SAML2DataSource.getFactory(), CFGKerberosDataSource.getFactory(), CFGX509DataSource.getFactory());

    /**
     * Joins the built-in element factories with those of every factory of the given type found
     * through the service loader.
     */
    private static XMLBaseFactory<?>[] getFactories(Class<? extends ExecutableFactory<?>> type, Collection<XMLBaseFactory<?>> builtIns)
    {
        // The built-ins are copied first, so in the returned array they always come before any
        // service-loaded factories.
        List<XMLBaseFactory<?>> factories = new ArrayList<>(builtIns);
        // The service loader uses the class loader of the requested type. Providers are created
        // lazily while iterating, so a broken provider fails here, during parsing, with a
        // ServiceConfigurationError.
        for (ExecutableFactory<?> factory : ServiceLoader.load(type, type.getClassLoader()))
        {
            // Only providers that are ExecutableFactoryImpl instances add anything; other
            // providers are passed over.
            if (factory instanceof ExecutableFactoryImpl)
            {
                for (Object itemFactory : ((ExecutableFactoryImpl<?>) factory).getFactories())
                {
                    // Item factories that are not XML element factories are skipped, because the
                    // parser can only use XMLBaseFactory instances.
                    if (itemFactory instanceof XMLBaseFactory)
                    {
                        factories.add((XMLBaseFactory<?>) itemFactory);
                    }
                }
            }
        }
        // Example: with eleven built-in auth source factories and one provider that exposes two
        // XML item factories, the array holds thirteen entries, the built-ins first.
        return factories.toArray(new XMLBaseFactory<?>[0]);
    }

    /**
     * Null when the element had no authentication child or the instance was built empty; callers
     * of getAuthentication must check.
     */
    private CFGAuthentication m_authentication;
    /**
     * The lists are final and never null, which lets the getters wrap them without null checks.
     */
    private final List<CFGAuthSource> m_authSources = new ArrayList<>();
    private final List<CFGDataSource> m_dataSources = new ArrayList<>();
    private final List<CFGAttrSink> m_attrSinks = new ArrayList<>();
    private final List<CFGAttrSource> m_attrSources = new ArrayList<>();
    private final List<CFGAttrStore> m_attrStores = new ArrayList<>();
    private final List<CFGInstanceStore> m_instanceStores = new ArrayList<>();
    private final List<CFGAssertionAttributeMap> m_assertionAttrMaps = new ArrayList<>();
    private final List<CFGAuthorizationPolicy> m_authPolicies = new ArrayList<>();
    private final List<CFGUserLookup> m_userLookups = new ArrayList<>();
    private final List<CFGListener> m_listeners = new ArrayList<>();
    private final List<CFGOExternalFile> m_runtimeFiles = new ArrayList<>();
    private final List<CFGOResourceStringSet> m_resourceStringSets = new ArrayList<>();
    private final List<CFGCaptcha> m_captchas = new ArrayList<>();
    private final List<CFGImageSet> m_imageSets = new ArrayList<>();
    /**
     * These single settings may be null; the getters below replace most of them with defaults.
     */
    private CFGCluster m_cluster;
    private CFGLogout m_logout;
    private CFGSecurity m_security;
    private CFGSession m_session;
    private CFGUserInterface m_userInterface;
    private CFGOriginWhitelist m_originWhitelist;
    private CFGTargetWhitelist m_targetWhitelist;
    private CFGThrottleByLdapLoad m_throttleByLdapLoad;
    private CFGOHealthCheck m_healthCheck;
    /**
     * Raw ID of the default authentication source, not resolved against m_authSources.
     */
    private String m_defaultAuthSourceRefId;
    private String m_orgName;
    private String m_orgDisplayName;
    private String m_orgURL;
    private String m_contactType;
    private String m_contactCompany;
    private String m_contactGivenName;
    private String m_contactSurName;
    private String m_contactEmail;
    private String m_contactTelephone;
    /**
     * Null means no referrer policy is configured; createElement then writes no attribute.
     */
    private ReferrerPolicy m_referrerPolicy;

    /**
     * Reports the run-time implementation class named by the configuration.
     */
    @Override
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Read-only view of the live list, so later changes show through it but cannot be made through
     * it.
     */
    public Collection<CFGImageSet> getImageSets()
    {
        return Collections.unmodifiableList(m_imageSets);
    }

    /**
     * Builds the run-time image sets of the enabled image set configurations.
     */
    public Collection<ImageSet> getEnabledImageSets()
    {
        // Builds a new list and new ImageSet objects on every call, keeping only sets whose
        // isEnabled is true; an empty result means none are enabled.
        List<ImageSet> result = new ArrayList<>();
        for (CFGImageSet set : m_imageSets)
        {
            if (set.isEnabled())
            {
                result.add(set.toImageSet());
            }
        }
        return result;
    }

    /**
     * May return null; no default object is substituted here.
     */
    public CFGAuthentication getAuthentication()
    {
        return m_authentication;
    }

    public Collection<CFGAuthSource> getAuthSources()
    {
        return Collections.unmodifiableList(m_authSources);
    }

    /**
     * Linear scan in list order, so with duplicate IDs the first matching source wins; returns
     * null when nothing matches.
     */
    public CFGAuthSource getAuthSource(String id)
    {
        for (CFGAuthSource source : m_authSources)
        {
            if (StringUtil.areReferencesEqual(id, source.getId()))
            {
                return source;
            }
        }
        return null;
    }

    /**
     * A null argument is ignored silently; duplicate IDs are not rejected, and lookups would then
     * find the earlier entry.
     */
    public void addAuthSource(CFGAuthSource authSource)
    {
        if (null != authSource)
        {
            m_authSources.add(authSource);
        }
    }

    public Collection<CFGDataSource> getDataSources()
    {
        return Collections.unmodifiableList(m_dataSources);
    }

    /**
     * Same first-match scan as getAuthSource, over data sources.
     */
    public CFGDataSource getDataSource(String id)
    {
        for (CFGDataSource source : m_dataSources)
        {
            if (StringUtil.areReferencesEqual(id, source.getId()))
            {
                return source;
            }
        }
        return null;
    }

    /**
     * A null argument is ignored; the new source is appended last, after any parsed ones.
     */
    public void addDataSource(CFGDataSource dataSource)
    {
        if (null != dataSource)
        {
            m_dataSources.add(dataSource);
        }
    }

    public Collection<CFGAttrSink> getAttrSinks()
    {
        return Collections.unmodifiableList(m_attrSinks);
    }

    public Collection<CFGAttrSource> getAttrSources()
    {
        return Collections.unmodifiableList(m_attrSources);
    }

    public Collection<CFGAttrStore> getAttrStores()
    {
        return Collections.unmodifiableList(m_attrStores);
    }

    public Collection<CFGInstanceStore> getInstanceStores()
    {
        return Collections.unmodifiableList(m_instanceStores);
    }

    public Collection<CFGAssertionAttributeMap> getAssertionAttrMaps()
    {
        return Collections.unmodifiableList(m_assertionAttrMaps);
    }

    /**
     * First policy whose ID matches, or null; policies are reachable only through this lookup and
     * are not exposed as a list.
     */
    public CFGAuthorizationPolicy getAuthPolicy(String id)
    {
        for (CFGAuthorizationPolicy policy : m_authPolicies)
        {
            if (StringUtil.areReferencesEqual(id, policy.getId()))
            {
                return policy;
            }
        }
        return null;
    }

    /**
     * First user lookup whose ID matches, or null; also used by find for USER_LOOKUP references.
     */
    public CFGUserLookup getUserLookup(String id)
    {
        for (CFGUserLookup lookup : m_userLookups)
        {
            if (StringUtil.areReferencesEqual(id, lookup.getId()))
            {
                return lookup;
            }
        }
        return null;
    }

    public Collection<CFGListener> getListeners()
    {
        return Collections.unmodifiableList(m_listeners);
    }

    public Collection<CFGOExternalFile> getRuntimeFiles()
    {
        return Collections.unmodifiableList(m_runtimeFiles);
    }

    /**
     * ConfigUtil filters the sets; the enabled check is not made in this class.
     */
    public Collection<CFGOResourceStringSet> getEnabledResourceStringSets()
    {
        return ConfigUtil.getEnabledInstances(m_resourceStringSets);
    }

    /**
     * When unset, returns a new default object on each call that is not stored, so changes made to
     * it are lost. The same applies to the similar getters below.
     */
    public CFGCluster getCluster()
    {
        return null != m_cluster ? m_cluster : new CFGCluster();
    }

    /**
     * Unlike its neighbours, this getter returns null when logout is not configured.
     */
    public CFGLogout getLogout()
    {
        return m_logout;
    }

    public CFGSecurity getSecurity()
    {
        return null != m_security ? m_security : new CFGSecurity();
    }

    public CFGSession getSession()
    {
        return null != m_session ? m_session : new CFGSession();
    }

    public CFGUserInterface getUserInterface()
    {
        return null != m_userInterface ? m_userInterface : new CFGUserInterface();
    }

    public CFGOriginWhitelist getOriginWhitelist()
    {
        return null != m_originWhitelist ? m_originWhitelist : new CFGOriginWhitelist();
    }

    public CFGTargetWhitelist getTargetWhitelist()
    {
        return null != m_targetWhitelist ? m_targetWhitelist : new CFGTargetWhitelist();
    }

    public CFGThrottleByLdapLoad getThrottleByLdapLoad()
    {
        return null != m_throttleByLdapLoad ? m_throttleByLdapLoad : new CFGThrottleByLdapLoad();
    }

    public CFGOHealthCheck getHealthCheck()
    {
        return null != m_healthCheck ? m_healthCheck : new CFGOHealthCheck();
    }

    /**
     * Indicates whether the service sets its own referrer policy.
     */
    public boolean isReferrerPolicySet()
    {
        // Lets callers tell an unset policy apart from any configured value before calling
        // getReferrerPolicy, which may return null.
        return null != m_referrerPolicy;
    }

    public ReferrerPolicy getReferrerPolicy()
    {
        return m_referrerPolicy;
    }

    /**
     * May be null when the attribute is absent.
     */
    public String getDefaultAuthSourceRefId()
    {
        return m_defaultAuthSourceRefId;
    }

    public String getOrgName()
    {
        return m_orgName;
    }

    public String getOrgDisplayName()
    {
        return m_orgDisplayName;
    }

    public String getOrgURL()
    {
        return m_orgURL;
    }

    public String getContactType()
    {
        return m_contactType;
    }

    public String getContactCompany()
    {
        return m_contactCompany;
    }

    public String getContactGivenName()
    {
        return m_contactGivenName;
    }

    public String getContactSurName()
    {
        return m_contactSurName;
    }

    public String getContactEmail()
    {
        return m_contactEmail;
    }

    public String getContactTelephone()
    {
        return m_contactTelephone;
    }

    /**
     * Finds the configuration object a reference names.
     */
    private Object find(String refId, ReferenceType type)
    {
        // Switching on a null enum throws NullPointerException, so both callers check the type for
        // null before calling.
        switch (type)
        {
            case AUTHENTICATION_SOURCE:
                return getAuthSource(refId);
            case USER_LOOKUP:
                return getUserLookup(refId);
            // Captchas have no public lookup; references are the only way to reach them by ID.
            case CAPTCHA:
                for (CFGCaptcha captcha : m_captchas)
                {
                    if (StringUtil.areReferencesEqual(refId, captcha.getId()))
                    {
                        return captcha;
                    }
                }
                return null;
            case IMAGE_SET:
                for (CFGImageSet set : m_imageSets)
                {
                    if (StringUtil.areReferencesEqual(refId, set.getId()))
                    {
                        return set;
                    }
                }
                return null;
            // Contract references go to the authentication part; without one they resolve to null
            // instead of throwing.
            case CONTRACT_EXECUTABLE:
                return null != getAuthentication() ? getAuthentication().getContractExecutable(refId) : null;
            case AUTH_CONTRACT:
                return null != getAuthentication() ? getAuthentication().getAuthLocalContract(refId) : null;
            // Any other reference type is not held by this service and never resolves.
            default:
                return null;
        }
    }

    @Override
    public TernaryValue isResolvable(String refId, ReferenceType type)
    {
        // Only TRUE or FALSE is returned. A null type or an ID that is not found both give FALSE.
        return (null != type && null != find(refId, type)) ? TernaryValue.TRUE : TernaryValue.FALSE;
    }

    @Override
    public TernaryValue isResolvable(int refId, ReferenceType type)
    {
        // Integer references are not used by this service, so they never resolve.
        return TernaryValue.FALSE;
    }

    @Override
    public <T> T resolve(String refId, ReferenceType type, Class<? extends T> clazz)
    {
        // The isInstance check turns a type mismatch into null rather than a ClassCastException;
        // for example, asking for a data source class under AUTHENTICATION_SOURCE yields null.
        Object value = (null != type) ? find(refId, type) : null;
        return (null != value && clazz.isInstance(value)) ? clazz.cast(value) : null;
    }

    @Override
    public <T> T resolve(int refId, ReferenceType type, Class<? extends T> clazz)
    {
        // Integer references always resolve to null, matching isResolvable(int).
        return null;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        // Base checks run first, then each child collection adds its own messages to the same
        // collector.
        super.validate(messages);
        // A missing authentication part is skipped rather than reported here.
        if (null != m_authentication)
        {
            validate(messages, m_authentication);
        }
        validate(messages, m_authSources);
        validate(messages, m_dataSources);
        validate(messages, m_attrSinks);
        validate(messages, m_attrSources);
        validate(messages, m_attrStores);
        validate(messages, m_instanceStores);
        validate(messages, m_assertionAttrMaps);
        validate(messages, m_authPolicies);
        validate(messages, m_userLookups);
        validate(messages, m_listeners);
        validate(messages, m_captchas);
        validate(messages, m_imageSets);
    }

    /**
     * Validates the references held by the configuration.
     *
     * @param resolver resolves the references
     * @param messages the collector
     */
    public void validate(ReferenceResolver resolver, ValidationMessages messages)
    {
        // Reference validation covers authentication sources, data sources and contract
        // executables; each item checks itself against the given resolver.
        List<Object> items = new ArrayList<>(m_authSources);
        items.addAll(m_dataSources);
        for (Object item : items)
        {
            // Items that do not implement HasReferenceValidation have no references to check and
            // are skipped.
            if (item instanceof HasReferenceValidation)
            {
                ((HasReferenceValidation) item).validate(resolver, messages);
            }
        }
        // Contract executables exist only inside the authentication part, so without it there is
        // nothing more to check.
        if (null != m_authentication)
        {
            for (CFGContractExecutable executable : m_authentication.getContractExecutables())
            {
                if (executable instanceof HasReferenceValidation)
                {
                    ((HasReferenceValidation) executable).validate(resolver, messages);
                }
            }
        }
    }

    @Override
    public Element createElement(Document document)
    {
        // Attributes are written before any child element is appended.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DEFAULT_AUTH_SOURCE, m_defaultAuthSourceRefId);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "orgName", m_orgName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "orgDisplayName", m_orgDisplayName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "orgURL", m_orgURL);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactType", m_contactType);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactCompany", m_contactCompany);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactGivenName", m_contactGivenName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactSurName", m_contactSurName);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactEmail", m_contactEmail);
        XMLUtil.setAttributeNS(element, Namespace.NULL, "contactTelephone", m_contactTelephone);
        // Writing the policy only when it is set keeps a round trip stable: an absent attribute
        // parses back to null.
        if (null != m_referrerPolicy)
        {
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_REFERRER_POLICY, m_referrerPolicy.toXml());
        }
        // Single children are written in this fixed order, and null ones are left out instead of
        // being written as defaults.
        for (CanAppend child : new CanAppend[] { m_authentication, m_cluster, m_logout, m_security, m_session, m_userInterface, m_originWhitelist, m_targetWhitelist, m_throttleByLdapLoad, m_healthCheck })
        {
            if (null != child)
            {
                append(element, child);
            }
        }
        // List children follow, each list in its stored order, so parse order and the order of add
        // calls are kept.
        append(element, m_authSources);
        append(element, m_dataSources);
        append(element, m_attrSinks);
        append(element, m_attrSources);
        append(element, m_attrStores);
        append(element, m_instanceStores);
        append(element, m_assertionAttrMaps);
        append(element, m_authPolicies);
        append(element, m_userLookups);
        append(element, m_listeners);
        append(element, m_runtimeFiles);
        append(element, m_resourceStringSets);
        append(element, m_captchas);
        append(element, m_imageSets);
        // The element is returned unattached; the caller places it in the document.
        return element;
    }
}
