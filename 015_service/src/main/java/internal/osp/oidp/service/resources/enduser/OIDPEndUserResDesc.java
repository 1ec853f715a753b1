/*
 * Builds the resource-key strings used to look up end-user messages, labels, health texts and
 * page-branding values, plus the prefix handed to the OIDPResDesc superclass. Every public String
 * constant is computed once during class initialization by makeDescriptor, which joins
 * "OIDPENDUSER." to a key: either a number turned into text, such as 100 becoming
 * "OIDPENDUSER.100", or a literal name. The constructor passes that same prefix to the superclass
 * along with the caller's bundle name, sub-bundles and supported locales. The int constants in the
 * icon section are not descriptors but a numeric layout in which each icon owns a block of ten
 * consecutive key numbers.
 */
package internal.osp.oidp.service.resources.enduser;

import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.osp.oidp.service.resources.OIDPResDesc;

import java.util.Collection;

/**
 * Holds no instance fields of its own; whatever state an instance has comes from OIDPResDesc
 * through the constructor, while the constants are static and shared by all callers.
 */
public class OIDPEndUserResDesc
 extends OIDPResDesc
{
  /**
   * One of three bundle base-name constants; the constructor takes its bundle name as a parameter,
   * so which of these, if any, reaches the superclass is decided by the caller.
   */
  public static final String BUNDLE_BASENAME = "oidp_enduser_resources";
  
  /**
   * Base name for a second bundle, kept apart from BUNDLE_BASENAME by the "_custom" part of the
   * name.
   */
  public static final String CUSTOM_BUNDLE_BASENAME = "oidp_enduser_custom_resources";
  
  /**
   * Base name for a third bundle; like the other two it is a plain literal and is not combined
   * with the key prefix.
   */
  public static final String CONFIGURED_BUNDLE_BASENAME = "oidp_enduser_configured_resources";
  
  /**
   * Has the same text as the literal prefix in makeDescriptor and in the constructor, but neither
   * of them reads this field, so all three places must be edited together to keep descriptors and
   * the superclass prefix in step.
   */
  private static final String KEYS_PREFIX = "OIDPENDUSER";
  
  /**
   * Descriptors start here and each is built by the private int overload: 100 is turned into "100"
   * by Integer.toString and then prefixed, giving "OIDPENDUSER.100". The numbers are not
   * consecutive, and each initializer stands alone, so adding a key never shifts existing values.
   */
  public static final String SEND_SSO_FAILURE = makeDescriptor(100);
  
  public static final String SEND_FEDERATE_FAILURE = makeDescriptor(101);
  
  public static final String FED_TERM_REQUEST_FAILURE = makeDescriptor(102);
  
  public static final String REGNAME_REQUEST_FAILURE = makeDescriptor(103);
  
  public static final String INTERSITE_TRANS_FAILURE = makeDescriptor(109);
  
  public static final String LOGOUT_FAILURE = makeDescriptor(110);
  
  public static final String AUTHCARD_FAILED = makeDescriptor(111);
  
  public static final String UNSUPPORTED_REQUEST = makeDescriptor(113);
  
  public static final String TERM_FEDERATION_SESSION = makeDescriptor(116);
  
  public static final String ENDLESS_LOOP_DETECTION = makeDescriptor(120);
  
  public static final String INTRUDER_DETECTION = makeDescriptor(121);
  
  public static final String RESTRICTED_ACCOUNT = makeDescriptor(122);
  
  public static final String DISABLED_ACCOUNT = makeDescriptor(123);
  
  public static final String BAD_CONNECTION = makeDescriptor(124);
  
  public static final String LOGIN_FAILED = makeDescriptor(125);
  
  public static final String EXP_PASSWORD = makeDescriptor(126);
  
  public static final String DEFEDERATE_SUCCESS = makeDescriptor(128);
  
  public static final String X509_LOOP_RESTART_BROWSER = makeDescriptor(129);
  
  public static final String SECURITY_TOKEN_EXPIRED = makeDescriptor(143);
  
  public static final String SECURITY_TOKEN_INVALID = makeDescriptor(144);
  
  public static final String PROVISIONING_USERNAME_LENGTH = makeDescriptor(150);
  
  public static final String PROVISIONING_MISSING_USERNAME = makeDescriptor(151);
  
  public static final String PROVISIONING_PASSWORD_LENGTH = makeDescriptor(152);
  
  public static final String PROVISIONING_PASSWORDS_NOMATCH = makeDescriptor(154);
  
  public static final String PROVISIONING_USERNAME_UNAVAIL = makeDescriptor(156);
  
  public static final String PROVISIONING_LACKING_DATA = makeDescriptor(158);
  
  public static final String PROVISIONING_ERROR = makeDescriptor(160);
  
  public static final String LOGIN_FAILED_WRONGCAPTCHA = makeDescriptor(170);
  
  public static final String LOGIN_FAILED_NOCAPTCHA = makeDescriptor(172);
  
  /**
   * Built from key 173, giving "OIDPENDUSER.173".
   */
  public static final String PRINCIPAL_MAPPING_FAILED = makeDescriptor(173);
  
  /**
   * Also built from 173, so this constant and PRINCIPAL_MAPPING_FAILED hold equal strings and
   * select the same bundle entry; comparing them with equals cannot tell them apart.
   */
  public static final String PRINCIPAL_PROVISIONING_FAILED = makeDescriptor(173);
  
  public static final String LOGIN_FAILED_EXTERNALSERVICE = makeDescriptor(174);
  
  /**
   * Starts keys in the 300 range; 300 gives "OIDPENDUSER.300". The following 400 key gives
   * "OIDPENDUSER.400".
   */
  public static final String ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR = makeDescriptor(300);

  public static final String IDP_RESPONSE_STATUS = makeDescriptor(301);
  
  public static final String INVALID_SESSION = makeDescriptor(400);
  
  /**
   * Four-digit keys work the same way: 2390 gives "OIDPENDUSER.2390". Nothing in makeDescriptor
   * pads or limits the number of digits.
   */
  public static final String X509_GENERAL_ERR = makeDescriptor(2390);
  
  public static final String X509_LOGIN_FAILED = makeDescriptor(2391);
  
  /**
   * Health-status keys begin at 15010 and run through 15900, grouped by name prefix into
   * datasource, attribute-source, auth-source, sink, store, stopped, key and throttle sets.
   */
  public static final String HEALTH_IS_NOTREADY = makeDescriptor(15010);
  
  public static final String HEALTH_IS_WAIT = makeDescriptor(15020);
  
  public static final String HEALTH_IS_ERROR = makeDescriptor(15030);
  
  public static final String HEALTH_IS_RESOLVEERROR = makeDescriptor(15040);
  
  public static final String HEALTH_IS_SUCCESS = makeDescriptor(15050);
  
  public static final String HEALTH_IS_IDP_NAME = makeDescriptor(15060);
  
  /**
   * Built from 15071, a number off the step of ten used by its neighbours; each descriptor is just
   * the decimal text of its own number.
   */
  public static final String HEALTH_DATASOURCE_SUCCESS = makeDescriptor(15071);
  
  public static final String HEALTH_LDAP_DATASOURCE_NORESPONSE = makeDescriptor(15080);
  
  public static final String HEALTH_LDAP_DATASOURCE_ENSUREREPLICAS = makeDescriptor(15081);
  
  public static final String HEALTH_LDAP_DATASOURCE_SOMERESPONSE = makeDescriptor(15082);
  
  public static final String HEALTH_LDAP_DATASOURCE_ENSURESOMEREPLICAS = makeDescriptor(15083);
  
  public static final String HEALTH_LDAP_DATASOURCE_ZEROREPLICAS = makeDescriptor(15084);
  
  public static final String HEALTH_LDAP_DATASOURCE_ADDREPLICA = makeDescriptor(15085);
  
  public static final String HEALTH_JDBC_DATASOURCE_NO_CONNECTION = makeDescriptor(15090);
  
  public static final String HEALTH_ATTRSOURCE_SUCCESS = makeDescriptor(15105);
  
  public static final String HEALTH_ATTRSOURCE_NORESPONSE = makeDescriptor(15110);
  
  public static final String HEALTH_ATTRSOURCE_ENSUREREPLICAS = makeDescriptor(15120);
  
  public static final String HEALTH_ATTRSOURCE_SOMERESPONSE = makeDescriptor(15130);
  
  public static final String HEALTH_ATTRSOURCE_ENSURESOMEREPLICAS = makeDescriptor(15140);
  
  public static final String HEALTH_ATTRSOURCE_ZEROREPLICAS = makeDescriptor(15150);
  
  public static final String HEALTH_ATTRSOURCE_ADDREPLICA = makeDescriptor(15160);
  
  public static final String HEALTH_ATTRSOURCE_NODATASOURCE = makeDescriptor(15170);
  
  public static final String HEALTH_ATTRSOURCE_ADDDATASOURCE = makeDescriptor(15180);
  
  public static final String HEALTH_ATTRSOURCE_BADSEARCHCONTEXT = makeDescriptor(15190);
  
  public static final String HEALTH_ATTRSOURCE_CHECKSEARCHCONTEXT = makeDescriptor(15200);
  
  public static final String HEALTH_ATTRSOURCE_NORIGHTSTOSEARCHCONTEXT = makeDescriptor(15210);
  
  public static final String HEALTH_ATTRSOURCE_ADDRIGHTSSEARCHCONTEXT = makeDescriptor(15220);
  
  /**
   * Built from 15221, one past HEALTH_ATTRSOURCE_ADDRIGHTSSEARCHCONTEXT at 15220. Both give
   * distinct strings because each number is prefixed as is.
   */
  public static final String HEALTH_ATTRSOURCE_DATASOURCE_BAD_HEALTH = makeDescriptor(15221);
  
  public static final String HEALTH_AUTHSOURCE_SUCCESS = makeDescriptor(15305);
  
  public static final String HEALTH_AUTHSOURCE_NORESPONSE = makeDescriptor(15310);
  
  public static final String HEALTH_AUTHSOURCE_ENSUREREPLICAS = makeDescriptor(15320);
  
  public static final String HEALTH_AUTHSOURCE_SOMERESPONSE = makeDescriptor(15330);
  
  public static final String HEALTH_AUTHSOURCE_ENSURESOMEREPLICAS = makeDescriptor(15340);
  
  public static final String HEALTH_AUTHSOURCE_ZEROREPLICAS = makeDescriptor(15350);
  
  public static final String HEALTH_AUTHSOURCE_ADDREPLICA = makeDescriptor(15360);
  
  public static final String HEALTH_AUTHSOURCE_NODATASOURCE = makeDescriptor(15370);
  
  public static final String HEALTH_AUTHSOURCE_ADDDATASOURCE = makeDescriptor(15380);
  
  public static final String HEALTH_AUTHSOURCE_BADSEARCHCONTEXT = makeDescriptor(15390);
  
  /**
   * Built from 15392. The following auth-source keys step by two (15392, 15394, 15396) before
   * 15397, so the numbers cannot be derived from one another and must be read from each line.
   */
  public static final String HEALTH_AUTHSOURCE_CHECKSEARCHCONTEXT = makeDescriptor(15392);
  
  public static final String HEALTH_AUTHSOURCE_NORIGHTSTOSEARCHCONTEXT = makeDescriptor(15394);
  
  public static final String HEALTH_AUTHSOURCE_ADDRIGHTSSEARCHCONTEXT = makeDescriptor(15396);
  
  public static final String HEALTH_AUTHSOURCE_DATASOURCE_BAD_HEALTH = makeDescriptor(15397);
  
  public static final String HEALTH_ATTRSINK_SUCCESS = makeDescriptor(15405);
  
  public static final String HEALTH_ATTRSINK_DATASOURCE_BAD_HEALTH = makeDescriptor(15421);
  
  public static final String HEALTH_ATTRSTORE_SUCCESS = makeDescriptor(15451);
  
  public static final String HEALTH_ATTRSTORE_DATASOURCE_BAD_HEALTH = makeDescriptor(15452);
  
  public static final String HEALTH_STOPPED = makeDescriptor(15500);
  
  public static final String HEALTH_STOPPED_SERVER = makeDescriptor(15510);
  
  public static final String HEALTH_STOPPED_START = makeDescriptor(15520);
  
  public static final String HEALTH_STOPPED_ERROR = makeDescriptor(15530);
  
  public static final String HEALTH_STOPPED_RESOLVEERROR = makeDescriptor(15540);
  
  /**
   * Titles for key-health entries are built from 15801 to 15803. The key-state and detail
   * descriptors that follow use numbers up to 15844 in the same way.
   */
  public static final String HEALTH_SIGNING_KEY_TITLE = makeDescriptor(15801);
  
  public static final String HEALTH_ENCRYPTION_KEY_TITLE = makeDescriptor(15802);
  
  public static final String HEALTH_SSL_KEY_TITLE = makeDescriptor(15803);
  
  public static final String HEALTH_KEYS_AVAILABLE = makeDescriptor(15805);
  
  public static final String HEALTH_KEYS_NOT_AVAILABLE = makeDescriptor(15807);
  
  public static final String HEALTH_KEYS_APPROACHING_EXPIRATION = makeDescriptor(15810);
  
  public static final String HEALTH_KEYS_EXPIRED = makeDescriptor(15815);
  
  public static final String HEALTH_KEYS_SUBJECTNAME = makeDescriptor(15843);
  
  public static final String HEALTH_KEYS_DAYSVALID = makeDescriptor(15844);
  
  public static final String HEALTH_THROTTLE_LDAPLOAD_WARNING = makeDescriptor(15890);
  
  public static final String HEALTH_THROTTLE_LDAPLOAD_SUGGESTION = makeDescriptor(15900);
  
  /**
   * Uses the String overload with a name instead of a number, giving
   * "OIDPENDUSER.LDAP_OverLoaded". Named and numeric keys share one prefix, so they live in the
   * same key space.
   */
  public static final String THROTTLE_LDAP_OVERLOADED = makeDescriptor("LDAP_OverLoaded");
  
  /**
   * Built from 15975, giving "OIDPENDUSER.15975".
   */
  public static final String STRING_UNKNOWN = makeDescriptor(15975);
  
  /**
   * System-event keys start at 25000 and are built the same way, so 25000 gives
   * "OIDPENDUSER.25000". The certificate keys run to 25190 and the protocol-loading keys run from
   * 25200 to 25250.
   */
  public static final String SYSEVENTS_INVALIDCERT_SIGNING = makeDescriptor(25000);
  
  public static final String SYSEVENTS_INVALIDCERT_ENCRYPTION = makeDescriptor(25010);
  
  public static final String SYSEVENTS_INVALIDCERT_VERSION = makeDescriptor(25020);
  
  public static final String SYSEVENTS_INVALIDCERT_SUBJECT = makeDescriptor(25030);
  
  public static final String SYSEVENTS_INVALIDCERT_ISSUER = makeDescriptor(25040);
  
  public static final String SYSEVENTS_INVALIDCERT_SERIAL = makeDescriptor(25050);
  
  public static final String SYSEVENTS_INVALIDCERT_STARTDATE = makeDescriptor(25060);
  
  public static final String SYSEVENTS_INVALIDCERT_EXPIRATIONDATE = makeDescriptor(25070);
  
  public static final String SYSEVENTS_INVALIDCERT_ROOTEX = makeDescriptor(25080);
  
  public static final String SYSEVENTS_INVALIDCERT_VALIDATION = makeDescriptor(25100);
  
  public static final String SYSEVENTS_INVALIDCERT_TRUSTED_PROVIDER_ID = makeDescriptor(25105);
  
  public static final String SYSEVENTS_INVALIDCERT_TRUSTED_PROVIDER_TYPE = makeDescriptor(25107);
  
  public static final String SYSEVENTS_INVALIDCERT_UNABLETOLOAD = makeDescriptor(25110);
  
  public static final String SYSEVENTS_INVALIDCERT_TYPE_SAML2_TSP = makeDescriptor(25160);
  
  public static final String SYSEVENTS_INVALIDCERT_TYPE_SAML2_TIDP = makeDescriptor(25170);
  
  public static final String SYSEVENTS_INVALIDCERT_TYPE_WSFED_TP = makeDescriptor(25190);
  
  public static final String SYSEVENTS_ERROR_LOADING_PROTOCOL = makeDescriptor(25200);
  
  public static final String SYSEVENTS_ERROR_INITIALIZING_PROTOCOL = makeDescriptor(25210);
  
  public static final String SYSEVENTS_ERROR_PROTOCOL_NAME = makeDescriptor(25220);
  
  public static final String SYSEVENTS_ERROR_PROTOCOL_ENTITY_NAME = makeDescriptor(25230);
  
  public static final String SYSEVENTS_ERROR_PROTOCOL_CLASSNAME = makeDescriptor(25240);
  
  public static final String SYSEVENTS_ERROR_PROTOCOL_TRUSTED_PROVIDER_ID = makeDescriptor(25250);
  
  /**
   * Built from 25600, giving "OIDPENDUSER.25600".
   */
  public static final String SYSEVENTS_IDPADMIN_IDSUSER_ERROR = makeDescriptor(25600);
  
  /**
   * OAuth2 label keys use four consecutive numbers, 57001 to 57004, each giving "OIDPENDUSER."
   * followed by its number.
   */
  public static final String OAUTH2_UI_REQUIRED_ACCESS_LABEL = makeDescriptor(57001);
  
  public static final String OAUTH2_UI_OPTIONAL_ACCESS_LABEL = makeDescriptor(57002);
  
  public static final String OAUTH2_UI_REQUIRED_PREAUTH_ACCESS_LABEL = makeDescriptor(57003);
  
  public static final String OAUTH2_UI_OPTIONAL_PREAUTH_ACCESS_LABEL = makeDescriptor(57004);
  
  /**
   * Branding and page-layout keys use the public String overload with names, for example
   * "BrandingInjection" giving "OIDPENDUSER.BrandingInjection". The name is appended exactly as
   * written, with no case change or trimming.
   */
  public static final String BRANDING_INJECTION = makeDescriptor("BrandingInjection");
  
  public static final String LOGIN_PAGES_CSS = makeDescriptor("LoginCss");
  
  /**
   * Gives "OIDPENDUSER.LoginMinHeightCustomizableSpace"; the constant's name and its key text
   * differ in wording, so look-ups must use the constant rather than a string rebuilt from the
   * field name.
   */
  public static final String LOGIN_MIN_HEIGHT_CUSTOMIZABLE_SPACE = makeDescriptor("LoginMinHeightCustomizableSpace");
  
  public static final String LOGIN_PAGES_PRODUCT_NAME = makeDescriptor("LoginProductName");
  
  public static final String LOGIN_PAGES_PRODUCT_IMAGE = makeDescriptor("LoginProductImage");
  
  public static final String LOGIN_PAGES_PRODUCT_IMAGE_HEIGHT = makeDescriptor("LoginProductImageHeight");
  
  public static final String LOGIN_PAGES_PRODUCT_IMAGE_WIDTH = makeDescriptor("LoginProductImageWidth");
  
  public static final String LOGIN_PAGES_PRODUCT_IMAGE_ALIGN = makeDescriptor("LoginProductImageAlign");
  
  public static final String LOGIN_PAGES_BANNER_BACKGROUND_DISPLAY = makeDescriptor("LoginBannerBackgroundDisplay");
  
  public static final String LOGIN_PAGES_PRODUCT_NAME_DISPLAY = makeDescriptor("LoginProductNameDisplay");
  
  /**
   * The field says NAME_ALIGN but the key is "LoginProductNameTextAlign"; the value comes only
   * from the literal passed in.
   */
  public static final String LOGIN_PAGES_PRODUCT_NAME_ALIGN = makeDescriptor("LoginProductNameTextAlign");
  
  public static final String LOGIN_PAGES_PRODUCT_VERSION_ALIGN = makeDescriptor("LoginVersionTextAlign");
  
  public static final String LOGIN_PAGES_PRODUCT_NAME_TEXT_COLOR = makeDescriptor("LoginProductNameTextColor");
  
  public static final String LOGIN_PAGES_PRODUCT_VERSION_TEXT_COLOR = makeDescriptor("LoginProductVersionTextColor");
  
  public static final String LOGIN_PAGES_HIDE_HEADER = makeDescriptor("LoginHideHeader");
  
  public static final String LOGIN_PAGES_HIDE_FOOTER = makeDescriptor("LoginHideFooter");
  
  public static final String LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR = makeDescriptor("LoginLoginButtonBkgdColor");
  
  public static final String LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_ACTIVE = makeDescriptor("LoginLoginButtonBkgdColorActive");
  
  public static final String LOGIN_PAGES_LOGIN_BUTTON_BKGD_COLOR_HOVER = makeDescriptor("LoginLoginButtonBkgdColorHover");
  
  public static final String LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR = makeDescriptor("LoginLoginButtonBorderColor");
  
  /**
   * Gives "OIDPENDUSER.LoginLoginButtonFocusBorderColor". The word order differs from the field
   * name, which ends in BORDER_COLOR_FOCUS.
   */
  public static final String LOGIN_PAGES_LOGIN_BUTTON_BORDER_COLOR_FOCUS = makeDescriptor("LoginLoginButtonFocusBorderColor");
  
  public static final String LOGIN_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY = makeDescriptor("LoginProductImageAndNameStackVertically");
  
  public static final String LOGIN_PAGES_BROWSER_TITLE = makeDescriptor("LoginBrowserTitle");
  
  /**
   * Keys from here to AUTH_PAGES_BROWSER_TITLE use names starting with "Auth", for example
   * "OIDPENDUSER.AuthCss". They parallel the "Login" set above but are separate strings.
   */
  public static final String AUTH_PAGES_CSS = makeDescriptor("AuthCss");
  
  public static final String AUTH_PAGES_PRODUCT_NAME = makeDescriptor("AuthProductName");
  
  public static final String AUTH_PAGES_PRODUCT_IMAGE = makeDescriptor("AuthProductImage");
  
  public static final String AUTH_PAGES_PRODUCT_IMAGE_HEIGHT = makeDescriptor("AuthProductImageHeight");
  
  public static final String AUTH_PAGES_PRODUCT_IMAGE_WIDTH = makeDescriptor("AuthProductImageWidth");
  
  public static final String AUTH_PAGES_PRODUCT_IMAGE_ALIGN = makeDescriptor("AuthProductImageAlign");
  
  public static final String AUTH_PAGES_BANNER_BACKGROUND_DISPLAY = makeDescriptor("AuthBannerBackgroundDisplay");
  
  public static final String AUTH_PAGES_PRODUCT_NAME_DISPLAY = makeDescriptor("AuthProductNameDisplay");
  
  /**
   * Field name lacks the PAGES part but the key still follows the Auth pattern:
   * "OIDPENDUSER.AuthProductNameTextAlign".
   */
  public static final String AUTH_PRODUCT_NAME_ALIGN = makeDescriptor("AuthProductNameTextAlign");
  
  public static final String AUTH_PAGES_PRODUCT_NAME_TEXT_COLOR = makeDescriptor("AuthProductNameTextColor");
  
  public static final String AUTH_PAGES_USERNAME_TEXT_COLOR = makeDescriptor("AuthUserNameTextColor");
  
  public static final String AUTH_PAGES_USER_NAME_TEXT_SIZE = makeDescriptor("AuthUserNameTextSize");
  
  /**
   * The field says LOGOUT_LINK but the key is "AuthLogoutButtonTitle", giving
   * "OIDPENDUSER.AuthLogoutButtonTitle".
   */
  public static final String AUTH_PAGES_LOGOUT_LINK_TITLE = makeDescriptor("AuthLogoutButtonTitle");
  
  public static final String AUTH_PAGES_PRODUCT_IMAGE_AND_NAME_STACK_VERTICALLY = makeDescriptor("AuthProductImageAndNameStackVertically");
  
  public static final String AUTH_PAGES_BROWSER_TITLE = makeDescriptor("AuthBrowserTitle");
  
  /**
   * "Common" keys hold values not tied to the login or auth pages by name, for example
   * "OIDPENDUSER.CommonProductVersion".
   */
  public static final String COMMON_PRODUCT_VERSION = makeDescriptor("CommonProductVersion");
  
  public static final String COMMON_BKGD_COLOR_ENTIRE_PAGE = makeDescriptor("CommonBkgdEntirePage");
  
  public static final String COMMON_BKGD_COLOR_ONE_CUSTOMIZABLE_SPACE = makeDescriptor("CommonBkgdOneCustomizableSpace");
  
  public static final String COMMON_BKGD_COLOR_TWO_CUSTOMIZABLE_SPACE = makeDescriptor("CommonBkgdTwoCustomizableSpace");
  
  public static final String COMMON_BKGD_COLOR_NONCUSTOMIZABLE_SPACE = makeDescriptor("CommonBkgdNonCustomizableSpace");
  
  /**
   * The key is lower-case "favicon", unlike the capitalised names around it, giving
   * "OIDPENDUSER.favicon".
   */
  public static final String COMMON_FAVICON_IMAGE = makeDescriptor("favicon");
  
  /**
   * The key itself contains a dot, so the descriptor is "OIDPENDUSER.reCAPTCHA.theme". The prefix
   * adds one dot, and any dots in the key are kept as they are.
   */
  public static final String RECAPTCHA_THEME = makeDescriptor("reCAPTCHA.theme");
  
  public static final String RECAPTCHA2_DATATYPE = makeDescriptor("reCAPTCHA2.datatype");
  
  public static final String RECAPTCHA2_DATASIZE = makeDescriptor("reCAPTCHA2.datasize");
  
  public static final String NAMEPWD_LOGIN_NOSOCIAL_CAPTION = makeDescriptor("NamePwdLoginNoSocialCaption");
  
  public static final String NAMEPWD_LOGIN_SOCIAL_CAPTION = makeDescriptor("NamePwdLoginSocialCaption");
  
  public static final String SOCIALMEDIA_LOGIN = makeDescriptor("SocialMediaLogin");
  
  /**
   * General page-text keys start at 50001 and run to 53000, giving strings such as
   * "OIDPENDUSER.50001".
   */
  public static final String PRODUCT_VERSION = makeDescriptor(50001);
  
  public static final String COPYRIGHT_NOTICE = makeDescriptor(50004);
  
  public static final String YEAR = makeDescriptor(50005);
  
  public static final String CONTINUE = makeDescriptor(50048);
  
  public static final String USERNAME = makeDescriptor(50050);
  
  public static final String PASSWORD = makeDescriptor(50051);
  
  public static final String SHOW = makeDescriptor(50052);
  
  public static final String HIDE = makeDescriptor(50053);
  
  public static final String LOGIN = makeDescriptor(50056);
  
  /**
   * Built from 50080 although it is declared between keys 50056 and 50057. Declaration order has
   * no effect because no initializer reads another constant.
   */
  public static final String LOGIN_TITLE = makeDescriptor(50080);
  
  public static final String USERNAME_HINT = makeDescriptor(50057);
  
  public static final String PASSWORD_HINT = makeDescriptor(50058);
  
  public static final String SECONDARY_NAME_HINT = makeDescriptor(50059);
  
  public static final String SECONDARY_INFO_NEEDED = makeDescriptor(50060);
  
  public static final String FORGOT_PASSWORD = makeDescriptor(50061);
  
  /**
   * Built from 50079 and declared next to FORGOT_PASSWORD at 50061; the pairing follows the names,
   * not the numbers.
   */
  public static final String FORGOT_PASSWORD_TITLE = makeDescriptor(50079);
  
  public static final String LOGIN_SESSION_EXPIRED = makeDescriptor(50062);
  
  public static final String USERNAME_TOOLONG = makeDescriptor(50065);
  
  public static final String PASSWORD_TOOLONG = makeDescriptor(50066);
  
  public static final String CORRELATIONIDS = makeDescriptor(50069);
  
  public static final String SYSTEMIDS = makeDescriptor(50070);
  
  public static final String CORRELATIONIDSHEADER = makeDescriptor(50075);
  
  public static final String SYSTEMIDSHEADER = makeDescriptor(50076);
  
  public static final String CANT_SIGN_IN = makeDescriptor(50077);
  
  /**
   * Built from 50078, one below LOGIN_TITLE's 50080 and one above FORGOT_PASSWORD_TITLE's 50079,
   * so these title keys sit together numerically even though their declarations are spread out.
   */
  public static final String CANT_SIGN_IN_TITLE = makeDescriptor(50078);
  
  public static final String APP_POLICY = makeDescriptor(50081);
  
  public static final String APP_TERMS_OF_SERVICE = makeDescriptor(50082);
  
  public static final String LOGOUT_LINK = makeDescriptor(50101);
  
  public static final String LOGOUT_SUCCESS_MSG = makeDescriptor(50102);
  
  public static final String LOGOUT = makeDescriptor(50103);
  
  public static final String LOGOUT_CONFIRMATION_SITES = makeDescriptor(50107);
  
  public static final String LOGOUT_CONFIRMATION_STATUS = makeDescriptor(50108);
  
  public static final String TITLE_ERROR = makeDescriptor(50121);
  
  public static final String ERROR_MSG = makeDescriptor(50122);
  
  public static final String UNREPORTED_ERROR = makeDescriptor(50125);
  
  public static final String CREATE_ACCOUNT = makeDescriptor(50250);
  
  public static final String VERIFY_ACCOUNT = makeDescriptor(50251);
  
  public static final String VERIFY_PASSWORD = makeDescriptor(50252);
  
  public static final String ENTER_PASSWORD = makeDescriptor(50253);
  
  public static final String ENTER_USERNAME = makeDescriptor(50254);
  
  public static final String ENTER_USERNAME_PWD = makeDescriptor(50255);
  
  public static final String CREATE_USERNAME = makeDescriptor(50256);
  
  public static final String CREATE_PASSWORD = makeDescriptor(50257);
  
  public static final String TITLE_VERIFY_PWD = makeDescriptor(50258);
  
  public static final String CREATE_USERNAME_HINT = makeDescriptor(50259);
  
  public static final String CREATE_PASSWORD_HINT = makeDescriptor(50260);
  
  public static final String TITLE_VERIFY_PWD_HINT = makeDescriptor(50261);
  
  public static final String CONSENT_QUESTION = makeDescriptor(50271);
  
  public static final String CONSENT_YES = makeDescriptor(50272);
  
  public static final String CONSENT_NO = makeDescriptor(50273);
  
  public static final String CONSENT_TITLE = makeDescriptor(50274);
  
  public static final String CONSENT_SYS_ID = makeDescriptor(50275);
  
  /**
   * Bootstrap keys run from 50300 to 50307, skipping 50304, giving "OIDPENDUSER.50300" and so on.
   */
  public static final String TITLE_BOOTSTRAP_ADMIN = makeDescriptor(50300);
  
  public static final String BOOTSTRAP_USERNAME = makeDescriptor(50301);
  
  public static final String BOOTSTRAP_PASSWORD = makeDescriptor(50302);
  
  public static final String BOOTSTRAP_CONFIRM_PASSWORD = makeDescriptor(50303);
  
  public static final String BOOTSTRAP_USERNAME_HINT = makeDescriptor(50305);
  
  public static final String BOOTSTRAP_PASSWORD_HINT = makeDescriptor(50306);
  
  public static final String BOOTSTRAP_CONFIRM_PASSWORD_HINT = makeDescriptor(50307);
  
  public static final String CANCEL = makeDescriptor(50335);
  
  public static final String EXPIRED_MSG = makeDescriptor(50370);
  
  public static final String EXPIRING_MSG = makeDescriptor(50371);
  
  public static final String CLICK_HERE = makeDescriptor(50372);
  
  public static final String TO_CONTINUE = makeDescriptor(50373);
  
  public static final String GO_TO_SERVICE = makeDescriptor(50374);
  
  public static final String NO_KERBEROS = makeDescriptor(50400);
  
  public static final String NO_KERBEROS_REDIRECT = makeDescriptor(50401);
  
  public static final String NO_KERBEROS_LINK_LABEL = makeDescriptor(50402);
  
  public static final String STEPUP_NOTIFY = makeDescriptor(50500);
  
  /**
   * Built from 53000, the highest number in the general page-text range.
   */
  public static final String TRUNCATED_ELLIPSIS = makeDescriptor(53000);
  
  // UI icon keys: each icon occupies a block of UI_ICON_KEY_INTERVAL keys; the remaining
  // constants are offsets within a block.
  public static final int UI_ICON_KEY_START = 70000;
  /**
   * Together with UI_ICON_KEY_START this spans 5000 key numbers, which is 500 blocks of
   * UI_ICON_KEY_INTERVAL keys.
   */
  public static final int UI_ICON_KEY_END = 75000;
  /**
   * Block width: icon block n starts at UI_ICON_KEY_START plus n times 10, so block 3 starts at
   * 70030 and its title key number is 70030 + UI_ICON_TITLE = 70032.
   */
  public static final int UI_ICON_KEY_INTERVAL = 10;
  /**
   * Offsets 0 to 6 fill seven of the ten slots in a block, leaving offsets 7, 8 and 9 unassigned.
   * Because the int overload of makeDescriptor is private, code outside this class that builds an
   * icon descriptor must pass the number's text to the public String overload, for example
   * makeDescriptor("70032").
   */
  public static final int UI_ICON_IMAGE = 0;
  public static final int UI_ICON_URL = 1;
  public static final int UI_ICON_TITLE = 2;
  public static final int UI_ICON_ALTTEXT = 3;
  public static final int UI_ICON_LINKTARGET = 4;
  public static final int UI_ICON_TAGS = 5;
  /**
   * The highest offset in use; adding an offset of 10 or more would run into the next icon's
   * block.
   */
  public static final int UI_ICON_AUTHPOLICY = 6;
  
  /**
   * Uses the String overload with digit text, which gives the same result as the int form: "80130"
   * becomes "OIDPENDUSER.80130". Because the key is passed as text, leading zeros or other
   * characters would be kept exactly as written.
   */
  public static final String ERR_SAML_UNRECOGNIZED_TRUSTEDPROVIDER = makeDescriptor("80130");
  
  public static final String ERR_SAML_ACCESSDENIED_TRUSTEDPROVIDER = makeDescriptor("80132");
  
  public static final String ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR = makeDescriptor("80140");
  
  public static final String ERR_SAML2_TSP_REPORTED_ERROR = makeDescriptor("80150");
  
  /**
   * Server-protocol OAuth2 errors start at 82000 and step by ten through 82050. They are distinct
   * from ERR_OAUTH2_GENERAL_CLIENT_PROTOCOL_FORMAT_ERROR, which is built from 300.
   */
  public static final String ERR_OAUTH2_GENERAL_SERVER_PROTOCOL_FORMAT_ERROR = makeDescriptor("82000");
  
  public static final String ERR_OAUTH2_UNRECOGNIZED_APPLICATION = makeDescriptor("82010");
  
  public static final String ERR_OAUTH2_UNSPECIFIED_APPLICATION = makeDescriptor("82020");
  
  public static final String ERR_OAUTH2_INVALID_REQUEST = makeDescriptor("82030");
  
  public static final String ERR_OIC_INVALID_REQUEST = makeDescriptor("82040");
  
  public static final String ERR_OAUTH2_INVALID_RESPONSE = makeDescriptor("82050");
  
  /**
   * Passes the same prefix literal that makeDescriptor uses, so the superclass receives the text
   * that starts every descriptor in this class. The bundle name, sub-bundle collection and locale
   * collection are handed on unchanged.
   */
  public OIDPEndUserResDesc(String bundleName, Collection<? extends ResBundleDesc> subbundles, Collection<? extends ResLocaleType> supportedLocales) {
    super(bundleName, "OIDPENDUSER", subbundles, supportedLocales);
  }
  
  /**
   * Joins the fixed prefix, a single dot and the key by string concatenation. A null key therefore
   * yields "OIDPENDUSER.null" rather than throwing. It reads no static field, so it returns
   * correct values while the class is still initializing its constants.
   */
  public static String makeDescriptor(String key) {
    return "OIDPENDUSER." + key;
  }
  
  /**
   * Turns the number into decimal text with Integer.toString and delegates to the String overload,
   * so makeDescriptor(2390) and makeDescriptor("2390") return equal strings. A negative number
   * would keep its minus sign, for example -5 giving "OIDPENDUSER.-5".
   */
  private static String makeDescriptor(int key) {
    return makeDescriptor(Integer.toString(key));
  }
}
