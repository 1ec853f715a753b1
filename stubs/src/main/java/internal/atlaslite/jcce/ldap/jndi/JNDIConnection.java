// Replaces outside code: the LDAP connection of a directory library, written from its callers.
package internal.atlaslite.jcce.ldap.jndi;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.ssl.SSLSocketFactory;

/**
 * One LDAP connection to a replica, bound as a user (or the store's administrator) when it is
 * created: the constructor opens the connection and binds, and fails with the JNDI error.
 */
public class JNDIConnection implements AutoCloseable
{
    private final JNDIStoreReplica m_replica;
    private final String m_principal;
    private final LdapContext m_context;
    private final StartTlsResponse m_tls;
    private final long m_created;
    private long m_lastUsed;

    /**
     * Opens and binds a connection.
     *
     * @param replica The replica to connect to.
     * @param principal The DN to bind as (null or empty for an anonymous connection).
     * @param password The password.
     * @param binaryAttributes The attributes to read as byte arrays.
     */
    JNDIConnection(JNDIStoreReplica replica, String principal, char[] password, Collection<String> binaryAttributes) throws NamingException
    {
        JNDIStoreReplica.JNDIStoreReplicaParams params = replica.getParams();
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, replica.getUrl());
        env.put(Context.REFERRAL, "ignore");
        env.put("java.naming.ldap.version", "3");
        if (params.getBindTimeout() > 0)
        {
            env.put("com.sun.jndi.ldap.connect.timeout", Long.toString(params.getBindTimeout()));
        }
        if (params.getReadTimeout() > 0)
        {
            env.put("com.sun.jndi.ldap.read.timeout", Long.toString(params.getReadTimeout()));
        }
        String factory = params.isSecureConnection() ? params.getSecureSocketFactoryClassname() : params.getSocketFactoryClassname();
        if ((factory != null) && !factory.isEmpty())
        {
            env.put("java.naming.ldap.factory.socket", factory);
        }
        if ((binaryAttributes != null) && !binaryAttributes.isEmpty())
        {
            env.put("java.naming.ldap.attributes.binary", String.join(" ", binaryAttributes));
        }
        boolean bind = (principal != null) && !principal.isEmpty();
        if (params.isStartTls())
        {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
            LdapContext context = new InitialLdapContext(env, null);
            try
            {
                m_tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
                SSLSocketFactory sslFactory = newSslSocketFactory(params.getSecureSocketFactoryClassname());
                if (sslFactory != null)
                {
                    m_tls.negotiate(sslFactory);
                }
                else
                {
                    m_tls.negotiate();
                }
                if (bind)
                {
                    context.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
                    context.addToEnvironment(Context.SECURITY_PRINCIPAL, principal);
                    context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
                    // The bind happens with the next operation: read the root entry to make it now.
                    context.getAttributes("", new String[] { "1.1" });
                }
            }
            catch (IOException e)
            {
                context.close();
                ServiceUnavailableException x = new ServiceUnavailableException("StartTLS failed on " + replica.getUrl() + ": " + e.getMessage());
                x.setRootCause(e);
                throw x;
            }
            catch (NamingException e)
            {
                context.close();
                throw e;
            }
            m_context = context;
        }
        else
        {
            if (bind)
            {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, principal);
                env.put(Context.SECURITY_CREDENTIALS, password);
            }
            else
            {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
            }
            m_tls = null;
            m_context = new InitialLdapContext(env, null);
        }
        m_replica = replica;
        m_principal = principal;
        m_created = System.currentTimeMillis();
        m_lastUsed = m_created;
    }

    private static SSLSocketFactory newSslSocketFactory(String className) throws NamingException
    {
        if ((className == null) || className.isEmpty())
        {
            return null;
        }
        try
        {
            Method getDefault = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getMethod("getDefault");
            return (SSLSocketFactory) getDefault.invoke(null);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            NamingException x = new NamingException("Cannot create SSL socket factory " + className);
            x.setRootCause(e);
            throw x;
        }
    }

    public JNDIStoreReplica getReplica()
    {
        return m_replica;
    }

    /** The DN the connection is bound as (null for anonymous). */
    public String getPrincipal()
    {
        return m_principal;
    }

    /** The LDAP context of the connection. */
    public DirContext getContext()
    {
        m_lastUsed = System.currentTimeMillis();
        return m_context;
    }

    public LdapContext getLdapContext()
    {
        m_lastUsed = System.currentTimeMillis();
        return m_context;
    }

    public long getCreated()
    {
        return m_created;
    }

    public long getLastUsed()
    {
        return m_lastUsed;
    }

    @Override
    public void close()
    {
        try
        {
            if (m_tls != null)
            {
                m_tls.close();
            }
        }
        catch (IOException e)
        {
            // the connection is closed below anyway
        }
        try
        {
            m_context.close();
        }
        catch (NamingException e)
        {
            // nothing left to release
        }
    }

    @Override
    public String toString()
    {
        return m_replica.getUrl() + " as " + ((m_principal != null) ? m_principal : "anonymous");
    }
}
