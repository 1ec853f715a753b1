/*
 * Decides whether a principal is authorized under one configured authorization policy. An optional
 * filter expression is evaluated first. If it allows and the policy names an authority, a signed
 * ID token is built and sent as a bearer credential to the external authority. The authority is
 * reached in one of three ways: an Open Policy Agent or Authorization Policy Service query with a
 * JSON body, or a plain GET for any other agent. In each query, HTTP 403 counts as a deny, while
 * other HTTP errors and I/O failures become CoreExceptionWithOutcome. The inner ClaimsContext
 * gives ClaimsBuilder a synthetic application made from the ID token definition, so its attribute
 * mapping decides which extra claims the token carries.
 */
package internal.osp.oidp.service.policy;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreExceptionWithOutcome;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.expressions.select.eval.ExpressionEvaluationException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.jwa.JWA;
import internal.atlaslite.jcce.jwk.JWK;
import internal.atlaslite.jcce.jwt.claims.JWTClaim;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.net.HttpRequest;
import internal.atlaslite.jcce.net.JsonRequest;
import internal.atlaslite.jcce.net.content.JsonContentReader;
import internal.atlaslite.jcce.net.content.JsonContentWriter;
import internal.atlaslite.jcce.oauth2.oic.IdToken;
import internal.atlaslite.jcce.oauth2.oic.OpenIdConnectClaims;
import internal.atlaslite.jcce.oauth2.oic.StandardIdTokenFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.framework.util.net.client.OSP_SSLSocketFactory;
import internal.osp.oidp.configuration.protocol.oauth2.CFGAuthGrant;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2AttributeMapEntry;
import internal.osp.oidp.configuration.xml.schema.CFGAuthorizationPolicy;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.transform.AttrTransformation;
import internal.osp.oidp.service.oauth2.oic.ClaimsBuilder;
import internal.osp.oidp.service.oauth2.oic.JWTIssuer;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.oauth2.oic.TokenClaimsContext;
import internal.osp.oidp.service.oauth2.token.OAuth2TokenAttributeSource;
import internal.osp.oidp.service.policy.authzsvc.AuthzSvcRequestBuilder;
import internal.osp.oidp.service.policy.opa.OpaRequestBuilder;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

/**
 * Evaluates an authorization policy.
 */
public class AuthzPolicyEvaluator {

   /*
    * An interface that can choose to provide resource ID values for an ID Token
    * audience claim.
    */
   public static interface HasResourceIds {

      /**
       * Returns a list of Resource Indicator URIs.
       */
      public abstract Collection<? extends String> getResourceIds();

   }

   /**
    * Token information used in subsequent processing.
    */
   private class TokenInformation {

      /** Compact serialization of token */
      private String m_strCompactSerialization;

      /** Token */
      private IdToken<OpenIdConnectClaims> m_token;

      /**
       * Creates a new instance of this class.
       */
      TokenInformation(String strCompactSerialization, IdToken<OpenIdConnectClaims> token) {

         // Holds both the signed compact string, which is sent as the Bearer header, and the token
         // object, whose claims the OPA and Authorization Service request builders also receive.
         m_strCompactSerialization = strCompactSerialization;
         m_token = token;
      }

      /**
       * Returns the token's compact serialization.
       */
      String getCompactSerialization() {
         return m_strCompactSerialization;
      }

      /**
       * Returns the token.
       */
      IdToken<OpenIdConnectClaims> getToken() {
         return m_token;

      }
   }

   /**
    * The Claims Context used to build claims objects.
    */
   private class ClaimsContext implements TokenClaimsContext {

      /** Principal */
      private final NIDPPrincipal m_principal;

      /** Session */
      private final NIDPSession m_session;

      /** The token definition */
      private final CFGAuthorizationPolicy.CFGIdToken m_idTokenDef;

      /** Application */
      private final CFGOAuth2Application m_application;

