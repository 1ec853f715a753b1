/*
 * Serves the "external" URL command by handing the request to a delegate chosen by path element 1.
 * The constructor looks that name up in the configuration manager's external handler descriptors
 * and creates the delegate, rejecting a missing or unknown name with a 404. getEndpointData builds
 * per-request audit data from the same path element and the delegate's isUserRequest flag, and
 * processRequest and resolveSession pass the work on to that delegate.
 */
package internal.osp.oidp.service.servlets.handler.external;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.exception.CoreRequestException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.osp.framework.OSPRequestContext;
import internal.osp.framework.handler.EndpointData;
import internal.osp.framework.handler.EndpointDataSpecifier;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.servlets.handler.ProtocolHandler;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExternalHandler extends ProtocolHandler<DummyExternalDescriptor, CFGDummyExternalDescriptor>
{
	/**
	 * Used both as the handler name given to the superclass and as the URL path command.
	 */
	public static final String URLPATH_COMMAND_EXTERNAL="external"; //$NON-NLS-1$
	
	/**
	 * Created once in the constructor; a handler that finished construction always has one.
	 */
	private IExternalRequestHandler m_requestHandler;
	
	public ExternalHandler(NIDPAuthenticationService service)
		throws CoreRequestException
	{
		// No "me" provider; the id names the "external" protocol descriptor (DummyExternalDescriptor),
		// and the work is left to the delegate built below.
		super(service,null,URLPATH_COMMAND_EXTERNAL);
				
		OSPRequestContext ctx=OSPRequestContext.getThreadLocal();
		String externalHandlerName=ctx.getNthPathElement(1);
		
		getService().getLogging().logTrace("External Handler specifier: "+externalHandlerName);
		// Only null is rejected here; any other name, even an empty one, goes on to the descriptor
		// lookup.
		if (null==externalHandlerName)
		{
			getService().getLogging().logTrace("Exception: External handler specifier not available.");
			throw new CoreRequestException(
				new LoggableMessage("URL path external handler specifier is not available.",Level.WARNING),
				XdasOutcome.XDAS_OUT_INVALID_INPUT,
				404);
		}
		
		Map<?,?> externalHandlers=getService().getConfigurationManager().getExternalHandlerDescriptors();
		// The cast needs every value in the map to be an ExternalHandlerDescriptor; an
		// unregistered name gives null and a 404.
		ExternalHandlerDescriptor desc=(ExternalHandlerDescriptor) externalHandlers.get(externalHandlerName);
		if (null==desc)
		{
			getService().getLogging().logTrace("Exception: external handler descriptor not available for specifier: "+externalHandlerName);
			throw new CoreRequestException(
				new LoggableMessage("Unknown URL path external handler specifier: "+externalHandlerName,Level.WARNING),
				XdasOutcome.XDAS_OUT_INVALID_INPUT,
				404);
		}
		
		try {
			// Each ExternalHandler gets its own new delegate instance from the descriptor.
			m_requestHandler=desc.newInstance();
		} catch (CoreException e) {
			// A creation failure becomes a CoreRequestException wrapping the original
			// CoreException.
			throw new CoreRequestException(e);
		}
	}
	
	@Override
	public EndpointData getEndpointData()
		throws CoreRequestException
	{
		// The name is read again from the current request context instead of being kept from the
		// constructor.
		String externalHandlerName=OSPRequestContext.getThreadLocal().getNthPathElement(1);
		if (null==externalHandlerName)
		{
			getService().getLogging().logTrace("Exception: External handler specifier not available.");
			throw new CoreRequestException(
				new LoggableMessage("URL path external handler specifier is not available.",Level.WARNING),
				XdasOutcome.XDAS_OUT_INVALID_INPUT,
				404);
		}
		
		// The event name is fixed, while the endpoint name and description carry the path's
		// handler name.
		return new EndpointData(				
			new EndpointDataSpecifier()
			.setName(OSPRequestContext.getThreadLocal().getNthPathElement(1))
			.setTaxonomy(XdasTaxonomy.XDAS_AE_CREATE_PEER_ASSOC)
			.setUserRequest(m_requestHandler.isUserRequest())
			.setEventName("ExternalEndpoint") //$NON-NLS-1$
			.setEventDescription("Invoke external endpoint "+externalHandlerName));
	}
	
	@Override
	public boolean processRequest() throws Exception
	{
		// The common begin step runs before the delegate gets the request, response and session.
		commonBeginProcessRequest();
		
		m_requestHandler.process(this.getRequest(), this.getResponse(), this.getSession());
		return true;		
	}

	@Override
	protected Document handleSOAPCommand(Element command)
	{
		// Returns null for every command, so no SOAP reply is produced here.
		return null;
	}

	@Override
	public NIDPSession resolveSession(HttpServletRequest req)
		throws Exception
	{
		// The delegate alone decides which session, if any, belongs to the request.
		return m_requestHandler.resolveSession(req);
	}

}
