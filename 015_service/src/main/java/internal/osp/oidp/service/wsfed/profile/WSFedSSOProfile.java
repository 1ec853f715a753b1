package internal.osp.oidp.service.wsfed.profile;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.common.util.SOAPUtil;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeManager;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.attributes.assertion.AssertionAttributeMap;
import internal.osp.oidp.service.authentication.AuthState;
import internal.osp.oidp.service.message.NIDPError;
import internal.osp.oidp.service.principal.NIDPIdentity;
import internal.osp.oidp.service.profile.LoginProfile;
import internal.osp.oidp.service.protocol.profile.ProtocolProfile;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLGeneratedAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLNameIdentifier;
import internal.osp.oidp.service.servlets.handler.CommonHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.authentication.NIDPAuthnContext;
import internal.osp.oidp.service.wsfed.authentication.WSFedAuthentication;
import internal.osp.oidp.service.wsfed.authentication.WSFedAuthenticationHandler;
import internal.osp.oidp.service.wsfed.authentication.card.WSFedIDPAuthenticationCard;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnRequest;
import internal.osp.oidp.service.wsfed.protocol.WSFedAuthnResponse;
import internal.osp.oidp.service.wsfed.provider.WSFedMeServiceProvider;
import internal.osp.oidp.service.wsfed.provider.policy.WSFedSPAccessPolicy;
import internal.osp.oidp.service.wstrust.WSTRequestedSecurityToken;
import internal.osp.oidp.service.wstrust.schema.WSTRequestSecurityTokenResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;

/**
 * SSO profile for WS-Fed protocol.
 */
public class WSFedSSOProfile extends WSFedProfile<WSFedAuthnRequest>
{
	/**
	 * Holds the current authentication context established by successful authentication.
	 * Valid only when the current state of identification is AUTHENTICATED.
	 */
	private NIDPAuthnContext m_Context;
	
    /**
	 * The default window for generating SAML tokens. Default of 15 minutes.
	 */
	private final static long DEFAULT_VALID_WINDOW_MILLISECONDS = 15 * 60 * 1000L;

	/**
	 * This holds a reference to a potentially overridden provider meta data. There are a couple
	 * of cases where the WS-Fed protocol/profile is used internally. In such cases, an override
	 * can occur.
	 */
	private MeProvider m_MeOverride = null;

	public WSFedSSOProfile(	NIDPAuthenticationService owner,
							NIDPSession session,
							MeProvider service)
	{
		super(owner,session,service);
	}

	@Override
	protected MeProvider getMeProvider()
	{
	    return m_MeOverride != null ? m_MeOverride : super.getMeProvider();
	}
	
	public void sendSSORequest(WSFedIDPAuthenticationCard idpCard, String realm) throws Exception
	{
        WSFedAuthnRequest req = new WSFedAuthnRequest(  getService(),
        												getMeProvider(),
                                                        idpCard,
                                                        getSessionData().getId(),
                                                        getSecurityProperties());
        req.setTarget(realm);
        
        try
        {
            send(req);
        }
        catch(Exception e)
        {
            // Only a failure to send reaches here; checkReprocessRequest decides whether a pending
            // request can be reprocessed locally instead. If it returns null, the failure is
            // swallowed and no proxied request is recorded on the session.
            AuthnRequest request = checkReprocessRequest(getSessionData(),
            											 getProtocol().getProtocolID(),
            											 e);
            
			if(request != null)
			{
			    // The pending request is served through the IDP metadata of this protocol, so
			    // getMeProvider returns the override for every later step of this profile.
			    m_MeOverride = getProtocol().getMeIDP(getMeProvider().getProviderInterface());
				processRST((WSFedAuthnRequest)request, false);
			}
			
			// Returning here skips setAuthnRequestToIDP, so a failed send never leaves the session
			// marked as waiting on the IDP.
			return;
        }

        // denotes this request has entered a proxy state
        
        getSessionData().setAuthnRequestToIDP(req);
	}

