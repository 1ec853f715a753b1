package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * Base class for handling requests for user answers in the user interface.
 */
abstract class MyUserAnswersBase
    extends UserAnswersBase

{
/**
 * Answers are read for the session's own principal after checking its authentication source.
 */
@Override
protected AnswersData readAnswers(final OAuth2HandlerContext context)
    throws HandlerException
{
    final NIDPSession session = getAuthenticatedSession(context);
    final NIDPPrincipal principalId = session.getPrincipal();
    validateAuthSource(context, principalId.getAuthId());
    // The user session stands in for client authentication on these endpoints.
    setClientAuthenticated(context);
    return new AnswersData(context, session, principalId);
}


@Override
public boolean isUserRequest(final OAuth2RequestContext context)
{
    return false;
}


@Override
boolean requiresAuthenticatedPrincipal(final OAuth2RequestContext context)
{
    // Returns true, so session.getPrincipal() above is reached only with an authenticated
    // principal.
    return true;
}
}
