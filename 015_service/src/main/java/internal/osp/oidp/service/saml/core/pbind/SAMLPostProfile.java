/*
 * Implements the SAML 1.x POST profile. getInstance picks this class for version 1.1 metadata or
 * SAML10PostProfile for version 1.0. sendPost gets an assertion from the superclass, signs it if
 * the service provider's metadata asks for that, and wraps it in a Success response addressed to
 * the provider ID. It then serializes and base64-encodes the response and renders the "saml1post"
 * page aimed at the provider's HTTP-POST consumer endpoint. acceptPost reverses this: decode,
 * parse, validate, then check the recipient. The protected hooks (minor version, confirmation
 * method, signing IDs, auth method) are the points a subclass can override.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLParserPoolInstance;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlDSigParameters;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.PageToShow;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.resources.enduser.OIDPEndUserResDesc;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLGeneratedAssertion;
import internal.osp.oidp.service.saml.core.protocol.SAMLPConstants;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml.core.protocol.SAMLPStatus;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.saml2.provider.metadata.Endpoint;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The SAMLPost Profile
 *
 */
public class SAMLPostProfile extends SAMLProfile
{
	/**
	 * Version 1.1 is checked before 1.0; metadata matching neither causes a CoreException instead
	 * of a profile.
	 */
	public static SAMLPostProfile getInstance( NIDPAuthenticationService service, NIDPSession session,
			MeProvider meProvider, SAML2TrustedProvider trustedProvider )
	throws CoreException
	{
		if (trustedProvider.getSSOMetadata().isVersion11())
			return new SAMLPostProfile( service, session, meProvider, trustedProvider );
		else if ( trustedProvider.getSSOMetadata().isVersion10() )
			return new SAML10PostProfile( service, session, meProvider, trustedProvider );
		else
			throw new CoreException( new LoggableMessage( "SAML Exception: attempting to create a profile for an unsupported version",
				Level.WARNING ) );
	}

	/**
	 * Public, so callers can construct a profile directly and skip the version dispatch in
	 * getInstance.
	 */
	public SAMLPostProfile( NIDPAuthenticationService service, NIDPSession session,
			MeProvider meProvider, SAML2TrustedProvider trustedProvider )
	{
		super( service, session, meProvider, trustedProvider );
	}

	/**
	 * Stamped onto the outgoing response in sendPost.
	 */
	protected int getMinorVersion()
	{
		return 1;
	}

	public String getSSOConfirmationMethod()
	{
		return "urn:oasis:names:tc:SAML:1.0:cm:bearer";
	}

	/**
	 * The response ID is used as the signing reference when the document is built.
	 */
	protected String getSigningID( SAMLPResponse response )
	{
		return response.getResponseID();
	}

	protected String getSigningID( SAMLAssertion assertion )
	{
		return assertion.getAssertionID();
	}

	/**
	 * Passes the context class through unchanged; a subclass may map it to something else.
	 */
	protected String getAuthMethod( String contextClassRef )
	{
		return contextClassRef;
	}

	/**
	 * 	Send an assertion to a Target via a POST.
	 * 
	 *  @param	target					The TARGET value passed along with the response
	 *  @param	contextClassRef		The authentication context class of the assertion
	 *  @param	attributes				The attributes to be included in the SAML Assertion
	 */

	public void sendPost( String target,
			String contextClassRef,
			Collection<? extends String> attributes )
	throws Exception
	{
		// the SAML Assertion is obtained by this super class
		SAMLGeneratedAssertion samlAssertion = getAssertion( contextClassRef, attributes );

		// sign the assertion if necessary
		SAML2TrustedServiceProvider trustedSP = (SAML2TrustedServiceProvider) getTrustedProvider();
		// Signing happens only on the metadata flag. The signature and canonicalization algorithms
		// come from the access policy when one exists; otherwise the XmlDSigParameters defaults
		// apply.
		if( trustedSP.getSPMetadata().getWantAssertionsSigned() ) 
		{
			XmlDSigParameters dsigParams = null;
			if(trustedSP.getAccessPolicy() != null)
			{
				dsigParams = new XmlDSigParameters(
						trustedSP.getAccessPolicy().getDefaultSignatureAlgorithm(),
						trustedSP.getAccessPolicy().getDefaultC14nAlgorithm());
			}
			else
			{
				dsigParams = new XmlDSigParameters();
			}
			samlAssertion.setSign( dsigParams ); 
		}
		
		// create the SAML Response and add the assertion
		SAMLPResponse samlResp = new SAMLPResponse( getMeProvider(), OSPRequestContext.getThreadLocal().getRequestInterface(),
				getService(), getSecurityProperties() );

		samlResp.setMinorVersion( this.getMinorVersion() );
		samlResp.setRecipient( getTrustedProvider().getProviderID() );
		samlResp.addAssertion( samlAssertion );
		// Status is set after the assertion is added, so the built document holds both.
		samlResp.setStatus( new SAMLPStatus( SAMLPConstants.SAMLP_NS.constructQName("Success") ) ); // this binding only supports SUCCESS

		// Receives the response ID and its ID attribute name, so it must follow every setter
		// above.
		createDocument( samlResp, getSigningID(samlResp), samlResp.getIdAttrName(), true );

		// convert to byte array for base64 encoding
		Element root = samlResp.getRoot();
		byte[] responseBytes;
		
		// The bytes are serialized once in memory and reused for both the trace log and the base64
		// form value.
		try(MemoryOutputStream bytesOut = new MemoryOutputStream())
		{
			XMLUtil.documentToStream( root.getOwnerDocument(), bytesOut );
			responseBytes = bytesOut.toByteArray();
		}

		if (getService().getLogging().isLoggableTrace())
		{
			getService().getLogging().logTrace(
			      "Saml1 POST Profile generated assertion: " + removeAttrValues(StringUtil.toUTF8String(responseBytes)));
		}

	// get the assertion consumer endpoint for this post
		Endpoint spEndpoint = ((SAML2TrustedServiceProvider) getTrustedProvider()).
			getSPMetadata().getAssertionConsumerServiceEndpoint(
				"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"
			);
		
		// This check runs after the assertion and response are already built; a missing HTTP-POST
		// consumer endpoint aborts the post with a CoreException.
		if( spEndpoint == null )
			throw new CoreException( "Missing or invalid service endpoint." );

	// now we send the post
		writeFormResponse( getRequest(),
				spEndpoint.getLocation(),
				target,
				Base64Util.encode( responseBytes ) );
	}

