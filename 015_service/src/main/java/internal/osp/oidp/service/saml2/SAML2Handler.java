/*
 * Routes each SAML 2.0 request to the code that serves it. Path names in URL_SAML2_COMMAND map to
 * integer command codes, and SAML2_ENDPOINTS holds the endpoint settings for each code.
 * resolveSession picks a temporary, persistent or no session for the code, and processRequest
 * switches on the same code. The SSO and single-logout paths first work out the binding from the
 * request parameters and HTTP method, check it against the provider's metadata through the
 * ServiceEndpoints wrappers, and then hand off to the SAML2 profile classes. SOAP bodies go
 * through handleSOAPCommand to the artifact, attribute-query or logout profile.
 */
package internal.osp.oidp.service.saml2;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil.HttpMethod;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.util.SOAPUtil;
import internal.osp.framework.OSPContext;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointData.CorsHandling;
import internal.osp.oidp.configuration.protocol.saml2.CFGSAML2Protocol;
import internal.osp.oidp.configuration.protocol.saml2.SAML2PConstants;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.exceptions.OSPRequestNotSupportedException;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.profile.LogoutProfile;
import internal.osp.oidp.service.protocol.ProtocolEndpointDataSpecifier;
import internal.osp.oidp.service.protocol.profile.ProviderDiscoveryProfile;
import internal.osp.oidp.service.protocol.provider.MeIdentityProvider;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml2.instance.DeleteMyPersistentIds;
import internal.osp.oidp.service.saml2.instance.DeleteTheirPersistentIds;
import internal.osp.oidp.service.saml2.instance.GetMyPersistentIds;
import internal.osp.oidp.service.saml2.instance.GetTheirPersistentIds;
import internal.osp.oidp.service.saml2.profile.SAML2ArtifactProfile;
import internal.osp.oidp.service.saml2.profile.SAML2AttributeQueryProfile;
import internal.osp.oidp.service.saml2.profile.SAML2LogoutProfile;
import internal.osp.oidp.service.saml2.profile.SAML2Profile;
import internal.osp.oidp.service.saml2.profile.SAML2SSOProfile;
import internal.osp.oidp.service.saml2.provider.SAML2IdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2MeIdentityProvider;
import internal.osp.oidp.service.saml2.provider.SAML2MeServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.EndpointContainer;
import internal.osp.oidp.service.saml2.provider.metadata.IndexedEndpointContainer;
import internal.osp.oidp.service.servlets.handler.ProtocolHandler;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaCommandMapEntry;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSession.SessionType;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Protocol handler bound to SAML2Protocol and its CFGSAML2Protocol configuration; every decision
 * inside keys off the integer command code returned by getCommand().
 */
public class SAML2Handler extends ProtocolHandler<SAML2Protocol, CFGSAML2Protocol>
{
  /**
   * Selects the side of single sign-on that handleSSO serves: REQUEST checks the identity
   * provider's SSO services and runs processSSOEndpoint, RESPONSE checks the service provider's
   * assertion consumer services and runs processResponse.
   */
  protected enum Operation
  {
    REQUEST,
    RESPONSE
  }

  /**
   * Public path segments for the four persistent-ID commands; URL_SAML2_COMMAND reuses them so
   * that each maps to one of the codes 120 to 123.
   */
  public static final String URLPATH_COMMAND_GET_MY_PERSISTENT_IDS = "getmypersistentids";

  public static final String URLPATH_COMMAND_GET_THEIR_PERSISTENT_IDS = "gettheirpersistentids";

  public static final String URLPATH_COMMAND_DELETE_MY_PERSISTENT_IDS = "deletemypersistentids";

  public static final String URLPATH_COMMAND_DELETE_THEIR_PERSISTENT_IDS = "deletetheirpersistentids";

  /**
   * Builds a new handler on every call; nothing is cached or shared between instances.
   */
  public static SAML2Handler getInstance(
      NIDPAuthenticationService authNService, MeProvider meProvider)
  {
    return new SAML2Handler(authNService, meProvider);
  }

  /**
   * Registers the commands that can be handled by this endpoint
   * 
   * @throws CoreException
   */
  public static void registerURLCommandMap() throws CoreException
  {
    // Hands the whole path-to-code table to the schema manager under the SAML2 protocol id; "sso"
    // and "_login" both map to code 101, so either path reaches the same single sign-on branch.
    final NIDPServletURLSchemaManager cmdMap = NIDPServletURLSchemaManager.getInstance();
    cmdMap.register(
        SAML2Protocol.getProtocolId(),
        URL_SAML2_COMMAND);
  }

