package internal.osp.oidp.aa;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreInvalidDataException;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.CompiledMatchingExpression;
import internal.atlaslite.jcce.expressions.select.ExpressionException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.Operator;
import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.atlaslite.jcce.expressions.select.tree.ExpLogicalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpRelationalNode;
import internal.atlaslite.jcce.expressions.select.tree.ExpValueOperand;
import internal.atlaslite.jcce.expressions.select.tree.TreeExpression;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.identity.NullIdentitySchema;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPTenantLogger;
import internal.osp.oidp.aa.auth.NaafAuthFactor;
import internal.osp.oidp.aa.auth.NaafMethodInstance;
import internal.osp.oidp.aa.configuration.CFGNaafDataSource;
import internal.osp.oidp.aa.configuration.CFGNaafServer;
import internal.osp.oidp.aa.configuration.NaafAuthMethod;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;
import internal.osp.oidp.aa.rest.CreateEndpointSession;
import internal.osp.oidp.aa.rest.CreateLogonSession;
import internal.osp.oidp.aa.rest.DeleteLogonSession;
import internal.osp.oidp.aa.rest.DoLogon;
import internal.osp.oidp.aa.rest.DoLogonResult;
import internal.osp.oidp.aa.rest.EndpointSession;
import internal.osp.oidp.aa.rest.Group;
import internal.osp.oidp.aa.rest.LoginSessionId;
import internal.osp.oidp.aa.rest.LogonChain;
import internal.osp.oidp.aa.rest.LogonChains;
import internal.osp.oidp.aa.rest.LogonNext;
import internal.osp.oidp.aa.rest.LogonSession;
import internal.osp.oidp.aa.rest.ReadAvailableChains;
import internal.osp.oidp.aa.rest.ReadEndpointInfo;
import internal.osp.oidp.aa.rest.ReadUser;
import internal.osp.oidp.aa.rest.SaltSource;
import internal.osp.oidp.aa.rest.UserData;
import internal.osp.oidp.aa.rest.fido2.Fido2PolicyRequest;
import internal.osp.oidp.aa.rest.fido2.Fido2ResponseData;
import internal.osp.oidp.aa.rest.fido2.Fido2StartLoginData;
import internal.osp.oidp.aa.rest.fido2.Fido2UsernamelessLogon;
import internal.osp.oidp.aa.rest.fido2.Fido2UsernamelessResponse;
import internal.osp.oidp.configuration.authsource.AuthFactor;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.source.data.DataObject;
import internal.osp.oidp.service.source.data.DataObjectImpl;
import internal.osp.oidp.service.source.data.DataSourceContext;
import internal.osp.oidp.service.source.data.DataSourceHasSearchImpl;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.exceptions.DisabledAccountException;
import internal.osp.oidp.service.source.exceptions.IncorrectPasswordException;
import internal.osp.oidp.service.source.exceptions.LogonProcessExpiredException;
import internal.osp.oidp.service.source.exceptions.PasswordExpiredException;
import internal.osp.oidp.service.source.exceptions.SourceAuthenticationException;
import internal.osp.oidp.service.source.exceptions.UserRejectedAuthenticationException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data source backed by a pool of AA servers. Users are read through the REST API, and
 * authentication runs the server's logon process (create, do_logon, next). The endpoint session of
 * each server and the admin login session used to read users are created on first use and kept
 * until the server reports them missing.
 */
public class NaafSource extends DataSourceHasSearchImpl<CFGNaafDataSource>
{
  /**
   * Native name of the AA user name (without repository).
   */
  public static final String ATTR_USERNAME = "naafUsername";
  /**
   * Login name of the user; toDataObject falls back to the user name when the server sends none.
   */
  public static final String ATTR_LOGIN_NAME = "naafLoginName";
  /**
   * Repository of the user; absent for a name without a repository.
   */
  public static final String ATTR_REPOSITORY = "naafUserRepository";
  /**
   * The event a data object was made for; it is set from the event name and is not read from the
   * server.
   */
  public static final String ATTR_EVENT_NAME = "naafUserEventName";
  /**
   * Prefix of the pseudo attribute holding the chains of an event, one JSON chain per value:
   * naafEventChains:EVENTNAME.
   */
  public static final String ATTR_EVENT_CHAINS_PREFIX = "naafEventChains:";

  /**
   * Attributes whose values are always known from the principal itself.
   */
  public static final Collection<? extends String> ALWAYS_READ_ATTRS = CollectionUtil.finalCollection(
    ATTR_USERNAME, ATTR_LOGIN_NAME, ATTR_REPOSITORY);

  /**
   * The fixed native attributes; the index in this list is the one used in principal encodings and
   * must stay below 0x80.
   */
  private static final List<String> NATIVE_ATTRS = Collections.unmodifiableList(Arrays.asList(
    ATTR_USERNAME, ATTR_LOGIN_NAME, ATTR_REPOSITORY, ATTR_EVENT_NAME,
    "naafUserId", "naafUserEmail", "naafUserMobilePhone", "naafUserFirstName", "naafUserLastName",
    "naafUserDn", "naafUserCn", "naafUserUpn", "naafUserSid", "naafUserGroups"));