	/**
	 * Processes a WS-Trust RST request.
	 * @param request The request, or <code>null</code> if the request should be constructed
	 * from the request parameters of the current context.
	 * @throws CoreRequestException
	 */
	@Override
	public void processRequest(WSFedAuthnRequest request) throws CoreRequestException
	{
		// A null request means a fresh request from the user's browser; a non-null one is an
		// internal reprocess, which keeps the proxied state and contract already on the session.
		boolean forUser = request == null;
		
		// build the request from the parameters, clearing any proxied state
		
		if(forUser)
		{
		    // Stale proxy state and contract from an earlier request must go before the new
		    // request is built, or login could resume the wrong flow.
		    getSessionData().removeProxiedRequest();
			getSessionData().removeCurrentContract();
			
			try
			{
				request = new WSFedAuthnRequest(getService(),
				                                getMeProvider(),
				                                getRequest().getParameterMap(),
				                                getSecurityProperties());
			}
			catch (CoreException ce)
			{
				throw new CoreRequestException("Error creating request object from request parameters",
											   XdasOutcome.XDAS_OUT_INVALID_INPUT,
											   ce);
			}
		}

		String option = getRequest().getParameter("option");
		
		// Turns off forced authentication for a reprocessed request when the option parameter is
		// "credential", so an existing authentication can satisfy this request.
		if(!forUser && "credential".equals(option))
		{
			request.setForceAuthn(false);
		}

		processRST(request,forUser);
	}

