/*
 * Forwards each AuthClassContext method here unchanged to the delegate obtained through
 * getDelegate from AuthRequestContextWrapperBase, and keeps no state of its own. A subclass
 * overrides only the calls it wants to change, as AuthClassContextWithHelper does with
 * buildString, while every other call still reaches the delegate. Because each setter writes
 * straight through, code holding the delegate directly sees the same changes at once, and each
 * getter returns whatever the delegate currently holds.
 */
package internal.osp.oidp.service.authentication.classes;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.AuthRequestContextWrapperBase;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.ContractExecutable;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;

import java.util.Collection;
import java.util.Locale;

public class AuthClassContextWrapper
    extends AuthRequestContextWrapperBase<AuthClassContext>
    implements AuthClassContext
{

    /**
     * Protected, so instances come only from subclasses or this package; the delegate is handed to
     * the base class, and every method below reaches it through getDelegate.
     */
    protected AuthClassContextWrapper(AuthClassContext delegate)
    {
        super(delegate);
    }

    public boolean isFirstCallAfterPrevMethod()
    {
        return getDelegate().isFirstCallAfterPrevMethod();
    }

    /**
     * Returned exactly as the delegate gives it, with no copy or filtering here, so whether it
     * reflects later addCredential or clearCredentials calls depends on the delegate.
     */
    public Collection<? extends AttributeSourceValue> getCredentials()
    {
        return getDelegate().getCredentials();
    }

    public void addCredential(String key, CharSequence value)
    {
        getDelegate().addCredential(key, value);
    }

    public void clearCredentials()
    {
        getDelegate().clearCredentials();
    }

    public boolean isFailure()
    {
        return getDelegate().isFailure();
    }

    /**
     * The outcome is written into the delegate, so isFailure and getXdasOutcome read it back from
     * the same place and no local flag can drift out of step.
     */
    public void setFailure(XdasOutcome xdasFailureCode)
    {
        getDelegate().setFailure(xdasFailureCode);
    }

    public XdasOutcome getXdasOutcome()
    {
        return getDelegate().getXdasOutcome();
    }

    public CoreException getPasswordException()
    {
        return getDelegate().getPasswordException();
    }

    /**
     * Kept apart from setException and getException in the delegate; this wrapper does not link
     * the two exceptions.
     */
    public void setPasswordException(CoreException passwordException)
    {
        getDelegate().setPasswordException(passwordException);
    }

    public void setException(CoreException exception)
    {
        getDelegate().setException(exception);
    }

    public CoreException getException()
    {
        return getDelegate().getException();
    }

    public int getFailedPrincipalLoginAttempts()
    {
        return getDelegate().getFailedPrincipalLoginAttempts();
    }

    /**
     * Both messages go over in one delegate call, so the delegate alone decides how the user and
     * logging messages are paired.
     */
    public void addMessages(LocalizableMessage uMsg, LoggableMessage lMsg)
    {
        getDelegate().addMessages(uMsg, lMsg);
    }

    public void addMessage(LocalizableMessage m)
    {
        getDelegate().addMessage(m);
    }

    public void addLoggingMessage(LoggableMessage m)
    {
        getDelegate().addLoggingMessage(m);
    }

    /**
     * The separator passes through untouched; joining the ids, and what comes back when there are
     * none, is up to the delegate.
     */
    public String getLoggableMessageCorrelationIds(String separator)
    {
        return getDelegate().getLoggableMessageCorrelationIds(separator);
    }

    public String getLoggingMessageSystemIds(String separator)
    {
        return getDelegate().getLoggingMessageSystemIds(separator);
    }

    public boolean userMessageExists()
    {
        return getDelegate().userMessageExists();
    }

    /**
     * Locale and delimiter are passed as given, so choosing the translation and joining several
     * messages both happen in the delegate.
     */
    public String getUserMessage(Locale locale, String delimiter)
    {
        return getDelegate().getUserMessage(locale, delimiter);
    }

    public void clearUserMessages()
    {
        getDelegate().clearUserMessages();
    }

    public void clearLoggingMessages()
    {
        getDelegate().clearLoggingMessages();
    }

    public boolean isExpireCheck()
    {
        return getDelegate().isExpireCheck();
    }

    /**
     * The setter name differs from the getter isExpireCheck, but both reach the same delegate
     * value.
     */
    public void setIsExpireCheck(boolean isExpire)
    {
        getDelegate().setIsExpireCheck(isExpire);
    }
    
    public boolean isDefinesUser()
    {
        return getDelegate().isDefinesUser();
    }

    public void setDefinesUser(boolean definesUser)
    {
        getDelegate().setDefinesUser(definesUser);
    }

    public AuthnRequest getAuthnRequest()
    {
        return getDelegate().getAuthnRequest();
    }

    public void setAuthnRequest(AuthnRequest request)
    {
        getDelegate().setAuthnRequest(request);
    }

    public NIDPPrincipal getPrincipalFromPreviousMethod()
    {
        return getDelegate().getPrincipalFromPreviousMethod();
    }

    public void setPrincipalFromPreviousMethod(NIDPPrincipal prevMethodPrincipal)
    {
        getDelegate().setPrincipalFromPreviousMethod(prevMethodPrincipal);
    }

    /**
     * No setter exists for this in the wrapper; the returned principal is whatever the delegate
     * holds or derives.
     */
    public NIDPPrincipal getEffectivePrincipal()
    {
        return getDelegate().getEffectivePrincipal();
    }

    public AuthenticationContract getContract()
    {
        return getDelegate().getContract();
    }

    public void setContract(AuthenticationContract contract)
    {
        getDelegate().setContract(contract);
    }

    public ContractExecutable getContractExecutable()
    {
        return getDelegate().getContractExecutable();
    }

    /**
     * The contract and its executable are set by separate calls, and this wrapper does not check
     * that they match.
     */
    public void setContractExecutable(ContractExecutable contractExecutable)
    {
        getDelegate().setContractExecutable(contractExecutable);
    }

    public boolean isFirstExecution()
    {
        return getDelegate().isFirstExecution();
    }

    public void setFirstExecution(boolean firstExecution)
    {
        getDelegate().setFirstExecution(firstExecution);
    }

    public String getProperty(String key)
    {
        return getDelegate().getProperty(key);
    }

    public boolean isStepUpAuth()
    {
        return getDelegate().isStepUpAuth();
    }

    @Override
    public void setStepUpAuth(boolean isStepUpAuth)
    {
        getDelegate().setStepUpAuth(isStepUpAuth);
    }

    @Override
    public boolean notifyStepUpAuth()
    {
        // The boolean comes straight from the delegate and is not combined with isStepUpAuth here.
        return getDelegate().notifyStepUpAuth();
    }

    public boolean isForceAuth()
    {
        return getDelegate().isForceAuth();
    }

    public void setForceAuth(boolean isForceAuth)
    {
        getDelegate().setForceAuth(isForceAuth);
    }

    public String getAuthTrackingId()
    {
        return getDelegate().getAuthTrackingId();
    }

    public void setAuthTrackingId(String authTrackingId)
    {
        getDelegate().setAuthTrackingId(authTrackingId);
    }

    /**
     * The requestor goes through as the caller passed it, so the delegate's audit sees the calling
     * authentication class and not this wrapper.
     */
    public void auditFailedAuthentication(AuthenticationClass<?> requestor, String notesForXdas)
    {
        getDelegate().auditFailedAuthentication(requestor, notesForXdas);
    }

    /**
     * Redirects added here land in the delegate, so getLogoutRedirects lists them whether it is
     * called on the wrapper or on the delegate itself.
     */
    public void putLogoutRedirect(HasLogoutRedirect hasLogoutRedirect)
    {
        getDelegate().putLogoutRedirect(hasLogoutRedirect);
    }

    public Collection<? extends HasLogoutRedirect> getLogoutRedirects()
    {
        return getDelegate().getLogoutRedirects();
    }
}
