package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.AuditEvent;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.entry.schema.InitiatorFields;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.XMLEnum;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.SensitiveAttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthRequestContextWrapper;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.logging.ContractFields;
import internal.osp.oidp.service.logging.EntityFields;
import internal.osp.oidp.service.logging.NIDPLogging;
import internal.osp.oidp.service.logging.SessionFields;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.logging.Level;

/**
 * class AuthClassContextImpl implements the AuthClassContext interface;
 * Defines generic properties used in Authentication Class methods execution and authentication.
 */
public class AuthClassContextImpl extends AuthRequestContextWrapper implements AuthClassContext
{
   
   private static final String LOGIN_MESSAGE_TEMPLATE = "Local login failed by {0} from {1}";
   private static final String UNKNOWN_USER = "Unknown User";

   /**
    * isFollowing a previous authentication method flag
    */
   private final boolean m_following;

   /**
    * Stored credentials for processing
    */
   private final Collection<AttributeSourceValue> m_credentials;

   /**
    * The XDAS auditing outcome associated with authentication methods interaction.
    * By default, it is {@link XdasOutcome#XDAS_OUT_SUCCESS}.
    */
   private XdasOutcome m_outcome;

   /**
    * Principal from previous method
    */
   private NIDPPrincipal m_previousPrincipal;

   /**
    * The password exception that should be carried forward between methods.
    */
   private CoreException m_PasswordException;

   /** The GUID of the principal that failed a login attempt. */
   private String m_failedPrincipalGuid;

   /** The unique identifier of the principal that failed a login attempt. */
   private String m_failedPrincipalIdentifier;

   /** Attempt counter for failed logins**/
   private int m_failedPrincipalLoginAttempts;

   /**
    * Password expire check flag
    */
   private boolean m_isPwdExpireCheck;

   /**
    * Defines user flag
    */
   private boolean m_definesUser;

   /**
    * Auth Card executable first time flag
    */
   private boolean m_firstTime;

   /**
    * Whether or not we are forcing authentication.
    */
   private boolean m_forceAuth;

   /**
    * Whether or not a step up authentication occurred
    */
   private boolean m_stepUpAuth;

   /**
    * The original authentication request object.
    */
   private AuthnRequest m_authnRequest;

   /**
    * The {@link AuthenticationContract} that the auth class context is being executed for.
    */
   private AuthenticationContract m_contract;

   /**
    * the method of this class context NOTE: [Authentication Card] may
    * need the executable to be updated for different card
    */
   private ContractExecutable m_executable;

   /**
    * The ID used to track this authentication request for auditing purposes. Initially, it will default to
    * the session's authentication identifier and may be optionally overridden by some action in the authentication
    * process.
    */
   private String m_authTrackingId;

   private Collection<HasLogoutRedirect> m_logoutRedirects;


   /**
    * constructor for a new instance of AuthClassContext; isFollowing flag passed in constructor;
    *
    * @param context  parent context
    * @param isFollowing - true, if this context is executed after other authentication method;
    */
   public AuthClassContextImpl(AuthRequestContext context, boolean isFollowing)
   {
      super(context);

      m_following = isFollowing;
      m_credentials = new ArrayList<>();
      m_outcome = XdasOutcome.XDAS_OUT_SUCCESS;
   }

   /**
    * return isFollowing flag
    */
   @Override
   public boolean isFirstCallAfterPrevMethod()
   {
      return m_following;
   }

   /**
    * @return unmodifiable collection of Credentials
    */
   @Override
   public Collection<? extends AttributeSourceValue> getCredentials()
   {
      return Collections.unmodifiableCollection(m_credentials);
   }

   /**
    * @param key The key value identifying the credential
    * @param value The string value of the credential
    */
   @Override
   public void addCredential(String key, CharSequence value)
   {
      m_credentials.add(new SensitiveAttributeSourceValue(key, value));
   }

   /**
    * Clears any stored Credentials
    */
   @Override
   public void clearCredentials()
   {
      m_credentials.clear();
   }

   /**
    * @return true if the processing of authentication methods in this AC has failed;
    */
   @Override
   public boolean isFailure()
   {
      // Success is the default outcome set in the constructor, so a fresh context is not a
      // failure.
      return !getXdasOutcome().isSuccess();
   }

