package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.net.MediaType;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlParseException;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.common.xml.w3c.XmlSecException;
import internal.osp.common.xml.w3c.XmlSignatureValidationException;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.cache.CachedResource;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLArtifact;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLAuthenticationStatement;
import internal.osp.oidp.service.saml.core.assertion.SAMLGeneratedAssertion;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubject;
import internal.osp.oidp.service.saml.core.assertion.SAMLSubjectConfirmation;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedServiceProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serve assertions from a cache that can them be retrieved with an artifact from a
 * SOAP request.
 *
 * This class implements the SAML 1.1 profile; SAML10ArtifactProfile adapts it for
 * SAML 1.0.
 */
public class SAMLArtifactProfile extends SAMLProfile implements SAMLPHttpsSoapRequestHandler
{
	/**
	 * The version is picked from the partner's SSO metadata; a partner that is neither 1.1 nor 1.0
	 * is refused with an exception.
	 */
	public static SAMLArtifactProfile getInstance( NIDPAuthenticationService service,
	                                               final NIDPSession session, final MeProvider provider,
	                                               final SAML2TrustedProvider tp ) throws CoreException
	{
		if ( tp.getSSOMetadata().isVersion11() )
			return ( new SAMLArtifactProfile( service, session, provider, tp ) );
		else if ( tp.getSSOMetadata().isVersion10() )
			return ( new SAML10ArtifactProfile( service, session, provider, tp ) );
		else
			throw new CoreException( new LoggableMessage( "Error: attempting to create a profile for an unsupported SAML 1.x version.",
			                                              Level.WARNING ) );
	}

	/**
	 * Any minor version other than 0 yields the 1.1 profile, so 2 or more is also treated as 1.1.
	 */
	public static SAMLArtifactProfile getInstance( NIDPAuthenticationService service, final MeProvider provider, int minorVersion )
	{
		return ( ( minorVersion != 0 ) ? new SAMLArtifactProfile( service, provider ) :
		         new SAML10ArtifactProfile( service, provider ) );
	}

	protected SAMLArtifactProfile( NIDPAuthenticationService service, final MeProvider provider )
	{
		this( service, null, provider, null );
	}

	protected SAMLArtifactProfile( NIDPAuthenticationService service, final NIDPSession session,
	                               final MeProvider provider, final SAML2TrustedProvider tp )
	{
		super( service, session, provider, tp );
	}

	@Override
	protected int getMinorVersion()
	{
		return 1;
	}

	@Override
	public String getSSOConfirmationMethod()
	{
		return ( "urn:oasis:names:tc:SAML:1.0:cm:artifact" );
	}

	protected String getSigningID( SAMLPRequest request )
	{
		// In 1.1 the request, response and assertion IDs are the signature reference; the 1.0
		// subclass overrides all three to null.
		return ( request.getRequestID() );
	}

	protected boolean getSignArtifactRequest()
	{
		return ( true );
	}

	protected String getSigningID( SAMLPResponse response )
	{
		return ( response.getResponseID() );
	}

	protected String getSigningID( SAMLAssertion assertion )
	{
		return ( assertion.getAssertionID() );
	}

	@Override
	protected String getAuthMethod( String passthru )
	{
		return ( passthru );
	}

