/*
 * Pairs a SAML assertion with the provider ID it was issued to, as one XML element that can be
 * serialized and rebuilt later. The artifact profile writes this element with createElement,
 * caches its bytes under the artifact, and on resolution rebuilds it through getFactory, whose
 * parsing constructor reads the recipient and nested assertion back.
 */
package internal.osp.oidp.service.saml.core.pbind;

import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.protocol.provider.MeProvider;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertion;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * I have the artifact, but for the ArtifactResolution response I need a container
 * for associating the assertion with the provider.
 */
public class SAMLArtifactAssertion extends XMLBase
{
	private final static String TAG_NAME = "SAMLArtifactAssertion";

	/**
	 * createElement writes this attribute and the parsing constructor reads it, so both depend on
	 * this name.
	 */
	private final static String ATTR_RECIPIENT = "to";

	private final SAMLAssertion m_assertion;
	private final String m_recipient;

	/**
	 * Get the XMLBaseFactory appropriate for this class.
	 */
	public static XMLBaseFactory<? extends SAMLArtifactAssertion> getFactory( final MeProvider me,
		NIDPAuthenticationService service, final Properties securityProperties )
	{
		// The factory accepts elements with this tag and no namespace, and passes the captured
		// provider, service and security properties on because parsing the nested assertion needs
		// them.
		return ( new XMLBaseFactoryImpl<SAMLArtifactAssertion>( Namespace.NULL, TAG_NAME )
		{
			@Override
			public SAMLArtifactAssertion newInstance( Element element )
			{
				return ( new SAMLArtifactAssertion( element, me, service, securityProperties ) );
			}
		} );
	}

	public SAMLArtifactAssertion( final SAMLAssertion assertion, final String recipient )
	{
		super( TAG_NAME, Namespace.NULL );
		m_assertion = assertion;
		m_recipient = recipient;
	}

	public SAMLArtifactAssertion( final SAMLArtifactAssertion master )
	{
		// The copy holds the master's assertion reference, not a new assertion.
		super( master );
		m_assertion = master.getAssertion();
		m_recipient = master.getRecipient();
	}

	private SAMLArtifactAssertion( final Element element, MeProvider me, NIDPAuthenticationService service, final Properties securityProperties )
	{
		super( element );
		m_recipient = XMLUtil.getAttributeNS( element, Namespace.NULL, ATTR_RECIPIENT );
		// The assertion is rebuilt from this element's content through the assertion factory.
		m_assertion = newInstance( element, SAMLAssertion.getFactory( me, service, securityProperties ) );
	}

	public SAMLAssertion getAssertion()
	{
		return ( m_assertion );
	}

	public String getRecipient()
	{
		return ( m_recipient );
	}

	@Override
	public Element createElement( final Document document )
	{
		Element res = super.createElement( document );
		XMLUtil.setAttributeNS( res, Namespace.NULL, ATTR_RECIPIENT, getRecipient() );
		append( res, getAssertion() );
		return ( res );
	}
}