  /**
   * Construct a new instance of this handler.
   * 
   * @param authNService The authentication service.
   * @param meProvider The identity provider.
   */
  public SAML2Handler(NIDPAuthenticationService authNService, MeProvider meProvider)
  {
    // Only the protocol id is added here; the services are passed through unchanged to the base
    // handler.
    super(
        authNService,
        meProvider,
        SAML2Protocol.getProtocolId());
  }

  @Override
  public EndpointData getEndpointData() throws CoreRequestException
  {
    // Looks up the settings by command code, so a request for "metadata" (code 107) gets the
    // GET-only entry with default CORS handling.
    final EndpointData data = SAML2_ENDPOINTS.get(getCommand());

    // A code that has no entry in the table becomes a not-found error and never reaches
    // processRequest.
    if (data == null)
    {
      throw new OSPNotFoundException("Not found (command=" + getCommand() + ')');
    }

    return data;
  }

  @Override
  public boolean processRequest() throws Exception
  {
    // Called before the switch, so the shared base-class step runs ahead of every command branch.
    commonBeginProcessRequest();

    // Dispatches on the code resolved from the path, for example "assertion_consumer" gives 102
    // and leads to handleSSO(Operation.RESPONSE).
    switch (getCommand())
    {
      case (URLCOMMAND_SAML2_SOAP):
      {
        // Passes null as the first argument and takes the schema-validation flag from the
        // descriptor; the SOAP body is then routed by handleSOAPCommand.
        handleSOAPMessage(null, getMeDescriptor().isValidateMessagesSchema());
        break;
      }

      /* Single Sign On */
      case (URLCOMMAND_SAML2_SSO):
      {
        handleSSO(Operation.REQUEST);
        break;
      }

      /* Assertion Consumer replied */
      case (URLCOMMAND_SAML2_ACS):
      {
        handleSSO(Operation.RESPONSE);
        break;
      }

      /* Metadata */
      case (URLCOMMAND_SAML2_METADATA):
      {
        // Serves the metadata document built for the interface that received this request.
        handleMetadata(
            getMeDescriptor().getMetadataDocument(
                OSPRequestContext.getThreadLocal().getRequestInterface()));
        break;
      }

      case (URLCOMMAND_SAML2_GETINTRO):
      {
        // The get variant is handed the descriptor alone, while the set variant below also needs
        // the identity provider for the request interface.
        ProviderDiscoveryProfile.get(
            getService(),
            getRequest(),
            getResponse(),
            getSession(),
            getMeDescriptor());
        break;
      }

      case (URLCOMMAND_SAML2_SETINTRO):
      {
        // Casts the descriptor's identity provider for this request interface to
        // MeIdentityProvider before handing it to the discovery profile.
        final MeIdentityProvider idp =
            (MeIdentityProvider) getMeDescriptor().getMeIDP(
                OSPRequestContext.getThreadLocal().getRequestInterface());

        ProviderDiscoveryProfile.set(
            getService(),
            getRequest(),
            getResponse(),
            getSession(),
            idp,
            getMeDescriptor());
        break;
      }

      /* Single logout */
      case (URLCOMMAND_SAML2_SLOS):
      {
        handleLogout();
        break;
      }

      case (URLCOMMAND_SAML2_FROMSP_ERRHANDLER):
      {
        // The only branch that returns its own result; every other branch breaks out and returns
        // true.
        return handleFromSpError();
      }

      // The four persistent-ID branches each build a new command object per request and pass it
      // the service and the session.
      case (URLCOMMAND_SAML2_GET_MY_PERSISTENT_IDS):
      {
        (new GetMyPersistentIds()).handle(getService(), getSession());
        break;
      }

      case (URLCOMMAND_SAML2_GET_THEIR_PERSISTENT_IDS):
      {
        (new GetTheirPersistentIds()).handle(
            getService(),
            getSession());
        break;
      }

      case (URLCOMMAND_SAML2_DELETE_MY_PERSISTENT_IDS):
      {
        (new DeleteMyPersistentIds()).handle(
            getService(),
            getSession());
        break;
      }

      case (URLCOMMAND_SAML2_DELETE_THEIR_PERSISTENT_IDS):
      {
        (new DeleteTheirPersistentIds()).handle(
            getService(),
            getSession());
        break;
      }

      default:
      {
        // Any code without a branch is rejected, with the request path joined by ", " in the
        // message and "[UNKNOWN]" as the second argument.
        throw new OSPRequestNotSupportedException(
            Level.SEVERE,
            StringUtil.toSingleString(OSPRequestContext.getThreadLocal().getPath(), ", "),
            "[UNKNOWN]",
            SAML2Protocol.getProtocolId());
      }
    }
    // Reaching here means a branch completed without throwing.
    return true;
  }

