package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * User-facing super-class for handling listing and revoking authorization grants for an authenticated user.
 */
abstract class MyRevocationTargetsHandler
    extends RevocationTargetsHandlerBase

{
/**
 * Entries are read for the session's own principal after checking its authentication source.
 */
@Override
protected EntriesData readEntries(final OAuth2HandlerContext context)
    throws HandlerException
{
    final NIDPSession session = getAuthenticatedSession(context);
    final NIDPPrincipal principalId = session.getPrincipal();
    validateAuthSource(context, principalId.getAuthId());
    // The user session stands in for client authentication on these endpoints.
    setClientAuthenticated(context);
    return new EntriesData(context, session, principalId);
}


@Override
public boolean isUserRequest(final OAuth2RequestContext context)
{
    return false;
}


/**
 * Determines whether an authenticated principal is required.
 * @param context The current request context.
 * @return Is an authenticated principal required?
 */
@Override
boolean requiresAuthenticatedPrincipal(final OAuth2RequestContext context)
{
    // Listing and revoking grants requires a signed-in user.
    return true;
}
}
