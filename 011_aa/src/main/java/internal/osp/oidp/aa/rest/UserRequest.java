package internal.osp.oidp.aa.rest;

import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.NaafRestServer;
import internal.osp.oidp.aa.configuration.rest.NaafRestException;

import java.io.IOException;

/**
 * Abstract class that represents user REST requests. It encapsulates the user id and the
 * login session identifier.
 *
 */
abstract class UserRequest<T>
extends NaafRestRequest<T>
{
  /**
   * The first path segment of every user request, added before the optional user id.
   */
  private static final String PATH_COMPONENT_USERS = "users";

  private final String m_userId;
  private final LoginSessionId m_loginSessionId;

  /**
   * Constructor
   *
   * @param naafRestServer the instance of the {@link NaafRestServer}
   * @param loginSessionId identifies the login session
   */
  protected UserRequest(NaafRestServer naafRestServer, LoginSessionId loginSessionId)
  {
    // Without a user id the URI stops at the users collection.
    this(naafRestServer, null, loginSessionId);
  }

  /**
   * Constructor
   *
   * @param naafRestServer the instance of the {@link NaafRestServer}
   * @param userId the user id
   * @param loginSessionId identifies the login session
   */
  protected UserRequest(NaafRestServer naafRestServer, String userId,
    LoginSessionId loginSessionId)
  {
    // Both values are final; a request object always stays bound to one user and one session.
    super(naafRestServer);
    m_userId = userId;
    m_loginSessionId = loginSessionId;
  }

  /**
   * @return the id of the user or null if there is none
   */
  protected String getUserId()
  {
    return m_userId;
  }

  @Override
  protected LoginSessionId getLoginSessionId()
  {
    return m_loginSessionId;
  }

  /**
   * Appends the users path component and, if defined, the user id to the request URI.
   *
   * @param uriConstructor Parsed URI of the REST service.
   * @param httpHeaders Headers used for HTTP request
   * @throws NaafRestException When a NAAF problem occurs.
   * @throws HttpException When an HTTP problem occurs.
   * @throws IOException When an I/O problem occurs.
   */
  @Override
  protected void constructRequest(final UriConstructor uriConstructor,
    final HttpHeaders httpHeaders) throws NaafRestException, HttpException, IOException
  {
    uriConstructor.appendPathComponent(PATH_COMPONENT_USERS);
    // A user id segment is added only when it is defined, so requests without an id go to the
    // users collection.
    if (StringUtil.isDefined(getUserId()))
      uriConstructor.appendPathComponent(getUserId());
  }
}
