package internal.osp.oidp.service.oauth2.handler;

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
        return new AnswersData(handlerContext, session, session.getPrincipal());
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
