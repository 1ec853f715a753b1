package internal.osp.oidp.service.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.HasFromOrdinal;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.atlaslite.jcce.xml.XMLEnumImpl;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.NIDPNoAuthContextException;
import internal.osp.oidp.service.OIDPRequestContext;
import internal.osp.oidp.configuration.auth.AuthClassType;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.message.NIDPLogoutMessage;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.protocol.AuthnResponse;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.logging.Level;

/**
 * Base profile that handles user interface for authentication. This class provides all
 * of the basic functionality needed for a client application to handle authentication,
 * and most client applications should extend this profile in order to handle this 
 * functionality.
 */
public class LoginProfile extends Profile
{
   /**
    * Key into the session's general data map where the fallback contract identifier
    * will be set.
    */
   public static final String KEY_FALLBACK_CONTRACT_ID = "lp.fbci";
   
   /**
    * Each constant accepts two XML spellings, for example "all" or "true" for ALL. toXml always
    * writes the primary one.
    */
   public static enum ForceAuth implements XMLEnum<ForceAuth>, HasFromOrdinal<ForceAuth>, HasLoggableName
   {
      /** No forced authentication, use local session if authenticated */
      NO("no", "false"),
      /** Use local authentication but not SP authentication. */
      LOCAL("local", "local"),
      /** Always forcing authentication, for both local and SP. */
      ALL("all", "true"),
      /** Step up from local session to SP with SP's desired contract. */
      STEP_UP("step-up", "step-up")
      ;
      /**
       * Constructs a new ForceAuth
       * 
       * @param primary primary XML
       * @param secondary secondary XML
       */
      private ForceAuth(final String primary, final String secondary)
      {
         m_primary = primary;
         m_secondary = secondary;
         // All accepted spellings are worked out once per constant, so fromXml does not rebuild
         // them on every lookup.
         m_allValues = XMLEnumImpl.getEnumXmlValues(this.isIgnoreCase(), primary, new String[] {secondary});
      }
      
      @Override
      public ForceAuth fromXml(final String value)
      {
         // Scans the constants in declaration order and returns the first whose spellings include
         // the value.
         for (ForceAuth entry : values())
         {
            if (entry.xmlValues().contains(value))
            {
               // The constant this method is called on is used only when nothing matches, so
               // ForceAuth.NO.fromXml gives NO for an unknown value.
               return entry;
            }
         }
         // Defaults to this value if no match is found.
         return this;
      }

      public String toXml()
      {
         return m_primary;
      }

      /**
       * Returns the secondary XML value of the enum
       * 
       * @return secondary XML value
       */
      public String getSecondaryXml()
      {
         return m_secondary;
      }
      
      @Override
      public ForceAuth[] enumValues()
      {
         return ForceAuth.values();
      }

      public Collection<? extends String> xmlValues()
      {
         return m_allValues;
      }
      
      @Override
      public String getLoggableName()
      {
         return toXml();
      }
      
      @Override
      public ForceAuth fromOrdinal(int ordinal)
      {
         // Ordinal lookup goes through the shared XMLEnumImpl helper, with this constant as the
         // type reference.
         return XMLEnumImpl.fromOrdinal(ordinal, this);
      }

      /** forceAuth XML value */
      private final String m_primary;
      /** Alternate forceAuth value */
      private final String m_secondary;
      /** Cache of all possible values */
      private final Collection<? extends String> m_allValues;
   }
   
   /**
    * Construct a new LoginProfile
    *
    * @param nas NIDP authentication service
    * @param session NIDP session
    * @param cardId authentication card identifier
    */
   public LoginProfile(NIDPAuthenticationService nas, NIDPSession session, String cardId)
   {
      super(nas, session);
      // The identifier is kept as passed through StringUtil.notEmpty; callers test it with
      // StringUtil.isDefined before use.
      m_cardOrContractId = StringUtil.notEmpty(cardId);
   }

   /**
    * Logs a temporary session in from the request's credentials (a bearer token with no browser
    * session) through the service's default token contract, or the token contract of its fixed URI
    * when none is configured, as the service authorizes the requests of its closed entry points.
    * The login's pages, if any, go to a responder of their own.
    *
    * @param nas NIDP authentication service
    * @param userSession the request's session, whose tracking id the temporary one takes
    * @return the temporary session, without a principal when no contract or credentials served
    * @throws Exception if the login fails
    */
   public static NIDPSession loginWithTokenContract(NIDPAuthenticationService nas, NIDPSession userSession)
      throws Exception
   {
      String contractId = nas.getConfigurationManager().getConfiguration().getAuthentication()
            .getDefaultContractRefId(AuthClassType.TOKEN);
      AuthenticationContract contract = StringUtil.isDefined(contractId)
            ? nas.getConfigurationManager().getAuthManager().getContractById(contractId)
            : nas.getConfigurationManager().getAuthManager().getContractByURI("urn:uiid:b1f60b0f-fef1-4072-9b97-a4ca6440d835");
      NIDPSession session = new NIDPSession(nas, NIDPSession.SessionType.TEMPORARY, userSession.getAuthTrackingId());
      if (null != contract)
      {
         OSPRequestContext threadContext = OSPRequestContext.getThreadLocal();
         UIResponder savedResponder = threadContext.getUIResponder();
         try
         {
            threadContext.setUIResponder(new UIResponder(threadContext, nas.isDebug()));
            new LoginProfile(nas, session, contract.getCard().getId()).login(null, ForceAuth.NO, true);
         }
         finally
         {
            threadContext.setUIResponder(savedResponder);
         }
      }
      return session;
   }