  /**
   * Shows the main page with the error reported by the service provider.
   * 
   * @return true
   */
  private boolean handleFromSpError()
  {
    // The error page is built on the session's main JSP, and the attributes below are added to it.
    final PageToShow show = new PageToShow(getSession().getMainJSP());

    boolean showedMessage = false;
    // A pending NIDPError in the session is copied onto the page, but only fields that are
    // defined; clearing it afterwards stops the same error from showing on a later request.
    if (null != getSession() && getSession().getMessage() instanceof NIDPError)
    {
      final NIDPError msg = (NIDPError) getSession().getMessage();
      if (StringUtil.isDefined(msg.getSystemIds()))
      {
        show.addAttribute("systemids", msg.getSystemIds());
      }
      final String correlationIds = msg.getLoggableMessageCorrelationIds();
      if (StringUtil.isDefined(correlationIds))
      {
        show.addAttribute("correlation", correlationIds);
      }
      if (StringUtil.isDefined(msg.getUserMessage()))
      {
        show.addAttribute("usermessage", msg.getUserMessage());
      }

      showedMessage = true;
      getSession().setMessage(null);
    }

    // When the session carried no NIDPError, a localized generic "service provider reported an
    // error" text fills the usermessage slot instead.
    if (false == showedMessage)
    {
      show.addAttribute(
          "usermessage",
          (new LocalizableMessage(
              (IResourceKeyResolver) getService(),
              OIDPEndUserResDesc.ERR_SAML2_TSP_REPORTED_ERROR,
              OSPRequestContext.getThreadLocal().getLocale())).getMessage(
              (IResourceKeyResolver) getService(),
              OSPRequestContext.getThreadLocal().getLocale()));
    }

    // Sends the page; the method then always returns true.
    UIResponder.jspResponse(show);

    return true;
  }

