/*
 * Collects the fixed names the service shares: servlet target words, request parameter and
 * attribute names, login form field names, JSP page names, federation and consent values, client
 * certificate header names and page tags. Besides strings it holds one length limit and
 * PREDEFINED_PAGE_TAGS, a collection built from three of the tag constants. SCHEMA_PATH is read by
 * the federation service constructor, which passes it to XML.register.
 */
package internal.osp.oidp.service;

import internal.atlaslite.jcce.util.CollectionUtil;

import java.util.Collection;

/**
 * Every field except PREDEFINED_PAGE_TAGS is a compile-time constant, so classes compiled against
 * this one hold their own copy of each value and must be recompiled when a value changes.
 */
public class NIDPConstants {

  // General defines

  public static final String SID = "sid";

  public static final String APP = "app";

  /**
   * These image names include their file extension, unlike the JSP page names further down, which
   * are given without one.
   */
  public static final String CONFIRMED_LOGOUT_IMAGE_SUCCESS = "icon_ok_16.png";

  public static final String CONFIRMED_LOGOUT_IMAGE_FAILURE = "icon_error_16.png";

  /*
   * Request defines; servlet targets
   */
  public static final String SCHEMA_PATH = "/schemas/";

  /**
   * Unlike SCHEMA_PATH, which carries a leading and a trailing slash, this name has no slashes and
   * reads as a relative path segment.
   */
  public static final String IMAGES_PATH = "images";

  public static final String ACS_SERVLET = "assertion_consumer";

  public static final String SSO_SERVLET = "sso";

  public static final String SOAP_SERVLET = "soap";

  public static final String SLOS_SERVLET = "slo";

  public static final String SET_INTRO = "setintro";

  public static final String GET_INTRO = "getintro";

  public static final String ERROR_FROM_SP_HANDLER = "errFromSpHandler";

  public static final String SP_PREFIX = "sp";

  public static final String METADATA_SERVLET = "metadata";

  /**
   * LOGIN and LOGOUT have the same values as JSP_LOGIN and JSP_LOGOUT but are separate constants,
   * so changing one leaves the other as it was.
   */
  public static final String LOGOUT = "logout";

  public static final String LOGIN = "login";

  public static final String CONTRACT_CONTINUE = "contractcontinue";

  public static final String SESSION_AGE = "sessionage";

  public static final String ITS = "its";

  public static final String REQUEST = "authreq";

  public static final String PING = "ping";

  public static final String PONG = "pong";

  public static final String TIME = "time";

  public static final String GENERIC_SUCCESS = "success";

  public static final String GENERIC_FAILURE = "failure";

  public static final String ACTIVITY = "activity";

  public static final String JSP = "jsp";

  /**
   * The no-session, malformed and not-authenticated replies are negative numbers with no comma,
   * while SESSION_AGE_VALUE holds two placeholders separated by a comma, so a reply can be told
   * apart by whether it contains a comma.
   */
  public static final String SESSION_AGE_NO_SESSION = "-1";

  public static final String SESSION_AGE_MALFORMED_SESSION = "-2";

  public static final String SESSION_AGE_NOT_AUTHENTICATED = "-3";

  public static final String SESSION_AGE_VALUE = "{0},{1}";

  /*
   * Parameters
   */
  public static final String PARAM_INTRO = "intro";

  public static final String PARAM_ID = "id";

  /**
   * VALUE_TRUE is the text Boolean.parseBoolean reads as true; any other text, including
   * VALUE_FALSE, parses as false.
   */
  public static final String VALUE_TRUE = "true";

  public static final String VALUE_FALSE = "false";

  public static final String PARM_RELAYSTATE = "RelayState";

  /**
   * TARGET and target differ only in case, so a lookup that matches names exactly treats them as
   * two distinct names.
   */
  public static final String PARM_TARGET = "TARGET";

  public static final String PARM_TARGET_LC = "target";

  public static final String PARM_OPTION = "option";

  public static final String PARAM_EXID = "cexid";

  /**
   * Parameter requesting a JSON formatted response from the login page.
   */
  public static final String PARAM_FORMJSON = "formjson";

  public static final String VALUE_EXID_WILDCARD = "{$exid*}";

  public static final String PARAM_CANCELID = "ccancelid";

  public static final String PARM_IDP_AUTHENTICATION = "idpauth";

  public static final String PARM_IDP_IDENTITY = "idpid";

  public static final String PARAM_FORGOT_PASSWORD_LINK = "fplink";

  public static final String PARM_LOGOUT_COUNT = "logout-n";

  public static final String PARAM_DISPLAY_LINKS = "pdlinks";

  public static final String PARAM_URL_PROPERTIES = "urlprops";

  /**
   * The name of the HTTP parameter or context attribute that marks a background request.
   */
  public static final String PARAM_BACKGROUND_REQUEST = "bgr";

  // Attributes
  public static final String ATTR_ORIGINAL_REQUEST_URL = "originalRequestUrl";

  public static final String ATTR_URL = "url";

  public static final String ATTR_MSG = "msg";

  public static final String ATTR_PARMNAME = "parmName";

