/*
 * Represents a SAML 2.0 Issuer as a name-ID type whose format defaults to the entity format.
 * setFormat puts that format in whenever the given one fails StringUtil.isDefined, so this setter
 * never leaves the format unset.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.protocol.provider.MeProvider;

import org.w3c.dom.Element;

public final class SAML2Issuer extends SAML2NameIDType
{
	public static XMLBaseFactory<SAML2Issuer> getFactory(final MeProvider me)
	{
		return (new SAML2BaseFactory<SAML2Issuer>("Issuer")
		{
			@Override
			public SAML2Issuer newInstance(Element element)
			{
				return (new SAML2Issuer(element, me));
			}
		});
	}

	private SAML2Issuer(Element element, MeProvider me)
	{
		super(element, me);
	}

	public SAML2Issuer(String issuer, boolean idp)
	{
		// Fixes the element name to Issuer and the format to entity; the idp flag goes to the base
		// class unchanged.
		super(issuer, null, "urn:oasis:names:tc:SAML:2.0:nameid-format:entity", idp, "Issuer");
	}

	@Override
	public void setFormat(String format)
	{
		if (!StringUtil.isDefined(format))
		{
			format = "urn:oasis:names:tc:SAML:2.0:nameid-format:entity";
		}
		super.setFormat(format);
	}
}