   /**
    * @param outcome   The XdasOutcome to set for this class
    */
   @Override
   public void setFailure(XdasOutcome outcome)
   {
      // A null outcome still counts as failure, so calling this always leaves isFailure true.
      m_outcome = (null != outcome) ? outcome : XdasOutcome.XDAS_OUT_FAILURE;

      // Set the principal, if there is one, as the principal that just failed. This will be used later on for auditing
      // failure information.
      setFailedPrincipal(getPrincipal());

      // Clear out logged in principal
      setPrincipal(null);
   }

   /**
    * get XDAS auditing outcome associated with methods interaction;
    */
   @Override
   public XdasOutcome getXdasOutcome()
   {
      return m_outcome;
   }


   /**
    * Store and "cache" the principal locally.
    * @param principal  to cache the GUID, ID, and numbers of password failures locally (as we've blanked out the principal from the session)
    */
   private void setFailedPrincipal(NIDPPrincipal principal)
   {
      if (principal != null)
      {
         m_failedPrincipalGuid = principal.getGuid();
         m_failedPrincipalIdentifier = principal.getLogIdentifier();
         // Keeps the higher of the local count and the principal's own count, so a lower stored
         // value never resets progress.
         if (m_failedPrincipalLoginAttempts < principal.getFailedLoginAttempts())
         {
            m_failedPrincipalLoginAttempts = principal.getFailedLoginAttempts();
         }
      }
      // Incremented even with no principal, so each failure counts; for example a principal
      // reporting 2 prior failures gives 3 here.
      m_failedPrincipalLoginAttempts++;
   }

   /**
    * Retrieve the {@link #m_failedPrincipalGuid} off the auth class context
    * @return  the failed principal GUID off the auth class context
    */
   private String getFailedPrincipalGuid()
   {
      return m_failedPrincipalGuid;
   }


   /**
    * Retrieve the {@link #m_failedPrincipalIdentifier} off the auth class context
    * @return  the failed principal ID off the auth class context
    */
   private String getFailedPrincipalIdentifier()
   {
      return m_failedPrincipalIdentifier;
   }

   /**
    * number of failed attempts in principal
    * @return the number of failed attempts in a principal
    */
   @Override
   public int getFailedPrincipalLoginAttempts()
   {
      return m_failedPrincipalLoginAttempts;
   }


   /**
    * Set the number of failed attempts in a principal
    * @param loginAttempts - Number of failed attempts
    */
   public void setFailedPrincipalLoginAttempts(int loginAttempts)
   {
      m_failedPrincipalLoginAttempts = loginAttempts;
   }

   /**
    * Retrieve the {@link CoreException} set for this class if any present, null otherwise.
    * This will only be set if the {@link internal.osp.oidp.service.authentication.method.AuthenticationMethod} class used for this class threw the exception and
    * tagged it as being a "Password" exception
    *
    * @return The password exception to returned from this class
    */
   @Override
   public CoreException getPasswordException()
   {
      return m_PasswordException;
   }


   /**
    * @param ex   The password exception to set into this class
    */
   @Override
   public void setPasswordException(CoreException ex)
   {
      m_PasswordException = ex;
   }


   // Messaging functionality.

   /**
    * add messages to Authentication Class context; method class is assigned automatically.
    *
    * @param user    message to user
    * @param log    loggable message
    */
   @Override
   public void addMessages(LocalizableMessage user, LoggableMessage log)
   {
      // Each message wraps the previous exception as its cause, building a chain so earlier
      // messages are kept rather than replaced.
      CoreException exception = new CoreException(user, log, getException());
      setException(exception);
   }

   /**
    * add a user message to context AUTH messages. Method class is
    * assigned automatically.
    *
    * @param user  message to user
    */
   @Override
   public void addMessage(LocalizableMessage user)
   {
      CoreException exception = new CoreException(user, getException());
      setException(exception);
   }

   /**
    * add a loggable message to context AUTH messages. Method class is
    * assigned automatically.
    *
    * @param log   loggable message to logs
    */
   @Override
   public void addLoggingMessage(LoggableMessage log)
   {
      CoreException exception = new CoreException(log, getException());
      setException(exception);
   }