  public static final String ATTR_PARMVALUE = "parmValue";

  // Cancel strings

  public static final String SUFFIX_NON_USER = ".nu";

  /**
   * Both cancel suffixes begin with a dot, so appending one to a base string yields a name
   * distinct from the base itself.
   */
  public static final String SUFFIX_NOT_CRITICAL = ".nc";

  // Login page parameter names

  public static final String PARM_USERID = "Ecom_User_ID";

  public static final String PARM_PASSWORD = "Ecom_Password";

  public static final String PARM_CONFIRM_PASSWORD = "confirm-password";

  public static final String PARM_TOKEN = "Ecom_Token";

  public static final String PARM_SIGNATURE = "Signature";

  /**
   * The page option names share the oidp. prefix, which keeps them apart from the Ecom_ form field
   * names above.
   */
  public static final String PARM_USE_CONTINUE_BUTTON = "oidp.use-continue-button";

  public static final String PARM_ALLOW_SHOW_HIDE = "oidp.allow-show-hide";

  public static final String PARM_SHOW_HIDE_INITIAL_STATE = "oidp.show-hide-initial-state";

  public static final String PARM_USE_HINTS = "oidp.use-hints";

  public static final String PARM_SHOW_CANCEL = "oidp.show-cancel";

  /**
   * The certificate request parameters use underscores, while the matching header names further
   * down use hyphens, so each form needs its own constant.
   */
  public static final String PARM_CLIENT_SSL_CERTIFICATE = "client_ssl_cert_data";

  public static final String PARM_CLIENT_SSL_CERTIFICATE_SERIALNO = "client_ssl_cert_serialno";

  /*
   * Request attributes packaged into the login.jsp module
   */
  public static final String ATTR_PARAMETERS = "parameters";

  // Attributes for fixed user name
  public static final String ATTR_FIXED_USER_NAME = "FixedUserName";

  // JSP

  public static final String JSP_TOP = "top";

  public static final String JSP_MAIN = "main";

  public static final String JSP_CONTENT = "content";

  public static final String JSP_CREATE_ACCT = "createacct";

  public static final String JSP_CONSENT = "fedconsent";

  public static final String JSP_LOGIN = "login";

  public static final String JSP_LOGIN_SELECT = "loginselect";

  public static final String JSP_LOGOUT = "logout";

  public static final String JSP_S2POST = "saml2post";

  public static final String JSP_AUTHFORWARD = "authforward";

  public static final String JSP_USER_SELECT = "userselect";

  public static final String JSP_SELFPOST = "selfpost";

  public static final String JSP_STEPUP_NOTIFY = "stepup_notify";

  /**
   * Page shown after a successful logout.
   */
  public static final String JSP_LOGOUTSUCCESS = "logoutSuccess";

  /*
   * Federation Defines
   */
  public static final String LOCAL_PROVIDER_ID = "local";

  public static final String IDENTITY_FEDERATED_FORMAT = "federated";

  public static final String CONSENT_DENIED = "consentdenied";

  public static final String CONSENT_OBTAINED = "consentobtained";

  /**
   * Choices the user can make on the login page between cancelling and provisioning.
   */
  public static final String RESP_ATTR_CANCEL = "cancel";

  public static final String RESP_ATTR_PROVISION = "provision";

  /*
   * Response handling
   */
  public static final String PARM_EXPIRED = "expired";

  public static final String PARM_GRACE_LOGINS = "graceLogins";

  public static final String PARM_SHOW_UI = "showUI";

  public static final String PARM_PARM_LIST = "parmlist";

  public static final String PARM_AUTH_URL = "authUrl";

  public static final String PARM_FORCE_AUTH = "forceAuth";

  public static final String PARM_FIRST = "first";

  public static final String HEADER_X_CLIENT_CERT_SUBJECT = "x-client-ssl-cert-subject_name";

  public static final String HEADER_X_CLIENT_CERT = "x-client-ssl-cert";

  public static final String HEADER_X_CLIENT_CERT_SERIALNO = "x-client-ssl-cert-serialno";

  // Predefined Page Tags
  public static final String TAG_LOGIN_PAGE = "LOGIN_PAGE";

  public static final String TAG_LANDING_PAGE = "LANDING_PAGE";

  public static final String TAG_LOGOUT_PAGE = "LOGOUT_PAGE";

  /**
   * TAG_ALL_PAGES is declared with the other page tags but is left out of PREDEFINED_PAGE_TAGS.
   */
  @SuppressWarnings("all")
  public static final String TAG_ALL_PAGES = "ALL_PAGES";

  /**
   * Maximum allowable length of the authentication tracking id.
   */
  public static final int AUTH_TRACKING_ID_MAX_LEN = 1024;

  /**
   * Built once when the class is initialized, from the three tag constants above; those are
   * already set because they are compile-time constants, and ALL_PAGES is not among the values
   * passed in.
   */
  public static final Collection<? extends String> PREDEFINED_PAGE_TAGS = CollectionUtil.finalCollection(
        TAG_LOGIN_PAGE, TAG_LANDING_PAGE, TAG_LOGOUT_PAGE
  );
}
