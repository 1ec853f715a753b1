package internal.osp.oidp.service.saml.core.pbind;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * SAML profile for SAML 1.0, implemented specifically to match the
 * support design constraints applied to the SAML 1.1 profile.
 * <p>
 * As noted in the spec, but which needs re-emphasized, "The 1.0
 * specifications did not describe signing or encryption".  So
 * all signing responsibility is effectively owned by the
 * TLS/SSL session (or similar at the transport layer).
 */
public class SAML10ArtifactProfile extends SAMLArtifactProfile
{
	/**
	 * Session and trusted provider are null here, so this instance is only for paths that need
	 * neither, such as the static getInstance by minor version.
	 */
	public SAML10ArtifactProfile( NIDPAuthenticationService service, final MeProvider provider )
	{
		this( service, null, provider, null );
	}

	public SAML10ArtifactProfile( NIDPAuthenticationService service, final NIDPSession session,
	                              final MeProvider provider, final SAML2TrustedProvider tp )
	{
		super( service, session, provider, tp );
	}

	@Override
	protected int getMinorVersion()
	{
		return 0;
	}

	@Override
	protected String getSigningID( SAMLPResponse response )
	{
		// SAML 1.0 defines no signing, so the ID attribute is dropped and null is returned so that
		// no signature reference is built.
		response.setNoID();
		return null;
	}

	@Override
	protected String getSigningID( SAMLAssertion assertion )
	{
		assertion.setNoID();
		return null;
	}

	@Override
	protected String getSigningID( SAMLPRequest request )
	{
		request.setNoID();
		return ( null );
	}

	/**
	 * Artifact requests are never signed under 1.0; the base class returns true for 1.1.
	 */
	@Override
	protected boolean getSignArtifactRequest()
	{
		return ( false );
	}

	@Override
	public String getSSOConfirmationMethod()
	{
		return ( "urn:oasis:names:tc:SAML:1.0:cm:artifact-01" );
	}

	/**
	 * The caller's method is ignored and the password URN is always reported.
	 */
	@Override
	protected String getAuthMethod( String unused )
	{
		return "urn:oasis:names:tc:SAML:1.0:am:password";
	}
}