	/**
	 * 	Read a SAML response from a POST
	 * 
	 *  @param	samlResponse   The base64 encoded SAML response
	 *  @param	recipient      The expected recipient
	 *  @param	validating     True if DTD validation is active
	 */

	public SAMLPResponse acceptPost( String samlResponse, 
			String recipient, 
			boolean validating,
			LogMessageBuilder logBuilder,
			int indent ) throws CoreException
	{
		byte[] responseBytes = Base64Util.decode(samlResponse);

		StringUtil.labelTerse(logBuilder, "SAML 1.x POST profile accept", indent);
		if(logBuilder.isLoggableVerbose())
		{
			StringUtil.labelVerbose(logBuilder, "Message", indent+1);
			StringUtil.appendWithIndentVerbose(logBuilder, removeAttrValues(StringUtil.toUTF8String(responseBytes)), indent+2);
			logBuilder.append('\n');
		}

		SAMLPResponse response;

		Document responseDoc;
		// Parsing reads from memory, so an IOException is rethrown unchecked as
		// IllegalStateException rather than as CoreException.
		try(InputStream inputStream = new MemoryInputStream(responseBytes))
		{
			responseDoc = XMLParserPoolInstance.getPool().parse( inputStream, validating );
		}
		catch(IOException ex)
		{
			// since we're reading from memory, this should never happen
			throw new IllegalStateException("Unexpected error parsing document", ex);
		}

		response = SAMLPResponse.getFactory( getMeProvider(), OSPRequestContext.getThreadLocal().getRequestInterface(),
			getService(), getSecurityProperties() ).
				newInstance( responseDoc.getDocumentElement() );

		// Validation runs before the recipient check, so a malformed response fails here first.
		response.validate();

		// The check is skipped when no recipient is expected, and the comparison ignores case.
		// Example: an expected "/acs" against a response recipient of "/ACS" passes.
		if( StringUtil.isDefined( recipient ) && !recipient.equalsIgnoreCase( response.getRecipient() ) )
		{
			// The client sees only a generic protocol-format error, while the log message names
			// both the expected and the actual recipient.
			LocalizableMessage clientErrorMessage = new LocalizableMessage( 
				(IResourceKeyResolver)this.getService(),
				OIDPEndUserResDesc.ERR_SAML_GENERAL_PROTOCOL_FORMAT_ERROR,
				LocalizableMessage.NO_LOCALE
			);
			
			LoggableMessageBuilder logMessageBuilder = new LoggableMessageBuilder( 
				"POST receiver host name and path, " + recipient + ", "
				+ "mismatched from Response Recipient, " + response.getRecipient()
			);		
			
			throw new CoreException( clientErrorMessage, logMessageBuilder.build() );
		}

		return response;
	}

	/**
	 * 	Write a form response back to the user's browser.
	 */
	public void writeFormResponse( HttpServletRequest request,
			String url,
			String target,
			String samlResponse )
	throws IOException
	{
		// TARGET is added only when it is defined. url and SAMLResponse are always set, even when
		// their values are null.
		PageToShow page = new PageToShow( "saml1post" );

		page.addAttribute( "url", url );
		if( StringUtil.isDefined( target ) )
			page.addAttribute( "TARGET", target );
		page.addAttribute( "SAMLResponse", samlResponse );

		UIResponder.jspResponse( page );
	}
}