   /**
    * Get the authentication contract context
    *
    * @return an AuthnContext, or null if not authenticated
    */
   public NIDPAuthnContext getContext()
   {
      return m_Context;
   }
   
   /**
    * Returns the contract state
    * 
    * @return the contract state
    */
   protected ContractExecutionProfile getContractState()
   {
      return m_ContractState;
   }

   /**
    * Returns the card identifier to be used for looking up a configured
    * card or contract
    * 
    * @return card identifier
    */
   protected String getCardOrContractId()
   {
      return m_cardOrContractId;
   }

   /**
    * Get the user actions servlet name for continue
    *
    * @return servlet name
    */
   protected String getLoginEndPoint()
   {
      return "login";
   }

   /**
    * Get the force auth setting.  The setting will be from the 'forceAuth' parameter of
    * the thread local request.
    * @return The ForceAuth setting.
    */
   public static ForceAuth getForceAuth()
   {
      // Uses the null builder so that callers without a logging context can read the setting
      // without producing log output.
      try (LogMessageBuilder msg = LogMessageBuilder.NULL_INSTANCE)
      {
         return getForceAuth(null, null, msg, 0);
      }
   }
   
   /**
    * Get the force auth setting.  The setting will be from the 'forceAuth' parameter of
    * the thread local request.
    * 
    * @param msg logging message builder
    * @param indent logging indent level
    * @return The ForceAuth setting.
    */
   public static ForceAuth getForceAuth(final LogMessageBuilder msg, final int indent)
   {
      return getForceAuth(null, null, msg, indent);
   }
   
   /**
    * Get the force auth setting based on the value specified in the provided request
    * or session, or from the thread local request if the provided request is null.
    * The setting will be from the 'forceAuth' parameter from the request, and then if
    * that does not force authentication, from the persisted AuthnRequest from the
    * NIDP session data.
    * 
    * @param request servlet request, or null to use the thread local request
    * @param sessionData session data holding a persisted AuthnRequest, or null
    * @param msg logging message builder
    * @param indent logging indent level
    * @return The ForceAuth setting.
    */
   public static ForceAuth getForceAuth
   (
      final HttpServletRequest request, 
      final NIDPSessionData sessionData,
      final LogMessageBuilder msg,
      final int indent
   )
   {
      StringUtil.labelTerse(msg, "Examining force authentication state", indent);

      // If there is an explicit ForceAuth parameter
      String str = null;
      if (request != null)
      {
         str = request.getParameter("forceAuth");
      }
      else
      {
         // With no request passed in, the parameter comes from the current thread's request
         // context, so this must run on a request thread.
         str = OSPRequestContext.getThreadLocal().getParameter("forceAuth");
      }
      StringUtil.toStringTerse
      (
         msg,
         "Parameter forceAuth",
         StringUtil.isDefined(str) ? str : "not present",
         indent + 1
      );
      
      // NO is the fallback, so a missing or unrecognised forceAuth parameter means no forced
      // authentication.
      ForceAuth forceAuth = ForceAuth.NO.fromXml(str);
      
      // If we are not already forced to reauthenticate and session data is available.
      if (forceAuth == ForceAuth.NO && sessionData != null)
      {
         // If there is an AuthnRequest and it was in force authn mode.
         AuthnRequest authnRequest = sessionData.getProxiedRequest();
         StringUtil.toStringTerse(msg, "Persisted AuthnRequest", authnRequest == null ? "not present" : "present", indent + 1);
         if ((authnRequest != null) && authnRequest.isForceAuthn())
         {
            // This line is reached only when the persisted request forces authentication, so the
            // result here is ALL.
            forceAuth = (authnRequest.isForceAuthn()) ? ForceAuth.ALL : ForceAuth.NO;
         }
      }
      StringUtil.toStringAbbreviatedTerse(msg, "Force authentication", forceAuth, indent + 1);
      return forceAuth;
   }

   public void login() throws Exception
   {
      String target = null;
      ForceAuth forceAuth = null;
      boolean first = true;
      // Logging details for login
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
      {
         StringUtil.label(msg, "Login", 0);
         
         // Get the target of the request
         target = getTarget();
         StringUtil.toStringTerse(msg, "Target", target, 1);
         
         forceAuth = getForceAuth(getRequest(), getSessionData(), msg, 1);

         // Check to see if this is the first invocation of the contract.  This is determined
         // by the value of the "first" request parameter.
         String str = getRequest().getParameter("first");
         StringUtil.toStringTerse(msg, "Parameter first", StringUtil.isDefined(str) ? str : "not present", 1);
         // A missing "first" parameter counts as a first run. Any defined value other than a
         // case-insensitive "true" parses to false.
         first = StringUtil.isDefined(str) ? Boolean.parseBoolean(str) : true;
         StringUtil.toStringTerse(msg, "First", Boolean.valueOf(first), 2);
      }
      
      // Dispatch the "real" login
      login(target, forceAuth, first, -1);
   }

