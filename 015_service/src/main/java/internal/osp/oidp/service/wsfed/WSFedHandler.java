/*
 * Serves the WS-Federation endpoints of the identity service by mapping URL command names to
 * numeric ids, then dispatching each request by id: metadata download, browser sign-in and
 * sign-out requests at the identity-provider side, responses and logout replies at the
 * service-provider side, and SOAP messages. For SOAP, handleSOAPCommand reads the WS-Addressing
 * action and message id, the WS-Security username token and the AppliesTo address. If the body is
 * a security-token request, it picks an authorized authentication contract, runs it, and collects
 * mapped attributes and a name identifier. It fills an RSTR template from a map of tag strings and
 * signs the single assertion when the tenant signs. A WS-Mex Get returns a metadata-exchange
 * document instead. The only per-instance state is m_changedMeProvider, which a wsignoutcleanup1.0
 * request sets so that later getMeProvider calls on the same handler return the SP descriptor.
 */
package internal.osp.oidp.service.wsfed;

import internal.atlaslite.jcce.crypto.KeyLibrary;
import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.util.SOAPUtil;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.OSPTenant;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.configuration.protocol.saml1.SAMLConstants;
import internal.osp.oidp.configuration.protocol.wsfed.CFGWsFedProtocol;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.attributes.assertion.AssertionMapEntry;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.authentication.AuthenticationContract;
import internal.osp.oidp.service.authentication.AuthenticationManager;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.authentication.card.LocalAuthenticationCard;
import internal.osp.oidp.service.exceptions.OSPRequestNotSupportedException;
import internal.osp.oidp.service.principal.NIDPPrincipal;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.profile.authentication.ContractExecutionProfile;
import internal.osp.oidp.service.protocol.ProtocolEndpointDataSpecifier;
import internal.osp.oidp.service.protocol.provider.Entity;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.policy.AccessPolicy;
import internal.osp.oidp.service.protocol.provider.policy.SPAccessPolicy;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertionConstants;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttribute;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.servlets.handler.ProtocolHandler;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaCommandMapEntry;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.oidp.service.wsaddressing.WSAConstants;
import internal.osp.oidp.service.wsaddressing.schema.WSAAction;
import internal.osp.oidp.service.wsaddressing.schema.WSAAddress;
import internal.osp.oidp.service.wsaddressing.schema.WSAEndpointReference;
import internal.osp.oidp.service.wsaddressing.schema.WSAMessageID;
import internal.osp.oidp.service.wsfed.profile.WSFedLogoutProfile;
import internal.osp.oidp.service.wsfed.profile.WSFedProfile;
import internal.osp.oidp.service.wsfed.profile.WSFedSSOProfile;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedLogoutRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedRequestSecurityToken;
import internal.osp.oidp.service.wsfed.provider.WSFedTrustedServiceProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedSPAccessPolicy;
import internal.osp.oidp.service.wspolicy.WSPConstants;
import internal.osp.oidp.service.wspolicy.schema.WSPAppliesTo;
import internal.osp.oidp.service.wsse.WSSEConstants;
import internal.osp.servlet.http.HttpServletRequest;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation class for handling a WSFED request
 *
 */

