/*
 * Contract for SOAP-bound SAML 1.x query handlers: a validated request comes in and a response
 * goes out, and the caller substitutes an error response when the handler returns null.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.osp.oidp.service.saml.core.protocol.SAMLPRequest;
import internal.osp.oidp.service.saml.core.protocol.SAMLPResponse;
import internal.osp.servlet.http.HttpServletRequest;

public interface SAMLPHttpsSoapRequestHandler
{
	public SAMLPResponse handleRequest(SAMLPRequest request, HttpServletRequest httpRequest);
}