	/**
	 * Perform processing of a WS-trust request/response.
     * @param request
     * @param fromParameters Indicates the request came from the parameters of a servlet context.
     */
	public void processRST(WSFedAuthnRequest request, boolean fromParameters)
        throws CoreRequestException
    {
		getService().getLogging().logFiner("Begin processing WS-Fed request security token.");
		
        // This also sets m_Context, but only when the result is AUTHENTICATED; later steps that
        // read m_Context rely on reaching them only in that state.
        AuthState status = doAuthentication(request,fromParameters);

		// if the card handled the request, it creates its own response.

		if(status == AuthState.HANDLED_REQUEST)
		{
			// card handled the entire request for us
			getService().getLogging().logFiner("WS-Fed request security token requires further interaction.");
			// The login card has already written its own response, so nothing more may be sent for
			// this request.
			return;
		}

    	CoreException ex = null;

		// we'll do the processing here.

		try
		(
            LogMessageBuilder builder = new LogMessageBuilder(  Level.FINER,
								                                Level.FINEST,
								                                getService().getLogging());
	    )
		{
			StringUtil.messageTerse(builder, "WS-Fed request security token authentication completed",0);
			StringUtil.toStringTerse(builder, "Status",status.toString(),1);
			
			// Clears the proxied request before the reply is built, so a later response from an
			// IDP is not routed back into this one.
			getSessionData().setProxiedRequest(null);
			Document result = null;

			// we can only deal with it if we know who the request
			// came from, so get service provider.
			if(request.getProvider() == null)
			{
				// The fault is audited under the provider name "Unknown" because no provider ID is
				// available here.
				result = setSoapFault("Request from untrusted provider",
				                      "Unknown",
										     XdasOutcome.XDAS_OUT_DENIAL);

				StringUtil.messageTerse(builder, "Authentication request is from an unknown provider",1);
			}
			else if(status == AuthState.CANCEL)
			{
	    		result = setSoapFault("Authentication request was canceled.",
	    		                      request.getProvider().getProviderID(),
	    		                      XdasOutcome.XDAS_OUT_FAILURE);
			}
			else if(status == AuthState.NOT_AUTHENTICATED)
			{
	    		result = setSoapFault("Authentication failed.",
	    		                      request.getProvider().getProviderID(),
	    		                      XdasOutcome.XDAS_OUT_INVALID_USER_CREDENTIALS);
			}
			// if required, enforce the trusted provider access policy.
			else if(!request.getProvider().processAuthorizationPolicy(getService(),
			                                                          getSession(),
			                                                          getSessionData(),
			                                                          getRequest(),
																	  builder,
																	  1))
			{
				String faultMsg = "User is not authorized to access this trusted service provider.";
	    		result = setSoapFault(faultMsg,
	    		                      request.getProvider().getProviderID(),
	    		                      XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE);

				StringUtil.messageTerse(builder, "User access is not authorized",1);

		        auditProvidedAuthenticationFailure(request.getProvider().getProviderID(),
		                                           faultMsg,
		                                           "WSFed",
		                                           XdasOutcome.XDAS_OUT_INSUFFICIENT_PRIVILEGE);

				// exception is used later to render reason at session level

				ex = new CoreException(new LocalizableMessage(getService(),
	                                                          OIDPEndUserResDesc.ERR_SAML_ACCESSDENIED_TRUSTEDPROVIDER),
	                                   faultMsg);

				getSession().setMessage(new NIDPError(getService(),ex));
			}
			else
			{
				// The false argument makes createSAMLAssertion pass 1 to the generator as its
				// version indicator.
				SAMLAssertion assertion = createSAMLAssertion(request, false);

				if(assertion == null)
				{
					StringUtil.messageTerse(builder, "Assertion creation failed",1);
	
					result = setSoapFault("SAML2 Assertion Creation failure; reason unknown.",
	    					              request.getProvider().getProviderID(),
			    		                  XdasOutcome.XDAS_OUT_FAILURE);
	
				}
				else
				{
					WSTRequestedSecurityToken rstd =
						new WSTRequestedSecurityToken(getService(),getSecurityProperties());
	
					rstd.setAssertion(assertion);
		
					WSTRequestSecurityTokenResponse response =
						new WSTRequestSecurityTokenResponse(getService(),getSecurityProperties());
		
					response.setRSTd(rstd);
					
					try
                    {
                        result = response.toDocument();
                    }
                    catch (Exception e)
                    {
                        throw new CoreRequestException("Unexpected error creating XML representation of response",
                        							   XdasOutcome.XDAS_OUT_SERVICE_ERROR,
                        							   e);
                    }
					
					// create dummy identity and authentication to session so logout knows WS-FED is involved.
					NIDPIdentity idUser = new NIDPIdentity(getService(),
					                                       request.getRealm(),
															   null,
				    									   "",
				    									   getMeProvider().getProviderID(),
				    									   request.getRealm(),
				    									   "",
				    									   "wsfed",
				    									   true);

                    idUser.setTemporary(true);

					WSFedAuthentication auth =
			            new WSFedAuthentication( getService(),
			            						 null,
			            						 idUser,
			                                     request.getRealm(),
			                                     getMeProvider().getProviderInterface(),
			                                     m_Context.getExpiration());

					getSession().setProvidedAuthentication(auth, getSecurityProperties());
				}
			}
			
			// Every outcome, including faults, is returned by POST to the reply address, so a
			// request without one is refused whatever its status was.
			if(StringUtil.isDefined(request.getReply()) == false )
			{
				throw new CoreRequestException("Unknown WS-Fed endpoint",XdasOutcome.XDAS_OUT_DENIAL);
			}
			
			sendPost(request.getReply(),
			         result,
			         request.getOpaqueContext(),
			         builder,
			         1);
		}
		catch(CoreRequestException cre)
		{
			// Rethrown unchanged so the outcome chosen above is kept and not replaced by the
			// generic service error below.
			throw cre;
		}
		catch(Throwable e)
		{
			StackUtil.logThrowable("Unexpected error processing request", e, getService().getLogging());

			throw new CoreRequestException("Unexpected error processing request",
			                               XdasOutcome.XDAS_OUT_SERVICE_ERROR,
										   e);		
		}

        // Runs only for the access-policy denial, the one branch that sets ex.
        if(ex != null && getService().getLogging().isLoggableInfo())
        {
	        LogEntry logEntry = getService().getLogging().buildAuthenticationLog(ex, getService(), Level.INFO);
	        getService().getLogging().log(logEntry);
        }		
    }