  /**
    * @param separator - Separator to concatenate correlationIds with between them.
    *
    * @return String of correlationIds from localizable messages separated by separator
    */
    @Override
    public String getLoggableMessageCorrelationIds(String separator)
    {
      String correlationIds = null;
      if (null != getException())
      {
         correlationIds = StringUtil.toSingleString(getException().getCorrelationIds(null), separator);
      }
      return correlationIds;
    }

    /**
    * @param separator - Separator to concatenate systemIds with between them.
    *
    * @return String of systemIds from localizable messages separated by separator
    */
    @Override
    public String getLoggingMessageSystemIds(String separator)
    {
      String systemIds = null;
      if (null != getException())
      {
         systemIds = StringUtil.toSingleString(getException().getSystemIds(null), separator);
      }
      return systemIds;
    }

   /**
    * @return true if user messages collection is not empty
    */
   @Override
   public boolean userMessageExists()
   {
      boolean exist = false;
      if (null != getException())
      {
         exist = getException().localizableMessageExists();
      }
      return exist;
   }

   /**
    * Return strings for user message concatenated into single line
    *
    * @param locale - Localized locale
    * @param delimiter - Delimiter between messages.
    *
    * @return message to user
    */
   @Override
   public String getUserMessage(Locale locale, String delimiter)
   {
      StringBuilder message = new StringBuilder();
      if (userMessageExists())
      {
         // Resolves every message in the chain, joined by the delimiter; with no user messages the
         // result is an empty string, never null.
         message.append(getException().resolveLocalizableMessage(getService(), locale, delimiter));
      }
      return message.toString();
   }

   /**
    * Clear all user localized messages collected in this context;
    */
   @Override
   public void clearUserMessages()
   {
      if (null != getException())
      {
         getException().clearLocalizableMessages();
      }
   }

   /**
    * Clear all loggable messages collected in this context;
    */
   @Override
   public void clearLoggingMessages()
   {
      if (null != getException())
      {
         getException().clearLoggableMessages();
      }
   }


   //Password Expire check & defines user flags

   /**
    * @return flag indicating we're doing an "expiration check" on this auth class
    */
   @Override
   public boolean isExpireCheck()
   {
      return m_isPwdExpireCheck;
   }


   /**
    * @param expireCheck   Set whether or not this auth class is doing an "expiration check".
    *                      When this is set to true, it indicates a password expiration check
    *                      is being made on the auth class (i.e. local, ldap, ldaprole)
    */
   @Override
   public void setIsExpireCheck(boolean expireCheck)
   {
      m_isPwdExpireCheck = expireCheck;
   }


   /**
    * @return flag indicating we're doing an "defines user" on this auth class
    */
   @Override
   public boolean isDefinesUser()
   {
      return m_definesUser;
   }


   /**
    * @param definesUser   Set whether or not this auth class is doing an "defines user".
    *                      When this is set to true, it indicates a defines user check
    *                      is being made on the auth class (i.e. local, ldap, ldaprole)
    */
   @Override
   public void setDefinesUser(boolean definesUser)
   {
      m_definesUser = definesUser;
   }


   /**
    * @return the original authentication request object
    */
   @Override
   public AuthnRequest getAuthnRequest()
   {
      return m_authnRequest;
   }


   /**
    * @param authnRequest  Set the original authentication request object
    */
   @Override
   public void setAuthnRequest(AuthnRequest authnRequest)
   {
      m_authnRequest = authnRequest;
   }


   /**
    * Get Principal from previous authentication method;
    * method return valid value only in case when Principal returned from the last AC;
    *
    * @return valid NIDPPrincipal value obtained from previous authentication method; null otherwise;
    */
   @Override
   public NIDPPrincipal getPrincipalFromPreviousMethod()
   {
      return m_previousPrincipal;
   }

   /**
    * @param principal   Set the principal that was returned from executing a previous authentication method
    */
   @Override
   public void setPrincipalFromPreviousMethod(NIDPPrincipal principal)
   {
      m_previousPrincipal = principal;
   }

   /**
    * @return Principal from the Session if logged in and not null,
    *         or else Principal returned from previous authentication method;
    */
   @Override
   public NIDPPrincipal getEffectivePrincipal()
   {
      // A logged-in session principal wins over one handed on by a previous method.
      NIDPPrincipal principal = getSession().getPrincipal();
      if (principal == null)
      {
         principal = getPrincipalFromPreviousMethod();
      }
      return principal;
   }

