package internal.osp.oidp.service.saml.core.protocol;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.NIDPAuthenticationService;
import internal.osp.oidp.service.saml.core.assertion.SAMLAttributeDesignator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * AttributeQuery
 * 
 * 
 */
public final class SAMLPAttributeQuery extends SAMLPSubjectQuery {
	/** The resource this attribute query is issued for */
	private String m_Resource;

	/**
	 * Get the factory for this class
	 * 
	 * @param service
	 * @param securityProperties
	 * @return
	 */
	public static XMLBaseFactory<SAMLPAttributeQuery> getFactory(NIDPAuthenticationService service, Properties securityProperties) {
		return new SAMLPBaseFactory<SAMLPAttributeQuery>("AttributeQuery", service, securityProperties) {
			@Override
			public SAMLPAttributeQuery newInstance(Element elem) {
				return new SAMLPAttributeQuery(elem, getService(), getSecurityProperties());
			}
		};
	}

	/** Holds the attribute designators */
	private final Collection<SAMLAttributeDesignator> m_AttrDesignator = new LinkedList<SAMLAttributeDesignator>();

	/**
	 * Create a new SAML attribute query object.
	 */
	public SAMLPAttributeQuery(NIDPAuthenticationService service, Properties securityProperties) {
		super("AttributeQuery", SAMLPConstants.SAMLP_NS, service, securityProperties);
	}

	/**
	 * @param element 
	 * 
	 */
	private SAMLPAttributeQuery(Element element, NIDPAuthenticationService service, Properties securityProperties) {
		super(element, service, securityProperties);
		// Resource is an optional unqualified attribute; when absent the stored value is null.
		setResource(XMLUtil.getAttributeNS(element, Namespace.NULL, "Resource"));
		// Designators from the element are copied into the internal list, not assigned by
		// reference.
		setAttributeDesignators(newCollection(element, SAMLAttributeDesignator.getFactory(getService(), getSecurityProperties())));
	}

	/**
	 * Set the resource this attribute query is issued for
	 * 
	 * @param resource
	 *            resource to request
	 */
	public void setResource(String resource) {
		m_Resource = resource;
	}

	/**
	 * Get the resource this attribute query is issued for
	 * 
	 * @return resource string, or null if not applicable
	 */
	public String getResource() {
		return m_Resource;
	}

	/**
	 * Add an attribute designator to the query
	 * 
	 * @param adesig
	 *            attribute designator to use in query
	 */
	public void addAttributeDesignator(SAMLAttributeDesignator adesig) {
		// Duplicates are kept; the list preserves insertion order.
		m_AttrDesignator.add(adesig);
	}

	/**
	 * Get the attribute designators this request query should search for.
	 * 
	 * @return collection of attribute designators
	 */
	public Collection<? extends SAMLAttributeDesignator> getAttributeDesignators() {
		// This returns the live internal list, so changes through it alter the query.
		return m_AttrDesignator;
	}

	/**
	 * Set attributes. This is a convenience, equivlent result to calling
	 * {@link #addAttributeDesignator(SAMLAttributeDesignator)}.
	 * 
	 * @param attrs
	 *            attributes to map too.
	 */
	public void setAttributeDesignators(Collection<? extends SAMLAttributeDesignator> attrs) {
		CollectionUtil.copy(m_AttrDesignator, attrs);
	}

	/**
	 * Get a collection of attribute names
	 * 
	 * @return collection of attribute names
	 */
	public Collection<String> getAttributeNames() {
		// Names keep designator order, and duplicates stay.
		Collection<String> names = new ArrayList<String>();
		for (SAMLAttributeDesignator desig : getAttributeDesignators()) {
			names.add(desig.getName());
		}

		return names;
	}

	@Override
	public void validate(ValidationMessages messages) {
		try (ValidationMessages ctx = messages.pushContext(this)) {
            super.validate(ctx);
            // The designators are checked after the subject query's own validation, within the
            // same context.
            validate(ctx, getAttributeDesignators());
        }
	}
	
	@Override
	public Element createElement(final Document root) {
		Element queryElem = super.createElement(root);
		XMLUtil.setAttributeNS(queryElem, Namespace.NULL, "Resource", getResource());
		// Designators are written after the Resource attribute and the subject content added by
		// the superclass.
		append(queryElem, getAttributeDesignators());
		return queryElem;
	}
}
