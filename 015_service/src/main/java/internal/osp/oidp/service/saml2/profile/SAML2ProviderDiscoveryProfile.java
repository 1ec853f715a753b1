package internal.osp.oidp.service.saml2.profile;

import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.profile.ProviderDiscoveryProfile;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml2.SAML2Protocol;
import internal.osp.oidp.service.saml2.provider.metadata.SSODescriptor;
import internal.osp.oidp.service.session.NIDPSession;

/**
 * 
 * A SAML Provider Discovery Obtain Profile.
 */
public class SAML2ProviderDiscoveryProfile extends ProviderDiscoveryProfile
{
	/*
	 * Constructors
	 */
	
	/**
	 * Initialization constructor.
	 * 
	 * @param service 
	 * 		The SSOS.
	 * @param session 
	 * 		The session object.
	 * @throws Exception if there is a problem initializing the profile
	 */
	public SAML2ProviderDiscoveryProfile(NIDPAuthenticationService service, NIDPSession session) throws Exception
	{
		super(service, session);
	}
	
	
	/*
	 * Methods
	 */
	
	/**
	 * Returns the SSOS's SAML meIDP.
	 * 
	 * @param cfgInterface 
	 * 		The interface.
	 * 
	 * @return The SSOS's SAML meIDP.
	 */
	@Override
	protected MeProvider getIDPProvider(CFGOHTTPInterface cfgInterface)
	{
		// The cast assumes the descriptor registered under the SAML2 protocol ID is a
		// SAML2Protocol. Any other type fails with ClassCastException.
		SAML2Protocol desc = (SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId());
		
		return desc.getMeIDP(cfgInterface);
	}

	
	/**
	 * Returns the SSOS's SAML meSP.
	 * 
	 * @param cfgInterface 
	 * 		The interface.
	 * 
	 * @return The SSOS's SAML meSP.
	 */
	@Override
	protected MeProvider getSPProvider(CFGOHTTPInterface cfgInterface)
	{
		SAML2Protocol desc = (SAML2Protocol)getService().getDescriptor(SAML2Protocol.getProtocolId());
		
		return desc.getMeSP(cfgInterface);
	}
	
	
	/**
	 * Returns the cookie name for this profile.
	 * 
	 * @return The cookie name for this profile.
	 */
	@Override
	protected String getCookieName()
	{
		// Name of the cookie this profile uses for provider discovery. Changing it affects
		// discovery cookies set under the old name.
		return "_saml_idp";
	}


	/**
	 * Gets the URL to use for getting information about a provider from a provider list.
	 * 
	 * @param meProvider 
	 * 		the provider to query
	 * @return the URL to use to acquire information about a provider from a list of providers.
	 */
	@Override
	protected String getEndpointURL(MeProvider meProvider)
	{
		// The cast assumes the provider's metadata is an SSODescriptor.
		return ((SSODescriptor)meProvider.getMetadata()).getIntroUrl();
	}
}