   /**
    * Attempt the authentication.
    * 
    * @param target target
    * @param forceAuth force authentication mode
    * @param first flag indicating whether the contract is being executed for the first time.
    * @throws Exception 
    */
   public void login
   (
      final String target,
      final ForceAuth forceAuth,
      final boolean first
   )
      throws Exception
   {
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
      {
         StringUtil.label(msg, "Login", 0);
         StringUtil.toStringTerse(msg, "Target", target, 1);
         StringUtil.toStringAbbreviatedTerse(msg, "Force", forceAuth, 1);
         StringUtil.toStringTerse(msg, "First", Boolean.valueOf(first), 1);
      }
      
      login(target, forceAuth, first, -1);
   }
   
   /**
    * Attempt the authentication.
    * 
    * @param target target
    * @param forceAuth force authentication mode
    * @param first flag indicating whether the contract is being executed for the first time.
    * @param execIndex index to executable
    * @throws Exception 
    */
   protected void login
   (
      String target,
      final ForceAuth forceAuth,
      final boolean first,
      final int execIndex
   )
      throws Exception
   {
      // A null mode is treated as NO for the rest of this method and for contract selection.
      ForceAuth trueForceAuth = (forceAuth == null) ? ForceAuth.NO : forceAuth;
      
      // If a target was specified, push it on the stack. 
      if (StringUtil.isDefined(target))
      {
         // The target is validated before it is pushed. Later redirects peek at this stack, so a
         // target from an earlier request stays in effect when none is given now.
         getSessionData().pushTarget(validateTarget(getService(), target));
      }
         
      // The INFO check runs first, so the session target lookup and message building are skipped
      // when INFO logging is off.
      if (getService().getLogging().isLoggableInfo())
      {
         try (LogMessageBuilder log = new LogMessageBuilder(Level.INFO, Level.FINER, getService().getLogging()))
         {
            String sessionTarget = getSessionData().peekTarget();
            StringUtil.labelTerse(log, "Processing login request", 0);
            StringUtil.toStringVerbose(log, "Target", (StringUtil.isDefined(target) ? target : "<none>"), 1);
            StringUtil.toStringVerbose(log, "Saved target", (StringUtil.isDefined(sessionTarget) ? sessionTarget : "<none>"), 1);
            StringUtil.toStringAbbreviatedVerbose(log, "Force authentication", trueForceAuth, 1);
         }
      }   

      // The contract state must be resolved before the message handling and execution below,
      // because both read getContractState().
      m_ContractState = getContractToExecute(trueForceAuth);

      // Clear the message on the first execution, and drop any pending logout message.
      if (first)
         getSession().setMessage(null);
      // A pending logout message is dropped on every run, not only on the first, so it is not
      // shown as a login error.
      if (getSession().getMessage() instanceof NIDPLogoutMessage)
      {
         getSession().setMessage(null);
      }
      
      // Execute the contract.
      AuthState authState = executeContract
      (
         getContractState(), 
         first,
         execIndex
      );
      // Both a cancel and a failed authentication end this request here. The session data is
      // removed and the failure is recorded whichever response is sent.
      if(authState == AuthState.CANCEL || authState == AuthState.NOT_AUTHENTICATED){
         
         // Need to handle expired password for login contract being used to change expired password.
         if(!getContractState().handledExpiredPwd( getRequest(), getResponse(),getSession(),getSessionData().appendIDToUrl(getAppUrl(null)).toString()))
         {
            // A generic failure message is set only for the default contract, and only when no
            // other message is already pending. A more specific message from the contract is kept.
            if (getContractState().getContract().isDefault() && (getSession().getMessage() == null))
            {
               LocalizableMessage locMsg = new LocalizableMessage(
                     (IResourceKeyResolver) getService(),
                     OIDPEndUserResDesc.AUTHCARD_FAILED,
                     OSPRequestContext.getThreadLocal().getLocale());
               LoggableMessage logMsg = new LoggableMessage(
                     "Authentication failed due to a cancel or a not authenticated status.",
                     Level.FINER);
               CoreException ce = new CoreException(
                     locMsg,
                     logMsg);
               // The authentication log entry is built only when debug logging is enabled, because
               // building it costs work.
               if (getService().getLogging().isLoggableDebug())
               {               

                  LogEntry entry = getService().getLogging().buildAuthenticationLog(
                        ce,
                        (IResourceKeyResolver) getService(),
                        Level.FINER);

                  getService().getLogging().log(entry);
               }
               getSession().setMessage(new NIDPError((IResourceKeyResolver) getService(), ce));
            }
            
            // Construct the redirection based on the status
            UriConstructor url = OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
            url.appendPathComponent("app");
            getSessionData().appendIDToUrl(url);
            // For an inter-tenant contract, the saved target goes onto the redirect and the
            // pending message is cleared.
            if (getContractState().getContract() != null && getContractState().getContract().isInterTenantContract())
            {
               if (StringUtil.isDefined(getSessionData().peekTarget()))
               {
                  url.addQueryItem("target", new String[] {getSessionData().peekTarget()});
               }
               getSession().setMessage(null);
               // The fallback contract id is removed as it is read, so it is added to at most one
               // redirect.
               String auAuthCardId = getSessionData().removeGeneralData(KEY_FALLBACK_CONTRACT_ID);
               if (StringUtil.isDefined(auAuthCardId))
               {
                  url.addQueryItem("acAuthCardId", new String[] {auAuthCardId});
               }
            }
            // After NOT_AUTHENTICATED the next request carries first=false, so the contract
            // continues rather than restarting. After a cancel the parameter is left out, which
            // counts as a first run.
            if (authState == AuthState.NOT_AUTHENTICATED)
            {
               url.addQueryItem("first", new String[] {Boolean.FALSE.toString()});
            }
            UIResponder.topDisplay(url.toString());
         }
         
         // The session data goes even when the expired-password handler took over the response.
         getSession().removeSessionData(getSessionData());
         getSession().markAuthenticationFailed(getRequest(), getContractState().getContract());
         return;
      }
      // Any other status that is not authenticated marks the authentication as failed.
      else if(authState != AuthState.AUTHENTICATED)
      {
         try
         {
            getSession().markAuthenticationFailed(getRequest(), getContractState().getContract());
         }
         catch (CoreException ce)
         {
            // The session data is removed only when recording the failure throws. On a normal
            // return it is kept.
            getSession().removeSessionData(getSessionData());
            throw ce;
         }
         return;
      }
      // Peek at the saved target.
      String respTarget = getSessionData().peekTarget(); 
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
      {
         StringUtil.labelTerse(msg, "Successful authentication", 0);
         StringUtil.toStringTerse(msg, "Target", respTarget, 1);
         
         // With no saved target, the user is sent to the login application's base URL.
         UriConstructor tgtUri = (!StringUtil.isDefined(respTarget)) ? getAppUrl(null) : new GenericURI(respTarget);
  
         // The expired-password handler may take over the response. In that case no redirect is
         // sent here.
         if(getContractState()!=null &&getContractState().handledExpiredPwd( getRequest(), getResponse(),getSession(),tgtUri.toString()))
         {
            StringUtil.messageTerse(msg, "Handled expired password", 1);
         }
         else
         {
            // A saved target is used as it stands. The session id is appended only when falling
            // back to the application URL.
            String url = StringUtil.isDefined(respTarget) ? respTarget : getSessionData().appendIDToUrl(tgtUri).toString();
            StringUtil.toStringTerse(msg, "Redirecting to", url, 1);
            // The 303 status makes the browser follow the redirect with a GET.
            UIResponder.redirectResponse(303, url);
         }
      }
   }
   