   /**
    * @return AuthenticationContract for this ClassContext
    */
   @Override
   public AuthenticationContract getContract()
   {
      return m_contract;
   }


   /**
    * @param contract   Set the {@link AuthenticationContract} (if applicable) that is being executed
    */
   @Override
   public void setContract(AuthenticationContract contract)
   {
      m_contract = contract;

      if (null != getContract())
      {
         // Contract properties are merged into this context's properties whenever a non-null
         // contract is set; setting null leaves earlier merged values in place.
         PropertiesUtil.mergeProperties(getContract().getProperties(), getProperties(), true);
      }
   }


   /**
    * @return ContractExecutable for this ClassContext that is populated with the {@link AuthenticationCard}
    */
   @Override
   public ContractExecutable getContractExecutable()
   {
      return m_executable;
   }


   /**
    * @param executable   Set the {@link ContractExecutable} that is being executed
    */
   @Override
   public void setContractExecutable(ContractExecutable executable)
   {
      m_executable = executable;
   }


   @Override
   public boolean isFirstExecution()
   {
      return m_firstTime;
   }


   @Override
   public void setFirstExecution(boolean firstTime)
   {
      m_firstTime = firstTime;
   }


   /**
    * Method that indicates if an step up auth has already occurred, and thus we want to check to see if we notify the user
    * @return  if an auth method has been executed or not for step up
    */
   @Override
   public boolean isStepUpAuth()
   {
      return m_stepUpAuth;
   }


   /**
    * Method that indicates to the authentication class context that we need step up authentication notification
    * @param stepUpAuth  if the auth method needs to be executed for step up
    */
   @Override
   public void setStepUpAuth(boolean stepUpAuth)
   {
      m_stepUpAuth = stepUpAuth;
   }


   /**
    * Method that calls the callback for the profile, if there is one
    */
   @Override
   public boolean notifyStepUpAuth()
   {
      // Check if this is a contract execution profile
      if (getProfile() instanceof ContractExecutionProfile)
      {
         // Notify the step up auth
         return ((ContractExecutionProfile)getProfile()).conditionalStepUpNotify(this);
      }

      // Didn't notify for step up auth, return false
      return false;
   }


   /**
    * @return whether or not we are forcing authentication.
    */
   @Override
   public boolean isForceAuth()
   {
      return m_forceAuth;
   }


   /**
    * @param forceAuth If true, will force re-authentication
    */
   @Override
   public void setForceAuth(boolean forceAuth)
   {
      m_forceAuth = forceAuth;
   }

   /**
    * The identifier for the authentication class context used for auditing and logging purposes.
    * @return the authentication tracking identifier for the class context.
    */
   @Override
   public String getAuthTrackingId()
   {
      // Return tracking identifier value
      return StringUtil.isDefined(m_authTrackingId) ? m_authTrackingId : getSession().getAuthTrackingId();
   }

   /**
    * The identifier provided will be used for auditing and logging purposes of the authentication flow only. The
    * identifier is not guaranteed to persist to the Session's authentication tracking identifier.
    * @param authTrackingId   The identifier that should be used for the authentication class context.
    *
    * @throws IllegalArgumentException  If null or empty is passed for the authentication tracking identifier
    */
   @Override
   public void setAuthTrackingId(String authTrackingId)
   {
      // Fail if the identifier is null or empty.
      if (!StringUtil.isDefined(authTrackingId))
      {
         throw new IllegalArgumentException("Authentication tracking identifier value may not be null or empty");
      }

      // Override the default tracking identifier
      m_authTrackingId = authTrackingId;
   }

   /**
    * Returns the current authentication tracking identifier override value if set, otherwise null
    */
   protected String getAuthTrackingIdOverride()
   {
      // Return tracking identifier value if set, otherwise return null
      return m_authTrackingId;
   }