  /**
   * Methods that wait for a confirmation made elsewhere, without input on the login page.
   */
  private static final Collection<? extends NaafAuthMethod> PUSH_METHODS = CollectionUtil.finalCollection(
    NaafAuthMethod.SMARTPHONE, NaafAuthMethod.VOICE, NaafAuthMethod.SWISSCOM, NaafAuthMethod.OOB);

  private static final char REPOSITORY_SEPARATOR = '\\';
  /**
   * Separates the logon process id from the current method in the state of the login page.
   */
  private static final char STATE_SEPARATOR = '|';

  /**
   * One generator is shared by all sources; SecureRandom serves concurrent callers.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Each call returns fresh random bytes of the requested length.
   */
  private static final SaltSource SALT_SOURCE = length -> {
    byte[] salt = new byte[length];
    RANDOM.nextBytes(salt);
    return salt;
  };

  /**
   * Never empty and fixed after construction; its order is the rotation order used by getServer.
   */
  private final List<NaafRestServer> m_servers;
  /**
   * Counts calls to getServer. It may wrap past Integer.MAX_VALUE, which getServer allows for.
   */
  private final AtomicInteger m_nextServer = new AtomicInteger();
  /** Time a server was found unreachable, by server id; absent when the server is up. */
  private final Map<String, Long> m_downSince = new ConcurrentHashMap<>();
  /**
   * Cached per server id until newEndpointSession replaces it.
   */
  private final Map<String, EndpointSession> m_endpointSessions = new ConcurrentHashMap<>();
  /**
   * Cached per server id; no entry is made while no admin name is configured.
   */
  private final Map<String, LoginSessionId> m_adminSessions = new ConcurrentHashMap<>();
  /**
   * Holds only answers actually read, true or false; a failed read leaves no entry.
   */
  private final Map<String, Boolean> m_endpointTrusted = new ConcurrentHashMap<>();

  public NaafSource(CFGNaafDataSource config, NIDPAuthenticationService service, Properties securityProperties)
    throws CoreException
  {
    super(config, service, securityProperties);
    List<NaafRestServer> servers = new ArrayList<>();
    // Disabled servers are left out of the pool altogether.
    for (CFGNaafServer serverConfig : config.getEnabledServers())
    {
      servers.add(new NaafRestServer(this, serverConfig, SALT_SOURCE));
    }
    // Rejected here so that getServer never takes a modulo of zero.
    if (servers.isEmpty())
    {
      throw new CoreInitializationException("No enabled AA server is configured for data source " + config.getId() + ".");
    }
    m_servers = Collections.unmodifiableList(servers);
  }

  //--------------------------------------------
  // Names

  /**
   * Builds the AA name of a user: REPOSITORY\\username, or the user name alone without
   * repository.
   */
  public static String constructNaafName(String username, String repository)
  {
    return StringUtil.isDefined(repository) ? repository + REPOSITORY_SEPARATOR + username : username;
  }

  /**
   * Same as {@link #constructNaafName}; used where a user name is looked up again later.
   */
  public static String buildUsername(String username, String repository)
  {
    return constructNaafName(username, repository);
  }

  /**
   * Splits REPOSITORY\\username at the first separator; a name without one has no repository.
   */
  public static NaafName parseNaafName(String name)
  {
    // A null name gives index -1, and so a NaafName with a null user name and no repository.
    int index = (name != null) ? name.indexOf(REPOSITORY_SEPARATOR) : -1;
    if (index < 0)
    {
      return new NaafName(name, null);
    }
    return new NaafName(name.substring(index + 1), StringUtil.notEmpty(name.substring(0, index)));
  }

  public static boolean isPushMethod(NaafMethodInstance method)
  {
    // A null method is never a push method.
    return method != null && PUSH_METHODS.contains(method.getMethod());
  }

  //--------------------------------------------
  // Endpoint data and sessions, for the servers

  PasswordHolder getEndpointSecret()
  {
    // A new holder with a fresh copy of the configured secret is made on each call.
    return haveEndpointSecret() ? new PasswordHolder(getConfig().getEndpointSecret().toCharArray()) : null;
  }

  boolean haveEndpointSecret()
  {
    return StringUtil.isDefined(getConfig().getEndpointSecret());
  }

  OSPTenantLogger getLogger()
  {
    return getService().getLogging();
  }

  boolean isDebug()
  {
    return getService().isDebug();
  }

  /**
   * A server that answered (with any status) is up again.
   */
  void reportServerConnection(NaafRestServer server)
  {
    // Any answer clears the down mark, so getServer offers the server again at once.
    m_downSince.remove(server.getId());
  }

  EndpointSession getEndpointSession(NaafRestServer server) throws HttpException, NaafRestException, IOException
  {
    // The lookup is unsynchronized. On a miss, newEndpointSession always creates a new session,
    // even if another thread has just stored one.
    EndpointSession session = m_endpointSessions.get(server.getId());
    return (session != null) ? session : newEndpointSession(server);
  }

