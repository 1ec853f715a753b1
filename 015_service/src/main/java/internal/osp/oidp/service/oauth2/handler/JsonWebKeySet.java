/*
 * Serves the tenant's JSON Web Key Set over GET as a non-user request with no client application
 * and no authenticated principal. The serialized set is kept as bytes on the OAuth2 protocol
 * descriptor. The first request builds it as UTF-8 JSON, indented when the service is in debug
 * mode, and later requests send the stored bytes unchanged. Any failure is reported as a JSON
 * error.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;

import java.io.StringWriter;

/**
 * Serves the tenant's JSON Web Key Set.
 */
class JsonWebKeySet extends RequestHandler
{
  /**
   * Used both as the audit event name and description and as the profile name.
   */
  private static final String AUDIT_EVENT_NAME = "JWKS";

  private static final EndpointData ENDPOINT_DATA =
      new EndpointData (new EndpointDataSpecifier()
          .setName ("jwks")
          .setTaxonomy (XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
          .setUserRequest (false)
          .setEventName (AUDIT_EVENT_NAME)
          .setEventDescription(AUDIT_EVENT_NAME)
          .setAllowedMethods (HttpUtil.HttpMethod.GET));

  @Override
  void handle (OAuth2HandlerContext ctx) throws CoreException
  {
    try
    {
      OAuth2Protocol protocol = (OAuth2Protocol) ctx.getService().getDescriptor (OAuth2Protocol.getProtocolId());
      byte[] jwks = protocol.getJwksCache();

      // A null cache means the set was not built yet.
      if (jwks == null)
      {
        JWKeySet keySet = ctx.getService().getTenant().getJwks();
        StringWriter writer = new StringWriter();
        JSONSerializer serializer = new JSONSerializer (writer);

        // Indentation applies only when building, so the stored bytes keep whatever formatting the
        // building request used.
        if (ctx.getService().isDebug())
        {
          serializer.setIndent (true);
          serializer.setWhitespace ("  ");
        }

        keySet.toJson (serializer);
        jwks = StringUtil.toUTF8Bytes (writer.toString());
        // Stored so later requests skip serialization.
        protocol.setJwksCache (jwks);
      }

      OSPRequestContext.getThreadLocal().getUIResponder().setBytes (jwks, MediaType.APPLICATION_JWK_SET);
    }

    catch (Throwable t)
    {
      // Any throwable, not only core exceptions, is wrapped and written through handleError as a
      // JSON error.
      handleError (ctx, new HandlerException (ctx, t));
    }
  }

  @Override
  CFGOAuth2Application getApplication (OAuth2RequestContext ctx)
      throws HandlerException
  {
    // The endpoint is not tied to any OAuth client.
    return null;
  }

  @Override
  boolean isUserRequest (OAuth2RequestContext ctx)
  {
    return false;
  }

  @Override
  void handleError (OAuth2HandlerContext ctx, HandlerException e)
  {
    // Errors are always JSON, matching the key set's own format.
    setJsonError (ctx, e);
  }

  @Override
  protected String getProfileName (OAuth2RequestContext ctx)
  {
    return AUDIT_EVENT_NAME;
  }

  @Override
  boolean requiresAuthenticatedPrincipal (OAuth2RequestContext ctx)
  {
    return false;
  }

  @Override
  EndpointData getEndpointData (OAuth2RequestContext ctx)
      throws CoreRequestException
  {
    return ENDPOINT_DATA;
  }
}