   /**
    * Creates a failed authentication audit for the current authentication class.
    *
    * @param authClass  The authentication class we are auditing a failure for.
    * @param methodName Identifier used for the audit when no failed principal is known.
    */
   @Override
   public void auditFailedAuthentication(AuthenticationClass<?> authClass, String methodName)
   {
      // If we need to do auditing, build the failure portion
      if (isFailure() && getService().getLogging().isAuditableInfo(XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT))
      {
         // Get the failed user information from the auth class context
         String user = getFailedPrincipalIdentifier();

         // If identifier is not set, then set an unknown user identifier
         if (null == user)
         {
            // With no recorded failed principal, the method name or a fixed unknown-user label
            // names the initiator in the audit.
            user = StringUtil.isDefined(methodName) ? methodName : UNKNOWN_USER;
         }

         // Default empty host string
         String host = "";

         // Get the failed user information and host information
         String failedPrincipalGuid = getFailedPrincipalGuid();
         // The host stays an empty string when no request context is bound to this thread.
         OSPRequestContext requestContext = OSPRequestContext.getThreadLocal();
         if (requestContext != null)
         {
            host = LogEntry.constructHostString(requestContext.getAuditData(),
               InitiatorFields.FIELD_INITIATORSYSNAME, InitiatorFields.FIELD_INITIATORSYSADDR,
               InitiatorFields.FIELD_INITIATORPORT);
         }

         // Construct the logging message
         String logMessage = MessageFormat.format(LOGIN_MESSAGE_TEMPLATE, user, host);

         // Build and populate the audit event
         AuditEvent event = getService().getLogging().buildAuthenticationAudit(
               XdasTaxonomy.XDAS_AE_AUTHENTICATE_ACCOUNT, Level.INFO);
         event.eventDescription(logMessage).initiatorName(user).initiatorId(failedPrincipalGuid).xdasOutcome(getXdasOutcome());

         // put any messages into the audit message
         if (null != getException())
         {
            // add possible loggable and localized exception messages to the audit event
            NIDPLogging.messages(event, getService(), getException().getLocalizableMessages(null),
               getException().getLoggableMessages(null));
         }

         // If the user session is set, place the session ID in the message
         if (null != getSession())
         {
            event.put(SessionFields.OIDP_FIELD_SESSIONID, getSession().getImmutableId());
         }

         // Initialize entity and trusted provider fields. Both are optional.
         String entityId = null;
         String entityName = null;
         String trustedProviderId = null;
         String providerId = null;
         String trustedProviderName = null;

         // Initialize contract and method fields
         String contractId = null;
         String contractName = null;
         String contractUri = null;
         String authMethodName = null;
         String authMethodId = null;

         // Determine the authentication contract URI and action name set for this authentication request
         AuthenticationContract contract = getContract();
         if (null != contract)
         {
            contractId = contract.getId();
            contractUri = contract.getUri();
            contractName = contract.getName();
         }

         // Identify the method/association, card, and method card that is executing
         ContractExecutable executingMethod = getContractExecutable();
         if (executingMethod != null)
         {
            authMethodId = executingMethod.getId();
            authMethodName = executingMethod.getName();
         }

         // If we have a request, then pull back the entity and trusted provider information for the request
         AuthnRequest request = getAuthnRequest();
         if (null != request)
         {
            // Get and apply entity information (if available) for failed request
            TrustedProviderProtocol protocol = request.getMeDescriptor();
            if (null != protocol)
            {
               entityName = protocol.getClass().getSimpleName();
               entityId = protocol.getProviderID();
            }

            // Get and apply trusted provider information (if available) for failed request
            TrustedProvider trustedProvider = request.getProvider();
            if (null != trustedProvider)
            {
               // Set trusted provider ID and name for logging
               trustedProviderId = trustedProvider.getId();
               providerId = trustedProvider.getProviderID();
               trustedProviderName = trustedProvider.getDisplayName(getService());

               // Use AuthenticationCard display name for audit message if only one AuthnCard is associated with the IdP
               // and that the card's display name is defined
               Collection<? extends AuthenticationCard> providerAuthnCards = trustedProvider.getAuthenticationCards();

               // The card's display name replaces the provider name only when the provider has
               // exactly one card whose display name is defined.
               if (1 == providerAuthnCards.size())
               {
                  // Get the one and only authn card for the provider
                  AuthenticationCard authnCard = providerAuthnCards.iterator().next();

                  if (StringUtil.isDefined(authnCard.getDisplayName()))
                  {
                     // Overwrite trusted provider name w/ provider's card display name
                     trustedProviderName = authnCard.getDisplayName();
                  }
               }
            }
         }

         // get the correlation Ids from the localizable users messages
         String correlationId = null;
         if (null != getException())
         {
            // Multiple correlation ids are joined with ", " into a single id for the event.
            correlationId = StringUtil.toSingleString(getException().getCorrelationIds(null), ", ");
         }

         if (null != correlationId)
         {
            event.setCorrelationId(correlationId);
         }

         String observerName = this.getClass().getSimpleName();
         event.observerName(observerName).targetName(trustedProviderName);

         // Set entity-related fields in log event
         event.put(EntityFields.OIDP_FIELD_ENTITYID, entityId);
         event.put(EntityFields.OIDP_FIELD_ENTITYNAME, entityName);
         event.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERID, trustedProviderId);
         event.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERPROVIDERID, providerId);
         event.put(EntityFields.OIDP_FIELD_TRUSTEDPROVIDERNAME, trustedProviderName);

