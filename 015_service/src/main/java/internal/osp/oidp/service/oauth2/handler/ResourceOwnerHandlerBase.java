/*
 * Shared behaviour for resource owner grant handlers. Requests need no previously authenticated
 * principal, audits use the event name IssueOAuthToken, and a client may go unauthenticated only
 * when it is public and has no keys. issueROToken runs the authentication policy, prepares
 * revocation ids for a refresh token, and builds token materials from the scope ids chosen by
 * getGrantRefIds. It then stores revocation entries when they changed and sends the token
 * response.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Client;
import internal.osp.oidp.configuration.protocol.oauth2.HasScopeDefinition;
import internal.osp.oidp.service.source.usertrust.UTSOAuthTokenRevocationEntries;
import internal.osp.oidp.service.source.usertrust.UTSOAuthUserAnswer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Base class for handlers dedicated to the Resource Owner Grant use cases.
 */
abstract class ResourceOwnerHandlerBase extends BackChannelHandlerBase
{
   @Override
   boolean requiresAuthenticatedPrincipal(OAuth2RequestContext ctx)
   {
      return false;
   }

   @Override
   protected String getAuditEventName(OAuth2RequestContext ctx)
   {
      return "IssueOAuthToken";
   }

   @Override
   protected boolean isAllowUnauthenticatedClient(OAuth2RequestContext ctx, CFGOAuth2Application app)
   {
      // A confidential client, or a public client with any registered key, must authenticate.
      return app.getClientType() == CFGOAuth2Client.ClientType.PUBLIC && app.getKeySet().isEmpty();
   }

   protected void issueROToken(OAuth2HandlerContext ctx, boolean includeRefreshToken) throws Exception
   {
      executeAuthenticationPolicy(ctx);

      // set up the revocation entries
      Collection<String> revocationIds = null;
      ExternalRevocationData refreshRevocationData = null;
      // Revocation ids are prepared only when a refresh token is wanted and the application
      // supports refresh tokens; otherwise a null list is passed on. The external revocation data
      // id takes precedence, then the "{{serial-number}}" placeholder when token or session
      // revocation is enabled; otherwise the list stays empty.
      if (includeRefreshToken && ctx.getApplication().getSupportsRefreshTokens())
      {
         refreshRevocationData = new ExternalRevocationData(ctx);
         revocationIds = new ArrayList<String>();
         if (!refreshRevocationData.isEmpty())
         {
            revocationIds.add(refreshRevocationData.getId());
         }
         else if (ctx.getApplication().getUseTokenRevocation() || ctx.getApplication().getUseSessionTokenRevocation())
         {
            revocationIds.add("{{serial-number}}");
         }
      }

      TokenMaterials tokenMaterials = new TokenMaterials(ctx, getGrantRefIds(ctx), revocationIds, ctx.getSession().getAuthTrackingId());

      // Entries are written only when a refresh token exists, carries revocation ids and the
      // resulting entries are marked dirty.
      if (tokenMaterials.getRefreshToken() != null && !tokenMaterials.getRefreshToken().getTokenRevocationIds().isEmpty())
      {
         UTSOAuthTokenRevocationEntries revocationEntries = setTokenRevocation(ctx, null, tokenMaterials, refreshRevocationData);
         if (revocationEntries != null && revocationEntries.isDirty())
         {
            OAuth2Handler.writeTokenRevocationEntries(ctx.getService(), ctx.getSession(), ctx.getPrincipalData().getPrincipal(), revocationEntries);
         }
      }

      respondWithTokens(ctx, tokenMaterials);
   }

   protected byte[] getGrantRefIds(OAuth2HandlerContext ctx)
   {
      Collection<Integer> refIds = new ArrayList<Integer>();

      UTSOAuthUserAnswer userData = readAuthGrants(ctx, ctx.getSession().getPrincipal(), ctx.getApplication().getCommonClientId());
      
      // All scopes are grantedScopes in RO Grant if no permission prompt required
      Collection<? extends Integer> grantedIds = (userData != null) ? userData.getGrantedIds() : Collections.emptyList();

      for (HasScopeDefinition curScope : ctx.getApplication().getEnabledScopes(ctx.isOpenIdConnect()))
      {
         // A scope is kept when its id is non-negative, it is mandatory, requested by name, or
         // nothing was requested, and it either needs no owner permission or was already granted.
         // For example, a requested scope that requires permission but was never granted is
         // dropped.
         if (curScope.getNId() >= 0
               && (curScope.isMandatory() || ctx.getScope().isEmpty() || ctx.getScope().contains(curScope.getName()))
               && (!curScope.isRequireOwnerPermission() || grantedIds.contains(curScope.getNId())))
         {
            refIds.add(curScope.getNId());
         }
      }

      // One byte per kept id, taken with byteValue, in the order the enabled scopes were visited.
      byte[] result = new byte[refIds.size()];
      int idx = 0;
      for (Integer curRefId : refIds)
      {
         result[idx++] = curRefId.byteValue();
      }
      return result;
   }
}
