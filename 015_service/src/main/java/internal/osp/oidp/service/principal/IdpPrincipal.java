package internal.osp.oidp.service.principal;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlTransformException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.QName;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.util.XmlConciseUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.session.authentication.TrustedProviderAuthentication;
import internal.osp.oidp.service.source.data.ObjectIdentifier;
import internal.osp.oidp.service.source.data.idp.IdpPrincipalIdentifier;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Class defining federation trusted provider principals.
 */
public class IdpPrincipal extends NIDPPrincipal
{
	/**
	 * Default XML element name
	 */
	private static final QName QNAME = new QName("idpr", Namespace.NULL);

	/**
	 * XML format name ID attribute name
	 */
	private static final String ATTR_NAME_ID_FORMAT = "nidf";

	/**
	 * Provider ID attribute name
	 */
	private static final String ATTR_PROVIDER_ID = "pdid";

	/**
	 * XML format name ID for SAML subject
	 */
	private String m_nameIdFormat;

	/**
	 * Provider ID
	 */
	private String m_providerId;

	/**
	 * Assertion audience
	 */
	private Collection<? extends String> m_assertionAudience;

	/**
	 * Authentication content
	 */
	private TrustedProviderAuthentication m_idpAuthentication;

	/**
	 * Constructor
	 *
	 * @param service       Authentication service
	 * @param authSourceId  Authentication source ID
	 * @param subjectId     Subject ID
	 * @param nameIdFormat  Name ID format
	 * @param providerId    Provider ID
	 */
	public IdpPrincipal(NIDPAuthenticationService service, String authSourceId,
	  String subjectId, String nameIdFormat, String providerId)
	{
		// The provider ID is stored as given, while the name ID format goes through
		// StringUtil.notEmpty before it is kept.
		super(service, authSourceId, subjectId);

		m_providerId = providerId;
		m_nameIdFormat = StringUtil.notEmpty(nameIdFormat);
	}

	/**
	 * Constructor
	 *
	 * @param service     Authentication service
	 * @param principalE  Serialized form
	 *
	 * @throws CoreException  Parsing failure
	 */
	public IdpPrincipal(NIDPAuthenticationService service, Element principalE) throws
	  CoreException
	{
		super(service, principalE);

		// Reads the attributes that toXMLInternal writes, "nidf" and "pdid", so these names must
		// stay in step with the serializer.
		m_nameIdFormat = XMLUtil.getAttributeNS(principalE, Namespace.NULL, ATTR_NAME_ID_FORMAT);
		m_providerId = XMLUtil.getAttributeNS(principalE, Namespace.NULL, ATTR_PROVIDER_ID);
		// The trusted provider authentication is rebuilt from the same element that toXMLInternal
		// passes to its toXML call.
		setIdpAuthentication(TrustedProviderAuthentication.fromXml(service, principalE));
	}

	/**
	 * Lightweight constructor
	 *
	 * @param service    Authentication service
	 * @param principalE Serialized form
	 * @param lightweight Lightweight handling if true
	 *
	 * @throws CoreException  Parsing failure
	 */
	public IdpPrincipal(NIDPAuthenticationService service, Element principalE,
	  boolean lightweight) throws CoreException
	{
		// Nothing here reads the format, provider or authentication; with concise XML,
		// preIdentityParse is the hook that fills those fields.
		super(service, principalE, lightweight);
	}

	/**
	 * Subclass entry point to parse metadata into object
	 *
	 * @param service    Authentication service
	 * @param principalE Serialized form
	 *
	 * @throws CoreException  Parse failure
	 */
	@Override
	protected void preIdentityParse(NIDPAuthenticationService service,
	  Element principalE) throws CoreException
	{
		// Concise counterpart of the full XML constructor, reading the attributes that
		// toXmlConciseInternal writes under the same names.
		m_nameIdFormat = XmlConciseUtil.getAttributeNS(principalE, Namespace.NULL,
		  ATTR_NAME_ID_FORMAT);
		m_providerId = XmlConciseUtil.getAttributeNS(principalE, Namespace.NULL,
		  ATTR_PROVIDER_ID);
		setIdpAuthentication(
		  TrustedProviderAuthentication.fromXmlConcise(service, principalE));
	}

	/**
	 * Return Subject ID from principal
	 * @return Subject ID
	 */
	public String getSubjectId()
	{
		// The subject ID is answered from the GUID, not from the subjectId given to the
		// constructor.
		return getGuid();
	}

	/**
	 * Return Name ID format for SAML
	 * @return NameID format
	 */
	public String getNameIdFormat()
	{
		return m_nameIdFormat;
	}

	/**
	 * Return provider ID
	 * @return Provider ID
	 */
	public String getProviderId()
	{
		return m_providerId;
	}

	/**
	 * Return assertion audience
	 * @return Assertion audience
	 */
	public Collection<? extends String> getAssertionAudience()
	{
		// Callers always receive a collection, empty when no audience was set, so they need no
		// null check.
		return (m_assertionAudience != null) ? m_assertionAudience : Collections.emptyList();
	}

