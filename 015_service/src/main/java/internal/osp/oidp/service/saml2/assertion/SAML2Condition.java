/*
 * Models a SAML2 Condition element with no fields of its own: the public constructor sets only the
 * element name and namespace. The shared static factory wraps a parsed Condition element through
 * the private constructor.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

/**
 * Implementation of the SAML2 Condition object. This implementation is currently
 * a placeholder with a minimal interface.
 */

public final class SAML2Condition extends XMLBase
{
	public static XMLBaseFactory<SAML2Condition> getFactory()
	{
		return FACTORY;
	}

	public SAML2Condition( final String declRef, final String id, final String clsRef )
	{
		super( "Condition", SAML2AssertionConstants.SAML_NS );
	}

	private SAML2Condition( final Element elem )
	{
		super( elem );
	}

	/**
	 * A single factory instance is shared; it is built with no service or security properties.
	 */
	private static final XMLBaseFactory<SAML2Condition> FACTORY = new SAML2BaseFactory<SAML2Condition>( "Condition" )
	{
		@Override
		public SAML2Condition newInstance( final Element elem )
		{
			return new SAML2Condition( elem );
		}
	};
}
