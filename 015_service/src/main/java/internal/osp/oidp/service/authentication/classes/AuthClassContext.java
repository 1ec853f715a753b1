package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthRequestContext;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.policy.HasEffectivePrincipal;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;

import java.util.Collection;
import java.util.Locale;

/**
 * interface AuthClassContext defines generic properties used in Authentication Class methods
 * execution and authentication;
 *
 * - isFirstCallAfterPrevMethod is a flag indicating the case: the current method is selected directly in "next" step after a previous method;
 *                          in this case it is the first perform (first run) in this Association;
 *
 * - credentials - stored credentials for processing by other authentication methods;
 *
 * - XDAS auditing outcome associated with methods interaction;
 */
public interface AuthClassContext extends AuthRequestContext, HasEffectivePrincipal
{
   /**
    * Property key shared by callers of this interface; the value is read from the context
    * properties by name.
    */
   String PROPERTY_SHOW_CONTRACT_SELECT_ONLY = "showContractSelectOnly";

   /**
    * return isFirstCallAfterPrevMethod flag
    */
   boolean isFirstCallAfterPrevMethod();


   /**
    * @return unmodifiable collection of Credentials
    */
   Collection<? extends AttributeSourceValue> getCredentials();

   /**
    * @param key    The key value identifying the credential
    * @param value  The string value of the credential
    */
   void addCredential(String key, CharSequence value);

   /**
    * Clears any stored Credentials
    */
   void clearCredentials();

   /**
    * @return true if the processing of authentication methods in this AC has failed;
    */
   boolean isFailure();

   /**
    * If passed in outcome is null, a failure (!XdasOutcome.XDAS_OUT_SUCCESS) will be set as the outcome.
    *
    * @param xdasOutcome The outcome of authentication to set for this class
    */
   void setFailure(XdasOutcome xdasOutcome);

   /**
    * get XDAS auditing outcome associated with methods interaction;
    */
   XdasOutcome getXdasOutcome();

   /**
    * Retrieve the {@link CoreException} set for this class if any present, null otherwise.
    * This will only be set if the {@link AuthenticationMethod} class used for this class threw the exception and
    * tagged it as being a "Password" exception
    */
   CoreException getPasswordException();

   /**
    * @param ex   The password exception to set into this class
    */
   void setPasswordException(CoreException ex);

   /**
    * Get number of failed login attempts for a principal.
    *
    * @return the number of failed logins.
    */
   int getFailedPrincipalLoginAttempts();


   /**
    * add message and loggable message to Authentication Class context;
    *
    * @param user - message to user
    * @param log - loggable message
    */
   void addMessages(LocalizableMessage user, LoggableMessage log);

   /**
    * add a user message to context AUTH messages. Method class is
    * assigned automatically.
    *
    * @param user  message to user
    */
   void addMessage(LocalizableMessage user);

   /**
    * add a loggable message to context AUTH messages. Method class is
    * assigned automatically.
    *
    * @param log   loggable message to logs
    */
   void addLoggingMessage(LoggableMessage log);

   /**
    * Returns null when no messages have been collected, not an empty string.
    */
   String getLoggableMessageCorrelationIds(String separator);

   /**
    * Returns null when no messages have been collected, not an empty string.
    */
   String getLoggingMessageSystemIds(String separator);

   /**
    * @return true if user localized messages collection is not empty
    */
   boolean userMessageExists();

   /**
    * Return strings for user message concatenated into a single string.
    *
    * @param locale
    * @param lineSeparator
    * @return  message to user
    */
   String getUserMessage(Locale locale, String lineSeparator);

   /**
    * Clear all user localized messages collected in this context;
    */
   void clearUserMessages();

   /**
    * Clear all loggable messages collected in this context;
    */
   void clearLoggingMessages();

   /**
    * @return flag indicating we're doing an "expiration check" on this auth class
    */
   boolean isExpireCheck();

