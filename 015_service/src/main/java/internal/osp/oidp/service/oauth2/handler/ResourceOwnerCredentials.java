/*
 * Handles the OAuth2 resource owner password grant: it reads the username, password and optional
 * secondary name from the current request, checks that the client may use this grant and has
 * authentication sources, then runs the client's password contract in a temporary session. While
 * the contract runs, the thread-local request is swapped for a wrapper that presents the
 * credentials under the parameter names the contract reads, and the original request is restored
 * in a finally block. On success the context is rebound to the temporary session and tokens are
 * issued through the base class. Every failure ends in handleError as a HandlerException.
 */
package internal.osp.oidp.service.oauth2.handler;

import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.AuditEventFilterFactory;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.protocol.oauth2.CFGOAuth2Application;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.classes.DuplicateResolutionState;
import internal.osp.oidp.service.authentication.classes.system.PasswordClassBase;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletRequestWrapper;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class ResourceOwnerCredentials extends ResourceOwnerHandlerBase
{
   private static final String RESOURCE_OWNER_GRANT_TYPE = "grant_type=password";

   /**
    * Built once at class load from the three format arguments, giving "Issue access token and
    * refresh token in response to OAuth2 request (grant_type=password)".
    */
   private static final String ISSUE_RESOURCE_OWNER_DESCRIPTION = MessageFormat.format("Issue {1} in response to {0} request ({2})", "OAuth2", "access token and refresh token", RESOURCE_OWNER_GRANT_TYPE);

   @Override
   protected String getEndpointName()
   {
      return "rocredentials";
   }

   @Override
   protected String getProfileName(OAuth2RequestContext ctx)
   {
      return "Resource Owner Credentials";
   }

   @Override
   protected boolean isProfileSupported(OAuth2HandlerContext ctx)
   {
      return ctx.getApplication().getSupportsROCredentials();
   }

   @Override
   protected String getAuditEventDescription(OAuth2RequestContext ctx)
   {
      return ISSUE_RESOURCE_OWNER_DESCRIPTION;
   }

   @Override
   public void handle(OAuth2HandlerContext ctx)
   {
      // Read before the try block so that username is still in scope for the failure log message;
      // secondaryname may be absent, which turns duplicate resolution off in the wrapped request.
      String username = OSPRequestContext.getThreadLocal().getParameter("username");
      String secname = OSPRequestContext.getThreadLocal().getParameter("secondaryname");
      String password = OSPRequestContext.getThreadLocal().getParameter("password");

      try
      {
         // These checks run before the credentials are looked at: profile support for this client,
         // then grant_type equal to "password", then the DPoP requirement.
         validateProfile(ctx);
         validateGrantType(ctx, "password");
         checkDPoPRequired(ctx);

         CFGOAuth2Application appEntry = ctx.getApplication();

         // A null or undefined username or password stops here with invalid_request and sub-error
         // "nocreds", before any configuration lookup.
         if (!StringUtil.isDefined(username) || !StringUtil.isDefined(password))
         {
            throw new HandlerException(ctx, "Resource owner name or password is missing.", new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "nocreds");
         }

         Collection<String> refIds = appEntry.getAuthenticationSourceRefIds();
         // An empty reference list is treated as a client setup problem (invalid_request), while
         // references that resolve to no configured source below are treated as a server problem
         // (server_error, status 500). Both cases use sub-error "noauthsrc".
         if (refIds.isEmpty())
         {
            throw new HandlerException(ctx, "Client not configured to allow resource owner authentication: no authentication sources.", new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), XdasOutcome.XDAS_OUT_INVALID_INPUT, "invalid_request", "noauthsrc");
         }
         if (ctx.getService().getConfigurationManager().getAuthSources(refIds).isEmpty())
         {
            throw new HandlerException(ctx, "Configured authentication sources not found.", new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR), XdasOutcome.XDAS_OUT_SERVICE_ERROR, "server_error", "noauthsrc", 500);
         }

         // The temporary session holds the authentication result for this request only; after
         // success it becomes the context's session through TempSessionContext.
         NIDPSession sess = new NIDPSession(ctx.getService(), NIDPSession.SessionType.TEMPORARY);

         // The original request is kept so the finally block can put it back whether
         // authentication succeeds, fails or throws.
         HttpServletRequest req = OSPRequestContext.getThreadLocal().getRequest();       
         OSPRequestContext.getThreadLocal().setRequest(new ResourceOwnerCredentialsRequest(req, username, password, ctx.getApplication().getSecondaryNamingAttr(), secname));
         try
         {       
            // run the contract
            AuthState authState = AuthState.NOT_AUTHENTICATED;   
            AuthenticationContract contract = ctx.getService().getConfigurationManager().getROGrantAuthContract(ctx.getApplication());
            // A missing contract raises IllegalStateException, which the Throwable catch below
            // turns into a HandlerException.
            if (contract == null)
               throw new IllegalStateException("No password contract found for " + ctx.getApplication().getLoggableName());
            ContractExecutionProfile profile = new ContractExecutionProfile(ctx.getService(), contract, null, LoginProfile.ForceAuth.LOCAL, false);

            // Session data is fetched through the thread-local request, which by now is the
            // credentials wrapper.
            NIDPSessionData sessData = sess.getData(OSPRequestContext.getThreadLocal().getRequest(), null);
            // Account authentication audit events are suppressed only while the contract executes;
            // the inner finally lifts the suppression even if execute throws.
            ctx.getService().getLogging().suppressAudit(AuditEventFilterFactory.newExcludeFilter(new XdasTaxonomy[] { XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT }));
            // Login parameters are added to the session data before execution so the contract can
            // see them.
            addLoginParameters(ctx, sessData);
            try
            {
               authState = profile.execute(sess, sessData, ctx.getSecurityProperties(), true);
            }
            finally
            {
               ctx.getService().getLogging().unsuppressAudit();
            }
      
            if (authState != AuthState.AUTHENTICATED)
            {
               String logMessage = null;
               String desc = null;
               String subErr = null;
               XdasOutcome xdasOutcome = XdasOutcome.XDAS_OUT_FAILURE;
               // mapToSubErr supplies the sub-error and description, and the switch supplies the
               // log text and XDAS outcome. For example, NO_PRINCIPAL_FOUND yields outcome
               // XDAS_OUT_INVALID_IDENTITY with the mapped sub-error. A reason not listed leaves
               // logMessage null and falls through to the unknown-reason defaults.
               if (sessData.getAuthFailureReason() != null)
               {
                  Map.Entry<? extends String, ? extends String> subErrs = mapToSubErr(sessData.getAuthFailureReason());
                  subErr = subErrs.getKey();
                  desc = subErrs.getValue();
                  switch (sessData.getAuthFailureReason())
                  {
                     case NO_PRINCIPAL_FOUND:
                        logMessage = "Resource Owner Authentication Failure because no Principal was found for user name ";
                        xdasOutcome = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
                        break;
                     case MULTIPLE_PRINCIPALS_FOUND:
                        logMessage = "Resource Owner Authentication Failure because multiple Principals were found for user name ";
                        xdasOutcome = XdasOutcome.XDAS_OUT_INVALID_IDENTITY;
                        break;
                     case INVALID_PRINCIPAL_NAME:
                        logMessage = "Resource owner authentication failed because the principal name was invalid.";
                        xdasOutcome = XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS;
                        break;
                     case INVALID_AUTH_FACTOR:
                        logMessage = "Resource owner authentication failed because the auth factor was invalid.";
                        xdasOutcome = XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS;
                        break;
                  }
               }

               // Reached when no failure reason was recorded or the reason matched no case; desc
               // and subErr are overwritten with generic values and the outcome stays
               // XDAS_OUT_FAILURE.
               if (logMessage == null)
               {
                  logMessage = "Resource Owner Authentication Failure: reason unknown.";
                  desc = "Reason not supplied.";
                  subErr = "invcreds";
               }
               ctx.getService().getLogging().log(Level.WARNING, logMessage + username);
               // The security delay runs before the invalid_grant error is thrown, so every failed
               // attempt is answered only after it.
               ctx.getService().securityDelay();
               throw new HandlerException(ctx, desc, new LocalizableMessage(ctx.getService(), OIDPEndUserResDesc.ERR_OAUTH2_INVALID_REQUEST), xdasOutcome, "invalid_grant", subErr);
            }

            // The context is rebound so that token issuance and any later error handling use the
            // temporary session and its data.
            ctx = new TokenRequestHandlerBase.TempSessionContext(ctx, sess, sessData);
            setClientAuthenticated(ctx);
            // true asks for a refresh token as well; the base class still requires the application
            // to support refresh tokens.
            issueROToken(ctx, true);
         }
         finally
         {
            // Restores the caller's request so later code in the same thread never sees the
            // injected credentials.
            OSPRequestContext.getThreadLocal().setRequest(req);
         }
      }
      catch (HandlerException e)
      {
         handleError(ctx, e);
      }
      // catch any other throwable and put it in a handler exception
      catch (Throwable t)
      {
         // Any other throwable, including the IllegalStateException above, is wrapped so every
         // failure is reported through handleError.
         handleError(ctx, new HandlerException(ctx, t));
      }
   }

   /**
    * Presents the grant's credentials to the password contract as form parameters. cexid gets a
    * fixed template value, Ecom_User_ID and Ecom_Password get the supplied credentials, and the
    * duplicate resolution attribute gets the numeric value of the state. The configured secondary
    * naming attribute gets the secondary name. All other names go to the wrapped request.
    */
   protected static class ResourceOwnerCredentialsRequest extends HttpServletRequestWrapper
   {
      @Override
      public String getParameter(String name)
      {
         if ("cexid".equals(name))
         {
            return "{$exid*}";
         }
         else if ("Ecom_User_ID".equals(name))
         {
            return getUsername();
         }
         else if ("Ecom_Password".equals(name))
         {
            return getPassword();
         }
         else if (PasswordClassBase.ATTR_DUPLICATE_RESOLUTION_STATE.equals(name))
         {
            return Integer.toString(getState().getValue());
         }
         else if (StringUtil.isDefined(getSecondaryNameParameter()) && getSecondaryNameParameter().equals(name))
         {
            return getSecondaryNameValue();
         }
         return super.getParameter(name);
      }

      /**
       * Built lazily on first use and cached as an unmodifiable map.
       */
      private Map<String, String[]> m_parameterMap;

      @Override
      public Map<String, String[]> getParameterMap()
      {
         if (m_parameterMap == null)
         {
            // Starts from the delegate's parameters and then overwrites the injected names using
            // getParameterValues, so the map agrees with getParameter and getParameterValues.
            m_parameterMap = new HashMap<String, String[]>(super.getParameterMap());
            m_parameterMap.put("cexid", getParameterValues("cexid"));
            m_parameterMap.put("Ecom_User_ID", getParameterValues("Ecom_User_ID"));
            m_parameterMap.put("Ecom_Password", getParameterValues("Ecom_Password"));
            m_parameterMap.put(PasswordClassBase.ATTR_DUPLICATE_RESOLUTION_STATE, getParameterValues(PasswordClassBase.ATTR_DUPLICATE_RESOLUTION_STATE));
            if (StringUtil.isDefined(getSecondaryNameParameter()))
            {
               m_parameterMap.put(getSecondaryNameParameter(), getParameterValues(getSecondaryNameParameter()));
            }
            m_parameterMap = Collections.unmodifiableMap(m_parameterMap);
         }
         return m_parameterMap;
      }

      @Override
      public Enumeration<String> getParameterNames()
      {
         // Derived from the merged map, so the injected names are listed even when the client
         // never sent them.
         return Collections.enumeration(getParameterMap().keySet());
      }

      @Override
      public String[] getParameterValues(String name)
      {
         // Mirrors getParameter with single-element arrays; the two methods must be changed
         // together.
         if ("cexid".equals(name))
         {
            return new String[] { "{$exid*}" };
         }
         else if ("Ecom_User_ID".equals(name))
         {
            return new String[] { getUsername() };
         }
         else if ("Ecom_Password".equals(name))
         {
            return new String[] { getPassword() };
         }
         else if (PasswordClassBase.ATTR_DUPLICATE_RESOLUTION_STATE.equals(name))
         {
            return new String[] { Integer.toString(getState().getValue()) };
         }
         else if (StringUtil.isDefined(getSecondaryNameParameter()) && getSecondaryNameParameter().equals(name))
         {
            return new String[] { getSecondaryNameValue() };
         }
         return super.getParameterValues(name);
      }

      private final String m_username;

      protected String getUsername()
      {
         return m_username;
      }

      private final String m_password;

      protected String getPassword()
      {
         return m_password;
      }

      private final String m_secondaryNameParameter;

      protected String getSecondaryNameParameter()
      {
         return m_secondaryNameParameter;
      }

      private final String m_secondaryNameValue;

      protected String getSecondaryNameValue()
      {
         return m_secondaryNameValue;
      }

      private final DuplicateResolutionState m_state;

      protected DuplicateResolutionState getState()
      {
         return m_state;
      }

      ResourceOwnerCredentialsRequest(HttpServletRequest delegate, String username, String password, String secondaryNameParameter, String secondaryNameValue)
      {
         super(delegate);
         m_username = username;
         m_password = password;
         m_secondaryNameParameter = secondaryNameParameter;
         m_secondaryNameValue = secondaryNameValue;
         // A supplied secondary name (for example secondaryname=abc) selects SECONDARY; a missing
         // or undefined one selects OFF.
         if (StringUtil.isDefined(getSecondaryNameValue()))
         {
            m_state = DuplicateResolutionState.SECONDARY;
         }
         else
         {
            m_state = DuplicateResolutionState.OFF;
         }
      }
   }
}
