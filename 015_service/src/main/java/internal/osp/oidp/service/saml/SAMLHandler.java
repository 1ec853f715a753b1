package internal.osp.oidp.service.saml;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HttpUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.exception.OSPNotFoundException;
import internal.osp.framework.handler.EndpointData;
import internal.osp.oidp.configuration.protocol.saml1.CFGSAML1Protocol;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.exceptions.OSPRequestNotSupportedException;
import internal.osp.oidp.service.protocol.ProtocolEndpointDataSpecifier;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.core.pbind.SAMLHttpsSoapBinding;
import internal.osp.oidp.service.saml.core.profile.AssertionConsumer;
import internal.osp.oidp.service.servlets.handler.ProtocolHandler;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaCommandMapEntry;
import internal.osp.oidp.service.servlets.urlschema.NIDPServletURLSchemaManager;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Protocol handler for SAML 1.x protocol.
 *
 */
public class SAMLHandler extends ProtocolHandler<SAMLProtocol, CFGSAML1Protocol>
{
    /**
     * These codes key both URL_SAML_COMMANDS and SAML_ENDPOINTS and are the cases in
     * processRequest; all three must stay in step.
     */
    public static final int URLCOMMAND_SAML_SOAP = 100;
    public static final int URLCOMMAND_SAML_ACS = 101;
    public static final int URLCOMMAND_SAML_METADATA = 102;
    
    /**
     * URL command mappings.
     */
    private static final NIDPServletURLSchemaCommandMapEntry URL_SAML_COMMANDS[]
            = new NIDPServletURLSchemaCommandMapEntry[] {
            new NIDPServletURLSchemaCommandMapEntry("soap", URLCOMMAND_SAML_SOAP),
            new NIDPServletURLSchemaCommandMapEntry("assertion_consumer", URLCOMMAND_SAML_ACS),
            new NIDPServletURLSchemaCommandMapEntry("metadata", URLCOMMAND_SAML_METADATA)
            };
        
        
        /**
         * A command without an entry here makes getEndpointData throw OSPNotFoundException. SOAP
         * allows POST only and metadata GET only; metadata also uses default CORS handling.
         */
        private static final Map<? extends Integer, ? extends EndpointData> SAML_ENDPOINTS = CollectionUtil.finalHashMap(
                CollectionUtil.<Integer, EndpointData>newEntry(URLCOMMAND_SAML_SOAP,
                        new EndpointData(new ProtocolEndpointDataSpecifier().setName("soap")
                                .setTaxonomy(XdasTaxonomy.XDAS_AE_RECEIVE_DATA_VIA_ASSOC).setUserRequest(false)
                                .setEventName("SAMLSOAP").setEventDescription("Receive SAML SOAP message.").setAllowedMethods(
                                        HttpUtil.HttpMethod.POST))),
                CollectionUtil.<Integer, EndpointData>newEntry(URLCOMMAND_SAML_ACS,
                        new EndpointData(new ProtocolEndpointDataSpecifier().setName("assertion_consumer").setTaxonomy(
                                XdasTaxonomy.XDAS_AE_CREATE_SESSION).setEventName("SAMLACS").setEventDescription(
                                "SAML Assertion Consumer request."))),
                CollectionUtil.<Integer, EndpointData>newEntry(URLCOMMAND_SAML_METADATA,
                        new EndpointData(new ProtocolEndpointDataSpecifier().setName("metadata").setTaxonomy(
                                XdasTaxonomy.XDAS_AE_QUERY_SERVICE_CONFIG).setUserRequest(false)
                                .setEventName("SAMLMetadata").setEventDescription("Get SAML metadata.")
                                .setCorsHandling(EndpointData.CorsHandling.DEFAULT)
                                .setAllowedMethods(HttpUtil.HttpMethod.GET))));
    
    
    /**
     * Register the URL command map for the SAML protocol.
     * 
     * @throws CoreException
     *            on registration error
     */
    public static void registerURLCommandMap() throws CoreException
    {
        // Registered under the SAML protocol ID, so URL path names such as "soap" resolve to the
        // command codes above.
        NIDPServletURLSchemaManager.getInstance().register(SAMLProtocol.getProtocolId(), URL_SAML_COMMANDS);
    }

    /**
     * Get an instance of a {@code SAMLHandler} object.
     * 
     * @param service
     *            service managing this handler
     * @param meProv
     *            associated provider
     * 
     * @return handler object
     */
    public static SAMLHandler getInstance(NIDPAuthenticationService service, MeProvider meProv)
    {
        return new SAMLHandler(service, meProv);
    }