  /**
   * Synchronized on the source, so session creation for all servers runs one at a time.
   */
  synchronized EndpointSession newEndpointSession(NaafRestServer server) throws HttpException, NaafRestException, IOException
  {
    // Removed first, so when creation throws the server has no session left and the next call
    // tries again.
    m_endpointSessions.remove(server.getId());
    EndpointSession session = new CreateEndpointSession(server).issueRequest();
    m_endpointSessions.put(server.getId(), session);
    return session;
  }

  /**
   * Whether the server trusts this endpoint to read users without a login session. Read once per
   * server; a failure counts as not trusted and is asked again next time.
   */
  boolean isEndpointTrusted(NaafRestServer server)
  {
    Boolean trusted = m_endpointTrusted.get(server.getId());
    // Only a missing entry triggers a request; a cached false is not asked again.
    if (trusted == null)
    {
      try
      {
        trusted = new ReadEndpointInfo(server, getConfig().getEndpointId()).issueRequest().isTrusted();
        m_endpointTrusted.put(server.getId(), trusted);
      }
      catch (HttpException | IOException | JSONParseException e)
      {
        getLogger().logDebug(server.getLoggableName() + ": unable to read AA endpoint information.", e);
        // Not cached, so the next call asks the server again.
        return false;
      }
    }
    return trusted;
  }

  /**
   * The admin login session of a server, opened on first use; null when no admin is configured.
   */
  LoginSessionId getAdminSession(NaafRestServer server) throws CoreInitializationException, CoreCommunicationException
  {
    LoginSessionId session = m_adminSessions.get(server.getId());
    // With no admin name configured, null is returned without any logon attempt.
    return (session != null || !StringUtil.isDefined(getConfig().getAdminName())) ? session : newAdminSession(server);
  }

  synchronized LoginSessionId newAdminSession(NaafRestServer server) throws CoreInitializationException, CoreCommunicationException
  {
    // Removed before the admin name check, so a removed admin name also drops the cached session.
    m_adminSessions.remove(server.getId());
    if (!StringUtil.isDefined(getConfig().getAdminName()))
    {
      return null;
    }
    // A missing admin password is sent as an empty one; the holder is closed once the logon ends.
    try (PasswordHolder password = new PasswordHolder((getConfig().getAdminPassword() != null) ? getConfig().getAdminPassword().toCharArray() : new char[0]))
    {
      LogonSession logon = new CreateLogonSession(server, getConfig().getAdminName(),
        NaafMethodInstance.getInstance(getConfig().getAdminLoginMethod())).setAafTenantName(getAafTenantName()).issueRequest();
      DoLogonResult result = new DoLogon(server, logon, password, getAafTenantName()).issueRequest();
      // Only a result with status OK and a login session id opens the session; anything else fails
      // initialization.
      if (result == null || !LogonSession.AUTH_STATUS_OK.equals(result.getStatus()) || !StringUtil.isDefined(result.getLoginSessionId()))
      {
        throw new CoreInitializationException("AA admin logon failed for " + getConfig().getAdminName() + ": "
          + ((result != null) ? result.getReason() : "no answer"));
      }
      LoginSessionId session = new LoginSessionId(result);
      m_adminSessions.put(server.getId(), session);
      return session;
    }
    catch (HttpException | IOException | JSONParseException e)
    {
      // Built directly rather than through communicationError, so an I/O failure here does not
      // mark the server down.
      throw new CoreCommunicationException("Unable to open the AA admin session.", e);
    }
  }

  //--------------------------------------------
  // Server pool

  /**
   * The next server in turn that is not known to be down; a server that is down is tried again once
   * the heartbeat interval has passed, and when all are down the next one in turn is used anyway.
   */
  protected NaafRestServer getServer()
  {
    // floorMod keeps the start index in range after the counter wraps: a counter of -1 with 3
    // servers gives 2.
    int start = Math.floorMod(m_nextServer.getAndIncrement(), m_servers.size());
    long now = System.currentTimeMillis();
    for (int i = 0; i < m_servers.size(); i++)
    {
      // start and i are both below the size, so their sum cannot overflow before the modulo.
      NaafRestServer server = m_servers.get((start + i) % m_servers.size());
      Long downSince = m_downSince.get(server.getId());
      // Times are in milliseconds: a server marked down at t with an interval of 30000 is offered
      // again from t + 30000.
      if (downSince == null || now - downSince >= getConfig().getHeartbeatInterval())
      {
        return server;
      }
    }
    // When all servers are marked down, the one in turn is tried anyway, so a request is always
    // made.
    return m_servers.get(start);
  }

  private CoreCommunicationException communicationError(NaafRestServer server, String message, Exception e)
  {
    // Only an I/O failure marks the server down; an HTTP or REST error means the server answered.
    if (e instanceof IOException)
    {
      m_downSince.put(server.getId(), System.currentTimeMillis());
    }
    return new CoreCommunicationException(server.getLoggableName() + ": " + message, e);
  }

  protected String getAafTenantName()
  {
    return getConfig().getAafTenantName();
  }

  //--------------------------------------------
  // Users

  public String getPrincipalObjectClassname()
  {
    return NaafPrincipal.class.getName();
  }

  @Override
  public String getPrincipalGuidAttrName()
  {
    return "naafUserId";
  }

  @Override
  public Collection<? extends String> getPrincipalNamingAttrNames()
  {
    return Collections.singleton(ATTR_USERNAME);
  }

