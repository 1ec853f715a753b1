// Replaces outside code: the LDAP store of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.expressions.select.eval.DateTimeValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.EvaluationSchema;
import internal.atlaslite.jcce.expressions.select.eval.ValueConverter;
import internal.atlaslite.jcce.expressions.select.eval.convert.DateTimeToNumber;
import internal.atlaslite.jcce.expressions.select.eval.convert.NumberConverter;
import internal.atlaslite.jcce.identity.IdentityDataClassifier;
import internal.atlaslite.jcce.identity.IdentityDataSubtype;
import internal.atlaslite.jcce.identity.IdentityDataType;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.ldap.jndi.util.DirType;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.store.StorageCache;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An LDAP directory reached through JNDI over one or more replicas. Operations run on pooled
 * connections bound as the store's administrator, on the first replica that can be reached (the
 * replica last used by the caller's storage cache first, so that a caller reads what it wrote).
 * User authentication binds a connection of its own as the user. JNDI errors are given as the
 * {@link JNDIException} kinds chosen by the directory type's {@link LDAPStorePlugin}.
 */
public class JNDIStore implements HasToXmlStream
{
    /** Storage cache item prefix of the replica a caller used last. */
    private static final String CACHE_REPLICA = "jndi.store.replica.";

    private static final String SYNTAX_INTEGER = "1.3.6.1.4.1.1466.115.121.1.27";
    private static final String SYNTAX_GENERALIZED_TIME = "1.3.6.1.4.1.1466.115.121.1.24";
    private static final String SYNTAX_INTEGER8 = "1.2.840.113556.1.4.906";

    private final IJNDIMonitoringListener m_listener;
    private final LoggingSink m_loggingSink;
    private final AuditSink m_auditSink;
    private final LDAPStorePlugin m_plugin;
    private final String m_id;
    private final String m_displayName;
    private final String m_adminUsername;
    private final char[] m_adminPassword;
    private final DirType m_dirType;
    private final Collection<String> m_binaryAttributes;
    private final List<JNDIStoreReplica> m_replicas = new CopyOnWriteArrayList<JNDIStoreReplica>();

    private volatile CommonLogger m_logger;
    private volatile boolean m_userConnectionRebindAllowed;
    private volatile long m_idleTimeoutMillis;
    private volatile boolean m_shutdownInitiated;

    /**
     * @param listener Receives operation durations and failures (and log events when it is also an {@link IJNDILogEventListener}); may be null.
     * @param loggingSink Where the store's own log entries go.
     * @param auditSink Where audit events of the store go.
     * @param plugin The directory type plugin; null for the plugin of the directory type.
     * @param id The store id.
     * @param displayName The store's display name.
     * @param adminUsername The DN of the administrator the store binds as.
     * @param adminPassword The administrator's password (copied).
     * @param dirType The directory type.
     * @param binaryAttributes More attributes to read as byte arrays; may be null.
     */
    public JNDIStore(IJNDIMonitoringListener listener, LoggingSink loggingSink, AuditSink auditSink, LDAPStorePlugin plugin,
            String id, String displayName, String adminUsername, PasswordHolder adminPassword, DirType dirType,
            Collection<String> binaryAttributes)
    {
        m_listener = listener;
        m_loggingSink = loggingSink;
        m_auditSink = auditSink;
        m_dirType = (dirType != null) ? dirType : DirType.OTHER;
        m_plugin = (plugin != null) ? plugin : m_dirType.newPlugin();
        m_id = id;
        m_displayName = displayName;
        m_adminUsername = adminUsername;
        char[] password = (adminPassword != null) ? adminPassword.getPassword() : null;
        m_adminPassword = (password != null) ? password.clone() : new char[0];
        Collection<String> binary = new LinkedHashSet<String>(m_plugin.getBinaryAttributeNames());
        if (binaryAttributes != null)
        {
            binary.addAll(binaryAttributes);
        }
        m_binaryAttributes = Collections.unmodifiableCollection(binary);
    }

    /** As the other constructor, with the directory type named as in configuration (see {@link DirType#fromString(String)}). */
    public JNDIStore(IJNDIMonitoringListener listener, LoggingSink loggingSink, AuditSink auditSink, LDAPStorePlugin plugin,
            String id, String displayName, String adminUsername, PasswordHolder adminPassword, String dirType,
            Collection<String> binaryAttributes)
    {
        this(listener, loggingSink, auditSink, plugin, id, displayName, adminUsername, adminPassword, DirType.fromString(dirType), binaryAttributes);
    }

