package internal.osp.oidp.aa.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.oidp.aa.auth.NaafMethodInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Mapping object class for remote JSON REST services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogonSession implements HasBuildString
{
  /*
  :: CONSTANT
   */
  public static final String AUTH_STATUS_OK                 = "OK";
  /**
   * Status values compared against getStatus(); none of the reason-set checks below look at the
   * status, only at the reason.
   */
  public static final String AUTH_STATUS_MORE_DATA          = "MORE_DATA";
  public static final String AUTH_STATUS_NEXT               = "NEXT";
  public static final String AUTH_STATUS_FAILED             = "FAILED";
  public static final String AUTH_STATUS_STOP               = "STOP";
  /**
   * Reason code matched case-insensitively by isDuressAuthentication(); unlike the named reason
   * sets it is a plain string, not a member of any collection.
   */
  public static final String AUTH_DURESS_REASON             = "400";
  /**
   * Category id substituted in setCategories() when a category arrives with an empty id and a name
   * containing this word in lower case.
   */
  public static final String DEFAULT_CATEGORY_KEY           = "default";

  /**
   * List of possible reasons for when authentication has expired, or timed
   * out waiting for satisfaction.
   */
  private static final Collection< ? extends String > TIMEOUT_REASONS = CollectionUtil.finalHashSet(

              "SMARTPHONE_AUTH_CONFIRM_TIMEOUT"
  );

  /**
   * List of possible reasons for when user has denied or rejected
   * authentication.
   */
  private static final Collection< ? extends String > REJECTION_REASONS = CollectionUtil.finalHashSet(

              "SMARTPHONE_AUTH_REJECTED"
  );

  /**
   * List of possible reasons for when X509 certificate validation has
   * failed.
   */
  private static final Collection< ? extends String > CLIENT_SSL_CERT_VALIDATION_REASONS = CollectionUtil.finalHashSet(

              "PKI_CERT_VALIDATION_FAILED"
  );

  /**
   * List of possible reasons for when wrong data has been provided.
   */
  private static final Collection< ? extends String > WRONG_DATA = CollectionUtil.finalHashSet(

              "FACE_MISMATCH",
              "INCORRECT_DEVICE"
  );

  /**
   * List of possible reasons for when liveness detection has failed.
   */
  private static final Collection< ? extends String > LIVENESS_CHECK = CollectionUtil.finalHashSet(

              "HANIS_LIVENESS_DETECTION_FAILED"
  );

  /**
   * List of possible reasons for when change password is required.
   */
  private static final Collection< ? extends String > CHANGE_PASSWORD = CollectionUtil.finalHashSet(

              "PASSWORD_MUST_BE_CHANGED",
              "PASSWORD_UNCHANGED",
              "PASSWORD_EXPIRED",
              "PASSWORD_BAD_CONFIRMATION",
              "PASSWORD_EMPTY",
              "PASSWORD_TOO_SHORT",
              "PASSWORD_TOO_SIMPLE"
  );

  /**
   * List of possible reasons when password has expired.
   */
  private static final Collection< ? extends String > PASSWORD_EXPIRY = CollectionUtil.finalHashSet(

              "LDAP_PASSWORD_MUST_CHANGE"
  );

  /**
   * List of possible reasons when OTP password has expired.
   */
  private static final Collection< ? extends String > OTP_EXPIRY = CollectionUtil.finalHashSet(

              "OTP_PASSWORD_EXPIRED"
  );

  /**
   * List of possible reasons for when account has been disabled.
   */
  private static final Collection< ? extends String > ACCOUNT_DISABLED = CollectionUtil.finalHashSet(

              "LDAP_PASSWORD_ACCOUNT_DISABLED",
              "ACCOUNT_DISABLED"
  );

  /**
   * List of possible reasons for when account has expired.
   */
  private static final Collection< ? extends String > ACCOUNT_EXPIRED = CollectionUtil.finalHashSet(

              "LDAP_PASSWORD_ACCOUNT_EXPIRED"
  );

  /**
   * List of possible reasons for when account has locked.
   */
  private static final Collection< ? extends String > ACCOUNT_LOCKED = CollectionUtil.finalHashSet(

              "LDAP_PASSWORD_ACCOUNT_LOCKED_OUT",
              "USER_LOCKED"
  );


  /**
   * List of reasons when local service would need more data
   */
  private static final Collection< ? extends String > LOCAL_SERVICE_MORE_DATA = CollectionUtil.finalHashSet("BLUETOOTH_WAITING_DEVICES");

  /**
   * Adds the names of the non-sensitive members to a collection of names.
   * <p>
   * @param a_names the non-null reference to a collection of names
   */
  public static void getNonSensitiveMemberNames(final Collection< String > a_names )
  {
    // Every name is added unconditionally, so duplicates appear if the caller's collection already
    // holds some of them; a set avoids that. Names such as "bio_auth_code", "logon_process_id",
    // "hints", "recipient" and "attempts_remaining" are not in this list.
    a_names.add( "status"                  );
    a_names.add( "msg"                     );
    a_names.add( "msgid"                   );
    a_names.add( "linked_logon"            );
    a_names.add( "plugins"                 );
    a_names.add( "chains"                  );
    a_names.add( "id_hex"                  );
    a_names.add( "tenant_id"               );
    a_names.add( "is_trusted"              );
    a_names.add( "is_enabled"              );
    a_names.add( "name"                    );
    a_names.add( "short_name"              );
    a_names.add( "methods"                 );
    a_names.add( "position"                );
    a_names.add( "apply_for_ep_owner"      );
    a_names.add( "image_name"              );
    a_names.add( "required_chain_id_hex"   );
    a_names.add( "grace_period"            );
    a_names.add( "mfa_tags"                );
    a_names.add( "risk_level"              );
    a_names.add( "categories"              );
    a_names.add( "current_method"          );
    a_names.add( "completed_methods"       );
    a_names.add( "event_name"              );
    a_names.add( "event_type"              );
    a_names.add( "event_all_categories"    );
    a_names.add( "event_data_id"           );
    a_names.add( "data_id"                 );
    a_names.add( "category_id"             );
    a_names.add( "current_category_id"     );
    a_names.add( "reason"                  );
  }

  /**
   * The reference to a list of chains.
   */
  private final Collection< LogonChain > m_chains;

  /**
   * The reference to a list of completed methods.
   */
  private final Collection< NaafMethodInstance > m_completedMethods;

  /**
   * The reference to a list of categories.
   */
  private final Collection<LogonCategory> m_categories;
  /**
   * The biometric auth code.
   */
  private String m_biometric_auth_code;

  /**
   * The message to display for status
   */
  private String m_message;

  /**
   * The logon process identifier
   */
  private String m_logonProcessId;

  /**
   * The reference to a current method instance.
   */
  private NaafMethodInstance m_currentMethod;

  /**
   * The status, can be: OK, MORE_DATA, NEXT, FAILED, or STOP.
   */
  private String m_status;

  /**
   * The event name.
   */
  private String m_eventName;

  /**
   * The failure reason.
   */
  private String m_reason;


  /**
   * The list of hints.
   */
  private Hints m_hints;

  /**
   * The number of attempts remaining before failure.
   */
  private int m_attemptsRemaining;

  /**
   * The logon hints object.
   */
  private LogonHints m_logonHints;

  /**
   * The recipient of auth request.
   */
  private String m_recipient;


  /**
   * Creates a new instance of this class.
   */
  public LogonSession()
  {
    // All three collections are created here and are final, so the getters never return null and
    // the setters only refill these instances.
    super();

    // Kept private and exposed only through unmodifiable views; setChains() is the only way to
    // change the contents.
    m_chains = new ArrayList<>();
    m_completedMethods = new ArrayList<>();
    m_categories = new ArrayList<>();
  }

  /*
  :: ACCESSOR METHODS
   */

  /**
   * Gets the bio_auth_code.
   *
   * @return biometric auth code
   */
  @JsonProperty("bio_auth_code")
  public String getBioAuthCode()
  {
    return m_biometric_auth_code;
  }

  /**
   * Sets the bio_auth_code
   *
   * @param a_bio_auth_code Biometric Auth Code
   */
  public void setBioAuthCode( final String a_bio_auth_code )
  {
    m_biometric_auth_code = a_bio_auth_code;
  }


  /**
   * Gets the current authentication method.
   * <p>
   * @return null or the reference to the the method
   */
  @JsonProperty("current_method")
  public NaafMethodInstance getCurrentMethod()
  {
    return m_currentMethod;
  }

  /**
   * Sets the current authentication method.
   * <p>
   * @param a_currentMethod the null or the reference to the method
   */
  public void setCurrentMethod(
    final NaafMethodInstance a_currentMethod )
  {
    m_currentMethod = a_currentMethod;
  }

  /**
   * Gets the general message that is used as status.
   * <p>
   * @return null or the message
   */
  @JsonProperty("msg")
  public String getMessage()
  {
    return m_message;
  }

  /**
   * Sets the general message that is used as status.
   * <p>
   * @param a_message the null or the message
   */
  public void setMessage(
    final String a_message )
  {
    m_message = a_message;
  }

  /**
   * Gets the unique identifier for a user logon session.
   * <p>
   * @return null or the identifier
   */
  @JsonProperty("logon_process_id")
  public String getLogonProcessId()
  {
    return m_logonProcessId;
  }

  /**
   * Sets the unique identifier for a user logon session.
   * <p>
   * @param a_id the null or the identifier
   */
  public void setLogonProcessId(
    final String a_id )
  {
    m_logonProcessId = a_id;
  }

  /**
   * Gets the current status of the authentication process.
   * <p>
   * @return null or the status value
   */
  @JsonProperty("status")
  public String getStatus()
  {
    return m_status;
  }

  /**
   * Sets the current status of the authentication process.
   * <p>
   * @param a_status the null or the status value
   */
  public void setStatus(
    final String a_status )
  {
    m_status = a_status;
  }

  /**
   * Gets the current event name of the authentication process.
   * <p>
   * @return null or the event name value
   */
  @JsonProperty("event_name")
  public String getEventName()
  {
    return m_eventName;
  }

  /**
   * Sets the current event name of the authentication process.
   * <p>
   * @param a_event_name the null or the event name value
   */
  public void setEventName(
    final String a_event_name )
  {
    m_eventName = a_event_name;
  }

  /**
   * Gets the reason of the authentication process.
   * <p>
   * @return null or the reason value
   */
  @JsonProperty("reason")
  public String getReason()
  {
    return m_reason;
  }

  /**
   * Sets the reason of the authentication process.
   * <p>
   * @param a_reason the null or the reason value
   */
  public void setReason(
    final String a_reason )
  {
    m_reason = a_reason;
  }

  /**
   * Gets the reference to the collection of authentication instances or
   * methods.
   * <p>
   * @return the non-null and unmodifiable reference to a collection
   */
  @JsonProperty("chains")
  public Collection< ? extends LogonChain> getChains()
  {
    // The view reflects later setChains() calls because it wraps the live list rather than a
    // snapshot.
    return Collections.unmodifiableCollection( m_chains );
  }

  /**
   * Gets the hints object from the logon session.
   * <p>
   * @return the hints object
   */
  @JsonProperty("hints")
  public Hints getHints()
  {
    return m_hints;
  }

  /**
   * Sets the reference to a hints object for the logon session.
   * <p>
   * @param a_hints the hints object instance
   */
  @JsonProperty("hints")
  public void setHints( final Hints a_hints )
  {
    m_hints = a_hints;
  }

  /**
   * Sets the number of failed attempts remaining, after which the
   * authentication process shall fail.
   * <p>
   * @param a_attemps the positive number, can be zero
   */
  @JsonProperty("attempts_remaining")
  public void setAttemptsRemaining(
    final int a_attemps )
  {
    m_attemptsRemaining = a_attemps;
  }

  /**
   * Gets the number of unsuccessful attempts remaining, i.e. the count for
   * how many repeated attempts should occur before authentication process
   * fails.
   * <p>
   * @return the positive number, can be zero
   */
  @JsonProperty("attempts_remaining")
  public int getAttemptsRemaining()
  {
    return m_attemptsRemaining;
  }

  /**
   * Sets reference to the logon hints object.
   * <p>
   * @param a_hints the logon hints
   */
  @JsonProperty("logon_hints")
  public void setLogonHints(
    final LogonHints a_hints )
  {
    m_logonHints = a_hints;
  }

  /**
   * Gets reference to logon hints object.
   * <p>
   * @return the logon hints
   */
  @JsonProperty("logon_hints")
  public LogonHints getLogonHints()
  {
    return m_logonHints;
  }

  /**
   * Sets a reference to the collection of categories.
   * <p>
   * @param a_categories the null or reference to a collection
   */
  public void setCategories(
    final Collection< ? extends LogonCategory > a_categories )
  {
    // Stays null for a null or empty input, so the copy below is handed null in that case.
    Collection<LogonCategory> l_categories = null;

    if ( !CollectionUtil.isEmpty( a_categories ) )
    {
      // Null entries are dropped, so the stored list can be shorter than the input; each surviving
      // entry is rebuilt as a new LogonCategory with only id, name and desc carried over.
      l_categories = a_categories.stream()
                                 .filter( l_category -> l_category != null )
                                 .map( l_category -> {
                                   LogonCategory l_newCategory = new LogonCategory();
                                   // The literal "" goes first so a null id does not throw, and
                                   // a null name is checked before use, so an empty id with a
                                   // null name is kept as is. An id of "" with name "Default
                                   // Group" becomes id "default"; a null id or any non-empty id is
                                   // kept as is.
                                   if("".equals(l_category.getId())&&l_category.getName()!=null&&l_category.getName().toLowerCase().contains(DEFAULT_CATEGORY_KEY)){
                                     l_newCategory.setId(DEFAULT_CATEGORY_KEY);
                                   }else {
                                     l_newCategory.setId(l_category.getId());
                                   }
                                   l_newCategory.setName(l_category.getName());
                                   l_newCategory.setDesc(l_category.getDesc());
                                   return l_newCategory;
                                 })
                                 .collect( Collectors.toCollection( ArrayList::new ) );
    }

    // Writes the mapped categories into the existing final list, so views already returned by
    // getCategories() see the new contents.
    CollectionUtil.copy( m_categories, l_categories );
  }

  /**
   * Gets the reference to the collection of categories.
   * <p>
   * @return the non-null and unmodifiable reference to a collection
   */
  @JsonProperty("categories")
  public Collection< ? extends LogonCategory> getCategories()
  {
    // Same live, read-only view as getChains(); callers cannot add categories except through
    // setCategories().
    return Collections.unmodifiableCollection( m_categories );
  }

  /**
   * Sets a reference to the collection of authentication instances or
   * methods.
   * <p>
   * @param a_chains the null or the reference to a collection
   */
  public void setChains(
    final Collection< ? extends LogonChain > a_chains )
  {
    // Unlike setCategories(), the chains are copied as given, with no null filtering or rebuilding
    // of entries.
    CollectionUtil.copy( m_chains, a_chains );
  }

  /**
   * Gets the reference to the collection of completed authentication methods
   * for each category.
   * <p>
   * @return the non-null and unmodifiable reference to a collection
   */
  @JsonProperty("completed_methods")
  public Collection< ? extends NaafMethodInstance >
    getCompletedMethods()
  {
    return Collections.unmodifiableCollection( m_completedMethods );
  }
  
  /**
   * Gets the recipient of the logon session.
   * 
   * @return Returns the reference to recipient of the logon session
   */
  @JsonProperty("recipient")
  public String getRecipient()
  {
    return m_recipient;
  }

  /**
   * Sets the reference to the recipient of the logon session
   * 
   * @param a_recipient Recipient of the logon session
   */
  @JsonProperty("recipient")
  public void setRecipient( String a_recipient )
  {
    m_recipient = a_recipient;
  }

  /**
   * Sets the reference to the collection of completed authentication methods
   * for each category.
   * <p>
   * @param a_completedMethods the null or the reference to a collection
   */
  public void setCompletedMethods(
    final Collection< ? extends NaafMethodInstance >
      a_completedMethods )
  {
    // Copied as given, like setChains(); no null entries are removed.
    CollectionUtil.copy( m_completedMethods, a_completedMethods );
  }

  /*
  :: BUSINESS METHODS
   */

  /**
   * Identifies of authentication has expired, or timed out waiting for
   * satisfaction.
   * <p>
   * @return true, if authentication has expired, or timed out
   */
  public boolean isExpired()
  {
    // A null reason yields false here, because the set holds no null element.
    return( TIMEOUT_REASONS.contains( getReason() ) );
  }

  /**
   * Identifies if the user has denied or rejected authentication.
   * <p>
   * @return true, if the user has denied or rejected authentication
   */
  public boolean isRejected()
  {
    return( REJECTION_REASONS.contains( getReason() ) );
  }

  /**
   * Identifies if the X509 certificate validation has failed.
   * <p>
   * @return true, if X509 certificate validation has failed
   */
  public boolean isClientSSLValidationFailed()
  {
    return( CLIENT_SSL_CERT_VALIDATION_REASONS.contains( getReason() ) );
  }

  /**
   * Identifies if the user is trying to authenticate using Duress code.
   * <p>
   * @return true, if user attempts Duress code authentication
   */
  public boolean isDuressAuthentication()
  {
    // The check comes first because equalsIgnoreCase would be called on a null reason otherwise.
    if(StringUtil.isDefined(getReason())){
      return getReason().equalsIgnoreCase(AUTH_DURESS_REASON);
    }else{
      return false;
    }
  }

  /**
   * Identifies if the user input data is incorrect.
   * <p>
   * @return true, if user has entered wrong data.
   */
  public boolean isWrongData()
  {
    // Exact, case-sensitive match; "face_mismatch" in lower case is not recognised, unlike the
    // substring checks further down.
    return WRONG_DATA.contains(getReason());
  }
  
  /**
   * Identifies if the user has failed liveness detection.
   * <p>
   * @return true, if liveness detection has failed
   */
  public boolean failedLivenessDetection()
  {
    return LIVENESS_CHECK.contains( getReason() );
  }

  /**
   * Identifies if the user has entered wrong password.
   * <p>
   * @return true, on wrong/invalid password condition
   */
  public boolean isWrongPassword()
  {
    // Case-insensitive substring test on the reason. "WRONG_PASSWORD" and "password was wrong"
    // both give true; "WRONG_PIN" gives false.
    if(StringUtil.isDefined(getReason())){
      String error = getReason().toLowerCase();
      return error.contains("wrong") && error.contains("password");

    }else{
      return false;
    }
  }

  /**
   * Identifies if the user must change his/her password immediately.
   * <p>
   * @return true, if user must change password
   */
  public boolean mustChangePassword()
  {
    if(StringUtil.isDefined(getReason())){
      // True for any change-password reason or for an LDAP password expiry, so a session can be
      // both isPasswordExpired() and mustChangePassword().
      return CHANGE_PASSWORD.contains(getReason()) ||
          PASSWORD_EXPIRY.contains(getReason());
    }else{
      return false;
    }
  }

  /**
   * Identifies if the user has sent wrong data.
   * <p>
   * @return true, on wrong/invalid message received
   */
  public boolean isIncorrectData()
  {
    // Looks at the message rather than the reason, so it can be true while the reason-based checks
    // are all false. "Invalid credentials supplied" and "Incorrect code" both match; "Invalid
    // token" does not.
    if(StringUtil.isDefined(getMessage())){
      String error = getMessage().toLowerCase();
      return (error.contains("wrong")) ||
          (error.contains("invalid credentials")) ||
          (error.contains("incorrect"));

    }else{
      return false;
    }
  }

  /**
   * Identifies if the user's password has expired.
   * <p>
   * @return true, if password has expired
   */
  public boolean isPasswordExpired()
  {
    // Only the LDAP expiry reason counts here; the "PASSWORD_EXPIRED" code in the change-password
    // set does not make this return true.
    return PASSWORD_EXPIRY.contains( getReason() );
  }

  /**
   * Identifies if the user could not login because account is disabled.
   * <p>
   * @return true, if Account is disabled
   */
  public boolean isAccountDisabled()
  {
    return ACCOUNT_DISABLED.contains( getReason() );
  }

  /**
   * Identifies if the user could not login because account is expired.
   * <p>
   * @return true, if Account is expired
   */
  public boolean isAccountExpired()
  {
    return ACCOUNT_EXPIRED.contains( getReason() );
  }

  /**
   * Identifies if the user could not login because account has been locked.
   * <p>
   * @return true, if Account is locked
   */
  public boolean isAccountLocked()
  {
    return ACCOUNT_LOCKED.contains( getReason() );
  }

  /**
   * Identifies if the OTP password has expired.
   * <p>
   * @return true, if OTP password has expired
   */
  public boolean isOTPExpired()
  {
    // Exact reason match on a single code; it is kept apart from password expiry, so the two
    // checks never both return true for the same reason.
    return OTP_EXPIRY.contains( getReason() );
  }

  /**
   * Identifies if login process has already started.
   * <p>
   * @return true, if logon process has already started.
   */
  public boolean isLogonProcessStarted()
  {
    if(StringUtil.isDefined(getReason())){
      // Substring match after lower-casing, so any reason containing "PROCESS_STARTED" in any case
      // counts.
      return getReason().toLowerCase().contains("process_started");
    }else{
      return false;
    }
  }

  /**
   * Identifies if the local service needs more data.
   * <p>
   * @return true, if the local service needs more data
   */
  public boolean doesLocalServiceNeedMoreData()
  {
    // Exact, case-sensitive match on a single code, following the same null rule as the other
    // set-based checks.
    return LOCAL_SERVICE_MORE_DATA.contains( getReason() );
  }

  /*
  :: BUILDSTRING METHOD
   */

  /**
   * Appends the string representation of this object to a string builder.
   * @param a_builder the non-null and modifiable instance of string builder.
   * @param a_indentLevel the indentation level for formatting the string.
   */
  @Override
  public StringBuilder buildString(
    final StringBuilder a_builder,
    final int           a_indentLevel )
  {
    // Nested values are written at one level deeper than the class header. Hints, logon hints,
    // recipient, attempts and the biometric code are not included in the output.
    StringUtil.toStringSimpleClass(  a_builder, this, a_indentLevel       );
    StringUtil.toString(             a_builder, "Logon process identifier",
                                     getLogonProcessId(),     a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Event name",
                                     getEventName(),          a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Reason",
                                     getReason(),          a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Completed methods",
                                     getCompletedMethods(),   a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Current method",
                                     getCurrentMethod(),               a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Message",
                                     getMessage(), a_indentLevel + 1  );
    StringUtil.toString(             a_builder, "Status",
                                     getStatus(), a_indentLevel + 1  );
    // Chains and categories are passed without a label, unlike the fields above.
    StringUtil.toString(             a_builder, getChains(),      a_indentLevel + 1  );
    StringUtil.toString(             a_builder, getCategories(),  a_indentLevel + 1  );

    return( a_builder );
  }

  /**
   * Gets the string representation of this instance.
   * @return the non-null string reference
   */
  @Override
  public final String toString()
  {
    var l_string = new StringBuilder();
    // Starts at indent level zero; nested objects built through buildString indent relative to the
    // caller's level instead.
    buildString( l_string, 0 );

    return( l_string.toString() );
  }
}