    /**
	 * POST a WS-Trust response.
	 * @param response Response being POST.
	 * @throws CoreRequestException
	 */
	private void sendPost(	String destination,
							Document response,
							String context,
							LogMessageBuilder builder,
							int indent) throws CoreRequestException
	{
		StringUtil.toStringTerse(builder, "POST response to ", destination, indent);

		if(builder.isLoggableVerbose())
		{
			StringUtil.messageVerbose(builder, "Response (formatted)", indent+1);
			XMLUtil.appendPrettyStringVerbose(  builder,
									            response,
									            indent+2,
								                XMLDisplayFilterInstances.getInstance().getAllFilters());
		}

		// if there is a relay state, set it out.

		if(context != null)
		{
			// The opaque context goes back to the relying party through the "ctx" request
			// attribute that the POST page reads.
			getRequest().setAttribute("ctx", context);
		}

		try
		{
    		String xml = XMLUtil.documentToString(response);
    		// The serialized document is passed through fixForXML before it is placed in the "xml"
    		// attribute used by the "wsfedpost" page.
    		getRequest().setAttribute("xml",XMLUtil.fixForXML(xml));
    		getRequest().setAttribute("url",destination);
    
    		UIResponder.jspResponse("wsfedpost");		    
		}
		catch (XmlTransformException e)
		{
			throw new CoreRequestException("Unexpected error serializing XML",
										   XdasOutcome.XDAS_OUT_SERVICE_ERROR,
										   e);
		}
	}

    /**
     * Set up an initial soap fault
     *
     * @param reason
     * @return Document Soap Message for the fault
     */
    private Document setSoapFault(	String reason,
                                  	String provider,
		                      		XdasOutcome outcome)
    {
        // Every SOAP fault is audited as a failed provided authentication before the fault
        // document is built.
        auditProvidedAuthenticationFailure(provider,reason,"WSFed",outcome);
        return SOAPUtil.createSOAPFaultResponse("Authentication Failed", reason);
    }
    
    /**
     * Process a response coming back from the IDP identification phase
     */
    public boolean processResponse(String message, String idpID) throws Exception
    {
        getService().getLogging().logTrace("Received WS-Federation assertion consumer response: " + message);

        WSFedAuthnResponse response = null;
        
        // A null message means the response was stored on the session earlier and is taken from
        // there, which also removes it.
        if(message != null)
        {
			if(getService().getLogging().isLoggableFiner())
			{
				try
				(
					LogMessageBuilder builder =
						new LogMessageBuilder(Level.FINER,Level.FINEST,getService().getLogging());
				)
				{
			        appendMessage(builder,
			                      0,
			                      "WSFed",
			                      null, // destination
			                      ProtocolProfile.MessageProfile.REDIRECT,
			                      message,
			                      null); // relay state
				}
			}
            
            response = new WSFedAuthnResponse(  getService(),
            									getMeProvider().getProviderInterface(),
                                                message,
                                                idpID);
			// Switches to the session data for the IDP ID in the response, so the request stored
			// when the request was sent to the IDP can be found.
			setSessionData(getSession().getData(getRequest(), idpID));

        }
        else
        {
            response = (WSFedAuthnResponse)getSessionData().removeAuthnResponse();
        }
        
        processResponse(response);
        return true;
    }

