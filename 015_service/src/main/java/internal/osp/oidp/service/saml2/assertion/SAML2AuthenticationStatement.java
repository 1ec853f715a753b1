/*
 * Models a SAML2 AuthnStatement element, built either from a session index and service when
 * issuing, or from a parsed DOM element through the factory from getFactory. Parsing reads the
 * SessionIndex, SessionNotOnOrAfter and AuthnInstant attributes, then the AuthnContext and
 * SubjectLocality children through their own factories. createElement writes the same attributes
 * and children back out. The stored authentication service is handed to the nested
 * SAML2AuthnContext so it can map class references through the SAML2 protocol descriptor.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the SAML2 AuthenticationStatement object.
 */

public final class SAML2AuthenticationStatement extends XMLBase
{
	/**
	 * The returned factory captures the service and security properties and passes them to each
	 * statement it builds from an AuthnStatement element.
	 */
	public static XMLBaseFactory<SAML2AuthenticationStatement> getFactory( final NIDPAuthenticationService service, final Properties securityProperties )
	{
		return new SAML2BaseFactory<SAML2AuthenticationStatement>( "AuthnStatement", service, securityProperties )
		{
			@Override
			public SAML2AuthenticationStatement newInstance( final Element elem )
			{
				return new SAML2AuthenticationStatement( elem, getService(), getSecurityProperties() );
			}
		};
	}

	/**
	 * Issuing path: only the session index is set here, so the caller must still set the
	 * authentication instant or validate will report an error.
	 */
	public SAML2AuthenticationStatement( final String sessionIndex, final NIDPAuthenticationService service )
	{
		super( "AuthnStatement", SAML2AssertionConstants.SAML_NS );

		m_service = service;
		setSessionIndex( sessionIndex );
	}

	private SAML2AuthenticationStatement( final Element elem, final NIDPAuthenticationService service, final Properties securityProperties )
	{
		super( elem );

		m_service = service;

		setSessionIndex( XMLUtil.getAttributeNS( elem, Namespace.NULL, "SessionIndex" ) );
		// The expiry is read into a local first so it can be checked against the lower bound
		// before it is stored.
		final long onOrAfter = getDateAttributeNS( elem, Namespace.NULL, "SessionNotOnOrAfter" );
		// A value at or below the bound is not stored, so the field keeps its default of 0.
		if ( onOrAfter > MIN_ON_OR_AFTER )
		{
			setSessionNotOnOrAfter( onOrAfter );
		}

		setAuthenticationInstant( getDateAttributeNS( elem, Namespace.NULL, "AuthnInstant" ) );

		// The child context gets this statement's service so its class reference can later be
		// mapped to native authentication classes.
		setAuthnContext( newInstance( elem, SAML2AuthnContext.getFactory( getService() ) ) );

		setSubjectLocality( newInstance( elem, SAML2SubjectLocality.getFactory() ) );
	}

	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	public long getAuthenticationInstant()
	{
		return m_AuthnInstant;
	}

	public void setAuthenticationInstant( final long authnInstant )
	{
		m_AuthnInstant = authnInstant;
	}

	public SAML2AuthnContext getAuthnContext()
	{
		return m_AuthnContext;
	}

	public void setAuthnContext( final SAML2AuthnContext authnContext )
	{
		m_AuthnContext = authnContext;
	}

	public SAML2SubjectLocality getSubjectLocality()
	{
		return m_SubjectLocality;
	}

	public void setSubjectLocality( final SAML2SubjectLocality subjectLocality )
	{
		m_SubjectLocality = subjectLocality;
	}

	public String getSessionIndex()
	{
		return m_SessionIndex;
	}

	protected void setSessionIndex( final String sessionIndex )
	{
		m_SessionIndex = sessionIndex;
	}

	public long getSessionNotOnOrAfter()
	{
		return m_SessionNotOnOrAfter;
	}

	public void setSessionNotOnOrAfter( final long sessionNotOnOrAfter )
	{
		m_SessionNotOnOrAfter = sessionNotOnOrAfter;
	}

	@Override
	public void validate( final ValidationMessages validationMsgs )
	{
		try (ValidationMessages validationMessage = validationMsgs.pushContext( this ))
		{
			super.validate( validationMessage );

			// Any instant below 1, including the field's default of 0, counts as not set.
			if ( getAuthenticationInstant() < 1 )
			{
				validationMessage.addError( "No authentication instant specified." );
			}

			// The subject locality and the authentication context are each checked inside the
			// context pushed for this statement.
			validate( validationMessage, getSubjectLocality() );
			validate( validationMessage, getAuthnContext() );
		}
	}

	@Override
	public Element createElement( final Document doc )
	{
		// The attributes are set and the children appended on the element that the base class
		// creates.
		final Element ele = super.createElement( doc );
		XMLUtil.setAttributeNS( ele, Namespace.NULL, "SessionIndex", getSessionIndex() );
		XMLUtil.setDateAttributeNS( ele, Namespace.NULL, "SessionNotOnOrAfter", getSessionNotOnOrAfter(), 0 );
		XMLUtil.setDateAttributeNS( ele, Namespace.NULL, "AuthnInstant", getAuthenticationInstant(), 0 );
		append( ele, getAuthnContext() );
		append( ele, getSubjectLocality() );
		return ele;
	}

	private final NIDPAuthenticationService m_service;

	// attributes
	private long m_AuthnInstant;
	private long m_SessionNotOnOrAfter;
	private String m_SessionIndex;

	// elements
	private SAML2SubjectLocality m_SubjectLocality;
	private SAML2AuthnContext m_AuthnContext;

	/**
	 * Lower bound, in epoch milliseconds, for a SessionNotOnOrAfter value that is kept on parse.
	 */
	private static final long MIN_ON_OR_AFTER = 946684800000L;// 1/1/2000
}
