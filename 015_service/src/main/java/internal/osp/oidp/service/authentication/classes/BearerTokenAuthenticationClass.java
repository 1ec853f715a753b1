/*
 * Authenticates a request from a bearer token, trying in order: Basic credentials in the
 * Authorization header (handed to the base class), a Bearer or DPoP value in that header, then the
 * access_token or token request parameter. A token that the tenant token factory judges likely to
 * be a tenant token is validated, and its subject is split into an authentication source id and a
 * principal id, which are then resolved through the configuration manager. Otherwise, or if tenant
 * validation throws, the token is passed to the OAuth2 protocol descriptor, and the session it
 * returns replaces the context's session. Any failure records an XDAS outcome, is audited, sets a
 * 401 response with a Bearer challenge and, for browsers, serves an error text.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.jw.JWValidationException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.authentication.TenantToken;
import internal.osp.framework.authentication.TenantTokenFactory;
import internal.osp.framework.exception.OSPUnauthorizedException;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.configuration.auth.CFGBearerTokenAuthentication;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.system.BasicClassBase;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.oic.JWTSubject;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.source.AuthenticationSourceReference;
import internal.osp.oidp.service.source.IAuthenticationSource;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class BearerTokenAuthenticationClass
  extends BasicClassBase<CFGBearerTokenAuthentication,PrincipalSelectionAuthClassContext>
{
  /**
   * One factory per class instance; its clock skew is set once in the constructor and then used by
   * both the tenant-token check and the tenant-token parsing in doAuthenticate.
   */
  private final TenantTokenFactory m_tenantTokenFactory = TenantTokenFactory.getNewInstance();

  public BearerTokenAuthenticationClass(
    CFGBearerTokenAuthentication p_config, NIDPAuthenticationService p_service, Properties p_classPrefs,
    Collection<? extends AuthenticationSourceReference> p_authSourceRefs)
  {
    super(p_config,p_service,p_classPrefs,p_authSourceRefs);

    // Lets tenant token time checks tolerate the cluster's configured clock difference between
    // nodes.
    getTenantTokenFactory().setMaxClockSkew(getService().getClusterMaxSkew());
  }

  protected TenantTokenFactory getTenantTokenFactory()
  {
    return m_tenantTokenFactory;
  }

  public static AuthClassType getType()
  {
    return AuthClassType.TOKEN;
  }

  @Override
  protected void setFailedResponse(
    PrincipalSelectionAuthClassContext p_ac)
  {
    // Checked before the base call, so a challenge already on the response (for example one
    // written by an OSPUnauthorizedException in doAuthenticate) suppresses the Bearer challenge;
    // the status is forced to 401 whatever the base set.
    boolean wasWwwAuthenticateHeaderPresent =
      StringUtil.isDefined(p_ac.getResponse().getHeader("WWW-Authenticate"));
    super.setFailedResponse(p_ac);
    if (! wasWwwAuthenticateHeaderPresent)
    {
      ServletHttpUtil.addBearerAuthenticate(p_ac.getResponse(),getChallengeRealm(p_ac));
    }
    p_ac.getResponse().setStatus(401);
  }

  @Override
  protected PrincipalSelectionAuthClassContext createClassContext(
    AuthClassContext p_ac)
  {
    return new PrincipalSelectionAuthClassContext(p_ac,this);
  }

  @Override
  protected AuthState doAuthenticate(
    PrincipalSelectionAuthClassContext p_ac)
  {
    String jwt = null;
    // The log builder buffers output and is closed and cleared before calls that may log on their
    // own, then relabelled so later lines still read as part of this attempt.
    try (LogMessageBuilder lm = new LogMessageBuilder(Level.FINER,p_ac.getService().getLogging()))
    {
      StringUtil.labelTerse(lm,"Bearer token authentication",0);

      // Find a token within the request, i.e. HTTP "Authorization: Bearer token" header, or an HTML FORM parameter
      // named access_token or token.

      HttpUtil.HttpAuthorization auth = ServletHttpUtil.getAuthorization(p_ac.getRequest());
      if (auth.hasCredentials())
      {
        Map.Entry<String,String> method = auth.parseCredentials();

        if (null != method)
        {
          // Basic credentials skip all token handling; clearing the builder drops the label
          // already buffered so the base class logs on its own.
          if ("Basic".equalsIgnoreCase(method.getKey()))
          {
            // Delegate to the base class basic auth support.
            lm.clear();
            return super.doAuthenticate(p_ac);
          }
          else if ("Bearer".equalsIgnoreCase(method.getKey()) ||
            "DPoP".equalsIgnoreCase(method.getKey()))
          {
            StringUtil.messageTerse(lm,"Token found in Authorization header",1);
            // The value after the scheme is taken as the token for both Bearer and DPoP; other
            // schemes leave jwt null and fall through to the parameters.
            jwt = method.getValue();
          }
        }
      }

      // Parameters are consulted only when the header gave no token, and access_token wins over
      // token when both are present.
      if (null == jwt)
      {
        jwt = p_ac.getRequest().getParameter("access_token");
        if (null == jwt)
        {
          jwt = p_ac.getRequest().getParameter("token");
        }
        if ((jwt != null) && (lm.isLoggableTerse()))
        {
          StringUtil.messageTerse(lm,"Token found in request parameter",1);
        }
      }

      // Default outcome if a token is present but neither path authenticates it; each branch below
      // narrows it.
      XdasOutcome xfail = XdasOutcome.XDAS_OUT_FAILURE;
      if (null != jwt)
      {
        boolean tryOAuth = true;
        try
        {
          if (getTenantTokenFactory().isLikelyTenantToken(jwt))
          {
            StringUtil.messageTerse(lm,"Attempting validation as tenant token",1);
            try
            {
              TenantToken tt = getTenantTokenFactory().fromSerialized(jwt);
              JWTSubject jwsub = new JWTSubject(tt.getClaims().getSubject(),false);
              String[] psubj = jwsub.parse();
              // From here on the OAuth path is skipped, even when the source or principal then
              // cannot be resolved or a later step throws.
              tryOAuth = false;

              StringUtil.labelVerbose(lm,"Subject",2);
              StringUtil.toStringVerbose(lm,"Authentication source identifier",psubj[0],3);
              StringUtil.toStringVerbose(lm,"Principal identifier",psubj[1],3);

              // psubj[0] selects the authentication source and psubj[1] the principal within it.
              IAuthenticationSource as =
                p_ac.getService().getConfigurationManager().getAuthSource(psubj[0]);
              if (as != null)
              {
                StringUtil.messageTerse(lm,"Attempt to resolve principal",2);
                // Flushes the buffered log before the source lookup, which may log itself; the
                // finally restarts the label even if getPrincipal throws.
                lm.close();
                lm.clear();
                NIDPPrincipal p;
                try
                {
                  p = as.getPrincipal(p_ac.getSession(),as.getObjectIdentifier(psubj[1]));
                }
                finally
                {
                  StringUtil.labelTerse(lm,"Continuing bearer token authentication",0);
                }

                StringUtil.labelTerse(lm,"Result of principal resolution attempt",1);

                if (null != p)
                {
                  StringUtil.toStringAbbreviatedTerse(lm,"Principal",p,2);

                  p_ac.setPrincipal(p);
                  return AuthState.AUTHENTICATED;
                }
                else
                {
                  StringUtil.messageTerse(lm,"Unable to resolve principal",2);
                }
              }
              else
              {
                StringUtil.messageTerse(lm,"Unable to resolve authentication source",1);
              }
              // Reached only when the source or the principal could not be found.
              xfail = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
            }
            catch (JWValidationException | JSONParseException x)
            {
              StackUtil.logThrowable(lm,"Apparent tenant token failed validation",x,1);
              StringUtil.messageTerse(lm,"Try token as OAuth",1);
            }
            catch (Throwable t)
            {
              StackUtil.logThrowable(lm,"Unexpected error processing tenant token",t,1);
              StringUtil.messageTerse(lm,"Try token as OAuth",1);
            }
          }

          if (tryOAuth)
          {
            // A null descriptor means the OAuth2 protocol is not available, which is recorded as a
            // policy violation below.
            ProtocolDescriptor appProt = p_ac.getService().getDescriptor(OAuth2Protocol.getProtocolId());
            if (null != appProt)
            {
              StringUtil.messageTerse(lm,"Attempting validation as OAuth/OpenID token",1);
              lm.close();
              lm.clear();

              // Captured before the call so a tracking id set or changed by the protocol can be
              // detected and copied back.
              String atid = p_ac.getAuthTrackingId();
              NIDPSession ns = (appProt.bearerTokenAuthentication(p_ac.getSession(),p_ac.getRequest(),p_ac.getContract()));
              // A null or unauthenticated session falls through to the failure handling with the
              // outcome still XDAS_OUT_FAILURE.
              if ((null != ns) && ns.checkAuthenticated())
              {
                // The session is replaced first, so the principal is linked to the session now
                // held by the context.
                p_ac.setSession(ns);
                ns.getPrincipal().addSession(p_ac.getSession());
                p_ac.setPrincipal(ns.getPrincipal());

                if (! StringUtil.areReferencesEqual(atid,ns.getAuthTrackingId()))
                {
                  // Executes if the authentication system set or changed the value.
                  p_ac.setAuthTrackingId(ns.getAuthTrackingId());
                }

                return AuthState.AUTHENTICATED;
              }
            }
            else
            {
              xfail = XdasOutcome.XDAS_OUT_POLICY_VIOLATION;
              StringUtil.messageTerse(lm,
                "Authentication not possible because OAuth2 protocol is not enabled",1);
            }
          }
        }
        catch (CoreRequestException cre)
        {
          if (cre instanceof OSPUnauthorizedException)
          {
            ((OSPUnauthorizedException) cre).setChallenges(p_ac.getResponse());
          }
          xfail = cre.getReason();
          StringUtil.toString(lm,"Bearer token authentication failed.",cre,1);
        }
        catch (Throwable t)
        {
          // Any other error is reported as a service error instead of an invalid token.
          xfail = XdasOutcome.XDAS_OUT_SERVICE_ERROR;
          StringUtil.toString(lm,"Unexpected error while attempting bearer token authentication",t,1);
        }
      }
      else
      {
        // No token found, or token type not supported.
        xfail = XdasOutcome.XDAS_OUT_INVALID_INPUT;
        lm.append(StringUtil.getSpaces(1)).append(
          "Authentication failure because missing token or token type not supported.");
      }

      // Handle authentication failure..

      p_ac.setFailure(xfail);
      // Failure handling order: record the outcome, add the generic login-failed message, audit,
      // then set the 401 response.
      p_ac.addMessage(new LocalizableMessage(p_ac.getService(),OIDPEndUserResDesc.LOGIN_FAILED,p_ac.getLocale()));
      p_ac.auditFailedAuthentication(this,null);
      setFailedResponse(p_ac);

      // Add a more descriptive localized message and serve up error text for the browser use case; otherwise
      // report the request as not authenticated.

      if (! OSPRequestContext.getThreadLocal().getBrowser().isBrowser())
      {
        return AuthState.NOT_AUTHENTICATED;
      }
      LocalizableMessage lmsg = new LocalizableMessage(p_ac.getService(),OIDPEndUserResDesc.SECURITY_TOKEN_INVALID,
        p_ac.getLocale());
      p_ac.addMessage(lmsg);
      OSPRequestContext.getThreadLocal().getUIResponder().setText(
        lmsg.getMessage(p_ac.getService(),p_ac.getLocale()),401);
      return AuthState.HANDLED_REQUEST;
    }
  }
}
