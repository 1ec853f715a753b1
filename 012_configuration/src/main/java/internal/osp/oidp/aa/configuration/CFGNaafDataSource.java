package internal.osp.oidp.aa.configuration;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.PasswordAttr;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.oidp.configuration.datasource.CFGDataSourceBase;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration for a NAAF data source. In addition to the base configuration required for any data source, in general the
 * following pieces of information are needed:
 * <ul>
 * <li>admin ID
 * <li>admin password
 * <li>endpoint ID
 * <li>endpoint secret
 * <li>one or more source repository references to search for user and group data
 * <li>server endpoints to connect to
 * </ul>
 *
 */
public class CFGNaafDataSource extends CFGDataSourceBase
{
    private static final String TAG_NAME = "NaafDataSource"; //$NON-NLS-1$

    /**
     * The class name to use for NAAF data sources.
     */
    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.aa.NaafSource"; //$NON-NLS-1$

    private static final String ATTR_ADMIN_NAME = "adminUserName"; //$NON-NLS-1$

    @PasswordAttr
    private static final String ATTR_ADMIN_PWD = "adminUserPassword";  //$NON-NLS-1$

    private static final String ATTR_ADMIN_LOGIN_METHOD = "adminLoginMethod"; //$NON-NLS-1$

    private static final String ATTR_ENDPOINT_ID = "endpointId"; //$NON-NLS-1$

    @PasswordAttr
    private static final String ATTR_ENDPOINT_SECRET = "endpointSecret"; //$NON-NLS-1$

    private static final String ATTR_SALT_SIZE = "saltBitLength"; //$NON-NLS-1$

    private static final String ATTR_LOGON_SESSION_TTL = "logonSessionTTL"; //$NON-NLS-1$

    private static final String ATTR_CLEANUP_INTERVAL = "cleanupInterval"; //$NON-NLS-1$

    private static final String ATTR_HEARTBEAT_INTERVAL = "heartbeatInterval"; //$NON-NLS-1$

    private static final String ATTR_AAF_TENANT_NAME = "aafTenantName"; //$NON-NLS-1$

    /**
     * The default endpoint identifier.
     */
    private static final String DEFAULT_ENDPOINT_ID = "41414141414141414141414141414141"; //$NON-NLS-1$

    /**
     * The default endpoint secret.
     */
    private static final String DEFAULT_ENDPOINT_SECRET = "876543210"; //$NON-NLS-1$

    /**
     * The default salt length, in bits.
     */
    private static final int DEFAULT_SALT_SIZE = 128;

    /**
     * The default cache cleanup interval, in minutes.
     */
    public static final int DEFAULT_CLEANUP_INTERVAL = 15;

    /**
     * The default heartbeat interval, in milliseconds, which is 5 minutes.
     */
    public static final long DEFAULT_HEARTBEAT_INTERVAL = 5 * 60 * 1000;

    /**
     * The default session time-to-live, in seconds, which is 10 minutes.
     */
    public static final int DEFAULT_LOGON_SESSION_TTL = 10 * 60;

    /**
     * The default AAF tenant name.
     */
    public static final String DEFAULT_AAF_TENANT_NAME = "DEFAULT"; //$NON-NLS-1$

    /**
     * The default login method.
     */
    private static final NaafAuthMethod DEFAULT_ADMIN_LOGIN_METHOD = NaafAuthMethod.PASSWORD;

    /**
     * Provide factory functionality.
     *
     * @return The factory.
     */
    public static XMLBaseFactory<CFGNaafDataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * Create the factory.
     */
    private static final XMLBaseFactory<CFGNaafDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGNaafDataSource>(TAG_NAME,
            CFGNaafDataSource.class)
    {
        @Override
        public CFGNaafDataSource newInstance(Element element)
        {
            // The factory is the only route to the private element constructor.
            return new CFGNaafDataSource(element);
        }
    };

    private String m_adminName;

    private String m_adminPassword;

    private String m_endpointId;

    private String m_endpointSecret;

    private int m_saltSize;

    private int m_logonSessionTTL;

    private int m_cleanupInterval;

    private long m_heartbeatInterval;

    private String m_aafTenantName;

