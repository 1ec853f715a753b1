package internal.osp.oidp.service.saml.core.pbind;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.oidp.service.saml2.provider.SAML2TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * SAML 1.0 profile specifically for the POST.
 *
 * This profile is different _because_ signing versus encryption is not
 * described with the same scope by the 1.1 SAML specs.  Plus, there is
 * no encryption described at all, so that's unambiguous.
 */
public class SAML10PostProfile extends SAMLPostProfile
{
	public SAML10PostProfile( NIDPAuthenticationService service, final NIDPSession session,
	                          final MeProvider provider, final SAML2TrustedProvider tp )
	{
		super( service, session, provider, tp );
	}

	@Override
	protected int getMinorVersion()
	{
		return 0;
	}

	/**
	 * SAML 1.0 has no signing, so the response loses its ID and gets no signing ID.
	 */
	@Override
	protected String getSigningID( SAMLPResponse response )
	{
		response.setNoID();
		return null;
	}

	@Override
	protected String getSigningID( SAMLAssertion assertion )
	{
		assertion.setNoID();
		return null;
	}

	/**
	 * Always reports the 1.0 password method, whatever the caller passes.
	 */
	@Override
	protected String getAuthMethod( String unused )
	{
		return "urn:oasis:names:tc:SAML:1.0:am:password";
	}
}
