/*
 * Exposes a PUT-only endpoint that lets administrators refresh a targeted user's OAuth2 token
 * revocation entries. Each request goes to performSet, which reads that user's entries through
 * readEntries, touches either the one named by entry_id or all of them, and then writes them back.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
  *
  * OAuth2 - OID Connect Set Their Revocation Targets Handler
  * Set the targeted user's revocation target settings
  *
  *
  */
//  ---------------------------------------------------------------------------
class SetTheirRevocationTargets extends TheirRevocationTargetsHandler
{
  /**
   * Built once and shared by every request. It differs from the self-service endpoint in its name
   * and event fields, and in requiring ADMINISTRATORS instead of plain authentication.
   */
  private static final EndpointData               ENDPOINT_DATA  =
    new EndpointData(new EndpointDataSpecifier()
    .setName("settheirrevocationtargets")
      .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
      .setEventName("SetTheirRevocationTargets")
      .setEventDescription("Set OAuth2 revocation target data for the targeted principal.")
      .setRequiredAuthorization(HasRequiredAuthorization.ADMINISTRATORS)
      .setAllowedMethods(HttpUtil.HttpMethod.PUT));

//  Methods Overridable By Derived Classes
//  ---------------------------------------------------------------------------
  @Override
  protected Response performAction(OAuth2HandlerContext core)
    throws HandlerException
  {
    // A missing entry surfaces as a HandlerException wrapping OSPNotFoundException. Touching all
    // entries skips the write when the list is empty.
    return(performSet(core));
  }
//  ---------------------------------------------------------------------------
  @Override
  protected String      getProfileName(OAuth2RequestContext core)
  {
    return("Set Their Revocation Targets");
  }
//  ---------------------------------------------------------------------------
  @Override
  EndpointData          getEndpointData(OAuth2RequestContext core)
  {
    // Returns the same shared instance whatever the request context is.
    return(ENDPOINT_DATA);
  }
}
