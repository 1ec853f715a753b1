package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * RevocationTargetsHandlerBase variant reading the entries of the target principal's session.
 */
abstract class TheirRevocationTargetsHandler extends RevocationTargetsHandlerBase {

    //======================================================================================================================
    // RevocationTargetsHandlerBase methods

    @Override
    protected EntriesData readEntries(OAuth2HandlerContext handlerContext)
        throws HandlerException {
        // Entries come from the target principal's session, not the caller's.
        NIDPSession session = getTargetPrincipalSession(handlerContext);
        // The caller's principal acts (the target's when the caller's session has none).
        NIDPPrincipal acting = handlerContext.getSession().getPrincipal();
        return new EntriesData(handlerContext, session, acting != null ? acting : session.getPrincipal(), session.getPrincipal());
    }

    //======================================================================================================================
    // RequestHandler methods

    @Override
    public boolean isUserRequest(OAuth2RequestContext requestContext) {
        return true;
    }

    /**
     * The caller must be authenticated before another principal's session is reached.
     */
    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext requestContext) {
        return true;
    }
}
