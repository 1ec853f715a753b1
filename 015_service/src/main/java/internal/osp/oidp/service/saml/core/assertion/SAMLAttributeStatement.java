/*
 * Models an attribute statement: a subject statement that carries a list of attribute objects,
 * either built in code or parsed from a DOM element by the factory from getFactory. When parsing,
 * the child attributes are read through getAttributeFactory into the internal list. createElement
 * writes the superclass element and then appends the attributes. validate checks the superclass
 * part and then requires at least one attribute. The finders scan the list in order and return the
 * first attribute whose name matches, optionally limited to one namespace or compared without
 * case.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.service.NIDPAuthenticationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAMLAttributeStatement extends SAMLSubjectStatement
{
	/**
	 * Each call builds a new factory bound to the given service and properties, so every statement
	 * it parses carries them, and getAttributeFactory passes them on to the child attributes.
	 */
	public static XMLBaseFactory<SAMLAttributeStatement> getFactory(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		return new SAMLBaseFactory<SAMLAttributeStatement>("AttributeStatement", service, securityProperties)
		{
			@Override
			public SAMLAttributeStatement newInstance(Element element)
			{
				return new SAMLAttributeStatement(element, getService(), getSecurityProperties());
			}
		};
	}

	/**
	 * The list keeps insertion order and allows duplicates, and callers only ever see it through
	 * the read-only view from getAttributes.
	 */
	private final Collection<SAMLAttribute> m_Attributes = new ArrayList<SAMLAttribute>();

	public SAMLAttributeStatement(final NIDPAuthenticationService service, final Properties securityProperties)
	{
		this(SAMLAssertionConstants.SAML_NS, service, securityProperties);
	}

	public SAMLAttributeStatement(Namespace namespace, NIDPAuthenticationService service, Properties securityProperties)
	{
		super("AttributeStatement", namespace, service, securityProperties);
	}

	private SAMLAttributeStatement(Element element, NIDPAuthenticationService service, Properties securityProperties)
	{
		super(element, service, securityProperties);
		// The child attributes are parsed with the factory from getAttributeFactory, which reads
		// getService and getSecurityProperties, so this step comes after the superclass
		// constructor.
		setAttributes(newCollection(element, getAttributeFactory()));
	}

	public Collection<? extends SAMLAttribute> getAttributes()
	{
		// The view is of the live list, so later calls to addAttribute show through it, but
		// callers cannot modify the list through it.
		return Collections.unmodifiableCollection(m_Attributes);
	}

	public void addAttribute(SAMLAttribute attribute)
	{
		m_Attributes.add(attribute);
	}

	public void setAttributes(Collection<? extends SAMLAttribute> attributes)
	{
		CollectionUtil.copy(m_Attributes, attributes);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);
			// An empty statement is reported as an error, but validation still goes on to check
			// each attribute.
			if (getAttributes().isEmpty())
			{
				context.addError("No attributes. At least one attribute must be provided.");
			}
			validate(context, getAttributes());
		}
	}

	/**
	 * This factory is used by the element constructor to parse child attributes, built from this
	 * statement's own service and security properties.
	 */
	protected XMLBaseFactory<? extends SAMLAttribute> getAttributeFactory()
	{
		return SAMLAttribute.getFactory(getService(), getSecurityProperties());
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		append(element, getAttributes());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int offset)
	{
		builder = super.buildString(builder, offset);
		StringUtil.toString(builder, getSubject(), offset + 1);
		StringUtil.toString(builder, getAttributes(), offset + 1);
		return builder;
	}

	/**
	 * Finds an attribute that has the specified namespace and name.
	 */
	public SAMLAttribute findAttribute(String attrName, String namespace)
	{
		return findAttr(attrName, namespace, false);
	}

	/**
	 * Finds an attribute that has the specified name and any namespace.
	 */
	public SAMLAttribute findAttribute(String attrName)
	{
		return findAttr(attrName, null, false);
	}

	/**
	 * Like findAttribute(String), any namespace matches, but names are compared with
	 * equalsIgnoreCase.
	 */
	public SAMLAttribute findAttributeIgnoreCase(String attrName)
	{
		return findAttr(attrName, null, true);
	}

	/**
	 * The scan is linear and returns the first match in list order, or null when nothing matches.
	 * A null namespace accepts any namespace; otherwise getAttrNamespace must equal it exactly.
	 * For example, searching for "Email" with ignoreCase set finds an attribute named "email", but
	 * without it the search returns null.
	 */
	private SAMLAttribute findAttr(String attrName, String namespace, boolean ignoreCase)
	{
		for (final SAMLAttribute attr : getAttributes())
		{
			if (namespace != null && !attr.getAttrNamespace().equals(namespace))
			{
				continue;
			}

			String name = attr.getName();
			// Only one of these two name checks can succeed on a call, and ignoreCase chooses
			// which.
			if (ignoreCase && name.equalsIgnoreCase(attrName))
			{
				return attr;
			}

			if (!ignoreCase && name.equals(attrName))
			{
				return attr;
			}
		}
		return null;
	}
}