  @Override
  public String getStoreIdentifier()
  {
    // Server ids in configuration order, separated by single spaces.
    StringBuilder sb = new StringBuilder();
    for (NaafRestServer server : m_servers)
    {
      if (sb.length() > 0)
        sb.append(' ');
      sb.append(server.getId());
    }
    return sb.toString();
  }

  @Override
  protected IdentitySchema getNativeIdentitySchema()
  {
    // Every AA attribute is a string.
    return NullIdentitySchema.INSTANCE;
  }

  /**
   * Index of a fixed native attribute, or -1.
   */
  public int getNativeAttrIndex(String nativeName)
  {
    // The index is what principal encodings store, so moving an entry in NATIVE_ATTRS changes what
    // stored indexes mean.
    return NATIVE_ATTRS.indexOf(nativeName);
  }

  /**
   * Name of a fixed native attribute by index, or null.
   */
  public String getNativeAttrName(int index)
  {
    // Out-of-range indexes, negative ones included, give null.
    return (index >= 0 && index < NATIVE_ATTRS.size()) ? NATIVE_ATTRS.get(index) : null;
  }

  /**
   * Reads a user by its AA user id (32 hex digits).
   */
  public DataObject findUserById(String eventName, String userId, Collection<? extends String> attrNames)
    throws NaafInvalidDataException, CoreInitializationException, CoreCommunicationException
  {
    // Returns null when the server does not know the user id.
    if (!StringUtil.isDefined(userId))
    {
      throw new NaafInvalidDataException("Missing AA user identifier.");
    }
    return readUser(eventName, userId, attrNames);
  }

  @Override
  protected DataObject getAttributesImpl(DataSourceContext ctx, ObjectIdentifier objectId, Collection<? extends String> attrNames)
    throws CoreException
  {
    // The context's event is the default; an event on the identifier overrides it.
    String eventName = (ctx instanceof NaafDataSourceContext) ? ((NaafDataSourceContext) ctx).getEventName() : null;
    String name = objectId.getStringIdentifier();
    if (objectId instanceof NaafObjectIdentifier)
    {
      NaafObjectIdentifier oi = (NaafObjectIdentifier) objectId;
      eventName = StringUtil.isDefined(oi.getEventName()) ? oi.getEventName() : eventName;
      // The user id is used as the name only when the identifier has no string form.
      if (!StringUtil.isDefined(name))
        name = oi.getUserId();
    }
    return readUser(eventName, name, attrNames);
  }

  @Override
  protected Collection<? extends DataObject> searchImpl(DataSourceContext ctx, CompiledMatchingExpression expression,
    SourceAttrValues values, Collection<? extends String> attrs, boolean all)
  {
    // Only expressions returned by compile reach here; any other kind fails with
    // ClassCastException.
    NaafFilter filter = (NaafFilter) expression;
    // Only the first user name value is used; without a user name no request is made at all.
    String username = CollectionUtil.getFirst(values.getValues(filter.getSourceName(ATTR_USERNAME)));
    if (!StringUtil.isDefined(username))
    {
      return Collections.emptyList();
    }
    String repository = null;
    // The repository term is optional in a search expression.
    if (filter.getSourceName(ATTR_REPOSITORY) != null)
    {
      repository = CollectionUtil.getFirst(values.getValues(filter.getSourceName(ATTR_REPOSITORY)));
    }
    // A name typed as REPOSITORY\\user carries its own repository.
    NaafName name = parseNaafName(username);
    if (!StringUtil.isDefined(repository))
    {
      repository = name.getRepository();
    }
    String eventName = (ctx instanceof NaafDataSourceContext) ? ((NaafDataSourceContext) ctx).getEventName() : null;
    try
    {
      DataObject user = readUser(eventName, constructNaafName(name.getUsername(), repository), attrs);
      return (user != null) ? Collections.singletonList(user) : Collections.<DataObject>emptyList();
    }
    catch (CoreCommunicationException e)
    {
      // A server that cannot be asked is no unknown user: the principal lookup reports it.
      throw new SearchCommunicationException(e);
    }
    catch (CoreException e)
    {
      // Other failures, such as a failed admin logon, are logged and reported as no match.
      getLogger().logDebug("AA user search failed for " + username + ".", e);
      return Collections.emptyList();
    }
  }

  @Override
  public CompiledMatchingExpression compile(MatchingExpression mexp, AttrNameMapper attrNameMapper,
    Collection<? extends String> attrNames) throws ExpressionException
  {
    if (mexp instanceof NaafFilter)
    {
      // An already compiled filter is used as it is.
      return (NaafFilter) mexp;
    }
    if (!(mexp instanceof TreeExpression))
    {
      throw new ExpressionException("Unsupported AA search expression: " + mexp);
    }
    Map<String, String> terms = new HashMap<>();
    collectTerms(((TreeExpression) mexp).getRoot(), terms);
    // A user name term is required; a search without one cannot be sent.
    if (!terms.containsKey(ATTR_USERNAME))
    {
      throw new ExpressionException("An AA search must match " + ATTR_USERNAME + ": " + mexp);
    }
    return new NaafFilter(((TreeExpression) mexp).getRoot(), terms);
  }

