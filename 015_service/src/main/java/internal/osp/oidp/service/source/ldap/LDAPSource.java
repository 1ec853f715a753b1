/*
 * Adapts an LDAP directory, reached through one JNDIStore, to the service's data-source contracts:
 * DN lookups, filter searches, attribute writes, object creation and deletion, authentication,
 * login-policy, effective-rights and health checks. The constructor decodes the admin password,
 * builds the store with this object as its first argument and registers one replica per enabled
 * server. Data operations then reach the store through getJNDIStore and rewrap JNDI exceptions.
 * Results pass through getObjectFromSearch, which re-encodes the DN, hex-encodes the GUID and
 * reorders naming values into a DataObject. The listener callbacks fill the counters,
 * spectrometers and connection-count fields that the monitoring getters read and the reset methods
 * replace.
 */
package internal.osp.oidp.service.source.ldap;

import internal.atlaslite.jcce.collections.CounterMap;
import internal.atlaslite.jcce.convenience.BindStringTo;
import internal.atlaslite.jcce.crypto.OneTimePad;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.expressions.matching.ldap.LdapFilterFactory;
import internal.atlaslite.jcce.expressions.searchfilter.SearchFilter;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.ldap.jndi.IJNDILogEventListener;
import internal.atlaslite.jcce.ldap.jndi.IJNDIMonitoringListener;
import internal.atlaslite.jcce.ldap.jndi.JNDIException;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionCommunication;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionDisabledAccount;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionDuplicateName;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionExpiredPassword;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionExpiringPassword;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionIncorrectPassword;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionIntruderDetection;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionLDAPServiceNotAvailable;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionRestrictedAccount;
import internal.atlaslite.jcce.ldap.jndi.JNDIExceptionSecretStoreLocked;
import internal.atlaslite.jcce.ldap.jndi.JNDILogEvent;
import internal.atlaslite.jcce.ldap.jndi.JNDIStore;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreReplica;
import internal.atlaslite.jcce.ldap.jndi.JNDIStoreSearchContext;
import internal.atlaslite.jcce.ldap.jndi.LDAPStorePlugin;
import internal.atlaslite.jcce.ldap.jndi.LDAPStorePluginEDir;
import internal.atlaslite.jcce.ldap.jndi.util.GetAttributes;
import internal.atlaslite.jcce.ldap.jndi.util.LdapGUID;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.entry.IField;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.logging.entry.schema.ObserverFields;
import internal.atlaslite.jcce.logging.entry.schema.TargetFields;
import internal.atlaslite.jcce.statistics.spectrometer.Spectrometer;
import internal.atlaslite.jcce.statistics.spectrometer.SpectrometerPairMap;
import internal.atlaslite.jcce.store.StorageCache;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.ClassUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.statistics.events.MonitoredEvent;
import internal.osp.common.statistics.monitoring.PerSecond;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.OSPTrustUtil;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.health.OSPHealthComponent;
import internal.osp.framework.logging.OSPLogging;
import internal.osp.framework.monitoring.MonitorSystemEvents;
import internal.osp.framework.monitoring.api.MonitoringSchemaDataSet;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.framework.util.net.client.OSP_SocketFactory;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.configuration.datasource.CFGAttributeInfo;
import internal.osp.oidp.configuration.datasource.ldap.CFGLDAPDataSource;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.LoginPolicyCheckResult;
import internal.osp.oidp.service.principal.store.InstanceDataStore;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.provisioning.PrincipalExistsException;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.source.IDataSource;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceHasNativeSearchImpl;
import internal.osp.oidp.service.source.data.IDataSourceHasCreateObject;
import internal.osp.oidp.service.source.data.IDataSourceHasLoginPolicy;
import internal.osp.oidp.service.source.data.IDataSourceHasNativeSearch;
import internal.osp.oidp.service.source.data.IDataSourceHasSetAttributes;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.PseudoAttribute;
import internal.osp.oidp.service.source.data.StringObjectIdentifier;
import internal.osp.oidp.service.source.data.ldap.LdapDataSourceContext;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiringException;
import internal.osp.oidp.service.source.exceptions.SecretStoreLockedException;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;
import internal.osp.oidp.service.source.ldap.dnexp.DnCompound;
import internal.osp.oidp.service.source.ldap.dnexp.DnEqual;
import internal.osp.oidp.service.source.ldap.dnexp.DnExpressionFactory;
import internal.osp.oidp.service.source.ldap.jndi.JNDIOperationDescriptor;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.LDAPDataSetReplicaId;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetAggregatedOperationsImpl;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetConfigurationImpl;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetConnectionReservationsImpl;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetCurrentConnectionsImpl;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetLastNOperationsImpl;
import internal.osp.oidp.service.source.ldap.monitoring.dataset.impl.LDAPDataSetLoadBalancingImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.naming.InvalidNameException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;

/**
 * Implementation of {@link IDataSource} for querying LDAP-based data stores.
 */
public class LDAPSource extends DataSourceHasNativeSearchImpl<CFGLDAPDataSource> implements IDataSource, IDataSourceHasNativeSearch, IDataSourceHasSetAttributes, IDataSourceHasCreateObject, IDataSourceHasLoginPolicy, HasEffectiveRightsCheck, IJNDIMonitoringListener, IJNDILogEventListener
{
    /**
     * Name of the DN pseudo attribute. compile switches to the DN expression factory when any
     * target attribute maps to this name. getObjectFromSearch looks up the attribute info under
     * this name to choose how the DN is re-encoded. DnAttribute reports it as its name, so callers
     * can ask for an object's DN like any other attribute.
     */
    public static final String DN = "{$dn}";

    /** JNDI SSL Socket Factory classname. */
    public static final String JNDI_SSL_SOCKET_FACTORY_CLASSNAME = OSP_SSLSocketFactory.class.getName();

    /** JNDI Socket Factory classname. */
    public static final String JNDI_SOCKET_FACTORY_CLASSNAME     = OSP_SocketFactory.class.getName();

    /** Message type: restarting the entire replica set. */
    public static final String TYPE_REPLICA_RESTART_ALL      = "oidp.ldapsource.replica.restart.all";

    /** Message type: restarting some but not all of the replica set. */
    public static final String TYPE_REPLICA_RESTART_SOME     = "oidp.ldapsource.replica.restart.some";

    /** Message type: there are no replicas in the replica set. */
    public static final String TYPE_REPLICA_ZERO_DEFINED     = "oidp.ldapsource.replica.zero.defined";

    protected static final String KEY_REPLICA = LDAPSource.class.getName() + ".replica";

    /**
     * Characters that should be escaped when using LDAP attribute values in
     * search filters.
     */
    private static final char[] TO_BE_ESCAPED      = {'\\',       '*',       '(',       ')',       0};

    /** Mappings for escapable characters to escape sequences. */
    private static final String[] ESCAPE_SEQUENCES = {"\\5c", "\\2a", "\\28", "\\29", "\\00"};

    /** The JNDI store to which this <code>LDAPSource</code> is a front-end. */
    private final JNDIStore m_store;

    /** Lock to ensure safe reads and writes to the cache. */
    private final ReadWriteLock m_schemaCacheLock = new ReadWriteLock();

    /**
     * A cache for the schema. This will be populated lazily and, once populated,
     * this will be immutable.
     */
    private IdentitySchema m_schemaCache;

    /**
     * Set only once the JNDI store has really been shut down, either by a forced shutDown or by
     * isShutDown finding the store ready. A non-forced shutDown leaves it false, so later
     * isShutDown calls keep polling the store until they finish the job.
     */
    private boolean m_bShutdown = false;

