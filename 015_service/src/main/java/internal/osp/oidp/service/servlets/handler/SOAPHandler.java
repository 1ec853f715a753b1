/*
 * Parses an incoming SOAP message, finds the command element inside its Body and passes it to a
 * subclass, then wraps and sends the resulting document as the HTTP response. handleSOAPMessage
 * drives the flow: it builds the document from the given string or from the request content,
 * dispatches to handleSOAPCommand, and turns any Throwable into a SOAP fault document that is sent
 * the same way as a normal reply. The public getSOAPDocument keeps the parsed request body on the
 * thread-local request context. sendSOAPResponse adds the envelope, logs the result, and writes it
 * only when a request is present.
 */
package internal.osp.oidp.service.servlets.handler;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.displayfilters.XMLDisplayFilterInstances;
import internal.osp.common.util.SOAPUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.UIResponder;
import internal.osp.framework.util.URLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.servlet.http.HttpSession;

import java.io.InputStream;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SOAPHandler extends BaseHandler
{
	public SOAPHandler(String name, NIDPAuthenticationService service)
	{
		super(name, service);
	}
	
	
	/**
	 * Receives the first child element of the SOAP Body, or the Body itself when it has no child
	 * element; a null return means handleSOAPMessage sends nothing.
	 */
	protected abstract Document handleSOAPCommand(Element command)
		throws CoreRequestException;
	
	
	/**
	 * When soapMessage is null the request body is parsed instead; whatever handleSOAPCommand
	 * returns, or a fault built from any error, is sent and then returned to the caller.
	 */
	protected Document handleSOAPMessage(
		String			soapMessage,
		boolean			bValidate)
		throws Exception
	{
		Document			docResponse;
		final Document		document;
		final Element		command;
		HttpSession			session = null;
		
		// The session is fetched up front so it can still be invalidated if building a fault
		// fails; with no current request it stays null.
		if ( null != getRequest() )
		{
			session = getRequest().getSession();
		}
		
		try {					
			// Only parsing and command lookup happen inside the log builder's scope, so it is
			// closed before the command is dispatched.
			try (
				LogMessageBuilder	message = new LogMessageBuilder(
					Level.FINER,
					Level.FINEST,
					getService().getLogging()))
			{
				// Retrieve the document from the stream:
				if ( null != soapMessage )
				{
					document = getSOAPDocument(soapMessage, bValidate, message, 0);
				}
				else
				{
					document = getSOAPDocument(bValidate, message, 0);
				}
				
				// Locate the inbound command:
				Element e1 = XMLUtil.getChildElementNS(document.getDocumentElement(), SOAPUtil.QNAME_BODY_11);
				if ( null == e1 )
					e1 = XMLUtil.getChildElementNS(document.getDocumentElement(), SOAPUtil.QNAME_BODY_12);
				Element e2 = XMLUtil.getFirstChildElement(e1);			
				if ( null == e2 )
					e2 = e1;
				
				command = e2;
				StringUtil.toStringTerse(message, "Handling SOAP message", command.getNodeName(), 0); //$NON-NLS-1$
			}
			
			// Dispatch it:
			docResponse = handleSOAPCommand(command);
		}
		
		// Package the exception as a SOAPFault
		catch (Throwable e)
		{
			StackUtil.logThrowable(
				"Error attempting to handle SOAP message", //$NON-NLS-1$
				e, 
				getService().getLogging());			
			try {
				docResponse = SOAPUtil.createSOAPFaultResponse(e);				
			} catch (Exception e2) {
				// If even the fault cannot be built, the session is invalidated and a
				// CoreException is thrown that carries the original error text and wraps the
				// second failure.
				if ( session != null )
				{
					session.invalidate();
				}
				
				throw new CoreException(
					new LoggableMessage("Unable to create SOAP fault response to original exception: " + e.toString(), Level.WARNING), //$NON-NLS-1$
					e2);
			}
		}
		
		if ( null != docResponse )
			sendSOAPResponse(docResponse);
		return docResponse;
	}

	
	protected Document getSOAPDocument(
		boolean				bValidate,
		LogMessageBuilder	message,
		int					nIndent)
		throws CoreException
	{	
		// Message received...
		StringUtil.messageTerse(message, "SOAP message received", nIndent); //$NON-NLS-1$
		
		try
		{	
			// A document parsed earlier in the same request is reused, so the content stream is
			// not read a second time.
			Document doc = OSPRequestContext.getThreadLocal().getParsedContentDataDocument();
			if ( null == doc )
			{
				try (
					InputStream		is = OSPRequestContext.getThreadLocal().getContentDataInputStream())
				{							
					String contentType = getRequest().getContentType();

					// Default to the SOAP media type when no content type is given:
					if (!StringUtil.isDefined(contentType))
					{
						contentType = MediaType.APPLICATION_SOAP_XML.toContentType();
					}
					
					doc = XMLUtil.readXML(
						XMLParserPoolInstance.getPool(),
						contentType,  
						is, bValidate);														
				}
				
				// Cache it, even if null:
				OSPRequestContext.getThreadLocal().setParsedContentDataDocument(doc);
				
				// Log what we found:
				if ( doc != null && message.isLoggableVerbose() )
				{
					StringUtil.labelVerbose(message, "Message (formatted)", nIndent+1); //$NON-NLS-1$
					XMLUtil.appendPrettyStringVerbose(message, doc, nIndent+2, XMLDisplayFilterInstances.getInstance().getAllFilters());
				}
			}
			return doc;
		}
		catch (Throwable t)
		{
			StackUtil.logThrowable(message, "Error parsing SOAP request document", t, nIndent+1);     //$NON-NLS-1$
			// Every parse or stream failure reaches the caller as a CoreException.
			throw new CoreException(t); 
		}
	}
	
	
	/**
	 * Parses a caller-supplied string as UTF-8 bytes and leaves the request context's cached
	 * document untouched.
	 */
	private Document getSOAPDocument(
		String				soapMessage,
		boolean				bValidate,		
		LogMessageBuilder	message,
		int					nIndent)
		throws Exception
	{
		try (	
			InputStream is = new MemoryInputStream(StringUtil.toUTF8Bytes(soapMessage))) {
			return URLUtil.getDocumentFromInputStream(is, bValidate, message, nIndent);
		}
	}

	
	private void sendSOAPResponse(Document response) throws Exception
	{
		// The envelope is added before logging, so the logged XML matches what is sent.
		SOAPUtil.wrapEnvelope(response);		
		// The log builder is created only when finer logging is enabled.
		if (getService().getLogging().isLoggableFiner())
		{
			try (				
				LogMessageBuilder	message = new LogMessageBuilder(
					Level.FINER,
					Level.FINEST,
					getService().getLogging()))
			{
				StringUtil.messageTerse(message, "SOAP response", 0); //$NON-NLS-1$
				if (message.isLoggableVerbose())
				{
					StringUtil.labelVerbose(message, "Message (formatted)", 1); //$NON-NLS-1$
					XMLUtil.appendPrettyStringVerbose(message, response, 2, XMLDisplayFilterInstances.getInstance().getAllFilters());
				}
			}
		}
		
		// Without a current request the document is enveloped but not written; the caller still
		// receives it.
		if ( null != getRequest() )
		{
			UIResponder.xmlResponse(XMLUtil.documentToString(response), MediaType.APPLICATION_SOAP_XML);
		}
	}
	
}