      /**
       * Creates a new instance of this class.
       */
      private ClaimsContext(NIDPPrincipal principal, NIDPSession session, CFGAuthorizationPolicy.CFGIdToken cfgIdToken) {

         // The synthetic application is built once per context, so every getApplication call
         // during one claims-building pass sees the same grants and client attribute mapping taken
         // from this ID token definition.
         m_principal = principal;
         m_session = session;
         m_idTokenDef = cfgIdToken;
         m_application = newApplication(cfgIdToken);
      }

      /**
       * Returns the ID Token definition.
       */
      protected CFGAuthorizationPolicy.CFGIdToken getIdTokenDef() {
         return m_idTokenDef;
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getService()
       */
      @Override
      public NIDPAuthenticationService getService() {
         // Delegates to the enclosing evaluator's service, which is why ClaimsContext is a
         // non-static inner class and can only be created from an evaluator instance.
         return AuthzPolicyEvaluator.this.getService();
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getSession()
       */
      @Override
      public NIDPSession getSession() {
         return m_session;
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getApplication
       * ()
       */
      @Override
      public CFGOAuth2Application getApplication() {
         return m_application;
      }

      @Override
      public NIDPPrincipal getPrincipal() {
         return m_principal;
      }

      /*
       * @see internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#
       * isOpenIdConnect()
       */
      @Override
      public boolean isOpenIdConnect() {
         // Always true, so claim building treats this context as an OpenID Connect ID token
         // request.
         return true;
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getAttrTransform
       * ation(java.lang.String)
       */
      @Override
      public AttrTransformation getAttrTransformation(String strGrantName) throws CoreRequestException {

         // Looks up the mapping entry whose local name equals the given grant name in the ID token
         // definition's attribute mapping, not in the synthetic application.
         CFGOAuth2AttributeMapEntry attrMapEntry = getIdTokenDef().getAttributeMapping().getByLocalName(strGrantName);

         // Returns null when no entry matches or the entry has no transformation configured,
         // meaning the attribute is used as is.
         if (attrMapEntry == null || attrMapEntry.getAttrTransformation() == null) {
            return null;
         }

         try {
            return AttrTransformation.getTransformation(attrMapEntry.getAttrTransformation());
         } catch (CoreInitializationException eErr) {
            // An initialization failure while creating the transformation is rethrown as a
            // request-scoped error with a service-error outcome, so it fails only the current
            // claims build.
            throw new CoreRequestException("Error creating attribute transformation", XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
         }
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getResourceInd
       * icatorUris()
       */
      @Override
      public Collection<? extends String> getResourceIndicatorUris() {
         // Always empty. The evaluator's own resource IDs reach the token only as its audience,
         // set directly in buildIdToken, not through this context.
         return Collections.emptyList();
      }

      /*
       * @see
       * internal.osp.oidp.service.oauth2.oic.TokenClaimsContext#getAccessToken
       * ResourceIndicatorUris()
       */
      @Override
      public Collection<? extends String> getAccessTokenResourceIndicatorUris() {
         // Mirrors getResourceIndicatorUris, so access token resource indicators are empty as
         // well.
         return getResourceIndicatorUris();
      }
   }

   /** Internal OAuth2 application */
   private static final String CLIENT_ID = "{authz-policy-client}";

   /** Internal OAuth2 grant name */
   private static final String INTERNAL_GRANT_NAME = "internal";

   /** Default ID Token definition */
   private static final CFGAuthorizationPolicy.CFGIdToken DEFAULT_ID_TOKEN_DEF = new CFGAuthorizationPolicy.CFGIdToken();

   /** The Authentication Service */
   private final NIDPAuthenticationService m_service;

   /** Filter Expression Evaluator */
   private final PrincipalEvaluator m_exprEvaluator;

   /** Authorization Policy */
   private final CFGAuthorizationPolicy m_policy;

   /** Factory for new ID Token instances */
   private final StandardIdTokenFactory m_tokenFactory;

   /** Interface with knowledge of resource IDs */
   private final HasResourceIds m_resourceIds;

   /**
    * Creates a new instance of this class.
    * 
    * @param service
    *           The authentication service.
    * @param policy
    *           The authorization policy.
    */
   public AuthzPolicyEvaluator(NIDPAuthenticationService service, CFGAuthorizationPolicy policy) {
      // Passes no resource ID provider, so getResourceIds yields an empty list and the token
      // audience falls back to the authority URL.
      this(service, null, policy);
   }

   /**
    * Creates a new instance of this class.
    * 
    * @param service
    *           The authentication service.
    * @param resourceIds
    *           The resource indicators.
    * @param policy
    *           The authorization policy.
    */
   public AuthzPolicyEvaluator(NIDPAuthenticationService service, HasResourceIds resourceIds,
         CFGAuthorizationPolicy policy) {

      m_service = service;

      // The policy must be non-null because it is dereferenced here. The expression evaluator
      // exists only when the policy has an expression, and evaluate skips the expression step when
      // it is null.
      if (policy.getExpression() != null) {
         m_exprEvaluator = new PrincipalEvaluator(service, policy.getExpression());
      } else {
         m_exprEvaluator = null;
      }

      m_policy = policy;

      // The token factory is created only when an authority is configured. buildIdToken is reached
      // only under that same condition, so getTokenFactory is non-null wherever it is used.
      if (policy.getAuthority() != null) {
         m_tokenFactory = StandardIdTokenFactory.getInstance();
      } else {
         m_tokenFactory = null;
      }

      // May be null. getResourceIds handles that case.
      m_resourceIds = resourceIds;
   }

   /**
    * Returns the Authentication Service.
    */
   protected NIDPAuthenticationService getService() {
      return m_service;
   }

   /**
    * Returns the resource indicator URIs.
    */
   protected Collection<? extends String> getResourceIds() {

      // The provider is asked on every call, not cached, so its values can change between
      // evaluations.
      Collection<? extends String> resourceIds = null;

      if (m_resourceIds != null) {
         resourceIds = m_resourceIds.getResourceIds();
      }

      // Never returns null: it returns an empty list when there is no provider or the provider
      // returns null, so callers can call isEmpty directly.
      return resourceIds != null ? resourceIds : Collections.<String> emptyList();
   }

   /**
    * Returns the authorization policy.
    */
   protected CFGAuthorizationPolicy getPolicy() {
      return m_policy;
   }

   /**
    * Returns the filter expression evaluator.
    */
   protected PrincipalEvaluator getExprEvaluator() {
      return m_exprEvaluator;
   }

   /**
    * Returns the token factory.
    */
   protected StandardIdTokenFactory getTokenFactory() {
      return m_tokenFactory;
   }

   /**
    * Evaluate the authorization policy with the specified arguments.
    * 
    * @return <code>true</code> if authorize, <code>false</code> is deny.
    */
   public boolean evaluate(NIDPPrincipal principal, NIDPSession session, NIDPSessionData data, HttpServletRequest req)
         throws CoreExceptionWithOutcome, ExpressionEvaluationException {

      // Each top-level evaluation gets its own log builder, starting at indentation level 0.
      // try-with-resources closes it whether the evaluation returns or throws.
      try (LogMessageBuilder logBuilder = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging())) {

         return (evaluate(principal, session, data, req, logBuilder, 0));
      }
   }

   /**
    * Evaluate the authorization policy with the specified arguments and log
    * messages.
    * 
    * @param principal
    *           The principal or <code>null</code>.
    * @param session
    *           The session.
    * @param data
    *           The session data or <code>null</code>.
    * @param req
    *           The HTTP request.
    * @param logBuilder
    *           A log message builder.
    * @param iLevel
    *           The indentation level.
    * 
    * @return <code>true</code> if authorize, <code>false</code> is deny.
    */
   public boolean evaluate(NIDPPrincipal principal, NIDPSession session, NIDPSessionData data, HttpServletRequest req,
         LogMessageBuilder logBuilder, int iLevel) throws CoreExceptionWithOutcome, ExpressionEvaluationException {

      StringUtil.toStringTerse(logBuilder, "Apply authorization policy", iLevel);

      // A missing session data argument is filled in from the session for this request, so the
      // expression evaluator and request builders can rely on a value.
      if (data == null) {
         data = session.getData(req);
      }

      // A missing principal is replaced by the configuration manager's temporary principal, so the
      // expression evaluation and the token subject always have a principal.
      if (principal == null) {
         principal = getService().getConfigurationManager().getTemporaryPrincipal();
      }

      // Starts as authorized, so a policy with neither an expression nor an authority allows every
      // request.
      boolean bAuthorize = true;

      if (getExprEvaluator() != null) {
         StringUtil.toStringTerse(logBuilder, "Evaluate policy expression", iLevel + 1);

         bAuthorize = getExprEvaluator().evaluate(principal, session, data, req, logBuilder, iLevel + 2);

         if (logBuilder.isLoggableTerse()) {
            StringUtil.toStringTerse(logBuilder, "Expression evaluation result", bAuthorize ? "authorized" : "denied",
                  iLevel + 2);
         }
      }

      // The authority is consulted only after the expression allows. An expression deny is final,
      // and no token is built or sent. Example: the expression yields true and OPA answers not
      // allowed, so the result is false.
      if (bAuthorize && getPolicy().getAuthority() != null) {

         TokenInformation tokenInfo = buildIdToken(principal, session, logBuilder, iLevel);

         // Agent dispatch: OPA and AUTHZSVC get JSON POST queries. Any other agent value goes to
         // the generic GET query.
         if (getPolicy().getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.OPA) {
            bAuthorize = queryOpa(tokenInfo, principal, session, data, req, logBuilder, iLevel);
         } else if (getPolicy().getAuthority().getAgent() == CFGAuthorizationPolicy.CFGAuthority.AgentType.AUTHZSVC) {
            bAuthorize = queryAuthzService(tokenInfo, principal, session, data, req, logBuilder, iLevel);
         } else {
            bAuthorize = queryExternalGeneric(tokenInfo, principal, session, data, req, logBuilder, iLevel);
         }
      }

      return (bAuthorize);
   }

   /**
    * Query an external authority for authorization.
    * 
    * @param tokenInfo
    *           Token information
    * @param principal
    *           The principal.
    * @param session
    *           The session.
    * @param data
    *           The session data.
    * @param req
    *           The HTTP request.
    * @param logBuilder
    *           A log message builder.
    * @param iLevel
    *           The indentation level.
    * 
    * @return <code>true</code> if authorize, <code>false</code> is deny.
    */
   protected boolean queryExternalGeneric(TokenInformation tokenInfo, NIDPPrincipal principal, NIDPSession session,
         NIDPSessionData data, HttpServletRequest req, LogMessageBuilder logBuilder, int iLevel)
         throws CoreExceptionWithOutcome {

      // The generic query sends no body and never reads the response content; the HTTP status
      // alone decides the result.
      StringUtil.toStringTerse(logBuilder, "Request authorization from external authority", iLevel + 1);

      // Stays true for any status that issue does not turn into an HttpException. Only a 403 flips
      // it to deny.
      boolean bAuthorize = true;

      // Build the request

      HttpRequest request;
      try {
         // Builds a GET request to the authority URL with the shared SSL socket factory. A
         // malformed URL is a configuration problem and is reported with a service-error outcome.
         request = new HttpRequest(HttpUtil.HttpMethod.GET, getPolicy().getAuthority().getUrl(), null,
               OSP_SSLSocketFactory.getInstance());
      } catch (MalformedURLException | IllegalArgumentException eErr) {
         throw new CoreExceptionWithOutcome("Error building HTTP request to external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }

      // The compact token is a usable bearer credential, so it is logged only when verbose logging
      // and debug mode are both on.
      if (logBuilder.isLoggableVerbose() && logBuilder.isDebugMode()) {
         StringUtil.toStringVerbose(logBuilder, "ID Token", tokenInfo.getCompactSerialization(), iLevel + 2);
      }

      // The signed ID token is the only credential sent, carried in a Bearer Authorization header.
      request.setAuthorization(HttpUtil.newAuthorization("Bearer", tokenInfo.getCompactSerialization()));

      // The request writes its own log lines into the same builder, nested two levels below this
      // step's heading.
      request.setLogMessageBuilder(logBuilder);
      request.setLogIndentLevel(iLevel + 2);

      // Issue the request

      try {
         request.issue();
      } catch (IOException eErr) {
         throw new CoreExceptionWithOutcome("Error issuing HTTP request to external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      } catch (HttpException eErr) {
         // A 403 is an ordinary deny. Any other error status, for example 500, throws with a
         // failure outcome. A transport I/O error throws with a service-error outcome instead.
         if (eErr.getHttpStatus() == 403) {
            bAuthorize = false;
         } else {
            throw new CoreExceptionWithOutcome(
                  "Unexpected status returned from external authority: " + eErr.getHttpStatus(),
                  XdasOutcome.XDAS_OUT_FAILURE, eErr);
         }
      }

      // The result is logged at terse level only, so the token itself never appears in this line.
      if (logBuilder.isLoggableTerse()) {
         StringUtil.toStringTerse(logBuilder, "External authority result", bAuthorize ? "authorized" : "denied",
               iLevel + 2);
      }

      return (bAuthorize);
   }

   /**
    * Query Authorization Service for authorization.
    * 
    * @param tokenInfo
    *           Token information
    * @param principal
    *           The principal.
    * @param session
    *           The session.
    * @param data
    *           The session data.
    * @param req
    *           The HTTP request.
    * @param logBuilder
    *           A log message builder.
    * @param iLevel
    *           The indentation level.
    * 
    * @return <code>true</code> if authorize, <code>false</code> is deny.
    */
   protected boolean queryAuthzService(TokenInformation tokenInfo, NIDPPrincipal principal, NIDPSession session,
         NIDPSessionData data, HttpServletRequest req, LogMessageBuilder logBuilder, int iLevel)
         throws CoreExceptionWithOutcome {

      // The Authorization Policy Service request builder turns the token, resource IDs, policy,
      // principal and session into the JSON request document. It also supplies the object that
      // parses the reply.
      StringUtil.toStringTerse(logBuilder, "Request authorization from Authorization Policy Service", iLevel + 1);

      // Build the request

      PolicyEvaluationRequestBuilder requestBuilder = new AuthzSvcRequestBuilder(tokenInfo.getCompactSerialization(),
            tokenInfo.getToken(), getResourceIds(), getService(), getPolicy(), principal, session, logBuilder, iLevel);

      // The reader fills the builder's response parser from the response body, so isAllowed
      // reflects what the service returned.
      JsonContentReader<PolicyEvaluationResponseAllow> responseReader = new JsonContentReader<>(
            requestBuilder.getResponseParser());

      boolean bAuthorize = true;

      JsonRequest request;
      try {
         // A POST whose JSON body is the builder's request document, sent to the same authority
         // URL field the other agents use.
         request = new JsonRequest(HttpUtil.HttpMethod.POST, getPolicy().getAuthority().getUrl(),
               responseReader, new JsonContentWriter(requestBuilder.getRequestDocument()),
               null, OSP_SSLSocketFactory.getInstance());
      } catch (MalformedURLException | IllegalArgumentException eErr) {
         throw new CoreExceptionWithOutcome("Error building HTTP request to Authorization Policy Service",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }

      request.setLogMessageBuilder(logBuilder);
      request.setLogIndentLevel(iLevel + 2);

      // The same signed token also travels as the Bearer credential, alongside whatever the
      // request document contains.
      request.setAuthorization(HttpUtil.newAuthorization("Bearer", tokenInfo.getCompactSerialization()));

      // Issue the request

      try {
         // The object returned by issue is cast to the parser type produced through the builder,
         // and its isAllowed value becomes the decision.
         PolicyEvaluationResponseAllow response = (PolicyEvaluationResponseAllow) request.issue();

         bAuthorize = response.isAllowed();
      } catch (IOException eErr) {
         throw new CoreExceptionWithOutcome("Error issuing HTTP request to Authorization Policy Service",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      } catch (HttpException eErr) {
         // As with the generic query, a 403 denies rather than failing, and any other error status
         // throws with a failure outcome.
         if (eErr.getHttpStatus() == 403) {
            bAuthorize = false;
         } else {
            throw new CoreExceptionWithOutcome(
                  "Unexpected status returned from Authorization Policy Service: " + eErr.getHttpStatus(),
                  XdasOutcome.XDAS_OUT_FAILURE, eErr);
         }
      }

      if (logBuilder.isLoggableTerse()) {
         StringUtil.toStringTerse(logBuilder, "Authorization Policy Service evaluation result",
               bAuthorize ? "authorized" : "denied", iLevel + 2);
      }

      return (bAuthorize);
   }

   /**
    * Query Open Policy Agent for authorization.
    * 
    * @param tokenInfo
    *           Token information
    * @param principal
    *           The principal.
    * @param session
    *           The session.
    * @param data
    *           The session data.
    * @param req
    *           The HTTP request.
    * @param logBuilder
    *           A log message builder.
    * @param iLevel
    *           The indentation level.
    * 
    * @return <code>true</code> if authorize, <code>false</code> is deny.
    */
   protected boolean queryOpa(TokenInformation tokenInfo, NIDPPrincipal principal, NIDPSession session,
         NIDPSessionData data, HttpServletRequest req, LogMessageBuilder logBuilder, int iLevel)
         throws CoreExceptionWithOutcome {

      // Same flow as queryAuthzService, but the request document and response parser come from the
      // OPA request builder. Its error and log messages use the generic external-authority
      // wording.
      StringUtil.toStringTerse(logBuilder, "Request authorization from Open Policy Agent", iLevel + 1);

      // Build the request

      PolicyEvaluationRequestBuilder requestBuilder = new OpaRequestBuilder(tokenInfo.getCompactSerialization(),
            tokenInfo.getToken(), getResourceIds(), getService(), getPolicy(), principal, session, logBuilder, iLevel);

      JsonContentReader<PolicyEvaluationResponseAllow> responseReader = new JsonContentReader<>(
            requestBuilder.getResponseParser());

      boolean bAuthorize = true;

      JsonRequest request;
      try {
         request = new JsonRequest(HttpUtil.HttpMethod.POST, getPolicy().getAuthority().getUrl(),
               responseReader, new JsonContentWriter(requestBuilder.getRequestDocument()),
               null, OSP_SSLSocketFactory.getInstance());
      } catch (MalformedURLException | IllegalArgumentException eErr) {
         throw new CoreExceptionWithOutcome("Error building HTTP request to Open Policy Agent",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }

      request.setLogMessageBuilder(logBuilder);
      request.setLogIndentLevel(iLevel + 2);

      request.setAuthorization(HttpUtil.newAuthorization("Bearer", tokenInfo.getCompactSerialization()));

      // Issue the request

      try {
         // The decision comes from the parsed OPA reply. A 2xx response whose parser reports not
         // allowed denies, just as a 403 does.
         PolicyEvaluationResponseAllow response = (PolicyEvaluationResponseAllow) request.issue();

         bAuthorize = response.isAllowed();
      } catch (IOException eErr) {
         throw new CoreExceptionWithOutcome("Error issuing HTTP request to external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      } catch (HttpException eErr) {
         if (eErr.getHttpStatus() == 403) {
            bAuthorize = false;
         } else {
            throw new CoreExceptionWithOutcome(
                  "Unexpected status returned from external authority: " + eErr.getHttpStatus(),
                  XdasOutcome.XDAS_OUT_FAILURE, eErr);
         }
      }

      if (logBuilder.isLoggableTerse()) {
         StringUtil.toStringTerse(logBuilder, "External authority result", bAuthorize ? "authorized" : "denied",
               iLevel + 2);
      }

      return (bAuthorize);
   }

   /**
    * Build an ID Token for an external authority.
    * 
    * @param principal
    *           The principal.
    * @param session
    *           The session.
    * @param logBuilder
    *           A log message builder.
    * @param iLevel
    *           The indentation level.
    * 
    * @return Token information.
    */
   protected TokenInformation buildIdToken(NIDPPrincipal principal, NIDPSession session, LogMessageBuilder logBuilder,
         int iLevel) throws CoreExceptionWithOutcome {

      // Get the ID Token definition

      CFGAuthorizationPolicy.CFGIdToken idTokenDef;

      // The configured ID token definition is used only when it is enabled. Otherwise the
      // default-constructed definition supplies the TTL, scopes and attribute mapping.
      if (getPolicy().getAuthority().getIdTokenDef().isEnabled()) {
         idTokenDef = getPolicy().getAuthority().getIdTokenDef();
      } else {
         idTokenDef = DEFAULT_ID_TOKEN_DEF;
      }

      // Build the ID Token

      IdToken<OpenIdConnectClaims> idToken = getTokenFactory().<OpenIdConnectClaims> newInstance();

      // The subject claim is derived from the principal, which evaluate has already made non-null.
      idToken.getClaims().setClaim(new JWTSubject(principal));

      // One timestamp feeds both issued-at and expiration, so the token lifetime is exactly the
      // configured TTL.
      long lNow = System.currentTimeMillis();

      idToken.getClaims().setIssuer(new JWTIssuer().getValue());
      idToken.getClaims().setIssuedAt(lNow);

      Collection<? extends String> resourceIds = getResourceIds();

      // The audience is the resource IDs when there are any. Otherwise it is the single authority
      // URL. Example: with no resource ID provider, the audience holds only the configured
      // authority URL.
      if (!resourceIds.isEmpty()) {
         idToken.getClaims().setAudience(resourceIds);
      } else {
         idToken.getClaims().setAudience(getPolicy().getAuthority().getUrl());
      }

      // The TTL is treated as seconds: a TTL of 300 sets expiration 300000 ms after the issued-at
      // time.
      idToken.getClaims().setExpiration(lNow + (idTokenDef.getTokenTTL() * 1000));

      // The authentication time comes from the session, not from the current time.
      idToken.getClaims().setAuthTime(session.getAuthenticatedTime());

      // Perform signing

      PrivateKey privateKey = getService().getTenant().getKeyLibrary()
            .<PrivateKey> getKey("internal.osp.framework.signing-pk");

      // A missing signing key is an unchecked IllegalStateException, not a
      // CoreExceptionWithOutcome, so it propagates out of evaluate as is.
      if (privateKey == null) {
         throw new IllegalStateException("Tenant has no signing key");
      }

      Certificate signingCert = getService().getTenant().getKeyLibrary()
            .getCertificate("internal.osp.framework.signing-cert");

      // The certificate is needed only to derive the key ID header. Its absence is still treated
      // as fatal.
      if (signingCert == null) {
         throw new IllegalStateException("Tenant has no signing certificate");
      }

      // RS256 is tried first and ES256 is the fallback. Example: an elliptic-curve key fails the
      // RS256 check and is signed with ES256. A key fitting neither algorithm stops token
      // building.
      String strAlgId = "RS256";

      if (JWA.isKeyFor(strAlgId, privateKey) == false) {
         strAlgId = "ES256";
         if (JWA.isKeyFor(strAlgId, privateKey) == false) {
            throw new IllegalStateException("Tenant has unsupported signing key type");
         }
      }

      try {
         // Signing parameters are set before claims are added. The signature is produced only at
         // serialization, after every claim below is in place.
         idToken.getSignature().setSigningParameters(strAlgId, privateKey);

         // The key ID header is computed from the certificate's public key, so the authority can
         // match the token to that certificate.
         String strKeyId = JWK.getKeyId(signingCert.getPublicKey());

         idToken.getSignature().getHeader().setKeyId(strKeyId);
      } catch (JWValidationException eErr) {
         throw new CoreExceptionWithOutcome("Error setting ID Token signing parameters for external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }

      // Add optional claims

      TokenClaimsContext claimsContext = new ClaimsContext(principal, session, idTokenDef);

      // Authentication method references come from the claims context, which carries this
      // principal and session.
      idToken.getClaims().setAuthenticationMethodsReferences(OAuth2TokenAttributeSource.getAmrValues(claimsContext));

      Collection<String> scopes = idTokenDef.getScope();

      // A single scope of "none" means no configured scopes. It becomes just the internal grant
      // when the mapping has entries, or an empty list otherwise.
      if ((scopes.size() == 1) && ("none".equals(CollectionUtil.getFirst(scopes)))) {
         if (!claimsContext.getApplication().getClientAttributeMapping().isEmpty()) {
           scopes = Collections.singleton(INTERNAL_GRANT_NAME);
         } else {
            scopes = Collections.<String> emptyList();
         }
      } else {
         // Otherwise the internal grant is appended only when the mapping has entries. Example:
         // scopes [profile] with a non-empty mapping become [profile, internal]. The copy leaves
         // the definition's own scope collection untouched.
         if (!claimsContext.getApplication().getClientAttributeMapping().isEmpty()) {
           // Sized one larger than the configured scopes to hold the appended internal grant name.
           Collection<String> collDup = new ArrayList<>(scopes.size() + 1);

            collDup.addAll(scopes);
            collDup.add(INTERNAL_GRANT_NAME);
            scopes = collDup;
         }
      }

      // The internal grant name is only added when newApplication has registered a grant of that
      // name, so every requested scope has a matching grant in the synthetic application.
      ClaimsBuilder claimsBuilder = new ClaimsBuilder(claimsContext,
            claimsContext.getApplication().getEnabledScopeRefIds(true), scopes);

      ClaimsBuilder.ClaimsResult claimsResult;

      try {
         // Any core error while resolving claims is rethrown with a service-error outcome,
         // stopping the authority query before any request is sent.
         claimsResult = claimsBuilder.getClaims();
      } catch (CoreException eErr) {
         throw new CoreExceptionWithOutcome("Error constructing ID Token claims for external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }

      // Each built claim is set on the token in turn, in addition to the subject, issuer, time,
      // audience and amr claims set earlier.
      for (JWTClaim nextClaim : claimsResult.getClaims()) {
         idToken.getClaims().setClaim(nextClaim);
      }

      // Return token information

      try {
         // Serializing signs the token, and the string and object are returned together.
         // Serialization or signing failures, including an IllegalStateException raised here,
         // become a service-error outcome.
         return new TokenInformation(idToken.getCompactSerialization(), idToken);
      } catch (IllegalStateException | JWValidationException | IOException eErr) {
         throw new CoreExceptionWithOutcome("Error serializing ID Token for external authority",
               XdasOutcome.XDAS_OUT_SERVICE_ERROR, eErr);
      }
   }

   /**
    * Constructs a new Application from an ID Token definition and returns it.
    * 
    * @param ida
    *           The ID Token definition
    * 
    * @return The newly created application.
    */
   protected CFGOAuth2Application newApplication(CFGAuthorizationPolicy.CFGIdToken ida) {

      // The synthetic application uses the same fixed client identifier for both constructor
      // arguments, so it never matches a configured client.
      CFGOAuth2Application app = new CFGOAuth2Application(CLIENT_ID, CLIENT_ID);

      // The client attribute mapping is taken straight from the ID token definition, which ties
      // the application's grants to the configured attribute mapping.
      app.setClientAttributeMapping(ida.getAttributeMapping());

      // The internal grant exists only when the mapping has entries, matching the scope logic in
      // buildIdToken.
      if (!app.getClientAttributeMapping().isEmpty()) {
         CFGAuthGrant authGrant = new CFGAuthGrant(INTERNAL_GRANT_NAME, 0);

         // The grant is marked mandatory and not requiring owner permission.
         authGrant.setMandatory(true);
         authGrant.setRequireOwnerPermission(false);

         // Only enabled mapping entries become client attributes of the grant. Disabled entries
         // stay in the mapping but contribute no claims through it.
         for (CFGOAuth2AttributeMapEntry nextEntry : app.getClientAttributeMapping().getEnabledValues()) {
            authGrant.addClientAttribute(nextEntry);
         }

         app.addAuthGrant(authGrant);
      }

      return (app);
   }
}
