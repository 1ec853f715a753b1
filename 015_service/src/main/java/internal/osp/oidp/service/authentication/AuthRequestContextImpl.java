package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.uri.UriConstructorFactory;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.PropertiesUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.OSPRequestContext;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

/**
 * Context of a single authentication request.
 */
public class AuthRequestContextImpl
  implements AuthRequestContext
{
  /*
   * Profile that contains the transaction.
   */
  private final Profile m_profile;

  /*
   * Session for the current client.
   */
  private NIDPSession m_session;

  /*
   * The URL to which the client should be returned
   * when the authentication process is complete.
   */
  private final String m_returnUrl;

  /*
   * Properties used for the transaction.
   */
  private Properties m_properties;

  /*
   * Stack of properties states.  State should be pushed before
   * modifying the properties to ensure that properties don't
   * leak between methods if one of them throws an exception.
   */
  private final Stack<Properties> m_propertiesStack = new Stack<Properties> ();

  /*
   * Factory for instances of {@link UriConstructor} that will construct
   * the URL invoked when the authentication method can continue to fulfill
   * the SP's contract.
   */
  private final UriConstructorFactory m_contractContinueFactory;

  /*
   * Values stored with a particular instance and name.
   */
  private final Map<InstanceValueKey, Object> m_instanceValues = new HashMap<InstanceValueKey, Object> ();

  /*
   * Locale of the client.
   */
  private final Locale m_locale;

  /*
   * When a method authenticates the client, that method is saved here.
   */
  private final Collection<AuthContextMethod> m_authMethods = new ArrayList<AuthContextMethod> ();

  /*
   * Set of parameters for methods in the authentication context class
   * requested by the SP.
   */
  private Map<String, String> m_fulfilledContractParameters;

  // ----------------------------------------------------------------------
  // Request-scoped fields

  /*
   * Principal representing the user who wants to authenticate.
   */
  private NIDPPrincipal m_principal;

  /*
   * Page that will be shown to the user, or null.
   */
  private PageToShow m_PageToShow;

  /*
   * URL to which the client should be redirected, or null
   * if the authentication request is complete.
   */
  private String m_redirectUrl;

  /*
   * Exception that can be thrown if authentication fails.
   */
  private CoreException m_exception;


  /**
   * Constructs a new instance.
   *
   * @param p_Profile
   *            profile that has the authentication transaction. Never null.
   *
   * @param p_Properties
   *            properties for the authentication. May be null.
   *
   * @param p_ReturnUrl
   *            Return URL passed in the authentication request. May be null.
   *
   * @param p_ContinueFactory
   *            Factory for creating the URL for a contract continuation
   *            callback.
   */
  public AuthRequestContextImpl (final Profile p_Profile, final Properties p_Properties, final String p_ReturnUrl, final UriConstructorFactory p_ContinueFactory)
  {
    m_profile = p_Profile;
    // The session is read from the profile once, at construction time. A later setSession call
    // replaces it only for this context, not for the profile.
    m_session = getProfile ().getSession ();

    m_returnUrl = p_ReturnUrl;
    // A null properties argument becomes an empty Properties, so getProperties and getProperty
    // never return or dereference null.
    m_properties = p_Properties != null ? p_Properties : new Properties ();
    Locale t_Locale = Locale.getDefault ();
    // When no request context is bound to the current thread, the JVM default locale is used. The
    // locale is fixed for the life of this context.
    if (null != OSPRequestContext.getThreadLocal())
      t_Locale = OSPRequestContext.getThreadLocal().getLocale();
    m_locale = t_Locale;

    m_contractContinueFactory = p_ContinueFactory;
  }


  protected Stack<Properties> getPropertiesStack ()
  {
    return m_propertiesStack;
  }

  @Override
  public Profile getProfile ()
  {
    return m_profile;
  }

  @Override
  public NIDPAuthenticationService getService ()
  {
    return getProfile ().getService ();
  }

  @Override
  public HttpServletRequest getRequest ()
  {
    return getProfile ().getRequest ();
  }

  @Override
  public HttpServletResponse getResponse ()
  {
    return getProfile ().getResponse ();
  }

  @Override
  public NIDPSession getSession ()
  {
    return m_session;
  }

  @Override
  public void setSession (final NIDPSession p_Session)
  {
    m_session = p_Session;
  }

  @Override
  public NIDPSessionData getSessionData ()
  {
    return getProfile ().getSessionData ();
  }


  @Override
  public Properties getProperties ()
  {
    return m_properties;
  }

  @Override
  public String getProperty (final String p_Name)
  {
    return getProperties ().getProperty (p_Name);
  }

  @Override
  public void pushProperties ()
  {
    // The current Properties object goes onto the stack unchanged, and the context continues with
    // a copy. Edits made after the push therefore never reach the saved state.
    getPropertiesStack ().push (getProperties ());
    m_properties = PropertiesUtil.copy (m_properties);
  }

  @Override
  public Properties popProperties ()
  {
    Properties t_Entry = null;

    // Popping an empty stack returns null rather than throwing EmptyStackException.
    if (!getPropertiesStack ().isEmpty ())
    {
      t_Entry = getPropertiesStack ().pop ();
      m_properties = t_Entry;
    }

    return t_Entry;
  }

  @Override
  public String getReturnUrl ()
  {
    return m_returnUrl;
  }

  @Override
  public UriConstructor getContractContinueUrl ()
  {
    // Each call returns a new constructor from the factory, so callers can modify it without
    // affecting one another.
    return m_contractContinueFactory.newInstance ();
  }


  @Override
  public NIDPPrincipal getPrincipal ()
  {
    return m_principal;
  }

  @Override
  public void setPrincipal (final NIDPPrincipal p_Principal)
  {
    m_principal = p_Principal;
  }


  @Override
  public Locale getLocale ()
  {
    return m_locale;
  }

  @Override
  public AuthState showError (final NIDPError p_Message)
  {
    // The error is stored on the session, not on this context. getSession() must therefore be
    // non-null when this method is called.
    getSession ().setMessage (p_Message);
    return AuthState.SHOW_PAGE;
  }

  // ----------------------------------------------------------------------
  // Request-scoped methods

  @Override
  public void setException (final CoreException p_exceptionToThrow)
  {
    m_exception = p_exceptionToThrow;
  }

  @Override
  public CoreException getException ()
  {
    return m_exception;
  }

  @Override
  public PageToShow getPageToShow ()
  {
    return m_PageToShow;
  }

  @Override
  public void setPageToShow (final PageToShow p_PageToShow)
  {
    m_PageToShow = p_PageToShow;
  }


  @Override
  public String getRedirect ()
  {
    return m_redirectUrl;
  }

  @Override
  public void setRedirect (final String p_RedirectUrl)
  {
    m_redirectUrl = p_RedirectUrl;
  }


  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final Object p_Value)
  {
    // The key compares its instance by identity, so two equal but distinct owner objects keep
    // separate values. A later put with the same owner and name overwrites the earlier value.
    m_instanceValues.put (new InstanceValueKey (p_Instance, p_Name), p_Value);
  }

  @Override
  public <T> T getInstanceValue (final Object p_Instance, final String p_Name, final Class<? extends T> p_Type)
  {
    final Object t_Value = m_instanceValues.get (new InstanceValueKey (p_Instance, p_Name));
    // A stored value whose class does not match the requested type is treated like a missing
    // value, and null is returned. For example, an int stored as Integer and read with Long.class
    // yields null.
    if ((t_Value != null) && (p_Type.isAssignableFrom (t_Value.getClass ())))
      return p_Type.cast (t_Value);

    return null;
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final boolean p_Value)
  {
    setInstanceValue (p_Instance, p_Name, Boolean.valueOf (p_Value));
  }

  @Override
  public boolean getInstanceValueBoolean (final Object p_Instance, final String p_Name, final boolean p_Default)
  {
    final Boolean t_Value = getInstanceValue (p_Instance, p_Name, Boolean.class);

    return t_Value != null ? t_Value.booleanValue () : p_Default;
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final int p_Value)
  {
    // The value is boxed as Integer, so getInstanceValueLong on the same name returns its default
    // rather than this value.
    setInstanceValue (p_Instance, p_Name, Integer.valueOf (p_Value));
  }


  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final long p_Value)
  {
    // The value is boxed as Long, so getInstanceValueInt on the same name returns its default.
    setInstanceValue (p_Instance, p_Name, Long.valueOf (p_Value));
  }

  @Override
  public int getInstanceValueInt (final Object p_Instance, final String p_Name, final int p_Default)
  {
    final Integer t_Value = getInstanceValue (p_Instance, p_Name, Integer.class);

    return t_Value != null ? t_Value.intValue () : p_Default;
  }

  @Override
  public long getInstanceValueLong (final Object p_Instance, final String p_Name, final long p_Default)
  {
    final Long t_Value = getInstanceValue (p_Instance, p_Name, Long.class);

    return t_Value != null ? t_Value.longValue () : p_Default;
  }

  @Override
  public void setInstanceValue (final Object p_Instance, final String p_Name, final String p_Value)
  {
    // The Object cast makes this call the general overload instead of calling this method again.
    setInstanceValue (p_Instance, p_Name, (Object) p_Value);
  }


  @Override
  public String getInstanceValueString (final Object p_Instance, final String p_Name)
  {
    return getInstanceValueString (p_Instance, p_Name, null);
  }

  @Override
  public String getInstanceValueString (final Object p_Instance, final String p_Name, final String p_Default)
  {
    final String t_Value = getInstanceValue (p_Instance, p_Name, String.class);

    return t_Value != null ? t_Value : p_Default;
  }

  @Override
  public Collection<? extends AuthContextMethod> getAuthMethods ()
  {
    // Callers get a read-only view that still shows methods added later.
    return Collections.unmodifiableCollection (m_authMethods);
  }

  @Override
  public void addAuthMethod (final AuthContextMethod p_authMethod)
  {
    // Null methods are silently dropped, so the collection never contains null.
    if (null != p_authMethod)
      m_authMethods.add (p_authMethod);
  }


  @Override
  public Map<? extends String, ? extends String> getFulfilledContractParameters ()
  {
    Map<? extends String, ? extends String> t_result;

    // The map is created only when the first parameter is added. Before that, an immutable empty
    // map is returned, so the result is never null.
    if (m_fulfilledContractParameters != null)
      t_result = Collections.unmodifiableMap (m_fulfilledContractParameters);
    else
      t_result = Collections.emptyMap ();

    return t_result;
  }

  @Override
  public void addFulfilledContractParameter (final String p_name, final String p_value)
  {
    // A pair is stored only when both the name and the value are defined. Otherwise the call does
    // nothing. An existing name is overwritten.
    if (StringUtil.isDefined (p_name) && StringUtil.isDefined (p_value))
    {
      if (m_fulfilledContractParameters == null)
        m_fulfilledContractParameters = new HashMap<String, String> (CollectionUtil.getHashInitialCapacity (3));

      m_fulfilledContractParameters.put (p_name, p_value);
    }
  }


  @Override
  public StringBuilder buildString (final StringBuilder p_Builder, final int p_nLevel)
  {
    // getRequest() must be non-null here, because toString() relies on this method.
    StringUtil.toString (p_Builder, "Request", getRequest ().getRequestURI (), p_nLevel + 1);
    StringUtil.toString (p_Builder, getPrincipal (), p_nLevel + 1);

    StringUtil.toStringAbbreviated (p_Builder, "Page to show", getPageToShow (), p_nLevel + 1);
    StringUtil.toString (p_Builder, "Redirect URL", getRedirect (), p_nLevel + 1);
    StringUtil.toString (p_Builder, "Authentication methods", AuthContextMethod.toSingleString (getAuthMethods ()), p_nLevel + 1);
    // The label is written only when at least one parameter exists.
    if (!CollectionUtil.isEmpty (getFulfilledContractParameters ()))
    {
      StringUtil.label (p_Builder, "Fulfilled contract parameters", p_nLevel + 1);
      StringUtil.toString (p_Builder, getFulfilledContractParameters (), p_nLevel + 2);
    }

    StringUtil.toStringAbbreviated (p_Builder, "Exception", getException (), p_nLevel + 1);

    return p_Builder;
  }

  @Override
  public final String toString ()
  {
    return buildString (new StringBuilder (), 0).toString ();
  }


  /*
   * Key into the m_instanceValues map for a particular instance and value name.
   */
  private static class InstanceValueKey
  {
    /*
     * Object that owns a value.
     */
    private final Object m_instance;

    /*
     * Name of the value in the instance.
     */
    private final String m_valueName;


    /**
     * Constructs a new instance.
     *
     * @param p_instance
     *            instance. Never null.
     *
     * @param p_valueName
     *            value name. Never null.
     */
    InstanceValueKey (final Object p_instance, final String p_valueName)
    {
      m_instance = p_instance;
      m_valueName = p_valueName;
    }


    /**
     * Returns the object that owns a value.
     * 
     * @return owner. Never null.
     */
    protected Object getInstance ()
    {
      return m_instance;
    }

    /**
     * Returns the name of the value in the object.
     * 
     * @return name. Never null.
     */
    protected String getValueName ()
    {
      return m_valueName;
    }


    @Override
    public int hashCode ()
    {
      int t_Hash = 0;

      // The instance is compared by identity in equals, yet its own hashCode is used here. The
      // owner's hashCode must therefore not change while it has stored values, or those values can
      // no longer be found.
      t_Hash = HashCodeUtil.hash (t_Hash, getInstance ().hashCode ()); // This is not necessarily stable, but good enough.
      t_Hash = HashCodeUtil.hash (t_Hash, getInstance ().getClass ().getName ()); // Just in case there's an accidental hash collision.
      t_Hash = HashCodeUtil.hash (t_Hash, getValueName ());

      return t_Hash;
    }

    @Override
    public boolean equals (final Object p_Other)
    {
      boolean t_Equal = false;

      if (this == p_Other)
        t_Equal = true;
      else if (p_Other instanceof InstanceValueKey)
      {
        final InstanceValueKey t_OtherKey = (InstanceValueKey) p_Other;
        // Identity comparison: a value belongs to one exact owner object, not to objects that are
        // merely equal.
        t_Equal = getInstance () == t_OtherKey.getInstance () && getValueName ().equals (t_OtherKey.getValueName ());
      }

      return t_Equal;
    }

    @Override
    public String toString ()
    {
      final StringBuilder t_Builder = new StringBuilder ();

      // This uses the owner's hashCode in hex, not System.identityHashCode.
      t_Builder.append ('@').append (Integer.toHexString (getInstance ().hashCode ()));
      t_Builder.append ('/').append (getValueName ());
      t_Builder.append (" [").append (getInstance ().getClass ().getName ()).append (']');

      return t_Builder.toString ();
    }
  }
}