   public void contractContinue() throws Exception
   {
      String      target      = null;
      ForceAuth   forceAuth   = null;
      // Stays -1 when "exid" is absent or not a valid integer.
      int         execIndex   = -1;
      
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
      {
         StringUtil.labelTerse(msg, "Contract continue", 0);
      
         // Get the target of the request
         target = getTarget();
         StringUtil.toStringTerse(msg, "Target", target, 1);
      
         // Determine if the contract executest should be forced to execute a contract.
         forceAuth = getForceAuth(getRequest(), getSessionData(), msg, 1);

         // Get the executable index
         String str = getRequest().getParameter("exid");

         // A malformed index is only logged as a warning. The request still continues with -1.
         if (StringUtil.isDefined(str))
         {
            try
            {
               execIndex = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
               getService().getLogging().logAuthentication("Invalid contract executable index value: " + str, Level.WARNING);
            }
         }
         StringUtil.toStringTerse(msg, "Executable index", Integer.valueOf(execIndex), 1);
         
      }
      // Dispatch the "real" login
      login(target, forceAuth, false, execIndex);
   }
   
   /**
    * Default method to get a contract by its card identifier.  The default implementation
    * attempts to get the contract using the AuthenticationCard with the same identifier.
    * 
    * @param log logging message builder
    * @param indent logging indent level
    * @return contract or null
    * @throws Exception
    */
   protected AuthenticationContract getContract
   (
      final LogMessageBuilder log, 
      final int indent
   )
      throws Exception
   {
      AuthenticationContract contract = null;
      
      StringUtil.label(log, "Get authentication contract by card identifier", indent + 1);
      StringUtil.toString(log, "Card identifier", StringUtil.isDefined(getCardOrContractId()) ? getCardOrContractId() : "none", indent + 2);

      // Find the card by identifier
      AuthenticationCard card = getService().getAuthenticationManager().getCard(getCardOrContractId());
      // Only local cards provide a contract here. Any other card type leaves the contract null.
      if (card instanceof LocalAuthenticationCard)
      {
         // We currently only support contracts on local cards.
         contract = ((LocalAuthenticationCard) card).getContract();
         StringUtil.toString(log, "Local card", Boolean.valueOf(true), indent + 2);
      }
      StringUtil.toString(log, "Contract", (contract == null) ? "none found" : contract.getId(), indent + 2);

      // If not found a known card, and a specific card id was provided...
      if ((contract == null) && StringUtil.isDefined(getCardOrContractId()))
      {
         // Indicate error based on the id.
         StringUtil.message(log, "Error: card identifier did not map to a contract.", indent + 2);
         throw new CoreException(new LoggableMessage("Contract for '" + getCardOrContractId() + "' not found", Level.WARNING));
      }
      
      return contract;
   }

   
   /**
    * Method to get the ID for a contract.  The default implementation assumes
    * the contract to be associated with a local card and returns the card
    * identifier.  
    * 
    * @param contract contract 
    * @return contract ID
    */
   protected String getContractID(final AuthenticationContract contract)
   {
      // This assumes the contract has a card. A contract without one makes this throw.
      return contract.getCard().getId();
   }

