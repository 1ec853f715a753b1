/*
 * Base for OAuth2 handlers that return instance data as XML or JSON. handle runs the subclass's
 * performAction and writes the result in the negotiated output type. A 204 result is sent with no
 * body, and a HandlerException becomes an ErrorResponse. Subclasses get an authenticated caller
 * session from getAuthenticatedSession. They get a temporary session for a target user from
 * getTargetPrincipalSession. That method resolves the source through validateAuthSource, resolves
 * the user by ID, name or a parsed search expression (findUser), and ends by marking the client
 * authenticated.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.collections.DeuceSet;
import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.expressions.select.AttrNameMapper;
import internal.atlaslite.jcce.expressions.select.ExpressionParseException;
import internal.atlaslite.jcce.expressions.select.MatchingExpression;
import internal.atlaslite.jcce.expressions.select.NullAttrNameMapper;
import internal.atlaslite.jcce.expressions.select.NullSourceAttrValues;
import internal.atlaslite.jcce.expressions.select.builder.SelectExpressionBuilder;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.interfaces.base.HasToXmlStream;
import internal.atlaslite.jcce.json.HasToJson;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.net.HasHttpStatus;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.IAuthenticationSource;
import internal.osp.oidp.service.source.IAuthenticationSourceHasSearch;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Abstract base class for OAuth2 service instance data handlers.
 */
abstract class InstanceDataHandlerBase extends RequestHandler
{
  /**
   * Code points that findUser's parser treats as the name/value separator, the pair separator and
   * the escape that makes the next character literal.
   */
  private static final int EXP_EQUALS = '=';
  private static final int EXP_AND = '+';

  private static final int EXP_ESCAPE = '\\';

  /**
   * Output types this handler can negotiate; getOutputType falls back to XML when the request asks
   * for neither.
   */
  private static final Collection<? extends MediaType.Type> SUPPORTED_OUTPUT_TYPES =
      new DeuceSet<MediaType.Type> (MediaType.Type.XML, MediaType.Type.JSON);

  /**
   * Performs the handler action.
   * 
   * @param ctx The handler context.
   * @return A response object.
   * @throws HandlerException If an error occurred during handler processing.
   */
  protected abstract Response performAction (OAuth2HandlerContext ctx)
      throws HandlerException;

  /**
   * Final, so every subclass shares one response path and only supplies performAction.
   */
  @Override
  public final void handle (OAuth2HandlerContext ctx)
  {
    try
    {
      Response response = performAction (ctx);

      // SuccessResponse reports 204, so such results skip serialization and the responder sends an
      // empty response.
      if (response.getHttpStatus() == HttpURLConnection.HTTP_NO_CONTENT)
        UIResponder.noContentResponse();
      else
      {
        // Only an exact APPLICATION_JSON match gets JSON; any other negotiated type is written as
        // XML.
        switch (getOutputType(ctx))
        {
          case APPLICATION_JSON:
            UIResponder.jsonResponse (response);
            break;

          default:
            UIResponder.xmlResponse (response);
            break;
        }
      }
    }

    catch (HandlerException e)
    {
      // Only internal errors with sub-error "exception" log the cause's stack trace; other handler
      // errors are expected request failures and go straight to the error body.
      if (e.getHttpStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR &&
          "exception".equals (e.getSubError()))
        StackUtil.logThrowable ("Unexpected error", e.getCause(), ctx.getService().getLogging());

      // The error body uses the same negotiated type as a success would, and ErrorResponse carries
      // the exception's HTTP status.
      UIResponder.response (new ErrorResponse (e), getOutputType(ctx));
    }
  }

  /**
   * Compares only the media type's general type, so any JSON-typed output gets the JSON error
   * writer and everything else gets XML.
   */
  @Override
  protected void handleError (OAuth2HandlerContext ctx, HandlerException e)
  {
    if (getOutputType(ctx).getType() == MediaType.Type.JSON)
      setJsonError (ctx, e);
    else
      setXmlError (ctx, e);
  }

  /**
   * Returns the request's session when it is authenticated, else a temporary session that the
   * service's token contract (the default token contract, as the service authorizes the requests
   * of its closed entry points) authenticates from the request's credentials, an OAuth2 bearer
   * token with no browser session.
   *
   * @param ctx The handler context.
   * @return An authenticated session.
   * @throws HandlerException If the request carries no usable credentials.
   */
  protected NIDPSession getAuthenticatedSession (OAuth2HandlerContext ctx)
      throws HandlerException
  {
    // A session that already has a principal is returned as is, with no token login attempted.
    if (null != ctx.getSession().getPrincipal())
      return ctx.getSession();

    NIDPSession session;
    try
    {
      // Any exception from the token login is turned into a bearer authentication failure that
      // keeps the cause.
      session = LoginProfile.loginWithTokenContract (ctx.getService(), ctx.getSession());
    }
    catch (Exception e)
    {
      throw new BearerMissingAuthenticationException (ctx, e);
    }
    // A login that completes without setting a principal is treated the same as a failed one.
    if (null == session.getPrincipal())
      throw new BearerMissingAuthenticationException (ctx);
    return session;
  }

