/*
 * Wraps one configured REST server of a NaafSource for use in a server pool. It is identified by
 * its configured URL, applies timeouts to outgoing requests, and answers heartbeats by issuing a
 * status request. Endpoint and admin sessions, the endpoint secret, the logger and the socket
 * factory all come from the owning source, which holds that shared state. Each of those calls
 * passes this server so the source can tell servers apart. Per-request values, namely a
 * read-timeout override and the auth tracking id, come from the thread's OSPRequestContext.
 */
package internal.osp.oidp.aa;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.logging.HasAuthTrackingId;
import internal.atlaslite.jcce.logging.entry.schema.PreambleFields;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.pool.server.ServerPoolMember;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.uri.UriConstructorFactoryImpl;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenantLogger;
import internal.osp.oidp.aa.configuration.CFGNaafDataSource;
import internal.osp.oidp.aa.configuration.CFGNaafServer;
import internal.osp.oidp.aa.configuration.rest.HasServerCapabilities;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.rest.EndpointSession;
import internal.osp.oidp.aa.rest.GetStatus;
import internal.osp.oidp.aa.rest.LoginSessionId;
import internal.osp.oidp.aa.rest.SaltSource;

import java.io.IOException;
import java.net.NoRouteToHostException;

import javax.net.ssl.SSLSocketFactory;

public class NaafRestServer implements HasId, HasBuildString, HasEndpointData, ServerPoolMember, HasServerCapabilities, HasAuthTrackingId
{
  /**
   * Key in the thread's request context. Because the key is static, an override set through any
   * server applies to every server of this class used in that context until it is reset.
   */
  private static final String KEY_READ_TIMEOUT = NaafRestServer.class.getName() + ".read-timeout";

  private final String m_id;
  private final UriConstructorFactory m_uriFactory;
  private final NaafSource m_source;
  private final CFGNaafServer m_serverConfig;
  private final SaltSource m_saltSource;
  private final boolean m_ignoreCertSubject;
  private SSLSocketFactory m_sslSocketFactory;

  NaafRestServer(NaafSource source, CFGNaafServer serverConfig, SaltSource saltSource)
  {
    m_source = source;
    m_serverConfig = serverConfig;
    // The URL serves both as the pool identifier and as the base for built URIs, so two servers
    // with the same URL share an id.
    m_id = serverConfig.getUrl();
    m_uriFactory = new UriConstructorFactoryImpl(serverConfig.getUrl());
    m_saltSource = saltSource;
    m_ignoreCertSubject = serverConfig.isIgnoreCertSubject();
  }

  protected NaafSource getSource()
  {
    return m_source;
  }

  protected CFGNaafDataSource getSourceConfig()
  {
    return getSource().getConfig();
  }

  public String getLoggableName()
  {
    return getConfig().getLoggableName();
  }

  public CFGNaafServer getConfig()
  {
    return m_serverConfig;
  }

  public String getId()
  {
    return m_id;
  }

  @Override
  public String getEndpointId()
  {
    return getSourceConfig().getEndpointId();
  }

  @Override
  public PasswordHolder getEndpointSecret()
  {
    return getSource().getEndpointSecret();
  }

  @Override
  public boolean haveEndpointSecret()
  {
    return getSource().haveEndpointSecret();
  }

  public UriConstructorFactory getUriFactory()
  {
    return m_uriFactory;
  }

  public int getSaltBitLength()
  {
    return getSourceConfig().getSaltSize();
  }

  public SaltSource getSaltSource()
  {
    return m_saltSource;
  }

  public boolean ignoreCertSubject()
  {
    return m_ignoreCertSubject;
  }

  public int getConfiguredLoadFactor()
  {
    return getConfig().getPercentLoad();
  }

  /**
   * Maps each outcome to one of three values. A status of exactly "OK" gives TRUE, and any other
   * parsed status gives FALSE.
   */
  public TernaryValue performHeartbeat()
  {
    TernaryValue retval = TernaryValue.UNDEFINED;
    try
    {
      GetStatus request = new GetStatus(this);
      retval = "OK".equals(request.issueRequest().getStatus()) ? TernaryValue.TRUE : TernaryValue.FALSE;
    }
    catch (HttpException | JSONParseException ex)
    {
      // Bad response status code or the response had a payload, but it wasn't
      // in the expected JSON format.  Either way, this indicates the server
      // is up.
      retval = TernaryValue.TRUE;
    }
    catch (IOException ex)
    {
      // A likely-transient IOException gives FALSE, except NoRouteToHostException, which gives
      // UNDEFINED. Any non-transient IOException also gives UNDEFINED.
      retval = HttpUtil.isLikelyTransient(ex)
        // A transient error may be recoverable on subsequent
        // requests, or by automatic reconnection.
        ? (ex instanceof NoRouteToHostException ? TernaryValue.UNDEFINED : TernaryValue.FALSE)
        : TernaryValue.UNDEFINED;
    }
    return retval;
  }

  public void reportConnection()
  {
    getSource().reportServerConnection(this);
  }