public
class                    WSFedHandler
                extends  ProtocolHandler<WSFedProtocol, CFGWsFedProtocol>

    {

    // Attributes       ---------------------------------------------------------
    private static final int URLCOMMAND_WSFED_METADATA = 101;
    /**
     * Numeric command ids that the URL table binds names to. processRequest, getEndpointData and
     * resolveSession compare getCommand against these values, so each id must stay distinct. The
     * five ids 101, 102, 104, 105 and 108 are.
     */
    private static final int URLCOMMAND_WSFED_IDP      = 102;
    private static final int URLCOMMAND_WSFED_LOREPLY  = 104;
    private static final int URLCOMMAND_WSFED_SP       = 105;
    private static final int URLCOMMAND_WSFED_SOAP     = 108;

    /**
     * These public names serve twice: as URL command names in URL_WSFED__COMMAND and as endpoint
     * names in WSFED_ENDPOINTS, which keeps the two tables in step for the idp and sp commands.
     */
    public static final String    IDP                   = "idp";
    public static final String    SP                    = "sp";
    /**
     * Pairs each URL path segment with its command id; registerURLCommandMap hands this array to
     * the URL schema manager under the WS-Fed protocol id. A name added here needs a matching
     * WSFED_ENDPOINTS entry and switch case, or the request ends in a not-found or not-supported
     * exception.
     */
    private static final NIDPServletURLSchemaCommandMapEntry URL_WSFED__COMMAND[] = new NIDPServletURLSchemaCommandMapEntry[] {
            new NIDPServletURLSchemaCommandMapEntry ("metadata", URLCOMMAND_WSFED_METADATA),
            new NIDPServletURLSchemaCommandMapEntry (IDP, URLCOMMAND_WSFED_IDP),
            new NIDPServletURLSchemaCommandMapEntry ("loreply", URLCOMMAND_WSFED_LOREPLY),
            new NIDPServletURLSchemaCommandMapEntry (SP, URLCOMMAND_WSFED_SP),
            new NIDPServletURLSchemaCommandMapEntry ("soap", URLCOMMAND_WSFED_SOAP)};

    /**
     * Immutable endpoint descriptions keyed by command id. getEndpointData reads from it, so each
     * id in URL_WSFED__COMMAND needs an entry here.
     */
    private static final Map< ? extends Integer, ? extends EndpointData> WSFED_ENDPOINTS;
    static
        {
        // Builds exactly one entry per command. Only the soap and metadata entries call
        // setUserRequest(false) and restrict HTTP methods (POST for soap, GET for metadata);
        // metadata alone sets CORS handling. The idp, sp and loreply entries set none of these, so
        // those properties keep whatever the specifier holds by default.
        WSFED_ENDPOINTS = CollectionUtil.finalHashMap(
                //
                // SOAP processing
                //
                CollectionUtil.newEntry
                    (
                    URLCOMMAND_WSFED_SOAP,
                    new EndpointData
                        (
                        new ProtocolEndpointDataSpecifier ()
                            .setName ("soap")
                            .setTaxonomy (XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC)
                            .setUserRequest (false)
                            .setEventName ("WSFedSOAP")
                            .setEventDescription ("Receive WSFed SOAP message.")
                            .setAllowedMethods (HttpUtil.HttpMethod.POST)
                        )
                    ),
    
                //
                // HTTP POST with form/binding protocol for the SP
                //
                CollectionUtil.newEntry
                    (
                    URLCOMMAND_WSFED_SP,
                    new EndpointData
                        (
                        new ProtocolEndpointDataSpecifier ()
                            .setName (SP)
                            .setTaxonomy (XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC)
                            .setEventName ("WSFedSP")
                            .setEventDescription ("WSFed Service Provider federation.")
                        )
                    ),
    
                //
                // HTTP POST with form/binding protocol for the IDP
                //
                CollectionUtil.newEntry
                    (
                    URLCOMMAND_WSFED_IDP,
                    new EndpointData
                        (
                        new ProtocolEndpointDataSpecifier ()
                            .setName (IDP)
                            .setTaxonomy (XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC)
                            .setEventName ("WSFedIDP")
                            .setEventDescription ("WSFed Identity Provider federation.")
                        )
                    ),
    
                //
                // HTTP GET to download the metadata
                //
                CollectionUtil.newEntry
                    (
                    URLCOMMAND_WSFED_METADATA,
                    new EndpointData
                        (
                        new ProtocolEndpointDataSpecifier ()
                            .setName ("metadata")
                            .setTaxonomy (XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG)
                            .setUserRequest (false)
                            .setEventName ("WSFedMetadata")
                            .setEventDescription ("Get WSFed metadata.")
                            .setCorsHandling (EndpointData.CorsHandling.DEFAULT)
                            .setAllowedMethods (HttpUtil.HttpMethod.GET)
                        )
                    ),
    
                //
                // HTTP request to receive a Logout Reply (LOReply)
                //
                CollectionUtil.newEntry
                    (
                    URLCOMMAND_WSFED_LOREPLY,
                    new EndpointData
                        (
                        new ProtocolEndpointDataSpecifier ()
                            .setName ("loreply")
                            .setTaxonomy (XdasTaxonomy.XDAS_AE_TERMINATE_SESSION)
                            .setEventName ("WSFedLOReply")
                            .setEventDescription ("WSFed Logout Reply.")
                        )
                    )
                );
        }

    // Methods          ---------------------------------------------------------

    /**
     * This method registers in the URL schema manager the commands for
     * WSFED.
     */
    public static void registerURLCommandMap () throws CoreException
        {
        // Registration is keyed by the protocol id, the same id passed to the superclass
        // constructor, so the command names above are resolved only for WS-Fed paths.
        NIDPServletURLSchemaManager.getInstance ().register
            (
            WSFedProtocol.getProtocolId (),
            URL_WSFED__COMMAND
            );
        }

    /**
     * This static method creates an instance of this class.
     *
     * @param authService Authentication service.
     * @param meDescriptor Me provider of the entity.
     *
     * @return
     *     The newly created instance.
     */
    public static WSFedHandler getInstance (NIDPAuthenticationService authService, MeProvider meDescriptor)
        {
        // Each call builds a fresh handler, so per-request state such as m_changedMeProvider never
        // carries from one instance to another.
        return new WSFedHandler (authService, meDescriptor);
        }

    /**
     * This is the constructor of the class
     *
     * @param authService Authentication service
     * @param meDescriptor Me provider of the entity
     */
    public WSFedHandler (NIDPAuthenticationService authService, MeProvider meDescriptor)
        {
        // Passing the WS-Fed protocol id ties this handler to the same id used for URL
        // registration and for building the SOAP endpoint URL in the WS-Mex branch.
        super (authService, meDescriptor, WSFedProtocol.getProtocolId ());
        }

    /**
     * After a wsignoutcleanup1.0 request, handleIDPRequest stores the SP descriptor in
     * m_changedMeProvider, and from then on this override returns it instead of the superclass
     * provider. The switch also reaches handleSPRequest's logout branch and every getMeProvider
     * call in handleSOAPCommand on the same instance. The field is assigned only in
     * handleIDPRequest.
     */
    @Override
    protected MeProvider
    getMeProvider ()
        {
        return (this.m_changedMeProvider != null ? this.m_changedMeProvider : super.getMeProvider ());
        }
    
    @Override
    public EndpointData
    getEndpointData() throws CoreRequestException
        {
        // The lookup key is the current command id. A command registered in URL_WSFED__COMMAND but
        // absent from WSFED_ENDPOINTS gets null here.
        EndpointData data = WSFED_ENDPOINTS.get (getCommand());
        if (data != null)
            return data;
        // A null lookup becomes a not-found exception that carries the numeric command, for
        // example "Not found (command=103)" for an id with no entry.
        throw new OSPNotFoundException ("Not found (command=" + getCommand() + ')');
        }

    /**
     * This is the main method of the class that will be called to process the
     * request 
     *
     * @return true if the message is to be finalized in the stateless fashion,
     *         false otherwise.
     *
     * @exception Exception if any exception occurs
     */
    @Override
    public boolean
    processRequest () throws Exception
        {
        // Nothing in this method reassigns result, so each call that returns normally reports
        // true; failures leave through exceptions instead.
        boolean result = true;
        // The shared begin step runs before any command-specific handler, so every case below sees
        // its effects.
        commonBeginProcessRequest ();
        switch (getCommand ())
            {
            // The metadata document is chosen for the network interface the request arrived on, so
            // different interfaces can receive different documents.
            case URLCOMMAND_WSFED_METADATA  : handleMetadata (getMeDescriptor ().getMetadataDocument (OSPRequestContext.getThreadLocal().getRequestInterface())); break;
            case URLCOMMAND_WSFED_IDP       : handleIDPRequest (); break;
            case URLCOMMAND_WSFED_LOREPLY   : handleLogoutReply (); break;
            case URLCOMMAND_WSFED_SP        : handleSPRequest (); break;
            // No explicit body is supplied, and schema validation follows the Me descriptor's
            // setting. The body-level work for this handler is the handleSOAPCommand override
            // below.
            case URLCOMMAND_WSFED_SOAP      : handleSOAPMessage (null, getMeDescriptor ().isValidateMessagesSchema ()); break;

            default:
                // A command id that reached this switch without a case is reported as unsupported,
                // with the request path segments joined by ", " and "[UNKNOWN]" as the request
                // name.
                throw new OSPRequestNotSupportedException (
                    Level.SEVERE,
                    StringUtil.toSingleString (OSPRequestContext.getThreadLocal().getPath(), ", "),
                    "[UNKNOWN]",
                    WSFedProtocol.getProtocolId()
                    );
            }
        return result;
        }

    /**
     * This method gets the data of the session
     *
     * @return session data object
     */
    private NIDPSessionData
    getSessionData ()
        {
        // Reads the "sid" parameter as a candidate sub-session id. Anything parseInt cannot read
        // maps to -1 and is discarded: "sid=abc" falls back to the session's own sub id, while
        // "sid=3" is kept as "3". A literal "-1" is also discarded.
        String subId = OSPRequestContext.getThreadLocal().getParameter ("sid",true);
        if (NumberUtil.parseInt (subId, -1) == -1)
            subId = null;
        if (!StringUtil.isDefined (subId))
            subId = getSession ().getSubId ();
        // The resolved sub id is stored on the request as "sid" before the session data is
        // fetched, so later processing in the same request can see which sub-session was used.
        getRequest ().setAttribute ("sid", subId);
        return getSession ().getSessionData (subId);
        }

    /**
     * This method starts processing of the IDP request
     *
     * @exception Exception if any exception occurs
     */
    private void
    handleIDPRequest () throws Exception
        {
        // failKey selects the end-user message shown if processing fails. It stays null until an
        // action is recognized and is set to UNSUPPORTED_REQUEST when none is.
        WSFedProfile profile = null;
        WSFedRequest request = null;
        String failKey = null;

        // The log builder is closed when this block ends, which happens before the profile runs
        // below. Its entries therefore cover only the action and profile selection.
        try (LogMessageBuilder lmBuilder = new LogMessageBuilder (Level.FINER, Level.FINEST, getService ().getLogging()))
            {
            StringUtil.messageTerse (lmBuilder, "WS-Fed IDP request", 0);

            // "wa" is the WS-Fed action parameter. When it is present, request stays null and the
            // profile receives null, so the profile must work from the HTTP request itself.
            String action = OSPRequestContext.getThreadLocal().getParameter ("wa");
            if (!StringUtil.isDefined (action))
                {
                // [1] We do not have action parameter - check if we have cached
                // WS-Fed request in the session data
                StringUtil.messageTerse (lmBuilder, "No action parameter in request", 1);
                // Without a "wa" parameter, the action comes from a WS-Fed request held in the
                // selected sub-session's data. The value is cast to WSFedRequest, so anything else
                // stored there fails with ClassCastException outside the try below.
                request = (WSFedRequest) getSessionData ().removeProxiedRequest ();
                if (request != null)
                    {
                    // [2] We have WS-Fed request in the session data
                    action = request.getAction ();
                    StringUtil.messageTerse (lmBuilder, "Retrieved cached WS-Fed request from session data", 1);
                    }
                else
                    {
                    // [3] No action and no REQUEST - we are done
                    StringUtil.messageTerse (lmBuilder, "No cached WS-Fed request in session data; processing halted", 1);
                    // Returning here produces no error and no output from this handler. A plain
                    // hit on the idp endpoint with no action and nothing cached is simply ignored.
                    return;
                    }
                }
            StringUtil.toStringTerse (lmBuilder, "Action", action, 1);
            // wsignin1.0 selects the SSO profile. Any action other than sign-in, sign-out or
            // cleanup leaves profile null, which the next block turns into an unsupported-request
            // error.
            if ("wsignin1.0".equals (action))
                {
                // [4] Login
                StringUtil.messageVerbose (lmBuilder, "Creating WS-Fed SSO profile handler", 1);
                profile = new WSFedSSOProfile (getService (), getSession (), getMeProvider ());
                failKey = OIDPEndUserResDesc.INTERSITE_TRANS_FAILURE;
                }
            else if ("wsignout1.0".equals (action) || "wsignoutcleanup1.0".equals (action))
                {
                // [5] Logout
                StringUtil.messageVerbose (lmBuilder, "Creating WS-Fed logout profile handler", 1);

                // verify if this is a cleanup request
                if ("wsignoutcleanup1.0".equals (action))
                    {
                    // since this is a cleanup request we need to ensure that
                    // the MeProvider we get will be the SP descriptor and not
                    // the IDP description!

                    m_changedMeProvider = getMeDescriptor ().getMeSP (OSPRequestContext.getThreadLocal().getRequestInterface ());
                    }
                // This must come after m_changedMeProvider is set. For a cleanup action
                // getMeProvider then returns the SP descriptor, while plain wsignout1.0 keeps the
                // IDP descriptor.
                profile = new WSFedLogoutProfile (getService (), getSession (), getMeProvider ());
                failKey = OIDPEndUserResDesc.LOGOUT_FAILURE;
                }
            }

        try
            {
            // Process request
            if (null == profile)
                {
                // Unknown actions end here. The exception is caught by the catch below in this
                // same method, so the user sees the UNSUPPORTED_REQUEST message through
                // handleError rather than an escaped exception.
                failKey = OIDPEndUserResDesc.UNSUPPORTED_REQUEST;
                throw new CoreException (new LoggableMessage ("No profile to process request", Level.SEVERE));
                }
            // The cast of the cached request follows the profile type. A cached request whose
            // class does not fit the chosen profile throws ClassCastException, which the catch
            // turns into the profile's failure message.
            if (profile instanceof WSFedSSOProfile)
                ((WSFedSSOProfile) profile).processRequest ((WSFedAuthnRequest) request);
            else if (profile instanceof WSFedLogoutProfile)
                ((WSFedLogoutProfile) profile).processRequest ((WSFedLogoutRequest) request);
            else
                throw new IllegalStateException ("No handler for profile type " + profile.getClass ().getSimpleName ());
            }
        catch (Throwable th)
            {
            // Each failure, whatever its type, is wrapped with the localized text for failKey in
            // the request's locale, plus a SEVERE log entry carrying the original message and
            // cause.
            LocalizableMessage lm2 = new LocalizableMessage (getService (), failKey, OSPRequestContext.getThreadLocal().getLocale ());
            LoggableMessage lgmsg = new LoggableMessage (th.getMessage (), Level.SEVERE);
            handleError (new CoreException (lm2, lgmsg, th));
            }
        }

    /**
     * This method processes WS-Fed authorization response message.
     *
     * @exception Exception if any exception occurs
     */
    private void
    handleSPRequest () throws Exception
        {
        // create profile according to request
        try
            {
            // At the SP endpoint, a sign-out or cleanup action runs the logout profile with no
            // cached request. Any other value, including a missing "wa", is treated as a sign-in
            // response.
            String action = OSPRequestContext.getThreadLocal().getParameter ("wa");
            if (StringUtil.isDefined (action)
                    && ("wsignout1.0".equals (action) || "wsignoutcleanup1.0".equals (action)))
                {
                // Logout
                new WSFedLogoutProfile (getService (), getSession (), getMeProvider ())
                    .processRequest (null);
                }
            else
                {
                // Responses are always processed with the SP descriptor for the request interface,
                // not the IDP descriptor. "wresult" carries the token response and "wctx" the
                // context echoed back.
                WSFedSSOProfile profile2 = new WSFedSSOProfile (getService (), getSession (), getMeDescriptor ().getMeSP (OSPRequestContext.getThreadLocal().getRequestInterface ()));
                profile2.processResponse (OSPRequestContext.getThreadLocal().getParameter ("wresult"), 
                        OSPRequestContext.getThreadLocal().getParameter ("wctx"));
                }
            }
        catch (Throwable th)
            {
            // add common error handling
            LocalizableMessage lm2 = new LocalizableMessage (getService (), OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale ());
            // Logout failures at this endpoint use the same SEND_SSO_FAILURE message key as
            // sign-in failures.
            LoggableMessage lgmsg = new LoggableMessage (th.getMessage (), Level.SEVERE);
            handleError (new CoreException (lm2, lgmsg, th));
            }
        }

    /**
     * This method processes WS-Logout Reply (LOReply).
     *
     * @exception Exception if any exception occurs
     */
    private void
    handleLogoutReply () throws Exception
        {
        // create profile according to request
        try
            {
            // Logout replies are handled as the service provider, so the profile gets the SP
            // descriptor for the request's network interface.
            WSFedLogoutProfile profile2 = new WSFedLogoutProfile (getService (), getSession (), getMeDescriptor ().getMeSP (OSPRequestContext.getThreadLocal().getRequestInterface ()));
            profile2.processResponse ();
            }
        catch (Throwable th)
            {
            // add common error handling
            LocalizableMessage lm2 = new LocalizableMessage (getService (), OIDPEndUserResDesc.SEND_SSO_FAILURE, OSPRequestContext.getThreadLocal().getLocale ());
            // Failures here are also reported with SEND_SSO_FAILURE, through the same wrapping
            // into a CoreException that handleError receives.
            LoggableMessage lgmsg = new LoggableMessage (th.getMessage (), Level.SEVERE);
            handleError (new CoreException (lm2, lgmsg, th));
            }
        }

    /**
     * This method gets the SOAP action from the headers, gets the SOAP message
     * body, and builds the response. The issued assertion is signed when the
     * tenant is configured for signing.
     *
     * @param body SOAP message body element.
     *
     * @return document for response message
     *
     * @exception CoreRequestException if any problem occurs.
     */
    @Override
    protected Document
    handleSOAPCommand (Element body) throws CoreRequestException
        {
        // result stays null unless the security-token branch produces a signed or unsigned RSTR,
        // or the WS-Mex branch produces its document. Other messages return null.
        Document result = null;

        // These hold the trimmed WS-Addressing action, the message id to echo as RelatesTo, the
        // username and password from the UsernameToken, and the AppliesTo address that names the
        // target service provider.
        String wsAction = null;
        String wsMessageID = null;
        String authType = null;
        String authCred = null;
        String attributeTarget = null;

        Element securityEl;
        Element authEl;
        Element authnType;
        Element authData;

        // Both must be resolved before a token is issued; either one staying null ends the token
        // branch with an exception.
        WSFedTrustedServiceProvider trustedServiceProvider = null;
        WSFedSPAccessPolicy spap = null;

        // 1. Extract raw SOAP info
        Element header = XMLUtil.getChildElementNS (body.getOwnerDocument ().getDocumentElement (), SOAPUtil.QNAME_HEADER_12);
        // The header is searched under the envelope with the SOAP 1.2 header name only. Without
        // such a header, every header value and also attributeTarget stay null, because the
        // AppliesTo lookup sits inside this block.
        if (null != header)
            {
            // Get the action. 
            Element soapActionEl = XMLUtil.getChildElementNS (header, WSAConstants.WSA_NS, WSAAction.getFactory().getLocalName());
            // The action is trimmed, so whitespace around the URI still matches the WS-Mex Get
            // comparison later.
            if (null != soapActionEl)
                {
                wsAction = XMLUtil.getElementTextContent (soapActionEl);
                if (null != wsAction)
                    wsAction = wsAction.trim ();
                }
            // Get message ID
            Element wsMessageIDEl = XMLUtil.getChildElementNS (header, WSAConstants.WSA_NS, WSAMessageID.getFactory().getLocalName());
            if (null != wsMessageIDEl)
                {
                wsMessageID = XMLUtil.getElementTextContent (wsMessageIDEl);
                if (null != wsMessageID)
                    wsMessageID = wsMessageID.trim ();
                }

            // Get the secondary (auth) creds
            securityEl = XMLUtil.getChildElementNS (header, WSSEConstants.WS_SECURITY_NS, "Security");
            // Credentials are read only from Security, then UsernameToken, then Username and
            // Password, all in the WS-Security namespace. Both Username and Password must exist
            // for either value to be read.
            if (null != securityEl)
                {
                authEl = XMLUtil.getChildElementNS (securityEl, WSSEConstants.WS_SECURITY_NS, "UsernameToken");
                if (null != authEl)
                    {
                    authnType = XMLUtil.getChildElementNS (authEl, WSSEConstants.WS_SECURITY_NS, "Username");
                    authData = XMLUtil.getChildElementNS (authEl, WSSEConstants.WS_SECURITY_NS, "Password");
                    if (null != authnType && null != authData)
                        {
                        NodeList authTypeChildren = authnType.getChildNodes ();
                        // Each CharacterData child overwrites authType, so the last one wins. For
                        // content split by a comment, as in ab<!--x-->cd, the result is "cd",
                        // because DOM comments are CharacterData too.
                        for (int i = 0; i < authTypeChildren.getLength (); i++)
                            {
                            if (authTypeChildren.item (i) instanceof CharacterData)
                                {
                                CharacterData cd = (CharacterData) authTypeChildren.item (i);
                                authType = cd.getData ();
                                }
                            }

                        NodeList authCredChildren = authData.getChildNodes ();
                        for (int i = 0; i < authCredChildren.getLength (); i++)
                            {
                            if (authCredChildren.item (i) instanceof CharacterData)
                                {
                                CharacterData cd = (CharacterData) authCredChildren.item (i);
                                // The password gets the same last-node rule but, unlike the
                                // username, is never trimmed, so its whitespace is kept exactly.
                                authCred = cd.getData ();
                                }
                            }

                        // canonicalize.
                        if (null != authType)
                            authType = authType.trim ();
                        }
                    }
                }

            // AppliesTo is taken from the direct children of the body element. Its
            // EndpointReference Address text, trimmed, is the provider id used to find the trusted
            // service provider.
            Element appliesTo = XMLUtil.getChildElementNS (body, WSPConstants.WSP_NS, WSPAppliesTo.getFactory().getLocalName());
            if (null != appliesTo)
                {
                Element epr = XMLUtil.getChildElementNS (appliesTo, WSAConstants.WSA_NS, WSAEndpointReference.getFactory().getLocalName());
                if (null != epr)
                    {
                    Element eprAddress = XMLUtil.getChildElementNS (epr, WSAConstants.WSA_NS, WSAAddress.getFactory().getLocalName());
                    if (null != eprAddress)
                        {
                        attributeTarget = XMLUtil.getElementTextContent (eprAddress);
                        if (null != attributeTarget)
                            attributeTarget = attributeTarget.trim ();
                        }
                    }
                }
            }

        // 2. Decide which type of WS-Fed request handler we will use.
        if (WSFedRequestSecurityToken.getFactory (getMeProvider (), getService (), getSecurityProperties ()).matches (body))
            {
            // extract the AppliesTo and find out whom we want to get the security token.
            if (null != attributeTarget)
                {
                // The trusted entity is found by the AppliesTo address. An entity of any other
                // type is treated the same as an unknown one.
                Entity tp = getMeProvider ().getTrustedEntity (attributeTarget);
                // force this to be a service provider.
                if (tp instanceof WSFedTrustedServiceProvider)
                    trustedServiceProvider = (WSFedTrustedServiceProvider) tp;
                }

            // A missing AppliesTo address and an unknown or non-WS-Fed provider all end as a
            // denial, with the address, possibly null, written to the trace log.
            if (null == trustedServiceProvider)
                {
                getService ().getLogging ().logTrace ("Unknown WsFed Trusted Provider: " + attributeTarget);
                // CoreRequestException carries an XDAS outcome; this one records a denial, whereas
                // the missing policy below records a service error.
                throw new CoreRequestException ("WsFed Authentication Failed", XdasOutcome.XDAS_OUT_DENIAL);
                }

            // get SP specific access policy.
            AccessPolicy accessPolicy = trustedServiceProvider.getAccessPolicy ();
            // Only a WS-Fed SP access policy supplies the name pattern, attribute lists, attribute
            // map and NameID settings used below.
            if (accessPolicy instanceof WSFedSPAccessPolicy)
                spap = (WSFedSPAccessPolicy) accessPolicy;

            if (null == spap)
                {
                getService ().getLogging ().logTrace ("WsFed trusted provider access policy not available.");
                // A provider without a WS-Fed policy is a configuration problem rather than a user
                // failure, which is why the outcome here is a service error.
                throw new CoreRequestException ("WsFed authentication failed.", XdasOutcome.XDAS_OUT_SERVICE_ERROR);
                }

            // When the username or the password is missing, this whole block is skipped and the
            // method returns null with no exception and no authentication attempt.
            if (null != authType && null != authCred)
                {
                // extract the user name with the configured pattern, if any
                String pdPattern = spap.getNameExtractionPattern ();
                // The pattern is searched with find, and the first match replaces the username.
                // For example, pattern \w+$ turns corp\jdoe into jdoe. With no match, the username
                // is left unchanged.
                if (StringUtil.isDefined (pdPattern))
                    {
                    try
                        {
                        Pattern pdp = Pattern.compile (pdPattern);
                        Matcher pdMatcher = pdp.matcher (authType);
                        if (pdMatcher.find ())
                            {
                            authType = pdMatcher.group ().toString ();
                            getService ().getLogging ().logTrace ("Extracted Username: " + authType);
                            }
                        }
                    catch (PatternSyntaxException e)
                        {
                        // an invalid pattern leaves the user name unchanged
                        }
                    }

                // place any auth creds into the request
                getRequest ().setAttribute ("Ecom_User_ID", authType);
                // Both values go onto the request as attributes before the contract executes
                // further down, so the contract runs with the possibly trimmed and extracted
                // username.
                getRequest ().setAttribute ("Ecom_Password", authCred);

                // ospAuthState starts as NOT_AUTHENTICATED, and didAuth and ospPrincipal start
                // unset, so only an explicit successful execution below can mark the request
                // authenticated.
                boolean didAuth = false;
                NIDPPrincipal ospPrincipal = null;
                AuthState ospAuthState = AuthState.NOT_AUTHENTICATED;

                AuthenticationContract forceContract = null;

                // The contract is chosen in up to four steps, each tried only while forceContract
                // is still null: an explicitly requested card, the provider's default contract
                // resolved through a contract group, the system default if authorized, and the
                // first authorized contract id.
                AuthenticationManager rootAuthMan = getService ().getAuthenticationManager ();

                // This lets the SP specify an idp auth contract id or card.
                String defaultCardOrContractId = CommonHandler.getCardOrContractId ();

                // we need to determine whether or not the auth contract specified a card or a contract.
                if (null != defaultCardOrContractId)
                    {
                    // Otherwise, preset the base contract.
                    AuthenticationCard defaultCard = rootAuthMan.getCard (defaultCardOrContractId);

                    // force this to be a local card.
                    if (null != defaultCard && defaultCard instanceof LocalAuthenticationCard)
                        {
                        // An explicitly requested identifier counts only when it names a local
                        // card; the contract behind that card becomes the forced contract.
                        forceContract = ( (LocalAuthenticationCard) defaultCard).getContract ();

                        // The card's contract must be authorized for this trusted provider. If it
                        // is not, the request is denied instead of falling back to another
                        // contract.
                        if (!AuthenticationManager.isContractAuthorized (trustedServiceProvider, forceContract))
                            {
                            String msg = "The resolved contract based on the provided card or contract identifier (" + defaultCardOrContractId
                                    + ") is not an authorized contract for this trusted provider.";
                            getService ().getLogging ().logTrace (msg);
                            throw new CoreRequestException (msg, XdasOutcome.XDAS_OUT_DENIAL);
                            }
                        }

                    // An explicit identifier that names no card, or a card that is not local,
                    // leaves forceContract null and is rejected as invalid input. The later
                    // fallbacks run only when no identifier was supplied.
                    if (null == forceContract)
                        {
                        String msg = "The requested contract with card or contract identifier (" + defaultCardOrContractId + ") was not found.";
                        getService ().getLogging ().logTrace (msg);
                        throw new CoreRequestException (msg, XdasOutcome.XDAS_OUT_INVALID_INPUT);
                        }
                    }

                // if we get to this point, we DO NOT have an absolute card/contract restriction.

                if (null == forceContract)
                    {
                    // Second step: the provider's own default contract id is resolved as a
                    // contract group id to a concrete contract id, then looked up by id.
                    getService ().getLogging ().logTrace ("There was no explicitly requested contract. Trying the trusted provider default contract.");

                    // The trusted provider may have overridden the default via it's id.
                    String trustedProviderDefaultContractId = trustedServiceProvider.getDefaultContractId ();

                    // do we have an id to resolve?
                    if (null != trustedProviderDefaultContractId)
                        {
                        // resolve by ID and return the contract id only
                        String possibleContactId = AuthenticationManager.resolveAuthContractGroup (getService (),
                                getRequest (), getSession (), trustedProviderDefaultContractId, AuthenticationManager.eContractGroupIdentifierType.ID,
                                AuthenticationManager.eContractGroupResponseType.AUTH_CONTRACT_ID);
                        // A group that resolves to no contract id leaves forceContract null, so
                        // the system default is tried next.
                        if (null != possibleContactId)
                            {
                            getService ().getLogging ().logTrace ("Resolved default trusted provider authentication contract \"" + trustedProviderDefaultContractId
                                    + "\" to an Authentication Contract Group that provided the new Authentication Contract Id \"" + possibleContactId
                                    + "\".");

                            // run with the new contract.
                            forceContract = getService ().getAuthenticationManager ()
                                    .getContractById (possibleContactId);
                            }
                        }
                    }

                // Third step: the system default contract is used only if isContractAuthorized
                // accepts it for this provider; otherwise the last step runs.
                if (null == forceContract)
                    {
                    // Try to preset the default contract.
                    AuthenticationContract defaultPresetContract = getService ()
                            .getAuthenticationManager ().getDefaultContract (getRequest (), getSession (), false, LoginProfile.ForceAuth.NO);
                    getService ().getLogging ().logTrace ("There was no trusted provider default contract AND/OR contract group resolution was not successful. Trying to resolve system default contract.");

                    // Make sure the contract is allowed by the Trusted Provider
                    if (null != defaultPresetContract)
                        {
                        getService ().getLogging ().logTrace ("System default contract (" + defaultPresetContract.getId () + ") was resolved, but is it authorized?");
                        // Putting the authorization check before the assignment keeps an
                        // unauthorized system default from ever being executed.
                        if (AuthenticationManager.isContractAuthorized (trustedServiceProvider, defaultPresetContract))
                            {
                            // if so, make it first.
                            forceContract = defaultPresetContract;
                            getService ().getLogging ().logTrace ("Yes, system default contract (" + forceContract.getId () + ") IS authorized?");
                            }
                        }
                    }

                // Last step: the first id in the provider's authorized-contract collection, in
                // that collection's iteration order, is looked up and used.
                if (null == forceContract)
                    {
                    // now, we should get a list of the allowed contract uids
                    Collection authorizedContracts = trustedServiceProvider.getAuthorizedContracts ();

                    getService ().getLogging ().logTrace ("There was no trusted provider default contract AND/OR contract group resolution was not successful AND the system default contract was not successful. Trying the first authorized contract.");

                    // now, pull the first one
                    String firstId = null;
                    // The assignment inside the condition captures the first id only when the
                    // collection is non-null and non-empty, and the id itself must be non-null for
                    // the lookup to run.
                    if (null != authorizedContracts && 0 != authorizedContracts.size () && null != ( (firstId = (String) authorizedContracts.iterator ().next ())))
                        {
                        forceContract = getService ().getAuthenticationManager ()
                                .getContractById (firstId);

                        getService ().getLogging ().logTrace ("Set the default contract id (" + forceContract.getId () + ") from the first authorized contract.");
                        }
                    }
                // now, run with that contract.
                if (null != forceContract)
                    {
                    // The trace check skips building the message string when trace logging is off.
                    if ( (getService ().getLogging ().isLoggableTrace ()))
                        {
                        getService ().getLogging ().logTrace ("WsFed Executing contract: " + forceContract.getId ());
                        }

                    // The contract runs without forced re-authentication, so the profile is built
                    // with ForceAuth.NO.
                    ContractExecutionProfile profile = new ContractExecutionProfile (
                            getService (),
                            forceContract,
                            null,
                            LoginProfile.ForceAuth.NO,
                            false);

                    // Execution uses the session data for a null sub id, not the "sid"-based data
                    // of getSessionData, and its returned state alone decides success below.
                    ospAuthState = profile.execute (getSession (), getSession ().getSessionData (null), getSecurityProperties (), true);

                    // at this point, either we were successful to failed.
                    getService ().getLogging ().logTrace ("Contract execute result status: " + ospAuthState);
                    // Success needs both AUTHENTICATED and a principal on the session afterwards.
                    // Any other state, or a missing principal, is reported as a denial that
                    // includes the state.
                    if (ospAuthState == AuthState.AUTHENTICATED)
                        {
                        getService ().getLogging ().logTrace ("WsFed authentication success.");
                        didAuth = true;
                        ospPrincipal = getSession ().getPrincipal ();
                        }

                    if (!didAuth || (null == ospPrincipal) || (AuthState.AUTHENTICATED != ospAuthState))
                        {
                        String msg = "WsFed authentication failure: stat: " + ospAuthState;
                        getService ().getLogging ().logTrace (msg);

                        throw new CoreRequestException (msg, XdasOutcome.XDAS_OUT_DENIAL);
                        }

                    // 8. Attribute collection (for constructing the response attributes from static data).
                    Collection responseAttributes = spap.getAuthAttrs ();

                    // 8. Attribute map collection (for mapping returned results to their names).
                    AssertionAttributeMap aam = spap.getAttributeMap ();

                    // Builds one SAMLAttribute per target name for each attribute the policy asks
                    // for. Attributes with no map entry or no values are left out of the response.
                    List respAttrs = new ArrayList ();
                    Map wsFedRqAttrColl = getService ().getConfigurationManager ()
                            .getAttributeManager ().getAttributes (getSession (), getSession ().getPrincipal (), responseAttributes);
                    for (Iterator iter = wsFedRqAttrColl.entrySet ().iterator (); iter.hasNext ();)
                        {
                        Map.Entry kvPair = (Map.Entry) iter.next ();

                        // need to cross-map the response items to the attributes.
                        final String key = (String) kvPair.getKey ();

                        // Each entry's value is an AttributeSourceValue, and its data item values
                        // become the SAML attribute values.
                        final AttributeSourceValue asv = (AttributeSourceValue) kvPair.getValue ();
                        final Collection rqValues = asv.getDataItemValues ();

                        // do some name mapping. the WsFed response names come from the attribute map
                        // so this is the easiest way to manage this.
                        final AssertionMapEntry ame = aam.getEntry (key);
                        final Collection ames;
                        // ames holds the single map entry for the local attribute name, or
                        // nothing. With nothing, the attribute is skipped even if it has values.
                        if (null != ame)
                            ames = Collections.singletonList (ame);
                        else
                            ames = Collections.EMPTY_LIST;

                        // enum the local->target name mappings specific to the NIDP
                        // key cooresponds to the LOCAL name of the attribute
                        final Collection responseLocalNames = aam.lookupAllSourceAttributesMappedToLocalName (key);
                        Collection effectiveNames = ames;

                        // 8.2 if there are no mappings OR there are no values, do not
                        // write to the service.
                        if (!(effectiveNames.isEmpty () || rqValues.isEmpty ()))
                            {
                            // When the map lists more source attributes for this local name than
                            // the single entry, for example two against one, all of them are used.
                            // The value set is then written once under each of those names.
                            if (effectiveNames.size () < responseLocalNames.size ())
                                {
                                effectiveNames = responseLocalNames;
                                }

                            // create a SAML attribute for each one.
                            for (Iterator rvIter = effectiveNames.iterator (); rvIter.hasNext ();)
                                {
                                final AssertionMapEntry rvMapEnt = (AssertionMapEntry) rvIter.next ();
                                SAMLAttribute rvSAMLAttr = new SAMLAttribute ( getService (), getSecurityProperties ());

                                // get the name.
                                rvSAMLAttr.setName (rvMapEnt.getNativeName ());

                                String rvNameSpace = rvMapEnt.getAttrNamespace ();
                                if (null == rvNameSpace)
                                    rvNameSpace = SAMLConstants.SAML_NS.getURI ().getValue ();
                                rvSAMLAttr.setAttrNamespace (rvNameSpace);

                                // Each collected value is handed to setValue in turn, in the
                                // collection's order.
                                for (Iterator avIter = rqValues.iterator (); avIter.hasNext ();)
                                    rvSAMLAttr.setValue ( (String) (avIter.next ()));

                                respAttrs.add (rvSAMLAttr);
                                }
                            }
                        }

                    // 9. Create NameID from the attributes and NameIDPolicy
                    SAMLNameIdentifier nameid = getNameID (getSession (), spap, "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
                    getService ().getLogging ().logTrace ("nameID:\n" + nameid);

                    // 10. Collect the replacement values for the RSTR template.
                    HashMap replacementValues = new HashMap ();
                    // RelatesTo is added only when the request carried a message id, so a request
                    // without one leaves that tag out of the map.
                    if (StringUtil.isDefined (wsMessageID))
                        replacementValues.put (REPLACEABLE_TAG_RELATESTO, wsMessageID);
                    if (null != nameid)
                        {
                        replacementValues.put (REPLACEABLE_TAG_NAMEIDFORMAT, nameid.getFormat ());
                        replacementValues.put (REPLACEABLE_TAG_NAMEIDVALUE, nameid.getName ());
                        }

                    // All times are in UTC and backdated by five seconds. For a clock reading of
                    // 10:00:05Z, current time, IssueInstant and AuthenticationInstant are
                    // 10:00:00Z, the timestamp expiry is 10:05:00Z, and the lifetime expiry and
                    // NotOnOrAfter are 11:00:00Z.
                    final ZonedDateTime now = ZonedDateTime.now (ZoneId.of ("Z")).minusSeconds (5);
                    final String nowTime = now.format ( (DateTimeFormatter.ISO_INSTANT));
                    final String expiresTime = now.plusMinutes (5).format ( (DateTimeFormatter.ISO_INSTANT));
                    final String lifeTimeExpires = now.plusHours (1).format ( (DateTimeFormatter.ISO_INSTANT));

                    replacementValues.put (REPLACEABLE_TAG_CURRENTTIME, nowTime);
                    replacementValues.put (REPLACEABLE_TAG_TIMESTAMP_EXPIRESTIME, expiresTime);
                    replacementValues.put (REPLACEABLE_TAG_LIFETIME_EXPIRESTIME, lifeTimeExpires);

                    replacementValues.put (REPLACEABLE_TAG_NOTONORAFTER, lifeTimeExpires);
                    replacementValues.put (REPLACEABLE_TAG_ISSUEINSTANT, nowTime);
                    replacementValues.put (REPLACEABLE_TAG_AUTHENTICATIONINSTANT, nowTime);
                    // The issuer is this provider's id, while AppliesTo and Audience both carry
                    // the target service provider's id.
                    replacementValues.put (REPLACEABLE_TAG_ISSUER, getMeProvider ().getProviderID ());
                    replacementValues.put (REPLACEABLE_TAG_APPLIESTO, trustedServiceProvider.getProviderID ());
                    replacementValues.put (REPLACEABLE_TAG_AUDIENCE, trustedServiceProvider.getProviderID ());

                    // generate the attributes and attribute statements.
                    StringBuilder rtf2 = new StringBuilder (1024);
                    // Builds the saml:Attribute elements as text. Names, namespaces and values
                    // pass through escapeXml, so a value such as a<b is written as a&lt;b and
                    // cannot break the template's markup.
                    for (Iterator iter = respAttrs.iterator (); iter.hasNext ();)
                        {
                        SAMLAttribute samlAtt = (SAMLAttribute) iter.next ();
                        rtf2.append ("<saml:Attribute ").append ("AttributeName=\"").append (escapeXml (samlAtt.getName ())).append (
                                "\" ").append ("AttributeNamespace=\"").append (escapeXml (samlAtt.getAttrNameSpace ())).append ("\">\n");

                        for (Iterator messer = samlAtt.getAttributeValues ().iterator (); messer.hasNext ();)
                            {
                            rtf2.append ("<saml:AttributeValue").append (">").append (escapeXml ( (String) (messer.next ()))).append ("</saml:AttributeValue>").append ("\n");
                            }

                        rtf2.append ("</saml:Attribute>\n");
                        }

                    // The attribute fragment goes into the map as one string, already escaped XML,
                    // under the Attributes tag.
                    replacementValues.put (REPLACEABLE_TAG_ATTRIBUTES, rtf2.toString ());

                    // create the assertion ID.
                    String assertionID = "_" + UUIDFactory.toJava (getService ().getTenant ().newUUID ()).toString ();
                    // The assertion id is an underscore followed by a new tenant UUID. The same
                    // string is the signature reference "#" plus id below, so the signature
                    // resolves only if this value ends up in the assertion's AssertionID
                    // attribute.
                    replacementValues.put (REPLACEABLE_TAG_ASSERTIONID, assertionID);

                    // The message id is a second, separate UUID, so it never equals the assertion
                    // id.
                    replacementValues.put (REPLACEABLE_TAG_MESSAGEID, UUIDFactory.toJava (getService ().getTenant ().newUUID ()).toString ());

                    Document samlResponseDocument;
                    try
                        {
                        // The template is filled from the replacement map by the Me descriptor.
                        // Any failure there becomes a CoreRequestException that wraps the cause.
                        samlResponseDocument = getMeDescriptor().getRSTRDocument(replacementValues);
                        }
                    catch (Exception ex)
                        {
                        throw new CoreRequestException("Error getting RSTR document", ex);
                        }

                    // sign the RSTR.
                    NodeList nl = samlResponseDocument.getDocumentElement ().getElementsByTagNameNS (SAMLAssertionConstants.SAML_NS.getURI ().getValue (),
                            "Assertion");
                    // Exactly one SAML Assertion element must be found anywhere under the root,
                    // because only that element is signed. Zero or two are rejected as invalid
                    // input, with the count in the message.
                    if (1 != nl.getLength ())
                        {
                        String msg = "WsFed authentication failed: Only one assertion node should be found. Found " + nl.getLength () + '.';
                        getService ().getLogging ().logTrace (msg);

                        throw new CoreRequestException (msg, XdasOutcome.XDAS_OUT_INVALID_INPUT);
                        }

                    Element toBeSigned = (Element) nl.item (0);
                    // Registering AssertionID as the id attribute lets the "#"+assertionID
                    // reference below locate this element.
                    XMLSignable.registerResolverElement (toBeSigned, "AssertionID");

                    OSPTenant ot = getService ().getTenant ();
                    // With signing off for the tenant, the RSTR is returned unsigned. A signing
                    // key that is null is also skipped without an error.
                    if (ot.getKeys ().doSigning ())
                        {
                        try
                            {
                            KeyLibrary kl = ot.getKeyLibrary ();
                            final X509Certificate certificate = (X509Certificate) kl.getCertificate ("internal.osp.framework.signing-cert");
                            final Key privKey = kl.getKey ("internal.osp.framework.signing-pk");

                            if (null != privKey)
                                {
                                // create the XMLSIG and sign it
                                XMLSignature signature = new XMLSignature (samlResponseDocument, null, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
                                // The signature element is appended inside the assertion itself.
                                // The enveloped-signature transform added next removes it from the
                                // digest, and exclusive canonicalization without comments comes
                                // after.
                                toBeSigned.appendChild (signature.getElement ());
                                Transforms transforms = new Transforms (samlResponseDocument);
                                transforms.addTransform (Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
                                transforms.addTransform (Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);

                                // apply to the assertion ID.
                                signature.addDocument ("#" + assertionID, transforms, org.apache.xml.security.algorithms.MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
                                // The certificate is added to KeyInfo only when the key library
                                // returns one; signing still proceeds without it.
                                if (null != certificate)
                                    signature.addKeyInfo (certificate);
                                signature.sign (privKey);
                                }
                            }
                        catch (Exception ex)
                            {
                            // Any failure in building the signature or signing is wrapped as a
                            // CoreRequestException, so no partly signed document is returned.
                            throw new CoreRequestException ("Error signing RSTR document", ex);
                            }
                        }

                    result = samlResponseDocument;
                    }
                else
                    {
                    // Reached when every contract step, through the first authorized contract,
                    // left forceContract null.
                    String msg = "Unable to find an authorized contract.";
                    getService ().getLogging ().logTrace (msg);
                    throw new CoreRequestException (msg, XdasOutcome.XDAS_OUT_DENIAL);
                    }
                }
            }
        else
            {
            // Handle WS-Mex.
            //
            // Validate whether or not this is a WS-Mex message.
            if ((SOAPUtil.QNAME_BODY_11.matches (body) || SOAPUtil.QNAME_BODY_12.matches (body))
                    && StringUtil.isDefined (wsAction) && wsAction.equals ("http://schemas.xmlsoap.org/ws/2004/09/transfer/Get"))
                {
                // The WS-Mex branch runs only for a body element that matches the SOAP 1.1 or 1.2
                // body name and a trimmed action exactly equal to the transfer Get URI. Any other
                // message returns null.
                getService ().getLogging ().logTrace ("Processing a WS-Mex request.");

                HashMap replacementValues = new HashMap ();
                // WS-Mex responses get a new message id, and a RelatesTo only when the request
                // carried a message id.
                replacementValues.put (REPLACEABLE_TAG_MESSAGEID, UUIDFactory.toJava (getService ().getTenant ().newUUID ()).toString ());

                if (StringUtil.isDefined (wsMessageID))
                    replacementValues.put (REPLACEABLE_TAG_RELATESTO, wsMessageID);

                // build the SOAP endpoint URL from the primary (or the requesting) interface
                OSPRequestContext threadLocal = OSPRequestContext.getThreadLocal ();
                // The primary HTTP interface is preferred. The interface the request arrived on is
                // used only when no primary one is configured.
                CFGOHTTPInterface requestNetworkInterface = getMeDescriptor ().getPrimaryHTTPInterface ();
                if (null == requestNetworkInterface)
                    requestNetworkInterface = threadLocal.getRequestInterface ();

                // The base URL gets the protocol id and then "soap" appended, the same segment
                // name the soap command registers, so the advertised address routes back to this
                // SOAP endpoint.
                UriConstructor uc = threadLocal.getRequestInterfaceBaseUrl (requestNetworkInterface, 1595);
                uc.appendPath (WSFedProtocol.getProtocolId ());
                uc.appendPath ("soap");

                replacementValues.put (REPLACEABLE_TAG_OSPBASEURL, uc.toString ());

                try
                    {
                    // Document build failures are wrapped the same way as RSTR failures, with the
                    // cause kept.
                    result = getMeDescriptor().getWsMexDocument(replacementValues);
                    }
                catch (Exception ex)
                    {
                    throw new CoreRequestException("Error getting WS-MEX document", ex);
                    }
                }
            }

        // Null here means neither a token request nor a WS-Mex Get was recognized, or a token
        // request lacked username or password.
        return (result);
        }

    /**
     * Escapes the XML special characters of a text placed into the generated
     * attribute statements.
     *
     * @param text text to escape, may be null.
     *
     * @return the escaped text, or null for a null text.
     */
    private static String
    escapeXml (String text)
        {
        // A null text stays null. Each of the five XML special characters becomes its entity, so
        // a"b&c becomes a&quot;b&amp;c, and every other character is copied unchanged.
        if (null == text)
            return null;
        StringBuilder sb = new StringBuilder (text.length ());
        for (int i = 0; i < text.length (); i++)
            {
            char c = text.charAt (i);
            switch (c)
                {
                case '&'  : sb.append ("&amp;"); break;
                case '<'  : sb.append ("&lt;"); break;
                case '>'  : sb.append ("&gt;"); break;
                case '"'  : sb.append ("&quot;"); break;
                case '\'' : sb.append ("&apos;"); break;
                default   : sb.append (c);
                }
            }
        return sb.toString ();
        }

    /**
     * Passing this null value, which is compared by reference, asks getNameID to use the policy's
     * default format.
     */
    private static final String NO_REQUESTED_FORMAT = null;

    private SAMLNameIdentifier
    getNameID (NIDPSession session, SPAccessPolicy spap, String nameIDPolicyFormat)
        {
        SAMLNameIdentifier result = null;

        // check particulars
        final String reqNameIdFormat;
        // A null format selects the policy default; any other string is used as given.
        if (NO_REQUESTED_FORMAT == nameIDPolicyFormat)
            reqNameIdFormat = spap.getDefaultFormat ();
        else
            reqNameIdFormat = nameIDPolicyFormat;

        String value = null;
        // The policy names which attribute supplies the value for the format. No attribute for the
        // format means no NameID, and the RSTR then gets no NameIdFormat or NameIdValue.
        String iExtID = spap.getNameIDFormatAttribute (reqNameIdFormat);
        if (null == iExtID)
            return null;

        // see if there is supposed to be a pseudonym.
        if ("pseudo".equals (iExtID))
            {
            // fill the extID with the data.
            value = Base64Util.encode ( getService ().getTenant ().newUUID ());
            }
        else
            {
            // hopefully, a valid attribute is in here.
            value = ( getService ().getConfigurationManager ().getAttributeManager ()
                    .getAttribute (session, session.getPrincipal (), iExtID).getDataItemValue ());
            }

        // now, we have all of the EXTID values specified.
        if (null != value)
            {
            // A NameID is built only when a value was found. Otherwise null is returned and the
            // caller leaves the NameID tags unset.
            result = new SAMLNameIdentifier ();
            result.setFormat (reqNameIdFormat);
            result.setName (value);
            }

        return (result);
        }

    /**
     * Does nothing, so federation requests produce no action from this handler.
     */
    protected void
    handleFederate (MeProvider targetProvider, boolean err, String targetURL)
        {
        // nothing to do for WS-Fed
        }

    @Override
    public NIDPSession
    resolveSession (HttpServletRequest request) throws Exception
        {
        // Metadata requests get a temporary session, so downloading metadata creates no persistent
        // session.
        if (URLCOMMAND_WSFED_METADATA == getCommand ())
            {
            return new NIDPSession ( getService (),
                    NIDPSession.SessionType.TEMPORARY);
            }

        NIDPSession session = null;

        // Every other command gets a persistent session, built with a log builder that is closed
        // as soon as the constructor returns.
        try (LogMessageBuilder lmb = new LogMessageBuilder (Level.FINER, Level.FINEST, getService ().getLogging ()))
            {
            session = new NIDPSession ( getService (),
                    NIDPSession.SessionType.PERSISTENT, lmb, 0);
            }
        return (session);
        }

    // Private Attributes ----------------------------------------------
    private MeProvider m_changedMeProvider = null;

    // Attribute keywords in the document
    private static final String REPLACEABLE_TAG_RELATESTO                = "[$RelatesTo]";
    /**
     * These tag strings are the keys of the replacement maps given to getRSTRDocument and
     * getWsMexDocument. MessageID and RelatesTo are used by both, OSPBaseURL only by WS-Mex, and
     * the rest only by the RSTR, so renaming one changes the key those builders receive.
     */
    private static final String REPLACEABLE_TAG_MESSAGEID                = "[$MessageID]";
    private static final String REPLACEABLE_TAG_OSPBASEURL               = "[$OSPBaseURL]";
    /**
     * CurrentTime, IssueInstant and AuthenticationInstant all receive the same backdated time
     * string.
     */
    private static final String REPLACEABLE_TAG_CURRENTTIME              = "[$CurrentTime]";
    private static final String REPLACEABLE_TAG_TIMESTAMP_EXPIRESTIME    = "[$TimestampExpiresTime]";
    private static final String REPLACEABLE_TAG_ASSERTIONID              = "[$AssertionId]";
    private static final String REPLACEABLE_TAG_ISSUEINSTANT             = "[$IssueInstant]";
    private static final String REPLACEABLE_TAG_AUTHENTICATIONINSTANT    = "[$AuthenticationInstant]";
    private static final String REPLACEABLE_TAG_ISSUER                   = "[$Issuer]";
    private static final String REPLACEABLE_TAG_AUDIENCE                 = "[$Audience]";
    private static final String REPLACEABLE_TAG_NOTONORAFTER             = "[$NotOnOrAfter]";
    /**
     * LifetimeExpiresTime and NotOnOrAfter share one value, one hour after the backdated current
     * time.
     */
    private static final String REPLACEABLE_TAG_LIFETIME_EXPIRESTIME     = "[$LifetimeExpiresTime]";
    private static final String REPLACEABLE_TAG_APPLIESTO               = "[$AppliesTo]";
    private static final String REPLACEABLE_TAG_NAMEIDFORMAT             = "[$NameIdFormat]";
    private static final String REPLACEABLE_TAG_NAMEIDVALUE              = "[$NameIdValue]";
    /**
     * The value under this tag is a ready, escaped XML fragment of saml:Attribute elements, not
     * plain text.
     */
    private static final String REPLACEABLE_TAG_ATTRIBUTES             = "[$Attributes]";

    }
