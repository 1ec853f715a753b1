package internal.osp.oidp.service.oauth2;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwk.JWKey;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.jwk.JWKeySetFactory;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.oidp.configuration.protocol.oauth2.CFGKeySet;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2ClientSupplier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGRedirectUrlList;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasAuthenticate;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;
import internal.osp.oidp.service.source.factor.PasswordFactor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.w3c.dom.Element;

/**
 * This class manages the lifecycle of the details needed to support a supplied client including caching.
 * Supplied clients are derived from {@link CFGOAuth2Application} so they can be passed to protocol code like
 * statically configured applications.
 */
class OAuth2ClientSupplier
  implements HasId
{
  OAuth2ClientSupplier(NIDPAuthenticationService service, CFGOAuth2ClientSupplier config) throws CoreInitializationException
  {
    m_service = service;
    m_config = config;
    m_protocol = (OAuth2Protocol)getService().getDescriptor(OAuth2Protocol.getProtocolId());
    if(getProtocol() == null) throw new CoreInitializationException("No OAuth2 protocol available.");
    m_authSource = getService().getConfigurationManager().getAuthSource(getConfig().getClientCredentialsAuthSourceRefId());
    if(getAuthSource() == null) throw new CoreInitializationException("Auth source with identifier \"" + getConfig().getClientCredentialsAuthSourceRefId() + "\" not found.");
    if(!(getAuthSource() instanceof IAuthenticationSourceHasAuthenticate)) throw new CoreInitializationException("Referenced auth source must implement " +
                                                                                                                 IAuthenticationSourceHasAuthenticate.class.getSimpleName());
    if(!(getAuthSource() instanceof IAuthenticationSourceHasSearch)) throw new CoreInitializationException("Referenced auth source must implement " +
                                                                                                                 IAuthenticationSourceHasSearch.class.getSimpleName());
    // Expiration tracking is only needed when the cache TTL is not effectively unlimited.
    if((getConfig().getCacheTTL() * 1000L) > REALLY_LONG_TIME)
    {
      m_clientExpirationLock = null;
      m_clientExpiration = null;
    }
    else
    {
      m_clientExpirationLock = new ReadWriteLock();
      m_clientExpiration = new TreeMap<>();
    }
  }

  /**
   * Returns the identifier of this instance which matches the client supplier from which it is derived.
   * @return the non-{@code null} identifier.
   */
  @Override
  public String getId()
  {
    return getConfig().getId();
  }

  /**
   * Returns the service associated with this instance.
   *
   * @return the non-{@code null} service.
   */
  protected NIDPAuthenticationService getService()
  {
    return m_service;
  }

  /**
   * Returns the protocol descriptor instance associated with this instance.
   *
   * @return the non-{@code null} instance.
   */
  protected OAuth2Protocol getProtocol()
  {
    return m_protocol;
  }

  /**
   * Returns the configuration information associated with this instance.
   *
   * @return the non-{@code null} instance.
   */
  protected CFGOAuth2ClientSupplier getConfig()
  {
    return m_config;
  }

  /**
   * Returns the authentication source configured for this client supplier.
   *
   * @return the non-{@code null} instance.
   */
  protected IAuthenticationSource getAuthSource()
  {
    return m_authSource;
  }

  /**
   * Returns the lock used with the runtime client expiration data.
   *
   * @return the possibly {@code null} lock instance.
   */
  protected ReadWriteLock getClientExpirationLock()
  {
    return m_clientExpirationLock;
  }

  /**
   * Returns the runtime client expiration data.
   *
   * @return the possibly {@code null} runtime data.
   */
  protected SortedMap<Long,Collection<String>> getClientExpiration()
  {
    return m_clientExpiration;
  }

  /**
   * Returns the task handle of the task used to cleanup expired clients.
   *
   * @return the possibly {@code null} reference.
   */
  protected ScheduledFuture<?> getTaskHandle()
  {
    return m_taskHandle;
  }

  /**
   * Sets the task handle which may be {@code null}.
   *
   * @param taskHandle the new task handle.
   */
  protected void setTaskHandle(ScheduledFuture<?> taskHandle)
  {
    m_taskHandle = taskHandle;
  }

  /**
   * Shuts down this instance.
   */
  void shutdown()
  {
    try
    {
      if(getClientExpirationLock() != null)
      {
        try(ReadWriteLock.LockState unused = getClientExpirationLock().lockForWrite())
        {
          // Cancelling under the write lock prevents a running task from installing a new handle
          // at the same moment; entries left in the map are not removed here.
          if(getTaskHandle() != null) getTaskHandle().cancel(true);
          setTaskHandle(null);
        }
      }
    }
    catch(Throwable t)
    {
      StackUtil.logThrowable("Unexpected error in client supplier shutdown", t, getService().getLogging());
    }
  }

  /**
   * Creates a new client definition for the client having identifier supplied in the parameters.
   *
   * @param session the session to associate with the action.
   * @param clientId the identifier to lookup.
   *
   * @return the possibly {@code null} definition.
   */
  CFGOAuth2Application newClient(NIDPSession session, String clientId)
  {
    @SuppressWarnings("unchecked")
      Collection<? extends NIDPPrincipal> matches = ((IAuthenticationSourceHasSearch)getAuthSource()).searchUserByNameEx(session, clientId, true);
    // No match, or an empty result, means the client is unknown and no definition is created.
    if(CollectionUtil.isEmpty(matches)) return null;
    if(matches.size() > 1)
    {
      getService().getLogging().logWarning("Multiple matches found in authentication source \"" + getAuthSource().getId() + "\" for " +
                                           "client identifier \"" + clientId + "\".");
    }
    // Just take the first.
    NIDPPrincipal principal = CollectionUtil.getFirst(matches);
    CFGRedirectUrlList redirectUris = null;
    // Only if supported as they are only consulted for those approaches.
    if(getConfig().getSupportsAuthorizationCode() || getConfig().getSupportsImplicit())
    {
      redirectUris = getRedirectUris(clientId, session, principal);
      // A supplier that supports authorization code or implicit grants refuses clients with no
      // usable redirect URI, rather than creating a client that could never be redirected to.
      if((redirectUris == null) || redirectUris.isEmpty())
      {
        getService().getLogging().logWarning("Client with identifier \"" + clientId + "\" requires redirect URI value and has none.");
        return null;
      }
    }
    // The key set is optional; a null result leaves the client without one.
    CFGKeySet keySet = getKeySet(clientId, session, principal);
    SuppliedClient result = new SuppliedClient(clientId, getConfig(), principal);
    if(redirectUris != null) result.setRedirectUrlList(redirectUris);
    if(keySet != null) result.setKeySet(keySet);
    if(getClientExpirationLock() != null)
    {
      // Expiration keys are absolute times in milliseconds; clients created in the same
      // millisecond share one collection under that key.
      long ttl = getConfig().getCacheTTL() * 1000L;
      long expiration = System.currentTimeMillis() + ttl;
      try(ReadWriteLock.LockState unused = getClientExpirationLock().lockForWrite())
      {
        Collection<String> expired = getClientExpiration().get(expiration);
        if(expired == null)
        {
          expired = new ArrayList<>(1);
          getClientExpiration().put(expiration, expired);
        }
        expired.add(clientId);
        // No need to restart the task if it's already running.
        if(getTaskHandle() == null)
        {
          // The first run is scheduled for this client's expiration plus the slop, so the entry is
          // already older than "now" when the task runs; for example, a 300 second TTL schedules
          // at 300100 milliseconds.
          setTaskHandle(CommonThreadPool.getExecutor().schedule(new ExpirationTask(), ttl + SCHEDULE_SLOP, TimeUnit.MILLISECONDS));
        }
      }
    }
    return result;
  }

  /**
   * Returns the redirection URI definitions by consulting the configured attribute of the client
   * @param clientId the client identifier.
   * @param session the session to associate with the action.
   * @param principal the principal holding the attribute values.
   * @return the possibly {@code null} definitions.
   */
  private CFGRedirectUrlList getRedirectUris(String clientId, NIDPSession session, NIDPPrincipal principal)
  {
    try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
    {
      StringUtil.toStringTerse(lmb, "Evaluating redirect_uri values for client", clientId, 0);
      AttributeSourceValue attrValue = principal.getAttributeSource().getAttribute(session,
                                                                                   principal,
                                                                                   getConfig().getRedirectUriAttrName());
      if((attrValue == null) || attrValue.isValueEmpty())
      {
        StringUtil.messageTerse(lmb, "No values found", 1);
        return null;
      }
      CFGRedirectUrlList result = new CFGRedirectUrlList();
      for(String next : attrValue.getDataItemValues())
      {
        if(!StringUtil.isDefined(next)) continue;
        byte[] decoded = null;
        // A value that looks like XML is parsed directly; otherwise a Base64 value is decoded and
        // then parsed as XML; any other value is taken as a plain URI.
        if(XMLUtil.isLikelyXml(next))
        {
          decoded = StringUtil.toUTF8Bytes(next);
        }
        else if(org.apache.commons.codec.binary.Base64.isBase64(next))
        {
          try
          {
            decoded = Base64Util.decode(next);
          }
          catch(IllegalArgumentException e)
          {
            StringUtil.toStringVerbose(lmb, "Skipping value because it failed Base64 decoding", next, 1);
            continue;
          }
        }
        // Decoded stays empty for values that are neither XML nor Base64, sending them to the
        // plain URI branch.
        if(!ArrayUtil.isEmpty(decoded))
        {
          // Attempt to parse to XML.
          try(MemoryInputStream mis = new MemoryInputStream(decoded))
          {
            try
            {
              Element doc = XMLUtil.documentFromInputStream(mis).getDocumentElement();
              // Treated as a parse failure so the value is skipped by the handler below instead of
              // failing the whole list.
              if(doc == null) throw new XmlParseException(new IllegalArgumentException("Missing document element"));
              if(CFGOUrl.getFactory().matches(doc))
              {
                CFGOUrl url = CFGOUrl.getFactory().newInstance(doc);
                if(url.isEnabled())
                {
                  result.addUrl(url);
                  StringUtil.toStringVerbose(lmb, "From XML attribute value (url)", url.getUrl(), 1);
                }
              }
              else if(CFGOUrlParts.getFactory().matches(doc))
              {
                CFGOUrlParts urlParts = CFGOUrlParts.getFactory().newInstance(doc);
                if(urlParts.isEnabled())
                {
                  result.addUrlParts(urlParts);
                  StringUtil.toStringAbbreviatedVerbose(lmb, "From XML attribute value (parts)", urlParts, 1);
                }
              }
              else if(CFGRedirectUrlList.getFactory().matches(doc))
              {
                CFGRedirectUrlList list = CFGRedirectUrlList.getFactory().newInstance(doc);
                // Only enabled entries of a nested list are copied, matching the isEnabled checks
                // for single URL elements.
                for(CFGOUrl url : list.getEnabledUrls())
                {
                  StringUtil.toStringVerbose(lmb, "From XML attribute value (list)", url.getUrl(), 1);
                  result.addUrl(url);
                }
                for(CFGOUrlParts urlParts : list.getEnabledUrlParts())
                {
                  StringUtil.toStringAbbreviatedVerbose(lmb, "From XML attribute value (list)", urlParts, 1);
                  result.addUrlParts(urlParts);
                }
              }
              else
              {
                StringUtil.toStringVerbose(lmb,
                                           "Skipping value because parsed XML contains no valid URI representation",
                                           next,
                                           1);
              }
            }
            catch(XmlParseException e)
            {
              StringUtil.toStringVerbose(lmb, "Skipping value because it failed to parse as XML", e.toString(), 1);
            }
          }
          catch(IOException e)
          {
            StackUtil.logThrowable(lmb, "Unexpected error reading value", e, 1);
          }
        }
        else
        {
          // Just take the value.
          try
          {
            // Constructed only to validate the syntax; a value that fails to parse is logged and
            // skipped.
            new URI(next);
            StringUtil.toStringVerbose(lmb, "From attribute value", next, 1);
            result.addUrl(new CFGOUrl(next));
          }
          catch(Throwable t)
          {
            StringUtil.toStringVerbose(lmb, "Skipping value because it failed to parse as a URI", t.toString(), 1);
          }
        }
      }
      // An empty list is reported as null so callers need only a null check.
      return !result.isEmpty() ? result : null;
    }
  }

  /**
   * Returns the key set corresponding to the client data element values.
   * @param clientId the client identifier.
   * @param session the session to associate with the action.
   * @param principal the principal holding the attribute values.
   * @return the possibly {@code null} definitions.
   */
  private CFGKeySet getKeySet(String clientId, NIDPSession session, NIDPPrincipal principal)
  {
    // Without a configured key set attribute the client has no keys.
    if(!StringUtil.isDefined(getConfig().getKeySetAttrName())) return null;
    try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
    {
      StringUtil.toStringTerse(lmb, "Evaluating key set values for client", clientId, 0);
      AttributeSourceValue attrValue = principal.getAttributeSource().getAttribute(session,
                                                                                   principal,
                                                                                   getConfig().getKeySetAttrName());
      if((attrValue == null) || attrValue.isValueEmpty())
      {
        StringUtil.messageTerse(lmb, "No values found", 1);
        return null;
      }
      CFGKeySet result = new CFGKeySet();
      for(String next : attrValue.getDataItemValues())
      {
        if(!StringUtil.isDefined(next)) continue;
        JWKeySet keySet = null;
        try
        {
          // PEM certificates and PEM public keys are recognized by their header lines; the public
          // key is read as RSA.
          if(next.startsWith("-----BEGIN CERTIFICATE-----"))
          {
            try(Reader r = new StringReader(next))
            {
              Collection<X509Certificate> chain = CertificateUtil.fromPEM(r);
              keySet = JWKeySetFactory.getInstance().newInstance();
              keySet.addKey(new JWKey(chain));
              StringUtil.messageVerbose(lmb, "Added key from PEM-encoded X.509 certificate", 1);
            }
          }
          else if(next.startsWith("-----BEGIN PUBLIC KEY-----"))
          {
            try(Reader r = new StringReader(next))
            {
              PublicKey pubKey = CertificateUtil.publicKeyFromPem(r, "RSA");
              keySet = JWKeySetFactory.getInstance().newInstance();
              keySet.addKey(new JWKey(pubKey));
              StringUtil.messageVerbose(lmb, "Added key from PEM-encoded RSA public key", 1);
            }
          }
          else
          {
            TernaryValue  isJSON = TernaryValue.UNDEFINED;
            byte[] decoded = null;
            if(JSONUtils.isLikelyJSON(next))
            {
              decoded = StringUtil.toUTF8Bytes(next);
              isJSON = TernaryValue.TRUE;
            }
            else if(org.apache.commons.codec.binary.Base64.isBase64(next))
            {
              try
              {
                decoded = Base64Util.decode(next);
              }
              catch(IllegalArgumentException e)
              {
                StringUtil.toStringVerbose(lmb, "Skipping value because it failed Base64 decoding", next, 1);
                continue;
              }
            }
            if(!ArrayUtil.isEmpty(decoded))
            {
              // Base64 decoded content may itself be JSON.
              if(isJSON != TernaryValue.TRUE)
              {
                // A Base64 value is checked again after decoding, because it may wrap JSON;
                // anything non-JSON is assumed to be a DER certificate.
                isJSON = JSONUtils.isLikelyJSON(StringUtil.toUTF8String(decoded)) ? TernaryValue.TRUE : TernaryValue.FALSE;
              }
              try(MemoryInputStream mis = new MemoryInputStream(decoded))
              {
                if(isJSON == TernaryValue.TRUE)
                {
                  keySet = JWKeySetFactory.getInstance().newInstance(mis);
                  StringUtil.messageVerbose(lmb, "Added key from serialized JWKS", 1);
                }
                else
                {
                  X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(mis);
                  keySet = JWKeySetFactory.getInstance().newInstance();
                  keySet.addKey(new JWKey(cert));
                  StringUtil.messageVerbose(lmb, "Added key from DER-encoded X.509 certificate", 1);
                }
              }
            }
            else
            {
              StringUtil.toStringVerbose(lmb, "Skipping value because value type was not recognized", next, 1);
            }
          }
        }
        catch(IOException | JSONParseException | JWValidationException | GeneralSecurityException e)
        {
          // A bad value is logged and skipped so the remaining values can still contribute keys.
          StringUtil.toStringTerse(lmb, "Skipping value because of parsing error " + e.toString(), next, 1);
        }
        if(keySet != null)
        {
          // Merge into whatever is there.
          if(result.getJWKS() == null)
          {
            result.setJWKS(keySet);
          }
          else
          {
            for(JWKey key : keySet.getKeys())
            {
              result.getJWKS().addKey(key);
            }
          }
        }
      }
      // As with redirect URIs, an empty result is reported as null.
      return !result.isEmpty() ? result : null;
    }
  }

  /**
   * Supplied client definition whose client secret is verified against the configured authentication source in a
   * separate temporary session.
   */
  private class SuppliedClient
    extends CFGOAuth2Application
  {
    /**
     * Creates a new instance.
     *
     * @param clientId the client identifier.
     * @param config the configuration applicable to the client.
     * @param principal the principal underlying the client.
     */
    public SuppliedClient(String clientId, CFGOAuth2ClientSupplier config, NIDPPrincipal principal)
    {
      // Confidential clients get a non-null placeholder secret so the base class treats them as
      // having a secret; authentication is overridden below and delegates to the authentication
      // source instead of comparing against this value.
      super(clientId, OAuth2ClientSupplier.this.getConfig().getClientType() == CFGOAuth2Client.ClientType.CONFIDENTIAL ? PLACEHOLDER_SECRET : null, config);
      m_principal = principal;
      // The retry interval is configured in seconds and stored in milliseconds.
      m_minAuthInterval = config.getAuthRetryInterval() * 1000L;
    }

    /**
     * Returns the principal associated with this instance.
     *
     * @return the non-{@code null} reference.
     */
    protected NIDPPrincipal getPrincipal()
    {
      return m_principal;
    }

    /**
     * Returns the minimum interval to wait prior to another attempt to authenticate the client with its secret.
     *
     * @return the minimum interval in milliseconds.
     */
    protected long getMinAuthInterval()
    {
      return m_minAuthInterval;
    }

    /**
     * Returns a flag indicating whether the client instance includes client secret information, irrespective of
     * whether the secret hash was actually derived yet. This is the case for
     * {@link CFGOAuth2Client.ClientType#CONFIDENTIAL} clients.
     *
     * @return {@code true} if it includes client secret information, {@code false} if not.
     */
    public boolean hasClientSecret()
    {
      return OAuth2ClientSupplier.this.getConfig().getClientType() == CFGOAuth2Client.ClientType.CONFIDENTIAL;
    }

    /**
     * Returns a flag indicating whether this instance includes a hash of the client secret. Before the first
     * successful authentication this returns {@code true} for confidential clients; afterwards the derived hash
     * decides.
     *
     * @return {@code true} if there is a client secret hash, {@code false} if not.
     */
    @Override
    public boolean hasClientSecretHash()
    {
      // Once authenticated the derived hash is authoritative.
      if(m_lastAuthenticated > 0L) return super.hasClientSecretHash();
      return OAuth2ClientSupplier.this.getConfig().getClientType() == CFGOAuth2Client.ClientType.CONFIDENTIAL;
    }

    /**
     * Attempts to authenticate the client against {@code password}, which is only consulted for
     * {@link CFGOAuth2Client.ClientType#CONFIDENTIAL} clients. The first successful authentication against the
     * authentication source initializes the client secret hash; later attempts are checked against that hash. After a
     * failed check and once the minimum authentication interval has passed, the authentication source is consulted
     * again.
     *
     * @param password the client secret to check.
     * @return {@code true} if the client authentication is successful.
     */
    @Override
    public boolean authenticate(PasswordHolder password)
    {
      // First see if this is confidential.
      boolean result = false;
      if(OAuth2ClientSupplier.this.getConfig().getClientType() == CFGOAuth2Client.ClientType.CONFIDENTIAL)
      {
        // Yes, it is. Consult the authentication source.
        int sanity = 2;
        // At most two passes: a failed hash check whose retry interval has elapsed clears the last
        // authentication time and loops once more to consult the authentication source directly.
        while(sanity-- > 0)
        {
          if(m_lastAuthenticated > 0L)
          {
            // A re-check against the hash is possible.
            // Invokes base class logic to identify the expected hash and safely compare it.
            result = super.authenticate(password);
            long now = System.currentTimeMillis();
            // Only on a failure ...
            if(!result && ((now - m_lastAuthenticated) >= getMinAuthInterval()))
            {
              // Another attempt against the authentication source is allowed.
              m_lastAuthenticated = -1L;
              continue;
            }
            break;
          }
          // Each check against the source uses its own temporary session, separate from the
          // caller's session.
          NIDPSession session = new NIDPSession(OAuth2ClientSupplier.this.getService(), NIDPSession.SessionType.TEMPORARY);
          try(PasswordFactor factor = new PasswordFactor(password))
          {
            result = ((IAuthenticationSourceHasAuthenticate)OAuth2ClientSupplier.this.getAuthSource()).authenticate(session,
                                                                                                                    getPrincipal(),
                                                                                                                    Collections.singleton(factor));
          }
          catch(Throwable t)
          {
            // Failures are logged with stack traces only when finest logging and debug mode are
            // both on.
            if(OAuth2ClientSupplier.this.getService().getLogging().isLoggableFinest() && OAuth2ClientSupplier.this.getService().isDebug())
            {
              StackUtil.logThrowable("Client authentication with secret failed.",
                                     t,
                                     OAuth2ClientSupplier.this.getService().getLogging());
            }
          }
          if(result)
          {
            // It has to be set so that the super class does not consult the directory moving forward.
            initClientSecretHash(password);
            m_lastAuthenticated = System.currentTimeMillis();
          }
          else
          {
            // Authentication against the source failed.
            break;
          }
        }
      }
      // Every failed attempt, including public clients, which never succeed here, passes through
      // the service's security delay before returning.
      if(!result) OAuth2ClientSupplier.this.getService().securityDelay();
      return result;
    }

    /**
     * Holds the principal.
     */
    private final NIDPPrincipal m_principal;
    /**
     * Holds the minimum authentication interval.
     */
    private final long m_minAuthInterval;
    /**
     * Used only for confidential clients. The time in milliseconds of the last successful authentication against the
     * authentication source, or -1 if there is none.
     */
    private long m_lastAuthenticated = -1L;
    /**
     * Defines the place-holder for confidential clients so that an authentication attempt delegated to the authentication source will be made.
     */
    private static final String PLACEHOLDER_SECRET = "placeholder";
  }

  /**
   * Task to cleanup expired clients.
   */
  private class ExpirationTask
    implements Runnable
    {
      @Override
      public void run()
      {
        try(LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
        {
          try
          {
            StringUtil.messageTerse(lmb, "Cleanup task for expired, cached supplied OAuth2 client definitions", 0);
            StringUtil.toStringAbbreviatedTerse(lmb, "Supplier", getConfig(), 1);
            int affectedCount = 0;
            boolean needsWork = false;
            long now = System.currentTimeMillis();
            // Use a read lock to see if there is anything to do.
            try(ReadWriteLock.LockState unused = getClientExpirationLock().lockForRead())
            {
              // headMap(now) holds only entries with keys strictly below now, so entries expiring
              // exactly at now wait for the next run.
              needsWork = !CollectionUtil.isEmpty(getClientExpiration().headMap(now));
            }
            if(needsWork)
            {
              StringUtil.labelTerse(lmb, "Removing expired, cached copies of clients", 1);
              // Collect the expired identifiers under the write lock, holding it as short a time as possible.
              Collection<String> toZap = new ArrayList<>();
              try(ReadWriteLock.LockState unused = getClientExpirationLock().lockForWrite())
              {
                for(Iterator<Map.Entry<Long,Collection<String>>> it = getClientExpiration().headMap(now).entrySet().iterator();
                    it.hasNext();)
                {
                  Map.Entry<Long,Collection<String>> entry = it.next();
                  toZap.addAll(entry.getValue());
                  // Remove the expired item from the map.
                  it.remove();
                }
              }
              affectedCount = toZap.size();
              // Now zap
              StringUtil.toStringTerse(lmb, "Removed count", affectedCount, 2);
              if(lmb.isLoggableVerbose() && lmb.isDebugMode()) StringUtil.toStringVerbose(lmb, "Identifiers", StringUtil.toSingleString(toZap), 2);
              // Applications are removed from the protocol after the write lock is released, so
              // protocol work never runs while holding the expiration lock.
              for(String clientId : toZap)
              {
                getProtocol().removeRuntimeApplication(clientId);
              }
            }
            // Now reschedule the task if entries remain.
            long nextExecutionInterval = -1L;
            try(ReadWriteLock.LockState unused = getClientExpirationLock().lockForWrite())
            {
              // Entries may have been added in the interim.
              if(!getClientExpiration().isEmpty())
              {
                Long nextExecution = getClientExpiration().firstKey();
                nextExecutionInterval = nextExecution - System.currentTimeMillis();
                // An already overdue first key is clamped to zero so the task runs again after
                // only the slop.
                if(nextExecutionInterval < 0L) nextExecutionInterval = 0L;
                // The same task instance is rescheduled; the map is sorted, so the first key is
                // the earliest pending expiration.
                setTaskHandle(CommonThreadPool.getExecutor().schedule(this,
                                                                      nextExecutionInterval + SCHEDULE_SLOP,
                                                                      TimeUnit.MILLISECONDS));
              }
              // Expire the task. This allows task spawning to occur cleanly again as new items show up.
              else
              {
                setTaskHandle(null);
              }
            }
            if(nextExecutionInterval >= 0L)
            {
              StringUtil.toStringPeriodTerse(lmb, "Task will re-execute in", nextExecutionInterval + SCHEDULE_SLOP, 1);
            }
          }
          catch(Throwable t)
          {
            // We should never get here but for safety.
            if(lmb.isLoggable()) StackUtil.logThrowable(lmb, "Unexpected error in cleanup task", t, 1);
            else
            {
              // When the builder would not log at its current level, the error is still logged at
              // warning level with the supplier name.
              try(LogMessageBuilder.LevelState unused = lmb.pushLevel(Level.WARNING))
              {
                StackUtil.logThrowable(lmb, "Unexpected error in cleanup task for " + getConfig().getLoggableName(), t, 0);
              }
            }
          }
        }
      }
    }

  /**
   * Holds the client supplier configuration.
   */
  private final CFGOAuth2ClientSupplier m_config;
  /**
   * Holds the protocol descriptor instance.
   */
  private final OAuth2Protocol m_protocol;
  /**
   * Holds the configured authentication source.
   */
  private final IAuthenticationSource m_authSource;
  /**
   * Holds the lock governing access to the client expiration data.
   */
  private final ReadWriteLock m_clientExpirationLock;
  /**
   * Holds the runtime client data and is a map from expiration time in milliseconds to a collection of client
   * identifiers that expire at the given time. With the sorted key map, the task has a source of strictly ascending
   * expiration times.
   * No defensive copying is carried out here.
   */
  private final SortedMap<Long,Collection<String>> m_clientExpiration;
  /**
   * Holds the handle to the cleanup task in case the task is still actively running. This will be set to {@code null}
   * by the task itself. This only needs to be managed within locked context controlled through {@link #m_clientExpirationLock}.
   */
  private ScheduledFuture<?> m_taskHandle;
  /**
   * Holds the service associated with this instance.
   */
  private final NIDPAuthenticationService m_service;
  /**
   * Approximately a two year interval in milliseconds. If greater than this, then the cache accommodates everything regardless.
   */
  private static final long REALLY_LONG_TIME = 1000L * 60L * 60L * 24L * 365L * 2L;
  /**
   * Small slop that is added to the schedule of a task.
   */
  private static final long SCHEDULE_SLOP = 100L;
}
