package internal.osp.oidp.service.authentication;

import internal.atlaslite.jcce.xml.XMLEnum;

/**
 * States in the authentication process.
 */
public enum AuthState
  implements XMLEnum<AuthState>
{
  /**
   * Invalid value.
   */
  INVALID (-1, "Invalid"),

  /**
   * Client is authenticated.
   */
  AUTHENTICATED (0, "Authenticated"),

  /**
   * The request has been handled by the method.
   */
  HANDLED_REQUEST (1, "HandledRequest"),

  /**
   * Client is not authenticated, but login should continue to be attempted.
   */
  NOT_AUTHENTICATED (2, "NotAuthenticated"),

  /**
   * The client has canceled the authentication.
   */
  CANCEL (3, "Cancel"),

  /**
   * Password expiring but service should continue to try to authenticate.
   */
  PWD_EXPIRING (4, "PwdExpiring"),

  /**
   * Password expired and service should not try to continue to authenticate.
   */
  PWD_EXPIRED (5, "PwdExpired"),

  /**
   * A page should be shown to the user.
   */
  SHOW_PAGE (6, "ShowPage"),

  /**
   * The authentication process should be terminated, and a page should be
   * shown.
   */
  SHOW_PAGE_TERMINATE (7, "ShowPageTerminate"),

  /**
   * This mode is returned by the authentication method when it comes across an
   * authenticated user who cannot satisfy all of the parameters that will be
   * inserted into the authentication context.
   */
  CONTRACT_CONTINUE (8, "ContractContinue"),

  /**
   * The authentication request should be restarted.
   */
  RESTART_AUTHENTICATION (9, "RestartAuthentication"),

  /**
   * This method cannot fulfill the contract, and multiplexing will continue
   * with other methods.
   */
  UNABLE_TO_FULFILL (10, "UnableToFulfill");


  /*
   * Value passed into the constructor.
   */
  private final String m_value;

  /*
   * Value passed into the constructor.
   */
  private final int m_intValue;


  /**
   * Constructor.
   *
   * @param p_intValue
   *            integer value of the state.
   *
   * @param p_value
   *            value of the state.
   */
  private AuthState (final int p_intValue, final String p_value)
  {
    // The int and XML values must stay unique per constant, because fromInt and fromXml return the
    // first match in declaration order.
    m_intValue = p_intValue;
    m_value = p_value;
  }


  /**
   * This is an instance method, but the result does not depend on which constant it is called on.
   */
  @Override
  public AuthState fromXml (final String p_value)
  {
    // Unknown strings, including null, map to INVALID instead of throwing. equals on the
    // constant's string handles a null argument.
    AuthState t_Value = INVALID;

    for (final AuthState t_AuthState : values ())
    {
      if (t_AuthState.toXml ().equals (p_value))
      {
        t_Value = t_AuthState;
        break;
      }
    }

    return t_Value;
  }

  public String toXml ()
  {
    return m_value;
  }


  /**
   * Retrieves the {@code AuthState} representation of an integer value.
   *
   * @param p_intValue
   *            integer value of the state.
   *
   * @return the {@code AuthState} representation of {@code p_intValue} or
   *         {@link #INVALID} if {@code p_intValue} is not a valid
   *         {@code AuthState}.
   */
  public static AuthState fromInt (final int p_intValue)
  {
    // Unknown numbers, for example 11 or -2, map to INVALID. Note that -1 also maps to INVALID,
    // because that is its own value.
    AuthState t_Value = INVALID;

    for (final AuthState t_AuthState : values ())
    {
      if (t_AuthState.intValue () == p_intValue)
      {
        t_Value = t_AuthState;
        break;
      }
    }

    return t_Value;
  }


  /**
   * Retrieve the integer value for this state.
   *
   * @return the integer value for this state.
   */
  public int intValue ()
  {
    return m_intValue;
  }


  @Override
  public AuthState[] enumValues ()
  {
    // values() returns a new array on every call, so callers may change it freely.
    return values ();
  }
}
