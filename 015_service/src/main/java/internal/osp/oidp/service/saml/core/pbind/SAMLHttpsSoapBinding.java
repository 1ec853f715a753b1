/*
 * Carries SAML 1.x queries over SOAP in both directions. sendRequest posts the request's whole
 * document to an endpoint under the trusted provider's policy, then parses and validates the
 * reply. serviceRequest reads the incoming SOAP envelope, takes the first element inside a SOAP
 * 1.1 or 1.2 Body as the request, validates it, and chooses a handler from the query element's
 * local name. It then writes the handler's response, or an error response, back as a SOAP
 * document. The three final fields are fixed by the factory and shared by every call.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasSecurityProperties;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.soap.SOAPContentWriter;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.common.util.SOAPUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.SOAPIO;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.SAMLProtocol;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedIdentityProvider;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLHttpsSoapBinding implements SAMLBinding, HasSecurityProperties
{
	/**
	 * Builds a new binding on each call; nothing is cached or shared between instances.
	 */
	public static SAMLHttpsSoapBinding getInstance(MeProvider meProvider,
												   NIDPAuthenticationService theService,
												   Properties securityProperties)
	{
		return new SAMLHttpsSoapBinding(meProvider, theService, securityProperties);
	}

	private SAMLHttpsSoapBinding(MeProvider meProvider,
								 NIDPAuthenticationService theService,
								 Properties securityProperties) 
	{
		m_meProvider = meProvider;
		m_SecurityProperties = securityProperties;
		m_Service = theService;
	}

	
	protected MeProvider getMeProvider()
	{
		return m_meProvider;
	}

	protected NIDPAuthenticationService getService()
	{
		return m_Service;
	}

	public Properties getSecurityProperties()
	{
		return m_SecurityProperties;
	}
	
	/**
	 * Supports only "AssertionArtifact" and "AttributeQuery"; any other name, including null,
	 * yields null, which serviceRequest turns into a RequestDenied response. The artifact handler
	 * is bound to the local identity provider found through the SAML protocol descriptor for the
	 * current thread's request.
	 */
	private SAMLPHttpsSoapRequestHandler getRequestHandler(String queryType, int minorVersion)
	{
		SAMLPHttpsSoapRequestHandler handler = null;

		if ("AssertionArtifact".equals(queryType))
		{
			handler = SAMLArtifactProfile.getInstance(getService(),
					getService().getDescriptor(SAMLProtocol.getProtocolId())
								.getMeIDP(OSPRequestContext.getThreadLocal().getRequestInterface()),
								minorVersion);
		}
		else if ("AttributeQuery".equals(queryType) )
		{
			// The attribute profile takes no version in its constructor, so the version is set
			// right after creating it.
			handler = new SAMLAttributeRequestProfile(getService());
			((SAMLAttributeRequestProfile)handler).setMinorVersion(minorVersion);
		}
		return handler;
	}

	// send SAML request on a web service
	public SAMLPResponse sendRequest(SAML2TrustedIdentityProvider trustedProvider,
								     SAMLPRequest request, 
								     String endPointLocation,
								     boolean useSOAPWSAddressing) 
		throws CoreException
	{
		// The builder is closed when the try exits, whether it returns or throws.
		try(LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			try
			{
				Document requestDoc = request.getRoot().getOwnerDocument();

				StringUtil.toStringTerse(msg, "Sending SAML 1.x SOAP request to", endPointLocation,0);
				// The verbose dump serializes the whole document, so it is built only when verbose
				// logging is on.
				if(msg.isLoggableVerbose())
				{
					StringUtil.toStringVerbose(msg, "Request to send", XMLUtil.documentToString(requestDoc), 1);
				}
				
				Document responseDoc = SOAPIO.doSOAPRequest(endPointLocation, 
															requestDoc, 
															trustedProvider.getProviderPolicy(), 
															useSOAPWSAddressing);
				
				StringUtil.toStringTerse(msg, "Received SAML 1.x SOAP response from", endPointLocation,1);
				if(msg.isLoggableVerbose())
				{
					String xmlStr = SAMLProfile.removeAttrValues(XMLUtil.documentToString(responseDoc));
					StringUtil.labelVerbose(msg, "SAML 1.x SOAP response",1);
					StringUtil.appendWithIndent(msg, xmlStr, 2);
					msg.append('\n');					
				}

				SAMLPResponse responseObj = SAMLPResponse.getFactory(getMeProvider(),
																					OSPRequestContext.getThreadLocal().getRequestInterface(),
																					getService(), getSecurityProperties())
										   .newInstance(responseDoc.getDocumentElement());
				// Validation runs before the response is returned, so a malformed reply surfaces
				// here as an exception.
				responseObj.validate();
			
				return responseObj;
			}
			catch (Throwable t)
			{
				// Every failure is wrapped into one CoreException at WARNING level, with the
				// original kept as the cause; this includes transport errors, parse errors and
				// validation errors.
				throw new CoreException(new LoggableMessage("Saml 1.x SOAP request error", java.util.logging.Level.WARNING), t);
			}
		}
	}

	public void serviceRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
		throws IOException
	{
		try(LogMessageBuilder msg = new LogMessageBuilder(Level.FINER, Level.FINEST, this.getService().getLogging()))
		{
			// Defaults to 1 so that error responses built before the request is parsed still carry
			// a version; it is replaced once the request validates.
			int minorVersion = 1;

			// Stays null until a handler or the error path sets it; the check below covers a
			// handler that returns null.
			SAMLPResponse saml1Resp = null;
			try
			{
				StringUtil.labelTerse(msg, "Received SAML 1.x SOAP request", 0);

				Document requestDoc;
				// The stream is closed as soon as parsing finishes, before any further processing.
				try(InputStream contentStream = OSPRequestContext.getThreadLocal().getContentDataInputStream();)
				{
					requestDoc = XMLUtil.readXML(XMLParserPoolInstance.getPool(), httpRequest.getContentType(), contentStream, false);
				}
				
				if(msg.isLoggableVerbose())
				{
					StringUtil.labelVerbose(msg, "Request (formatted)", 1);
					XMLUtil.appendPrettyStringVerbose(msg, requestDoc, 2, XMLDisplayFilterInstances.getInstance().getAllFilters()); 
				}

				// Throws CoreException when the envelope has no Body or an empty Body; the catch
				// below turns that into the generic error response.
				Element samlReqElement = findSAMLElement(httpRequest, requestDoc.getDocumentElement());

				SAMLPRequest saml1Req = SAMLPRequest.getFactory(getService(), getSecurityProperties()).newInstance(samlReqElement);
				
				// Validation comes before reading the minor version, so an invalid request is
				// answered with the default version 1.
				saml1Req.validate();
							
				minorVersion = saml1Req.getMinorVersion();
				
				String reqType = null;

				// the query type is the first child that is neither RespondWith nor Signature
				for(Element child : (Collection<Element>) (Collection) XMLUtil.getChildElements(samlReqElement))
				{
					// Example: with children Signature, RespondWith, AttributeQuery, the loop
					// stops at AttributeQuery. If every child is RespondWith or Signature, reqType
					// keeps the last child's name. If there are no children, it stays null. Both
					// cases lead to the unknown-query response.
					reqType = child.getLocalName();
					if ((!"RespondWith".equals(reqType)) && (!"Signature".equals(reqType)))
					{
						break;
					}
				}

				SAMLPHttpsSoapRequestHandler samlRequestHandler = getRequestHandler(reqType, minorVersion);

				if (samlRequestHandler != null)
				{
					StringUtil.toStringTerse(msg, "Servicing SAML 1.x SOAP request",reqType,1);
					// A null result from the handler falls through to the fatal error response
					// below.
					saml1Resp = samlRequestHandler.handleRequest(saml1Req,httpRequest);
				}
				else
				{
					StringUtil.toStringTerse(msg, "No handler for SOAP operation",reqType,1);
					saml1Resp = SAMLPResponse.encodeErrorResponse(getMeProvider(), 
																  saml1Req.getRequestID(),
																  "recipient",
																  SAMLPConstants.SAMLP_NS.constructQName("Responder"),
																  SAMLPConstants.SAMLP_NS.constructQName("RequestDenied"),
																  "Unknown QueryType: " + reqType,
																  null,
																  minorVersion,
																  getService(), getSecurityProperties());
				} 
			}
			catch (IOException e) 
			{
				// I/O failures propagate to the caller, and no SOAP response is written for them.
				throw e;
			}
			catch (Throwable t)
			{
				StackUtil.logThrowable(msg, "Error servicing request", t, 2);
				// Any other failure, including runtime errors and Errors, is logged and answered
				// with a generic Responder error instead of an exception.
				saml1Resp = writeFatalError(minorVersion);
			}

			if(saml1Resp == null)
			{
				saml1Resp = writeFatalError(minorVersion);
			}
			
			// The response is appended into a new, empty document, not into the request's
			// document.
			Document responseDoc = XMLUtil.newDocument();
			saml1Resp.append(responseDoc);
			
			if(msg.isLoggableVerbose())
			{
				// Failures while formatting the log are swallowed so that they cannot stop the
				// response from being sent.
				try
				{
					StringUtil.labelVerbose(msg, "Response (formatted)", 2);
					XMLUtil.appendPrettyStringVerbose(msg, responseDoc, 2, XMLDisplayFilterInstances.getInstance().getAllFilters());
				}
				catch(Throwable t)
				{
					// ignore
				}
			}
	
			UIResponder.response(new SOAPContentWriter(responseDoc));
		}
	}

	/**
	 * Find the SAML request element inside the SOAP Body.
	 */
	private Element findSAMLElement(HttpServletRequest httpRequest, Element requestElement) throws Exception
	{
		// The locale is used only to localize the client-facing error messages below.
		Locale locale = OSPRequestContext.getThreadLocal().getLocale();

		// find the body element
		Element bodyElement = XMLUtil.getChildElementNS(requestElement, SOAPUtil.QNAME_BODY_11);
		// SOAP 1.1 is tried first; the SOAP 1.2 Body is looked up only when no 1.1 Body is
		// present.
		if(null == bodyElement)
		{
			bodyElement = XMLUtil.getChildElementNS(requestElement, SOAPUtil.QNAME_BODY_12);
			if(null == bodyElement)
			{
				// Else, return error
				String userErrorMessage = "An unexpected error occurred: unable to find SOAP Body element or SOAP Envelope element";
				LocalizableMessage clientErrorMessage = new LocalizableMessage(this.getService(),
						"OSPENDUSER.270",
						locale,
						new String[] { "Error in SOAP response format." });
				throw new CoreException(clientErrorMessage, userErrorMessage);
			}

		}
		// Only the first child element of the Body is used; any later siblings are ignored.
		Element samlReqElement = XMLUtil.getFirstChildElement(bodyElement);

		if(null == samlReqElement)
		{
			LocalizableMessage clientErrorMessage = new LocalizableMessage(this.getService(),
					"OSPENDUSER.270",
					locale,
					new String[] { "Error in SOAP response format." });
			throw new CoreException(clientErrorMessage, "Error in SOAP response format: unable to find expected element the in the SOAP message.");
		}

		return samlReqElement;
	}

	/**
	 * Generate a SAML Element to report the error of an invalid SAML request
	 * @param minorVersion
	 * @return
	 * @throws IOException
	 */
	private SAMLPResponse writeFatalError(int minorVersion) throws IOException
	{
		// send back a SAML 1.* element
		return SAMLPResponse.encodeErrorResponse(getMeProvider(),
				null,
				null,
				SAMLPConstants.SAMLP_NS.constructQName("Responder"),
				null,
				"Unable to parse the request.",
				null,
				minorVersion,
				getService(), getSecurityProperties());
	}


	/**
	 * Set once in the constructor; used to build request and response objects.
	 */
	private final MeProvider m_meProvider;
	private final Properties m_SecurityProperties;
	private final NIDPAuthenticationService m_Service;
}
