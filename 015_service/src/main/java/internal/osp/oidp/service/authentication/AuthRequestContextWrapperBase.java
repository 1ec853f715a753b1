/*
 * Forwards every AuthRequestContext call to one wrapped context fixed at construction, so a
 * subclass can override selected methods and inherit plain forwarding for the rest. The wrapper
 * keeps no request state of its own: session, properties stack, principal, page, redirect,
 * exception, instance values, methods and contract parameters all live in the delegate, so changes
 * made through the wrapper or directly on the delegate are seen by both. Only toString is not
 * forwarded; it is built here from this object's own buildString.
 */
package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.exception.CoreException;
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

/**
 * Base class for wrappers around an {@link AuthRequestContext}.
 * <p>
 * This class delegates all method calls to the wrapped instance.
 * Subclasses may override the behavior of particular methods.
 *
 * @param <T>
 *            type of the wrapped context.
 */
public class AuthRequestContextWrapperBase<T extends AuthRequestContext>
  implements AuthRequestContext
{
  /*
   * Delegate instance. Never null.
   */
  private final T m_delegate;


  /**
   * Constructs a new instance.
   *
   * @param p_Delegate
   *            delegate. Never null.
   */
  protected AuthRequestContextWrapperBase (final T p_Delegate)
  {
    // The delegate is stored without a check, so a null delegate only fails with a
    // NullPointerException on the first forwarded call.
    m_delegate = p_Delegate;
  }


  /**
   * Returns the delegate instance.
   * 
   * @return delegate. Never null.
   */
  protected T getDelegate ()
  {
    // The field is private, so subclass overrides reach the wrapped context through this accessor,
    // typically adding their own behaviour and then forwarding here.
    return m_delegate;
  }


  @Override
  public Profile getProfile ()
  {
    return getDelegate ().getProfile ();
  }

  @Override
  public NIDPAuthenticationService getService ()
  {
    return getDelegate ().getService ();
  }

  @Override
  public HttpServletRequest getRequest ()
  {
    return getDelegate ().getRequest ();
  }

  @Override
  public HttpServletResponse getResponse ()
  {
    return getDelegate ().getResponse ();
  }

  @Override
  public NIDPSession getSession ()
  {
    return getDelegate ().getSession ();
  }

  @Override
  public void setSession (final NIDPSession p_Session)
  {
    // Replaces the session on the delegate itself, so every other wrapper around the same delegate
    // sees the new session.
    getDelegate ().setSession (p_Session);
  }

  @Override
  public NIDPSessionData getSessionData ()
  {
    return getDelegate ().getSessionData ();
  }


  @Override
  public Properties getProperties ()
  {
    return getDelegate ().getProperties ();
  }

  @Override
  public String getProperty (final String p_Name)
  {
    return getDelegate ().getProperty (p_Name);
  }

  @Override
  public void pushProperties ()
  {
    // Push and pop act on the delegate's single properties stack, so a push through the wrapper
    // may be matched by a pop on the delegate or another wrapper of it.
    getDelegate ().pushProperties ();
  }

  @Override
  public Properties popProperties ()
  {
    return getDelegate ().popProperties ();
  }

  @Override
  public String getReturnUrl ()
  {
    return getDelegate ().getReturnUrl ();
  }

  @Override
  public UriConstructor getContractContinueUrl ()
  {
    // Whatever the delegate builds is returned unchanged; AuthRequestContextImpl creates a fresh
    // UriConstructor from its factory on each call.
    return getDelegate ().getContractContinueUrl ();
  }


  @Override
  public Locale getLocale ()
  {
    return getDelegate ().getLocale ();
  }


  @Override
  public NIDPPrincipal getPrincipal ()
  {
    return getDelegate ().getPrincipal ();
  }

  @Override
  public void setPrincipal (final NIDPPrincipal p_principal)
  {
    getDelegate ().setPrincipal (p_principal);
  }


  @Override
  public AuthState showError (final NIDPError p_message)
  {
    // The delegate decides the resulting state; AuthRequestContextImpl stores the message on the
    // session and returns SHOW_PAGE.
    return getDelegate ().showError (p_message);
  }


  @Override
  public CoreException getException ()
  {
    return getDelegate ().getException ();
  }

  @Override
  public void setException (final CoreException p_exceptionToThrow)
  {
    getDelegate ().setException (p_exceptionToThrow);
  }

  @Override
  public PageToShow getPageToShow ()
  {
    return getDelegate ().getPageToShow ();
  }

  @Override
  public void setPageToShow (final PageToShow p_PageToShow)
  {
    getDelegate ().setPageToShow (p_PageToShow);
  }

  @Override
  public String getRedirect ()
  {
    return getDelegate ().getRedirect ();
  }

  @Override
  public void setRedirect (final String p_RedirectUrl)
  {
    getDelegate ().setRedirect (p_RedirectUrl);
  }


  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final Object p_Value)
  {
    // Values are keyed in the delegate by owner identity plus name, and the wrapper is a distinct
    // object, so a value stored with the wrapper as owner cannot be read back with the delegate as
    // owner, or the reverse.
    getDelegate ().setInstanceValue (p_Instance, p_Name, p_Value);
  }

  @Override
  public <V> V getInstanceValue (final Object p_Instance, final String p_Name, final Class<? extends V> p_Type)
  {
    return getDelegate ().getInstanceValue (p_Instance, p_Name, p_Type);
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final boolean p_Value)
  {
    // Primitive overloads forward the primitive as is, leaving boxing to the delegate, so the
    // delegate's typed getters find a value of the matching wrapper type.
    getDelegate ().setInstanceValue (p_Instance, p_Name, p_Value);
  }

  @Override
  public boolean getInstanceValueBoolean (final Object p_Instance, final String p_Name, final boolean p_Default)
  {
    return getDelegate ().getInstanceValueBoolean (p_Instance, p_Name, p_Default);
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final int p_Value)
  {
    getDelegate ().setInstanceValue (p_Instance, p_Name, p_Value);
  }

  @Override
  public int getInstanceValueInt (final Object p_Instance, final String p_Name, final int p_Default)
  {
    return getDelegate ().getInstanceValueInt (p_Instance, p_Name, p_Default);
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final long p_Value)
  {
    getDelegate ().setInstanceValue (p_Instance, p_Name, p_Value);
  }

  @Override
  public long getInstanceValueLong (final Object p_Instance, final String p_Name, final long p_Default)
  {
    return getDelegate ().getInstanceValueLong (p_Instance, p_Name, p_Default);
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final String p_Value)
  {
    // Passing the String typed argument selects the delegate's String overload rather than the
    // Object one.
    getDelegate ().setInstanceValue (p_Instance, p_Name, p_Value);
  }

  @Override
  public String getInstanceValueString (final Object p_Instance, final String p_Name)
  {
    return getDelegate ().getInstanceValueString (p_Instance, p_Name);
  }

  @Override
  public String getInstanceValueString (final Object p_Instance, final String p_Name, final String p_Default)
  {
    return getDelegate ().getInstanceValueString (p_Instance, p_Name, p_Default);
  }

  @Override
  public Collection<? extends AuthContextMethod> getAuthMethods ()
  {
    // The delegate's collection is passed through; AuthRequestContextImpl returns an unmodifiable
    // view, so callers add methods only through addAuthMethod.
    return getDelegate ().getAuthMethods ();
  }

  @Override
  public void addAuthMethod (final AuthContextMethod p_authMethod)
  {
    getDelegate ().addAuthMethod (p_authMethod);
  }

  @Override
  public Map<? extends String, ? extends String> getFulfilledContractParameters ()
  {
    return getDelegate ().getFulfilledContractParameters ();
  }

  @Override
  public void addFulfilledContractParameter (final String p_name, final String p_value)
  {
    getDelegate ().addFulfilledContractParameter (p_name, p_value);
  }

  @Override
  public StringBuilder buildString (final StringBuilder p_Builder, final int p_nLevel)
  {
    // The delegate's return value is ignored and the caller's builder is returned, so the result
    // is always the same builder that was passed in.
    getDelegate ().buildString (p_Builder, p_nLevel);
    return p_Builder;
  }


  @Override
  public final String toString ()
  {
    // Final, and it calls this object's buildString at level 0, so a subclass that overrides
    // buildString also changes what toString prints.
    return buildString (new StringBuilder (), 0).toString ();
  }
}
