/*
 * Models an authentication statement: a subject statement that records how and when the subject
 * authenticated, plus a subject locality. Parsing reads the AuthenticationMethod and
 * AuthenticationInstant attributes, which have no namespace, and a SubjectLocality child built
 * through that type's factory. createElement writes the same two attributes, with the instant
 * encoded by XMLDateTime, and then appends the locality. The instant is held as a long, and
 * validate treats any value below 1 as missing. The text form from buildString shows the method
 * and the instant with its elapsed time.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAMLAuthenticationStatement extends SAMLSubjectStatement
{
	
	/**
	 * Each call builds a new factory bound to the given service and security properties, and each
	 * statement it parses is created with them.
	 */
	public static XMLBaseFactory<SAMLAuthenticationStatement> getFactory(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		return new SAMLBaseFactory<SAMLAuthenticationStatement>("AuthenticationStatement", service, securityProperties)
		{
			@Override
			public SAMLAuthenticationStatement newInstance(Element element)
			{
				return new SAMLAuthenticationStatement(element, getService(), getSecurityProperties());
			}
		};
	}

	/**
	 * The field's default of 0 means no instant has been set, and validate rejects anything below
	 * 1.
	 */
	private long m_AuthenticationInstant;
	private String m_AuthenticationMethod;
	private SAMLSubjectLocality m_SubjectLocality;

	public SAMLAuthenticationStatement(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		this(SAMLAssertionConstants.SAML_NS, service, securityProperties);
	}

	public SAMLAuthenticationStatement(Namespace namespace, final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super("AuthenticationStatement", namespace, service, securityProperties);
	}

	private SAMLAuthenticationStatement(Element element, final NIDPAuthenticationService service, final Properties securityProperties)
	{
		super(element, service, securityProperties);
		// These attributes use Namespace.NULL, which matches how createElement writes them, so a
		// statement written out can be parsed back into the same fields.
		setAuthenticationMethod(XMLUtil.getAttributeNS(element, Namespace.NULL, "AuthenticationMethod"));
		setAuthenticationInstant(getDateAttributeNS(element, Namespace.NULL, "AuthenticationInstant"));
		setSubjectLocality(newInstance(element, SAMLSubjectLocality.getFactory()));
	}

	public long getAuthenticationInstant()
	{
		return m_AuthenticationInstant;
	}

	public String getAuthenticationMethod()
	{
		return m_AuthenticationMethod;
	}

	public void setAuthenticationInstant(long authenticationInstant)
	{
		m_AuthenticationInstant = authenticationInstant;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		m_AuthenticationMethod = authenticationMethod;
	}

	public SAMLSubjectLocality getSubjectLocality()
	{
		return m_SubjectLocality;
	}

	public void setSubjectLocality(SAMLSubjectLocality subjectLocality)
	{
		m_SubjectLocality = subjectLocality;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);

			if (!StringUtil.isDefined(getAuthenticationMethod()))
			{
				context.addError("Missing authentication method.");
			}
			// Zero, the unset default, and negative values all count as missing. For example, a
			// statement built in code without a call to setAuthenticationInstant gets this error.
			if (getAuthenticationInstant() < 1)
			{
				context.addError("Missing or invalid authentication instant.");
			}
			// The locality is passed to the inherited validate helper together with this
			// statement's context, so any messages it adds are grouped under this statement.
			validate(context, getSubjectLocality());
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setAttributeNS(element, Namespace.NULL, "AuthenticationMethod", getAuthenticationMethod());
		// The instant is always written, even when it is 0, unlike SAMLConditions, which skips
		// times that are not positive.
		XMLUtil.setAttributeNS(element, Namespace.NULL, "AuthenticationInstant", XMLDateTime.xmlEncodeTimeDateString(getAuthenticationInstant()));
		append(element, getSubjectLocality());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int offset)
	{
		builder = super.buildString(builder, offset);
		StringUtil.toString(builder, "Authentication method", getAuthenticationMethod(), offset + 1);
		StringUtil.toStringInstantWithElapsed(builder, "Authentication instant", getAuthenticationInstant(), offset + 1);
		return builder;
	}
}
