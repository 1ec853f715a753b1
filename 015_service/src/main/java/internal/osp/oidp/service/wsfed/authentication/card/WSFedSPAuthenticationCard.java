/*
 * Card for a trusted WS-Federation service provider that this server, acting as identity provider,
 * sends the browser to. The constructor records whether any target is accepted. intersiteTransfer
 * picks the card's own endpoint URL or, if none is defined, the endpoint from the provider's
 * metadata. It logs the endpoint, target and smart link, then answers with a 303 redirect to that
 * URL.
 */
package internal.osp.oidp.service.wsfed.authentication.card;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.UIResponder;
import internal.osp.oidp.configuration.xml.schema.CFGAuthCard;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.card.SPAuthenticationCard;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.protocol.provider.TrustedProvider;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.wsfed.WSFedProtocol;
import internal.osp.oidp.service.wsfed.provider.WSFedDescriptor;

import java.util.logging.Level;

public class WSFedSPAuthenticationCard extends SPAuthenticationCard
{
	public WSFedSPAuthenticationCard(final NIDPAuthenticationService service,
			final MeProvider meService,
			final TrustedProvider trustedProvider,
			final boolean anyTarget,
			final CFGAuthCard cfgCard)
	{
		super(service, meService, trustedProvider, cfgCard);
		// The anyTarget flag comes from the configurator's getIntersiteCard and is stored through
		// the base class setter.
		setAnyTarget(anyTarget);
	}
	
	@Override
	public String getProtocolId()
	{
		return WSFedProtocol.getProtocolId();
	}

	@Override
	public String getUse()
	{
		return "IDPInitiatedLoginToSP";
	}

	@Override
	protected WSFedProtocol getMeDescriptor()
	{
		return (WSFedProtocol)getService().getDescriptor(WSFedProtocol.getProtocolId());
	}

	@Override
	public void intersiteTransfer(final NIDPSession session)
	{
		// The try-with-resources block closes the message builder after the redirect call returns
		// or throws.
		try (LogMessageBuilder message = 
				new LogMessageBuilder(Level.FINER, Level.FINEST, getService().getLogging()))
		{
			// A card without an endpoint URL of its own (the default card) sends the browser to
			// the provider's endpoint.
			final String url = StringUtil.isDefined(getEndpointUrl()) ? getEndpointUrl() : ((WSFedDescriptor)getTrustedProvider().getMetadata()).getEndpoint();
			StringUtil.messageTerse(message, "Using WSFed2SSOProfile to handle intersite transfer service", 0);
			StringUtil.toStringVerbose(message, "Endpoint URL", url, 1);
			StringUtil.toStringVerbose(message, "Target", getTarget(), 1);
			StringUtil.toStringVerbose(message, "SmartLink", getSmartLink(), 1);
			// 303 See Other
			UIResponder.redirectResponse(303, url);
		}
	}

}