    // ------------------------------------------------------------------ settings

    public String getId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public String getAdminUsername()
    {
        return m_adminUsername;
    }

    char[] getAdminPassword()
    {
        return m_adminPassword;
    }

    public DirType getDirType()
    {
        return m_dirType;
    }

    public LDAPStorePlugin getDirTypePlugin()
    {
        return m_plugin;
    }

    public LoggingSink getLoggingSink()
    {
        return m_loggingSink;
    }

    public AuditSink getAuditSink()
    {
        return m_auditSink;
    }

    /** The logger that failures of the store are written to. */
    public void setLogger(CommonLogger logger)
    {
        m_logger = logger;
    }

    /** Whether a user connection may be bound again as another user (user binds always use a connection of their own here). */
    public void setUserConnectionRebindAllowed(boolean allowed)
    {
        m_userConnectionRebindAllowed = allowed;
    }

    public boolean isUserConnectionRebindAllowed()
    {
        return m_userConnectionRebindAllowed;
    }

    /** Seconds after which an idle pooled connection is closed instead of used; 0 or less to keep them. */
    public void setIdleLdapConnectionTimeout(long seconds)
    {
        m_idleTimeoutMillis = (seconds > 0) ? seconds * 1000L : 0;
    }

    long getIdleLdapConnectionTimeoutMillis()
    {
        return m_idleTimeoutMillis;
    }

    /** Adds a replica (once). */
    public void addUserStoreReplica(JNDIStoreReplica replica)
    {
        if (!m_replicas.contains(replica))
        {
            m_replicas.add(replica);
        }
    }

    public Collection<? extends JNDIStoreReplica> getUserStoreReplicas()
    {
        return Collections.unmodifiableList(m_replicas);
    }

    /** The share in use of the administrator connections of each replica, in percent. */
    public Collection<Integer> getLoad()
    {
        Collection<Integer> load = new ArrayList<Integer>(m_replicas.size());
        for (JNDIStoreReplica replica : m_replicas)
        {
            load.add(replica.getLoad());
        }
        return load;
    }

    /**
     * Writes the store's settings, replicas and connection pools as a <code>Store</code> element
     * with <code>Replica</code> children.
     */
    @Override
    public void toXml(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartElement("Store");
        writer.writeAttribute("id", String.valueOf(m_id));
        writer.writeAttribute("displayName", String.valueOf(m_displayName));
        writer.writeAttribute("directoryName", m_dirType.toXml());
        writer.writeAttribute("adminUserName", String.valueOf(m_adminUsername));
        writer.writeAttribute("allowRebind", Boolean.toString(m_userConnectionRebindAllowed));
        for (JNDIStoreReplica replica : m_replicas)
        {
            replica.toXml(writer);
        }
        writer.writeEndElement();
    }

    // ------------------------------------------------------------------ shutdown

    /** Stops handing out connections once they are released; see {@link #isReadyForShutdown()}. */
    public void initiateShutdown()
    {
        m_shutdownInitiated = true;
        for (JNDIStoreReplica replica : m_replicas)
        {
            replica.closeIdleConnections();
        }
    }

    boolean isShutdownInitiated()
    {
        return m_shutdownInitiated;
    }

    /** Whether no connection is in use any more. */
    public boolean isReadyForShutdown()
    {
        for (JNDIStoreReplica replica : m_replicas)
        {
            if (!replica.isIdle())
            {
                return false;
            }
        }
        return true;
    }

    /** Closes every pooled connection. */
    public void shutdown()
    {
        m_shutdownInitiated = true;
        for (JNDIStoreReplica replica : m_replicas)
        {
            replica.closeIdleConnections();
        }
    }

    // ------------------------------------------------------------------ reads

    /** An identifier of the directory, the same from every replica (from the root entry). */
    public String getStoreIdentifier() throws JNDIException
    {
        return run(Operation.GET_OBJECT, null, LogMessageBuilder.NULL_INSTANCE, 0, "read root entry", context -> {
            Attributes root = context.getAttributes("", new String[] { "dsServiceName", "namingContexts" });
            String service = LDAPStorePlugin.getString(root, "dsServiceName");
            if (service != null)
            {
                return service;
            }
            Attribute contexts = root.get("namingContexts");
            List<String> names = new ArrayList<String>();
            if (contexts != null)
            {
                for (NamingEnumeration<?> e = contexts.getAll(); e.hasMore(); )
                {
                    names.add(String.valueOf(e.next()));
                }
            }
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return names.isEmpty() ? m_id : String.join(";", names);
        });
    }

