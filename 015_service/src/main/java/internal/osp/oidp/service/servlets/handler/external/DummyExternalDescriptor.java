/*
 * Acts as the "external" protocol descriptor, taking CFGDummyExternalDescriptor as its
 * configuration. Its only real behaviour is getHandler, which builds a new ExternalHandler. Card
 * queries, initialization, session-string registration, shutdown and logout pre-processing do
 * nothing, and entity lookups return -1, null or an empty list.
 */
package internal.osp.oidp.service.servlets.handler.external;

import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.AtomizedStrings;
import internal.osp.framework.configuration.schema.base.CFGOHTTPInterface;
import internal.osp.oidp.configuration.HasL10NName;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.authentication.AuthnContext;
import internal.osp.oidp.service.authentication.card.AuthenticationCard;
import internal.osp.oidp.service.configuration.ConfigurationManager;
import internal.osp.oidp.service.protocol.ProtocolDescriptor;
import internal.osp.oidp.service.protocol.protocol.AuthnRequest;
import internal.osp.oidp.service.servlets.handler.BaseHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class DummyExternalDescriptor extends ProtocolDescriptor<CFGDummyExternalDescriptor>
{
	public DummyExternalDescriptor(
		NIDPAuthenticationService service, 
		CFGDummyExternalDescriptor config, 
		Properties securityProperties)
	{
		super(service, config, securityProperties);
	}
	
	@Override
	public String getId()
	{
		// The same "external" id as the configuration and the handler's path command.
		return "external";		
	}

	/**
	 * Adds no cards; the caller's collection is left exactly as passed in, and the IDP variant
	 * below does the same.
	 */
	@Override
	public void getSPAuthenticationCards(HttpServletRequest req, NIDPSession session, CFGOHTTPInterface cfgiface,
		Collection<? extends String> endpointTypes, Collection<? extends String> userAgentTypes,
		Collection<AuthenticationCard> cards, LogMessageBuilder message, int nIndent)
	{
	}

	@Override
	public void getIDPAuthenticationCards(NIDPSession session, CFGOHTTPInterface cfgiface,
		Collection<? extends String> endpointTypes, Collection<? extends String> userAgentTypes, AuthnRequest request,
		boolean bSupportForceAuthz, Collection<AuthenticationCard> cards, LogMessageBuilder message, int nIndent)
	{
	}

	@Override
	public void initialize(ConfigurationManager configManager) throws CoreInitializationException
	{
	}

	@Override
	public void registerSessionStrings(AtomizedStrings atoms)
	{
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public int getAtomIndexFromEntityId(String entid)
	{
		// Returns -1 for every entity id, and getEntityIdFromAtomIndex returns null for every
		// index.
		return -1;
	}

	@Override
	public String getEntityIdFromAtomIndex(int atomIndex)
	{
		return null;
	}

	@Override
	public HasL10NName getEntityL10NNameSupplier(String entid)
	{
		return null;
	}

	@Override
	public Collection<? extends String> getWhitelistEndpoints()
	{
		return Collections.emptyList();
	}

	/**
	 * Returns a new ExternalHandler on each call and ignores both the interface and isIdp. The
	 * handler's constructor reads the thread-local request context, so this must run on a request
	 * thread, and it throws CoreRequestException when the path names no known handler.
	 */
	@Override
	public BaseHandler getHandler(CFGOHTTPInterface httpInterface, boolean isIdp) throws CoreRequestException
	{
		return new ExternalHandler(getService());
	}

	@Override
	public NIDPSession defaultBearerTokenAuthentication(NIDPSession session, HttpServletRequest request,
		AuthnContext authnContext) throws CoreRequestException
	{
		// Returns null without looking at the session or the request.
		return null;
	}

	@Override
	public void logoutPreProcessing(NIDPSession session)
	{
	}

}