	/**
	 * Set assertion audience
	 * @param assertionAudience  Assertion audience
	 */
	public void setAssertionAudience(Collection<? extends String> assertionAudience)
	{
		// The audience is kept as given and is never written to XML by either serializer, so it
		// does not survive a round trip.
		m_assertionAudience = assertionAudience;
	}

	/**
	 * Return IDP authentication
	 * @return IDP authentication
	 */
	public TrustedProviderAuthentication getIdpAuthentication()
	{
		return m_idpAuthentication;
	}

	/**
	 * Set IDP authentication
	 * @param idpAuthentication  IDP authentication
	 */
	public void setIdpAuthentication(TrustedProviderAuthentication idpAuthentication)
	{
		m_idpAuthentication = idpAuthentication;
	}

	/**
	 * Derived classes are expected to create the appropriate ObjectIdentifier
	 * for the principal but leave this class without knowledge of the specifics.
	 *
	 * @return ObjectIdentifier for this object type
	 */
	@Override
	protected ObjectIdentifier getObjectIdentifier()
	{
		// Unlike ImportedPrincipal, which keys on the GUID alone, the identifier here is built
		// from the whole principal.
		return new IdpPrincipalIdentifier(this);
	}

	/**
	 * Update principal from a value discovered in a data source.
	 * This principal is never updated.
	 *
	 * @param discoveredValue Value in data source
	 * @return Always false
	 */
	@Override
	public boolean update(NIDPPrincipal discoveredValue)
	{
		// A trusted provider principal is never refreshed from a data source.
		return false;
	}

	/**
	 * Return a user's unique identifier
	 * @return User's unique identifier
	 */
	@Override
	public String getUniqueIdentifier()
	{
		// Comes down to the GUID by way of getSubjectId.
		return getSubjectId();
	}

	/**
	 * Default XML element name
	 * @return XML element name
	 */
	@Deprecated
	@Override
	protected QName getDefaultElementName()
	{
		return QNAME;
	}

	/**
	 * Return serialized form of object.
	 *
	 * @param parent         Optional parent node
	 * @param checkAccess    Write the identifying fields only if "SystemAccess" in prop allows it
	 * @param prop           Properties holding "SystemAccess"
	 * @param cachableOnly   Write only cacheable attributes if true
	 *
	 * @return Serialized form
	 */
	@Override
	protected Element toXMLInternal(Element parent, boolean checkAccess,
	  Properties prop, boolean cachableOnly)
	{
		Element principalE = super.toXMLInternal(parent, checkAccess,
		  prop, cachableOnly);

		// Attribute names and order of writing must match what the constructors and
		// preIdentityParse read back.
		XMLUtil.setAttributeNS(principalE, Namespace.NULL, ATTR_NAME_ID_FORMAT,
		  getNameIdFormat());
		XMLUtil.setAttributeNS(principalE, Namespace.NULL, ATTR_PROVIDER_ID,
		  getProviderId());

		// The authentication is optional; when it is null, no authentication data is written and a
		// later parse gets whatever fromXml returns for that element.
		if (getIdpAuthentication() != null)
		{
			getIdpAuthentication().toXML(principalE);
		}

		return principalE;
	}

	/**
	 * Subclass entry point to serialize data out of a class instance
	 *
	 * @param parent      Optional parent object
	 * @param cachableOnly Write only cacheable attributes if true
	 *
	 * @return Serialized form
	 * @throws CoreException             Serialization error
	 * @throws XmlTransformException     Transformation error
	 */
	@Override
	protected Element toXmlConciseInternal(Element parent,
	  boolean cachableOnly) throws XmlTransformException, CoreException
	{
		Element principalE = super.toXmlConciseInternal(parent, cachableOnly);

		// Same attributes as the full XML form, written through the concise utility.
		XmlConciseUtil.setAttributeNS(principalE, Namespace.NULL, ATTR_NAME_ID_FORMAT,
		  getNameIdFormat());
		XmlConciseUtil.setAttributeNS(principalE, Namespace.NULL, ATTR_PROVIDER_ID,
		  getProviderId());

		if (getIdpAuthentication() != null)
		{
			getIdpAuthentication().toXmlConcise(principalE);
		}

		return principalE;
	}

	/**
	 * Add object information to string buffer.
	 *
	 * @param buffer  String buffer
	 * @param level   Indent level
	 * @return String buffer
	 */
	@Override
	public StringBuilder buildString(StringBuilder buffer, int level)
	{
		// Adds fields to the parent's output one indent level deeper; the audience shows as an
		// empty collection when unset.
		buffer = super.buildString(buffer, level);

		StringUtil.toString(buffer, "Name ID format", getNameIdFormat(), level + 1);
		StringUtil.toString(buffer, "Provider identifier", getProviderId(), level +
		  1);
		StringUtil.toStringLabeled(buffer, "Assertion audience",
		  getAssertionAudience(), level + 1);

		return buffer;
	}
}