  /**
   * Collects the equality terms (target native name to source name) of an AND of equalities.
   */
  private static void collectTerms(ExpNode node, Map<String, String> terms) throws ExpressionException
  {
    // AND nodes are walked recursively. Any other logical operator falls through and is rejected.
    if (node instanceof ExpLogicalNode && ((ExpLogicalNode) node).getOperator() == Operator.AND)
    {
      for (ExpNode child : ((ExpLogicalNode) node).getChildren())
        collectTerms(child, terms);
      return;
    }
    // An equality between two value operands counts only when one side is a source attribute and
    // the other a target attribute, in either order.
    if (node instanceof ExpRelationalNode && ((ExpRelationalNode) node).getOperator() == Operator.EQUAL
      && ((ExpRelationalNode) node).getLeft() instanceof ExpValueOperand
      && ((ExpRelationalNode) node).getRight() instanceof ExpValueOperand)
    {
      ExpValueOperand left = (ExpValueOperand) ((ExpRelationalNode) node).getLeft();
      ExpValueOperand right = (ExpValueOperand) ((ExpRelationalNode) node).getRight();
      if (left.isSourceAttr() && right.isTargetAttr())
      {
        // Maps target to source: "naafUsername = source X" stores naafUsername -> X. A repeated
        // target keeps the last term.
        terms.put(right.getValue(), left.getValue());
        return;
      }
      if (right.isSourceAttr() && left.isTargetAttr())
      {
        terms.put(left.getValue(), right.getValue());
        return;
      }
    }
    // Every other node rejects the whole expression, including a comparison of two attributes of
    // the same kind.
    throw new ExpressionException("Unsupported term in AA search expression: " + node);
  }

  /**
   * Reads one user; null when the server does not know it.
   */
  private DataObject readUser(String eventName, String name, Collection<? extends String> attrNames)
    throws CoreInitializationException, CoreCommunicationException
  {
    NaafRestServer server = getServer();
    try
    {
      // A trusted endpoint reads users with its endpoint session; otherwise the admin session is used.
      LoginSessionId adminSession = server.isEndpointTrusted() ? null : getAdminSession(server);
      // The same event is used for the request and for the data object.
      return readUser(server, name, eventName, eventName, attrNames, adminSession);
    }
    catch (NaafRestException e)
    {
      // An unknown user gives a null result rather than an error.
      if (e.isUserNotFound() || e.isUserMissing())
      {
        return null;
      }
      throw communicationError(server, "unable to read AA user " + name + ".", e);
    }
    catch (HttpException | IOException | JSONParseException e)
    {
      throw communicationError(server, "unable to read AA user " + name + ".", e);
    }
  }

  /**
   * Reads one user with the session given (null: the endpoint session), with the attributes asked for and, for
   * each event-chains attribute, the chains available to the user in that event; null when the server answers no
   * user. The user's data object is made for the event userEventName.
   */
  private DataObject readUser(NaafRestServer server, String name, String eventName, String userEventName,
    Collection<? extends String> attrNames, LoginSessionId session)
    throws HttpException, IOException, JSONParseException
  {
    Collection<String> customNames = new ArrayList<>();
    Collection<String> eventChains = new ArrayList<>();
    for (String attrName : CollectionUtil.emptyIfNull(attrNames))
    {
      // The prefix matches case-insensitively; the event name after it keeps its case as given.
      if (attrName.regionMatches(true, 0, ATTR_EVENT_CHAINS_PREFIX, 0, ATTR_EVENT_CHAINS_PREFIX.length()))
        eventChains.add(attrName);
      else if (!NATIVE_ATTRS.contains(attrName))
        customNames.add(attrName);
    }
    // A null answer means no user.
    UserData userData = new ReadUser(server, name, eventName, customNames, session, getAafTenantName()).issueRequest();
    if (userData == null)
    {
      return null;
    }
    DataObject user = toDataObject(userData, userEventName);
    for (String chainAttr : eventChains)
    {
      // One further request is made per event-chain attribute, using the name the server returned
      // rather than the name asked for.
      LogonChains chains = new ReadAvailableChains(server, constructNaafName(userData.getUserName(), userData.getRepositoryName()),
        chainAttr.substring(ATTR_EVENT_CHAINS_PREFIX.length()), getAafTenantName()).issueRequest();
      Collection<String> jsonChains = new ArrayList<>();
      // Without chains the attribute is set to an empty collection, so it is still present.
      if (chains != null)
      {
        for (LogonChain chain : chains.getChains())
          jsonChains.add(ObjectMapperFactory.getMapperInstance().writeValueAsString(chain));
      }
      user.setAttribute(chainAttr, jsonChains);
    }
    return user;
  }

