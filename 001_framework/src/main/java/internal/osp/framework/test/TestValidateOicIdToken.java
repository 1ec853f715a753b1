/*
 * Handles a GET test endpoint that takes a Bearer token from the Authorization header and checks
 * it as an OpenID Connect ID token. The token is first parsed locally with every check switched
 * off, only to read its issuer and first audience. The issuer must be a tenant issuer of this
 * server before an OpenIdConnectClient for that issuer validates the token. On success the locally
 * parsed claims are returned as indented JSON. Each failing step logs through the shared
 * LogMessageBuilder and returns early with its own status.
 */
package internal.osp.framework.test;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.jose.NullKeySelector;
import internal.atlaslite.jcce.jose.SingleAlgValidator;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.oauth2.client.OpenIdConnectClient;
import internal.atlaslite.jcce.oauth2.discovery.ProviderMetadataValidationException;
import internal.atlaslite.jcce.oauth2.oic.IdToken;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.framework.handler.RequestEndpointImpl;
import internal.osp.framework.logging.OSPCommonLogger;
import internal.osp.framework.logging.OSPLogging;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Level;

/**
 * Use the JCCE OpenID Connect client and validator to validate an ID Token.
 */
public class TestValidateOicIdToken
extends RequestEndpointImpl
{
  private static final String DESCRIPTION = "Validate an ID Token using the JCCE OpenID Connect client.";

  private static final String NAME = "idvalidate";

  /**
   * Registered as idvalidate for GET only, with null passed as the required authorization, so the
   * token is inspected inside handle.
   */
  private static final EndpointData ENDPOINT =
      new EndpointData(new EndpointDataSpecifier()
          .setName(NAME)
          .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_ACCOUNT)
          .setEventName(TestValidateOicIdToken.class.getSimpleName())
          .setEventDescription(TestValidateOicIdToken.DESCRIPTION)
          .setRequiredAuthorization(null)
          .setAllowedMethods(HttpUtil.HttpMethod.GET));

  @Override
  public EndpointData getEndpointData()
  {
    return ENDPOINT;
  }

  @Override
  public void handle()
      throws CoreRequestException 
  {
    OSPRequestContext context = OSPRequestContext.getThreadLocal();

    String type = null;
    String token = null;
    String authorization = context.getHeader("Authorization");
    // An absent header, a header with no credentials, or any scheme other than Bearer (compared
    // case-insensitively) leaves type and token null.
    if (StringUtil.isDefined(authorization))
    {
      HttpUtil.HttpAuthorization auth = HttpUtil.newAuthorization(authorization);
      if (auth.hasCredentials())
      {
        Map.Entry<String, String> tuple = auth.parseCredentials();
        if ("Bearer".equalsIgnoreCase(tuple.getKey()))
        {
          type = tuple.getKey();
          token = tuple.getValue();
        }
      }
    }
    if (null == type
        || null == token)
    {
      // A missing or non-Bearer token gets a Bearer challenge and status 401 with no body.
      ServletHttpUtil.addAuthenticate(context.getResponse(), "Bearer");
      context.getResponse().setStatus(401);
      return;
    }
    
    OSPCommonLogger logger = OSPLogging.getLogger();
    // Logging goes to the tenant's logger when the request has a tenant, and to the global logger
    // otherwise.
    if (context.tenantExists())
    {
      logger = context.getTenant().getLogging();
    }
    try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST, logger))
    {
      StringUtil.labelTerse(lmb, "Processing test endpoint validate OIC ID Token", 0);
      
      IdToken idToken;
      StandardIdTokenFactory uut = StandardIdTokenFactory.getNewInstance();
      // because we do not have the keys for validation, tell our util that we are
      // not really validating
      uut.setValidate(false);
      uut.setVerify(false);
      uut.setVerifyKeyPossession(false);
      try
      {        
        // Accepts only RS256 as the algorithm and uses the null key selector; catching Throwable
        // turns any parse failure, checked or not, into a 400.
        idToken = uut.newInstance(
            token, 
            new SingleAlgValidator("RS256"), 
            NullKeySelector.INSTANCE);
      }
      catch (Throwable t)
      {
        StackUtil.logThrowable(lmb, "Unexpected error examining JWT.", t, 1);
        UIResponder.errorResponse("Unexpected error examining JWT.", 400);
        return;
      }
      
      String issuer = idToken.getClaims().getIssuer();
      // Only the first audience entry is used as the client identifier.
      String clientId = CollectionUtil.getFirst(idToken.getClaims().getAudience());

      StringUtil.toStringTerse(lmb, "Issuer",
          (null != issuer) ? issuer : "<none>", 1);
      StringUtil.toStringTerse(lmb, "Client identifier",
          (null != clientId) ? clientId : "<none>", 1);

      // The issuer has to pass TestValidateOAuth2AccessToken.isTenantIssuer before it becomes the
      // base of the client below, and an empty issuer or audience is rejected with 400.
      if (!StringUtil.isDefined(issuer)
          || !StringUtil.isDefined(clientId)
          || !TestValidateOAuth2AccessToken.isTenantIssuer(issuer))
      {
        StringUtil.messageTerse(lmb, "Token has no issuer of a tenant of this server or has no audience", 1);
        UIResponder.errorResponse("Bad token.", 400);
        return;
      }

      OpenIdConnectClient client =  new OpenIdConnectClient(issuer);

      try
      {
        // The returned claims are discarded, so only whether the call throws matters; the listed
        // exceptions give 401, and any other exception leaves handle uncaught.
        client.getClaims(
            token,
            null,
            new TestValidateOAuth2AccessToken.RequestData(lmb, 1),
            lmb,
            1);
      }
      catch (JWValidationException 
          | JSONParseException 
          | ProviderMetadataValidationException 
          | IOException
          | HttpException e)
      {
        StackUtil.logThrowable(lmb, "Error validating token", e, 1);
        UIResponder.errorResponse("Bad token.", 401);
        return;
      }    

      // Serializes the claims from the earlier unverified parse, not those returned by the client,
      // indented with two spaces per level.
      StringWriter sw = new StringWriter();
      JSONSerializer json = new JSONSerializer(sw);
      json.setIndent(true);
      json.setWhitespace("  ");
      try
      {
        idToken.getClaims().toJson(json);
        sw.flush();
        UIResponder.jsonResponse(sw.toString(), 200);
      }
      catch (Throwable t)
      {
        StackUtil.logThrowable(lmb, "Error serializing token claims", t, 1);
        // A serialization failure after validation succeeded is reported as 500, not as a bad
        // token.
        UIResponder.errorResponse("Unexpected error serializing token claims.", 500);
      }
    }
  }
}