    /**
     * Searches as the administrator.
     *
     * @param startDn The base DN.
     * @param filter The LDAP filter.
     * @param attrNames The attributes to return (none when empty).
     * @param scope The scope as numbered by {@link SearchControls}.
     * @param cache The caller's storage cache (may be null).
     * @return The results (each with its full DN as name in namespace).
     */
    public Iterator<SearchResult> doAdminSearch(final String startDn, final String filter, Collection<? extends String> attrNames, final int scope,
            StorageCache cache, LogMessageBuilder builder, int depth) throws JNDIException
    {
        final String[] attrs = toArray(attrNames);
        trace(builder, depth, "Search", startDn + " " + filter + " scope " + scope);
        List<SearchResult> results = run(Operation.SEARCH, cache, builder, depth, "search " + filter, context -> {
            SearchControls controls = new SearchControls(scope, 0, 0, attrs, false, false);
            List<SearchResult> list = new ArrayList<SearchResult>();
            NamingEnumeration<SearchResult> e = context.search((startDn != null) ? startDn : "", filter, controls);
            try
            {
                while (e.hasMore())
                {
                    list.add(e.next());
                }
            }
            finally
            {
                e.close();
            }
            return list;
        });
        trace(builder, depth, "Found", Integer.toString(results.size()));
        return results.iterator();
    }

    /** The entry of the DN with the attributes (none when empty), without trace. */
    public SearchResult getObject(final String dn, Collection<? extends String> attrNames, StorageCache cache)
            throws JNDIException
    {
        return getObject(dn, attrNames, cache, null, 0);
    }

    /** The entry of the DN with the attributes (none when empty). */
    public SearchResult getObject(final String dn, Collection<? extends String> attrNames, StorageCache cache, LogMessageBuilder builder, int depth)
            throws JNDIException
    {
        final String[] attrs = toArray(attrNames);
        trace(builder, depth, "Read", dn);
        return run(Operation.GET_OBJECT, cache, builder, depth, "read " + dn, context -> {
            SearchResult result = new SearchResult(dn, null, context.getAttributes(dn, attrs));
            result.setNameInNamespace(dn);
            return result;
        });
    }

    /**
     * The types and identity classes of the directory's attributes, read from its subschema.
     *
     * @param cache The caller's storage cache (may be null).
     */
    public IdentitySchema getIdentitySchema(StorageCache cache, LogMessageBuilder builder, int depth) throws JNDIException
    {
        Map<String, String> syntaxes = run(Operation.GET_SCHEMA, cache, builder, depth, "read schema", context -> {
            Attributes root = context.getAttributes("", new String[] { "subschemaSubentry" });
            String subschema = LDAPStorePlugin.getString(root, "subschemaSubentry");
            Map<String, String> result = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            if (subschema != null)
            {
                Attribute types = context.getAttributes(subschema, new String[] { "attributeTypes" }).get("attributeTypes");
                if (types != null)
                {
                    readAttributeTypes(types, result);
                }
            }
            return result;
        });
        trace(builder, depth, "Schema attributes", Integer.toString(syntaxes.size()));
        return new LdapIdentitySchema(syntaxes, m_plugin);
    }

    // ------------------------------------------------------------------ writes

