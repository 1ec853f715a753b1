package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.exception.XmlDateInvalidException;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SAML request generation.
 */
public class SAMLPRequest extends SAMLPAbsRequest
{
	/**
	 * Factory use.
	 * 
	 * @param service
	 *            The service to return instances with.
	 * @param props
	 *            If needed, the security properties to return with.
	 * @return The factory.
	 */
	public static XMLBaseFactory<SAMLPRequest> getFactory(final NIDPAuthenticationService service, final Properties props)
	{
		// The factory matches on the Request element name and hands each parsed instance the
		// service and properties given here.
		return new SAMLPBaseFactory<SAMLPRequest>(SAMLPConstants.ELM_SAMLP_REQUEST, service, props)
		{
			@Override
			public SAMLPRequest newInstance(final Element root)
			{
				return new SAMLPRequest(root, getService(), getSecurityProperties());
			}
		};
	}

	/** Query. */
	private SAMLPSubjectQuery			m_query;

	/** Assertion artifacts. (May bind to query.) */
	private final Collection<String>	m_artifacts	= new ArrayList<String>();

	/**
	 * Constructor that builds parameters out of name = value pairs.
	 * 
	 * @param parameters
	 *            The request parameters.
	 * @param service
	 *            The service to pass back to code where runtime messages need to
	 *            be exposed. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with signature.
	 * @throws XmlDateInvalidException
	 *             On failure to parse an xml datetime.
	 */
	public SAMLPRequest(final Map<? extends String, ? extends String> parameters, final NIDPAuthenticationService service, final Properties props) throws XmlDateInvalidException
	{
		super(parameters, SAMLPConstants.ELM_SAMLP_REQUEST, SAMLPConstants.SAMLP_NS, service, props);
	}

	/**
	 * Main constructor.
	 * 
	 * @param service
	 *            The service to pass back to code where runtime messages need to
	 *            be exposed. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with signature.
	 */
	public SAMLPRequest(final NIDPAuthenticationService service, final Properties props)
	{
		this( SAMLPConstants.ELM_SAMLP_REQUEST, SAMLPConstants.SAMLP_NS, service, props);
	}

	/**
	 * Constructor used to pass in the element name.
	 * 
	 * @param localName
	 *            What the element name should be.
	 * @param ns
	 *            Namespace for the name.
	 * @param service
	 *            The service to pass back to code where runtime messages need to
	 *            be exposed. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with signature.
	 */
	public SAMLPRequest(final String localName, final Namespace ns, final NIDPAuthenticationService service, final Properties props)
	{
		// Messages created this way always start as version 1.0 with a new ID and the current
		// time.
		super(1, 0, localName, ns, service, props);
	}

	/**
	 * Constructor from root.
	 * 
	 * @param root
	 *            The root to parse.
	 * @param service
	 *            The service to pass back to code where runtime messages need to
	 *            be exposed. (May be null)
	 * @param props
	 *            Security properties to be used when dealing with signature.
	 */
	private SAMLPRequest(final Element root, final NIDPAuthenticationService service, final Properties props)
	{
		super(root, service, props);
		// Child elements are scanned in document order. Artifacts seen before a query are
		// collected, and parsing stops at the first attribute query, so later children are
		// ignored.
		final Collection<Element> elements = XMLUtil.getChildElements(root);

		final XMLBaseFactory<SAMLPAttributeQuery> attrQueryFactory = SAMLPAttributeQuery.getFactory(getService(),getSecurityProperties());
		final XMLBaseFactory<SAMLPAuthorizationDecisionQuery> authDecFactory =
			SAMLPAuthorizationDecisionQuery.getFactory(getService(), getSecurityProperties());

		for (final Element element : elements)
		{
			if (SAMLPConstants.QNAME_ASSERTION_ART.matches(element))
			{
				addArtifact(t_getText(element));
				continue;
			}
			else if (attrQueryFactory.matches(element))
			{
				setQuery(attrQueryFactory.newInstance(element));
				break;
			}
			else if (authDecFactory.matches(element))
			{
				// No break follows here, so a later attribute query or authorization decision
				// query replaces this one, and artifacts after it are still collected.
				setQuery(authDecFactory.newInstance(element));
			}
		}
	}

	/**
	 * Are there artifacts?
	 * 
	 * @return true, there are artifacts to get.
	 */
	public boolean haveArtifacts()
	{
		return (!getArtifacts().isEmpty());
	}

	/**
	 * Artifacts may be there or not, and if artifacts, then missing query.
	 * 
	 * @return The artifacts collection.
	 */
	public Collection<? extends String> getArtifacts()
	{
		// Callers get a read-only view of the live list, so later additions show through it but
		// the caller cannot modify it.
		return Collections.unmodifiableCollection(m_artifacts);
	}

	/**
	 * Is there a subject query?
	 * 
	 * @return true if a query was present in the request.
	 */
	public boolean haveQuery()
	{
		return (m_query != null);
	}

	/**
	 * Access to query.
	 * 
	 * @return SAMLPSubjectQuery or null when query not part of the request.
	 */
	public SAMLPSubjectQuery getQuery()
	{
		return m_query;
	}

	/**
	 * Set the artifacts.
	 * 
	 * @param artifacts
	 *            The artifacts.
	 */
	public void setArtifacts(final Collection<? extends String> artifacts)
	{
		// Artifacts are copied into the owned list, so later changes to the caller's collection do
		// not affect this request.
		CollectionUtil.copy(m_artifacts, artifacts);
	}

	/**
	 * Add an artifact.
	 * 
	 * @param artifact
	 *            The artifact.
	 */
	public void addArtifact(final String artifact)
	{
		m_artifacts.add(artifact);
	}

	/**
	 * Set query method.
	 * 
	 * @param query
	 *            The query to set.
	 */
	public void setQuery(final SAMLPSubjectQuery query)
	{
		m_query = query;
	}

	@Override
	public void validate(final ValidationMessages msgs)
	{
		try (ValidationMessages vms = msgs.pushContext(this))
		{
			super.validate(vms);
			// The query may be null because a request can carry artifacts instead.
			validate(vms, getQuery());
		}
	}

	@Override
	public Element createElement(final Document doc)
	{
		final Element returnMe = super.createElement(doc);
		// The query, when present, is appended after the base attributes. Artifacts are written
		// only when there is no query, even if some were added.
		append(returnMe, getQuery());

		// only if no query should we put artifacts in place
		if (!haveQuery())
		{
			// Each artifact becomes its own AssertionArtifact element in the protocol namespace.
			XMLUtil.setAllNS(returnMe, SAMLPConstants.SAMLP_NS, SAMLPConstants.ELM_SAMLP_ASSERTION_ART, getArtifacts());
		}

		return returnMe;
	}

	protected void appendSignatureElement(final Element newSig)
	{
		// the signature goes in as the first child of the root
		XMLUtil.appendFirstChild(getRoot(), newSig);
	}
}
