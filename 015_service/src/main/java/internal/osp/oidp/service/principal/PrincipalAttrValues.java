package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.expressions.select.SourceAttrValues;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.attributes.AttributeSourceValue;
import internal.osp.oidp.service.authentication.classes.AuthClassContext;
import internal.osp.oidp.service.policy.HasEffectivePrincipal;
import internal.osp.oidp.service.policy.RequestSourceObject;
import internal.osp.oidp.service.session.NIDPSession;
import internal.osp.oidp.service.session.NIDPSessionData;
import internal.osp.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;

/**
 * Attribute value source for callers who already
 * have session and principal objects.
 */

public class PrincipalAttrValues implements SourceAttrValues, HasEffectivePrincipal {
	private final NIDPAuthenticationService m_service;
	private final NIDPSession m_session;
	private final NIDPSessionData m_sessionData;
	private final NIDPPrincipal m_principal;
	private final RequestSourceObject m_requestSourceObject;

	/**
	 * Constructor using auth class context
	 * 
	 * @param ctx AuthClassContext
	 * @param principal NIDPPrincipal
	 */
	public PrincipalAttrValues(final AuthClassContext ctx, final NIDPPrincipal principal) {
		this(ctx.getService(), ctx.getRequest(), ctx.getSession(), ctx.getSessionData(), principal);
	}


	/**
	 * PrincipalAttrValues
	 * 
	 * @param service NIDPAuthenticationService
	 * @param request HttpServletRequest
	 * @param session NIDPSession
	 * @param sessionData NIDPSessionData
	 * @param principal NIDPPrincipal
	 */
	public PrincipalAttrValues(final NIDPAuthenticationService service, final HttpServletRequest request, final NIDPSession session, final NIDPSessionData sessionData, final NIDPPrincipal principal) {
		m_service = service;
		m_session = session;
		m_sessionData = sessionData;
		m_principal = principal; 
		
		// This object passes itself into RequestSourceObject before construction finishes, so that
		// object must not call back into it during its constructor.
		RequestSourceObject requestSourceObject = null;
		if (request != null) {
			// The request source is built only when a request exists. Without one, getValues has
			// no fallback beyond the attribute manager.
			requestSourceObject = new RequestSourceObject(service, request, session, sessionData, this);
		}
		m_requestSourceObject = requestSourceObject;
	}

	/**
	 * getService
	 * 
	 * @return NIDPAuthenticationService
	 */
	protected NIDPAuthenticationService getService() {
		return m_service;
	}

	/**
	 * getSession
	 * 
	 * @return NIDPSession
	 */
	protected NIDPSession getSession() {
		return m_session;
	}

	/**
	 * getSessionData
	 * 
	 * @return NIDPSessionData
	 */
	protected NIDPSessionData getSessionData() {
		return m_sessionData;
	}

	/**
	 * getPrincipal
	 * 
	 * @return NIDPPrincipal
	 */
	protected NIDPPrincipal getPrincipal() {
		return m_principal;
	}

	/**
	 * getRequestSourceObject
	 * 
	 * @return RequestSourceObject
	 */
	protected RequestSourceObject getRequestSourceObject() {
		return m_requestSourceObject;
	}

	/**
	 * getEffectivePrincipal 
	 * 
	 * @return NIDPPrincipal
	 */
	@Override
	public NIDPPrincipal getEffectivePrincipal() {
		return getPrincipal();
	}

	/**
	 * getValues
	 * 
	 * @param name String
	 * @return Collection<? extends String>
	 */
	@Override
	public Collection<? extends String> getValues(final String name) {
		// The attribute manager takes precedence. The request source is asked only when the
		// manager has no attribute of that name, and an empty list is returned when neither has
		// one.
		final AttributeSourceValue attr = getService().getAttributeManager().getAttribute(getSession(), getPrincipal(), name);
		if (attr != null) {
			return attr.getDataItemValues();
		}
		if (getRequestSourceObject() != null) {
			return getRequestSourceObject().getStringValue(name);
		}
		return Collections.<String>emptyList();
	}

}
