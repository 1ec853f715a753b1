/*
 * Models a SAML2 BaseID element as a SAML2ID that carries an optional SP qualifier and always
 * writes its qualifiers, since omitQualifiers returns false. Instances are built directly from
 * values or, through the shared static factory, from a parsed BaseID element.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import org.w3c.dom.Element;

public class SAML2BaseID extends SAML2ID
{
	public static XMLBaseFactory<SAML2BaseID> getFactory()
	{
		return FACTORY;
	}

	public SAML2BaseID( final String value )
	{
		super( value );
	}

	public SAML2BaseID( final String value, final String sPQualifier )
	{
		this( value, sPQualifier, SAML2AssertionConstants.SAML_NS );
	}

	public SAML2BaseID( final String value, final String sPQualifier, final Namespace eleNS )
	{
		// The second value passed up is always null, so only the SP qualifier can be set through
		// this class.
		super( value, null, sPQualifier, eleNS );
	}

	private SAML2BaseID( final Element elem )
	{
		super( elem );
	}

	@Override
	protected boolean omitQualifiers()
	{
		return false;
	}

	/**
	 * One factory is shared by all callers; it has no service or properties.
	 */
	private static final XMLBaseFactory<SAML2BaseID> FACTORY = new SAML2BaseFactory<SAML2BaseID>( "BaseID" )
	{
		@Override
		public SAML2BaseID newInstance( final Element elem )
		{
			return new SAML2BaseID( elem );
		}
	};
}