  /**
   * Returns a temporary session authenticated as the principal identified in the request by user
   * ID, name, or search expression within the requested authentication source.
   *
   * @param ctx The handler context.
   * @return A temporary session authenticated as the identified principal.
   * @throws HandlerException If the principal cannot be resolved or an error occurred during
   *   processing.
   */
  protected NIDPSession getTargetPrincipalSession (OAuth2HandlerContext ctx)
      throws HandlerException
  {
    // Read from the thread-local request rather than from ctx; a missing value is rejected with
    // 400 invalid_request/noparam and a trace log entry.
    String sourceId = OSPRequestContext.getThreadLocal().getParameter ("auth_source_id");

    if (!StringUtil.isDefined (sourceId))
    {
      String msg = "OAuth instance data failure for command (" + getProfileName (ctx) +
          ") because an authentication source id was not included in the request.";
      ctx.getService().getLogging().logTrace (msg);
      throw new HandlerException (ctx, "Missing authentication source identifier.",
                                  new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                  XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                                  "invalid_request",
                                  "noparam",
                                  HttpURLConnection.HTTP_BAD_REQUEST);
    }

    // An unknown source ID ends the request here with a 500, before any session is created.
    IAuthenticationSource authSource = validateAuthSource (ctx, sourceId);
    // The temporary session carries the caller session's auth tracking ID and is registered with
    // the service before any principal lookup uses it.
    NIDPSession targetSession = new NIDPSession (ctx.getService(), NIDPSession.SessionType.TEMPORARY, ctx.getSession().getAuthTrackingId());
    ctx.getService().updateSessionData (targetSession, true);

    try
    {
      // Starts empty so that a user_id lookup returning null falls through to the "User not found"
      // check below.
      Collection<? extends NIDPPrincipal> principals = Collections.emptyList();
      OSPRequestContext request = OSPRequestContext.getThreadLocal();
      String userId = request.getParameter ("user_id");

      // Precedence is user_id, then user_name, then user_search; only the first defined parameter
      // is used and the others are ignored.
      if (StringUtil.isDefined (userId))
      {
        // The user ID is first converted to the source's object identifier, then looked up
        // directly.
        NIDPPrincipal target = authSource.getPrincipal (targetSession, authSource.getObjectIdentifier (userId));

        if (target != null)
          principals = Collections.singleton (target);
      }

      else
      {
        String userName;

        if (StringUtil.isDefined (userName = request.getParameter ("user_name")))
        {
          // Name lookup needs a source with search support; otherwise the request fails with 400
          // invalid_request/unsupported.
          if (!(authSource instanceof IAuthenticationSourceHasSearch))
            throw new HandlerException (ctx, "The specified authentication source cannot perform searches; therefore user cannot be found by name.",
                                        new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                        XdasOutcome.XDAS_OUT_FAILURE,
                                        "invalid_request",
                                        "unsupported",
                                        HttpURLConnection.HTTP_BAD_REQUEST);

          principals = ((IAuthenticationSourceHasSearch) authSource).searchUserByNameEx (targetSession, userName, true);
        }

        else
        {
          String userSearch;

          // None of the three identifying parameters present gives 400 invalid_request/noparam.
          if (!StringUtil.isDefined (userSearch = request.getParameter ("user_search")))
            throw new HandlerException (ctx, "No user identifier, name, or search expression was provided.",
                                        new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                        XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
                                        "invalid_request",
                                        "noparam",
                                        HttpURLConnection.HTTP_BAD_REQUEST);

          if (!(authSource instanceof IAuthenticationSourceHasSearch))
            throw new HandlerException (ctx, "The specified authentication source cannot perform searches.",
                                        new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                        XdasOutcome.XDAS_OUT_FAILURE,
                                        "invalid_request",
                                        "unsupported",
                                        HttpURLConnection.HTTP_BAD_REQUEST);

          principals = findUser (ctx, targetSession, userSearch, (IAuthenticationSourceHasSearch) authSource);
        }
      }

      // Both checks below reject ambiguous or empty results, so exactly one principal must remain.
      if (CollectionUtil.isEmpty (principals))
        throw new HandlerException (ctx, "User not found.",
                                    new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                    XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
                                    "invalid_request",
                                    "noprincipal",
                                    HttpURLConnection.HTTP_BAD_REQUEST);

      if (principals.size() > 1)
        throw new HandlerException (ctx, "Multiple matching users found.",
                                    new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                    XdasOutcome.XDAS_OUT_INVALID_IDENTITY,
                                    "invalid_request",
                                    "multiplenoprincipals",
                                    HttpURLConnection.HTTP_BAD_REQUEST);

      // Attaching the session to the single match is what makes the temporary session
      // authenticated as the target user.
      CollectionUtil.getFirst(principals).addSession (targetSession);
    }

    catch (HandlerException e)
    {
      // Rethrown as is, ahead of the core-exception catches below.
      throw e;
    }

    catch (CoreLimitExceededException | CoreCommunicationException e)
    {
      // Limit and communication failures become 503 temporarily_unavailable, keeping the core
      // exception's reason as the audit outcome.
      throw new HandlerException (ctx, "The service is unavailable", new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.BAD_CONNECTION),
                                  e.getReason(),
                                  "temporarily_unavailable",
                                  null, HttpURLConnection.HTTP_UNAVAILABLE);
    }

