/*
 * Serves the JSON Web Key Set of the tenant on the current request. handle() takes the tenant from
 * the thread-local request context and reads its accepted output types against a case-insensitive
 * name-to-media-type table. It then sends the tenant's key set through UIResponder.jsonResponse.
 * getEndpointData returns the static ENDPOINT, which describes a GET-only query named jwks.
 */
package internal.osp.framework.system.tenant;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jwk.JWKeySet;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.handler.TenantEndpointData;
import internal.osp.framework.handler.TenantEndpointDataSpecifier;

import java.io.StringWriter;
import java.util.Map;

/**
 * Get JSON Web Key Set data for a tenant.
 */
public class TenantJwksHandler extends RequestEndpointImpl
{
  /**
   * Two spaces per nesting level, given to the serializer as its whitespace only when the tenant's
   * logging is in debug mode.
   */
  private static final String JSON_INDENT = "  ";

  /**
   * The map compares keys ignoring case, so an output name of JWKS or Json resolves like jwks or
   * json: jwks maps to the JWK set media type and json to application/json.
   */
  private static final Map<? extends String, ? extends MediaType> OUTPUT_TO_MEDIA_TYPE = CollectionUtil.finalTreeMap(StringUtil.CASE_IGNORE_COMPARATOR, CollectionUtil.newEntry("jwks", MediaType.APPLICATION_JWK_SET), CollectionUtil.newEntry("json", MediaType.APPLICATION_JSON));

  public static final String TENANT_JWKS_DESCRIPTION = "Get JSON Web Key Set data for tenant ''{0}''";

  private static final EndpointData ENDPOINT = new TenantEndpointData(new TenantEndpointDataSpecifier().setName("jwks").setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG).setEventName("JWKS").setEventDescription(TENANT_JWKS_DESCRIPTION).setRequiredAuthorization(null).setAllowedMethods(HttpUtil.HttpMethod.GET).setUserRequest(false));

  @Override
  public EndpointData getEndpointData()
  {
    return ENDPOINT;
  }

  @Override
  public void handle() throws CoreRequestException
  {
    // The tenant is dereferenced without a null check, so the request context must already carry a
    // tenant when handle runs.
    OSPTenant tenant = OSPRequestContext.getThreadLocal().getTenant();
    // The JWK set media type is passed as the first media-type argument, ahead of the table's
    // values and the table itself.
    OSPRequestContext.getThreadLocal().getAcceptTypes(false, MediaType.APPLICATION_JWK_SET, OUTPUT_TO_MEDIA_TYPE.values(), OUTPUT_TO_MEDIA_TYPE);

    JWKeySet jwks = tenant.getJwks();
    StringWriter writer = new StringWriter();
    JSONSerializer serializer = new JSONSerializer(writer);
    if (tenant.getLogging().isDebugMode())
    {
      serializer.setIndent(true);
      serializer.setWhitespace(JSON_INDENT);
    }
    UIResponder.jsonResponse(jwks);
  }

}
