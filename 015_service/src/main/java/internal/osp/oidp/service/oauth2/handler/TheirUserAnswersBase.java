package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * UserAnswersBase variant reading the answers of the target principal's session.
 *
 */
abstract class TheirUserAnswersBase extends UserAnswersBase {

    //======================================================================================================================
    // UserAnswersBase methods

    @Override
    protected AnswersData readAnswers(OAuth2HandlerContext handlerContext)
        throws HandlerException {
        // Answers come from the target principal's session, not the caller's.
        NIDPSession session = getTargetPrincipalSession(handlerContext);
        // The caller's principal acts (the target's when the caller's session has none).
        NIDPPrincipal acting = handlerContext.getSession().getPrincipal();
        return new AnswersData(handlerContext, session, acting != null ? acting : session.getPrincipal(), session.getPrincipal());
    }

    //======================================================================================================================
    // RequestHandler methods

    @Override
    public boolean isUserRequest(OAuth2RequestContext requestContext) {
        return true;
    }

    /**
     * The caller must be authenticated before another principal's answers are read.
     */
    @Override
    boolean requiresAuthenticatedPrincipal(OAuth2RequestContext requestContext) {
        return true;
    }
}
