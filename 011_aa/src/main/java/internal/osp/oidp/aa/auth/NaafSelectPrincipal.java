package internal.osp.oidp.aa.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import internal.atlaslite.jcce.exception.CoreCommunicationException;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.net.HttpException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.common.json.jackson.ObjectMapperFactory;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.aa.NaafAuthenticationSource;
import internal.osp.oidp.aa.NaafPrincipal;
import internal.osp.oidp.aa.configuration.CFGNaafEventBase;
import internal.osp.oidp.aa.configuration.CFGNaafSelectPrincipal;
import internal.osp.oidp.aa.rest.fido2.Fido2ResponseData;
import internal.osp.oidp.aa.rest.fido2.Fido2StartLoginData;
import internal.osp.oidp.aa.rest.fido2.Fido2UsernamelessResponse;
import internal.osp.oidp.configuration.auth.CFGCaptcha;
import internal.osp.oidp.configuration.auth.CFGCaptcha.CaptchaType;
import internal.osp.oidp.configuration.xml.schema.CFGAuthContract;
import internal.osp.oidp.configuration.xml.schema.CFGContractExecutable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthFailureReason;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.authentication.classes.PrincipalSelectionAuthClass;
import internal.osp.oidp.service.source.AuthenticationSourceReference;

import java.io.IOException;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Wraps the {@link NaafAuthenticationSource} login page.
 */
