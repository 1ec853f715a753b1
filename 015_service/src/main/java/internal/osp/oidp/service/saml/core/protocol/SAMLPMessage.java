package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.common.xml.w3c.XMLSignable;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml.core.assertion.SAMLAssertionConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML message method on a request or a response.
 */

abstract class SAMLPMessage extends XMLSignable
{
	/** Value to initialize for unknown instant. */
	private static final long			INVALID_INSTANT	= -1L;

	/** Value to initialize for unknown version. */
	private static final int			INVALID_VERSION	= -1;

	/** If we want to communicate SAMLP issues through messages. */
	private final NIDPAuthenticationService	m_service;

	/** The identifier of this message. */
	private final String				m_messageId;

	/** The major version of this assertion. */
	private int							m_majorVersion	= INVALID_VERSION;

	/** The minor version of this assertion. */
	private int							m_minorVersion	= INVALID_VERSION;

	/** The date time of the issue. */
	private long						m_issueInstant	= INVALID_INSTANT;

	/** When true, the signing reference URI is left empty instead of pointing at the message ID. */
	private boolean m_noID=false;

	/**
	 * Specialized constructor used when creating a new message.
	 * 
	 * @param parameters
	 *            Name, value parameters that may contain some protocol info
	 * @param defaultMessageId
	 *            The default message id that will be used if there is no info
	 *            from the parameters
	 * @param messageLocalName
	 *            The local (unqualified element name) that will represent the
	 *            SAMLP message that this object represents
	 * @param namespace
	 *            The namespace the element will use.
	 * @param service
	 *            The service for reporting messages. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with message.
	 * @throws XmlDateInvalidException
	 *             On invalid input parsing.
	 */
	protected SAMLPMessage(final Map<? extends String, ? extends String> parameters, final String defaultMessageId, final String messageLocalName, final Namespace namespace,
						   final NIDPAuthenticationService service, final Properties props) throws XmlDateInvalidException
	{
		// Missing version parameters fall back to 1 and 0, so a request built from an empty
		// parameter map becomes a 1.0 message. A missing issue instant stays at the invalid
		// sentinel, which setIssueInstant later turns into the current time.
		this( defaultMessageId, getParameterInt(parameters, SAMLPConstants.ATTR_SAMLP_MAJVER, 1), getParameterInt(parameters, SAMLPConstants.ATTR_SAMLP_MINVER, 0), getParameterDateTime(parameters,
			SAMLPConstants.ATTR_SAMLP_IINST, INVALID_INSTANT), messageLocalName, namespace, service, props);
	}

	/**
	 * Specialized constructor used when creating a new message.
	 * 
	 * @param majorVersion
	 *            The version of the base SAML document being represented.
	 * @param minorVersion
	 *            The version of the SAML specification of this specific
	 *            document. For example, a request may have a version of 1.1
	 *            within a SAML document that appears as a SAML 1.0 document.
	 * @param messageLocalName
	 *            The local (unqualified element name) that will represent the
	 *            SAMLP message that this object represents
	 * @param namespace
	 *            The namespace the element will use.
	 * @param service
	 *            The service for reporting messages. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with message.
	 */
	protected SAMLPMessage(final int majorVersion, final int minorVersion, final String messageLocalName, final Namespace namespace, final NIDPAuthenticationService service,
						   final Properties props)
	{
		// Each message built this way gets a freshly generated ID. That ID is also written as the
		// RequestID attribute and used as the signing reference.
		this( RandomUtil.generateId(true), majorVersion, minorVersion, messageLocalName, namespace, service, props);
	}

