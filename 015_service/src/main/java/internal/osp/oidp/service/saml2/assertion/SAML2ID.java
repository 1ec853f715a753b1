package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base for SAML identifiers carrying optional NameQualifier and SPNameQualifier attributes.
 */
abstract class SAML2ID extends XMLBase
{
	/**
	 * Formats for which subclasses may choose to leave the qualifiers off; the read-only set is
	 * checked by omitQualifiers implementations.
	 */
	protected static final Collection<? extends String> OMIT_QUALIFIER_FORMATS =
			CollectionUtil.finalHashSet(new String[] {
			"urn:oasis:names:tc:SAML:2.0:nameid-format:entity",
			"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", /* from V1.1 */
			"urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", /* from V1.1 */
			"urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName", /* from V1.1 */
			"urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos"}); /* from V2.0 */

	private String m_NameQualifier;
	private String m_SPNameQualifier;

	/**
	 * When true, createElement writes neither qualifier, even if one is set.
	 */
	protected abstract boolean omitQualifiers();

	protected SAML2ID(String value)
	{
		this(null, null, value);
	}

	protected SAML2ID(String nameQualifier, String spNameQualifier,
			String value)
	{
		this(nameQualifier, spNameQualifier, value, SAML2AssertionConstants.SAML_NS);
	}

	protected SAML2ID(String nameQualifier, String spNameQualifier,
			String value, Namespace namespace)
	{
		super(value, namespace);
		setNameQualifier(nameQualifier);
		setSPNameQualifier(spNameQualifier);
	}

	protected SAML2ID(SAML2ID id)
	{
		this(id, null, null);
	}

	protected SAML2ID(SAML2ID id, String localName, Namespace namespace)
	{
		// A copy keeps the source's local name and namespace unless a defined name or a non-null
		// namespace is given; the qualifiers are copied too.
		super(id, (StringUtil.isDefined(localName) ? localName : id.getLocalName()),
				(namespace != null ? namespace : id.getNamespace()));
		setNameQualifier(id.getNameQualifier());
		setSPNameQualifier(id.getSPNameQualifier());
	}

	protected SAML2ID(Element element)
	{
		super(element);
		// Missing or empty attributes become null through the setters.
		setNameQualifier(XMLUtil.getAttributeNS(element, Namespace.NULL, "NameQualifier"));
		setSPNameQualifier(XMLUtil.getAttributeNS(element, Namespace.NULL, "SPNameQualifier"));
	}

	/**Gets the name qualifier.
	 * Specified to restrict or expand the scope of what <i>NameID</i> could
	 * mean. Not used with entity identifiers.
	 *
	 * @return The name qualifier or null.
	 */
	public String getNameQualifier()
	{
		return (m_NameQualifier);
	}

	/**Sets the name qualifier.
	 * Specified to restrict or expand the scope of what <i>NameID</i> could
	 * mean. Not used with entity identifiers.
	 *
	 * @param nameQualifier Name qualifier; empty or null values are stored
	 * 		as null.
	 */
	public void setNameQualifier(String nameQualifier)
	{
		// Normalizing here means "" and null both mean the qualifier is absent, so the two cases
		// cannot differ on output.
		m_NameQualifier = StringUtil.notEmpty(nameQualifier);
	}

	/**Gets the SP name qualifier.
	 * Specified to restrict or expand the scope of what <i>NameID</i> could
	 * mean. Not used with entity identifiers.
	 *
	 * @return The SP name qualifier or null.
	 */
	public String getSPNameQualifier()
	{
		return (m_SPNameQualifier);
	}

	/**Sets the SP name qualifier.
	 * Specified to restrict or expand the scope of what <i>NameID</i> could
	 * mean. Not used with entity identifiers.
	 *
	 * @param spNameQualifier SP name qualifier; empty or null values are stored
	 * 		as null.
	 */
	public void setSPNameQualifier(String spNameQualifier)
	{
		m_SPNameQualifier = StringUtil.notEmpty(spNameQualifier);
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// Qualifiers are written only when omitQualifiers() is false; null values are passed to
		// setAttributeNS as they are.
		if (!omitQualifiers())
		{
			XMLUtil.setAttributeNS(element, Namespace.NULL, "NameQualifier", getNameQualifier());
			XMLUtil.setAttributeNS(element, Namespace.NULL, "SPNameQualifier", getSPNameQualifier());
		}
		return (element);
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int indent)
	{
		builder = super.buildString(builder, indent);
		// The omit flag is included so the dump shows why qualifiers may be missing from output.
		StringUtil.toString(builder, "Omit qualifiers", omitQualifiers(), indent + 1);
		StringUtil.toString(builder, "Name qualifier", getNameQualifier(), indent + 1);
		StringUtil.toString(builder, "SP name qualifier", getSPNameQualifier(), indent + 1);
		return (builder);
	}
}