    /**
     * One of the authentication methods.
     */
    private NaafAuthMethod m_adminLoginMethod;

    /**
     * The collection of NAAF servers.
     */
    private final ConfigIdAggregator<CFGNaafServer> m_servers;

    /**
     * The collection of user repositories to search.
     *
     * @see CFGSearchRepository
     */
    private final Collection<CFGSearchRepository> m_searchRepositories = new LinkedHashSet<>();

    /**
     * Create a NAAF data source with the given data source identifier, initially with no servers and no repository names.
     *
     * @param name The configured data source identifier.
     * @param description The configured description.
     */
    public CFGNaafDataSource(String name, String description)
    {
        this(name, description, null, null);
    }

    /**
     * Create a NAAF data source with the given data source identifier, admin credentials, and initially no servers and no
     * repository names.
     *
     * @param name The configured data source identifier.
     * @param description The configured description.
     * @param adminName The administrator identifier.
     * @param adminPassword The administrator password.
     */
    public CFGNaafDataSource(String name, String description, String adminName, String adminPassword)
    {
        super(name, description, TAG_NAME);

        // The aggregator is final and is created before any setter runs, so later server calls
        // always find it in place.
        m_servers = new ConfigIdAggregator<>(this);

        //
        // Apply defaults.
        setAdminName(adminName);
        setAdminPassword(adminPassword);
        // Passing null and zeros sends each setter down its fallback branch, so a new instance
        // starts with the default login method, session TTL, cleanup interval, heartbeat interval
        // and salt size.
        setAdminLoginMethod(null);
        setLogonSessionTTL(0);
        setCleanupInterval(0);
        setHeartbeatInterval(0);
        setSaltSize(0);
    }

    /**
     * Copy constructor.
     *
     * @param source The source object to copy.
     */
    public CFGNaafDataSource(CFGNaafDataSource source)
    {
        super(source);

        // The aggregator must exist before the loop below, because addServer goes through
        // getServerAggregator().
        m_servers = new ConfigIdAggregator<>(this);
        for (CFGNaafServer server : source.getServers())
        {
            // Each server is copied rather than shared, so changing the copy's servers leaves the
            // source untouched.
            addServer(new CFGNaafServer(server));
        }

        for (CFGSearchRepository repository : source.getSearchRepositories())
        {
            // Repositories are copied too; the copy constructor keeps the name and the enabled
            // state.
            addSearchRepository(new CFGSearchRepository(repository));
        }

        setAdminName(source.getAdminName());
        setAdminPassword(source.getAdminPassword());
        setAdminLoginMethod(source.getAdminLoginMethod());
        setEndpointId(source.getEndpointId());
        setEndpointSecret(source.getEndpointSecret());
        // The getter widens the stored int to long, so narrowing it back here loses nothing; the
        // value was already positive when it was stored in the source.
        setLogonSessionTTL((int) source.getLogonSessionTTL());
        setCleanupInterval(source.getCleanupInterval());
        setHeartbeatInterval(source.getHeartbeatInterval());
        setSaltSize(source.getSaltSize());
        setAafTenantName(source.getAafTenantName());
    }