  /**
   * Handles a SAML 2.0 single sign on request or an assertion consumer response.
   * 
   * @param operation
   * @throws Exception
   */
  private void handleSSO(Operation operation) throws Exception
  {
    // Holds the thread's request context for reading parameters, the HTTP method and the request
    // interface throughout the method.
    final OSPRequestContext context = OSPRequestContext.getThreadLocal();

    // remove the showlogout session flag
    if (getSession().getShowLogout())
    {
      // The show-logout flag is cleared on every SSO or ACS request that finds it set.
      getSession().clearShowLogout();
    }

    // REQUEST wraps the identity provider's non-indexed SSO services; RESPONSE wraps the service
    // provider's indexed assertion consumer services.
    ServiceEndpoints service;
    if (operation == Operation.REQUEST)
    {
      final SAML2MeIdentityProvider meIDP =
          (SAML2MeIdentityProvider) getMeDescriptor().getMeIDP(context.getRequestInterface());
      // With no identity provider configured for this request interface, the request fails with
      // status 400 before any binding check.
      if (meIDP == null)
      {
        throw new CoreRequestException(
            "IDP unavailable",
            XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
            400);
      }
      // Wraps the identity provider's single sign-on services so that the binding check below can
      // ask whether the binding is enabled.
      service = new NonIndexedService(meIDP.getIDPMetadata().getSingleSignOnServices());
    }
    else
    {
      SAML2MeServiceProvider meSP =
          (SAML2MeServiceProvider) getMeDescriptor().getMeSP(context.getRequestInterface());
      // The RESPONSE side fails the same way, with status 400, when no service provider is
      // configured for this request interface.
      if (meSP == null)
      {
        throw new CoreRequestException(
            "SP unavailable",
            XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
            400);
      }
      // Wraps the service provider's assertion consumer services as an indexed container for the
      // binding check below.
      service = new IndexedService(meSP.getSPMetadata().getAssertionConsumerService());
    }

    // If this request carries a SAML message, check to see if the binding
    // matches one that is enabled for this Me descriptor
    boolean isIdPInitiatedSSO =
        StringUtil.isDefined(context.getParameter("SAMLart"))
            || StringUtil.isDefined(context.getParameter("SAMLRequest"))
            || StringUtil.isDefined(context.getParameter("SAMLResponse"));
    // The flag is true when any of SAMLart, SAMLRequest or SAMLResponse is defined, in either
    // direction; requests with none of them skip the binding check and go straight to the profile.
    if (isIdPInitiatedSSO)
    {
      // SAMLart wins over the HTTP method, so a POST carrying SAMLart counts as HTTP-Artifact;
      // otherwise GET means HTTP-Redirect and POST means HTTP-POST, and any other method leaves
      // the binding null.
      String binding = null;
      if (StringUtil.isDefined(context.getParameter("SAMLart")))
      {
        binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
      }
      else if (context.getRequestType() == HttpMethod.GET)
      {
        binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
      }
      else if (context.getRequestType() == HttpMethod.POST)
      {
        binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
      }
      // Rejects both an unknown binding and a known binding that has no endpoint in the wrapped
      // metadata, with the log text naming the disabled binding.
      if (binding == null || !service.hasEndpoint(binding))
      {
        final StringBuilder faultReason = new StringBuilder();
        if (binding == null)
        {
          faultReason
              .append("A SAML 2.0 single sign on request was received using an invalid binding.");
        }
        else
        {
          faultReason
              .append("A SAML 2.0 single sign on request was received using the disabled binding ");
          faultReason.append(binding);
        }

        // The user sees the generic unsupported-request message, while the detailed reason goes
        // only into the loggable message; the status is 400.
        throw new CoreRequestException(
            new LocalizableMessage(
                (IResourceKeyResolver) getService(),
                OIDPEndUserResDesc.UNSUPPORTED_REQUEST),
            new LoggableMessageBuilder(faultReason.toString()).build(),
            XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
            400);
      }
    }

    // One profile instance serves both operations and is built from the service, the session and
    // the me-provider.
    SAML2SSOProfile profile =
        new SAML2SSOProfile(
            getService(),
            getSession(),
            getMeProvider());
    if (operation == Operation.REQUEST)
    {
      try
      {
        // Any exception from the SSO endpoint is logged with its stack trace and then wrapped in a
        // CoreException with a localized message for handleError, so it does not propagate from
        // this method.
        profile.processSSOEndpoint();
      } 
      catch (Exception e)
      {
        StackUtil.logThrowable(
            "Error handling SAML 2.0 SSO",
            e,
            getService().getLogging());
        handleError(new CoreException(
            new LocalizableMessage(
                OSPContext.getOSPContext(),
                "OSPENDUSER.114",
                OSPRequestContext.getThreadLocal().getLocale()),
            e));
      }
    }
    else if (operation == Operation.RESPONSE)
    {
      try
      {
        // The catch takes Throwable, so errors as well as exceptions end on the "err" page showing
        // only the localized SSO-failure text.
        profile.processResponse();

      }
      catch (Throwable e)
      {
        final LocalizableMessage message =
            new LocalizableMessage(
                (IResourceKeyResolver) getService(),
                OIDPEndUserResDesc.SEND_SSO_FAILURE,
                OSPRequestContext.getThreadLocal().getLocale());

        // Display error message
        final PageToShow spError = new PageToShow("err");
        spError.addAttribute(
            "usermessage",
            message.getMessage(
                (IResourceKeyResolver) getService(),
                OSPRequestContext.getThreadLocal().getLocale()));

        UIResponder.jspResponse(spError);
      }
    }
  }