    catch (CoreExceptionWithOutcome e)
    {
      throw new HandlerException (ctx, e);
    }

    // Reached only after a principal was resolved and attached; every failure above throws first.
    setClientAuthenticated (ctx);

    return targetSession;
  }

  /**
   * Parses the search expression into name/value pairs and maps names through the client's
   * attribute map when client_id is given. It then ANDs equality tests on every pair and runs them
   * as one search on the source.
   */
  private Collection<? extends NIDPPrincipal> findUser (
    OAuth2HandlerContext ctx, NIDPSession targetSession, String search, IAuthenticationSourceHasSearch authSource)
      throws HandlerException
  {
    // Insertion order keeps the terms in request order; a repeated name overwrites the earlier
    // value but keeps its position.
    Map<String, String> attrs = new LinkedHashMap<> (CollectionUtil.getHashInitialCapacity (5));

    try
    {
      // Parses "name=value+name=value", where '\' escapes the following character.
      String curKey = null;
      // Iterating by code point keeps surrogate pairs whole, so the escape applies to a full
      // character.
      Iterator<Integer> it = StringUtil.codePoints (search).iterator();
      StringBuilder buffer = new StringBuilder();

      while (it.hasNext())
      {
        int codePoint = it.next();

        // Example: "givenName=Jo\+Ann+sn=Smith" yields {givenName: "Jo+Ann", sn: "Smith"}, because
        // the escaped '+' is appended instead of ending the pair. A trailing lone '\' is an error.
        if (codePoint == EXP_ESCAPE)
        {
          if (it.hasNext())
            buffer.appendCodePoint (it.next());
          else
            throw new IllegalArgumentException ("Expected character after '\\'");
        }

        else if (codePoint == EXP_EQUALS)
        {
          // '=' ends the name; an empty name, as in "=Smith", is rejected.
          if (buffer.length() == 0)
            throw new IllegalArgumentException ("Expected attribute name prior to '='");

          curKey = buffer.toString();
          buffer.setLength (0);
        }

        else if (codePoint == EXP_AND)
        {
          // '+' stores the current pair and resets for the next name; an empty value, as in
          // "sn=+cn=x", is rejected.
          if (buffer.length() == 0)
            throw new IllegalArgumentException ("Expected attribute value prior to '+'");

          attrs.put (curKey, buffer.toString());
          curKey = null;
          buffer.setLength (0);
        }

        else
          buffer.appendCodePoint (codePoint);
      }

      // The last pair has no trailing '+', so it is checked and stored here: "sn" alone fails for
      // lack of a name, and "sn=" fails for lack of a value.
      if (!StringUtil.isDefined (curKey))
        throw new IllegalArgumentException ("Expected attribute name prior to end of expression");

      if (buffer.length() == 0)
        throw new IllegalArgumentException ("Expecting attribute value after '='");

      attrs.put (curKey, buffer.toString());
    }

    catch (IllegalArgumentException e)
    {
      // Every parse error becomes 400 invalid_request/invconfig, with the parser's message
      // appended.
      throw new HandlerException (ctx, "Invalid search expression " + e.getMessage(),
                                  new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                  XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                  "invalid_request",
                                  "invconfig",
                                  HttpURLConnection.HTTP_BAD_REQUEST);
    }

    // Without a client_id, attribute names go to the source unchanged.
    AttrNameMapper mapper = NullAttrNameMapper.INSTANCE;
    OSPRequestContext request = OSPRequestContext.getThreadLocal();
    String clientId = request.getParameter ("client_id");

    if (StringUtil.isDefined (clientId))
    {
      OAuth2Protocol protocol = (OAuth2Protocol) ctx.getService().getDescriptor (OAuth2Protocol.getProtocolId());
      CFGOAuth2Application resolved;

      // The client is looked up among applications first, then common applications; if neither has
      // it, the request fails with 400 invalid_request/invclient.
      if ((resolved = protocol.getApplication (clientId)) == null)
      {
        if ((resolved = protocol.getCommonApplication (clientId)) == null)
          throw new HandlerException (ctx, "OAuth client identifier '" + clientId + "' cannot be resolved.",
                                      new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                      XdasOutcome.XDAS_OUT_INVALID_INPUT,
                                      "invalid_request",
                                      "invclient",
                                      HttpURLConnection.HTTP_BAD_REQUEST);
      }

      // Effectively final copy so the anonymous mapper below can capture it.
      final CFGOAuth2Application app = resolved;

      mapper = new AttrNameMapper()
      {
        @Override
        public String map (String clientAttrName)
        {
          // Looks up the client-side name under the request's OpenID Connect mode; names with no
          // mapping entry pass through unchanged.
          CFGOAuth2AttributeMapEntry mapping = app.getClientAttrDefByClientName (clientAttrName, ctx.isOpenIdConnect());
          return (mapping != null) ? mapping.getLocalAttrName() : clientAttrName;
        }
      };
    }

    SelectExpressionBuilder builder = SelectExpressionBuilder.newMatchingInstance();
    boolean first = true;

    for (Map.Entry<String, String> entry : attrs.entrySet())
    {
      // and() goes only between terms, so two pairs build "name1 = v1 AND name2 = v2".
      if (!first)
        builder.and();

      builder.target (mapper.map(entry.getKey())).equal().value (entry.getValue());
      first = false;
    }

    try
    {
      // The builder was created as a matching instance, which is why its expression is cast to
      // MatchingExpression.
      return authSource.searchUser (targetSession, (MatchingExpression) builder.toExpression(),
                                    NullSourceAttrValues.INSTANCE, true);
    }

    catch (ExpressionParseException e)
    {
      // A builder failure is wrapped by HandlerException's constructor, which receives the parse
      // exception.
      throw new HandlerException (ctx, e);
    }
  }

  /**
   * Looks up and returns the authentication source associated with the specified authentication
   * source identifier.
   *
   * @param ctx The handler context.
   * @param sourceId The authentication source identifier.
   * @return The authentication source.
   * @throws HandlerException If the authentication source cannot be resolved.
   */
  protected IAuthenticationSource validateAuthSource (OAuth2RequestContext ctx, String sourceId)
      throws HandlerException
  {
    // The ID is resolved against the current configuration on each call.
    IAuthenticationSource authSource = ctx.getService().getConfigurationManager().getAuthSource (sourceId);

    // An unresolvable ID is logged at trace level and reported as 500 server_error/noauthsrc, not
    // as a client error.
    if (authSource == null)
    {
      String msg = "OAuth instance data failure for command (" + getProfileName (ctx) +
          ") because the user's authentication source (" + sourceId + ") no longer exists.";
      ctx.getService().getLogging().logTrace (msg);
      throw new HandlerException (ctx, "Authentication source identified by " + sourceId + " cannot be resolved.",
                                  new LocalizableMessage (ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
                                  XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                                  "server_error",
                                  "noauthsrc",
                                  HttpURLConnection.HTTP_INTERNAL_ERROR);
    }

    return authSource;
  }

  /**
   * Returns the preferred output type for the request. Clients can request an XML or JSON
   * response; XML is the default.
   *
   * @param ctx The request context.
   * @return The preferred output type for the request.
   */
  protected MediaType getOutputType (OAuth2RequestContext ctx)
  {
    // Delegates to the inherited negotiation with the two supported types and XML as the fallback.
    return getOutputType (ctx, SUPPORTED_OUTPUT_TYPES, MediaType.APPLICATION_XML);
  }

  /**
   * Represents a service output of an instance data API.
   */
  protected abstract class Response implements HasToJson, HasToXmlStream, HasHttpStatus
  {
  }

  /**
   * Reports 204 with empty bodies, so handle sends a no-content response without serializing it.
   */
  protected class SuccessResponse extends Response
  {
    @Override
    public void toJson (JSONHandler handler) throws IOException
    {
    }

    @Override
    public int getHttpStatus()
    {
      return HttpURLConnection.HTTP_NO_CONTENT;
    }

    public void toXml (XMLStreamWriter writer) throws XMLStreamException
    {
    }
  }

  /**
   * Delegates both the status and the body to the wrapped exception, so the error's HTTP status is
   * what the client receives.
   */
  protected class ErrorResponse extends Response
  {
    private final HandlerException m_error;

    ErrorResponse (HandlerException e)
    {
      m_error = e;
    }

    @Override
    public void toJson (JSONHandler handler) throws IOException
    {
      m_error.toJson (handler);
    }

    @Override
    public int getHttpStatus()
    {
      return m_error.getHttpStatus();
    }

    public void toXml (XMLStreamWriter writer) throws XMLStreamException
    {
      m_error.toXml (writer);
    }
  }
}