    /**
     * The element constructor. This constructor is <em>private</em> to control access to the creation of these objects -- see
     * {@link #getFactory()}.
     *
     * @param element The element from which to initialize.
     */
    private CFGNaafDataSource(Element element)
    {
        super(element);

        //
        // Load the ancillary data.
        m_servers = new ConfigIdAggregator<>(this, newCollection(element, CFGNaafServer.getFactory()));

        setAdminName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_NAME));
        setAdminPassword(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ADMIN_PWD));
        // A missing attribute falls back to the same default that createElement passes for this
        // attribute, so loading and saving use one value.
        setAdminLoginMethod(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ADMIN_LOGIN_METHOD, DEFAULT_ADMIN_LOGIN_METHOD));
        setEndpointId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT_ID, DEFAULT_ENDPOINT_ID));
        setEndpointSecret(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT_SECRET, DEFAULT_ENDPOINT_SECRET));
        // Numeric attributes that are absent take their defaults here. Zero or negative values
        // that are present are replaced by the same defaults in the setters.
        setSaltSize(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_SALT_SIZE, DEFAULT_SALT_SIZE));
        setLogonSessionTTL(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_LOGON_SESSION_TTL, DEFAULT_LOGON_SESSION_TTL));
        setCleanupInterval(XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_CLEANUP_INTERVAL, DEFAULT_CLEANUP_INTERVAL));
        setHeartbeatInterval(XMLUtil.getLongAttributeNS(element, Namespace.NULL, ATTR_HEARTBEAT_INTERVAL, DEFAULT_HEARTBEAT_INTERVAL));
        // The setter replaces the whole set, so this call and addSearchRepository share the
        // duplicate rule that the set's equals defines.
        setSearchRepositories(newCollection(element, CFGSearchRepository.getFactory()));
        // No default is given here, so a missing tenant name stays unset unless
        // setDefaultMultiTenantName is called.
        setAafTenantName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AAF_TENANT_NAME));
    }

    /**
     * Get the implementation class name.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Obtain the server aggregator.
     *
     * @return The aggregator.
     */
    protected ConfigIdAggregator<CFGNaafServer> getServerAggregator()
    {
        return m_servers;
    }

    /**
     * Get the endpoint admin name.
     *
     * @return The name.
     */
    public String getAdminName()
    {
        return m_adminName;
    }

    /**
     * Set the endpoint admin name.
     *
     * @param adminName The name.
     */
    public void setAdminName(String adminName)
    {
        m_adminName = StringUtil.notEmpty(adminName);
    }

    /**
     * Get the endpoint admin password.
     *
     * @return The password.
     */
    public String getAdminPassword()
    {
        return m_adminPassword;
    }

    /**
     * Set the endpoint admin password.
     *
     * @param adminPassword The password.
     */
    public void setAdminPassword(String adminPassword)
    {
        m_adminPassword = StringUtil.notEmpty(adminPassword);
    }

    /**
     * Get the admin login method.
     *
     * @return The method.
     */
    public NaafAuthMethod getAdminLoginMethod()
    {
        return m_adminLoginMethod;
    }

    /**
     * Set the admin login method.
     *
     * @param method The method.
     */
    public void setAdminLoginMethod(NaafAuthMethod method)
    {
        // Null never reaches the field, so the switch in validate always has a constant to branch
        // on.
        m_adminLoginMethod = (null != method ? method : DEFAULT_ADMIN_LOGIN_METHOD);
    }

    /**
     * Get the endpoint identifier.
     *
     * @return The identifier.
     */
    public String getEndpointId()
    {
        return m_endpointId;
    }

    /**
     * Set the endpoint identifier.
     *
     * @param endpointId The identifier.
     */
    public void setEndpointId(String endpointId)
    {
        m_endpointId = endpointId;
    }

    /**
     * Get the endpoint secret.
     *
     * @return The secret.
     */
    public String getEndpointSecret()
    {
        return m_endpointSecret;
    }

    /**
     * Set the endpoint secret.
     *
     * @param endpointSecret The secret.
     */
    public void setEndpointSecret(String endpointSecret)
    {
        m_endpointSecret = endpointSecret;
    }

    /**
     * Get the salt size.
     *
     * @return The size, in bits.
     */
    public int getSaltSize()
    {
        return m_saltSize;
    }

    /**
     * Set the salt size.
     *
     * @param saltSize The size, in bits.
     */
    public void setSaltSize(int saltSize)
    {
        // Any value of zero or less becomes the default. For example, 0 or -5 both store 128 bits.
        m_saltSize = (saltSize > 0 ? saltSize : DEFAULT_SALT_SIZE);
    }

    /**
     * Get the logon session time-to-live.
     *
     * @return The TTL, in seconds.
     */
    public long getLogonSessionTTL()
    {
        return m_logonSessionTTL;
    }

    /**
     * Set the logon session time-to-live.
     *
     * @param logonSessionTtl The TTL, in seconds.
     */
    public void setLogonSessionTTL(int logonSessionTtl)
    {
        // Zero or negative becomes 600 seconds (10 * 60). The validation range allows 0, and the
        // attribute then resolves to this default.
        this.m_logonSessionTTL = (logonSessionTtl > 0 ? logonSessionTtl : DEFAULT_LOGON_SESSION_TTL);
    }

    /**
     * Get the cleanup interval.
     *
     * @return The interval, in minutes.
     */
    public int getCleanupInterval()
    {
        return m_cleanupInterval;
    }

    /**
     * Set the cleanup interval.
     *
     * @param interval The interval, in minutes.
     */
    public void setCleanupInterval(int interval)
    {
        // Zero or negative becomes 15 minutes.
        m_cleanupInterval = (interval > 0 ? interval : DEFAULT_CLEANUP_INTERVAL);
    }

    /**
     * Get the heartbeat interval.
     *
     * @return The interval, in milliseconds.
     */
    public long getHeartbeatInterval()
    {
        return m_heartbeatInterval;
    }

    /**
     * Set the heartbeat interval.
     *
     * @param interval The interval, in milliseconds.
     */
    public void setHeartbeatInterval(long interval)
    {
        // Zero or negative becomes 300000 ms (5 * 60 * 1000).
        m_heartbeatInterval = (interval > 0 ? interval : DEFAULT_HEARTBEAT_INTERVAL);
    }

    /**
     * Get the AAF Tenant Name.
     *
     * @return The name.
     */
    public String getAafTenantName()
    {
        return m_aafTenantName;
    }

    /**
     * Set the AAF Tenant Name.
     *
     * @param tenantName The name.
     */
    public void setAafTenantName(String tenantName)
    {
        this.m_aafTenantName = StringUtil.notEmpty(tenantName);
    }

    /**
     * Set the tenant name to the default.
     */
    public void setDefaultMultiTenantName()
    {
        // This sets the tenant name to "DEFAULT", which differs from the unset state that the
        // element constructor leaves when the attribute is absent.
        setAafTenantName(DEFAULT_AAF_TENANT_NAME);
    }

    /**
     * Get all the servers for the data source, enabled or not.
     *
     * @return The servers.
     *
     * @see CFGNaafServer
     */
    public Collection<? extends CFGNaafServer> getServers()
    {
        return getServerAggregator().getValues();
    }

    /**
     * @return the currently enabled portion of the servers.
     */
    public Collection<? extends CFGNaafServer> getEnabledServers()
    {
        return ConfigUtil.getEnabledInstances(getServers());
    }

    /**
     * Set the collection of servers.
     *
     * @param servers A collection of the servers.
     *
     * @see CFGNaafServer
     */
    public void setServers(Collection<? extends CFGNaafServer> servers)
    {
        getServerAggregator().setValues(servers);
    }

    /**
     * Get the server with a specific name from the collection of servers.
     *
     * @param name The server name to retrieve.
     *
     * @return The server, if exists; <code>null</code> otherwise.
     */
    public CFGNaafServer getServer(String name)
    {
        return getServerAggregator().getValue(name);
    }

    /**
     * Add a server to the collection of servers.
     *
     * @param server The server to add.
     */
    public void addServer(CFGNaafServer server)
    {
        getServerAggregator().addValue(server);
    }

    /**
     * Remove a server from the collection of servers.
     *
     * @param name The server name.
     *
     * @return <code>true</code> if removed; <code>false</code> if not found.
     */
    public boolean removeServer(String name)
    {
        return null != getServerAggregator().removeValue(name);
    }

    /**
     * Replace a server from the collection of servers.
     *
     * @param server The replacement.
     *
     * @return <code>true</code> if replaced; <code>false</code> if not found.
     */
    public boolean replaceServer(CFGNaafServer server)
    {
        return null != getServerAggregator().replaceValue(server);
    }

    /**
     * Get all of the search repositories for the data source, enabled or not.
     *
     * @return The search repositories. May be empty but will never be <code>null</code>.
     *
     * @see CFGSearchRepository
     */
    public Collection<? extends CFGSearchRepository> getSearchRepositories()
    {
        // Callers get a read-only view, so changes must go through the add, remove and set
        // methods.
        return Collections.unmodifiableCollection(m_searchRepositories);
    }

    /**
     * @return the currently enabled portion of the search repositories.
     */
    public Collection<? extends CFGSearchRepository> getEnabledSearchRepositories()
    {
        return ConfigUtil.getEnabledInstances(getSearchRepositories());
    }

    /**
     * Set the search repositories. This replaces existing references.
     *
     * @param values A collection of the search repositories.
     */
    public void setSearchRepositories(Collection<? extends CFGSearchRepository> values)
    {
        CollectionUtil.copy(m_searchRepositories, values);
    }

    /**
     * Add a search repository to the collection of search repositories.
     *
     * @param searchRepository The search repository to add.
     */
    public void addSearchRepository(CFGSearchRepository searchRepository)
    {
        if (null != searchRepository)
        {
            // The LinkedHashSet keeps insertion order and drops an entry that equals one already
            // present. Equality includes the name compared without case, so "Users" and "users"
            // count as one entry when the base comparison also matches.
            m_searchRepositories.add(searchRepository);
        }
    }

    /**
     * Remove a search repository by name.
     *
     * @param name The search repository name.
     *
     * @return <code>true</code> if removed; <code>false</code> otherwise (e.g, not found).
     */
    public boolean removeSearchRepository(String name)
    {
        // A throwaway instance stands in for the lookup. The removal works because equals compares
        // names without regard to case, not by reference.
        return (StringUtil.isDefined(name)) && m_searchRepositories.remove(new CFGSearchRepository(name));
    }

    /**
     * Get the names of the enabled search repositories.
     *
     * @return An iterable collection of the search repository names. Never <code>null</code>.
     */
    public Iterable<? extends String> getSearchRepositoryNames()
    {
        return new Iterable<String>()
        {
            @Override
            public Iterator<String> iterator()
            {
                return new Iterator<String>()
                {
                    // The enabled subset is taken when iteration starts, so each call to
                    // iterator() reflects the current state.
                    private final Iterator<? extends CFGSearchRepository> it = getEnabledSearchRepositories().iterator();

                    @Override
                    public boolean hasNext()
                    {
                        return it.hasNext();
                    }

                    @Override
                    public String next()
                    {
                        // A repository loaded from an element without a name attribute yields a
                        // null name here.
                        return it.next().getName();
                    }

                    @Override
                    public void remove()
                    {
                        // The names come from a filtered read-only view, so removal through this
                        // iterator is refused.
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * The validation definitions for a NAAF data source.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(//
            CFGNaafServer.ELEMENT_DEF_ZERO_OR_MORE, //
            new AttrDefString(ATTR_ADMIN_NAME), //
            new AttrDefString(ATTR_ADMIN_PWD), //
            new AttrDefEnum(ATTR_ADMIN_LOGIN_METHOD, DEFAULT_ADMIN_LOGIN_METHOD).defaultValue(DEFAULT_ADMIN_LOGIN_METHOD), //
            new AttrDefString(ATTR_ENDPOINT_ID), //
            new AttrDefString(ATTR_ENDPOINT_SECRET), //
            new AttrDefInteger(ATTR_SALT_SIZE, 0, Integer.MAX_VALUE), //
            new AttrDefInteger(ATTR_LOGON_SESSION_TTL, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_LOGON_SESSION_TTL), //
            new AttrDefInteger(ATTR_CLEANUP_INTERVAL, 0, Integer.MAX_VALUE).defaultValue(DEFAULT_CLEANUP_INTERVAL), //
            new AttrDefLong(ATTR_HEARTBEAT_INTERVAL, 0, Long.MAX_VALUE).defaultValue(DEFAULT_HEARTBEAT_INTERVAL), //
            CFGSearchRepository.ELEMENT_DEF_ONE_OR_MORE, //
            new AttrDefString(ATTR_AAF_TENANT_NAME)//
    );

    /**
     * Get the validation items.
     *
     * @param items The initial set of validation items.
     *
     * @return The modified set of validation items. If the set from the super class is <code>null</code>, then <code>null</code>
     *         is returned.
     */
    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
    {
        final Collection<ValidationItem> result = super.getValidationItems(items);
        // The null from the superclass is passed straight through, as the method's contract
        // states.
        if (null != result) //
            result.addAll(VALIDATION_DEFINITIONS);
        return result;
    }

    /**
     * Perform additional validation of this resource. Nothing is checked unless the resource is {@link #isEnabled() enabled}.
     *
     * @param messages The receptacle for messages.
     */
    @Override
    public void validate(ValidationMessages messages)
    {
        if (isEnabled())
        {
            // The try-with-resources pops the entity context when the block ends, even if a check
            // throws.
            try (ValidationMessages entityMessages = messages.pushEntityContext(this))
            {
                super.validate(entityMessages);

                validate(entityMessages, getServerAggregator());
                validate(entityMessages, getSearchRepositories());

                // Validation also reports this as an error, so an enabled source with no
                // repositories is disabled below.
                if (getSearchRepositories().isEmpty())
                    entityMessages.addError("Must have at least one referenced user repository."); //$NON-NLS-1$

                // A data source with no password or no username is assumed to be version 5.4 or later.
                if (!StringUtil.isDefined(getAdminName()) || !StringUtil.isDefined(getAdminPassword()))
                    entityMessages.addInformation("No Advanced Authentication admin name and/or password; assuming version 5.4 or later."); //$NON-NLS-1$

                // Only the element constructor supplies a default endpoint ID. The programmatic
                // constructors leave it null, which makes this check fail until it is set.
                if (!StringUtil.isDefined(getEndpointId()))
                    entityMessages.addError("Missing endpoint identifier."); //$NON-NLS-1$

                if (!StringUtil.isDefined(getEndpointSecret()))
                    entityMessages.addError("Missing endpoint secret."); //$NON-NLS-1$

                // The setter guarantees the value is never null. Any constant other than PASSWORD
                // and LDAP_PASSWORD only gets a warning, and warnings do not count as errors here.
                switch (getAdminLoginMethod())
                {
                    case PASSWORD:
                    case LDAP_PASSWORD:
                        break;

                    default:
                        entityMessages.addWarning("Admin login method " + getAdminLoginMethod().toXml() + " is not supported and is " //$NON-NLS-1$ //$NON-NLS-2$
                                + "unlikely to function correctly."); //$NON-NLS-1$
                        break;
                }

                // Disable the data source if there's an error.
                ConfigUtil.disableIfError(this, entityMessages);
            }
        }
    }

    /**
     * Create a DOM that can be serialized.
     *
     * @param document The document factory.
     *
     * @return The element that can be used to declare a data source of this type.
     */
    @Override
    public Element createElement(Document document)
    {
        final Element result = super.createElement(document);

        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ADMIN_NAME, getAdminName());
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ADMIN_PWD, getAdminPassword());
        // The default is passed along with each value so serialization knows the same fallback
        // that the element constructor uses when reading.
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ADMIN_LOGIN_METHOD, getAdminLoginMethod(), DEFAULT_ADMIN_LOGIN_METHOD);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ENDPOINT_ID, getEndpointId(), DEFAULT_ENDPOINT_ID);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_ENDPOINT_SECRET, getEndpointSecret(), DEFAULT_ENDPOINT_SECRET);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_SALT_SIZE, getSaltSize(), DEFAULT_SALT_SIZE);
        // The cast matches the long getter, so the long overload is chosen for both arguments.
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_LOGON_SESSION_TTL, getLogonSessionTTL(), (long) DEFAULT_LOGON_SESSION_TTL);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_CLEANUP_INTERVAL, getCleanupInterval(), DEFAULT_CLEANUP_INTERVAL);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_HEARTBEAT_INTERVAL, getHeartbeatInterval(), DEFAULT_HEARTBEAT_INTERVAL);
        XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_AAF_TENANT_NAME, getAafTenantName());

        // Repositories are appended before servers, which fixes the child order in the written
        // element.
        append(result, getSearchRepositories());
        append(result, getServerAggregator());

        return result;
    }

    /**
     * Add type-specific attribute values to the object string.
     *
     * @param builder The string builder.
     * @param indent The indentation level.
     */
    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        final StringBuilder result = super.buildString(builder, indent);

        StringUtil.toString(result, "Admin name", getAdminName(), indent + 1); //$NON-NLS-1$
        // Sensitive values go through toStringSensitive so the password, secret and salt length
        // are handled apart from plain values in the text.
        StringUtil.toStringSensitive(result, "Admin password", getAdminPassword(), indent + 1); //$NON-NLS-1$
        StringUtil.toString(result, "Admin login method", getAdminLoginMethod(), DEFAULT_ADMIN_LOGIN_METHOD, indent + 1); //$NON-NLS-1$
        StringUtil.toString(result, "Endpoint identifier", getEndpointId(), indent + 1); //$NON-NLS-1$
        StringUtil.toStringSensitive(result, "Endpoint secret", getEndpointSecret(), indent + 1); //$NON-NLS-1$
        StringUtil.toStringSensitive(result, "Salt bit length", getSaltSize(), indent + 1); //$NON-NLS-1$
        // The zero passed here is the value this overload compares against. The setter never
        // stores zero.
        StringUtil.toString(result, "Logon session TTL", Long.valueOf(getLogonSessionTTL()), Long.valueOf(0), "seconds", indent + 1); //$NON-NLS-1$ //$NON-NLS-2$
        StringUtil.toString(result, "Cleanup interval", Integer.valueOf(getCleanupInterval()), "minutes", indent + 1); //$NON-NLS-1$ //$NON-NLS-2$
        StringUtil.toString(result, "Heartbeat interval", Long.valueOf(getHeartbeatInterval()), "milliseconds", indent + 1); //$NON-NLS-1$ //$NON-NLS-2$
        StringUtil.toString(result, "Tenant name", getAafTenantName(), indent + 1); //$NON-NLS-1$

        StringUtil.toString(result, getServerAggregator(), indent + 1);
        StringUtil.toString(result, getSearchRepositories(), indent + 1);

        return result;
    }

    /**
     * A search repository is just the name of the repository to search.
     */
    public static class CFGSearchRepository extends XMLBase implements HasIsEnabled //
    {
        /**
         * The element name/tag for this element type.
         */
        private static final String TAG_NAME = "SearchRepository"; //$NON-NLS-1$

        /**
         * The repository name attribute name.
         */
        private static final String ATTR_NAME = "name"; //$NON-NLS-1$

        //
        // Class Constants
        //

        /**
         * The element definition.
         */
        public static final ElementDefStaticChild ELEMENT_DEF_ONE_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS,
                Cardinality.ONEORMORE);

        /**
         * Expose the factory definition.
         *
         * @return The factory.
         */
        public static XMLBaseFactory<CFGSearchRepository> getFactory()
        {
            return FACTORY;
        }

        /**
         * Provide a factory for universal access.
         */
        private static final XMLBaseFactory<CFGSearchRepository> FACTORY = new XMLBaseFactoryImpl<CFGSearchRepository>(CFGOConstants.CFGO_NS,
                TAG_NAME)
        {
            @Override
            public CFGSearchRepository newInstance(Element element)
            {
                return new CFGSearchRepository(element);
            }
        };

        /**
         * The enabled element proxy implementation.
         */
        private final XmlHasIsEnabledImpl m_isEnabledImpl;

        //
        // Object Properties
        //

        /**
         * The repository name to search.
         */
        private final String m_name;

        //
        // Construction
        //

        /**
         * Construct the repository instance.
         *
         * @param name The repository name.
         */
        public CFGSearchRepository(String name)
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);

            // Repositories made by name start out enabled.
            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
            m_name = name;
        }

        /**
         * Copy constructor.
         *
         * @param source The source object to copy.
         */
        public CFGSearchRepository(CFGSearchRepository source)
        {
            super(source);

            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, source.getIsEnabledImpl());
            m_name = source.getName();
        }

        /**
         * Element constructor.
         *
         * @param element The element to initialize from.
         */
        private CFGSearchRepository(Element element)
        {
            super(element);

            // When the element carries no enabled attribute, the repository is enabled.
            m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);
            // The name may be absent. validate reports that case, and getValidationNameQualifier
            // substitutes a placeholder.
            m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        }

        //
        // Specified by HasIsEnabled
        //

        /**
         * Exposes the aggregate instance to which the operations of {@link HasIsEnabled} are delegated.
         *
         * @return The aggregate instance. Will never be <code>null</code>.
         */
        protected XmlHasIsEnabledImpl getIsEnabledImpl()
        {
            return m_isEnabledImpl;
        }

        @Override
        public boolean isEnabled()
        {
            return getIsEnabledImpl().isEnabled();
        }

        public void setEnabled(boolean enabled)
        {
            getIsEnabledImpl().setEnabled(enabled);
        }

        //
        // Constant Property Accessors
        //

        /**
         * @return the search repository name to search.
         */
        public String getName()
        {
            return m_name;
        }

        //
        // Specified by HasValidation
        //

        /**
         * The validation definitions for this instance.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(//
                new AttrDefItem[] { ATTR_DEF_ENABLED_DEFAULT_TRUE, //
                        new AttrDefString(ATTR_NAME, Required.REQUIRED) } //
        );

        /**
         * Get the validation items.
         *
         * @param items The initial set of validation items.
         *
         * @return The modified set of validation items. If the set from the super class is <code>null</code>, then
         *         <code>null</code> is returned.
         */
        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
        {
            final Collection<ValidationItem> result = super.getValidationItems(items);
            if (null != result) //
                result.addAll(VALIDATION_DEFINITIONS);
            return result;
        }

        /**
         * Get the name qualifier.
         *
         * @return A name to help in identifying this resource.
         */
        protected String getValidationNameQualifier()
        {
            if (StringUtil.isDefined(getName()))
            {
                return getName();
            }

            // This placeholder labels messages for a repository that has no name.
            return "mis-configured:" + "no name"; //$NON-NLS-1$//$NON-NLS-2$
        }

        /**
         * Perform repository specific validations and log the issues.
         *
         * @param messages The validation messages.
         */
        @Override
        public void validate(ValidationMessages messages)
        {
            if (isEnabled())
            {
                try (ValidationMessages nestedMessages = messages.pushNestedEntityContext(this))
                {
                    super.validate(nestedMessages);

                    //
                    // Validate local properties.
                    if (!StringUtil.isDefined(getName()))
                        nestedMessages.addError("Missing repository name."); //$NON-NLS-1$

                    //
                    // Disable the repository if there's an error.
                    ConfigUtil.disableIfError(this, nestedMessages);
                }
            }
        }

        //
        // Specified by XMLBase
        //

        /**
         * Create a DOM that can be serialized.
         *
         * @param document The document factory.
         *
         * @return An element (not added to any document).
         */
        @Override
        public Element createElement(Document document)
        {
            final Element result = super.createElement(document);

            //
            // Save element properties.
            getIsEnabledImpl().append(result);

            //
            // Save constant property values.
            XMLUtil.setAttributeNS(result, Namespace.NULL, ATTR_NAME, getName());

            return result;
        }

        /**
         * Add type-specific attribute values to the object string.
         *
         * @param builder The string builder.
         * @param indent The indentation level.
         */
        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            final StringBuilder result = super.buildString(builder, indent);

            // Delegate to the proxy for enabled element string construction.
            StringUtil.toString(result, getIsEnabledImpl(), indent + 1);

            StringUtil.toString(result, "Name", getName(), indent + 1); //$NON-NLS-1$

            return result;
        }

        /**
         * Generate the hash code consistently with equals(). Note that search repository names are case-insensitive.
         *
         * @return The hash code.
         */
        @Override
        public int hashCode()
        {
            // The hash ignores case so that it stays consistent with equals. Names differing only
            // in case must hash alike for the set to find them.
            return HashCodeUtil.hashIgnoreCase(super.hashCode(), getName());
        }

        /**
         * Compare one search repository to another.
         *
         * @param other The other object.
         *
         * @return <code>true</code> if considered equivalent; <code>false</code> if not.
         */
        @Override
        public boolean equals(Object other)
        {
            // The base comparison must pass first; only then are the names compared.
            if (!super.equals(other))
                return false;

            if (other instanceof CFGSearchRepository)
            {
                final CFGSearchRepository om = (CFGSearchRepository) other;
                // A null name on both sides counts as equal, going by the method name's reference
                // comparison.
                return StringUtil.areReferencesEqualIgnoreCase(this.getName(), om.getName());
            }

            return false;
        }
    }
}