  /**
   * Handles a SAML single-logout request, using the {@link LogoutProfile} implementations.
   */
  private void handleLogout() throws Exception
  {
    // The thread context is used below only for the HTTP method in the binding choice.
    final OSPRequestContext threadContext = OSPRequestContext.getThreadLocal();
    final SAML2LogoutProfile profile =
        new SAML2LogoutProfile(
            getService(),
            getSession(),
            getMeProvider());

    try
    {
      // Takes the first non-null value among SAMLart, SAMLRequest and SAMLResponse; an empty value
      // still counts as present here, whereas the binding choice below uses isDefined.
      String artifact = getRequest().getParameter("SAMLart");
      if (artifact == null)
      {
        artifact = getRequest().getParameter("SAMLRequest");
      }
      if (artifact == null)
      {
        artifact = getRequest().getParameter("SAMLResponse");
      }

      if (null != artifact)
      {
        // Only handle logout messages over a binding enabled for single logout
        ServiceEndpoints service;
        // Single-logout endpoints come from the service provider's metadata when the me-provider
        // is a SAML2MeServiceProvider, and otherwise from the identity provider's metadata through
        // a cast.
        if (getMeProvider() instanceof SAML2MeServiceProvider)
        {
          service =
              new NonIndexedService(
                  ((SAML2MeServiceProvider) getMeProvider()).getSPMetadata()
                      .getSingleLogoutServices());
        }
        else
        {
          service =
              new NonIndexedService(
                  ((SAML2MeIdentityProvider) getMeProvider()).getIDPMetadata()
                      .getSingleLogoutServices());
        }

        // Same derivation as in handleSSO: SAMLart gives HTTP-Artifact, otherwise GET gives
        // HTTP-Redirect and POST gives HTTP-POST.
        String binding = null;
        if (StringUtil.isDefined(getRequest().getParameter("SAMLart")))
        {
          binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact";
        }
        else if (threadContext.getRequestType() == HttpMethod.GET)
        {
          binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
        }
        else if (threadContext.getRequestType() == HttpMethod.POST)
        {
          binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
        }

        // This rejection is thrown inside the try, so the catch at the end wraps it as a logout
        // failure for handleError.
        if (binding == null || !service.hasEndpoint(binding))
        {
          final StringBuilder faultReason = new StringBuilder();
          if (binding == null)
          {
            faultReason
                .append("A SAML 2.0 single logout request was received using an invalid binding.");
          }
          else
          {
            faultReason
                .append("A SAML 2.0 single logout request was received using the disabled binding ");
            faultReason.append(binding);
          }

          throw new CoreRequestException(
              new LocalizableMessage(
                  (IResourceKeyResolver) getService(),
                  OIDPEndUserResDesc.UNSUPPORTED_REQUEST),
              new LoggableMessageBuilder(faultReason.toString()).build(),
              XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE,
              400);
        }

        // Only a message that passed the binding check reaches the profile, and the method returns
        // whatever the profile reports.
        if (profile.handleInBoundMessage())
        {
          // SLO complete
          return;
        }
        return;
      }

      // check whether this is a return from a configured logout URL
      int logoutcount = LogoutProfile.getLogoutCount(getRequest());
      // A count of -1 means the request is not a return from a logout-URL redirect; any other
      // value resumes that redirect sequence.
      if (-1 != logoutcount)
      {
        if (getService().getLogging().isLoggableTrace())
        {
          getService().getLogging().logTrace(
              "Returning from a configured logout URL (count: " + logoutcount
                  + "). Handing control over to login profile.");
        }

        // Builds the generic logout profile that both continues the redirect sequence and reports
        // whether it has finished.
        LogoutProfile logoutProfile =
            LogoutProfile.getInstance(
                getService(),
                getSession());

        // if the logout redirects are complete then complete the SLO,
        // otherwise invoke logout again
        if (null != getSession().getLogoutRequest() && logoutProfile.areLogoutRedirectsComplete())
        {
          // Completes single logout only when the session still holds a logout request and all
          // redirects are done; otherwise logout() runs again to continue the sequence.
          profile.completeSLO();
        }
        else
        {
          logoutProfile.logout();
        }
        return;
      }

      // A request with no SAML message and no logout count is an error unless the me-provider is a
      // SAML2IdentityProvider configured to handle empty single-logout requests.
      if (!(getMeProvider() instanceof SAML2IdentityProvider)
          || !((SAML2IdentityProvider) getMeProvider()).isHandleEmptySLORequest())
      {
        final LocalizableMessage message =
            new LocalizableMessage(
                (IResourceKeyResolver) getService(),
                OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
                OSPRequestContext.getThreadLocal().getLocale());
        throw new CoreException(
            message,
            new LoggableMessageBuilder(
                "A logout request XML document was not provided by the caller.").build());
      }

      // Only this branch turns an empty request into an ordinary logout.
      getService().getLogging().log(Level.FINEST,
          "Treating empty SAML 2.0 Single Logout Service request as a standard logout request.");

      // The numeric argument is passed through unchanged to get the base URL of the request
      // interface, which is then extended with app/logout.
      final UriConstructor redirectURI =
          OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);

      redirectURI.appendPathComponent("app").appendPathComponent("logout");

      // Status 303 makes the browser follow the redirect with GET.
      UIResponder.redirectResponse(
          303,
          redirectURI);

    }
    catch (Exception e)
    {
      // Every exception from the try, including the binding and empty-request rejections, is
      // replaced by a CoreException with a localized logout-failure message.
      handleError(new CoreException(
          new LocalizableMessage(
              (IResourceKeyResolver) getService(),
              OIDPEndUserResDesc.LOGOUT_FAILURE,
              OSPRequestContext.getThreadLocal().getLocale()),
          e));
    }
  }

  @Override
  protected Document handleSOAPCommand(Element request) throws CoreRequestException
  {
    // Tries the profiles in a fixed order, artifact request or response first, then attribute
    // query, then logout; with no match the request fails as invalid input.
    SAML2Profile profile = null;
    if (SAML2PConstants.QNAME_ARTIFACT_REQUEST.matches(request)
        || SAML2PConstants.QNAME_ARTIFACT_RESPONSE.matches(request))
    {
      profile =
          new SAML2ArtifactProfile(getService(), getMeProvider());
    }
    else if (SAML2AttributeQueryProfile.isProfileRequest(request))
    {
      // The attribute-query profile is the only SOAP profile here that is given the session.
      profile =
          new SAML2AttributeQueryProfile(
              getService(),
              getSession(),
              getMeProvider());
    }
    else if (SAML2LogoutProfile.isProfileRequest(request))
    {
      // Unlike the browser logout path, this logout profile is built without a session.
      profile =
          new SAML2LogoutProfile(getService(), getMeProvider());
    }

    if (profile != null)
    {
      return profile.processSOAPRequest(request);
    }
    else
    {
      throw new CoreRequestException(
          "Unsupported request.",
          XdasOutcome.XDAS_OUT_INVALID_INPUT);
    }
  }

  /**
   * Resolve the session for the given request.
   * 
   * @param request The servlet request.
   * 
   * @throws CoreException On failure to resolve the session.
   */
  @SuppressWarnings({
    "resource",
    "unused"
  })
  @Override
  public NIDPSession resolveSession(HttpServletRequest request) throws Exception
  {
    // The log builder is a resource, so it is closed on every return from the try, including the
    // early session returns.
    try (final LogMessageBuilder logBuilder =
        new LogMessageBuilder(
            Level.FINER,
            Level.FINEST,
            getService().getLogging()))
    {

      // Metadata requests get a temporary session, and the browser-facing commands (SSO, SLO,
      // get/set intro and ACS) get a persistent one, all with 0 as the last argument.
      if (getCommand() == URLCOMMAND_SAML2_METADATA)
      {
        return new NIDPSession(
            getService(),
            SessionType.TEMPORARY,
            logBuilder,
            0);
      }
      else if (getCommand() == URLCOMMAND_SAML2_SSO || getCommand() == URLCOMMAND_SAML2_SLOS
          || getCommand() == URLCOMMAND_SAML2_GETINTRO || getCommand() == URLCOMMAND_SAML2_SETINTRO
          || getCommand() == URLCOMMAND_SAML2_ACS)
      {
        return new NIDPSession(
            getService(),
            SessionType.PERSISTENT,
            logBuilder,
            0);
      }

      // Every other command reaches the body check; an unknown content type maps to
      // MediaType.UNSUPPORTED, so it fails the XML test below.
      final MediaType contentType =
          MediaType.fromString(request.getContentType(), MediaType.UNSUPPORTED);

      /* Only attempt to parse the supported requests. */
      if (0 < request.getContentLength())
      {
        // Only bodies with a positive length and a text/xml or application/xml type are parsed;
        // all others yield no session.
        if (contentType == MediaType.TEXT_XML ||
            contentType == MediaType.APPLICATION_XML)
        {
          final Document doc;
          try (final InputStream input =
              OSPRequestContext.getThreadLocal().getContentDataInputStream())
          {
            // Parses with the pooled parser and the descriptor's schema-validation flag; the input
            // stream is closed once the document is read.
            doc =
                XMLUtil.readXML(
                    XMLParserPoolInstance.getPool(),
                    contentType.toContentType(),
                    input,
                    getMeDescriptor().isValidateMessagesSchema());
          }

          // Takes the first element child of the SOAP 1.1 Body under the document root, which is
          // where the SAML request sits.
          final Element soapBody =
              XMLUtil.getFirstChildElement(XMLUtil.getChildElementNS(
                  doc.getDocumentElement(),
                  SOAPUtil.QNAME_BODY_11));

          /* Check for relevant SAML2 requests before creating NIDPSession. */
          if (SAML2ArtifactProfile.isProfileRequest(soapBody) ||
              SAML2AttributeQueryProfile.isProfileRequest(soapBody))
          {
            // Only artifact and attribute-query SOAP requests get a temporary session here; other
            // SOAP messages fall through to null.
            return new NIDPSession(
                getService(),
                SessionType.TEMPORARY,
                logBuilder,
                0);
          }
        }
      }
    }
    // Null means this method created no session for the request.
    return null;
  }

  /* Inner class to represent service endpoints as either indexed or non-indexed. */
  private static abstract class ServiceEndpoints
  {
    /**
     * Answers whether the metadata has an endpoint for the given binding URI, which hides the
     * difference between the indexed and non-indexed containers.
     */
    public abstract boolean hasEndpoint(String binding);
  }

  /* Inner class to wrap non-indexed service endpoints. */
  private static class NonIndexedService extends ServiceEndpoints
  {
    /**
     * Endpoint container taken from the metadata at construction; hasEndpoint reads it on every
     * call.
     */
    private final EndpointContainer m_service;

    NonIndexedService(EndpointContainer service)
    {
      m_service = service;
    }

    @Override
    public boolean hasEndpoint(String binding)
    {
      // A binding is enabled when the container's list for that binding URI is not empty.
      return !CollectionUtil.isEmpty(m_service.get(binding));
    }
  }

  /* Inner class to wrap indexed service endpoints. */
  private static class IndexedService extends ServiceEndpoints
  {
    private final IndexedEndpointContainer m_service;

    IndexedService(IndexedEndpointContainer service)
    {
      m_service = service;
    }

    @Override
    public boolean hasEndpoint(String binding)
    {
      // Queries the indexed container with the binding and 0 as the second argument; any non-null
      // result counts as an enabled binding.
      return (m_service.get(binding, 0) != null);
    }
  }

  /* SAML2 command constants */
  private static final int URLCOMMAND_SAML2_SOAP                  = 100;
  /**
   * Each code is the key shared by URL_SAML2_COMMAND, SAML2_ENDPOINTS, the processRequest switch
   * and resolveSession, so a new command needs a distinct value in all of them.
   */
  private static final int URLCOMMAND_SAML2_SSO                   = 101;
  private static final int URLCOMMAND_SAML2_ACS                   = 102;
  private static final int URLCOMMAND_SAML2_METADATA              = 107;
  private static final int URLCOMMAND_SAML2_GETINTRO              = 109;
  private static final int URLCOMMAND_SAML2_SETINTRO              = 110;
  private static final int URLCOMMAND_SAML2_SLOS                  = 111;
  private static final int URLCOMMAND_SAML2_FROMSP_ERRHANDLER     = 119;

  private static final int URLCOMMAND_SAML2_GET_MY_PERSISTENT_IDS =
                                                                      120;
  private static final int URLCOMMAND_SAML2_GET_THEIR_PERSISTENT_IDS =
                                                                         121;
  private static final int URLCOMMAND_SAML2_DELETE_MY_PERSISTENT_IDS =
                                                                         122;
  /**
   * Codes 120 to 123 are paired with the public URLPATH_COMMAND_* names.
   */
  private static final int URLCOMMAND_SAML2_DELETE_THEIR_PERSISTENT_IDS =
                                                                            123;

  // map of supported commands
  private final static NIDPServletURLSchemaCommandMapEntry[]
    URL_SAML2_COMMAND = new NIDPServletURLSchemaCommandMapEntry[]
      {
        new NIDPServletURLSchemaCommandMapEntry("soap", URLCOMMAND_SAML2_SOAP),
        new NIDPServletURLSchemaCommandMapEntry("sso", URLCOMMAND_SAML2_SSO),
        new NIDPServletURLSchemaCommandMapEntry("_login", URLCOMMAND_SAML2_SSO),
        new NIDPServletURLSchemaCommandMapEntry("assertion_consumer", URLCOMMAND_SAML2_ACS),
        new NIDPServletURLSchemaCommandMapEntry("metadata", URLCOMMAND_SAML2_METADATA),
        new NIDPServletURLSchemaCommandMapEntry("getintro", URLCOMMAND_SAML2_GETINTRO),
        new NIDPServletURLSchemaCommandMapEntry("setintro", URLCOMMAND_SAML2_SETINTRO),
        new NIDPServletURLSchemaCommandMapEntry("slo", URLCOMMAND_SAML2_SLOS),
        new NIDPServletURLSchemaCommandMapEntry(
            "errFromSpHandler",
            URLCOMMAND_SAML2_FROMSP_ERRHANDLER),
        new NIDPServletURLSchemaCommandMapEntry(
            URLPATH_COMMAND_GET_MY_PERSISTENT_IDS,
            URLCOMMAND_SAML2_GET_MY_PERSISTENT_IDS),
        new NIDPServletURLSchemaCommandMapEntry(
            URLPATH_COMMAND_GET_THEIR_PERSISTENT_IDS,
            URLCOMMAND_SAML2_GET_THEIR_PERSISTENT_IDS),
        new NIDPServletURLSchemaCommandMapEntry(
            URLPATH_COMMAND_DELETE_MY_PERSISTENT_IDS,
            URLCOMMAND_SAML2_DELETE_MY_PERSISTENT_IDS),
        new NIDPServletURLSchemaCommandMapEntry(
            URLPATH_COMMAND_DELETE_THEIR_PERSISTENT_IDS,
            URLCOMMAND_SAML2_DELETE_THEIR_PERSISTENT_IDS)
      };

  /**
   * Per-code endpoint settings read by getEndpointData. SOAP, metadata and the SP error handler
   * are marked as not user requests. ACS, get/set intro and the error handler set no allowed
   * methods here. The persistent-ID entries take their settings from their own command classes.
   */
  private static final Map<? extends Integer, ? extends EndpointData> SAML2_ENDPOINTS;
  static
  {
    // Built once in the static initializer from an array of code-to-settings entries.
    SAML2_ENDPOINTS =
        CollectionUtil.finalHashMap(new Map.Entry[] {
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_SOAP,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("soap")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC)
                    .setUserRequest(false)
                    .setEventName("SAML2SOAP")
                    .setEventDescription("Receive SAML2 SOAP message.")
                    .setAllowedMethods(HttpMethod.POST))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_SSO,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("sso")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
                    .setEventName("SAML2SSO")
                    .setEventDescription("SAML2 Single Sign On request.")
                    .setAllowedMethods(HttpMethod.GET, HttpMethod.POST))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_ACS,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("assertion_consumer")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_SESSION)
                    .setEventName("SAML2ACS")
                    .setEventDescription("SAML2 Assertion Consumer request."))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_METADATA,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("metadata")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                    .setUserRequest(false)
                    .setEventName("SAML2Metadata")
                    .setEventDescription("Get SAML2 metadata.")
                    .setCorsHandling(CorsHandling.DEFAULT)
                    .setAllowedMethods(HttpMethod.GET))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_GETINTRO,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("getintro")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC)
                    .setEventName("SAML2GetIntro")
                    .setEventDescription("SAML2 get introduction."))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_SETINTRO,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("setintro")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC)
                    .setEventName("SAML2SetIntro")
                    .setEventDescription("SAML2 set introduction."))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_SLOS,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("slo")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)
                    .setEventName("SAML2SLO")
                    .setEventDescription("SAML2 Single Log Out request.")
                    .setAllowedMethods(HttpMethod.GET, HttpMethod.POST))),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_FROMSP_ERRHANDLER,
                new EndpointData(new ProtocolEndpointDataSpecifier()
                    .setName("errFromSpHandler")
                    .setTaxonomy(XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC)
                    .setUserRequest(false)
                    .setEventName("SAML2ErrorFromSP")
                    .setEventDescription("SAML2 handler error from Service Provider."))),
            CollectionUtil.newEntry(URLCOMMAND_SAML2_GET_MY_PERSISTENT_IDS, GetMyPersistentIds.getEndpointData()),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_GET_THEIR_PERSISTENT_IDS,
                GetTheirPersistentIds.getEndpointData()),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_DELETE_MY_PERSISTENT_IDS,
                DeleteMyPersistentIds.getEndpointData()),
            CollectionUtil.newEntry(
                URLCOMMAND_SAML2_DELETE_THEIR_PERSISTENT_IDS,
                DeleteTheirPersistentIds.getEndpointData())});
  }
}