	public void sendArtifact( final String target, final String contextClassRef, final Collection<? extends String> attribs ) throws Exception
	{
		// The artifact points at the assertion handle and this provider's succinct ID, turned from
		// hex into bytes.
		final SAMLGeneratedAssertion assertion = getAssertion( contextClassRef, attribs );
		final String artifact = SAMLArtifact.createArtifact( getService(),
		                                                     HexUtil.hexToBytes( getMeProvider().getSuccinctID() ), assertion.getAssertionHandle() );

		// Confirmation data goes on the authentication statement's subject when there is one; the
		// attribute statement is used only when that statement is missing.
		final SAMLAuthenticationStatement statement = assertion.getAuthenticationStatement();
		if ( statement != null )
		{
			final SAMLSubject subject = statement.getSubject();
			if ( subject != null )
			{
				final SAMLSubjectConfirmation subjectConf = subject.getSubjectConfirmation();
				if ( subjectConf != null )
					subjectConf.addConfirmationData( artifact );
			}
		}

		final SAMLAttributeStatement attribStatement = assertion.getAttributeStatement();
		if ( statement == null && attribStatement != null )
		{
			final SAMLSubject subject = attribStatement.getSubject();
			if ( subject != null )
			{
				final SAMLSubjectConfirmation subjectConf = subject.getSubjectConfirmation();
				if ( subjectConf != null )
					subjectConf.addConfirmationData( artifact );
			}
		}

		// Don't create the assertion signature unless we have to.
		createDocument( assertion, getSigningID( assertion ), assertion.getIdAttrName(),
		                ( (SAML2TrustedServiceProvider)getTrustedProvider() ).getSPMetadata().getWantAssertionsSigned() );

		// Stash a copy of the SAML assertion in the ArtifactResolver cache so we can
		// later retrieve it with the artifact.
		// TODO: should we only put it in the cache if we're pretty sure the SP isn't going to resolve it? And...
		// TODO: should we eliminate the redirect if there's 'likely' to be a cookie?
		final SAMLArtifactAssertion artifactAssertion = new SAMLArtifactAssertion( assertion, getTrustedProvider().getProviderID() );
		// The assertion is wrapped with the recipient ID and serialized, so resolution can later
		// check which provider it was issued for.
		final Document artifactDoc = XMLUtil.newDocument();
		artifactDoc.appendChild( artifactAssertion.createElement( artifactDoc ) );
		final byte[] artifactBytes;
		// 2048 is only the starting buffer size; the stream grows for larger assertions.
		try ( MemoryOutputStream mem = new MemoryOutputStream( 2048 ); )
		{
			XMLUtil.documentToStream( artifactDoc, mem );
			artifactBytes = mem.toByteArray();
		}

		// Use the Condition's "NotOnOrAfter" attribute to determine how long the
		// resource is valid for.
		final long notOnOrAfter = assertion.getConditions().getNotOnOrAfter();
		// The entry expires at the assertion's NotOnOrAfter; the resolver needs it as XML and
		// OSP-private, or it rejects it.
		final CachedResource resource = new CachedResource( artifactBytes, MediaType.APPLICATION_XML, notOnOrAfter, true, true );
		getService().getCache().addResource( artifact, resource );

		// The redirect goes to the SP's HTTP-Artifact consumer endpoint; TARGET is added only when
		// defined, and SAMLart always.
		GenericURI uri = new GenericURI( ( (SAML2TrustedServiceProvider)getTrustedProvider() ).getSPMetadata().
		                                 getAssertionConsumerServiceEndpoint( "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact" ).getLocation() );
		if ( StringUtil.isDefined( target ) )
			uri.addQueryItem( "TARGET", new String[] { target } );
		uri.addQueryItem( "SAMLart", new String[] { artifact } );
		redirect( uri.toString() );
	}

	/**
	 * Builds an artifact resolution request for the given artifact, signed when the
	 * profile asks for signed artifact requests.
	 *
	 * @param artifact The artifact in question
	 * @return The artifact resolution request
	 */
	public SAMLPRequest genRequest( final String artifact ) throws Exception
	{
		final SAMLPRequest request =
			new SAMLPRequest( getService(), getSecurityProperties() );
		// The minor version and signing choice come from the profile, so a 1.0 profile builds an
		// unsigned request with no ID.
		request.setMinorVersion( getMinorVersion() );
		request.addArtifact( artifact );

		createDocument( request, getSigningID( request ), request.getIdAttrName(), getSignArtifactRequest() );

		return ( request );
	}

