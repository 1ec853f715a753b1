/*
 * Defines the contract for handlers built by ExternalHandlerDescriptor.newInstance. That method
 * calls initialize right after construction, passing the service, the named values and the
 * security properties, and only then returns the handler.
 */
package internal.osp.oidp.service.servlets.handler.external;

import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.servlet.http.HttpServletRequest;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Properties;

public interface IExternalRequestHandler
{
	public boolean isUserRequest();

	public NIDPSession resolveSession(HttpServletRequest httpRequest)
			throws Exception;

	public void process(HttpServletRequest httpRequest, HttpServletResponse httpResponse, NIDPSession session);

	public void initialize(NIDPAuthenticationService service, Map<String, Map<String, String>> hmNamedValues, Properties securityProperties);
}
