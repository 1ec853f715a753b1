package internal.osp.oidp.service.configuration;

import internal.osp.oidp.configuration.protocol.CFGProtocolSignableBase;
import internal.osp.oidp.configuration.protocol.saml.CFGSAMLAccessSettings;
import internal.osp.oidp.configuration.xml.schema.CFGAttributeBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedIDP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSPTemplate;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.TrustedProviderProtocol;

import java.util.Properties;

/**
 * 
 *
 * @param <AS> 	The type of access settings for trusted service providers
 * @param <AI> 	The type of access settings for trusted identity providers
 * @param <P> 	The type of this protocol
 * @param <I>	The type of incoming federation broker trusts
 * @param <S>	The type of outgoing federation broker trusts
 * @param <T>	The type of template federation broker trusts
 */
public abstract class ConfiguratorSamlBase<AS extends CFGSAMLAccessSettings<AS, ATS>, 
							  				AI extends CFGSAMLAccessSettings<AI, ATI>,
							  				P extends TrustedProviderProtocol<? extends CFGProtocolSignableBase, AS, AI, ATS, ATI>,
							  				I extends CFGTrustedIDP<AI, ATI>,
							  				S extends CFGTrustedSP<AS, ATS>,
							  				T extends CFGTrustedSPTemplate<AS, ATS>,
							  				ATS extends CFGAttributeBase<ATS>,
							  				ATI extends CFGAttributeBase<ATI>> extends ConfiguratorBase<AS, AI, P, I, S, T, ATS, ATI> {

	/**
	 * Only forwards to the base configurator; the SAML type parameters tie access settings and
	 * attribute types of IDP and SP trusts together.
	 */
	protected ConfiguratorSamlBase(NIDPAuthenticationService authenticationService,
														P protocol,
														ConfigurationManager configurationManager, 
														Properties properties) {
		super(authenticationService, protocol, configurationManager, properties);
	}
	
	
	
	

}
