/*
 * Abstract base for condition elements, built only from an existing DOM element.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;

import org.w3c.dom.Element;

public abstract class SAMLCondition extends XMLBase
{
	protected SAMLCondition(Element element) throws Exception
	{
		super(element);
	}
}
