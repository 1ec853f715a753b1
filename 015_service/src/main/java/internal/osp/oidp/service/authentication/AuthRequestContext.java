/*
 * Declares the per-request state of an authentication exchange: the profile and service, the
 * servlet request and response, the session and its data, the properties, the principal and
 * locale, the error or exception, and the outcome as a page to show or a redirect. It also carries
 * values stored per object instance under a key, the authentication methods in play, and the
 * contract parameters already fulfilled. Because it extends HasBuildString, every implementation
 * must also supply buildString.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.osp.framework.PageToShow;
import internal.osp.oidp.configuration.auth.AuthContextMethod;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.Profile;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public interface AuthRequestContext
extends HasBuildString
{
    public Profile getProfile ();
    
    public NIDPAuthenticationService getService ();

    public HttpServletRequest getRequest ();
    
    public HttpServletResponse getResponse ();

    public NIDPSession getSession ();

    public void setSession (NIDPSession authSession);

    public NIDPSessionData getSessionData ();
    
    public Properties getProperties ();
    
    public String getProperty (String name);
    
    public void pushProperties ();
    
    public Properties popProperties ();
    
    public String getReturnUrl ();

    public UriConstructor getContractContinueUrl ();

    public NIDPPrincipal getPrincipal ();
    
    public void setPrincipal (NIDPPrincipal principal);
    
    public Locale getLocale ();

    /**
     * Returns an AuthState, so a caller can hand the result of reporting an error straight back as
     * its next state.
     */
    public AuthState showError (NIDPError message);
    
    public CoreException getException ();
    
    public void setException (CoreException exception);
    
    public PageToShow getPageToShow ();
    
    public void setPageToShow (PageToShow pageToShow);
    
    public String getRedirect ();
    
    public void setRedirect (String redirectUrl);
    
    public void setInstanceValue (Object instance, String key, Object value);
    
    /**
     * Typed retrieval: the caller passes the class it expects, and values are scoped by both the
     * owning instance and the key.
     */
    public <T> T getInstanceValue (Object instance, String key, Class<? extends T> clazz);
    
    public void setInstanceValue (Object instance, String key, boolean value);
    
    /**
     * The primitive and String getters take a default to return when no value is stored;
     * getInstanceValueString also has an overload without one.
     */
    public boolean getInstanceValueBoolean (Object instance, String key, boolean defaultValue);
    
    public void setInstanceValue (Object instance, String key, int value);
    
    public int getInstanceValueInt (Object instance, String key, int defaultValue);
    
    public void setInstanceValue (Object instance, String key, long value);
    
    public long getInstanceValueLong (Object instance, String key, long defaultValue);
    
    public void setInstanceValue (Object instance, String key, String value);
    
    public String getInstanceValueString (Object instance, String key);
    
    public String getInstanceValueString (Object instance, String key, String defaultValue);
    
    /**
     * The wildcard element type means callers cannot add non-null elements through the returned
     * collection; additions go through addAuthMethod.
     */
    public Collection<? extends AuthContextMethod> getAuthMethods ();
    
    public void addAuthMethod (AuthContextMethod authMethod);
    
    /**
     * As with getAuthMethods, the wildcard types block putting non-null entries through the
     * returned map, so additions go through addFulfilledContractParameter.
     */
    public Map<? extends String,? extends String> getFulfilledContractParameters ();
    
    public void addFulfilledContractParameter (String param, String value);
}