	/**
	 * Specialized constructor used when creating a new message.
	 * 
	 * @param messageId
	 *            The id of the message.
	 * @param majorVersion
	 *            The version of the base SAML document being represented.
	 * @param minorVersion
	 *            The version of the SAML specification of this specific
	 *            document. For example, a request may have a version of 1.1
	 *            within a SAML document that appears as a SAML 1.0 document.
	 * @param messageLocalName
	 *            The local (unqualified element name) that will represent the
	 *            SAMLP message that this object represents
	 * @param namespace
	 *            The namespace the element will use.
	 * @param service
	 *            The service for reporting messages. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with message.
	 */
	protected SAMLPMessage(final String messageId, final int majorVersion, final int minorVersion, final String messageLocalName, final Namespace namespace,
						   final NIDPAuthenticationService service, final Properties props)
	{
		this( messageId, majorVersion, minorVersion, INVALID_INSTANT, messageLocalName, namespace, service, props);
	}

	/**
	 * Specialized constructor used when creating a new message.
	 * 
	 * @param messageId
	 *            The id of the message.
	 * @param majorVersion
	 *            The version of the base SAML document being represented.
	 * @param minorVersion
	 *            The version of the SAML specification of this specific
	 *            document. For example, a request may have a version of 1.1
	 *            within a SAML document that appears as a SAML 1.0 document.
	 * @param issueInstant
	 *            When the message was issued.
	 * @param messageLocalName
	 *            The local (unqualified element name) that will represent the
	 *            SAMLP message that this object represents
	 * @param namespace
	 *            The namespace the element will use.
	 * @param service
	 *            The service for reporting messages. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with message.
	 */
	protected SAMLPMessage(final String messageId, final int majorVersion, final int minorVersion, final long issueInstant, final String messageLocalName, final Namespace namespace,
						   final NIDPAuthenticationService service, final Properties props)
	{
		// The issue instant must go through setIssueInstant rather than straight to the field, so
		// that the -1 sentinel is replaced by the current time.
		this( messageId, messageLocalName, namespace, service, props);
		setIssueInstant(issueInstant);
		setMinorVersion(minorVersion);
		setMajorVersion(majorVersion);

	}

	/**
	 * Specialized constructor used when creating a new message.
	 * 
	 * @param messageId
	 *            The id of the message.
	 * @param localName
	 *            The local (unqualified element name) that will represent the
	 *            SAMLP message that this object represents
	 * @param namespace
	 *            The namespace the element will use.
	 * @param service
	 *            The service for reporting messages. (May be null)
	 * @param properties
	 *            Security properties to be used when dealing with message.
	 */
	protected SAMLPMessage(final String messageId, final String localName, final Namespace namespace, final NIDPAuthenticationService service, final Properties properties)
	{
		// This is the only constructor that sets the final fields for newly built messages.
		// Versions and instant keep their invalid defaults until a caller sets them.
		super(localName, namespace, properties);
		m_service = service;
		m_messageId = messageId;
	}