    /**
     * Creates an instance of <code>LDAPSource</code>.
     *
     * @param config
     *          The OSP configuration object.
     * @param service
     *          The NIDP service to which this object belongs.
     * @param properties
     *          The arbitrary properties associated with this data source
     *          instance.
     * @throws CoreException
     *          Unexpected error while initializing this object.
     */
    public LDAPSource(final CFGLDAPDataSource config,
                      final NIDPAuthenticationService service,
                      final Properties properties) throws CoreException
    {
        super(config, service, properties);
        // Any failure in the block below, including an Error or a runtime exception from password
        // decoding, plugin loading or replica setup, reaches the outer catch and is rewrapped as
        // one CoreException that names the configured identifier.
        try
        {
            // One builder is shared by every replica constructed below and is closed by
            // try-with-resources when the block ends, whether setup succeeds or throws.
            try (LogMessageBuilder sbBuild = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
            {
                // Use the tenant's password loader if there is one; otherwise decode the configured password.
                PasswordHolder hPassword = null;
                // The loader path passes the configured admin password to OSPTrustUtil without
                // looking at it, so the password-encoding setting is consulted only when the
                // tenant has no loader.
                if (getService().getTenant().getPasswordLoader() != null)
                    hPassword = OSPTrustUtil.getPassword(getConfig().getAdminPassword(), getService().getTenant().getPasswordLoader());
                else {
                    String pass = getConfig().getAdminPassword();
                    CFGLDAPDataSource.PasswordEncoding enc = getConfig().getPasswordEncoding();
                    // An encoding other than XOR or BASE_64 leaves the configured string
                    // unchanged. If getPasswordEncoding returned null, the switch itself would
                    // throw NullPointerException, which the outer catch turns into the
                    // initialization CoreException.
                    switch (enc) {
                        case XOR:
                            // The XOR value is stored as Base64 text, so it is decoded to raw
                            // bytes first.
                            byte[] data = Base64Util.decode(pass);

                            // The return value of decrypt is not used, so the code relies on it
                            // changing data in place. The key is the service id followed by the
                            // tenant id, turned into bytes by String.getBytes with the platform
                            // default charset, so the same configuration decodes only under the
                            // same service and tenant ids.
                            OneTimePad.decrypt(data,
                                               (getService().getId() + getService().getTenant().getId()).getBytes());

                            // The decrypted bytes are read back as UTF-8 text.
                            pass = StringUtil.toUTF8String(data);

                            break;
                        case BASE_64:
                            // BASE_64 encoding is plain Base64 of the UTF-8 password bytes, with
                            // no key involved.
                            pass = StringUtil.toUTF8String(Base64Util.decode(pass));
                            break;
                    }

                    // Both branches end with a holder, which the finally block closes once the
                    // store has been constructed.
                    hPassword = new PasswordHolder(pass.toCharArray());
                }

                try {
                    // The store receives this object, the tenant, an AuditAdapter over the tenant,
                    // an optional directory plugin, the configured id and display name, the admin
                    // name and password holder, the directory type and the binary attribute names.
                    // A plugin is created from the configured class name, loaded with
                    // LDAPStorePlugin as the expected type, only when that name is defined;
                    // otherwise null is passed.
                    m_store = new JNDIStore(this,
                                            getService().getTenant(),
                                            new AuditAdapter(getService().getTenant()),
                                            ((StringUtil.isDefined(getConfig().getDirTypePluginJavaClass())) ? ClassUtil.getInstanceFromClass(ClassUtil.getClassFromName(this, getConfig().getDirTypePluginJavaClass(), LDAPStorePlugin.class)) : null),
                                            getConfig().getId(),
                                            getConfig().getDisplayName(),
                                            getConfig().getAdminUsername(),
                                            hPassword,
                                            getConfig().getDirType(),
                                            getConfig().getBinaryAttributes());
                } finally {
                    // The finally closes the holder even when JNDIStore construction throws, so
                    // the decoded password is not left open on the failure path.
                    hPassword.close();
                }

                // Logger, rebind permission and idle timeout are set on the store before any
                // replica is registered in the loop below.
                m_store.setLogger(getService().getLogging());
                m_store.setUserConnectionRebindAllowed(getConfig().isRebindAllowed());
                m_store.setIdleLdapConnectionTimeout(getConfig().getIdleTimeout());

                // Each enabled server becomes one replica. With no enabled servers none is
                // created, and performHealthCheck later reports the zero-replica warning.
                for (CFGLDAPDataSource.CFGLDAPServer server : getConfig().getEnabledServers())
                {
                    // Each server gets its own terse label in the shared builder, so replica setup
                    // output is grouped per server.
                    StringUtil.labelTerse(sbBuild, "LDAP server", 0);

                    JNDIStoreReplica.JNDIStoreReplicaParams jsp;

                    jsp = new JNDIStoreReplica.JNDIStoreReplicaParams();
                    jsp.setHost(server.getHost());
                    jsp.setPort(server.getPort());

                    // Three cases: TRUE asks for a secure connection, FALSE for a plain one, and
                    // any other value, null included since == is used, leaves the secure flag
                    // unset and turns on StartTLS.
                    if (server.getSecureConnection() == CFGLDAPDataSource.SecureConnection.TRUE)
                    {
                        jsp.setSecureConnection(true);
                    }
                    else if (server.getSecureConnection() == CFGLDAPDataSource.SecureConnection.FALSE)
                    {
                        jsp.setSecureConnection(false);
                    }
                    else
                    {
                        jsp.setStartTls(true);
                    }

                    // Both timeouts are final locals, so each branch of the two chains below must
                    // assign exactly once.
                    final long lBindTimeout;
                    final long lReadTimeout;
                    // Bind timeout falls back from server to data source to the OSPContext
                    // default, and zero or negative counts as unset. For example, server 0 and
                    // data source 5000 give 5000; server 0 and data source 0 give the OSPContext
                    // value.
                    if (server.getBindTimeout() > 0)
                    {
                        lBindTimeout = server.getBindTimeout();
                    }
                    else if (getConfig().getBindTimeout() > 0)
                    {
                        lBindTimeout = getConfig().getBindTimeout();
                    }
                    else
                    {
                        lBindTimeout = OSPContext.getLdapBindTimeoutMillis();
                    }

                    // Read timeout uses >= 0, so zero is a real setting here, unlike bind timeout.
                    // Server 0 gives 0 even if the data source sets 3000; only a negative value
                    // falls through to the next level.
                    if (server.getReadTimeout() >= 0)
                    {
                        lReadTimeout = server.getReadTimeout();
                    }
                    else if (getConfig().getReadTimeout() >= 0)
                    {
                        lReadTimeout = getConfig().getReadTimeout();
                    }
                    else
                    {
                        lReadTimeout = OSPContext.getLdapReadTimeoutMillis();
                    }

                    jsp.setBindTimeout(lBindTimeout);
                    jsp.setReadTimeout(lReadTimeout);

                    // Both socket factory class names are set on every replica, whatever its
                    // secure setting.
                    jsp.setMaxConnections(server.getMaxConnections());
                    jsp.setSocketFactoryClassname(JNDI_SOCKET_FACTORY_CLASSNAME);
                    jsp.setSecureSocketFactoryClassname(JNDI_SSL_SOCKET_FACTORY_CLASSNAME);

                    // The new replica is not kept here. It receives the store from getJNDIStore,
                    // and getReplicas later reads the replicas back from that store. Its display
                    // name is the data source display name, a slash and the server id.
                    new JNDIStoreReplica(server.getId(),
                                         getConfig().getDisplayName() + '/' + server.getId(),
                                         getJNDIStore(),
                                         jsp,
                                         sbBuild, 1);
                }

                // Registers DnAttribute, whose value is the object's string identifier, under the
                // DN pseudo attribute name.
                addPseudoAttribute(new DnAttribute());
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable means even an Error raised during setup surfaces as a
            // CoreException with the original cause attached.
            throw new CoreException("LDAP store with encountered an initialization error; identifier: " + getConfig().getId(), e);
        }
    }

    @Override
    public boolean isId(final String sId)
    {
        return StringUtil.areReferencesEqual(sId, getConfig().getId());
    }

    /**
     * Automatically configures an instance data store using the configured
     * attribute name, or the directory type plugin's default one.
     *
     * @return Newly-created instance data store, or <code>null</code> if one
     *         could not be created with the available information.
     */
    @Override
    public InstanceDataStore getDefaultInstanceDataStore()
    {
        // The configured attribute name wins. The directory plugin's default name is used only
        // when nothing is configured, and if neither is defined no instance store is attempted and
        // null is returned.
        String sAttrName = getConfig().getInstanceStoreAttributeName();
        if (!StringUtil.isDefined(sAttrName))
            sAttrName = getDirTypePlugin().getDefaultOidpTrustStoreAttributeName();

        if (StringUtil.isDefined(sAttrName))
        {
            try
            {
                // An initialization failure is logged as a configuration warning and becomes a
                // null result instead of propagating to the caller.
                return autoConfigureInstanceDataStore(sAttrName, getConfig().getInstanceStoreSymmetricKeyRefNId());
            }
            catch (CoreInitializationException e)
            {
                LogEntry entry = getService().getLogging().buildConfigurationLog("Unable to automatically configure instance data store", e, Level.WARNING);

                getService().getLogging().log(entry);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getStoreIdentifier() throws CoreExceptionWithOutcome
    {
        try
        {
            // Any JNDI failure is reported with a SERVICE_UNAVAILABLE outcome.
            return getJNDIStore().getStoreIdentifier();
        }
        catch (JNDIException e)
        {
            throw new CoreExceptionWithOutcome("Error obtaining LDAP store identifier", XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getPrincipalObjectClassname()
    {
        // Object class, GUID attribute and naming attributes all come from the directory-type
        // plugin held by the store, so they change with the configured directory type.
        return getDirTypePlugin().getUserClassName();
    }

    /** {@inheritDoc} */
    @Override
    public String getPrincipalGuidAttrName()
    {
        // search and getObjectFromSearch both read this name: search uses it to remove duplicate
        // results and getObjectFromSearch stores the hex GUID under it.
        return getDirTypePlugin().getGUIDAttributeName();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<? extends String> getPrincipalNamingAttrNames()
    {
        // handleNamingAttributes walks these names to reorder multi-valued naming attributes.
        return getDirTypePlugin().getSearchUserAttrNames();
    }

    /** {@inheritDoc} */
    @Override
    public Collection<? extends String> getCreatePrincipalNamingAttrNames()
    {
        return getDirTypePlugin().getCreateUserNamingAttrNames();
    }

    @Override
    public CompiledMatchingExpression compile(final MatchingExpression expr, final AttrNameMapper mapper, final Collection<? extends String> targetAttrNames) throws ExpressionException
    {
        // An expression that is already compiled is returned as is, without mapping its names.
        if (expr instanceof CompiledMatchingExpression)
            return (CompiledMatchingExpression) expr;

        String name;
        boolean useDn = false;
        // Every group of target attribute names is scanned. Each name is mapped through the
        // mapper, and the raw name is kept when the mapper returns null. The first name that
        // resolves to the DN pseudo attribute ends both loops through the Outer label.
        Outer: for (Collection<String> names : expr.getTargetAttributeNames())
        {
            for (String attrName : names)
            {
                name = mapper.map(attrName);
                if (name == null) name = attrName;

                if (DN.equals(name))
                {
                    useDn = true;
                    break Outer;
                }
            }
        }

        // One DN reference anywhere sends the whole expression to DnExpressionFactory, which also
        // receives this source; otherwise it is compiled into an LDAP filter. For example, a
        // clause on mail combined with a clause whose name maps to the DN pseudo attribute is
        // compiled entirely by the DN factory.
        return useDn ? DnExpressionFactory.getInstance().compile(expr, mapper, this) : LdapFilterFactory.getInstance().compile(expr, mapper);
    }

    @Override
    protected DataObject getAttributesImpl(final DataSourceContext context, final ObjectIdentifier oid, final Collection<? extends String> attrNames) throws CoreException
    {
        // Only string identifiers are accepted, because the string is used as the DN. Since
        // getObject returns null on a JNDI failure, an entry that cannot be read yields null here
        // rather than an exception.
        if ((oid != null) && (oid.hasStringIdentifier()))
        {
            return getObject(context, oid.getStringIdentifier(), attrNames);
        }
        else
        {
            // A null identifier, or one without a string form, is a SEVERE CoreException.
            throw new CoreException(new LoggableMessage("Invalid object identifier type", Level.SEVERE));
        }
    }

    @Override
    protected Collection<? extends DataObject> searchImpl(final DataSourceContext context, final CompiledMatchingExpression expr, SourceAttrValues srcVals, final Collection<? extends String> targetAttrNames, final boolean bMultiValued)
    {
        try
        {
            // DN expressions are resolved by reading entries directly by DN rather than by a
            // filter search.
            if (expr instanceof DnEqual || expr instanceof DnCompound)
            {
                DataObject oMatch = null;

                if (expr instanceof DnEqual)
                {
                    oMatch = getObject(context, (DnEqual) expr, srcVals, targetAttrNames);
                }
                else
                {
                    DnCompound comp = (DnCompound) expr;

                    // Compound DN expression: its DN clauses are tried in order and the first one
                    // that resolves wins; the remaining clauses are not read.
                    for (DnEqual eq : comp.getDnClauses())
                    {
                        oMatch = getObject(context, eq, srcVals, targetAttrNames);

                        if (oMatch != null)
                            break;
                    }

                    // Only when no DN clause matched is the OR clause passed back to the inherited
                    // search entry point, which may return several objects.
                    if (oMatch == null && comp.getOrClause() != null)
                        return search(context, comp.getOrClause(), srcVals, targetAttrNames, bMultiValued);
                }

                // A DN lookup yields at most one object, or an empty list when nothing resolved.
                return oMatch != null ? Collections.singleton(oMatch) : Collections.<DataObject>emptyList();
            }

            // Source values are wrapped in EscapedSourceValues, so every value substituted into
            // the filter text goes through escapeValue first.
            LdapFilterFactory fact  = LdapFilterFactory.getInstance();
            String            sExpr = fact.construct(expr,
                                                     new EscapedSourceValues(srcVals),
                                                     new NullAttrNameMapper());
            return search(context, sExpr, targetAttrNames, bMultiValued);
        }
        catch (Throwable e)
        {
            // Any failure, even during filter construction, is logged as a warning and returns an
            // empty collection, so callers cannot tell an error from no match.
            LogEntry entry = getService().getLogging().buildAuthenticationLog("Error while searching for user a with a MatchingExpression. Returning zero objects.", e, Level.WARNING);

            getService().getLogging().log(entry);
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<? extends DataObject> searchImpl(DataSourceContext context, SearchFilter filter, SourceAttrValues srcVals, Collection<? extends String> targetAttrNames, boolean bMultiValued)
    {
        try
        {
            // The filter renders itself to LDAP filter text with escaped source values; errors end
            // in an empty result exactly as in the expression overload.
            return search(context, filter.toString(new EscapedSourceValues(srcVals)), targetAttrNames, bMultiValued);
        }
        catch (Throwable e)
        {
            LogEntry entry = getService().getLogging().buildAuthenticationLog("Error while searching for user a with a SearchFilter. Returning zero objects.", e, Level.WARNING);

            getService().getLogging().log(entry);
            return Collections.emptyList();
        }
    }

    private Collection<? extends DataObject> search(DataSourceContext context, String sExpr, Collection<? extends String> targetAttrNames, boolean bMultiValued)
    {
        // Returns the matching entries as DataObjects, deduplicated by GUID. The builder collects
        // search output at FINER and FINEST and is closed at the end of the method.
        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            builder.append("Search for LDAP principal:\n");

            int     depth = 1;
            boolean bAdded = false;
            // bAdded records that the GUID attribute was added only for deduplication, so it can
            // be cleared before returning. Single-valued searches never get the GUID added, and
            // their results are deduplicated only if the caller asked for the GUID.
            if (bMultiValued && !targetAttrNames.contains(getPrincipalGuidAttrName()))
            {
                // Obtain the object GUID so that duplicates can be removed.
                Collection<String> temp = newAttrNameSet(targetAttrNames.size() + 1);

                temp.addAll(targetAttrNames);
                temp.add(getPrincipalGuidAttrName());
                bAdded      = true;
                targetAttrNames = temp;
            }

            final JNDIStore      ldap = getJNDIStore();
            StringUtil.toStringAbbreviatedVerbose(builder, "Store", ldap, depth);

            Collection<? extends JNDIStoreSearchContext> contexts;
            // Search contexts come only from an LdapDataSourceContext. Any other context type, or
            // null, gives none, and the search falls back to the single search from the empty base
            // below.
            if (context instanceof LdapDataSourceContext)
                contexts = ((LdapDataSourceContext) context).getSearchContexts();
            else
                contexts = Collections.emptyList();

            Iterator<SearchResult> iResults = null;
            if (!contexts.isEmpty())
            {
                final List<SearchResult> searchResults = new ArrayList<>();
                // Each context is searched with its own base DN and scope. A multi-valued search
                // collects results from every context. A single-valued search stops after the
                // first context that returns anything, but keeps all of that context's results: if
                // context A finds nothing and context B finds two entries, both are returned.
                for (JNDIStoreSearchContext lc : contexts)
                {
                    final String                  startDn = lc.getContext();
                    Iterator<SearchResult> tempResults;

                    try
                    {
                        tempResults = ldap.doAdminSearch(startDn, sExpr, targetAttrNames, lc.getScope().toNumber(), context, builder, depth);

                        if (tempResults != null)
                        {
                            if (tempResults.hasNext())
                            {
                                while (tempResults.hasNext())
                                    searchResults.add(tempResults.next());

                                if (!bMultiValued)
                                    break;
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // A failure in one context is logged and the loop moves on to the next
                        // context, so one bad base DN does not cancel the whole search.
                        StackUtil.logThrowable("Unexpected error while searching for object", e, getService().getLogging());
                    }


                    if (!bMultiValued)
                    {
                        if (!searchResults.isEmpty())
                            break;
                    }
                }

                // All collected results are turned into one iterator, so the conversion loop below
                // handles both paths the same way.
                iResults = searchResults.iterator();
            }
            else
            {
                try
                {
                    // With no contexts, the admin search starts at the empty DN with scope value
                    // 2. Any exception leaves iResults null, which the loop below treats as no
                    // results.
                    iResults = ldap.doAdminSearch("", sExpr, targetAttrNames, 2, context, builder, depth);
                }
                catch (Exception e)
                {
                    // A failed search yields no results
                }
            }

            Collection<DataObject> users = new ArrayList<>();

            // The found-objects header is written only when terse logging is on and at least one
            // result exists.
            if (builder.isLoggableTerse() && (iResults != null) && iResults.hasNext())
                StringUtil.labelTerse(builder, "Found objects", depth);

            while ((iResults != null) && iResults.hasNext())
            {
                SearchResult result = iResults.next();

                if (builder.isLoggableTerse())
                    builder.append(StringUtil.getSpaces(depth + 1)).append(result.getName()).append('\n');

                // Passing null as the source DN makes the object's identifier the server's full
                // name for the entry. A result that cannot be converted comes back null and is
                // dropped.
                DataObject candidate = getObjectFromSearch(result, null, targetAttrNames);

                if (candidate != null)
                {
                    // A candidate is dropped when its first GUID value equals the first GUID of an
                    // object already kept, checked against every kept object in turn. Objects
                    // without a GUID are always kept. For example, one entry found under two
                    // overlapping contexts is returned once.
                    String sGuid = CollectionUtil.getFirst(candidate.getAttributes().get(getPrincipalGuidAttrName()));

                    boolean bInclude = true;

                    if (sGuid != null) {
                        for (DataObject existing : users) {
                            if (sGuid.equals(CollectionUtil.getFirst(existing.getAttributes().get(getPrincipalGuidAttrName())))) {
                                bInclude = false;
                                break;
                            }
                        }
                    }

                    if (bInclude)
                        users.add(candidate);
                }
            }

            // Each kept object has the GUID attribute set to null, so the value added only for
            // deduplication is not handed back to callers who did not request it.
            if (bAdded) {
                for (DataObject user : users) {
                    user.setAttribute(getPrincipalGuidAttrName(), (Collection<? extends String>) null);
                }
            }

            return users;
        }
    }

    private DataObject getObject(DataSourceContext context, DnEqual expr, SourceAttrValues srcVals, Collection<? extends String> targetAttrNames)
    {
        String sDn;
        // A constant DN is used as is; otherwise the first value of the named source attribute
        // supplies the DN.
        if (expr.isConstant())
            sDn = expr.getConstantValue();
        else
            sDn = CollectionUtil.getFirst(srcVals.getValues(expr.getSrcAttrName()));

        DataObject user = null;
        // An undefined DN returns null without contacting the store.
        if (StringUtil.isDefined(sDn))
            user = getObject(context, sDn, targetAttrNames);

        return user;
    }

    private DataObject getObject(DataSourceContext context, String sDn, Collection<? extends String> targetAttrNames)
    {
        // A null attribute list becomes an empty list before it reaches the store.
        if (targetAttrNames == null)
            targetAttrNames = Collections.emptyList();

        try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            // sDn is passed as the source DN, so the object's identifier is the DN the caller
            // asked for rather than the name the server returns.
            return getObjectFromSearch(getJNDIStore().getObject(sDn, targetAttrNames, context, builder, 0), sDn, targetAttrNames);
        }
        catch (JNDIException e)
        {
            // Every JNDIException is logged at trace level only and turned into null, so a missing
            // entry and a store error look the same to callers.
            if (getService().getLogging().isLoggableTrace())
                getService().getLogging().logTrace("Failed to find user with DN " + sDn, e);

            return null;
        }
    }

    private String handleDn(CFGAttributeInfo attrInfo, String sInDn)
    {
        // Re-encodes a DN using the DN pseudo attribute's info: input decoding runs first, then
        // output encoding, and stripTreeName runs last on whatever results. Input HEX with default
        // output turns hex text back into the plain DN before stripping, while default input with
        // BASE64 output means stripTreeName receives Base64 text.
        String sDn = sInDn;

        // Without attribute info the DN only goes through stripTreeName.
        if (attrInfo != null)
        {
            switch (attrInfo.getInEncoding())
            {
                case BASE64:
                    sDn = StringUtil.toUTF8String(Base64Util.decode(sDn));
                    break;

                case HEX:
                    sDn = StringUtil.toUTF8String(HexUtil.hexToBytes(sDn));
                    break;

                default:
                    break;
            }

            switch (attrInfo.getOutEncoding())
            {
                case BASE64:
                    sDn = Base64Util.encode(StringUtil.toUTF8Bytes(sDn));
                    break;

                case HEX:
                    sDn = HexUtil.bytesToHex(StringUtil.toUTF8Bytes(sDn));
                    break;

                default:
                    break;
            }
        }

        // stripTreeName runs on every path, encoded or not.
        return LDAPStorePluginEDir.stripTreeName(sDn);
    }

    private String handleGuid(Attributes attrs) throws CoreExceptionWithOutcome
    {
        // Returns null when the entry has no GUID attribute, so the raw value in the map is then
        // left as it is.
        if (attrs.get(getPrincipalGuidAttrName()) != null)
        {
            final Object guidObj;
            try
            {
                guidObj = GetAttributes.getByteArrayLDAPAttr(attrs, getPrincipalGuidAttrName());
            }
            catch (JNDIException e)
            {
                throw new CoreExceptionWithOutcome("Unexpected LDAP error while obtaining object GUID", XdasOutcome.XDAS_OUT_FAILURE, e);
            }

            byte[] rb = null;
            // The value may come back as a String, turned into bytes with the platform default
            // charset, or as a byte array; any other type, or null, throws with a SERVICE_ERROR
            // outcome.
            if (guidObj instanceof String)
                rb = ((String) guidObj).getBytes();
            else if (guidObj instanceof byte[])
                rb = (byte[]) guidObj;
            else if (guidObj != null)
                throw new CoreExceptionWithOutcome("Unknown GUID object type: " + guidObj.getClass().getName(), XdasOutcome.XDAS_OUT_SERVICE_ERROR);
            else
                throw new CoreExceptionWithOutcome("Unexpected error while obtaining object GUID: GUID value is null.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);

            // LdapGUID turns the bytes into the hex text that is stored as the GUID value and
            // compared by the deduplication in search.
            return new LdapGUID(rb).getAsHexString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Moves the naming attribute value found in the DN to the front of a
     * multi-valued naming attribute.
     */
    @SuppressWarnings("unchecked")
    private Map<? extends String, ? extends Collection<? extends String>> handleNamingAttributes(String dn, Map<? extends String, ? extends Collection<? extends String>> recs)
    {
        // For each naming attribute with more than one value, the value named in the DN is moved
        // to the front, so CollectionUtil.getFirst picks it. With DN cn=bob and cn values [robert,
        // bob], the result is [bob, robert]. Single-valued attributes, DNs without that attribute,
        // and lists that already start with it are left alone.
        for (String namingAttributeName : getPrincipalNamingAttrNames())
        {
            Collection<? extends String> values = recs.get(namingAttributeName);
            if ((values != null) && (values.size() > 1))
            {
                String naDnVal = GetAttributes.getNameFromDN(dn, namingAttributeName);
                if (StringUtil.isDefined(naDnVal) && !naDnVal.equals(CollectionUtil.getFirst(values)))
                {
                    // If the DN value is not among the values, remove does nothing and the DN
                    // value is still inserted at the front: [robert, rob] with bob in the DN
                    // becomes [bob, robert, rob]. The unchecked cast writes into recs, so the map
                    // passed in must accept put.
                    List<String> reordered = new ArrayList<>(values);
                    reordered.remove(naDnVal);
                    reordered.add(0, naDnVal);

                    ((Map<String, Collection<? extends String>>) recs).put(namingAttributeName, reordered);
                }
            }
        }

        return recs;
    }

    private DataObject getObjectFromSearch(SearchResult result, String sSrcDn, Collection<? extends String> targetAttrNames)
    {
        DataObject dataObj = null;
        try
        {
            // A null result throws inside the try, so it is logged like any other failure and ends
            // as a null return.
            if (result == null)
                throw new CoreException(new LoggableMessage("Could not get search result from LDAP server.", Level.WARNING));
            else
            {
                // A caller-supplied source DN overrides the server's full name, so lookups by DN
                // keep the DN they were asked for.
                String                         name     = StringUtil.isDefined(sSrcDn) ? sSrcDn : result.getNameInNamespace();
                // The DN pseudo attribute's info decides how handleDn re-encodes the DN; without
                // it the DN is only passed through stripTreeName.
                CFGAttributeInfo        attrInfo       = getAttrInfo(DN);
                String                         sDn      = handleDn(attrInfo, name);
                Attributes                     attrs    = result.getAttributes();
                Map<? extends String, ? extends Collection<? extends String>> attrMap;

                // Missing or empty attributes still produce an object with the DN identifier, just
                // with an empty attribute map.
                if (attrs != null && attrs.size() != 0)
                {
                    attrMap = newAttrValueMap(attrs.size());

                    Map<String, Collection<? extends Object>> ldapAttrMap = newAttrValueMap(attrs.size());
                    // Raw JNDI values are copied for each attribute ID; an attribute with no
                    // values maps to an empty list instead of being dropped.
                    for (Attribute attr : Collections.list(attrs.getAll()))
                    {
                        if (attr.size() == 0)
                        {
                            ldapAttrMap.put(attr.getID(), Collections.<Object> emptyList());
                        }
                        else
                        {
                            ldapAttrMap.put(attr.getID(), Collections.list(attr.getAll()));
                        }
                    }

                    // The raw GUID value is replaced by its hex form under the plugin's GUID
                    // attribute name before the values are converted to strings.
                    final String guid = handleGuid(attrs);
                    if (StringUtil.isDefined(guid))
                        ldapAttrMap.put(getPrincipalGuidAttrName(), Collections.singleton(guid));

                    // convertFromGet turns the raw values into string collections; the
                    // naming-attribute reorder then runs on that converted map.
                    attrMap = handleNamingAttributes(sDn, convertFromGet(ldapAttrMap));
                }
                else
                {
                    attrMap = Collections.emptyMap();
                }

                // Attribute-name case sensitivity is taken from this source's setting.
                dataObj = new DataObjectImpl(new StringObjectIdentifier(sDn), attrMap, areAttributeNamesCaseSensitive());
            }
        }
        catch (Throwable e)
        {
            // Every failure, including a GUID of unknown type, is logged and turns into a null
            // object instead of an exception.
            StackUtil.logThrowable("Unexpected error in LDAP search", e, getService().getLogging());
            dataObj = null;
        }

        return dataObj;
    }

    @Override
    protected IdentitySchema getNativeIdentitySchema() throws CoreExceptionWithOutcome
    {
        try (LogMessageBuilder sbStat = LogMessageBuilder.newInstance(getService().getLogging())) {
            IdentitySchema schema;

            // The cached schema is read under the read lock; once set, nothing in this class
            // clears it again.
            try (ReadWriteLock.LockState state = m_schemaCacheLock.lockForRead()) {
                schema = m_schemaCache;
            }

            if (schema == null) {
                // The schema is fetched outside any lock, so concurrent first callers may each
                // fetch it. Under the write lock the first stored copy is kept and later callers
                // return that copy, so every caller ends up with the same instance.
                schema = getJNDIStore().getIdentitySchema(null, sbStat, 0);

                try (ReadWriteLock.LockState state = m_schemaCacheLock.lockForWrite()) {
                    if (m_schemaCache == null) {
                        m_schemaCache = schema;
                    } else {
                        schema = m_schemaCache;
                    }
                }
            }

            return schema;
        } catch (JNDIException e) {
            // JNDI failures while fetching the schema are reported with a FAILURE outcome.
            throw new CoreExceptionWithOutcome("Unable to retrieve LDAP schema.", XdasOutcome.XDAS_OUT_FAILURE, e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setAttributes(final DataSourceContext context,
                              final ObjectIdentifier oid,
                              final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> writes) throws CoreExceptionWithOutcome
    {
        // Only string identifiers are accepted. An undefined DN or an empty write collection is a
        // silent no-op rather than an error.
        if ((oid != null) && (oid.hasStringIdentifier()))
        {
            final String sDn = oid.getStringIdentifier();
            if ((!StringUtil.isDefined(sDn)) || (CollectionUtil.isEmpty(writes)))
            {
                // Value to be written appears to be null or empty: skipping update.
            }
            else
            {
                try (LogMessageBuilder sbWork = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
                {
                    // convertForSet converts the writes into the form the store's modifyAttributes
                    // accepts before they are sent.
                    getJNDIStore().modifyAttributes(sDn, convertForSet(writes), context, sbWork, 0);
                }
                catch (JNDIException e)
                {
                    throw new CoreExceptionWithOutcome("LDAP error while writing attributes.", XdasOutcome.XDAS_OUT_FAILURE, e);
                }
            }
        }
        else
        {
            throw new CoreExceptionWithOutcome("Invalid object identifier", XdasOutcome.XDAS_OUT_INVALID_IDENTITY);
        }
    }

    @Override
    public void shutDown(final boolean bForced)
    {
        // A non-forced shutdown only asks the store to begin shutting down and leaves the flag
        // clear, so isShutDown completes it later once the store reports ready. A forced shutdown
        // stops the store at once. After the flag is set, further calls do nothing.
        if (m_bShutdown)
            return;

        if (!bForced)
        {
            getJNDIStore().initiateShutdown();
        }
        else
        {
            getJNDIStore().shutdown();
            m_bShutdown = true;
        }
    }

    @Override
    public boolean isShutDown()
    {
        if (m_bShutdown)
            return true;

        // isShutDown has a side effect: the first call that finds the store ready performs the
        // final shutdown and sets the flag.
        if (getJNDIStore().isReadyForShutdown())
        {
            // Make sure we don't come through here again, since we just shut down.

            getJNDIStore().shutdown();
            m_bShutdown = true;

            return true;
        }
        else
            return false;
    }

    /**
     * Gets the current load on this data source. If the LDAP store provides a
     * single data point, then it will be returned. If the LDAP store provides
     * more than one data point, then they will be averaged.
     *
     * @return This data source's load, or 0 if no load data is provided by the
     *         LDAP store.
     */
    @Override
    public int getLoad()
    {
        // Integer division truncates the average: loads 3 and 4 sum to 7 and give 3. An empty
        // collection returns 0 rather than dividing by zero.
        final Collection<Integer> values = getJNDIStore().getLoad();
        if (!values.isEmpty())
        {
            int iTotal = 0;
            for (Integer i : values)
                iTotal += i;

            return iTotal / values.size();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Gets an XML document that reflects the contents of the JNDI store that
     * backs this <code>LDAPSource</code>.
     *
     * @return XML document that reflects the contents of the JNDI store that
     *         backs this <code>LDAPSource</code>.
     */
    public Document getStoreXml()
    {
        try
        {
            // On an XML stream error the failure is logged and a new empty document is returned
            // instead of throwing.
            return XMLUtil.toDocument(getJNDIStore());
        }
        catch (XMLStreamException e)
        {
            StackUtil.logThrowable("Unexpected error getting JNDI store XML", e, OSPLogging.getLogger());
            return XMLUtil.newDocument();
        }
    }

    /**
     * Return the JNDI Store for this LDAP Store (entry point)
     *
     * @return The JNDI Store for this LDAP Store (entry point)
     */
    protected JNDIStore getJNDIStore()
    {
        // Store calls in this class go through this accessor rather than the field, so a subclass
        // override changes the store all of them reach.
        return m_store;
    }

    /** {@inheritDoc} */
    @Override
    public DataObject createObject(final ObjectIdentifier oidParent,
                                   final String sNamingAttrName,
                                   final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> initWrites,
                                   final DataSourceContext context,
                                   final LogMessageBuilder builder,
                                   final int depth) throws CoreException, PrincipalExistsException
    {
        if ((oidParent != null) && (oidParent.hasStringIdentifier()))
        {
            // A naming attribute name is required, because the entry name and the new DN are both
            // built from it.
            if (!StringUtil.isDefined(sNamingAttrName))
            {
                throw new CoreException(new LoggableMessageBuilder("No naming attribute name").level(Level.SEVERE).build());
            }

            String                     sEntryName = null;
            Collection<?> afFactors = null;

            // Writes are copied into a case-insensitive TreeMap, so keys that differ only in case
            // collapse into one entry and the later value wins.
            Map<String, Collection<? extends Object>> finalInitWrites = new TreeMap<>(StringUtil.CS_CASE_IGNORE_COMPARATOR);
            for (Map.Entry<? extends String, ? extends Collection<? extends Object>> write : initWrites)
            {
                // The {$AFAN} entry is taken out as the authentication factors and skipped by
                // continue, so it is never written to the directory.
                if ("{$AFAN}".equalsIgnoreCase(write.getKey()))
                {
                    afFactors = write.getValue();
                    continue;
                }
                else
                {
                    // The entry name is the first value of the write whose key matches the naming
                    // attribute ignoring case; toString lets values of any type supply it.
                    if (sNamingAttrName.equalsIgnoreCase(write.getKey()))
                        sEntryName = CollectionUtil.getFirst(write.getValue()).toString();
                }

                finalInitWrites.put(write.getKey(), write.getValue());
            }

            // Without a defined entry name the new DN cannot be built, so creation stops before
            // contacting the store.
            if (!StringUtil.isDefined(sEntryName))
            {
                throw new CoreException(new LoggableMessageBuilder("Unable to get object name from attributes").level(Level.SEVERE).build());
            }

            String sPw = null;

            if (!CollectionUtil.isEmpty(afFactors))
            {
                // Every factor is scanned, so if several password factors exist the last one wins;
                // values that are not AuthFactor instances are ignored.
                for (Object af : afFactors)
                {
                    if (af instanceof AuthFactor && ((AuthFactor) af).getType() == AuthFactor.Type.Password)
                        sPw = StringUtil.toUTF8String(((AuthFactor) af).getData());
                }
            }

            // Only with a password does the store contribute pre-creation writes; it receives the
            // entry name, password, parent DN and the caller's original write collection.
            if (StringUtil.isDefined(sPw))
            {
                Map<String, Collection<Object>> preInitWrites = getJNDIStore().preUserAccountCreation(sEntryName, sPw, oidParent.getStringIdentifier(), initWrites);

                // A pre-creation attribute missing or empty in the caller's writes is taken as is.
                // Otherwise both value sets are merged into a LinkedHashSet with the caller's
                // values first and duplicates removed: caller [a, b] and store [b, c] give [a, b,
                // c]. Keys match ignoring case because of the TreeMap.
                for (Map.Entry<String, Collection<Object>> entry : preInitWrites.entrySet())
                {
                    Collection<? extends Object> values = finalInitWrites.get(entry.getKey());
                    if (CollectionUtil.isEmpty(values))
                    {
                        finalInitWrites.put(entry.getKey(), entry.getValue());
                    }
                    else
                    {
                        Collection<Object> combined = new LinkedHashSet<>();
                        combined.addAll(values);
                        combined.addAll(entry.getValue());

                        finalInitWrites.put(entry.getKey(), combined);
                    }
                }
            }

            try
            {
                // A duplicate name becomes PrincipalExistsException; any other JNDI error is
                // logged into the builder and wrapped with the parent DN.
                getJNDIStore().createObject(oidParent.getStringIdentifier(), sNamingAttrName, finalInitWrites.entrySet(), context, builder, depth);
            }
            catch (JNDIExceptionDuplicateName e)
            {
                throw new PrincipalExistsException(e);
            }
            catch (JNDIException e)
            {
                StackUtil.logThrowable(builder, "Error creating LDAP object", e, depth + 1);

                throw new CoreException(new LoggableMessageBuilder("Error creating object in '" + oidParent.getStringIdentifier() + '\'').build(),
                                        e);
            }

            // The new DN is built locally by adding naming=entry as an RDN to the parent name.
            // LdapName.add puts it at the leftmost position, so parent ou=people,o=org with cn and
            // bob gives cn=bob,ou=people,o=org.
            final LdapName dn;
            try
            {
                dn = new LdapName(oidParent.getStringIdentifier());
                dn.add(new Rdn(sNamingAttrName, sEntryName));
            }
            catch (InvalidNameException e)
            {
                throw new CoreException(new LoggableMessageBuilder("Unexpected error building newly-create object DN").level(Level.SEVERE).build(),
                                        e);
            }

            final String sDn = dn.toString();

            DataObject dataObj;

            StringUtil.messageVerbose(builder, "Validating that user was successfully created", depth + 1);

            // Creation is checked by reading the new entry back with the names that were written;
            // a null result counts as failure even though the create call returned normally.
            dataObj = getAttributes(context, new StringObjectIdentifier(sDn), finalInitWrites.keySet());

            if (dataObj == null)
            {
                StringUtil.messageVerbose(builder, "User was NOT created", depth + 1);

                throw new CoreException(new LoggableMessageBuilder("Failed to create user \"" + sDn + "\"").level(Level.SEVERE).build());
            }

            // Post-creation writes also require a password. They are applied to the new object's
            // identifier, and a failure is logged and rethrown while the created entry stays in
            // the directory.
            if (StringUtil.isDefined(sPw))
            {
                Map<String, Collection<Object>> postInitWrites = getJNDIStore().postUserAccountCreation(sEntryName, sPw, oidParent.getStringIdentifier());

                if (!CollectionUtil.isEmpty(postInitWrites))
                {
                    StringUtil.messageVerbose(builder, "Setting post-creation attributes", depth + 1);

                    try
                    {
                        modifyAttributes(dataObj.getIdentifier(), postInitWrites.entrySet(), context, builder, depth + 2);
                    }
                    catch (CoreException e)
                    {
                        StackUtil.logThrowable(builder, "Error setting post-creation attributes on " + sDn, e, depth + 2);

                        throw e;
                    }
                }
            }

            return dataObj;
        }
        else
        {
            throw new CoreException(new LoggableMessageBuilder("Invalid container object identifier").level(Level.SEVERE).build());
        }
    }

    public void deleteObject(final ObjectIdentifier oidObj, final StorageCache cache) throws CoreException
    {
        // Runs the full overload with the shared no-output builder at depth 0.
        try (LogMessageBuilder builder = LogMessageBuilder.NULL_INSTANCE)
        {
            deleteObject(oidObj, cache, builder, 0);
        }
    }

    public void deleteObject(final ObjectIdentifier oidObj,
                             final StorageCache cache,
                             final LogMessageBuilder builder,
                             final int depth) throws CoreException
    {
        // A null identifier or one without a string form is rejected before the store is
        // contacted.
        if ((oidObj != null) && (oidObj.hasStringIdentifier()))
        {
            try
            {
                getJNDIStore().deleteObject(oidObj.getStringIdentifier(), cache, builder, depth);
            }
            catch (JNDIException e)
            {
                throw new CoreException(new LoggableMessageBuilder("Error removing object '" + oidObj.getStringIdentifier() + '\'').build(), e);
            }
        }
        else
        {
            throw new CoreException(new LoggableMessageBuilder("Invalid object identifier").build());
        }
    }

    public void modifyAttributes(final ObjectIdentifier oidObj,
                                 final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> writes,
                                 final StorageCache cache) throws CoreException
    {
        // Runs the full overload with the shared no-output builder at depth 0.
        try (LogMessageBuilder builder = LogMessageBuilder.NULL_INSTANCE)
        {
            modifyAttributes(oidObj, writes, cache, builder, 0);
        }
    }

    public void modifyAttributes(final ObjectIdentifier oidObj,
                                 final Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> writes,
                                 final StorageCache cache,
                                 final LogMessageBuilder builder,
                                 final int depth) throws CoreException
    {
        // Unlike setAttributes, the write collection is not checked here; it goes straight to the
        // store, and only the identifier is validated.
        if ((oidObj != null) && (oidObj.hasStringIdentifier()))
        {
            try
            {
                getJNDIStore().modifyAttributes(oidObj.getStringIdentifier(), writes, cache, builder, depth);
            }
            catch (JNDIException e)
            {
                throw new CoreException(new LoggableMessageBuilder("Error modifying attributes for object '" + oidObj.getStringIdentifier() + '\'').build(), e);
            }
        }
        else
        {
            throw new CoreException(new LoggableMessageBuilder("Invalid object identifier").build());
        }
    }

    public void authenticateUser(final ObjectIdentifier oidUser,
                                 final AuthFactor factor,
                                 final StorageCache cache,
                                 final LogMessageBuilder builder,
                                 final int depth) throws CoreException
    {
        if ((oidUser != null) && (oidUser.hasStringIdentifier()))
        {
            // A null factor gives a holder around null. Try-with-resources closes the holder after
            // the store call, on success or failure.
            try (PasswordHolder password = new PasswordHolder(factor != null ? ArrayUtil.toCharArray(factor.getData()) : null))
            {
                getJNDIStore().authenticateUser(oidUser.getStringIdentifier(), password, cache, builder, 0);

                // Reaching this point means the user was authenticated
            }
            catch (JNDIExceptionExpiringPassword e)
            {
                // Each JNDI failure subtype maps to an XDAS outcome, and most also to an end-user
                // message. The subtype catches have to precede the general JNDIException clause,
                // which Java enforces. An expiring password uses the EXPIRED outcome with a
                // PasswordExpiringException cause but no localized message.
                throw new SourceAuthenticationException(XdasOutcome.XDAS_OUT_EXPIRED, new PasswordExpiringException(e));
            }
            catch (JNDIExceptionSecretStoreLocked e)
            {
                // A locked secret store is reported as SERVICE_UNAVAILABLE with a
                // SecretStoreLockedException cause.
                throw new SourceAuthenticationException(XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE, new SecretStoreLockedException(e));
            }
            catch (JNDIExceptionExpiredPassword e)
            {
                // The expired-password message is built without NO_LOCALE, unlike the messages in
                // the catches that follow.
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.EXP_PASSWORD);

                throw new SourceAuthenticationException(msg,
                                                        "Password has expired for user " + oidUser.getStringIdentifier(),
                                                        XdasOutcome.XDAS_OUT_EXPIRED,
                                                        new PasswordExpiredException(e));
            }
            catch (JNDIExceptionIntruderDetection e)
            {
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.INTRUDER_DETECTION,
                                                                LocalizableMessage.NO_LOCALE);

                throw new SourceAuthenticationException(msg,
                                                        "Intruder detection occurred for user " + oidUser.getStringIdentifier(),
                                                        XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                                                        e);
            }
            catch (JNDIExceptionRestrictedAccount e)
            {
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.RESTRICTED_ACCOUNT,
                                                                LocalizableMessage.NO_LOCALE);

                throw new SourceAuthenticationException(msg,
                                                        "Account is restricted for user " + oidUser.getStringIdentifier(),
                                                        XdasOutcome.XDAS_OUT_POLICY_VIOLATION,
                                                        e);
            }
            catch (JNDIExceptionDisabledAccount e)
            {
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.DISABLED_ACCOUNT,
                                                                LocalizableMessage.NO_LOCALE);

                throw new SourceAuthenticationException(msg,
                                                        "Account is disabled for user " + oidUser.getStringIdentifier(),
                                                        XdasOutcome.XDAS_OUT_DISABLED,
                                                        e);
            }
            catch (JNDIExceptionCommunication | JNDIExceptionLDAPServiceNotAvailable e)
            {
                // Communication errors and an unavailable LDAP service share the same message and
                // the SERVICE_UNAVAILABLE outcome.
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.BAD_CONNECTION,
                                                                LocalizableMessage.NO_LOCALE);

                throw new SourceAuthenticationException(msg,
                                                        "Unable to get an LDAP connection.",
                                                        XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
                                                        e);
            }
            catch (JNDIExceptionIncorrectPassword e)
            {
                LocalizableMessage msg = new LocalizableMessage(getService(),
                                                                OIDPEndUserResDesc.LOGIN_FAILED,
                                                                LocalizableMessage.NO_LOCALE);

                // A wrong password maps to INVALID_USER_CREDENTIALS with the generic login-failed
                // message.
                throw new SourceAuthenticationException(msg,
                                                        "Incorrect password was entered for user " + oidUser.getStringIdentifier(),
                                                        XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS,
                                                        e);
            }
            catch (JNDIException e)
            {
                // Any other JNDI failure becomes a plain CoreException without an XDAS outcome or
                // end-user message.
                throw new CoreException("Error attempting to authenticate principal.", e);
            }
        }
        else
        {
            throw new CoreException(new LoggableMessageBuilder("Invalid object identifier").build());
        }
    }

    /**
     * Determines the login status of a user using the login policy check of
     * the JNDI store.
     *
     * @param oidUser
     *          Identifier of the user to evaluate.
     * @param builder
     *          Log message.
     * @param depth
     *          Log message indent depth.
     * @return Login evaluation result.
     * @throws CoreException
     *           Unexpected error occurred while interrogating the source object.
     */
    @Override
    public LoginPolicyCheckResult checkLoginPolicy(final ObjectIdentifier oidUser,
                                                   final LogMessageBuilder builder,
                                                   final int depth) throws CoreException
    {
        if ((oidUser != null) && (oidUser.hasStringIdentifier()))
        {
            LDAPStorePlugin.LoginPolicyResult ldapResult;
            try
            {
                ldapResult = getJNDIStore().checkLoginPolicy(oidUser.getStringIdentifier(), builder, depth);
            }
            catch (JNDIException e)
            {
                throw new CoreException(new LoggableMessageBuilder("Error while performing login policy check for '" + oidUser.getStringIdentifier() + '\'').build(), e);
            }

            // One-to-one mapping from the plugin's result onto the service's result. A plugin
            // constant without a case here reaches default and throws IllegalStateException; a
            // null result makes the switch throw NullPointerException.
            switch (ldapResult)
            {
                case NO_POLICY:
                    return LoginPolicyCheckResult.NO_POLICY;

                case DENIED_ACCOUNT_EXPIRED:
                    return LoginPolicyCheckResult.DENIED_ACCOUNT_EXPIRED;

                case DENIED_ACCOUNT_DISABLED:
                    return LoginPolicyCheckResult.DENIED_ACCOUNT_DISABLED;

                case DENIED_ACCOUNT_LOCKED:
                    return LoginPolicyCheckResult.DENIED_ACCOUNT_LOCKED;

                case DENIED_PASSWORD_EXPIRED:
                    return LoginPolicyCheckResult.DENIED_PASSWORD_EXPIRED;

                case DENIED:
                    return LoginPolicyCheckResult.DENIED;

                case ALLOWED:
                    return LoginPolicyCheckResult.ALLOWED;

                default:
                    throw new IllegalStateException("No conversion for " + ldapResult);
            }
        }
        else
        {
            throw new CoreException(new LoggableMessageBuilder("Invalid object identifier").build());
        }
    }

    /**
     * Gets the directory type plugin for this store.
     *
     * @return Directory type plugin of the JNDI store.
     */
    public LDAPStorePlugin getDirTypePlugin()
    {
        // The plugin comes from the store, so the principal-related getters above all reflect the
        // plugin the store was built with.
        return getJNDIStore().getDirTypePlugin();
    }

    /**
     * Escapes a value for use in an LDAP search filter, unless the value
     * already consists entirely of hex escape sequences.
     *
     * @param val Value to escape.
     * @return Escaped value.
     */
    public static String escapeValue(String val)
    {
        // A value made entirely of backslash-plus-two-hex-digit groups counts as already escaped
        // and is returned unchanged. For the six characters \41\42 the first group passes, the
        // loop advances pos from 3 to 6, which reaches the length, so the value is kept. a\41
        // fails the first-character test and \41b fails the multiple-of-three test, so both are
        // escaped.
        if (StringUtil.isDefined(val) && val.length() >= 3 && val.length() % 3 == 0 && val.charAt(0) == '\\' && HexUtil.isHexChar(val.charAt(1)) && HexUtil.isHexChar(val.charAt(2)))
        {
            int pos = 3;

            while (pos + 2 < val.length() && val.charAt(pos) == '\\' && HexUtil.isHexChar(val.charAt(pos + 1)) && HexUtil.isHexChar(val.charAt(pos + 2)))
            {
                pos += 3;
            }

            if (pos >= val.length())
                return val;
        }

        // Each backslash, asterisk, parenthesis and NUL character is replaced by the sequence at
        // the same index in ESCAPE_SEQUENCES, so both arrays must stay the same length and order.
        return StringUtil.replaceAll(val, TO_BE_ESCAPED, ESCAPE_SEQUENCES);
    }

    @Override
    public boolean supportsEffectiveRightsRetrieval()
    {
        return getJNDIStore().supportsEffectiveRightsRetrieval();
    }

    @Override
    public HasEffectiveRightsCheck.SearchRightsResult hasSearchRights(String sDn) throws CoreException
    {
        try (LogMessageBuilder sbWork = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
            // Both rights values start at 0 and stay 0 when the store builds no request for that
            // kind or returns no response; the store then decides from the two numbers.
            int nEntryRights = 0;
            int nAttributeRights = 0;

            // Rights are checked for the store's admin user, the identity used for admin searches.
            final ExtendedRequest entryRightsHaveReq = getJNDIStore().getEntryEffectiveRightsExtendedRequest(sDn, getJNDIStore().getAdminUsername());
            if (null != entryRightsHaveReq)
            {
                StringUtil.labelTerse(sbWork, "Get effective search rights for entries", 0);
                final ExtendedResponse entryRightsResp = getJNDIStore().extendedOperation(entryRightsHaveReq, null, sbWork, 1);
                if (null != entryRightsResp)
                    nEntryRights = getJNDIStore().getEntryEffectiveRights(entryRightsResp);
            }

            final ExtendedRequest attributeRightsHaveReq = getJNDIStore().getAttributeEffectiveRightsExtendedRequest(sDn, getJNDIStore().getAdminUsername());
            if (null != attributeRightsHaveReq)
            {
                StringUtil.labelTerse(sbWork, "Get effective search rights for attributes", 0);
                final ExtendedResponse attributeRightsResp = getJNDIStore().extendedOperation(attributeRightsHaveReq, null, sbWork, 1);
                if (null != attributeRightsResp)
                    nAttributeRights = getJNDIStore().getAttributeEffectiveRights(attributeRightsResp);
            }

            // The result also carries the admin name, DN and both raw numbers, which callers can
            // use for diagnostics.
            boolean bHaveRights = getJNDIStore().hasObjectSearchRights(nEntryRights, nAttributeRights);

            return new HasEffectiveRightsCheck.SearchRightsResult(bHaveRights,
                                                                  getJNDIStore().getAdminUsername(),
                                                                  sDn,
                                                                  nEntryRights,
                                                                  nAttributeRights);
        }
        catch (JNDIException e)
        {
            throw new CoreException(new LoggableMessage("Error attempting to check effective rights to " + sDn + " for " + getJNDIStore().getAdminUsername(),
                                                        Level.WARNING),
                                    e);
        }
    }

    /**
     * Gets the replicas for this store.
     *
     * @return Replicas for this store.
     */
    public Collection<? extends JNDIStoreReplica> getReplicas()
    {
        return getJNDIStore().getUserStoreReplicas();
    }

    @Override
    protected void performHealthCheck(final OSPHealthComponent comp,
                                      final Locale locale,
                                      final boolean bDetailed,
                                      final LogMessageBuilder sbWork,
                                      final int nDepth)
    {
        // Three outcomes: every replica restarting sets FAILED; some restarting sets WARNING and
        // lists the restarting replicas; none defined sets WARNING and asks for one. When replicas
        // exist and none is restarting, the component is left untouched.
        final Collection<? extends JNDIStoreReplica> replicas = getReplicas();
        if (!replicas.isEmpty())
        {
            final Collection<String> replicasBeingRestarted = new ArrayList<>();
            for (final JNDIStoreReplica replica : replicas)
            {
                if (replica.isBeingRestarted())
                    replicasBeingRestarted.add(replica.getDisplayName());
            }

            if (replicasBeingRestarted.size() == replicas.size())
            {
                comp.setStatus(OSPHealthComponent.Status.FAILED);
                comp.addDescription(ResourceManager.getInstance().getString(getService(),
                                                                            OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_NORESPONSE,
                                                                            locale,
                                                                            getDisplayName()));
                comp.addDescription("Type: " + TYPE_REPLICA_RESTART_ALL);

                comp.addResolution(ResourceManager.getInstance().getString(getService(),
                                                                           OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_ENSUREREPLICAS,
                                                                           locale));
            }
            else if (!replicasBeingRestarted.isEmpty())
            {
                // Restarting replica display names are joined with single spaces: replicas A, B
                // and C with B and C restarting give B C.
                final StringBuilder params = new StringBuilder();

                boolean bFirst = true;
                for (String replicaName : replicasBeingRestarted)
                {
                    if (!bFirst)
                        params.append(' ');

                    params.append(replicaName);
                    bFirst = false;
                }

                comp.setStatus(OSPHealthComponent.Status.WARNING);
                comp.addDescription(ResourceManager.getInstance().getString(getService(),
                                                                            OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_SOMERESPONSE,
                                                                            locale,
                                                                            getDisplayName()));
                comp.addDescription("Type: " + TYPE_REPLICA_RESTART_SOME);

                comp.addResolution(ResourceManager.getInstance().getString(getService(),
                                                                           OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_ENSURESOMEREPLICAS,
                                                                           locale,
                                                                           params.toString()));
            }
        }
        else
        {
            comp.setStatus(OSPHealthComponent.Status.WARNING);
            comp.addDescription(ResourceManager.getInstance().getString(getService(),
                                                                        OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_ZEROREPLICAS,
                                                                        locale,
                                                                        getDisplayName()));
            comp.addDescription("Type: " + TYPE_REPLICA_ZERO_DEFINED);

            comp.addResolution(ResourceManager.getInstance().getString(getService(),
                                                                       OIDPEndUserResDesc.HEALTH_LDAP_DATASOURCE_ADDREPLICA,
                                                                       locale,
                                                                       getDisplayName()));
        }
    }

    // Aggregated operations per second
    private PerSecond                       m_perSecAllOperations              = new PerSecond();
    /**
     * Each operation-specific counter is fed together with m_perSecAllOperations by the matching
     * Duration method, so the all-operations counter sees every recorded operation.
     */
    private PerSecond                       m_perSecCreateConnOperations       = new PerSecond();
    private PerSecond                       m_perSecCloseConnOperations        = new PerSecond();
    private PerSecond                       m_perSecSearchOperations           = new PerSecond();
    private PerSecond                       m_perSecGetObjectOperations        = new PerSecond();
    private PerSecond                       m_perSecModifyObjectOperations     = new PerSecond();
    private PerSecond                       m_perSecCreateObjectOperations     = new PerSecond();
    private PerSecond                       m_perSecDeleteObjectOperations     = new PerSecond();
    private PerSecond                       m_perSecExtOperationOperations     = new PerSecond();
    private PerSecond                       m_perSecGetSchemaOperations        = new PerSecond();
    private PerSecond                       m_perSecRebindConnOperations       = new PerSecond();
    private PerSecond                       m_perSecPasswordRetrievalOperations = new PerSecond();

    // Aggregated counts and timings over time
    private SpectrometerPairMap             m_specAllOperations                = new SpectrometerPairMap(500, 300);
    /**
     * Spectrometers keyed by the caller's key string. The all-operations map is built with 500
     * rather than 300 as its first argument, and resetAggregatedOperations recreates each map with
     * the same arguments.
     */
    private SpectrometerPairMap             m_specCreateConnOperation          = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specCloseConnOperation           = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specSearchOperation              = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specGetObjectOperation           = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specModifyObjectOperation        = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specCreateObjectOperation        = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specDeleteObjectOperation        = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specExtOperationOperation        = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specGetSchemaOperation           = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specRebindConnectionOperation    = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specPasswordRetrievalOperation   = new SpectrometerPairMap(300, 300);


    // Aggregated failures over time
    private SpectrometerPairMap             m_specAllFailures                  = new SpectrometerPairMap(500, 300);
    /**
     * Failure spectrometers keyed by operation and exception type joined with a hyphen.
     */
    private SpectrometerPairMap             m_specCreateConnFailures           = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specCloseConnFailures            = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specSearchFailures               = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specGetObjectFailures            = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specModifyObjectFailures         = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specCreateObjectFailures         = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specDeleteObjectFailures         = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specExtOperationFailures         = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specGetSchemaFailures            = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specRebindConnectionFailures     = new SpectrometerPairMap(300, 300);
    private SpectrometerPairMap             m_specPasswordRetrievalFailures    = new SpectrometerPairMap(300, 300);

    // Our counters for events during the capture interval
    private CounterMap                      m_createdAdminConnectionReservationExisting     = new CounterMap();
    /**
     * Counter maps keyed by server string, incremented by the reservation callbacks and replaced
     * with new maps by resetConnectionReservations.
     */
    private CounterMap                      m_createdAdminConnectionReservationNonExisting  = new CounterMap();
    private CounterMap                      m_createdUserConnectionReservationNonExisting = new CounterMap();
    private CounterMap                      m_createdUserConnectionReservationRebind      = new CounterMap();
    private CounterMap                      m_createdAdminConnectionReservationWait         = new CounterMap();
    private CounterMap                      m_createdUserConnectionReservationWait        = new CounterMap();
    private CounterMap                      m_adminConnectionReservationWaitExpired         = new CounterMap();
    private CounterMap                      m_userConnectionReservationWaitExpired        = new CounterMap();
    private CounterMap                      m_adminConnectionReservationWaitSkipped         = new CounterMap();
    private CounterMap                      m_userConnectionReservationWaitSkipped        = new CounterMap();
    private CounterMap                      m_adminConnectionReservationWaitHitMaxSkipped   = new CounterMap();
    private CounterMap                      m_userConnectionReservationWaitHitMaxSkipped  = new CounterMap();
    private CounterMap                      m_adminConnectionInvalidatedForPendingUserWait  = new CounterMap();
    private CounterMap                      m_userConnectionInvalidatedForPendingAdminWait = new CounterMap();
    private CounterMap                      m_userConnectionsInvalidatedForReBindDisallowed = new CounterMap();

    // Load balancing stats
    private CounterMap                      m_replicaConsideredForConnection = new CounterMap();
    /**
     * Load-balancing counters keyed by store display name and replica id joined with a colon.
     */
    private CounterMap                      m_replicaIgnored                 = new CounterMap();
    private CounterMap                      m_gotUserConnection              = new CounterMap();
    private CounterMap                      m_gotAdminConnection             = new CounterMap();

    // The last N operations
    public static final int                 LAST_N_LDAP_OPERATIONS_COUNT_NONE    = 0;
    public static final int                 LAST_N_LDAP_OPERATIONS_COUNT_DEFAULT = LAST_N_LDAP_OPERATIONS_COUNT_NONE;
    /**
     * Zero turns operation detail recording off; any other value turns it on and caps the list
     * length.
     */
    private int                             m_iOperationDetailsCount = 0;
    /**
     * addOperationDetails, getOperationDetails and getLastOperationDetailAge synchronize on this
     * list object.
     */
    private LinkedList<JNDIOperationDescriptor> m_llOperations             = new LinkedList<JNDIOperationDescriptor>();

    // Aggregated Connection Stats
    private CounterMap                      m_adminConnectionCreated        = new CounterMap();
    /**
     * Connection lifecycle counters, keyed by server string.
     */
    private CounterMap                      m_userConnectionCreated         = new CounterMap();
    private CounterMap                      m_userConnectionNonEstablishedClosedSuccess  = new CounterMap();
    private CounterMap                      m_adminConnectionNonEstablishedClosedSuccess = new CounterMap();
    private CounterMap                      m_userConnectionClosedSuccess   = new CounterMap();
    private CounterMap                      m_adminConnectionClosedSuccess  = new CounterMap();
    private CounterMap                      m_userConnectionClosedError     = new CounterMap();
    private CounterMap                      m_adminConnectionClosedError    = new CounterMap();

    // Connection Counts
    public static final long                LAST_CONNECTION_COUNTS_UPDATE_TIME_INVALID = -1;
    /**
     * Stays -1 until the first connectionCountsOverview call stores the current time.
     */
    public long                             m_lLastConnectionCountsUpdateTime          = LAST_CONNECTION_COUNTS_UPDATE_TIME_INVALID;

    public static final long                LAST_CONNECTION_COUNTS_VALUE_INVALID       = -1;
    /**
     * These public counts start at 0 and, once an overview arrives, hold either the reported
     * values or -1.
     */
    public long                             m_lTotalConnections;
    public long                             m_lUserConnectionsInvalidNotIdle;
    public long                             m_lUserConnectionsInvalidIdle;
    public long                             m_lUserConnectionsValidNotIdle;
    public long                             m_lUserConnectionsValidIdle;
    public long                             m_lUserConnectionsNotEstablished;
    public long                             m_lAdminConnectionsInvalidNotIdle;
    public long                             m_lAdminConnectionsInvalidIdle;
    public long                             m_lAdminConnectionsValidNotIdle;
    public long                             m_lAdminConnectionsValidIdle;
    public long                             m_lAdminConnectionsNotEstablished;


    // Replica Restart Alert SystemEvents
    private static final String             REPLICA_RESTART_TEXT_HEADER_RESTARTID                    = "Restart Id: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_STOREID                      = "LDAP Store Id: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_STORE_DISPLAYNAME            = "LDAP Store Display Name: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_REPLICAID                    = "LDAP Store Replica Id: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_REPLICA_HOST                 = "LDAP Store Replica Host: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_REPLICA_PORT                 = "LDAP Store Replica Port: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_CAUSE                        = "Cause: ";
    private static final String             REPLICA_RESTART_TEXT_HEADER_RESOLUTION                   = "Resolution: ";


    /** {@inheritDoc} */
    @Override
    public Collection<? extends MonitoringSchemaDataSet> getMonitorDataSetSchema(Map<String, Object> context)
    {
        // Six single-instance data sets are always listed.
        Collection<MonitoringSchemaDataSet> coll = new ArrayList<MonitoringSchemaDataSet>();

        // Single instance datasets
        coll.add(new LDAPDataSetConnectionReservationsImpl().getDataSet      (context));
        coll.add(new LDAPDataSetCurrentConnectionsImpl().getDataSet          (context));
        coll.add(new LDAPDataSetConfigurationImpl().getDataSet               (context));
        coll.add(new LDAPDataSetAggregatedOperationsImpl().getDataSet        (context));
        coll.add(new LDAPDataSetLastNOperationsImpl().getDataSet             (context));
        coll.add(new LDAPDataSetLoadBalancingImpl().getDataSet               (context));

        // Subset per replica

        final Collection<? extends JNDIStoreReplica> replicas = getJNDIStore().getUserStoreReplicas();
        // Each replica adds one LDAPDataSetReplicaId holding its own connection-reservations data
        // set; a null replica collection yields only the six above.
        if (null != replicas)
        {
            for (JNDIStoreReplica replica : replicas)
            {
                LDAPDataSetReplicaId dsReplicaId = new LDAPDataSetReplicaId(replica.getId());

                coll.add(dsReplicaId);

                dsReplicaId.addDataSet(new LDAPDataSetConnectionReservationsImpl().getDataSet(context));
            }
        }

        return coll;
    }

    public Map<String, String> getMonitorData(MonitoringSchemaDataSet schema)
    {
        return new HashMap<String, String>();
    }


    /**
     * @return the sampling interval of the per-second counters
     */
    public long getPerSecondSamplingInterval()
    {
        // Reads the interval from the all-operations counter, which the setter always updates.
        return m_perSecAllOperations.getSamplingInterval();
    }

    /**
     * @param lPerSecSamplingInteravl the sampling interval to set on the per-second counters
     */
    public void setPerSecondSamplingInterval(long lPerSecSamplingInteravl )
    {
        m_perSecAllOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecCreateConnOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecCloseConnOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecSearchOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecGetObjectOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecModifyObjectOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecCreateObjectOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecDeleteObjectOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecExtOperationOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecGetSchemaOperations.setSamplingInterval(lPerSecSamplingInteravl);
        m_perSecRebindConnOperations.setSamplingInterval(lPerSecSamplingInteravl);
    }


    /** Reset */
    public void resetLastNOperations()
    {
        // Zeroing the count turns recording off until setOperationDetailsCount is called again;
        // the list is replaced rather than cleared.
        m_iOperationDetailsCount = 0;
        m_llOperations           = new LinkedList<JNDIOperationDescriptor>();
    }

    /** Record a create connection */
    public void createConnectionDuration(String sKey, long lDuration)
    {
        // Each Duration method records one duration four times: in the all-operations spectrometer
        // and its own spectrometer under the caller's key, then in the all-operations and its own
        // per-second counter.
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specCreateConnOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecCreateConnOperations.add(lDuration);
    }

    /** Record a close connection */
    public void closeConnectionDuration(String sKey, long lDuration)
    {
        // Same four-way recording as createConnectionDuration, into the close-connection
        // structures.
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specCloseConnOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecCloseConnOperations.add(lDuration);
    }

    /** Record an LDAP search operation */
    public void searchDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specSearchOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecSearchOperations.add(lDuration);
    }

    /** Record a getObject operation */
    public void getObjectDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specGetObjectOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecGetObjectOperations.add(lDuration);
    }

    /** Record a modifyObject operation */
    public void modifyObjectDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specModifyObjectOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecModifyObjectOperations.add(lDuration);
    }

    /** Record a createObject operation */
    public void createObjectDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specCreateObjectOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecCreateObjectOperations.add(lDuration);
    }

    /** Record a deleteObject operation */
    public void deleteObjectDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specDeleteObjectOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecDeleteObjectOperations.add(lDuration);
    }

    /** Record an extended operation */
    public void extOperationDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specExtOperationOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecExtOperationOperations.add(lDuration);
    }

    /** Record an getSchema operation */
    public void getSchemaDuration(String sKey, long lDuration)
    {
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specGetSchemaOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecGetSchemaOperations.add(lDuration);
    }

    /** Record a rebind operation */
    public void rebindDuration(String sKey, long lDuration)
    {
        // A rebind is counted both as an operation in general and as a rebind in particular.
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specRebindConnectionOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecRebindConnOperations.add(lDuration);
    }


    /** Record a retrieve password operation */
    public void passwordRetrievalDuration(String sKey, long lDuration)
    {
        // Password retrievals are recorded the same way, into their own spectrometer and
        // per-second counter.
        String sIndex = sKey;
        m_specAllOperations.add(sIndex, lDuration);
        m_specPasswordRetrievalOperation.add(sIndex, lDuration);

        m_perSecAllOperations.add(lDuration);
        m_perSecPasswordRetrievalOperations.add(lDuration);
    }

    /** Get a snapshot of the statistics */
    public Map<String, List<Spectrometer.BasicStatistics>> statisticsAllOperations()
    {
        // The snapshot covers only the all-operations map, keyed by the callers' key strings.
        return m_specAllOperations.statistics();
    }

    /** @return The count of total create connections */
    public long totalCountCreateConnections()
    {
        // Totals come from the spectrometer's numeric event count, so resetAggregatedOperations,
        // which recreates the maps, brings them back to zero.
        return m_specCreateConnOperation.getTotalNumericEventCount();
    }

    /** @return The count of total close connections */
    public long totalCountCloseConnections()
    {
        return m_specCloseConnOperation.getTotalNumericEventCount();
    }

    /** @return The count of total search operations */
    public long totalCountSearchOperations()
    {
        return m_specSearchOperation.getTotalNumericEventCount();
    }

    /** @return The count of total getObject operations */
    public long totalCountGetObjectOperations()
    {
        return m_specGetObjectOperation.getTotalNumericEventCount();
    }

    /** @return The count of total modifyObject operations */
    public long totalCountModifyObjectOperations()
    {
        return m_specModifyObjectOperation.getTotalNumericEventCount();
    }

    /** @return The count of total createObject operations */
    public long totalCountCreateObjectOperations()
    {
        return m_specCreateObjectOperation.getTotalNumericEventCount();
    }

    /** @return The count of total deleteObject operations */
    public long totalCountDeleteObjectOperations()
    {
        return m_specDeleteObjectOperation.getTotalNumericEventCount();
    }

    /** @return The count of total extOperation operations */
    public long totalCountExtOperations()
    {
        return m_specExtOperationOperation.getTotalNumericEventCount();
    }

    /** @return The count of total rebindConnection operations */
    public long totalCountRebindConnectionOperations()
    {
        return m_specRebindConnectionOperation.getTotalNumericEventCount();
    }

    /** @return The count of total password retrieval operations */
    public long totalCountPasswordRetrievalOperations()
    {
        return m_specPasswordRetrievalOperation.getTotalNumericEventCount();
    }

    /** @return The per second of total ALL operations */
    public double getPerSecondAllOperations()
    {
        // Rates come from the per-second counters, which resetAggregatedOperations resets in
        // place.
        return m_perSecAllOperations.getEventsPerSecond();
    }

    /** @return The per second of total create connections */
    public double getPerSecondCreateConnOperations()
    {
        return m_perSecCreateConnOperations.getEventsPerSecond();
    }

    /** @return The per second of total close connections */
    public double getPerSecondCloseConnOperations()
    {
        return m_perSecCloseConnOperations.getEventsPerSecond();
    }

    /** @return The per second of total search operations */
    public double getPerSecondSearchOperations()
    {
        return m_perSecSearchOperations.getEventsPerSecond();
    }

    /** @return The per second of total getObject operations */
    public double getPerSecondGetObjectOperations()
    {
        return m_perSecGetObjectOperations.getEventsPerSecond();
    }

    /** @return The per second of total modifyObject operations */
    public double getPerSecondModifyObjectOperations()
    {
        return m_perSecModifyObjectOperations.getEventsPerSecond();
    }

    /** @return The per second of total createObject operations */
    public double getPerSecondCreateObjectOperations()
    {
        return m_perSecCreateObjectOperations.getEventsPerSecond();
    }

    /** @return The per second of total deleteObject operations */
    public double getPerSecondDeleteObjectOperations()
    {
        return m_perSecDeleteObjectOperations.getEventsPerSecond();
    }

    /** @return The per second of total extOperation operations */
    public double getPerSecondExtOperationOperations()
    {
        return m_perSecExtOperationOperations.getEventsPerSecond();
    }

    /** @return The per second of total getSchema operations */
    public double getPerSecondGetSchemaOperations()
    {
        return m_perSecGetSchemaOperations.getEventsPerSecond();
    }

    /** @return The per second of total rebind operations */
    public double getPerSecondRebindConnOperations()
    {
        return m_perSecRebindConnOperations.getEventsPerSecond();
    }

    /** @return The per second of total password retrieval operations */
    public double getPerSecondPasswordRetrievalOperations()
    {
        return m_perSecPasswordRetrievalOperations.getEventsPerSecond();
    }


    /** Reset */
    public void resetAggregatedOperations()
    {
        // Reset all of our stats
        m_perSecAllOperations.reset();
        // Per-second counters are reset in place while the spectrometers are replaced by new
        // instances; the failure spectrometers are not part of this reset.
        m_perSecCreateConnOperations.reset();
        m_perSecCloseConnOperations.reset();
        m_perSecSearchOperations.reset();
        m_perSecGetObjectOperations.reset();
        m_perSecModifyObjectOperations.reset();
        m_perSecCreateObjectOperations.reset();
        m_perSecDeleteObjectOperations.reset();
        m_perSecExtOperationOperations.reset();
        m_perSecGetSchemaOperations.reset();
        m_perSecRebindConnOperations.reset();
        m_perSecPasswordRetrievalOperations.reset();

        m_specAllOperations                = new SpectrometerPairMap(500, 300);
        m_specCreateConnOperation          = new SpectrometerPairMap(300, 300);
        m_specCloseConnOperation           = new SpectrometerPairMap(300, 300);
        m_specSearchOperation              = new SpectrometerPairMap(300, 300);
        m_specGetObjectOperation           = new SpectrometerPairMap(300, 300);
        m_specModifyObjectOperation        = new SpectrometerPairMap(300, 300);
        m_specCreateObjectOperation        = new SpectrometerPairMap(300, 300);
        m_specDeleteObjectOperation        = new SpectrometerPairMap(300, 300);
        m_specExtOperationOperation        = new SpectrometerPairMap(300, 300);
        m_specGetSchemaOperation           = new SpectrometerPairMap(300, 300);
        m_specRebindConnectionOperation    = new SpectrometerPairMap(300, 300);
        m_specPasswordRetrievalOperation   = new SpectrometerPairMap(300, 300);
    }


    /** Record a create connection failure */
    public void createConnectionFailure(String sOperation, String sExcType, long lDuration)
    {
        // Failure keys join operation and exception type with a hyphen: operation search with
        // exception type Timeout is stored under search-Timeout in both maps.
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specCreateConnFailures.add(sIndex, lDuration);
    }

    /** Record a close connection failure */
    public void closeConnectionFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specCloseConnFailures.add(sIndex, lDuration);
    }

    /** Record a search failure */
    public void searchFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specSearchFailures.add(sIndex, lDuration);
    }

    /** Record a getObject failure */
    public void getObjectFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specGetObjectFailures.add(sIndex, lDuration);
    }

    /** Record a modifyObject failure */
    public void modifyObjectFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specModifyObjectFailures.add(sIndex, lDuration);
    }

    /** Record a createObject failure */
    public void createObjectFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specCreateObjectFailures.add(sIndex, lDuration);
    }

    /** Record a deleteObject failure */
    public void deleteObjectFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specDeleteObjectFailures.add(sIndex, lDuration);
    }

    /** Record an extended operation failure */
    public void extOperationFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specExtOperationFailures.add(sIndex, lDuration);
    }

    /** Record an getSchema failure */
    public void getSchemaFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specGetSchemaFailures.add(sIndex, lDuration);
    }

    /** Record a rebind failure */
    public void rebindFailure(String sOperation, String sExcType, long lDuration)
    {
        String sIndex = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specRebindConnectionFailures.add(sIndex, lDuration);
    }

    /** Record a retrieve password failure */
    public void passwordRetrievalFailure(String sOperation, String sExcType, long lDuration)
    {
        // Here the all-failures entry is keyed by the exception type alone, while the
        // password-retrieval map uses the operation-hyphen-type key.
        String sIndex = sExcType;
        String sIndex2 = sOperation + '-' + sExcType;
        m_specAllFailures.add(sIndex, lDuration);
        m_specPasswordRetrievalFailures.add(sIndex2, lDuration);
    }


    /**
     * @param iOperationDetailsCount the number of operation details to keep
     */
    public void setOperationDetailsCount(int iOperationDetailsCount)
    {
        // Only zero turns recording off. Lowering the count does not trim at once; the trim
        // happens on the next addOperationDetails. A negative count keeps recording on, but the
        // trim loop then removes every entry, since the size always exceeds it.
        m_iOperationDetailsCount = iOperationDetailsCount;
    }

    /**
     * @return the m_iOperationDetailsCount
     */
    public int getOperationDetailsCount()
    {
        return m_iOperationDetailsCount;
    }

    /**
     * @return The age of the last operation detail reported, or the current time if there is none
     */
    public long getLastOperationDetailAge()
    {
        // Returns milliseconds since the newest entry was created. When recording is off or the
        // list is empty it returns the current epoch time, a value far larger than any real age.
        synchronized (m_llOperations)
        {
            if (isOperationDetailsEnabled())
            {
                if (0 != m_llOperations.size())
                {
                    final long lTime = m_llOperations.getLast().getCreationTime();

                    return System.currentTimeMillis() - lTime;
                }
            }
        }

        return System.currentTimeMillis();
    }


    /** @return The last N operations */
    public Collection<? extends JNDIOperationDescriptor> getOperationDetails()
    {
        // The list is copied while the lock is held, so callers get a snapshot that later
        // additions do not change; off or empty returns an empty list.
        Collection<? extends JNDIOperationDescriptor> ret = null;

        synchronized (m_llOperations)
        {
            if (isOperationDetailsEnabled())
            {
                if (0 != m_llOperations.size())
                {
                    ret = new ArrayList<JNDIOperationDescriptor>(m_llOperations);
                }
            }
        }

        return null != ret ? ret : Collections.<JNDIOperationDescriptor> emptyList();
    }

    /** @return true if last N operations
     */
    public boolean isOperationDetailsEnabled()
    {
        return LAST_N_LDAP_OPERATIONS_COUNT_NONE != m_iOperationDetailsCount;
    }

    /** Add an operation details */
    public void addOperationDetails(String sName, String sType, Map<String,String> mapParams, Map<String,String> mapResults, long lDuration, boolean bIsError)
    {
        // The descriptor is built outside the lock; inside it the new entry is appended and the
        // oldest entries are removed from the head. With a count of 3 and three entries, adding a
        // fourth removes the head and leaves the newest three.
        if (isOperationDetailsEnabled())
        {
            final JNDIOperationDescriptor op = new  JNDIOperationDescriptor(sName, sType, mapParams, mapResults, lDuration, bIsError);

            synchronized (m_llOperations)
            {
                // Add our op
                m_llOperations.add(op);

                // Remove any entries that are past the max we want
                while (m_llOperations.size() > m_iOperationDetailsCount)
                {
                    m_llOperations.remove();
                }
            }
        }
    }




    /** Replica for given user store considered for create connection */
    public void replicaConsideredForConnection(String sStoreDisplayName, String sReplicaId)
    {
        // The same store-colon-replica key is used by all four load-balancing recorders, so their
        // snapshots can be matched up.
        m_replicaConsideredForConnection.inc(sStoreDisplayName + ':' + sReplicaId);
    }

    /** Replica for given user store ignored for get connection */
    public void replicaIgnored(String sStoreDisplayName, String sReplicaId)
    {
        m_replicaIgnored.inc(sStoreDisplayName + ':' + sReplicaId);
    }

    /** Replica for given user store was used for user connection */
    public void gotUserConnection(String sStoreDisplayName, String sReplicaId)
    {
        m_gotUserConnection.inc(sStoreDisplayName + ':' + sReplicaId);
    }

    /** Replica for given user store was used for admin connection */
    public void gotAdminConnection(String sStoreDisplayName, String sReplicaId)
    {
        m_gotAdminConnection.inc(sStoreDisplayName + ':' + sReplicaId);
    }


    /**
     * @return Load balancing data set
     */
    public Collection<BindStringTo<Long>> getConsideredLoadBalance()
    {
        // snap returns the counter map's current entries as key and count pairs.
        return m_replicaConsideredForConnection.snap();
    }

    /**
     * @return Load balancing data set
     */
    public Collection<BindStringTo<Long>> getIgnoredLoadBalance()
    {
        return m_replicaIgnored.snap();
    }

    /**
     * @return Load balancing data set
     */
    public Collection<BindStringTo<Long>> getUserConnectionsLoadBalance()
    {
        return m_gotUserConnection.snap();
    }

    /**
     * @return Load balancing data set
     */
    public Collection<BindStringTo<Long>> getAdminConnectionsLoadBalance()
    {
        return m_gotAdminConnection.snap();
    }

    /** Reset load balancing stats */
    public void resetLoadBalancing()
    {
        // The maps are replaced rather than cleared, so counts recorded afterwards start from
        // zero.
        m_replicaConsideredForConnection = new CounterMap();
        m_replicaIgnored                 = new CounterMap();
        m_gotUserConnection              = new CounterMap();
        m_gotAdminConnection             = new CounterMap();
    }



    /**
     * Creates a system event to indicate that the given LDAP replica is no
     * longer reachable.
     */
    public void beginReplicaRestart(final String sRestartId,
                                    final String sReplicaId,
                                    final String sReplicaHost,
                                    final int nReplicaPort,
                                    final String sReason)
    {
        // The event type ends with the restart id. retryReplicaRestart and endReplicaRestart build
        // their types the same way, so all three calls for one outage must pass the same restart
        // id.
        final Collection<? extends String> immAllRecs =
            CollectionUtil.finalCollection(new String[] {"Lost connection to LDAP Store Replica",
                                                         REPLICA_RESTART_TEXT_HEADER_RESTARTID + sRestartId,
                                                         REPLICA_RESTART_TEXT_HEADER_STOREID + getConfig().getId(),
                                                         REPLICA_RESTART_TEXT_HEADER_STORE_DISPLAYNAME + getConfig().getDisplayName(),
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICAID + sReplicaId,
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICA_HOST + sReplicaHost,
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICA_PORT + nReplicaPort,
                                                         REPLICA_RESTART_TEXT_HEADER_CAUSE + sReason});

        MonitorSystemEvents.getInstance().addWarning(getService().getComponentId(),
                                                     "oidp.ldap.replica.restart.begin." + sRestartId,
                                                     immAllRecs);
    }

    /**
     * If this is the first retry for this replica then creates a system event to
     * indicate that reconnecting to the given LDAP replica failed.
     */
    public void retryReplicaRestart(final String sRestartId,
                                    final String sReplicaId,
                                    final String sReplicaHost,
                                    final int nReplicaPort)
    {
        // A non-null return means a retry event of this type already existed and its occurrence
        // was bumped; only the first retry for a restart id adds a new warning.
        final boolean bIncremented = null !=
            MonitorSystemEvents.getInstance().incLastOccurrenceOfLastEventOfType(getService().getComponentId(),
                                                                                 "oidp.ldap.replica.restart.retry." + sRestartId);
        if (!bIncremented)
        {
            final Collection<? extends String> immAllRecs =
                CollectionUtil.finalCollection(new String[] {"Failure attempting to reconnect to LDAP Store Replica",
                                                             REPLICA_RESTART_TEXT_HEADER_RESTARTID + sRestartId,
                                                             REPLICA_RESTART_TEXT_HEADER_STOREID + getConfig().getId(),
                                                             REPLICA_RESTART_TEXT_HEADER_STORE_DISPLAYNAME + getConfig().getDisplayName(),
                                                             REPLICA_RESTART_TEXT_HEADER_REPLICAID + sReplicaId,
                                                             REPLICA_RESTART_TEXT_HEADER_REPLICA_HOST + sReplicaHost,
                                                             REPLICA_RESTART_TEXT_HEADER_REPLICA_PORT + nReplicaPort});
            MonitorSystemEvents.getInstance().addWarning(getService().getComponentId(),
                                                         "oidp.ldap.replica.restart.retry." + sRestartId,
                                                         immAllRecs);
        }
    }


    /**
     * Resolves the replica restart system events and reports that we are no
     * longer attempting to reconnect to the given replica.
     */
    public void endReplicaRestart(final String sRestartId,
                                  final String sReplicaId,
                                  final String sReplicaHost,
                                  final int nReplicaPort,
                                  final String sResolution)
    {
        //
        // Resolve the replica restart alerts if present.
        //

        MonitorSystemEvents.getInstance().resolveLastEventOfType(getService().getComponentId(),
                                                                 "oidp.ldap.replica.restart.begin." + sRestartId,
                                                                 MonitoredEvent.SystemEventLevel.INFORMATION,
                                                                 sResolution);
        // Both begin and retry events are resolved with the caller's resolution, whether or not a
        // retry event was ever added.
        MonitorSystemEvents.getInstance().resolveLastEventOfType(getService().getComponentId(),
                                                                 "oidp.ldap.replica.restart.retry." + sRestartId,
                                                                 MonitoredEvent.SystemEventLevel.INFORMATION,
                                                                 sResolution);


        //
        // Indicate we are no longer retrying to reconnect to this replica (even if we never indicated we were in the first place!)
        //

        final Collection<? extends String> immAllRecs =
            CollectionUtil.finalCollection(new String[] {"No longer attempting to reconnect to LDAP Store Replica",
                                                         REPLICA_RESTART_TEXT_HEADER_RESTARTID + sRestartId,
                                                         REPLICA_RESTART_TEXT_HEADER_STOREID + getConfig().getId(),
                                                         REPLICA_RESTART_TEXT_HEADER_STORE_DISPLAYNAME + getConfig().getDisplayName(),
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICAID + sReplicaId,
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICA_HOST + sReplicaHost,
                                                         REPLICA_RESTART_TEXT_HEADER_REPLICA_PORT + nReplicaPort,
                                                         REPLICA_RESTART_TEXT_HEADER_RESOLUTION + sResolution});
        // The end event is added as information and then resolved at once with a null resolution.
        MonitorSystemEvents.getInstance().addInformation(getService().getComponentId(),
                                                         "oidp.ldap.replica.restart.end." + sRestartId,
                                                         immAllRecs);

        // Resolve the end event right away as well.

        MonitorSystemEvents.getInstance().resolveLastEventOfType(getService().getComponentId(),
                                                                 "oidp.ldap.replica.restart.end." + sRestartId,
                                                                 MonitoredEvent.SystemEventLevel.INFORMATION,
                                                                 null);
    }


    /** New admin connection reservation for the given server so we can load balance. */
    public void createdAdminConnectionReservationExisting(String sServer)
    {
        // Each reservation and wait callback only increments its counter for the server string;
        // nothing else in this class reacts to it.
        m_createdAdminConnectionReservationExisting.inc(sServer);
    }

    /** New admin connection reservation for the given server so we can load balance. */
    public void createdAdminConnectionReservationNonExisting(String sServer)
    {
        m_createdAdminConnectionReservationNonExisting.inc(sServer);
    }

    /** New user connection reservation non-existing connection for the given server so we can load balance. */
    public void createdUserConnectionReservationNonExisting(String sServer)
    {
        m_createdUserConnectionReservationNonExisting.inc(sServer);
    }

    /** New user connection reservation rebind existing connection for the given server so we can load balance. */
    public void createdUserConnectionReservationRebind(String sServer)
    {
        m_createdUserConnectionReservationRebind.inc(sServer);
    }

    /** New admin connection reservation that has to wait. */
    public void createdAdminConnectionReservationWait(String sServer)
    {
        m_createdAdminConnectionReservationWait.inc(sServer);
    }

    /** New user connection reservation that has to wait. */
    public void createdUserConnectionReservationWait(String sServer)
    {
        m_createdUserConnectionReservationWait.inc(sServer);
    }




    @Override
    public StringBuilder buildString(StringBuilder strBuild, int nDepth)
    {
        // The store's description is appended one level deeper than this source's own.
        StringBuilder out = super.buildString(strBuild, nDepth);
        StringUtil.toString(out, getJNDIStore(), nDepth + 1);
        return out;
    }

    /**
     * Gets the create admin connection reservation found size data set.
     *
     * @return the create admin connection reservation found size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedAdminConnectionReservationExisting()
    {
        // The collection overload returns a snapshot of every key; the String overload reads a
        // single key's count.
        return m_createdAdminConnectionReservationExisting.snap();
    }

    /**
     * Gets the create admin connection reservation found size for the given key.
     *
     * @return the create admin connection reservation found size.
     */
    public long getCreatedAdminConnectionReservationExisting(String sKey)
    {
        return m_createdAdminConnectionReservationExisting.get(sKey);
    }

    /**
     * Gets the create admin connection reservation not found size data set.
     *
     * @return the create admin connection reservation not found size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedAdminConnectionReservationNonExisting()
    {
        return m_createdAdminConnectionReservationNonExisting.snap();
    }

    /**
     * Gets the create admin connection reservation not found size for the given key.
     *
     * @return the create admin connection reservation non-existing size.
     */
    public long getCreatedAdminConnectionReservationNonExisting(String sKey)
    {
        return m_createdAdminConnectionReservationNonExisting.get(sKey);
    }

    /**
     * Gets the create user connection reservation not found size data set.
     *
     * @return the create user connection reservation not found size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedUserConnectionReservationNonExisting()
    {
        return m_createdUserConnectionReservationNonExisting.snap();
    }

    /**
     * Gets the create user connection reservation not found size for the given key.
     *
     * @return the create user connection reservation non-existing size.
     */
    public long getCreatedUserConnectionReservationNonExisting(String sKey)
    {
        return m_createdUserConnectionReservationNonExisting.get(sKey);
    }

    /**
     * Gets the create user connection reservation rebind size data set.
     *
     * @return the create user connection reservation rebind size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedUserConnectionReservationRebind()
    {
        return m_createdUserConnectionReservationRebind.snap();
    }

    /**
     * Gets the create user connection reservation rebind size for the given key.
     *
     * @return the create user connection reservation  rebind size.
     */
    public long getCreatedUserConnectionReservationRebind(String sKey)
    {
        return m_createdUserConnectionReservationRebind.get(sKey);
    }

    /**
     * Gets the create admin connection reservation wait size data set.
     *
     * @return the create admin connection reservation wait size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedAdminConnectionReservationWait()
    {
        return m_createdAdminConnectionReservationWait.snap();
    }

    /**
     * Gets the create admin connection reservation wait size for the given key.
     *
     * @return the create admin connection reservation wait size.
     */
    public long getCreatedAdminConnectionReservationWait(String sKey)
    {
        return m_createdAdminConnectionReservationWait.get(sKey);
    }


    /**
     * Gets the create user connection reservation wait size data set.
     *
     * @return the create user connection reservation wait size data set.
     */
    public Collection<BindStringTo<Long>> getCreatedUserConnectionReservationWait()
    {
        return m_createdUserConnectionReservationWait.snap();
    }

    /**
     * Gets the create user connection reservation wait size for the given key.
     *
     * @return the create user connection reservation wait size.
     */
    public long getCreatedUserConnectionReservationWait(String sKey)
    {
        return m_createdUserConnectionReservationWait.get(sKey);
    }


    /** Admin connection reservation timed out. */
    public void adminConnectionReservationWaitExpired(String sServer)
    {
        // Reservation timeouts are counted separately for admin and user connections.
        m_adminConnectionReservationWaitExpired.inc(sServer);
    }

    /** User connection reservation timed out. */
    public void userConnectionReservationWaitExpired(String sServer)
    {
        m_userConnectionReservationWaitExpired.inc(sServer);
    }

    /**
     * Gets the admin connection reservation wait timeout size data set.
     *
     * @return the admin connection reservation wait timout size data set.
     */
    public Collection<BindStringTo<Long>> getAdminConnectionReservationWaitExpired()
    {
        return m_adminConnectionReservationWaitExpired.snap();
    }

    /**
     * Gets the create admin connection reservation wait timeout for the given key.
     *
     * @return the admin connection reservation wait timeout.
     */
    public long getAdminConnectionReservationWaitExpired(String sKey)
    {
        return m_adminConnectionReservationWaitExpired.get(sKey);
    }


    /**
     * Gets the user connection reservation wait timeout size data set.
     *
     * @return the user connection reservation wait timout size data set.
     */
    public Collection<BindStringTo<Long>> getUserConnectionReservationWaitExpired()
    {
        return m_userConnectionReservationWaitExpired.snap();
    }

    /**
     * Gets the create user connection reservation wait timeout for the given key.
     *
     * @return the user connection reservation wait timeout.
     */
    public long getUserConnectionReservationWaitExpired(String sKey)
    {
        return m_userConnectionReservationWaitExpired.get(sKey);
    }

    /** Admin connection reservation time waiting , but skipped the next one. */
    public void adminConnectionReservationWaitSkipped(String sServer)
    {
        m_adminConnectionReservationWaitSkipped.inc(sServer);
    }

    /** User connection reservation time waiting , but skipped the next one. */
    public void userConnectionReservationWaitSkipped(String sServer)
    {
        m_userConnectionReservationWaitSkipped.inc(sServer);
    }

    /**
     * Gets the admin connection reservation wait skipped size data set.
     *
     * @return the admin connection reservation wait skipped size data set.
     */
    public Collection<BindStringTo<Long>> getAdminConnectionReservationWaitSkipped()
    {
        return m_adminConnectionReservationWaitSkipped.snap();
    }

    /**
     * Gets the create admin connection reservation wait skipped for the given key.
     *
     * @return the admin connection reservation wait skipped.
     */
    public long getAdminConnectionReservationWaitSkipped(String sKey)
    {
        return m_adminConnectionReservationWaitSkipped.get(sKey);
    }

    /**
     * Gets the create user connection reservation wait skipped size data set.
     *
     * @return the user connection reservation wait skipped size data set.
     */
    public Collection<BindStringTo<Long>> getUserConnectionReservationWaitSkipped()
    {
        return m_userConnectionReservationWaitSkipped.snap();
    }

    /**
     * Gets the create user connection reservation wait skipped for the given key.
     *
     * @return the user connection reservation wait skipped.
     */
    public long getUserConnectionReservationWaitSkipped(String sKey)
    {
        return m_userConnectionReservationWaitSkipped.get(sKey);
    }


    /** Admin connection reservation wait hit the maximum of skips. */
    public void adminConnectionReservationWaitHitMaxSkipped(String sServer)
    {
        m_adminConnectionReservationWaitHitMaxSkipped.inc(sServer);
    }

    /** User connection reservation wait hit the maximum of skips. */
    public void userConnectionReservationWaitHitMaxSkipped(String sServer)
    {
        m_userConnectionReservationWaitHitMaxSkipped.inc(sServer);
    }

    /**
     * Gets the admin connection reservation wait hit max skipped size data set.
     *
     * @return the admin connection reservation wait hit  max skipped size data set.
     */
    public Collection<BindStringTo<Long>> getAdminConnectionReservationWaitHitMaxSkipped()
    {
        return m_adminConnectionReservationWaitHitMaxSkipped.snap();
    }

    /**
     * Gets the create admin connection reservation wait hit max skipped for the given key.
     *
     * @return the admin connection reservation wait hit max skipped.
     */
    public long getAdminConnectionReservationWaitHitMaxSkipped(String sKey)
    {
        return m_adminConnectionReservationWaitHitMaxSkipped.get(sKey);
    }


    /**
     * Gets the user connection reservation wait hit max skipped size data set.
     *
     * @return the user connection reservation wait hit max skipped timout size data set.
     */
    public Collection<BindStringTo<Long>> getUserConnectionReservationWaitHitMaxSkipped()
    {
        return m_userConnectionReservationWaitHitMaxSkipped.snap();
    }

    /**
     * Gets the create user connection reservation wait hit max skipped for the given key.
     *
     * @return the user connection reservation wait hit max skipped.
     */
    public long getUserConnectionReservationWaitHitMaxSkipped(String sKey)
    {
        return m_userConnectionReservationWaitHitMaxSkipped.get(sKey);
    }


    /** Admin connection reservation fail because of subsequent user wait. */
    public void adminConnectionInvalidatedForPendingUserWait(String sServer)
    {
        m_adminConnectionInvalidatedForPendingUserWait.inc(sServer);
    }

    /** User connection reservation fail because of subsequent admin wait. */
    public void userConnectionInvalidatedForPendingAdminWait(String sServer)
    {
        m_userConnectionInvalidatedForPendingAdminWait.inc(sServer);
    }

    /** User connection reservation fail because rebinding of existing connections is disallowed. */
    public void userConnectionsInvalidatedForReBindDisallowed(String sServer)
    {
        m_userConnectionsInvalidatedForReBindDisallowed.inc(sServer);
    }

    /**
     * Gets the admin connection reservation wait invalidated for pending user wait data set.
     *
     * @return the admin connection reservation wait invalidated for pending user wait data set.
     */
    public Collection<BindStringTo<Long>> getAdminConnectionInvalidatedForPendingUserWait()
    {
        return m_adminConnectionInvalidatedForPendingUserWait.snap();
    }

    /**
     * Gets the admin connection reservation wait invalidated for pending user wait for the given key.
     *
     * @return the admin connection reservation wait invalidated for pending user wait.
     */
    public long getAdminConnectionInvalidatedForPendingUserWait(String sKey)
    {
        return m_adminConnectionInvalidatedForPendingUserWait.get(sKey);
    }


    /**
     * Gets the user connection reservation wait invalidated for pending admin wait data set.
     *
     * @return the user connection reservation wait invalidated for pending admin wait data set.
     */
    public Collection<BindStringTo<Long>> getUserConnectionInvalidatedForPendingAdminWait()
    {
        return m_userConnectionInvalidatedForPendingAdminWait.snap();
    }

    /**
     * Gets the user connection reservation wait invalidated for pending admin wait for the given key.
     *
     * @return the user connection reservation wait invalidated for pending admin wait.
     */
    public long getUserConnectionInvalidatedForPendingAdminWait(String sKey)
    {
        return m_userConnectionInvalidatedForPendingAdminWait.get(sKey);
    }


    /**
     * Gets the user connection reservation for rebind disallowed data set.
     *
     * @return the user connection reservation for rebind disallowed data set.
     */
    public Collection<BindStringTo<Long>> getUserConnectionsInvalidatedForReBindDisallowed()
    {
        return m_userConnectionsInvalidatedForReBindDisallowed.snap();
    }

    /**
     * Gets the user connection reservation for rebind disallowed for the given key.
     *
     * @return the user connection reservation for rebind disallowed.
     */
    public long getUserConnectionsInvalidatedForReBindDisallowed(String sKey)
    {
        return m_userConnectionsInvalidatedForReBindDisallowed.get(sKey);
    }



    /** Reset */
    public void resetConnectionReservations()
    {
        // Each map is replaced with a new instance, so every reservation count starts again from
        // zero.
        m_createdAdminConnectionReservationExisting     = new CounterMap();
        m_createdAdminConnectionReservationNonExisting  = new CounterMap();
        m_createdUserConnectionReservationNonExisting   = new CounterMap();
        m_createdUserConnectionReservationRebind        = new CounterMap();
        m_createdAdminConnectionReservationWait         = new CounterMap();
        m_createdUserConnectionReservationWait      = new CounterMap();
        m_adminConnectionReservationWaitExpired         = new CounterMap();
        m_userConnectionReservationWaitExpired      = new CounterMap();
        m_adminConnectionReservationWaitSkipped         = new CounterMap();
        m_userConnectionReservationWaitSkipped      = new CounterMap();
        m_adminConnectionReservationWaitHitMaxSkipped   = new CounterMap();
        m_userConnectionReservationWaitHitMaxSkipped    = new CounterMap();
        m_adminConnectionInvalidatedForPendingUserWait  = new CounterMap();
        m_userConnectionInvalidatedForPendingAdminWait  = new CounterMap();
        m_userConnectionsInvalidatedForReBindDisallowed = new CounterMap();
    }


    /** New admin connection created */
    public void adminConnectionCreated(String sServer)
    {
        m_adminConnectionCreated.inc(sServer);
    }

    /** New user connection created */
    public void userConnectionCreated(String sServer)
    {
        m_userConnectionCreated.inc(sServer);
    }

    /** User connection closed when connection not fully initialized. */
    public void userConnectionNonEstablishedClosedSuccess(String sServer)
    {
        m_userConnectionNonEstablishedClosedSuccess.inc(sServer);
    }

    /** Admin connection closed when connection not fully initialized. */
    public void adminConnectionNonEstablishedClosedSuccess(String sServer)
    {
        m_adminConnectionNonEstablishedClosedSuccess.inc(sServer);
    }

    /** Existing user connection closed successfully */
    public void userConnectionClosedSuccess(String sServer)
    {
        m_userConnectionClosedSuccess.inc(sServer);
    }


    /** Existing admin connection closed successfully */
    public void adminConnectionClosedSuccess(String sServer)
    {
        m_adminConnectionClosedSuccess.inc(sServer);
    }

    /** Existing user connection closed with error */
    public void userConnectionClosedError(String sServer, String sType)
    {
        // The type argument is not part of the key; errors are counted per server only.
        m_userConnectionClosedError.inc(sServer);
    }


    /** Existing admin connection closed with error */
    public void adminConnectionClosedError(String sServer, String sType)
    {
        m_adminConnectionClosedError.inc(sServer);
    }

    /** User connection has failed communication at rebind level */
    public void failedRebindCommunicationException(String sServer)
    {
    }

    /** User connection has failed authentication at rebind level */
    public void failedRebindAuthenticationException(String sServer)
    {
    }

    /** User connection has successfully rebound to a valid but not bound connection */
    public void successfulRebind(String sServer)
    {
    }


    public boolean isReadyForPeriodicConnectionStatistics()
    {
        // Always true, so periodic connection statistics are never held back by this object.
        return true;
    }

    /** Record the connection counts */
    public void connectionCountsOverview(Map<String, Object> mapConnCounts)
    {
        // The timestamp is set first and every count is reset to -1, so a null map or a version
        // other than 1.0 leaves all counts at -1 for this update.
        m_lLastConnectionCountsUpdateTime = System.currentTimeMillis();

        // Reset our values in error
        m_lTotalConnections              = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lUserConnectionsInvalidNotIdle = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lUserConnectionsInvalidIdle    = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lUserConnectionsValidNotIdle   = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lUserConnectionsValidIdle      = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lUserConnectionsNotEstablished = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lAdminConnectionsInvalidNotIdle = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lAdminConnectionsInvalidIdle   = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lAdminConnectionsValidNotIdle  = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lAdminConnectionsValidIdle     = LAST_CONNECTION_COUNTS_VALUE_INVALID;
        m_lAdminConnectionsNotEstablished = LAST_CONNECTION_COUNTS_VALUE_INVALID;

        if (null != mapConnCounts)
        {
            Object oVersion = mapConnCounts.get("Version");
            if ((oVersion instanceof String) && ((String) oVersion).equals("1.0"))
            {
                // Version 1.0 supported
                m_lTotalConnections              = (long) mapConnCounts.get("Total");
                m_lUserConnectionsInvalidNotIdle = (long) mapConnCounts.get("UserInValidNotIdle");
                m_lUserConnectionsInvalidIdle    = (long) mapConnCounts.get("UserInValidIdle");
                m_lUserConnectionsValidNotIdle   = (long) mapConnCounts.get("UserValidNotIdle");
                m_lUserConnectionsValidIdle      = (long) mapConnCounts.get("UserValidIdle");
                m_lUserConnectionsNotEstablished = (long) mapConnCounts.get("UserNotEstablished");
                m_lAdminConnectionsInvalidNotIdle = (long) mapConnCounts.get("AdminInValidNotIdle");
                m_lAdminConnectionsInvalidIdle   = (long) mapConnCounts.get("AdminInValidIdle");
                m_lAdminConnectionsValidNotIdle  = (long) mapConnCounts.get("AdminValidNotIdle");
                m_lAdminConnectionsValidIdle     = (long) mapConnCounts.get("AdminValidIdle");
                m_lAdminConnectionsNotEstablished = (long) mapConnCounts.get("AdminNotEstablished");
            }
        }
    }

    /**
     * @return the m_lLastConnectionCountsUpdateTime
     */
    public long getLastConnectionCountsUpdateTime()
    {
        return m_lLastConnectionCountsUpdateTime;
    }

    /**
     * @return the m_lTotalConnections
     */
    public long getTotalConnections()
    {
        return m_lTotalConnections;
    }

    /**
     * @return the m_lUserConnectionsInvalidNotIdle
     */
    public long getUserConnectionsInvalidNotIdle()
    {
        return m_lUserConnectionsInvalidNotIdle;
    }

    /**
     * @return the m_lUserConnectionsInvalidIdle
     */
    public long getUserConnectionsInvalidIdle()
    {
        return m_lUserConnectionsInvalidIdle;
    }

    /**
     * @return the m_lUserConnectionsValidNotIdle
     */
    public long getUserConnectionsValidNotIdle()
    {
        return m_lUserConnectionsValidNotIdle;
    }

    /**
     * @return the m_lUserConnectionsValidIdle
     */
    public long getUserConnectionsValidIdle()
    {
        return m_lUserConnectionsValidIdle;
    }

    /**
     * @return the m_lUserConnectionsNotEstablished
     */
    public long getUserConnectionsNotEstablished()
    {
        return m_lUserConnectionsNotEstablished;
    }

    /**
     * @return the m_lAdminConnectionsInvalidNotIdle
     */
    public long getAdminConnectionsInvalidNotIdle()
    {
        return m_lAdminConnectionsInvalidNotIdle;
    }

    /**
     * @return the m_lAdminConnectionsInvalidIdle
     */
    public long getAdminConnectionsInvalidIdle()
    {
        return m_lAdminConnectionsInvalidIdle;
    }

    /**
     * @return the m_lAdminConnectionsValidNotIdle
     */
    public long getAdminConnectionsValidNotIdle()
    {
        return m_lAdminConnectionsValidNotIdle;
    }

    /**
     * @return the m_lAdminConnectionsValidIdle
     */
    public long getAdminConnectionsValidIdle()
    {
        return m_lAdminConnectionsValidIdle;
    }

    /**
     * @return the m_lAdminConnectionsNotEstablished
     */
    public long getAdminConnectionsNotEstablished()
    {
        return m_lAdminConnectionsNotEstablished;
    }

    /** Logs events reported by the JNDI store. */
    public void accept(JNDILogEvent event)
    {
        if (null != event)
        {
            // Only ids 0, 3 and 4 produce output; every other id and a null event are ignored.
            // Each branch checks its log level first, so no message is built when that level is
            // off.
            switch (event.getId())
            {
                // Trace message
                case 0:
                    if (getService().getLogging().isLoggableFinest())
                    {
                        getService().getLogging().logFinest(event.getMessage(),
                                                            event.getClassName(),
                                                            event.getMethodName(),
                                                            "" + event.getLineNumber());
                    }
                    break;

                // Replica connection initialization failed
                case 3:
                    if (getService().getLogging().isLoggableSevere())
                    {
                        try (LogMessageBuilder sbWork = new LogMessageBuilder(Level.SEVERE, Level.WARNING, getService().getLogging()))
                        {
                            StringUtil.labelTerse(sbWork, "Failed to initialize JNDI connections for user store", 0);
                            // The replica shown is the event's first object, or Unknown when the
                            // event carries none.
                            StringUtil.toStringTerse(sbWork, "Replica", ArrayUtil.isEmpty(event.getObjects()) ? "Unknown" : event.getObjects()[0], 1);
                            StringUtil.messageTerse(sbWork, "Initialization will be attempted again.", 1);
                        }
                    }
                    break;

                // Replica connection initialization succeeded
                case 4:
                    if (getService().getLogging().isLoggableInfo())
                    {
                        try (LogMessageBuilder sbWork = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging()))
                        {
                            StringUtil.labelTerse(sbWork, "Sucessfully initialized JNDI connections for user store", 0);
                            StringUtil.toStringTerse(sbWork, "Replica", ArrayUtil.isEmpty(event.getObjects()) ? "Unknown" : event.getObjects()[0], 1);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Source values whose values are escaped for use in LDAP search filters.
     */
    private class EscapedSourceValues implements SourceAttrValues
    {
        private final SourceAttrValues m_source;

        EscapedSourceValues(SourceAttrValues source)
        {
            m_source = source;
        }

        @Override
        public Collection<? extends String> getValues(String sAttrName)
        {
            // Null or empty value collections are returned as received; otherwise a new list of
            // escaped values is returned and the wrapped source is not changed.
            Collection<? extends String> values = m_source.getValues(sAttrName);
            if (!CollectionUtil.isEmpty(values))
            {
                Collection<String> escaped = new ArrayList<>(values.size());
                for (String sValue : values)
                    escaped.add(LDAPSource.escapeValue(sValue));

                values = escaped;
            }

            return values;
        }
    }

    /**
     * Pseudo attribute whose value is the DN of the object.
     */
    private static class DnAttribute implements PseudoAttribute
    {
        /**
         * The DN is classified as a system locator value.
         */
        private static final IdentityDataClassifier DN_CLASSIFIER = new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.LOCATOR);

        @Override
        public String getName()
        {
            return DN;
        }

        @Override
        public Collection<? extends String> getValue(DataSourceContext context, DataObject object)
        {
            // An object whose identifier has no string form has no DN value.
            if (object.getIdentifier().hasStringIdentifier())
                return Collections.singleton(object.getIdentifier().getStringIdentifier());

            return Collections.emptyList();
        }

        @Override
        public IdentityDataClassifier getIdentityClassifier()
        {
            return DN_CLASSIFIER;
        }
    }

    /**
     * Audit sink that completes events with request data before passing them
     * to the tenant.
     */
    private static class AuditAdapter implements AuditSink
    {
        /** Maps observer fields to the matching initiator fields. */
        private static final Map<? extends IField, ? extends IField> OBS_TO_SRC =
            CollectionUtil.finalHashMap(new Map.Entry[] {CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERDEVICEID, InitiatorFields.FIELD_INITIATORDEVICEID),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERID, InitiatorFields.FIELD_INITIATORID),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERNAME, InitiatorFields.FIELD_INITIATORNAME),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERDOMAIN, InitiatorFields.FIELD_INITIATORDOMAIN),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSYSNAME, InitiatorFields.FIELD_INITIATORSYSNAME),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSYSADDR, InitiatorFields.FIELD_INITIATORSYSADDR),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSYSMAC, InitiatorFields.FIELD_INITIATORSYSMAC),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSVCNAME, InitiatorFields.FIELD_INITIATORSVCNAME),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERSVCCOMP, InitiatorFields.FIELD_INITIATORSVCCOMP),
                                                         CollectionUtil.newEntry(ObserverFields.FIELD_OBSERVERTENANTNAME, InitiatorFields.FIELD_INITIATORTENANTNAME)});

        /**
         * Every event finally goes to the tenant, which also answers isAuditable.
         */
        private final AuditSink         m_delegate;
        /**
         * Used only when no request context is bound to the current thread.
         */
        private final CFGOHTTPInterface m_defaultSource;

        private AuditAdapter(OSPTenant tenant)
        {
            m_delegate = tenant;

            // Each HTTP interface is cast to CFGOHTTPInterface; any other type throws here, during
            // LDAPSource construction.
            List<CFGOHTTPInterface> interfaces = new ArrayList<>(tenant.getHttpInterfaces().size());
            for (Object httpInterface : tenant.getHttpInterfaces())
                interfaces.add((CFGOHTTPInterface) httpInterface);

            // The default source is the first interface after sorting with ProtocolDescriptor's
            // comparator, so the choice does not depend on the tenant's list order.
            interfaces.sort(ProtocolDescriptor.HTTP_INTERFACE_COMPARATOR);
            m_defaultSource = CollectionUtil.getFirst(interfaces);
        }

        protected AuditSink getDelegate()
        {
            return m_delegate;
        }

        protected CFGOHTTPInterface getDefaultSource()
        {
            return m_defaultSource;
        }

        @Override
        public boolean isAuditable(XdasTaxonomy taxonomy, Level level)
        {
            return getDelegate().isAuditable(taxonomy, level);
        }

        @Override
        public void audit(AuditEvent event)
        {
            // The request context is read from the current thread, so events raised outside a
            // request thread fall back to the default interface.
            OSPRequestContext reqCtx = OSPRequestContext.getThreadLocal();
            if (reqCtx != null)
            {
                // Copy the request's audit data that the event does not carry yet
                for (Map.Entry<?, ?> entry : reqCtx.getAuditData().getValues().entrySet())
                {
                    IField field = (IField) entry.getKey();

                    // Only fields the event lacks are filled. Fields outside the initiator and
                    // target groups are copied; among initiator fields only the user auth id;
                    // target fields never.
                    if (!event.hasFields(Collections.singleton(field)))
                    {
                        if (!InitiatorFields.InitiatorFieldsGroup.getInstance().getGroupMembers().contains(field)
                            && !TargetFields.TargetFieldsGroup.getInstance().getGroupMembers().contains(field))
                        {
                            event.put(field, entry.getValue());
                        }
                        else if (field == InitiatorFields.FIELD_INITIATORUSERAUTHID)
                        {
                            event.put(field, entry.getValue());
                        }
                    }

                    // Observer values are also mirrored onto the matching initiator field from
                    // OBS_TO_SRC when the event does not have it yet.
                    if (ObserverFields.ObserverFieldsGroup.getInstance().getGroupMembers().contains(field))
                    {
                        IField srcField = OBS_TO_SRC.get(field);
                        if (srcField != null && !event.hasFields(Collections.singleton(srcField)))
                            event.put(srcField, entry.getValue());
                    }
                }
            }
            else if (getDefaultSource() != null)
            {
                // Without a request context, the default interface supplies initiator host and
                // address, each only when defined.
                if (StringUtil.isDefined(getDefaultSource().getDomainName()))
                    event.setInitiatorHost(getDefaultSource().getDomainName());

                if (StringUtil.isDefined(getDefaultSource().getIpAddress()))
                    event.setInitiatorSysAddr(getDefaultSource().getIpAddress());
            }

            // The event is always forwarded, whether or not any field was added.
            getDelegate().audit(event);
        }
    }

}