  /**
   * The read timeout is resolved on each call, so an override set partway through a request
   * applies to every request configured after it.
   */
  public void configureRequest(HttpRequest<?> request)
  {
    request.setConnectTimeout(getConfig().getConnectTimeout());
    request.setReadTimeout(getEffectiveReadTimeout());
  }

  /**
   * For example, an override of 0 is used as is, because only a negative or absent override falls
   * back. With no request context, or with an override of -1, the configured read timeout is
   * returned.
   */
  protected int getEffectiveReadTimeout()
  {
    int retval = -1;
    final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
    if (ctx != null)
    {
      final Integer override = ctx.getServiceObject(KEY_READ_TIMEOUT, Integer.class);
      if (override != null && override >= 0)
      {
        retval = override;
      }
    }
    if (retval < 0)
    {
      retval = getConfig().getReadTimeout();
    }
    return retval;
  }

  /**
   * Negative timeouts, and calls made with no request context, are ignored without error, so the
   * configured value stays in effect. Call resetReadTimeoutOverride to end an override.
   */
  public void setReadTimeoutOverride(int timeout)
  {
    if (timeout >= 0)
    {
      final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
      if (ctx != null)
      {
        ctx.putServiceObject(KEY_READ_TIMEOUT, timeout);
      }
    }
  }

  public void resetReadTimeoutOverride()
  {
    final OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
    if (ctx != null)
    {
      ctx.removeServiceObject(KEY_READ_TIMEOUT);
    }
  }

  /**
   * Session state lives in the source and is looked up by this server, so every caller using this
   * server shares one endpoint session.
   */
  public EndpointSession getEndpointSession() throws HttpException, NaafRestException, IOException
  {
    return getSource().getEndpointSession(this);
  }

  public void resetEndpointSession() throws NaafRestException, HttpException, IOException
  {
    getSource().newEndpointSession(this);
  }

  public boolean isEndpointTrusted()
  {
    return getSource().isEndpointTrusted(this);
  }

  /**
   * Returns a wrapper instead of the source's session object, so later reads follow whatever admin
   * session the source currently holds.
   */
  public LoginSessionId getAdminSession() throws CoreInitializationException, CoreCommunicationException
  {
    return new AdminLoginSession(getSource().getAdminSession(this));
  }

  public void resetAdminSession() throws CoreInitializationException, CoreCommunicationException
  {
    getSource().newAdminSession(this);
  }

  public OSPTenantLogger getLogger()
  {
    return getSource().getLogger();
  }

  public boolean isDebug()
  {
    return getSource().isDebug();
  }

  /**
   * Fetched from the source on first use and cached in this instance.
   */
  public SSLSocketFactory getSSLSocketFactory()
  {
    if (null == m_sslSocketFactory)
    {
      synchronized(this)
      {
        m_sslSocketFactory = getSource().getSSLSocketFactory();
      }
    }
    return m_sslSocketFactory;
  }

  /**
   * Returns null when the thread has no request context.
   */
  public String getAuthTrackingId()
  {
    String retval = null;
    OSPRequestContext ctx = OSPRequestContext.getThreadLocal();
    if (ctx  != null)
    {
      retval = (String) ctx.getAuditData().getValue(PreambleFields.FIELD_AUTH_TRACKING);
    }
    return retval;
  }

  /**
   * Prints only whether an endpoint secret exists, never the secret itself.
   */
  public StringBuilder buildString(StringBuilder buf, int indent)
  {
    StringUtil.toStringSimpleClass(buf, this, indent);
    StringUtil.toString(buf, "Identifier", getId(), indent + 1);
    StringUtil.toString(buf, "Endpoint identifier", getEndpointId(), indent + 1);
    StringUtil.toString(buf, "Have endpoint secret", haveEndpointSecret(), indent + 1);
    return buf;
  }

  @Override
  public final String toString()
  {
    return buildString(new StringBuilder(), 0).toString();
  }

  // Admin login session that always reads its values from the source's
  // current admin session.
  private class AdminLoginSession extends LoginSessionId
  {
    /**
     * The copied session goes to the base class, but the two getters below do not read it.
     */
    AdminLoginSession(LoginSessionId adminLoginSession)
    {
      super(adminLoginSession);
    }

    @Override
    public boolean isAdminSession()
    {
      return true;
    }

    @Override
    public String getLoginSessionId()
    {
      // Each call asks the source again, so a reset admin session is seen at once. Any failure,
      // checked or not, is rethrown as a RuntimeException because this override declares no
      // checked exceptions.
      try
      {
        return NaafRestServer.this.getSource().getAdminSession(NaafRestServer.this).getLoginSessionId();
      }
      catch (Throwable ex)
      {
        throw new RuntimeException("Unexpected error.", ex);
      }
    }

    @Override
    public String getUserId()
    {
      try
      {
        return NaafRestServer.this.getSource().getAdminSession(NaafRestServer.this).getUserId();
      }
      catch (Throwable ex)
      {
        throw new RuntimeException("Unexpected error.", ex);
      }
    }
  }
}
