package internal.osp.oidp.aa.auth;

/**
 * Constants passed to NAAF pages.
 */
public interface NaafPageData {

  /** Hidden page parameter: Principal User ID */
  public static final String PARAM_PRINCIPAL = "nfpr";
  /**
   * Hidden page parameter: State data supplied by an authentication method.
   */
  public static final String PARAM_STATE = "nfst";
  /**
   * Hidden page parameter: Factor data entered by the user.
   */
  public static final String PARAM_FACTOR = "nffc";
  /**
   * Hidden page parameter: The unique name of authetication method used to collect the <tt>PARAM_FACTOR</tt> data. May be null
   * if not provided by input page.
   */
  public static final String PARAM_METHOD = "nfmt";
  /**
   * Hidden page parameter: The poll frequency (seconds) to check if the user has authenticated or activity continues.
   */
  public static final String PARAM_POLL_FREQUENCY = "nfpf";
  /**
   * Hidden page parameter [Boolean]: Request to cancel the NAAF sequence.
   */
  public static final String PARAM_CANCEL = "nfcn";
  /** [String]: IMethodChain[] representing the current chain. */
  public static final String PARAM_CHAIN = "nfch";
  /** [String]: IMethodChain[] of the all authenticated chains for the user. */
  public static final String PARAM_CHAINS = "nfchs";
  /** [String]: ICategory[] the selectable chain categories. */
  public static final String PARAM_CATEGORIES = "nfcats";
  /**
   * [String]: String representing the selected chain/category. For authentication page flow update only - not for subsequent
   * installer authentication page flows.
   */
  public static final String PARAM_CATEGORY = "nfcat";
  /**
   * For authentication page flow update only - not for subsequent installer authentication page flows.
   */
  public static final String PARAM_CHAIN_NAME = "nfchn";
  /** Value of PARAM_POLL_FREQUENCY in seconds for methods that do not need continuous polling. */
  public static final int DEFAULT_POLL_FREQUENCY = 2;
  /** Value of PARAM_POLL_FREQUENCY in seconds for methods does not poll. */
  public static final int NO_POLLING = 0;
  /** Value of PARAM_POLL_FREQUENCY in seconds for methods does minimal polling. */
  public static final int SLOW_POLLING = 6;

  /**
   * Event's extra data in session data object.
   */
  public static final String PARAM_EXTRA_DATA = "nfed";

  /**
   * To be present in the principal's session object when offline access is available.
   */
  final static String PARAM_RECIPIENT_INFO = "nfre";

  /**
   * To be present in the principal's session object when offline access is available.
   */
  public static final String PARAM_LOGON_MSG_INFO = "nfmsg";
  
  static final String ORIGINAL_PASSWORD = "ogpwd";

  /**
   * Unlike the other short parameter names this is a fixed long token, so it must match the pages
   * that use it exactly.
   */
  public static final String MUST_CHANGE_PASSWORD = "b3b44264-07b4-489f-8b61-614264c246b6";
  
  public static final String CONFIRM_PASSWORD = "conpwd";
  
  /** Fido2 related constants */
  public static final String FIDO2_PROC_ID = "f2id";
  
  /**
   * This and the following FIDO2 names are the request parameters that NaafSelectPrincipal reads
   * back when the browser returns an assertion.
   */
  public static final String FIDO2_RAW_ID = "rid";
  
  public static final String FIDO2_ID = "cid";
  
  public static final String FIDO2_CLIENT_DATA_JSON = "cdj";
  
  public static final String FIDO2_AUTH_DATA = "adata";
  
  public static final String FIDO2_SIGNATURE = "fsig";
  
  public static final String FIDO2_USER_HANDLE = "usrhdl";

  /**
   * Short names must stay unique among all constants here, since they share one parameter
   * namespace on the page.
   */
  public static final String SELECT_CHAIN = "selch";

  public static final String SHOW_PICK_A_CHAIN_BTN = "pcbtn";

  /**
   * Dotted name, unlike the short page parameters above.
   */
  public static final String PARM_DISABLE_OFFLINE = "oidp.disable-offline";


}