public class NaafSelectPrincipal
    extends PrincipalSelectionAuthClass<CFGNaafSelectPrincipal, NaafSelectPrincipalContext> {
  /**
   * Default page name, also the page that receives the username-less login data.
   */
  public static final String NAAF_USER_SELECT = "naaf_user_select";

  private final String m_authSrcFake;

  public NaafSelectPrincipal(final CFGNaafSelectPrincipal config, final NIDPAuthenticationService service,
      final Properties properties, final Collection<? extends AuthenticationSourceReference> authSources)
      throws CoreInitializationException {
    super(config, service, properties, authSources);
    String authSrc = null;
    // The first referenced NAAF source is used; at least one must exist or construction fails.
    for (AuthenticationSourceReference e : authSources) {
      if (e.getAuthenticationSource() instanceof NaafAuthenticationSource) {
        authSrc = e.getId();
        break;
      }
    }
    if (authSrc == null) {
      throw new CoreInitializationException("A NaafAuthenticationSource must be referenced..");
    }
    m_authSrcFake = authSrc;
  }

  /**
   * @return the authentication source id for {@link NaafPrincipal#createFakePrincipal(NIDPAuthenticationService, String)}.
   */
  protected String getAuthSrcForFakePrincipal() {
    return m_authSrcFake;
  }

  @Override
  protected CFGCaptcha getCaptchaConfig(final NaafSelectPrincipalContext classContext) {
    return classContext.getCaptchaConfig();
  }

  @Override
  protected boolean showCancelButton(final NaafSelectPrincipalContext classContext) {
    // The cancel-able sources are getting the principal from the client, only
    return classContext.getSessionData().isClientSuppliedData("Ecom_User_ID");
  }

  @Override
  protected NaafSelectPrincipalContext createClassContext(final AuthClassContext authenticationContext) {
    // Starts from the class's own captcha settings; the event contract parameters override them
    // only when configured to.
    CFGCaptcha captchaConfig = super.getCaptchaConfig(null);
    if (getConfig().isUseEventCaptchaParams()) {
      captchaConfig = new CFGCaptcha(captchaConfig);
      String value =
          authenticationContext.getSessionData().getContractParameter("internal.osp.oidp.aa.recaptcha-enable");
      CaptchaType type = CaptchaType.NONE;
      if (StringUtil.isDefined(value)) {
        // An unrecognised value falls back to NONE.
        type = CaptchaType.NONE.fromXml(value); // default is none
        // handle the old boolean values
        if (CaptchaType.NONE == type && !CaptchaType.NONE.toXml().equalsIgnoreCase(value)) {
          // Older configurations store "true" or "false"; "true" maps to RECAPTCHA2.
          type = Boolean.parseBoolean(value) ? CaptchaType.RECAPTCHA2 : CaptchaType.NONE;
        }
        // The plain RECAPTCHA type is not honoured here and turns captcha off.
        if (type == CaptchaType.RECAPTCHA) {
          type = CaptchaType.NONE;
        }
      }
      captchaConfig.setType(type);
      if (type != CaptchaType.NONE) {
        value = authenticationContext.getSessionData().getContractParameter("internal.osp.oidp.aa.recaptcha-site-key");
        captchaConfig.getReCaptchaCommon().setPublicKey(value);
        value =
            authenticationContext.getSessionData().getContractParameter("internal.osp.oidp.aa.recaptcha-secret-key");
        captchaConfig.getReCaptchaCommon().setPrivateKey(value);
      }
    }
    return new NaafSelectPrincipalContext(authenticationContext, this, captchaConfig);
  }

  @Override
  protected String getDefaultPageName() {
    return NAAF_USER_SELECT;
  }

  @Override
  protected AuthState doAuthenticate(final NaafSelectPrincipalContext classContext) {
    if (classContext.getPrincipalFromPreviousMethod() != null) {
      // Support the mix of auth methods.
      return AuthState.AUTHENTICATED;
    }
    // Passes the user's NAAF event context name to the the NAAF authentication source.
    final OSPRequestContext dlg = OSPRequestContext.getThreadLocal();
    final String eventName = getEventName(classContext);
    // The event name is handed over through the request's service objects and removed in the
    // finally block so it cannot leak into later processing on the same request.
    if (StringUtil.isDefined(eventName) && dlg != null) {
      dlg.putServiceObject("internal.osp.oidp.aa.NaafAuthenticationSource.event-name", eventName);
    }
    AuthState as;
    try {
      as = super.doAuthenticate(classContext);
    } finally {
      if (dlg != null) {
        dlg.removeServiceObject("internal.osp.oidp.aa.NaafAuthenticationSource.event-name");
      }
    }
    
    /*
     *  Checking if Username-less login is permitted
     *  If we have reached here and getPageToShow() is non-null we've just rendered the howdy page.
     *  We don't know ahead of time if the user wants to sign in with username-less or not.
     */
    if (classContext.getPageToShow() != null && allowsUsernamelessLogin()) {
      as = handleUsernamelessLogin(classContext, as);
    }
    
    // With failed principals allowed, a missing user is turned into success with a placeholder
    // principal so later methods can still run.
    if (AuthFailureReason.NO_PRINCIPAL_FOUND.equals(classContext.getSessionData().getAuthFailureReason())
        && getConfig().isAllowFailedPrincipal()) {
      classContext.getSessionData().setAuthFailureReason(null);
      // We must create a place holder principal as other Authentication Sources may update the value.
      classContext.setPrincipal(NaafPrincipal.createFakePrincipal(getService(), getAuthSrcForFakePrincipal()));
      // Clearing the page stops NAAF's error page from being shown.
      classContext.setPageToShow(null);  // Do not show NAAF's error page.
      as = AuthState.AUTHENTICATED;
    }
    return as;
  }

  /**
   * Gets the user's NAAF event context name, if any supplied by NAAF, configured, and authorized.
   *
   * @param classContext
   *          the class execution context
   * @return the name or null if there is no name
   */
  private String getEventName(final NaafSelectPrincipalContext classContext) {
    if (!StringUtil.isDefined(classContext.getSessionData().getContractUri())) {
      return null;
    }
    CFGAuthContract contract = classContext.getService().getConfigurationManager().getConfiguration().getAuthentication()
        .getAuthLocalContractByUri(classContext.getSessionData().getContractUri());
    if (contract == null) {
      return null;
    }

    String name = null;
    CFGNaafEventBase base = null;
    // Only the first NAAF event element in the contract is consulted.
    for (String id : contract.getContractExecutableRefIds()) {
      CFGContractExecutable element =
          classContext.getService().getConfigurationManager().getConfiguration().getAuthentication().getContractExecutable(id);
      if (element instanceof CFGNaafEventBase) {
        base = (CFGNaafEventBase) element;
        break;
      }
    }
    if (base == null) {
      return null;
    }

    if (base.isEventNameFromParameter()) {
      name = classContext.getSessionData().getContractParameter(base.getEventParameterName());
    }
    // A name sent by the client is discarded unless the configuration allows the client to pick
    // the event.
    if (StringUtil.isDefined(name) && classContext.getSessionData().isClientSuppliedData(base.getEventParameterName())
        && !base.isAllowClientEventSelection()) {
      name = null;
    }
    // Falls back to the configured event name when no usable parameter value exists.
    if (!StringUtil.isDefined(name)) {
      name = base.getEventName();
    }
    return name;
  }

  /**
   * Handles either the browser's FIDO2 assertion response or prepares the initial username-less login data.
   */
  private AuthState handleUsernamelessLogin(NaafSelectPrincipalContext classContext, AuthState as) {
    /*
     * We need to determine if we are a POST back to login or the response from Assertion.
     */
    String rid = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_RAW_ID);
    // A raw id means the browser is posting the assertion result rather than the initial page.
    if (StringUtil.isDefined(rid)) {
      // We likely just responded to the Assertion and ready to get the user name
      String procId = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_PROC_ID);
      String id = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_ID);
      String clientDataJson = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_CLIENT_DATA_JSON);
      String authData = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_AUTH_DATA);
      String signature = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_SIGNATURE);
      String usrHandle = OSPRequestContext.getThreadLocal().getParameter(NaafPageData.FIDO2_USER_HANDLE);
      Fido2UsernamelessResponse.UsernameData usernameData = null;
      // Get the username from Advanced Authentication; return it to the browser; and respond as complete
      try {
        usernameData = getFido2Username(procId, rid, id, clientDataJson, authData, signature, usrHandle);
      } catch (JSONParseException | CoreCommunicationException | HttpException | IOException e) {
        // Failure restarts authentication; the exception is logged only by its message.
        getService().getLogging().log(Level.SEVERE, "Error getting username data from Advanced Authentication: " + e.getMessage());
        as = AuthState.RESTART_AUTHENTICATION;
      }
      // On success the username is sent back as JSON and the page is suppressed, so the request
      // counts as handled.
      if (null != usernameData) {
        classContext.setPageToShow(null);
        UIResponder.jsonResponse(usernameData);
        as = AuthState.HANDLED_REQUEST;
      }
    } else {
      /*
       * Normal flow 
       * Create the Assertion data to pass to the browser.
       * Put it in the model in pageToShow for use on the NAAF_USER_SELECT page.
       */
      Fido2StartLoginData loginData;
      try {
        loginData = getLoginData();
        // The assertion data goes to the page as JSON in the extra-data attribute; on failure the
        // page is rendered without it and the state is unchanged.
        classContext.getPageToShow().addAttribute(NaafPageData.PARAM_EXTRA_DATA, buildJsonFromObject(loginData));
      } catch (JSONParseException | CoreCommunicationException | HttpException | IOException e) {
        getService().getLogging().log(Level.SEVERE, "Error getting initial usernameless login data from Advanced Authentication: " + e.getMessage());
      }
    }
    
    return as;
  }

  private boolean allowsUsernamelessLogin() {
    for (AuthenticationSourceReference ref : getAuthenticationSources()) {
      if (ref.getAuthenticationSource() instanceof NaafAuthenticationSource) {
        try {
          // Only the first NAAF source is asked; an error from it counts as not allowed, and the
          // loop then continues to any later NAAF source.
          return ((NaafAuthenticationSource)ref.getAuthenticationSource()).hasFido2UsernamelessLogin();
        } catch (JSONParseException | CoreCommunicationException | HttpException | IOException e) {
          // Something bad happened, assume false
        }
      }
    }
    return false;
  }

  private Fido2StartLoginData getLoginData() throws JSONParseException, CoreCommunicationException, HttpException, IOException {
    for (AuthenticationSourceReference ref : getAuthenticationSources()) {
      if (ref.getAuthenticationSource() instanceof NaafAuthenticationSource) {
        return ((NaafAuthenticationSource)ref.getAuthenticationSource()).getLoginData();
      }
    }
    return null; // We shouldn't have bonked to here
  }

  private Fido2UsernamelessResponse.UsernameData getFido2Username(String procId, String rid, String id, String clientDataJson, String authData, String signature, String usrHandle) throws JSONParseException, CoreCommunicationException, HttpException, IOException {
    for (AuthenticationSourceReference ref : getAuthenticationSources()) {
      if (ref.getAuthenticationSource() instanceof NaafAuthenticationSource) {
        Fido2ResponseData fido2Response = ((NaafAuthenticationSource)ref.getAuthenticationSource())
            .getFido2UsernameData(procId, rid, id, clientDataJson, authData, signature, usrHandle);
        // Only the first returned user is used; an empty list would throw here.
        String username = fido2Response.getUsers().get(0).getName();
        return new Fido2UsernamelessResponse.UsernameData(username);
      }
    }
    return null; // We shouldn't have bonked to here
  }

  private String buildJsonFromObject(Object loginData) {
    ObjectMapper om = ObjectMapperFactory.getMapperInstance();
    try {
      return om.writeValueAsString(loginData);
    } catch (JsonProcessingException e) {
      // Serialisation failure yields an empty JSON object so the page still receives valid JSON.
      return "{}";
    }
  }

}
