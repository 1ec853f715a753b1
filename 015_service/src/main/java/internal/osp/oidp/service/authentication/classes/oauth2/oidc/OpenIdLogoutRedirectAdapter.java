/*
 * Carries an OpenIdLogoutRedirect through the concise XML form. It adds the landing-pad flag as
 * attribute "lp" next to whatever the base adapter writes or reads. The second constructor rejects
 * every other HasLogoutRedirect type. This keeps the downcast in getLogoutRedirect valid.
 */
package internal.osp.oidp.service.authentication.classes.oauth2.oidc;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.configuration.HasLogoutRedirect;
import internal.osp.oidp.service.session.LogoutRedirectAdapter;

import org.w3c.dom.Element;

public class OpenIdLogoutRedirectAdapter
	extends LogoutRedirectAdapter
{
	public OpenIdLogoutRedirectAdapter()
	{
		super(new OpenIdLogoutRedirect());
	}

	public OpenIdLogoutRedirectAdapter(HasLogoutRedirect oidcLogoutRedirect)
	{
		super(oidcLogoutRedirect);
		// The base constructor has already stored the object, but construction fails here. So no
		// adapter exists whose getLogoutRedirect cast could fail.
		if (!(oidcLogoutRedirect instanceof OpenIdLogoutRedirect))
		{
			throw new ClassCastException("Invalid HasLogoutRedirect instance passed to constructor: "
				+ oidcLogoutRedirect.getClass().getName()
				+ " (expected " + OpenIdLogoutRedirect.class.getName() + ").");
		}
	}

	@Override
	protected OpenIdLogoutRedirect getLogoutRedirect()
	{
		return (OpenIdLogoutRedirect) super.getLogoutRedirect();
	}

	@Override
	public Element toXmlConcise(Element target)
	{
		Element e = super.toXmlConcise(target);
		// Written after the base attributes, passing false as the final argument. This matches the
		// default that setFromXmlConcise uses when the attribute is absent.
		XmlConciseUtil.setAttributeNS(e, Namespace.NULL, OpenIdLogoutRedirect.ATTR_LANDING_PAD_ABBR,
			getLogoutRedirect().isUseLandingPad(), false);
		return e;
	}

	@Override
	public void setFromXmlConcise(Element e)
	{
		super.setFromXmlConcise(e);
		// An absent attribute reads as false, so the flag is switched off.
		getLogoutRedirect().setUseLandingPad(
			XmlConciseUtil.getBooleanAttributeNS(e, Namespace.NULL, OpenIdLogoutRedirect.ATTR_LANDING_PAD_ABBR, false));
	}
}