         // Place the method information into the log event
         event.put(ContractFields.OIDP_FIELD_AUTHCONTRACTURI, contractUri);
         event.put(ContractFields.OIDP_FIELD_AUTHCONTRACTID, contractId);
         event.put(ContractFields.OIDP_FIELD_AUTHCONTRACTNAME, contractName);
         // Both the method id and the method name are put under the same field key, so the name
         // written second is what the event keeps.
         event.put(ContractFields.OIDP_FIELD_AUTHMETHODNAME, authMethodId);
         event.put(ContractFields.OIDP_FIELD_AUTHMETHODNAME, authMethodName);

         // Audit the failed authentication attempt
         getService().getLogging().audit(event);
      }
   }

   @Override
   public void putLogoutRedirect(HasLogoutRedirect logoutRedirect)
         throws IllegalArgumentException
   {
      if (logoutRedirect != null)
      {
         if (!StringUtil.isDefined(logoutRedirect.getUrl()))
         {
            throw new IllegalArgumentException("Missing URL for logout redirect");
         }

         if (!StringUtil.isDefined(logoutRedirect.getReturnParamName()))
         {
            throw new IllegalArgumentException("Missing return parameter name for logout redirect");
         }

         if (m_logoutRedirects == null)
         {
            // Created on first use; LinkedHashSet keeps insertion order and drops equal
            // duplicates.
            m_logoutRedirects = new LinkedHashSet<>();
         }

         m_logoutRedirects.add(logoutRedirect);
      }
   }

   @Override
   public Collection<? extends HasLogoutRedirect> getLogoutRedirects()
   {
      return m_logoutRedirects != null
         ? Collections.unmodifiableCollection(m_logoutRedirects)
         : Collections.emptyList();
   }

   /**
    * buildString override;
    * @param  buffer  String buffer to build
    * @param  level  Indent level
    * @return formatted Authentication Class context content
    */
   @Override
   public StringBuilder buildString(StringBuilder buffer, int level)
   {
      super.buildString(buffer, level);

      StringUtil.toString(buffer, "Following a previous method", isFirstCallAfterPrevMethod(), level + 1);
      StringUtil.toString(buffer, "Credential", getCredentials(), level + 1);
      // The outcome is cast so the enum overload of toString is chosen.
      StringUtil.toString(buffer, "XDAS outcome", (XMLEnum) getXdasOutcome(), level + 1);
      StringUtil.toString(buffer, "Password expiration check", isExpireCheck(), level + 1);
      StringUtil.toString(buffer, "Defines user", isDefinesUser(), level + 1);
      StringUtil.toString(buffer, "First pass", isFirstExecution(), level + 1);
      StringUtil.toStringAbbreviated(buffer, "Previous principal", getPrincipalFromPreviousMethod(), level + 1);
      StringUtil.toStringAbbreviated(buffer, "Contract", getContract(), level + 1);
      StringUtil.toStringAbbreviated(buffer, "Contract executable", getContractExecutable(), level + 1);
      StringUtil.toStringAbbreviated(buffer, "Password exception", getPasswordException(), level + 1);
      StringUtil.toString(buffer, "Failed login attempts", getFailedPrincipalLoginAttempts(), level + 1);
      StringUtil.toString(buffer, "Failed principal GUID", getFailedPrincipalGuid(), level + 1);
      StringUtil.toString(buffer, "Failed login ID", getFailedPrincipalIdentifier(), level + 1);
      StringUtil.toString(buffer, "Auth tracking identifier override", getAuthTrackingIdOverride(), level + 1);
      StringUtil.toStringLabeled(buffer, "Logout redirects", getLogoutRedirects(), level + 1);
      return buffer;
   }

}