	/**
     * Utility method to append a request or response to a logging builder if terse logging.
     *
     * @param builder
     * @param indent
     * @param protocol
     * @param destination endpoint of the message. If <code>null</code>, assumed to be a response message.
     * @param binding
     * @param message
     * @param relayState
     */
    protected void appendMessage(	LogMessageBuilder builder,
                                  int indent,
                                  String protocol,
                                  String destination,
                                  ProtocolProfile.MessageProfile binding,
                                  String message,
                                  String relayState)
    {
        // Returns at once when terse logging is off, so no binding or formatting work is done for
        // messages that will not be logged.
        if(builder.isLoggableTerse() == false)
        {
            return;
        }

        // POST is assumed for any binding other than REDIRECT and SOAP.
        String bindingID = "POST";

        if(binding == ProtocolProfile.MessageProfile.REDIRECT)
        {
            bindingID = "Redirect";
        }
        else if(binding == ProtocolProfile.MessageProfile.SOAP)
        {
            bindingID = "Artifact/SOAP";
        }

        if(destination == null)
        {
	        StringUtil.messageTerse(builder, "Message received", indent);
        }
        else
        {
	        StringUtil.messageTerse(builder, "Message sent", indent);
        }

		StringUtil.toStringTerse(builder, "Protocol", protocol, indent+1);
        StringUtil.toStringTerse(builder, "Binding", bindingID, indent+1);

        if(destination != null)
        {
	        StringUtil.toStringTerse(builder, "Destination", destination, indent+1);
        }

        if(builder.isLoggableVerbose())
        {
            StringUtil.toStringVerbose(builder, "Relay state", (relayState != null) ? relayState : "none", indent+1);
            StringUtil.labelVerbose(builder, "Message (formatted)", indent+1);
            builder.append(StringUtil.getIndent(indent+2));
            // The message is logged through removeAttrValues rather than raw.
            builder.append(removeAttrValues(message));
            builder.append('\n');
        }
    }

    /**
	 * Common authentication processing for all WS-Fed responses.
	 * @param response The response coming back in from the IDP.
	 * @throws Exception
	 */
	protected void processResponse(WSFedAuthnResponse response) throws Exception
	{
    	CoreException    ex = null;
    	// The request to the IDP is removed before the response is handled, so each response can
    	// complete it only once, even if handling fails.
    	AuthnRequest     r = getSessionData().removeAuthnRequestToIDP();
    	
    	AuthState status = AuthState.NOT_AUTHENTICATED;
    	
    	// this approach handles the initial authentication and the subsequent
		// processing a little differently. If the initial authentication
		// occured against some other IDP, the card process is flagged in
		// such a way that it can send the user-id, password etc back to the
		// identity provider for checking.
		
        WSFedAuthenticationHandler  identity =
        	new WSFedAuthenticationHandler(	getService(),
        									(WSFedMeServiceProvider)getMeProvider(),
        									r instanceof WSFedAuthnRequest ? (WSFedAuthnRequest)r : null,
        									response);
    	
        try
        {
        	status = identity.execute(getSession(), getSessionData(), getSecurityProperties());

			// The login card has already responded, so processStatus is skipped.
			if(status == AuthState.HANDLED_REQUEST)
			{
				// login card handled the request
				return;
			}
        	
        	if(status == AuthState.NOT_AUTHENTICATED)
        	{
        		throw new CoreException("User account identification failed.");
        	}
        }
        catch(Exception e)
        {
        	// Every failure, including an explicit NOT_AUTHENTICATED, is wrapped as a send-SSO
        	// failure and passed on to processStatus instead of being thrown; status keeps its
        	// last value.
        	ex = new CoreException(new LocalizableMessage(getService(),
                                                          OIDPEndUserResDesc.SEND_SSO_FAILURE),
                                                          "Error processing WSFed response.",
                                                          e);

	        if(getService().getLogging().isLoggableWarning())
	        {
		        LogEntry logEntry = getService().getLogging().buildAuthenticationLog(ex,
		                                                                             getService(),
		                                                                             Level.WARNING);

		        if(getSession() != null)
		        {
		        	logEntry.setTargetId(getSession().getImmutableId());
		        }

		        getService().getLogging().log(logEntry);
	        }
			
        	identity.logFailure(ex);
        }

		processStatus(identity.getAuthnRequest(),response,status,ex);
    }
    