  private DataObject toDataObject(UserData userData, String eventName)
  {
    Map<String, Collection<String>> attrs = new LinkedHashMap<>();
    putValue(attrs, ATTR_USERNAME, userData.getUserName());
    // When the server sends no login name, the user name serves as the login name.
    putValue(attrs, ATTR_LOGIN_NAME, StringUtil.isDefined(userData.getLoginName()) ? userData.getLoginName() : userData.getUserName());
    putValue(attrs, ATTR_REPOSITORY, userData.getRepositoryName());
    putValue(attrs, ATTR_EVENT_NAME, eventName);
    putValue(attrs, "naafUserId", userData.getUserId());
    putValue(attrs, "naafUserEmail", userData.getUserEmail());
    putValue(attrs, "naafUserMobilePhone", userData.getUserMobilePhone());
    putValue(attrs, "naafUserFirstName", userData.getUserFirstName());
    putValue(attrs, "naafUserLastName", userData.getUserLastName());
    putValue(attrs, "naafUserDn", userData.getUserDn());
    putValue(attrs, "naafUserCn", userData.getUserCn());
    putValue(attrs, "naafUserUpn", userData.getUserPrincipalName());
    putValue(attrs, "naafUserSid", userData.getUserSid());
    for (Group group : userData.getUserGroups())
    {
      // Each group adds one value to naafUserGroups.
      putValue(attrs, "naafUserGroups", group.getName());
    }
    for (Map.Entry<? extends String, ? extends String> entry : userData.getCustomAttributes().entrySet())
    {
      // A custom attribute whose name matches a native one adds its value to the native values.
      putValue(attrs, entry.getKey(), entry.getValue());
    }
    NaafObjectIdentifier oi = new NaafObjectIdentifier(
      constructNaafName(userData.getUserName(), userData.getRepositoryName()), userData.getUserId(), eventName);
    return new DataObjectImpl(oi, attrs, false);
  }