   /**
    * @param expireCheck  Set whether or not this auth class is doing an "expiration check".
    *                     When this is set to true, it indicates a password expiration check
    *                     is being made on the auth class (i.e. local, ldap, ldaprole)
    */
   void setIsExpireCheck(boolean expireCheck);

   /**
    * @return flag indicating we're doing an "defines user" on this auth class
    */
   boolean isDefinesUser();

   /**
    * @param definesUser  Set whether or not this auth class is doing an "defines user".
    *                     When this is set to true, it indicates a defines user check
    *                     is being made on the auth class (i.e. local, ldap, ldaprole)
    */
   void setDefinesUser(boolean definesUser);

   /**
    * @return the original authentication request object
    */
   AuthnRequest getAuthnRequest();

   /**
    * @param authnRequest  Set the original authentication request object
    */
   void setAuthnRequest(AuthnRequest authnRequest);

   /**
    * Get Principal from previous authentication method;
    *
    * @return valid NIDPPrincipal value obtained from previous authentication method; null otherwise;
    */
   NIDPPrincipal getPrincipalFromPreviousMethod();

   /**
    * @param principal   Set the principal that was returned from executing a previous authentication method
    */
   void setPrincipalFromPreviousMethod(NIDPPrincipal principal);

   /**
    * @return AuthenticationContract for this ClassContext
    */
   AuthenticationContract getContract();

   /**
    * @param contract   Set the {@link AuthenticationContract} (if applicable) that is being executed
    */
   void setContract(AuthenticationContract contract);

   /**
    * @return ContractExecutable for this ClassContext
    */
   ContractExecutable getContractExecutable();

   /**
    * @param executable   The {@link ContractExecutable} that is being executed
    */
   void setContractExecutable(ContractExecutable executable);

   /**
    * @return flag indicating if this class execution 'isFirstExecution' - i.e. for authentication cards
    */
   boolean isFirstExecution();

   /**
    * Set a flag indicating this class execution 'isFirstExecution' - i.e. for authentication cards
    *
    * @param firstTime  the flag indicating if this class execution 'isFirstExecution' - i.e. for authentication cards
    */
   void setFirstExecution(boolean firstTime);


   /**
    * Method that indicates if an step up auth has already occurred, and thus we want to check to see if we notify the user
    * @return  if an auth method has been re-executed for step up
    */
   public boolean isStepUpAuth();


   /**
    * Method that indicates to the authentication class context that we need step up authentication notification
    * @param stepUpAuth  if the auth method needs to be re-executed for step up
    */
   public void setStepUpAuth(boolean stepUpAuth);

   /**
    * Returns false when the profile does not handle step-up notification, so callers cannot tell
    * "not notified" from "no handler".
    */
   boolean notifyStepUpAuth();


   /**
    * @return whether or not we are forcing authentication.
    */
   boolean isForceAuth();


   /**
    * @param isForceAuth If true, will force re-authentication
    */
   void setForceAuth(boolean isForceAuth);

   /**
    * @return the authentication tracking identifier for the class context.
    */
   String getAuthTrackingId();

   /**
    * @param id   The identifier that should be used for the authentication class context. The identifier
    *             provided will be used for auditing and logging purposes of the authentication flow only. The
    *             identifier is not guaranteed to persist to the Session's authentication tracking identifier.
    */
   void setAuthTrackingId(String id);

   /**
    * Only audits when the context is in a failure state; methodName stands in as the user name
    * when no failed principal was recorded.
    */
   void auditFailedAuthentication(AuthenticationClass<?> authClass, String methodName);

   /**
    * A null redirect is ignored, while one without a URL or return parameter name is rejected, so
    * stored redirects always carry both.
    */
   void putLogoutRedirect(HasLogoutRedirect logoutRedirect) throws IllegalArgumentException;

   /**
    * Never returns null; an empty collection comes back when nothing was added.
    */
   Collection<? extends HasLogoutRedirect> getLogoutRedirects();
}