    private void processStatus(	WSFedAuthnRequest request,
    							WSFedAuthnResponse response,
    							AuthState status,
								CoreException ex)
    	throws CoreRequestException
    {
        // A proxied request means this response completes an earlier relying-party request, which
        // takes priority over ordinary login completion.
        AuthnRequest r = getSessionData().removeProxiedRequest();
    	
		// if this is part of a reprocessed request, dump the user back to processing after
		// saving any error message encountered out on the session.
		
		if(r != null)
		{
			if(null !=ex)
			{
				// The error is kept on the session so the reprocessed request can show it to the
				// user.
				setErrorOnSession(ex);
			}

			if(status == AuthState.AUTHENTICATED)
			{
				// on a successful result, clear the forceAuthn property before reprocessing.

				r.setForceAuthn(false);
			}

			// reset the Me provider to match the initial protocol.
			
			if(r.getMeDescriptor().getProtocolID().equals(getProtocol().getProtocolID()))
			{
			    m_MeOverride = getProtocol().getMeIDP(getMeProvider().getProviderInterface());
				processRST((WSFedAuthnRequest)r,false);
			}
			else
			{
			    try
			    {
                    r.reprocess(getSession());
	            }
			    catch (Exception e)
			    {
					throw new CoreRequestException("Error reprocessing request",e);
				}
			}
		}
		else
		{
			if(status == AuthState.AUTHENTICATED)
			{
		        String target = null;
		        
		        if(request != null)
		        {
			        target = request.getTarget();
		        }
		        
				successfulAuthentication(target);
			}
			else if(status == AuthState.CANCEL)
			{
				cancelAuthentication();
			}
			else
			{
                try
                {
                    failedAuthentication(ex);
                }
                catch (CoreException e)
                {
                	// Status values other than AUTHENTICATED and CANCEL, including
                	// HANDLED_REQUEST, end up as failed authentication.
                	throw new CoreRequestException("Authentication failed",e);
                }
			}
		}
    }
    
    protected AuthState doAuthentication(WSFedAuthnRequest request, boolean forUser)
    {
        try
        {
            LoginProfile login   = new LoginProfile(getService(),
                                                    getSession(),
                                                    CommonHandler.getCardOrContractId());
            
            TrustedProvider provider = request.getProvider();
            
            if(provider != null && provider.getLoginParameters() != null)
            {
				// set up other contract parms with the policy set of requirements.
				
            	Map<String,String> parms = provider.getLoginParameters().getParameters();
            	
				// Provider login parameters go into the session contract parameters before login,
				// so the contract runs with the policy's requirements; a key already present takes
				// the new value.
				for(Map.Entry<String,String> parm : parms.entrySet())
				{
					getSessionData().putContractParameter(parm.getKey(),parm.getValue());
				}
            }
            
			AuthState state =
			    login.spLogin(request, getSessionData().appendIDToUrl(getProtocol().getSSO()).toString(),forUser);

			if(state == AuthState.AUTHENTICATED)
			{
				m_Context = login.getContext();
			}
			
			return state;
        }
        catch(Throwable t)
        {
            // Any error during login is logged and turned into CANCEL, so the caller sends a
            // cancel fault instead of an exception.
            StackUtil.logThrowable("Error performing login for WS-Fed SSO", t,getService().getLogging());
            
            return AuthState.CANCEL;
        }
    }

	/**
     * Send a response to redirect to the final URL for the request.
     *
     */
    protected void successfulAuthentication(String target)
    {
        String returnUrl = redirectToURL(target,true);
        
        if(getService().getLogging().isLoggableInfo())
        {
            getService().getLogging().logInfo("Login succeeded; redirecting to " + returnUrl);
        }
        
		// The session data is dropped once the redirect is set up; it is not needed after a
		// successful login.
		getSession().removeSessionData(getSessionData());
    }