	/**
	 * Constructor from existing XML.
	 * 
	 * @param root
	 *            The root to construct from.
	 * @param service
	 *            If there are messages that need to be pushed toward runtime
	 *            (May be null)
	 * @param props
	 *            Security properties to be used when dealing with signature.
	 */
	protected SAMLPMessage(final Element root, final NIDPAuthenticationService service, final Properties props)
	{
		// When parsing, the ID comes from the attribute named by the subclass's getIdAttrName,
		// which is an overridable call made during construction.
		super(root, props);
		m_service = service;
		m_messageId = XMLUtil.getAttributeNS(root, Namespace.NULL, getIdAttrName());

		// The instant is assigned directly, bypassing setIssueInstant, so a parsed message keeps
		// whatever the document held and is not silently given the current time.
		m_issueInstant = getDateAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_IINST);
		// An absent or unparsable version attribute leaves -1 here, which validate then reports as
		// missing.
		setMajorVersion(t_getIntegerAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_MAJVER, INVALID_VERSION));
		setMinorVersion(t_getIntegerAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_MINVER, INVALID_VERSION));
	}

	/**
	 * Get the NIDP service implementation for this request/response.
	 * 
	 * @return The service implementation.
	 */
	protected NIDPAuthenticationService getService()
	{
		return m_service;
	}

	/**
	 * Return the name of the ID attribute of this class.
	 * 
	 * @return The name of the ID attribute.
	 */
	public abstract String getIdAttrName();

	/**
	 * Get the message ID.
	 * 
	 * @return The message ID.
	 */
	public String getMessageId()
	{
		return m_messageId;
	}

	/**
	 * Retrieve the major version of this assertion.
	 * 
	 * @return The major version.
	 */
	public int getMajorVersion()
	{
		return m_majorVersion;
	}

	/**
	 * Set the major version.
	 * 
	 * @param majorVersion
	 *            The value to set.
	 */
	public void setMajorVersion(final int majorVersion)
	{
		m_majorVersion = majorVersion;
	}

	/**
	 * Retrieve the minor version of this assertion.
	 * 
	 * @return The minor version.
	 */
	public int getMinorVersion()
	{
		return m_minorVersion;
	}

	/**
	 * Set the minor version.
	 * 
	 * @param minorVersion
	 *            The value to set.
	 */
	public void setMinorVersion(final int minorVersion)
	{
		m_minorVersion = minorVersion;
	}

	/**
	 * Gets the Issue Instant attribute.
	 * 
	 * @return The issue instant in milliseconds.
	 */
	public long getIssueInstant()
	{
		return m_issueInstant;
	}

	/**
	 * Set the issue instant on the message; an invalid instant is replaced by the current time.
	 * 
	 * @param issueInstant
	 *            The value to set.
	 */
	public void setIssueInstant(final long issueInstant)
	{
		// -1 is the only value mapped to "now". Other values such as 0 or negatives are stored as
		// given and caught later by the validate check that rejects instants below 1.
		m_issueInstant = (issueInstant == INVALID_INSTANT) ? System.currentTimeMillis() : issueInstant;
	}

	/**
	 * Mark the message so that no ID reference is used for signing.
	 */
	public void setNoID()
	{
		m_noID=true;
	}

	/**
	 * Whether the message is signed without an ID reference.
	 * 
	 * @return true if no ID reference is used for signing.
	 */
	public boolean isNoID()
	{
		return m_noID;
	}
	@Override
	public void validate(final ValidationMessages msgs)
	{
		try (ValidationMessages vms = msgs.pushContext(this))
		{
			super.validate(vms);

			if (!StringUtil.isDefined(getMessageId()))
			{
				vms.addError("Missing ID.");
			}

			// Anything below 1 is rejected, so an epoch-zero or negative instant counts as
			// missing, not only the -1 sentinel.
			if (getIssueInstant() < 1)
			{
				vms.addError("Missing valid issue instant.");
			}
			if (getMajorVersion() == INVALID_VERSION)
			{
				vms.addError("Missing valid major version value.");
			}
			if (getMinorVersion() == INVALID_VERSION)
			{
				vms.addError("Missing valid minor version value.");
			}
		}
	}

	@Override
	public Element createElement(final Document doc)
	{
		final Element root = super.createElement(doc);
		XMLUtil.declareNamespace(root, SAMLAssertionConstants.SAML_NS);
		XMLUtil.declareNamespace(root, SAMLPConstants.SAMLP_NS);
		// The message ID is written twice, once under the subclass's ID attribute name and once as
		// RequestID on line 538. If the two names are the same, the second write lands on the same
		// attribute.
		XMLUtil.setAttributeNS(root, Namespace.NULL, getIdAttrName(), getMessageId());
		XMLUtil.setAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_MAJVER, getMajorVersion());
		XMLUtil.setAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_MINVER, getMinorVersion());
		XMLUtil.setAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_REQID, getMessageId());
		// A parsed message whose instant stayed at -1 is encoded here as one millisecond before
		// the epoch, because this method does not check the sentinel.
		final String issueString = XMLDateTime.xmlEncodeTimeDateString(new Date(getIssueInstant()));
		XMLUtil.setAttributeNS(root, Namespace.NULL, SAMLPConstants.ATTR_SAMLP_IINST, issueString);

		return root;
	}

	protected String getSigningReferenceURI()
	{
		// Returns an empty URI when setNoID was called. Otherwise it returns a fragment reference,
		// for example ID "abc" gives "#abc".
		String returnMe = "";
		if( !isNoID() )
		{
			returnMe = "#" + getMessageId();
		}

		return returnMe;
	}

	@Override
	public StringBuilder buildString(final StringBuilder results, final int level)
	{
		final StringBuilder returnMe = super.buildString(results, level);
		StringUtil.toString(returnMe, getIdAttrName(), getMessageId(), level + 1);
		StringUtil.toString(returnMe, "Major version", getMajorVersion(), level + 1);
		StringUtil.toString(returnMe, "Minor version", getMinorVersion(), level + 1);

		// Only the exact sentinel is printed as "Invalid". Other values below 1 are shown as
		// instants.
		if (getIssueInstant() == INVALID_INSTANT)
		{
			StringUtil.toString(returnMe, "Issue instant", "Invalid", level + 1);
		}
		else
		{
			StringUtil.toStringInstantWithElapsed(returnMe, "Issue instant", getIssueInstant(), level + 1);
		}

		return returnMe;
	}

	/**
	 * Nice method to parse out the boolean otherwise return a default.
	 * 
	 * @param parameters
	 *            The parameter map.
	 * @param parameterName
	 *            The parameter to lookup.
	 * @param defaultTo
	 *            If no parsed result comes out, return this.
	 * @return The value pulled from the map, or the default.
	 */
	protected static boolean getParameterBool(final Map<String, String> parameters, final String parameterName, final boolean defaultTo)
	{
		final String value = parameters.get(parameterName);

		return StringUtil.parseBoolean(value, defaultTo);
	}

	/**
	 * Nice method to parse out the integer otherwise return a default.
	 * 
	 * @param parameters
	 *            The parameter map.
	 * @param parameterName
	 *            The parameter to lookup.
	 * @param defaultTo
	 *            If no parsed result comes out, return this.
	 * @return The value pulled from the map.
	 */
	protected static int getParameterInt(final Map<? extends String, ? extends String> parameters, final String parameterName, final int defaultTo)
	{
		final String value = parameters.get(parameterName);

		return StringUtil.parseInt(value, defaultTo);
	}

	/**
	 * Nice method to parse out the long otherwise return a default.
	 * 
	 * @param parameters
	 *            The parameter map.
	 * @param parameterName
	 *            The parameter to lookup.
	 * @param defaultTo
	 *            If no parsed result comes out, return this.
	 * @return The value pulled from the map.
	 */
	protected static long getParameterLong(final Map<? extends String, ? extends String> parameters, final String parameterName, final long defaultTo)
	{
		final String value = parameters.get(parameterName);

		return StringUtil.parseLong(value, defaultTo);
	}

	/**
	 * Nice method to parse out the datetime otherwise return a default.
	 * 
	 * @param parameters
	 *            The parameter map.
	 * @param parameterName
	 *            The parameter to lookup.
	 * @param defaultTo
	 *            If no parsed result comes out, return this.
	 * @return The value pulled from the map.
	 * @throws XmlDateInvalidException
	 *             On failure to parse.
	 */
	protected static long getParameterDateTime(final Map<? extends String, ? extends String> parameters, final String parameterName, final long defaultTo)
		throws XmlDateInvalidException
	{
		// Only a missing key yields the default. A present value that fails to parse throws
		// instead of falling back.
		long returnMe = defaultTo;

		final String value = parameters.get(parameterName);

		if (value != null)
		{
			final Calendar parsedDate = XMLDateTime.xmlDecodeTimeDateString(value);
			// Converts the parsed calendar into epoch milliseconds, the unit every instant in this
			// class uses.
			returnMe = parsedDate.getTime().getTime();
		}

		return returnMe;
	}
}
