package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

/**
 * Represents an exception that can be thrown fairly early in request processing from handlers that
 * accept OAuth Bearer tokens, but no token is provided.
 */
@SuppressWarnings("nls")
class BearerMissingAuthenticationException
    extends HandlerAuthenticationException
    {
    /**
     * Constructor.
     *
     * @param i_context HTTP request context during which exception is being thrown.
     */
    BearerMissingAuthenticationException(
        final OAuth2RequestContext i_context)
        {
        this(i_context, null);
        }

    /**
     * Constructor that includes an inner exception.
     *
     * @param i_context HTTP request context during which exception is being thrown.
     * @param i_cause inner exception, if appropriate.
     */
    BearerMissingAuthenticationException(
        final OAuth2RequestContext i_context,
        final Throwable i_cause)
        {
        // A missing token gives insufficient-input, the invalid_request error, sub-error "notoken"
        // and HTTP 401.
        super(i_context,
              "Missing access token",
              new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              XdasOutcome.XDAS_OUT_INSUFFICIENT_INPUT,
              "invalid_request",
              "notoken",
              401,
              i_cause);
        }

    /* (non-Javadoc)
     * @see internal.osp.oidp.service.oauth2.handler.HandlerAuthenticationException#getChallenge(internal.osp.oidp.service.oauth2.handler.OAuth2RequestContext)
     */
    @Override
    protected String getChallenge(
        final OAuth2RequestContext i_context)
        {
        // Per RFC 6750, a request with no token gets a bare Bearer challenge with only the realm
        // and no error code.
        return HttpUtil.getBearerChallenge(OSPRequestContext.getThreadLocal().getChallengeRealm());
        }
    }