    /**
     * Replaces the values of the attributes; an attribute written with no values is removed.
     */
    public void modifyAttributes(final String dn, Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> writes,
            StorageCache cache, LogMessageBuilder builder, int depth) throws JNDIException
    {
        final List<ModificationItem> items = new ArrayList<ModificationItem>();
        for (Map.Entry<? extends String, ? extends Collection<? extends Object>> write : writes)
        {
            items.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, toAttribute(write.getKey(), write.getValue())));
        }
        trace(builder, depth, "Modify", dn + " " + items.size() + " attribute(s)");
        run(Operation.MODIFY, cache, builder, depth, "modify " + dn, context -> {
            context.modifyAttributes(dn, items.toArray(new ModificationItem[items.size()]));
            return null;
        });
    }

    /**
     * Creates the entry named by the first value of the naming attribute below the parent.
     *
     * @throws JNDIExceptionDuplicateName when the entry exists already.
     */
    public void createObject(String parentDn, String namingAttrName,
            Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> writes,
            StorageCache cache, LogMessageBuilder builder, int depth) throws JNDIException
    {
        final Attributes attrs = new BasicAttributes(true);
        Object namingValue = null;
        for (Map.Entry<? extends String, ? extends Collection<? extends Object>> write : writes)
        {
            if ((write.getValue() != null) && !write.getValue().isEmpty())
            {
                attrs.put(toAttribute(write.getKey(), write.getValue()));
                if (write.getKey().equalsIgnoreCase(namingAttrName))
                {
                    namingValue = write.getValue().iterator().next();
                }
            }
        }
        if (namingValue == null)
        {
            throw new JNDIException("No value of the naming attribute " + namingAttrName);
        }
        final String dn;
        try
        {
            LdapName name = new LdapName(parentDn);
            name.add(new Rdn(namingAttrName, namingValue));
            dn = name.toString();
        }
        catch (NamingException e)
        {
            throw new JNDIException("Invalid name below " + parentDn, e);
        }
        trace(builder, depth, "Create", dn);
        run(Operation.CREATE, cache, builder, depth, "create " + dn, context -> {
            context.createSubcontext(dn, attrs).close();
            return null;
        });
    }

    public void deleteObject(final String dn, StorageCache cache, LogMessageBuilder builder, int depth) throws JNDIException
    {
        trace(builder, depth, "Delete", dn);
        run(Operation.DELETE, cache, builder, depth, "delete " + dn, context -> {
            context.destroySubcontext(dn);
            return null;
        });
    }

    /** Attributes to add to a new user account with a password (from the plugin). */
    public Map<String, Collection<Object>> preUserAccountCreation(String name, String password, String parentDn,
            Collection<? extends Map.Entry<? extends String, ? extends Collection<? extends Object>>> initWrites)
    {
        return m_plugin.preUserAccountCreation(name, password, parentDn, initWrites);
    }

    /** Attributes to set on a new user account after its creation (from the plugin). */
    public Map<String, Collection<Object>> postUserAccountCreation(String name, String password, String parentDn)
    {
        return m_plugin.postUserAccountCreation(name, password, parentDn);
    }

    // ------------------------------------------------------------------ users

    /**
     * Binds as the user with the password on a connection of its own.
     *
     * @throws JNDIExceptionIncorrectPassword and the other kinds for a refused bind;
     *     JNDIExceptionExpiringPassword when the bind used a grace login.
     */
    public void authenticateUser(final String dn, PasswordHolder password, StorageCache cache, LogMessageBuilder builder, int depth)
            throws JNDIException
    {
        final char[] secret = (password != null) ? password.getPassword() : null;
        if ((dn == null) || dn.isEmpty() || (secret == null) || (secret.length == 0))
        {
            // An LDAP bind without a password is anonymous and proves nothing.
            throw new JNDIExceptionIncorrectPassword("No user or password for " + dn);
        }
        trace(builder, depth, "Authenticate", dn);
        JNDIException lastFailure = new JNDIExceptionLDAPServiceNotAvailable("No replica of LDAP store " + m_displayName + " is available");
        boolean bound = false;
        for (JNDIStoreReplica replica : candidates(cache))
        {
            long start = System.currentTimeMillis();
            JNDIConnection connection;
            try
            {
                connection = openConnection(replica, dn, secret);
            }
            catch (CommunicationException | ServiceUnavailableException e)
            {
                replicaFailed(replica, e);
                lastFailure = m_plugin.toJNDIException("Cannot reach " + replica.getDisplayName(), e);
                continue;
            }
            catch (NamingException e)
            {
                replicaSucceeded(replica);
                trace(builder, depth, "Refused", String.valueOf(e.getMessage()));
                throw m_plugin.toJNDIException("Authentication of " + dn + " failed", e);
            }
            connection.close();
            replicaSucceeded(replica);
            if (m_listener != null)
            {
                m_listener.gotUserConnection(m_displayName, replica.getId());
                m_listener.createConnectionDuration(replica.getId(), System.currentTimeMillis() - start);
            }
            remember(cache, replica);
            bound = true;
            break;
        }
        if (!bound)
        {
            throw lastFailure;
        }
        int grace = run(Operation.GET_OBJECT, cache, builder, depth, "read login state of " + dn, context ->
                m_plugin.getGraceLoginsRemaining(context.getAttributes(dn, toArray(m_plugin.getLoginPolicyAttributeNames()))));
        if (grace >= 0)
        {
            throw new JNDIExceptionExpiringPassword("Password of " + dn + " has expired; grace logins remaining: " + grace, grace);
        }
    }

    /** The login policy outcome for the user, from the attributes the plugin reads. */
    public LDAPStorePlugin.LoginPolicyResult checkLoginPolicy(final String dn, LogMessageBuilder builder, int depth) throws JNDIException
    {
        LDAPStorePlugin.LoginPolicyResult result = run(Operation.GET_OBJECT, null, builder, depth, "login policy of " + dn, context ->
                m_plugin.checkLoginPolicy(context.getAttributes(dn, toArray(m_plugin.getLoginPolicyAttributeNames()))));
        trace(builder, depth, "Login policy", String.valueOf(result));
        return result;
    }

    // ------------------------------------------------------------------ rights and extended operations

    public boolean supportsEffectiveRightsRetrieval()
    {
        return m_plugin.supportsEffectiveRightsRetrieval();
    }

    public ExtendedRequest getEntryEffectiveRightsExtendedRequest(String dn, String trustee)
    {
        return m_plugin.getEntryEffectiveRightsExtendedRequest(dn, trustee);
    }

    public ExtendedRequest getAttributeEffectiveRightsExtendedRequest(String dn, String trustee)
    {
        return m_plugin.getAttributeEffectiveRightsExtendedRequest(dn, trustee);
    }

    public int getEntryEffectiveRights(ExtendedResponse response)
    {
        return m_plugin.getEntryEffectiveRights(response);
    }

    public int getAttributeEffectiveRights(ExtendedResponse response)
    {
        return m_plugin.getAttributeEffectiveRights(response);
    }

    public boolean hasObjectSearchRights(int entryRights, int attributeRights)
    {
        return m_plugin.hasObjectSearchRights(entryRights, attributeRights);
    }

    /** Runs the extended operation as the administrator. */
    public ExtendedResponse extendedOperation(final ExtendedRequest request, StorageCache cache, LogMessageBuilder builder, int depth)
            throws JNDIException
    {
        trace(builder, depth, "Extended operation", request.getID());
        return run(Operation.EXTENDED, cache, builder, depth, "extended operation " + request.getID(), context ->
                ((javax.naming.ldap.LdapContext) context).extendedOperation(request));
    }

    // ------------------------------------------------------------------ running operations

    /** The kinds of operations, as reported to the monitoring listener. */
    private static enum Operation
    {
        SEARCH,
        GET_OBJECT,
        MODIFY,
        CREATE,
        DELETE,
        EXTENDED,
        GET_SCHEMA
    }

    /** An operation on an administrator connection. */
    private static interface Action<T>
    {
        T run(DirContext context) throws NamingException;
    }

    /** Opens a connection to the replica bound as the principal, reporting its creation. */
    JNDIConnection openConnection(JNDIStoreReplica replica, String principal, char[] password) throws NamingException
    {
        if (m_shutdownInitiated)
        {
            throw new ServiceUnavailableException("The LDAP store " + m_displayName + " is shutting down");
        }
        long start = System.currentTimeMillis();
        try
        {
            JNDIConnection connection = new JNDIConnection(replica, principal, password, m_binaryAttributes);
            if ((m_listener != null) && (password == m_adminPassword))
            {
                m_listener.createConnectionDuration(replica.getId(), System.currentTimeMillis() - start);
            }
            return connection;
        }
        catch (NamingException e)
        {
            if (m_listener != null)
            {
                m_listener.createConnectionFailure("createConnection", e.getClass().getSimpleName(), System.currentTimeMillis() - start);
            }
            throw e;
        }
    }

    /** The replicas to try: the one the caller used last first, then the others that may be tried. */
    private List<JNDIStoreReplica> candidates(StorageCache cache)
    {
        List<JNDIStoreReplica> result = new ArrayList<JNDIStoreReplica>(m_replicas.size());
        String preferred = (cache != null) ? cache.getItem(CACHE_REPLICA + m_id) : null;
        for (JNDIStoreReplica replica : m_replicas)
        {
            if (replica.isAvailable())
            {
                if ((preferred != null) && preferred.equals(replica.getId()))
                {
                    result.add(0, replica);
                }
                else
                {
                    result.add(replica);
                }
            }
        }
        return result;
    }

    private void remember(StorageCache cache, JNDIStoreReplica replica)
    {
        if (cache != null)
        {
            cache.putItem(CACHE_REPLICA + m_id, replica.getId());
        }
    }

    private <T> T run(Operation operation, StorageCache cache, LogMessageBuilder builder, int depth, String description, Action<T> action)
            throws JNDIException
    {
        List<JNDIStoreReplica> candidates = candidates(cache);
        if (candidates.isEmpty())
        {
            throw new JNDIExceptionLDAPServiceNotAvailable("No replica of LDAP store " + m_displayName + " is available for " + description);
        }
        JNDIException lastFailure = null;
        for (int i = 0; i < candidates.size(); i++)
        {
            JNDIStoreReplica replica = candidates.get(i);
            long start = System.currentTimeMillis();
            JNDIConnection connection;
            try
            {
                connection = replica.borrowAdminConnection();
            }
            catch (CommunicationException | ServiceUnavailableException e)
            {
                replicaFailed(replica, e);
                lastFailure = m_plugin.toJNDIException("Cannot reach " + replica.getDisplayName() + " for " + description, e);
                continue;
            }
            catch (NamingException e)
            {
                throw m_plugin.toJNDIException("Cannot bind to " + replica.getDisplayName() + " as " + m_adminUsername, e);
            }
            if (connection == null)
            {
                lastFailure = new JNDIExceptionLDAPServiceNotAvailable("No free connection to " + replica.getDisplayName() + " for " + description);
                continue;
            }
            replicaSucceeded(replica);
            if (m_listener != null)
            {
                m_listener.gotAdminConnection(m_displayName, replica.getId());
            }
            boolean broken = false;
            try
            {
                T result = action.run(connection.getContext());
                reportDuration(operation, replica.getId(), System.currentTimeMillis() - start);
                remember(cache, replica);
                return result;
            }
            catch (CommunicationException | ServiceUnavailableException e)
            {
                broken = true;
                reportFailure(operation, e, System.currentTimeMillis() - start);
                if ((e instanceof CommunicationException) && (candidates.indexOf(replica) == i))
                {
                    // The server or the socket's read timeout may have closed the connection, and
                    // the other idle ones, while they waited in the pool: one more try on a new one.
                    replica.closeIdleConnections();
                    candidates.add(i + 1, replica);
                    continue;
                }
                replicaFailed(replica, e);
                lastFailure = m_plugin.toJNDIException("Lost " + replica.getDisplayName() + " during " + description, e);
            }
            catch (NamingException e)
            {
                reportFailure(operation, e, System.currentTimeMillis() - start);
                throw m_plugin.toJNDIException("LDAP error during " + description, e);
            }
            finally
            {
                replica.releaseAdminConnection(connection, broken);
            }
        }
        throw lastFailure;
    }

    private void replicaFailed(JNDIStoreReplica replica, NamingException e)
    {
        if (replica.markFailed())
        {
            log(Level.WARNING, "LDAP replica " + replica + " cannot be reached: " + e.getMessage());
            if (m_listener instanceof IJNDILogEventListener)
            {
                ((IJNDILogEventListener) m_listener).accept(new JNDILogEvent(JNDILogEvent.ID_REPLICA_INIT_FAILED,
                        "Failed to initialize connections to " + replica.getDisplayName(), replica.getDisplayName()));
            }
            if (m_listener != null)
            {
                String host = replica.getParams().getHost();
                m_listener.beginReplicaRestart(replica.getRestartId(), replica.getId(), host, replica.getParams().getPort(), String.valueOf(e.getMessage()));
            }
        }
    }

    private void replicaSucceeded(JNDIStoreReplica replica)
    {
        String restartId = replica.getRestartId();
        if (replica.markSucceeded())
        {
            log(Level.INFO, "LDAP replica " + replica + " can be reached again");
            if (m_listener instanceof IJNDILogEventListener)
            {
                ((IJNDILogEventListener) m_listener).accept(new JNDILogEvent(JNDILogEvent.ID_REPLICA_INIT_SUCCEEDED,
                        "Initialized connections to " + replica.getDisplayName(), replica.getDisplayName()));
            }
            if (m_listener != null)
            {
                m_listener.endReplicaRestart(restartId, replica.getId(), replica.getParams().getHost(), replica.getParams().getPort(), "Connected again");
            }
        }
    }

    private void reportDuration(Operation operation, String key, long duration)
    {
        if (m_listener == null)
        {
            return;
        }
        switch (operation)
        {
            case SEARCH:
                m_listener.searchDuration(key, duration);
                break;
            case GET_OBJECT:
                m_listener.getObjectDuration(key, duration);
                break;
            case MODIFY:
                m_listener.modifyObjectDuration(key, duration);
                break;
            case CREATE:
                m_listener.createObjectDuration(key, duration);
                break;
            case DELETE:
                m_listener.deleteObjectDuration(key, duration);
                break;
            case EXTENDED:
                m_listener.extOperationDuration(key, duration);
                break;
            default:
                m_listener.getSchemaDuration(key, duration);
                break;
        }
    }

    private void reportFailure(Operation operation, NamingException e, long duration)
    {
        if (m_listener == null)
        {
            return;
        }
        String type = e.getClass().getSimpleName();
        String name = operation.name().toLowerCase(Locale.ROOT);
        switch (operation)
        {
            case SEARCH:
                m_listener.searchFailure(name, type, duration);
                break;
            case GET_OBJECT:
                m_listener.getObjectFailure(name, type, duration);
                break;
            case MODIFY:
                m_listener.modifyObjectFailure(name, type, duration);
                break;
            case CREATE:
                m_listener.createObjectFailure(name, type, duration);
                break;
            case DELETE:
                m_listener.deleteObjectFailure(name, type, duration);
                break;
            case EXTENDED:
                m_listener.extOperationFailure(name, type, duration);
                break;
            default:
                m_listener.getSchemaFailure(name, type, duration);
                break;
        }
    }

    private void log(Level level, String message)
    {
        CommonLogger logger = m_logger;
        if ((logger != null) && logger.isLoggable(level))
        {
            logger.log(level, message);
        }
    }

    private static void trace(LogMessageBuilder builder, int depth, String label, String value)
    {
        if ((builder != null) && builder.isLoggableVerbose())
        {
            builder.appendLine(depth, label + ": " + value);
        }
    }

    private static String[] toArray(Collection<? extends String> names)
    {
        return (names != null) ? names.toArray(new String[names.size()]) : new String[0];
    }

    /** An attribute with the values; byte arrays stay binary, other values are written as text. */
    private static Attribute toAttribute(String name, Collection<? extends Object> values)
    {
        Attribute attr = new BasicAttribute(name, true);
        if (values != null)
        {
            for (Object value : values)
            {
                if (value != null)
                {
                    attr.add((value instanceof byte[]) ? value : value.toString());
                }
            }
        }
        return attr;
    }

    // ------------------------------------------------------------------ schema

    private static final Pattern NAME = Pattern.compile("\\bNAME\\s+(?:'([^']+)'|\\(([^)]*)\\))");
    private static final Pattern SYNTAX = Pattern.compile("\\bSYNTAX\\s+'?([0-9.]+)");
    private static final Pattern SUP = Pattern.compile("\\bSUP\\s+'?([A-Za-z0-9.;-]+)");

    /** Reads attribute type descriptions (RFC 4512) into attribute name to syntax OID. */
    private static void readAttributeTypes(Attribute types, Map<String, String> syntaxes) throws NamingException
    {
        Map<String, String> supers = new HashMap<String, String>();
        for (NamingEnumeration<?> e = types.getAll(); e.hasMore(); )
        {
            String description = String.valueOf(e.next());
            Matcher name = NAME.matcher(description);
            if (!name.find())
            {
                continue;
            }
            List<String> names = new ArrayList<String>();
            if (name.group(1) != null)
            {
                names.add(name.group(1));
            }
            else
            {
                for (String n : name.group(2).trim().split("\\s+"))
                {
                    names.add(n.replace("'", ""));
                }
            }
            Matcher syntax = SYNTAX.matcher(description);
            Matcher sup = SUP.matcher(description);
            for (String n : names)
            {
                syntaxes.put(n, syntax.find(0) ? syntax.group(1) : "");
                if (sup.find(0))
                {
                    supers.put(n.toLowerCase(Locale.ROOT), sup.group(1));
                }
            }
        }
        // Attributes without their own syntax take that of the attribute they derive from.
        for (Map.Entry<String, String> entry : syntaxes.entrySet())
        {
            String current = entry.getKey();
            for (int i = 0; (i < 10) && entry.getValue().isEmpty(); ++i)
            {
                current = supers.get(current.toLowerCase(Locale.ROOT));
                if (current == null)
                {
                    break;
                }
                String inherited = syntaxes.get(current);
                if ((inherited != null) && !inherited.isEmpty())
                {
                    entry.setValue(inherited);
                }
            }
        }
    }

    /** LDAP generalized time (yyyyMMddHHmmss[.fff]Z) to and from milliseconds. */
    private static class GeneralizedTimeConverter implements DateTimeValueConverter
    {
        private static final GeneralizedTimeConverter INSTANCE = new GeneralizedTimeConverter();

        @Override
        public Long convert(String value)
        {
            if ((value == null) || !value.trim().matches("\\d{14}(\\.\\d{1,3})?[Zz]"))
            {
                return null;
            }
            return DateTimeToNumber.DATE_TIME_CONVERTER.convert(value);
        }

        @Override
        public String convertToString(Long value)
        {
            if (value == null)
            {
                return null;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ROOT);
            format.setTimeZone(DateTimeToNumber.UTC);
            return format.format(new Date(value));
        }

        @Override
        public boolean isStandardFormat()
        {
            return false;
        }

        @Override
        public boolean isTimeOfDayOnly()
        {
            return false;
        }
    }

    /** The directory's attributes as an identity schema. */
    private static class LdapIdentitySchema implements IdentitySchema
    {
        private static final NumberConverter NUMBER = NumberConverter.CONVERTER;

        /** Attribute names by identity class, in order of preference. */
        private static final Object[][] CLASSES = {
            { IdentityDataType.CONTACT, IdentityDataSubtype.EMAIL, "mail" },
            { IdentityDataType.CONTACT, IdentityDataSubtype.TELEPHONE, "telephoneNumber", "mobile" },
            { IdentityDataType.NAME, IdentityDataSubtype.GIVEN_NAME, "givenName" },
            { IdentityDataType.NAME, IdentityDataSubtype.FAMILY_NAME, "sn" },
            { IdentityDataType.NAME, IdentityDataSubtype.FULL_NAME, "displayName", "fullName", "cn" },
            { IdentityDataType.NAME, IdentityDataSubtype.PREFERRED_NAME, "preferredName" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.STREET_ADDRESS, "street" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.LOCALITY, "l" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.REGION, "st" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.POSTAL_CODE, "postalCode" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.COUNTRY, "c" },
            { IdentityDataType.LOCATION, IdentityDataSubtype.LOCALE, "preferredLanguage" },
        };

        private final Map<String, String> m_syntaxes;
        private final Map<IdentityDataClassifier, List<String>> m_byClass = new HashMap<IdentityDataClassifier, List<String>>();
        private final Map<String, IdentityDataClassifier> m_byName = new TreeMap<String, IdentityDataClassifier>(String.CASE_INSENSITIVE_ORDER);

        LdapIdentitySchema(Map<String, String> syntaxes, LDAPStorePlugin plugin)
        {
            m_syntaxes = syntaxes;
            for (Object[] row : CLASSES)
            {
                String[] names = new String[row.length - 2];
                for (int i = 2; i < row.length; ++i)
                {
                    names[i - 2] = (String) row[i];
                }
                classify(new IdentityDataClassifier((IdentityDataType) row[0], (IdentityDataSubtype) row[1]), Arrays.asList(names));
            }
            classify(new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.USERNAME), plugin.getSearchUserAttrNames());
            classify(new IdentityDataClassifier(IdentityDataType.SYSTEM, IdentityDataSubtype.GUID), Collections.singleton(plugin.getGUIDAttributeName()));
        }

        /** Classifies the names that the directory has (all of them when its schema could not be read). */
        private void classify(IdentityDataClassifier classifier, Collection<String> names)
        {
            List<String> present = new ArrayList<String>();
            for (String name : names)
            {
                if ((m_syntaxes.isEmpty() || m_syntaxes.containsKey(name)) && !m_byName.containsKey(name))
                {
                    present.add(name);
                    m_byName.put(name, classifier);
                }
            }
            if (!present.isEmpty())
            {
                m_byClass.put(classifier, Collections.unmodifiableList(present));
            }
        }

        @Override
        public EvaluationSchema.ValueType getValueType(String attrName)
        {
            String syntax = m_syntaxes.get(attrName);
            if (SYNTAX_INTEGER.equals(syntax) || SYNTAX_INTEGER8.equals(syntax) || SYNTAX_GENERALIZED_TIME.equals(syntax))
            {
                return EvaluationSchema.ValueType.NUMBER;
            }
            return EvaluationSchema.ValueType.STRING;
        }

        @Override
        public ValueConverter<Long> getNumberConverter(String attrName)
        {
            String syntax = m_syntaxes.get(attrName);
            if (SYNTAX_GENERALIZED_TIME.equals(syntax))
            {
                return GeneralizedTimeConverter.INSTANCE;
            }
            if (SYNTAX_INTEGER.equals(syntax) || SYNTAX_INTEGER8.equals(syntax))
            {
                return NUMBER;
            }
            return null;
        }

        @Override
        public ValueConverter<BigInteger> getBigIntegerConverter(String attrName)
        {
            return null;
        }

        @Override
        public IdentityDataClassifier getClassifier(String attrName)
        {
            return m_byName.get(attrName);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends String> Collection<T> getAttributes(IdentityDataClassifier classifier)
        {
            List<String> names = m_byClass.get(classifier);
            return (Collection<T>) ((names != null) ? names : Collections.<String>emptyList());
        }
    }
}
