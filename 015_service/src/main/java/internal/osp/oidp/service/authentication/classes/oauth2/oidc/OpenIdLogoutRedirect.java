/*
 * Adds a landing-pad flag to a logout redirect configuration and uses it to rewrite the logout
 * redirect URI. The flag is stored in the full XML form as the attribute "lp" holding 1 or 0. The
 * concise form is handled by the class named in getAdapterClassName. When the flag is set,
 * alterLogoutRedirect reads the first value of the return parameter as a client id and points that
 * parameter at the OAuth2 "landingpad" path. It also adds a state value built from that client id.
 */
package internal.osp.oidp.service.authentication.classes.oauth2.oidc;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.uri.UriConstructor;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.OSPRequestContext;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.configuration.xml.schema.CFGLogoutRedirectBase;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.oauth2.OAuth2Protocol;
import internal.osp.oidp.service.oauth2.handler.LandingPad;
import internal.osp.oidp.service.profile.HasAlterLogoutRedirect;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OpenIdLogoutRedirect
	extends CFGLogoutRedirectBase
	implements HasAlterLogoutRedirect
{
	private static final String TAG_NAME = "OpenIdLogoutRedirect";
	private static final String ADAPTER_CLASS =
			"internal.osp.oidp.service.authentication.classes.oauth2.oidc.OpenIdLogoutRedirectAdapter";
	/**
	 * Package-private so that OpenIdLogoutRedirectAdapter writes and reads the flag under the same
	 * attribute name in the concise XML form.
	 */
	static final String ATTR_LANDING_PAD_ABBR = "lp";

	/**
	 * False unless setUseLandingPad or setFromXml sets it.
	 */
	private boolean m_useLandingPad;

	public OpenIdLogoutRedirect()
	{
		super(TAG_NAME);
	}

	public OpenIdLogoutRedirect(CFGLogoutRedirectBase base)
	{
		super(base);
	}

	public OpenIdLogoutRedirect(HasLogoutRedirect base)
	{
		super(base, TAG_NAME);
	}

	public boolean isUseLandingPad()
	{
		return m_useLandingPad;
	}

	public void setUseLandingPad(boolean useLandingPad)
	{
		m_useLandingPad = useLandingPad;
	}

	@Override
	public Element toXml(Node targetParent)
	{
		Element e = super.toXml(targetParent);
		// Written after the base attributes as the integer 1 or 0, which setFromXml reads back as
		// an integer.
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_LANDING_PAD_ABBR, isUseLandingPad() ? 1 : 0);
		return e;
	}

	@Override
	public void setFromXml(Element e)
	{
		super.setFromXml(e);
		// A missing attribute reads as 0 and so as false. Any nonzero value, such as 2, turns the
		// flag on.
		setUseLandingPad(XMLUtil.getIntegerAttributeNS(e, Namespace.NULL, ATTR_LANDING_PAD_ABBR, 0) != 0);
	}

	@Override
	public UriConstructor alterLogoutRedirect(UriConstructor baseLogoutRedirect)
		throws CoreException
	{
		boolean useLandingPad = isUseLandingPad();
		// When the flag is off, the incoming constructor is returned unchanged and no request
		// context is used.
		if (useLandingPad)
		{
			// The built redirect is reparsed as a GenericURI so that its query items can be read
			// and replaced.
			GenericURI logoutRedirectUri = new GenericURI(baseLogoutRedirect.toString());

			String _mostRecentClientId;
			{
				// This must be read before the return parameter is overwritten below. Afterwards
				// the client id reaches the landing pad only through the state value.
				_mostRecentClientId = CollectionUtil.getFirst(logoutRedirectUri.getQueryItem(getReturnParamName()));
			}

			// Needs an OSPRequestContext bound to the current thread whose service is an
			// NIDPAuthenticationService.
			String newState =
				LandingPad.buildLogoutRedirectState((NIDPAuthenticationService) OSPRequestContext.getThreadLocal().getService(),
						_mostRecentClientId);
			// The result is the request interface base URL followed by the protocol id and
			// "landingpad", for example base/protocolId/landingpad.
			UriConstructor logoutRedirectCtor =
				OSPRequestContext.getThreadLocal().getRequestInterfaceBaseUrl(1595);
			logoutRedirectCtor.appendPathComponent(OAuth2Protocol.getProtocolId());
			logoutRedirectCtor.appendPathComponent("landingpad");

			logoutRedirectUri.setQueryItem(getReturnParamName(),
					new String[]{logoutRedirectCtor.toString()});
			// Any existing state item is replaced by the single new value.
			logoutRedirectUri.setQueryItem("state", new String[]{newState});
			// GenericURI is assignable to UriConstructor, so the rewritten URI is returned in
			// place of the input.
			baseLogoutRedirect = logoutRedirectUri;
		}
		return baseLogoutRedirect;
	}
	
	@Override
	public String getAdapterClassName()
	{
		return ADAPTER_CLASS;
	}
}
