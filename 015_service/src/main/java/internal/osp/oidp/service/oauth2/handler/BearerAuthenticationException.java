package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;

/**
 * Represents an exception that can be thrown fairly early in request processing from handlers that
 * accept OAuth Bearer tokens for user-plane purposes other than OpenID Connect provisioning.
 */
@SuppressWarnings("nls")
class BearerAuthenticationException
    extends HandlerAuthenticationException
    {
    /**
     * Constructor.
     *
     * @param i_context HTTP request context during which exception is being thrown.
     * @param i_description descriptive of error condition that triggered exception.
     * @param i_outcome error code, usually category-level.
     * @param i_error standardized OAuth 2.0 error code.
     * @param i_subError extended error code.
     */
    BearerAuthenticationException(
        final OAuth2RequestContext i_context,
        final String i_description,
        final XdasOutcome i_outcome,
        final String i_error,
        final String i_subError)
        {
        // The request is always rejected with 401.
        this(i_context, i_description, i_outcome, i_error, i_subError, null);
        }

    /**
     * Constructor that includes an inner exception.
     *
     * @param i_context HTTP request context during which exception is being thrown.
     * @param i_description descriptive of error condition that triggered exception.
     * @param i_outcome error code, usually category-level.
     * @param i_error standardized OAuth 2.0 error code.
     * @param i_subError extended error code.
     * @param i_cause inner exception, if appropriate.
     */
    BearerAuthenticationException(
        final OAuth2RequestContext i_context,
        final String i_description,
        final XdasOutcome i_outcome,
        final String i_error,
        final String i_subError,
        final Throwable i_cause)
        {
        super(i_context,
              i_description,
              new LocalizableMessage(i_context.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST),
              i_outcome,
              i_error,
              i_subError,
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
        // The RFC 6750 challenge carries the sub-error only when the context allows extended error
        // info.
        return OAuth2Handler.getRFC6750Challenge(null, getErrorDescription(), getError(), i_context.supplyExtendedErrorInfo() ? getSubError() : null);
        }
    }
