// Replaces outside code: the LDAP store replica of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * One server of a {@link JNDIStore}: its address and connection settings and its pool of
 * connections bound as the store's administrator. A replica that could not be reached is "being
 * restarted" until a connection to it succeeds again; it is tried again after
 * {@link #RETRY_INTERVAL_MILLIS}.
 */
public class JNDIStoreReplica
{
    /** How long a failed replica is skipped before it is tried again. */
    public static final long RETRY_INTERVAL_MILLIS = 30000L;

    private static final int DEFAULT_MAX_CONNECTIONS = 10;

    private final String m_id;
    private final String m_displayName;
    private final JNDIStore m_store;
    private final JNDIStoreReplicaParams m_params;

    private final Deque<JNDIConnection> m_idle = new ArrayDeque<JNDIConnection>();
    /** Every open administrator connection, idle or in use. */
    private final List<JNDIConnection> m_all = new ArrayList<JNDIConnection>();
    private int m_inUse;
    private int m_open;
    private long m_failedAt;
    private String m_restartId;
    private int m_restarts;

    public JNDIStoreReplica(String id, String displayName, JNDIStore store, JNDIStoreReplicaParams params)
    {
        this(id, displayName, store, params, LogMessageBuilder.NULL_INSTANCE, 0);
    }

    /** A replica of the store; it adds itself to the store's replicas. */
    public JNDIStoreReplica(String id, String displayName, JNDIStore store, JNDIStoreReplicaParams params, LogMessageBuilder builder, int depth)
    {
        m_id = id;
        m_displayName = displayName;
        m_store = store;
        m_params = params;
        store.addUserStoreReplica(this);
        if ((builder != null) && builder.isLoggableTerse())
        {
            builder.appendLine(depth, "Replica " + displayName + ": " + getUrl() + (params.isStartTls() ? " (StartTLS)" : ""));
        }
    }

    public String getId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public JNDIStore getStore()
    {
        return m_store;
    }

    public JNDIStoreReplicaParams getParams()
    {
        return m_params;
    }

    /** The LDAP URL of the server. */
    public String getUrl()
    {
        int port = m_params.getPort();
        if (port <= 0)
        {
            port = m_params.isSecureConnection() ? 636 : 389;
        }
        String host = m_params.getHost();
        if ((host != null) && (host.indexOf(':') >= 0) && !host.startsWith("["))
        {
            host = "[" + host + "]";
        }
        return (m_params.isSecureConnection() ? "ldaps://" : "ldap://") + host + ":" + port;
    }

    /** Whether the replica could not be reached and no connection has succeeded since. */
    public synchronized boolean isBeingRestarted()
    {
        return m_failedAt != 0;
    }

    /** Whether the replica may be tried now (it works, or its retry interval has passed). */
    synchronized boolean isAvailable()
    {
        return (m_failedAt == 0) || (System.currentTimeMillis() - m_failedAt >= RETRY_INTERVAL_MILLIS);
    }

    private int getMaxConnections()
    {
        return (m_params.getMaxConnections() > 0) ? m_params.getMaxConnections() : DEFAULT_MAX_CONNECTIONS;
    }

    /** The share of the replica's connections in use, in percent. */
    synchronized int getLoad()
    {
        return (m_inUse * 100) / getMaxConnections();
    }

    synchronized boolean isIdle()
    {
        return m_inUse == 0;
    }

    /**
     * An administrator connection: an idle one (closing those idle for longer than the store's
     * idle timeout), a new one, or one released within the wait time; null when none is free.
     */
    JNDIConnection borrowAdminConnection() throws NamingException
    {
        long idleTimeout = m_store.getIdleLdapConnectionTimeoutMillis();
        long waitUntil = System.currentTimeMillis() + ((m_params.getReadTimeout() > 0) ? m_params.getReadTimeout() : 30000L);
        synchronized (this)
        {
            while (true)
            {
                while (!m_idle.isEmpty())
                {
                    JNDIConnection connection = m_idle.pollFirst();
                    if ((idleTimeout > 0) && (System.currentTimeMillis() - connection.getLastUsed() > idleTimeout))
                    {
                        connection.close();
                        m_all.remove(connection);
                        --m_open;
                        continue;
                    }
                    ++m_inUse;
                    return connection;
                }
                if (m_open < getMaxConnections())
                {
                    break;
                }
                long wait = waitUntil - System.currentTimeMillis();
                if (wait <= 0)
                {
                    return null;
                }
                try
                {
                    wait(wait);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            ++m_open;
            ++m_inUse;
        }
        try
        {
            JNDIConnection connection = m_store.openConnection(this, m_store.getAdminUsername(), m_store.getAdminPassword());
            synchronized (this)
            {
                m_all.add(connection);
            }
            return connection;
        }
        catch (NamingException | RuntimeException e)
        {
            synchronized (this)
            {
                --m_open;
                --m_inUse;
                notifyAll();
            }
            throw e;
        }
    }

    /** Gives a borrowed connection back; a broken one is closed. */
    void releaseAdminConnection(JNDIConnection connection, boolean broken)
    {
        synchronized (this)
        {
            --m_inUse;
            if (broken || m_store.isShutdownInitiated())
            {
                --m_open;
                m_all.remove(connection);
            }
            else
            {
                m_idle.addFirst(connection);
                connection = null;
            }
            notifyAll();
        }
        if (connection != null)
        {
            connection.close();
        }
    }

    /** Records that the replica could not be reached; true when it was working until now. */
    synchronized boolean markFailed()
    {
        boolean first = (m_failedAt == 0);
        m_failedAt = System.currentTimeMillis();
        if (first)
        {
            m_restartId = m_id + "." + (++m_restarts);
        }
        return first;
    }

    /** Records that a connection succeeded; true when the replica was being restarted. */
    synchronized boolean markSucceeded()
    {
        boolean wasFailed = (m_failedAt != 0);
        m_failedAt = 0;
        return wasFailed;
    }

    synchronized String getRestartId()
    {
        return m_restartId;
    }

    /** Closes the idle connections (connections in use are closed when they are released). */
    void closeIdleConnections()
    {
        Deque<JNDIConnection> idle;
        synchronized (this)
        {
            idle = new ArrayDeque<JNDIConnection>(m_idle);
            m_open -= m_idle.size();
            m_all.removeAll(m_idle);
            m_idle.clear();
        }
        for (JNDIConnection connection : idle)
        {
            connection.close();
        }
    }

    /** Writes the replica's settings and its connection pool (see {@link JNDIStore#toXml(XMLStreamWriter)}). */
    synchronized void toXml(XMLStreamWriter writer) throws XMLStreamException
    {
        long now = System.currentTimeMillis();
        writer.writeStartElement("Replica");
        writer.writeAttribute("id", m_id);
        writer.writeAttribute("displayName", m_displayName);
        writer.writeAttribute("host", String.valueOf(m_params.getHost()));
        writer.writeAttribute("port", Integer.toString(m_params.getPort()));
        writer.writeAttribute("doSSL", Boolean.toString(m_params.isSecureConnection()));
        writer.writeAttribute("maxConnections", Integer.toString(getMaxConnections()));
        writer.writeAttribute("inRestart", Boolean.toString(m_failedAt != 0));
        writer.writeStartElement("ConnectionPool");
        writer.writeAttribute("load", Integer.toString(getLoad()));
        writer.writeAttribute("open", Integer.toString(m_open));
        writer.writeStartElement("AdminConnections");
        int index = 0;
        for (JNDIConnection connection : m_all)
        {
            boolean idle = m_idle.contains(connection);
            writer.writeStartElement("Connection");
            writer.writeAttribute("id", Integer.toString(index++));
            writer.writeAttribute("checkedOut", Boolean.toString(!idle));
            if (idle)
            {
                writer.writeAttribute("IdleAge", Long.toString(now - connection.getLastUsed()));
            }
            else
            {
                writer.writeAttribute("checkedOutAge", Long.toString(now - connection.getLastUsed()));
            }
            writer.writeAttribute("Age", Long.toString(now - connection.getCreated()));
            writer.writeEndElement();
        }
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    @Override
    public String toString()
    {
        return m_displayName + " (" + getUrl() + ")";
    }

    /**
     * The connection settings of a replica.
     */
    public static class JNDIStoreReplicaParams
    {
        private String m_host;
        private int m_port;
        private boolean m_secureConnection;
        private boolean m_startTls;
        private long m_bindTimeout;
        private long m_readTimeout;
        private int m_maxConnections;
        private String m_socketFactoryClassname;
        private String m_secureSocketFactoryClassname;

        public JNDIStoreReplicaParams()
        {
        }

        public String getHost()
        {
            return m_host;
        }

        public JNDIStoreReplicaParams setHost(String host)
        {
            m_host = host;
            return this;
        }

        /** The port; 0 or less for the default port of the connection kind. */
        public int getPort()
        {
            return m_port;
        }

        public JNDIStoreReplicaParams setPort(int port)
        {
            m_port = port;
            return this;
        }

        /** Whether the connection is LDAP over SSL/TLS (ldaps). */
        public boolean isSecureConnection()
        {
            return m_secureConnection;
        }

        public JNDIStoreReplicaParams setSecureConnection(boolean secure)
        {
            m_secureConnection = secure;
            return this;
        }

        /** Whether a plain connection is secured with StartTLS before binding. */
        public boolean isStartTls()
        {
            return m_startTls;
        }

        public JNDIStoreReplicaParams setStartTls(boolean startTls)
        {
            m_startTls = startTls;
            return this;
        }

        /** Milliseconds to wait for a connection; 0 for no limit. */
        public long getBindTimeout()
        {
            return m_bindTimeout;
        }

        public JNDIStoreReplicaParams setBindTimeout(long millis)
        {
            m_bindTimeout = millis;
            return this;
        }

        /** Milliseconds to wait for a response; 0 for no limit. */
        public long getReadTimeout()
        {
            return m_readTimeout;
        }

        public JNDIStoreReplicaParams setReadTimeout(long millis)
        {
            m_readTimeout = millis;
            return this;
        }

        /** The most administrator connections kept open; 0 or less for the default. */
        public int getMaxConnections()
        {
            return m_maxConnections;
        }

        public JNDIStoreReplicaParams setMaxConnections(int max)
        {
            m_maxConnections = max;
            return this;
        }

        public String getSocketFactoryClassname()
        {
            return m_socketFactoryClassname;
        }

        /** The socket factory class (with a static getDefault()) for plain connections. */
        public JNDIStoreReplicaParams setSocketFactoryClassname(String className)
        {
            m_socketFactoryClassname = className;
            return this;
        }

        public String getSecureSocketFactoryClassname()
        {
            return m_secureSocketFactoryClassname;
        }

        /** The SSL socket factory class (with a static getDefault()) for secure connections and StartTLS. */
        public JNDIStoreReplicaParams setSecureSocketFactoryClassname(String className)
        {
            m_secureSocketFactoryClassname = className;
            return this;
        }
    }
}