   /**
    * Get the execution profile for the contract associated with the specified or preferred
    * card identifier.
    *
    * @param forceAuth the force authentication setting.
    * @return the contract to execute
    * @throws Exception  Throws exception if validation fails
    */
   private ContractExecutionProfile getContractToExecute(final ForceAuth forceAuth)
   throws Exception
   {
      // A null mode is treated as NO when the default contract is selected and the profile is
      // built.
      ForceAuth  trueForceAuth   = (forceAuth == null) ? ForceAuth.NO : forceAuth;
      
      try (LogMessageBuilder log = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
      {
         StringUtil.label(log, "Get contract to execute", 0);
         
         ContractExecutionProfile contractProfile = null;
         AuthenticationContract contract = null;
         AuthenticationContract tempContract = null;
         String contractCookieValue = null;
         boolean isDefault = false;

         // Take any existing contract execution profile and build the return URL.
         contractProfile = getSessionData().removeCurrentContract();
         StringUtil.toStringTerse(log, "Existing contract execution profile", Boolean.valueOf(contractProfile != null), 1);
         UriConstructor serletUrl = getAppUrl(getLoginEndPoint());

         // If the session holds an AuthnResponse, return to its assertion consumer
         // instead of the way the user came in.
         AuthnResponse authnResponse = getSessionData().getAuthnResponse();
         if (authnResponse != null)
         {
            // When an AuthnResponse is pending, the profile returns to the SP assertion consumer
            // path rather than the login endpoint.
            serletUrl = authnResponse.getMeDescriptor().getPath();
            serletUrl.appendPathComponent("spassertion_consumer");
         }

         // Get the contract by using the specified identifier, if any.
         contract = getContract(log, 1);
         
         // Check for a cookie-provided contract identifier.
         contractCookieValue = OIDPRequestContext.getContractCookieValue();
         
         // A cookie-named contract is only a candidate. It replaces the chosen contract only when
         // that contract reports it as satisfiable.
         if ( null != contractCookieValue )
         {
            tempContract = getService().getConfigurationManager().getAuthenticationContract(contractCookieValue, log, 1);
         }
 
         if (contract != null)
         {
            StringUtil.toStringTerse(log, "Found specified contract", contract.getLoggableName(), 1);
            // The cap is computed in long arithmetic, 2147483647 * 1000 = 2147483647000, so it
            // does not overflow an int.
            StringUtil.toStringPeriodVerbose(log, "Contract-specified session inactivity timeout", contract.getInactivityTimeout(), Integer.MAX_VALUE * 1000L, 2);
            StringUtil.toStringPeriodVerbose(log, "Contract-specified max session age", contract.getMaxSessionAge(), 128849018820000L, 2);
            
            //If cookie-provided contract is provided and satisfies the required contract...
            if (( null != tempContract ) && contract.isSatisfiable(tempContract) )
            {
               StringUtil.label(log, "Overriding specified contract with cookie-specified contract", 2);
               StringUtil.toStringAbbreviated(log, "Override", tempContract, 3);
               contract = tempContract;
            }
            
            // A stored profile is kept only when its contract id equals the card id of the
            // contract chosen now. Otherwise a fresh profile is built below.
            if ((null == contractProfile) 
            || (null == contractProfile.getContractID())
            || !contractProfile.getContractID().equals(contract.getCard().getId()))
            {
               // Nothing to execute.
               contractProfile = null;
            }
         }
         else
         {
            // Get the default contract.
            contract = getService().getAuthenticationManager().getDefaultContract
            (
               getRequest(),
               getSession(),
               authnResponse == null, // allow inter-tenant
               trueForceAuth,
               log, 
               2
            );
            // The exception is thrown only when neither a default nor a cookie contract exists. If
            // the default is null, the cookie contract is used below, so the contract is non-null
            // after this block.
            if ( contract == null && tempContract == null)
            {
               throw new CoreException(new LoggableMessage("Contract not found", Level.WARNING));
            }
            
            StringUtil.toStringAbbreviatedTerse(log, "No specified contract. Default", contract, 2);
            //If cookie-provided contract is provided and satisfies the required contract (or there is no default)...
            if (( null != tempContract ) && (contract == null || contract.isSatisfiable(tempContract)) )
            {
               StringUtil.label(log, "No specified contract. Using cookie-specified contract", 2);
               StringUtil.toStringAbbreviated(log, "Override", tempContract, 3);
               contract = tempContract;
            }
            
            // Nothing specific being executed, so this must be the default.
            isDefault = true;
         }
         
         // If no profile exists
         if (contractProfile == null)
         {
            // Rewrite the servlet URL with the card identifier parameter.
            serletUrl.setQueryItem("acAuthCardId", new String[] {contract.getCard().getId()});
            // The new profile's return URL carries the session id appended by appendIDToUrl.
            contractProfile = new ContractExecutionProfile
            (
               getService(),
               contract,
               getSessionData().appendIDToUrl(serletUrl).toString(),
               trueForceAuth,
               isDefault,
               log, 
               1
            );

            StringUtil.label(log, "New contract execution profile created", 1);
            StringUtil.toStringAbbreviatedVerbose(log, "Contract", contract, 2);
            StringUtil.toStringVerbose(log, "Card identifier", getContractID(contract), 2);
         }

         // Now save this contract world in the session.
         getSessionData().setContractUri(contractProfile.getContractUri());
         
         return contractProfile;
      }
   }
   
   /**
    * Perform a service provider login for the given service provider app.
    * 
    * @param authnRequest The authentication request.
    * @param appUrl The URL ultimately targeted by this login request. This will be used
    *               to construct a single signon redirect if the login was initiated on
    *               terms other than that of the target service provider.
    * @param first Flag indicating whether the contract is being executed for the first time.
    * @return Authentication status
    * @throws Exception If there are failures locating the service provider
    *         or validating the request.
    */
   public AuthState spLogin
   (
      final AuthnRequest authnRequest,
      final String appUrl,
      final boolean first
   )
      throws Exception
   {
      ForceAuth   trueForceAuth     = ForceAuth.NO;
      // The request is stored first, so that getForceAuth below and later requests can read its
      // forceAuthn flag from the session data.
      getSessionData().setProxiedRequest(authnRequest); 
      AuthenticationContract contract = null;
      ContractExecutionProfile contractProfile;
      boolean requestFirst;

      // Logging details
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getLogging()))
      {
         StringUtil.labelTerse(msg, "Service Provider login", 0);
      
         // Check to see if a user is already authenticated to the system.
         boolean authenticated   = getSession().isAuthenticated(msg, 1);
         StringUtil.toStringTerse(msg, "Session already authenticated", Boolean.valueOf(authenticated), 1);
            
         // Get the card identifier
         String cardId = getRequest().getParameter("id");
         if (!StringUtil.isDefined(cardId))
         {
            cardId = CommonHandler.getCardOrContractId();
         }
         // Identifiers longer than 256 characters are rejected before any lookup is made.
         if (cardId != null && cardId.length() > 256) {
            throw new CoreException(new LoggableMessage("Supplied authentication card or contract identifier is too long",Level.SEVERE)); 
         }
         
         StringUtil.toStringTerse(msg, "First", Boolean.valueOf(first), 1);
         StringUtil.toStringVerbose(msg, "SSO URL", appUrl, 1);
         StringUtil.toStringVerbose(msg, "Card or contract identifier", cardId, 1);
         
         // If the AuthnRequest has a force authn flag, update the force mode to ALL.
         if (authnRequest.isForceAuthn())
         {
            trueForceAuth = ForceAuth.ALL;
         }
         else
         {
            // Determine if the contract should be forced to execute.
            trueForceAuth = getForceAuth(getRequest(), getSessionData(), msg, 1);
         }
         
         // Check the authorized contracts if we are not currently forcing authentication
         if (trueForceAuth == ForceAuth.NO)
                     {
            // Only when the session has no inter-tenant principals
            if (getSession().getInterTenantPrincipals().isEmpty())
            {
               TrustedProvider trustedProvider = authnRequest.getProvider();
               // This applies only on a first run, for a provider that limits contracts, when the
               // user is signed in but with none of the allowed contracts.
               if (
                     null != trustedProvider 
                  && first 
                  && !trustedProvider.getAnyContractAllowed() 
                  && authenticated 
                  && !getSession().isAuthenticated(trustedProvider.getAuthorizedContracts(), msg, 1)
               )
               {
                  // The user is already authenticated but not with an authorized contract
                  // Check to see if we can step up...
                  contract = getService().getAuthenticationManager().getContractFromRequest(getRequest(), getSession(), authnRequest, cardId, msg, 1);
                  // This assumes getContractFromRequest returned a contract. That contract is
                  // reused further down instead of being looked up again.
                  if ( contract.isAllowStepUp() )
                  {
                     StringUtil.messageVerbose(msg, "Performing step-up authentication", 1);
                     trueForceAuth = ForceAuth.STEP_UP;
                     // On step-up the provider is recorded as the authenticating entity for this
                     // protocol.
                     getSessionData().setAuthEntityId(getService(), authnRequest.getProtocolId(), trustedProvider.getProviderID());
                  }
                  else
                  {
                     // Step up is not allowed, so authenticate again locally.
                     StringUtil.messageVerbose(msg, "Forcing a new authentication because the session is not authenticated with an authorized contract", 1);
                     trueForceAuth = ForceAuth.LOCAL;
                  }
               }
            }
         }

         StringUtil.toStringAbbreviatedVerbose(msg, "Force mode", trueForceAuth, 1);
         
         // Forcing ALL is copied back onto the SP request so that the request itself records
         // forced authentication.
         if ((trueForceAuth == ForceAuth.ALL) && (authnRequest.isForceAuthn() == false))
         {
            StringUtil.messageVerbose(msg, "Setting force authentication flag on SP request", 1);

            authnRequest.setForceAuthn(true);
         }

         // Get the current contract, if any, it may be being executed.
         contractProfile = getSessionData().removeCurrentContract();

         if (contractProfile != null)
         {
            // There is a contract execution profile.  See if it is for this authenticationRequest.
            String profileRequestID = contractProfile.getRequestID();
            // A stored profile is reused only for the same AuthnRequest id. A profile from another
            // request, or one with no id, is dropped.
            if ((profileRequestID == null) || (!profileRequestID.equals(authnRequest.getRequestID())))
            {
               // Nothing to execute.
               contractProfile = null;
            }
         }
         
         try
         {
            // If no contract is being executed, refresh the provider to ensure it is valid.
            if (contractProfile == null)
            {
               // When refreshing the provider shows new contract UI, that response is already
               // sent, so nothing else runs.
               if (getSession().refreshProvider(appUrl, false))
               {
                  // new contract UI will be shown
                  return AuthState.HANDLED_REQUEST;
               }
            }
            
            // An existing context is reused only when nothing forces authentication and the user
            // was already signed in when this request arrived.
            if (trueForceAuth == ForceAuth.NO && authenticated)
            {
               // We are not forced to reauthenticate, and we were already authenticated coming
               // into this request.  See if we were already authenticated for this auth request.
               // If the user authenticated during this authn request process, the
               // AuthenticatedContext is already in the AuthRequest
               if (authnRequest.getAuthenticatedContext()!=null)
               {
                  m_Context  = authnRequest.getAuthenticatedContext();
                  StringUtil.messageVerbose(msg, "Getting the already-authenticated context from the AuthnRequest", 1);
               }
               else
               {
                  // Otherwise, take it from the session's consumed authentications.
                  m_Context = getSession().getConsumedAuthentications().getAuthenticatedContext(authnRequest);
                  StringUtil.messageVerbose(msg, "Getting an already-authenticated context from the session's consumed authentications", 1);
               }
            }
            else
            {
               // Forcing authentication OR session is not locally authenticated.
               // The previous authentication context should be null.
               m_Context = null;
               StringUtil.messageVerbose(msg, "Forcing authentication OR session is not authenticated. Setting context to null", 1);
            }
            
            // If the request was previously authenticated
            if (m_Context != null)
            {
               // The contract profile has previously been executed
               if (contractProfile != null)
               {
                  StringUtil.messageVerbose
                  (
                     msg, 
                     "Previous authentication context existed" 
                     + " AND contract execution profile existed, returning HANDLED_REQUEST", 
                     1
                  );
                  UIResponder.topDisplay(appUrl);
                  return AuthState.HANDLED_REQUEST;
               }
               StringUtil.messageVerbose(msg, "Previous authentication context existed, returning AUTHENTICATED", 1);
               return AuthState.AUTHENTICATED;
            }
            
            // If no contract execution profile was set or the profile is for some other
            // card, start with a new profile.
            if 
            (
               (contractProfile == null) ||
               (contractProfile.getContract().getCard() == null) ||
               (!contractProfile.getContract().getCard().getId().equals(cardId))
            )
            {
               // Get the contract from the request if not already known.
               if ( contract == null )
               {
                  contract = getService().getAuthenticationManager().getContractFromRequest(getRequest(), getSession(), authnRequest, cardId, msg, 1);
               }
               
               // Create a new contract execution profile.
               StringUtil.messageTerse(msg, "Create new contract execution profile", 1);
               contractProfile = new ContractExecutionProfile
               (
                  getService(),
                  contract,
                  authnRequest,
                  appUrl,
                  trueForceAuth,
                  (cardId == null),
                  msg, 
                  2
               );
               
               // If the request does not refer to a class
               if (!authnRequest.refersToClass())
               {
                  // and there is a main.jsp
                  if (contract.getMainJSP() != null)
                  {
                     // and the main.jsp has not been set
                     if (!getSession().isMainJSPSet())
                     {
                        getSession().setMainJSP(contract.getMainJSP());
                     }
                  }
               }
            }
            
            String str = getRequest().getParameter("first");
            StringUtil.toStringTerse(msg, "Parameter first", StringUtil.isDefined(str) ? str : "not present", 1);
            // A missing parameter counts as a first run. It is combined with the caller's flag
            // when the contract executes.
            requestFirst = StringUtil.isDefined(str) ? Boolean.parseBoolean(str) : true;
            StringUtil.toStringTerse(msg, "First state from request parameter", Boolean.valueOf(requestFirst), 1);
         }
         catch (NIDPNoAuthContextException e)
         {
            // If the response has already been constructed
            throw(e);
         }
         catch (Throwable th)
         {
            // Any other failure while preparing the login is logged and reported as
            // NOT_AUTHENTICATED. Nothing is executed in that case.
            StackUtil.logThrowable(msg, "Error", th, 1);
            return AuthState.NOT_AUTHENTICATED;
         }
      }

