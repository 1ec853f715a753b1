/*
 * Exposes a PUT-only endpoint that lets any authenticated caller refresh their own OAuth2 token
 * revocation entries. Each request goes to performSet, which reads the entries through
 * readEntries, touches either the one named by the entry_id parameter or all of them, and then
 * writes them back.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.HasRequiredAuthorization;

/**
  *
  * OAuth2 - OID Connect Set My Revocation Targets Handler
  * Set the authenticated user's revocation target settings
  *
  *
  */
//  ---------------------------------------------------------------------------
class SetMyRevocationTargets extends MyRevocationTargetsHandler
{
  /**
   * Built once and shared by every request. The name, XDAS taxonomy and event name identify this
   * action, and the AUTHENTICATION requirement lets any signed-in user call it, unlike the
   * administrator-only counterpart.
   */
  private static final EndpointData               ENDPOINT_DATA  =
    new EndpointData(new EndpointDataSpecifier()
    .setName("setmyrevocationtargets")
      .setTaxonomy(XdasTaxonomy.XDAS_AE_MODIFY_ACCOUNT)
      .setEventName("SetMyRevocationTargets")
      .setEventDescription("Set OAuth2 revocation target data for the authenticated principal.")
      .setRequiredAuthorization(HasRequiredAuthorization.AUTHENTICATION)
      .setAllowedMethods(HttpUtil.HttpMethod.PUT));

//  Methods Overridable By Derived Classes
//  ---------------------------------------------------------------------------
  @Override
  protected Response performAction(OAuth2HandlerContext core)
    throws HandlerException
  {
    // An unknown entry_id ends as a HandlerException wrapping OSPNotFoundException. With no
    // entry_id, nothing is written back when there were no entries to touch.
    return(performSet(core));
  }
//  ---------------------------------------------------------------------------
  @Override
  protected String      getProfileName(OAuth2RequestContext core)
  {
    return("Set My Revocation Targets");
  }
//  ---------------------------------------------------------------------------
  @Override
  EndpointData          getEndpointData(OAuth2RequestContext core)
  {
    // Returns the same shared instance whatever the request context is.
    return(ENDPOINT_DATA);
  }
}