	// I just have an artifact, get me the content please!
	@Override
	public SAMLPResponse handleRequest( final SAMLPRequest request,
	                                    final HttpServletRequest servletRequest )
	{
		// Only artifact resolution is served; a query, or a request with no artifacts, gets an
		// error response.
		if ( request.haveQuery() )
			return ( respondWithError( request.getRequestID(), "Unknown",
			                           "samlp:Query not supported", "Artifact" ) );

		if ( !request.haveArtifacts() )
			return ( respondWithError( request.getRequestID(), "Unknown",
			                           "request contains no artifacts", "Artifact" ) );

		String serviceProviderID = null;
		final Collection<SAMLAssertion> assertions = new LinkedList<SAMLAssertion>();
		// Any artifact that fails makes the whole request fail; artifacts resolved before it have
		// already been taken out of the cache.
		for ( final String artifact : request.getArtifacts() )
		{
			Document artifactDoc;
			// Removing the entry makes each artifact usable only once; a second resolution gets an
			// error.
			final CachedResource resource = getService().getCache().removeResource( artifact );
			// The media type is compared by reference, so it must be the same MediaType constant
			// stored in sendArtifact.
			if ( resource == null || MediaType.APPLICATION_XML != resource.getMediaType() || !resource.isOspPrivate() )
				return ( respondWithError( request.getRequestID(), "Unknown",
					"unable to resolve artifact [" + artifact + "]", "Artifact" ) );
			else
			{
				try ( MemoryInputStream mem = new MemoryInputStream( resource.getValue() ))
				{
					artifactDoc = XMLUtil.documentFromInputStream( mem );
				}
				catch ( XmlParseException | IOException ne )
				{
					return ( respondWithError( request.getRequestID(), "Unknown",
						"unable to resolve artifact [" + artifact + "]", "Artifact" ) );
				}

				final XMLBaseFactory<? extends SAMLArtifactAssertion> factory = SAMLArtifactAssertion.getFactory( getMeProvider(),
					getService(), getSecurityProperties() );
				Element base = artifactDoc.getDocumentElement();
				if ( base != null && factory.matches( base ) )
				{
					final SAMLArtifactAssertion artifactAssertion = (SAMLArtifactAssertion)factory.newInstance( base );
					// The first artifact's recipient is taken as the service provider; later
					// artifacts must have been issued to the same recipient.
					if ( serviceProviderID == null )
						serviceProviderID = artifactAssertion.getRecipient();
					else if ( !serviceProviderID.equals( artifactAssertion.getRecipient() ) )
						return ( respondWithError( request.getRequestID(), "Unknown",
							"unable to resolve artifact [" + artifact + "]", "Artifact" ) );
					assertions.add( artifactAssertion.getAssertion() );
				}
				else
					return ( respondWithError( request.getRequestID(), "Unknown",
						"unable to resolve artifact [" + artifact + "]", "Artifact" ) );
			}
		}

		// Now check and see if this is the same guy!
		try
		{
			// The provider is looked up from the cached recipient, not from the request, so the
			// response goes to the party the assertion was issued for.
			setTrustedProvider( (SAML2TrustedProvider)getMeProvider().getTrustedProvider( serviceProviderID ) );
			if ( getTrustedProvider() == null )
				return ( respondWithError( request.getRequestID(), "Unknown",
				                           "Unknown service provider", "Artifact" ) );

			try ( LogMessageBuilder builder = new LogMessageBuilder( Level.FINER, Level.FINEST, getService().getLogging() ); )
			{
				// The signature is only checked when the SOAP client could not be
				// authenticated; this request is treated as being about client authentication.
				StringUtil.labelDebug( builder, "Artifact profile SOAP message", 0 );
				if ( !authenticateSOAPClient( getTrustedProvider(), builder, 1 ) )
					checkSignature( request );
			}
		}
		catch ( final Throwable te )
		{
			return ( respondWithError( request.getRequestID() , serviceProviderID,
			                           "Invalid or no signature or bad client authentication", "Artifact" ) );
		}

		return ( SAMLPResponse.encodeResponse( getMeProvider(), request.getRequestID(),
		                                       serviceProviderID, assertions, getMinorVersion(), getService(), getSecurityProperties() ) );
	}

	/**
	 * Requirements are all about whether the SP metadata indicates that there is an X509 signing certificate.
	 * If there is an X509 signing certificate, then the request must be signed by that certificate, except
	 * that an unsigned request is accepted from a SAML 1.0 provider.
	 *
	 * @param request SAML request to verify on.
	 * @throws XmlSecException Valid -=generic=- XML signature exception.
	 * @throws CoreException No signing certificate is available, the signature could not be validated, or a required signature is missing.
	 */
	private void checkSignature( final SAMLPRequest request ) throws Exception
	{
		// A provider with no signing certificates in its metadata always fails here, even if the
		// request is unsigned.
		if ( getTrustedProvider() != null && !CollectionUtil.isEmpty( ( (SAML2TrustedServiceProvider)getTrustedProvider() ).getSPMetadata().getSigningCertificates() ) )
		{
			if ( request.isSigned() )
			{
				try
				{
					// The ID attribute is registered so the signature reference can be resolved
					// against the request root before verifying.
					XMLSignable.registerResolverElement( request.getRoot(), request.getIdAttrName() );
					if ( !request.verify( ( (SAML2TrustedServiceProvider)getTrustedProvider() ).getSPMetadata() ) )
						throw new XmlSignatureValidationException( "Artifact resolution service: request signature did not validate.", Level.WARNING );
				}
				catch ( final XmlSecException e )
				{
					// XML security exceptions are rethrown as they are; every other failure is
					// wrapped in a CoreException.
					throw e;
				}
				catch( final Throwable t )
				{
					throw new CoreException( new LoggableMessage( "Artifact resolution service: Error validating request signature: " + t.toString(), Level.WARNING ), t );
				}
			}
			else if ( !( (SAML2TrustedServiceProvider)getTrustedProvider() ).getSSOMetadata().isVersion10() )
			{
				final CoreException ce = new CoreException( new LoggableMessage(
					"Artifact resolution service: required signature not found.", Level.WARNING ) );
				throw new CoreException( new LoggableMessage(
					"Neither the SAML response nor the SAML SSO assertion is signed, but a signature is required.", Level.WARNING ), ce );
			}
		}
		else
			throw new CoreException( new LoggableMessage( "Artifact resolution service: no signature validation certificate available from provider metadata.", Level.WARNING ) );
	}
}