    /**
     * Constructor.
     * 
     * @param service
     *            service managing this handler
     * @param meProv
     *            associated provider
     */
    public SAMLHandler(NIDPAuthenticationService service, MeProvider meProv)
    {
        super(service, meProv, SAMLProtocol.getProtocolId());
    }
    
    
    @Override
    public EndpointData getEndpointData() throws CoreRequestException
    {
        EndpointData out;
        
        // getCommand is autoboxed to Integer to look up the map.
        out = SAML_ENDPOINTS.get(getCommand());
        if (out != null)
        {
            return out;
        }
        else
        {
            // Not found (command={0})
            throw new OSPNotFoundException("Not found (command=" + getCommand() + ')');
        }
    }

    
       /**
    * Process a federate authentication request.
    * 
    * @param meProv
    *            provider handling the federate authentication request
    * @param requireNew
    *            {@code true} if a new session is required
    * @param relayState
    *            relay state to perform after authentication, or {@code null}
    *            if none
    * 
    * @throws Exception
    *             on error
    */
   protected void handleFederate(MeProvider meProv, boolean requireNew, String relayState)
           throws Exception
   {
        // No federation processing for SAML 1.x
   }
    
    
    /**
     * Process a servlet request.
     * 
     * @return  {@code true} if the operation is complete, else {@code false}
     *          after redirecting to another URL
     * 
     * @throws Exception
     *             on error processing request
     */
    @Override
    public boolean processRequest() throws Exception
    {
        // Common request setup runs before dispatch for every command, including unknown ones.
        commonBeginProcessRequest();
        switch (getCommand())
        {
            case URLCOMMAND_SAML_SOAP:
                handleSOAPRequest();
                break;
                
            case URLCOMMAND_SAML_ACS:
                handleAssertion();
                break;

            case URLCOMMAND_SAML_METADATA:
                // Metadata is built per request from the request interface, as it may differ by
                // the interface the request arrived on.
                handleMetadata(getMeDescriptor().getMetadataDocument(
                                OSPRequestContext.getThreadLocal().getRequestInterface()));
                    
                break;
                
            default:
                // The request path is joined with ", " into the message; unknown commands are
                // logged at SEVERE level.
                throw new OSPRequestNotSupportedException(java.util.logging.Level.SEVERE, 
                        StringUtil.toSingleString(OSPRequestContext.getThreadLocal().getPath(), ", "), 
                        "[UNKNOWN]", SAMLProtocol.getProtocolId());
        }
        
        // Always true: no branch returns after a redirect.
        return true;
    }
    
    
    @Override
    protected Document handleSOAPCommand(Element methodElement)
    {
        // SOAP traffic is handled by handleSOAPRequest via the binding, so this hook produces no
        // document.
        return null;
    }
    
    /**
     * Handle a SAML SOAP request.
     */
    private void handleSOAPRequest()
    {
        // All exceptions are swallowed here, so a failed SOAP exchange never reaches the generic
        // error handling.
        try
        {
            SAMLHttpsSoapBinding    soapService;
            
            soapService = SAMLHttpsSoapBinding.getInstance(getMeProvider(),
                    getService(), getSecurityProperties());
            soapService.serviceRequest(getRequest(), getResponse());
        }
        catch (IOException e)
        {
            // Ignore lack of response to be generated
        }
        catch (Exception e)
        {
            // Errors are not reported further
        }
    }


    /**
            * Handle an assertion received from a provider over a POST request.
     * 
     */
    private void handleAssertion()
    {
        
            try
            {
                
                // The consumer uses the current session, which resolveSession supplies as a
                // temporary one when none exists.
                AssertionConsumer  ssoHandler = new AssertionConsumer(getService(),
                        getSession(), getMeProvider());
                    ssoHandler.consumeAssertion(OSPRequestContext.getThreadLocal().getRequestInterface());
            }
            catch (Exception e)
            {
                // Any failure is reported to the user as a localized SSO-send failure, with the
                // original message logged at SEVERE and the cause kept.
                handleError(new CoreException(
                        new LocalizableMessage((IResourceKeyResolver)getService(),
                                OIDPEndUserResDesc.SEND_SSO_FAILURE,
                                OSPRequestContext.getThreadLocal().getLocale()),
                        new LoggableMessage(e.getMessage(), java.util.logging.Level.SEVERE),
                        e));
            }
            
        
    }

    /**
     * Within the service, a session maintains authentication information
     * about the principal. If no session object exists for the principal,
     * return a temporary authentication session to allow some processing.
     * 
     * @param request
     *            HTTP servlet request
     * 
     * @return  session instance
     *          
     * @exception Exception
     *                on error
     */
    @Override
    public NIDPSession resolveSession(HttpServletRequest request) throws Exception
    {
        // The builder is closed when the method returns; it logs at FINER, with FINEST as its
        // second level.
        try (LogMessageBuilder lmb = new LogMessageBuilder(Level.FINER, Level.FINEST,
                getService().getLogging()))
        {
            // Always a new temporary session, never an existing one; the final 0 is passed as
            // given.
            return new NIDPSession(getService(),
                    NIDPSession.SessionType.TEMPORARY, lmb, 0);
        }
    }
}
