/*
 * Handles the interaction step of the OAuth 2.0 authorization code flow by delegating to the base
 * class's interaction handling, always requiring an inter-request package, and passing any
 * non-page display mode to the interaction view.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.service.oauth2.oic.Display;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;

/**
 * AuthCodeInteract is the handler for the OAuth 2.0 authorization code interaction URL.
 */
class AuthCodeInteract extends AuthCodeHandlerBase {
   @Override
   protected String getEndpointName() {
      return "authcodeinteract";
   }

   @Override
   public void handle(OAuth2HandlerContext context) {
      handleInteract(context);
   }

   @Override
   boolean requiresInterRequestPackage(OAuth2RequestContext context) {
      return true;
   }

   @Override
   protected void forwardToInteract(OAuth2HandlerContext context, String continuePath, UTSOAuthUserAnswer uaResponse) throws HandlerException {
      // The attribute is set only for non-page display modes, so the interaction view sees no
      // display attribute for the page mode.
      if (context.getOpenIdConnectData().getDisplay() != Display.PAGE) {
         context.getRequest().setAttribute("display", context.getOpenIdConnectData().getDisplay());
      }
      super.forwardToInteract(context, continuePath, uaResponse);
   }
}