	/**
	 * Create a SAML assertion to be transported back to the relying party.
	 * @param request The WS-Fed authentication request.
	 * @param variant Selects the assertion version indicator passed to the generator.
     * @return the generated assertion.
	 */
	private SAMLAssertion createSAMLAssertion(WSFedAuthnRequest request, boolean variant)
	{
        // The cast assumes a WS-Fed provider policy; any other policy type throws
        // ClassCastException.
        WSFedSPAccessPolicy policy = (WSFedSPAccessPolicy)request.getProvider().getAccessPolicy();
		AssertionAttributeMap attrMap = policy.getAttributeMap();

		SAMLNameIdentifier nameID = getNameID(getSession(),policy);

		SAMLGeneratedAssertion assertion =
			new SAMLGeneratedAssertion( getMeProvider(),
										variant ? 0 : 1,
										getService(),
										getSecurityProperties(),
										policy.getDefaultSignatureParameters());
		
		assertion.setNameIdentifier(nameID);
		assertion.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:1.0:cm:bearer");
        // The same 15-minute window, 900000 ms, is passed for both time limits of the conditions,
        // and the audience is limited to the request realm.
        assertion.setConditions(DEFAULT_VALID_WINDOW_MILLISECONDS,
                                DEFAULT_VALID_WINDOW_MILLISECONDS,
                                Collections.singletonList(request.getRealm()));

		assertion.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:1.0:cm:bearer");
		
		// Falls back to an "unknown" authentication method URI when the context supplied none.
		if(m_Context.getAuthStatementURI() != null)
		{
	        assertion.addAuthenticationStatement(m_Context.getAuthStatementURI());
		}
		else
		{
	        assertion.addAuthenticationStatement("urn:sts:authentication:unknown");
		}
		
        assertion.addAttributeStatement(assertion.getAttributes( getSession(),
                												 policy.getAuthAttrs(),
														         attrMap,
														         policy,
														         getSecurityProperties()));

		return assertion;
	}

	/**
	 * Utility method to select the name identifer use in a SAML assertion.
	 *
	 * @param session
	 * @param policy
	 * @return SAMLNameIdentifier representing the SP user
	 */
	protected SAMLNameIdentifier getNameID(NIDPSession session, WSFedSPAccessPolicy policy)
	{
		String value = null;
		String format = null;

		// try the default and configured formats in order, taking the first one whose
		// mapped attribute has a value. If none has, fall back to a generated unique value.

		Collection<String> formats = new LinkedHashSet<String>(CollectionUtil.getHashInitialCapacity(1+policy.getConfiguredNameIDFormats().size()));

		formats.add(policy.getDefaultFormat());
		formats.addAll(policy.getConfiguredNameIDFormats());

		AttributeManager mgr = getService().getConfigurationManager().getAttributeManager();

		for(String desiredFormat : formats)
		{
			String desiredID = policy.getNameIDFormatAttribute(desiredFormat);

			// "pseudo" and undefined mappings are skipped, so they never supply a name value from
			// an attribute.
			if(StringUtil.isDefined(desiredID) && ("pseudo".equals(desiredID) == false))
			{
				AttributeSourceValue attr = mgr.getAttribute(session,
											                 session.getPrincipal(),
											                 desiredID);
	
				// Only a non-empty attribute value selects a format; otherwise the next format is
				// tried.
				if((attr != null) && (attr.isValueEmpty() == false))
				{
					format = desiredFormat;
					value = attr.getDataItemValue();
					break;
				}
			}
		}

		// When no format produced a value, a new tenant UUID in Base64 is used with the
		// unspecified format, so the name identifier is never empty.
		if(StringUtil.isDefined(value) == false)
		{
	        // punt, get a unique value
	        value = Base64Util.encode(getService().getTenant().newUUID());
	        format = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified";
		}

		SAMLNameIdentifier nameID = new SAMLNameIdentifier();

		nameID.setFormat(format);
		nameID.setName(value);
    	
		return nameID;
	}
}