  private static void putValue(Map<String, Collection<String>> attrs, String name, String value)
  {
    // Undefined values are skipped, so an attribute is present only with at least one value.
    if (StringUtil.isDefined(value))
    {
      attrs.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
  }

  //--------------------------------------------
  // Authentication

  /**
   * Runs one step of the AA logon process of a user for the method of the factor.
   * <p>
   * Without a state a new logon process is created; with one (the logon process id and current
   * method returned by an earlier step, as "id|method") the process continues, first moving to the
   * factor's method when it differs from the current one. The answer of the server ends the step: OK reads and returns the user,
   * anything else is thrown as the matching exception, carrying the new state.
   *
   * @param loginName the user name
   * @param repositoryName the repository of the user, or null
   * @param state the logon process id of an earlier step, or null to start
   * @param eventName the AA event, or null for the default one
   * @param factor the factor of the method, a {@link NaafAuthFactor}
   * @param attrNames the native attributes to read once authenticated
   * @param params further parameters
   */
  public DataObject authenticateUser(String loginName, String repositoryName, String state, String eventName,
    AuthFactor factor, Collection<? extends String> attrNames, UserAuthParams params)
    throws NaafMoreDataException, NaafCategoryRequiredException, NaafLogonAlreadyCompleteException, NaafNoAccessException,
      IncorrectPasswordException, PasswordExpiredException, DisabledAccountException, SourceAuthenticationException,
      CoreInvalidDataException, CoreCommunicationException
  {
    // A factor of any other type is rejected before a server is chosen.
    if (!(factor instanceof NaafAuthFactor))
    {
      throw new CoreInvalidDataException("Unsupported AA authentication factor.");
    }
    NaafAuthFactor naafFactor = (NaafAuthFactor) factor;
    NaafMethodInstance method = NaafMethodInstance.getInstance(naafFactor.getIdentifier());
    String username = constructNaafName(loginName, repositoryName);
    NaafRestServer server = getServer();
    try
    {
      LogonSession session;
      if (StringUtil.isDefined(state))
      {
        // Continuing needs only the logon process id; no request rereads the session.
        session = new LogonSession();
        session.setLogonProcessId(getLogonProcessId(state));
        String stateMethod = getStateMethod(state);
        // A state without a method part never triggers a move.
        if (stateMethod != null && !stateMethod.equals(method.getMethodIdentifier()))
        {
          // The chain moves on to the factor's method; without data for it yet, the answer to the
          // move is the answer of this step.
          DoLogonResult next = new LogonNext(server, session, method, getAafTenantName()).issueRequest();
          // When the factor carries data, the answer to the move is dropped and the data goes to
          // DoLogon below.
          if (null == naafFactor.getAuthData())
          {
            return handleResult(server, next, method, username, eventName, attrNames, params);
          }
        }
      }
      else
      {
        session = new CreateLogonSession(server, username, method)
          .setEventName(eventName)
          .setAafTenantName(getAafTenantName())
          .setPriorCompletedMethods(params.getPriorCompletedMethods())
          .setUserSSLCertificate(params.getUserTLSCertificate())
          .setUserSSLCertificateSerialNo(params.getUserTLSCertificateSerialNo())
          .issueRequest();
        // OK right at creation leaves nothing to check for this factor.
        if (LogonSession.AUTH_STATUS_OK.equals(session.getStatus()))
        {
          throw new NaafLogonAlreadyCompleteException();
        }
        // Failure or stop at creation is thrown here. Any other status goes on to DoLogon with the
        // factor's data.
        checkFailed(session);
      }
      // params is read on every path that reaches this line, so it must not be null.
      DoLogonResult result = new DoLogon(server, session, naafFactor.getAuthData(), getAafTenantName(), params.getCategoryId()).issueRequest();
      return handleResult(server, result, method, username, eventName, attrNames, params);
    }
    catch (NaafRestException e)
    {
      // An unknown or expired process is reported as expired.
      if (e.isLogonProcessNotFound() || e.isLogonProcessExpired())
      {
        throw new LogonProcessExpiredException("The AA logon process has expired.", e);
      }
      if (e.isUserNotFound() || e.isUserMissing())
      {
        // An unknown user is reported like a wrong password.
        throw new IncorrectPasswordException(e);
      }
      throw communicationError(server, "AA logon request failed.", e);
    }
    catch (HttpException | IOException | JSONParseException e)
    {
      throw communicationError(server, "AA logon request failed.", e);
    }
  }

  /**
   * Turns the answer of a logon step into the user (status OK) or the exception for the caller.
   */
  private DataObject handleResult(NaafRestServer server, DoLogonResult result, NaafMethodInstance method, String username,
    String eventName, Collection<? extends String> attrNames, UserAuthParams params)
    throws NaafMoreDataException, NaafCategoryRequiredException, NaafNoAccessException, IncorrectPasswordException,
      PasswordExpiredException, DisabledAccountException, SourceAuthenticationException, CoreCommunicationException
  {
    if (result == null)
    {
      throw new CoreCommunicationException(server.getLoggableName() + ": AA logon request gave no answer.");
    }
    // State for the next step, as "id|method". The method is the current one from the answer,
    // otherwise the requested one, e.g. "P1|M2".
    String state = result.getLogonProcessId()
      + STATE_SEPARATOR + ((result.getCurrentMethod() != null) ? result.getCurrentMethod() : method).getMethodIdentifier();
    String status = result.getStatus();
    if (LogonSession.AUTH_STATUS_OK.equals(status))
    {
      // The user is read with the login session just created, not with the admin or endpoint
      // session.
      LoginSessionId loginSession = new LoginSessionId(result);
      String name = StringUtil.isDefined(result.getUsername()) ? result.getUsername() : username;
      try
      {
        // The request uses the caller's event; the data object uses the event from the answer when
        // it has one.
        DataObject user = readUser(server, name, eventName,
          StringUtil.isDefined(result.getEventName()) ? result.getEventName() : eventName, attrNames, loginSession);
        if (user == null)
        {
          // An authenticated user that cannot be read is a communication failure, not a failed
          // login.
          throw new CoreCommunicationException(server.getLoggableName() + ": authenticated AA user " + name + " cannot be read.");
        }
        return user;
      }
      catch (HttpException | IOException | JSONParseException e)
      {
        throw communicationError(server, "unable to read authenticated AA user " + name + ".", e);
      }
    }
    if (LogonSession.AUTH_STATUS_NEXT.equals(status))
    {
      throw new NaafChainNextException(result, state);
    }
    if (LogonSession.AUTH_STATUS_MORE_DATA.equals(status))
    {
      // The first matching condition decides, so a required password change is reported before any
      // wrong-data flag.
      if (result.mustChangePassword())
        throw new NaafChangePasswordException(state, result);
      if (result.isOTPExpired())
        throw new NaafOTPExpiredException(state, result);
      if (result.doesLocalServiceNeedMoreData())
        throw new NaafLocalServiceMoreDataException(state, result);
      // A category is required only while the caller has sent none.
      if (!result.getCategories().isEmpty() && !StringUtil.isDefined(params.getCategoryId()))
        throw new NaafCategoryRequiredException(state, result);
      if (result.getCurrentMethod() != null && result.getCurrentMethod().getMethod() == NaafAuthMethod.RADIUS
        && StringUtil.isDefined(result.getMessage()))
        throw new NaafRadiusException(state, result);
      if (result.isWrongData() || result.isWrongPassword() || result.isIncorrectData())
        throw new NaafWrongAnswerException(state, result);
      throw new NaafMoreDataException(state, result);
    }
    // FAILED and STOP are mapped by checkFailed; any other status ends as a wrong password.
    checkFailed(result);
    throw new IncorrectPasswordException("AA logon failed: " + result.getReason());
  }

  /**
   * Throws the exception for a failed or stopped logon process; does nothing otherwise.
   */
  private void checkFailed(LogonSession session)
    throws NaafNoAccessException, IncorrectPasswordException, PasswordExpiredException, DisabledAccountException,
      SourceAuthenticationException
  {
    if (!LogonSession.AUTH_STATUS_FAILED.equals(session.getStatus()) && !LogonSession.AUTH_STATUS_STOP.equals(session.getStatus()))
    {
      return;
    }
    String reason = session.getReason();
    // Checked in this order, so a process that is both expired and rejected is reported as
    // expired.
    if (session.isExpired())
      throw new LogonProcessExpiredException("The AA logon process has expired: " + reason);
    if (session.isRejected())
      throw new UserRejectedAuthenticationException("The user rejected the AA authentication: " + reason);
    if (session.isClientSSLValidationFailed())
      throw new NaafClientSSLCertValidationException(reason);
    if (session.isPasswordExpired())
      throw new PasswordExpiredException("AA password expired: " + reason);
    // Disabled, expired and locked accounts all end in DisabledAccountException.
    if (session.isAccountDisabled() || session.isAccountExpired() || session.isAccountLocked())
      throw new DisabledAccountException("AA account cannot log in: " + reason);
    if (session.isDuressAuthentication())
      throw new NaafNoAccessException("AA authentication denied.", reason);
    // A stop without any of the flags above ends here; a failure without one is a wrong password.
    if (LogonSession.AUTH_STATUS_STOP.equals(session.getStatus()))
      throw new SourceAuthenticationException("AA logon process stopped: " + reason);
    throw new IncorrectPasswordException("AA logon failed: " + reason);
  }

  private static String getLogonProcessId(String state)
  {
    // Only the first separator counts; a state without one is a bare logon process id.
    int index = state.indexOf(STATE_SEPARATOR);
    return (index < 0) ? state : state.substring(0, index);
  }

  private static String getStateMethod(String state)
  {
    int index = state.indexOf(STATE_SEPARATOR);
    // Null for a bare logon process id.
    return (index < 0) ? null : state.substring(index + 1);
  }

  /**
   * Ends the logon process of the given state (the state of the login page); does nothing without
   * one.
   */
  public void cancelAuthentication(String logonProcessId)
  {
    if (StringUtil.isDefined(logonProcessId))
    {
      NaafRestServer server = getServer();
      LogonSession session = new LogonSession();
      // Both a full state "id|method" and a bare id are accepted.
      session.setLogonProcessId(getLogonProcessId(logonProcessId));
      try
      {
        new DeleteLogonSession(server, session).issueRequest();
      }
      catch (HttpException | IOException | JSONParseException e)
      {
        // A failed cancel is only logged; the caller sees no error.
        getLogger().logDebug(server.getLoggableName() + ": unable to cancel the AA logon process.", e);
      }
    }
  }

  //--------------------------------------------
  // FIDO2 usernameless login

  public boolean hasFido2UsernamelessLogin() throws JSONParseException, CoreCommunicationException, HttpException, IOException
  {
    return new Fido2PolicyRequest(getServer()).issueRequest().getPolicy().getData().getUsernamelessLogin();
  }

  public Fido2StartLoginData getFido2UsernamelessData() throws JSONParseException, CoreCommunicationException, HttpException, IOException
  {
    return new Fido2UsernamelessLogon(getServer(), getAafTenantName()).issueRequest();
  }

  public Fido2ResponseData getFido2Username(String logonProcessId, String rawId, String id, String clientDataJson,
    String authenticatorData, String signature, String userHandle)
    throws JSONParseException, CoreCommunicationException, HttpException, IOException
  {
    return new Fido2UsernamelessResponse(getServer(), getAafTenantName(), logonProcessId, rawId, id, clientDataJson,
      authenticatorData, signature, userHandle).issueRequest();
  }

  /**
   * Carries the communication failure of a search, whose signature allows no checked exception, to
   * the principal lookup.
   */
  static final class SearchCommunicationException extends RuntimeException
  {
    SearchCommunicationException(CoreCommunicationException cause)
    {
      super(cause);
    }

    @Override
    public synchronized CoreCommunicationException getCause()
    {
      // The cause is set once in the constructor and Throwable.initCause refuses a second one, so
      // the cast always holds.
      return (CoreCommunicationException) super.getCause();
    }
  }

  /**
   * Further parameters of an authentication step.
   */
  public static class UserAuthParams
  {
    private String m_categoryId;
    private String m_userTLSCertificate;
    private String m_userTLSCertificateSerialNo;
    private Collection<? extends NaafAuthMethod> m_priorCompletedMethods;

    public String getCategoryId()
    {
      return m_categoryId;
    }

    public void setCategoryId(String categoryId)
    {
      m_categoryId = categoryId;
    }

    public String getUserTLSCertificate()
    {
      return m_userTLSCertificate;
    }

    public void setUserTLSCertificate(String certificate)
    {
      m_userTLSCertificate = certificate;
    }

    public String getUserTLSCertificateSerialNo()
    {
      return m_userTLSCertificateSerialNo;
    }

    public void setUserTLSCertificateSerialNo(String serialNo)
    {
      m_userTLSCertificateSerialNo = serialNo;
    }

    /**
     * Methods already completed in the session, sent so the server can skip them; null for none.
     */
    public Collection<? extends NaafAuthMethod> getPriorCompletedMethods()
    {
      return m_priorCompletedMethods;
    }

    public void setPriorCompletedMethods(Collection<? extends NaafAuthMethod> methods)
    {
      m_priorCompletedMethods = methods;
    }
  }

  /**
   * A compiled search: the equality terms of the expression, by target native name.
   */
  private static class NaafFilter extends TreeExpression implements CompiledMatchingExpression
  {
    private final Map<String, String> m_sourceNames;

    NaafFilter(ExpNode root, Map<String, String> sourceNames)
    {
      super(root);
      m_sourceNames = sourceNames;
    }

    String getSourceName(String targetName)
    {
      // Null when the expression has no term for the target; compile ensures a user name term in
      // the filters it builds.
      return m_sourceNames.get(targetName);
    }
  }
}