      // Execute the contract.
      AuthState authState = AuthState.NOT_AUTHENTICATED;
      try
      {
         // The contract runs as a first run if either the caller or the request says so.
         authState = executeContract(contractProfile, first || requestFirst);
         if (contractProfile.handledExpiredPwd(getRequest(), getResponse(), getSession(),
               new GenericURI(appUrl).setQueryItem("id", new String[] {contractProfile.getContractID()}).toString()))
         {
            return AuthState.HANDLED_REQUEST;
         }
      }
      catch (Exception e)
      {
         if (getService().getLogging().isLoggableTrace())
         {
            StackUtil.logThrowable("Error performing SP login", e, getLogging());
         }
      }

      if (authState != AuthState.HANDLED_REQUEST)
      {
         // An inter-tenant contract that did not handle the response itself is sent back to the SP
         // URL, and the request counts as handled.
         if (contractProfile.getContract() != null && contractProfile.getContract().isInterTenantContract())
         {
            getSession().setMessage(null);
            UIResponder.redirectResponse(303, appUrl);
            authState = AuthState.HANDLED_REQUEST;
         }
         else
         {
            // Otherwise the main JSP is cleared so that the next login picks it again.
            getSession().setMainJSP(null);
         }
      }
      return authState;
   }
   
   /**
    * Process any state associated with a contract.
    * @param contractProfile The contract profile.
    * @param first Flag indicating whether the contract is being executed for the first
    * time.
    * @return Authentication status
    * @throws Exception
    */
   public AuthState executeContract
   (
      final ContractExecutionProfile contractProfile, 
      final boolean first
   )
      throws Exception
   {
      // Runs the contract with -1, meaning no specific executable.
      return executeContract(contractProfile, first, -1);
   }
   
   /**
    * Process any state associated with a contract.
    *
    * @param contractProfile The contract profile.
    * @param first Flag indicating whether the contract is being executed for the first
    * time.
    * @param execIndex index to contract executable
    * @return Authentication status
    */
   protected AuthState executeContract
   (
      final ContractExecutionProfile  contractProfile, 
      final boolean                   first,
      final int                       execIndex
   )
   {
      // Execute the contract profile.
      AuthState status = contractProfile.execute(getSession(), getSessionData(), getSecurityProperties(), first, execIndex);
      try (LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
      {
         StringUtil.toStringTerse(msg, "Contract execution returned status", status, 0);
         
         // If the user is authenticated
         if (status == AuthState.AUTHENTICATED)
         {
            // The context is replaced only on AUTHENTICATED. Other statuses leave the earlier
            // value in place.
            m_Context = contractProfile.getContext();
   
            // Only do detailed logging if necessary, to reduce expense.
            if (null != m_Context)
            {
               // The detailed fields are gathered only when verbose logging is on, which avoids
               // the cost otherwise.
               if (msg.isLoggableVerbose())
               {
                  StringUtil.labelVerbose(msg, "Set authentication context", 1);
                  StringUtil.toStringVerbose(msg, "Type", m_Context.getClass().getSimpleName(), 2);
                  StringUtil.toStringVerbose(msg, "Profile", contractProfile.getClass().getSimpleName(), 2);
                  StringUtil.toStringLogDateVerbose(msg, "Authentication instant", m_Context.getAuthnInstant(), 2);
               }
            }
         }
      }
      
      return status;
   }

   /**
    * Get the name of the login application used to login a user. 
    *
    * @return the name of the user application.
    */
   protected String getApp()
   {
      return "app";
   }

   @Override
   public UriConstructor getAppUrl(String endPoint)
   {
      // The application segment always comes from getApp(). endPoint is appended after it, for
      // example "app" followed by "login".
      UriConstructor uri = super.getAppUrl(getApp());
      if (endPoint != null)
      {
         uri.appendPathComponent(endPoint);
      }
      return uri;
   }

   @Override
   public StringBuilder buildString
   (
      final StringBuilder sb,
      final int indent
   )
   {
      StringBuilder msg = super.buildString(sb, indent);
      StringUtil.toStringAbbreviated(msg, "Contract state", getContractState(), indent + 1);
      StringUtil.toString(msg, "Card or contract identifier", getCardOrContractId(), indent + 1);
      return msg;
   }

   /**
    * Current contract context
    */
   private NIDPAuthnContext m_Context;
   /**
    * Current contract state
    */
   private ContractExecutionProfile m_ContractState;
   /** Card identifier. */
   private final String m_cardOrContractId;
}
