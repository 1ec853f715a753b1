/*
 * Models a conditions element: a validity window given by the NotBefore and NotOnOrAfter times, a
 * list of audience restriction conditions, and a list of other conditions. Parsing reads the two
 * time attributes and the audience restriction children through that type's factory; the general
 * condition list is filled only by addCondition and setConditions. createElement writes each time
 * only when it is positive, then appends the audience restrictions and then the other conditions.
 * validate checks both lists and leaves the two times unchecked.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLDateTime;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAMLConditions extends XMLBase
{
	/**
	 * A single stateless factory is shared by all callers, because this type needs no service or
	 * security properties.
	 */
	private static final XMLBaseFactory<SAMLConditions> FACTORY = new SAMLBaseFactory<SAMLConditions>("Conditions")
	{
		@Override
		public SAMLConditions newInstance(Element element)
		{
			return new SAMLConditions(element);
		}
	};

	public static XMLBaseFactory<SAMLConditions> getFactory()
	{
		return FACTORY;
	}

	/**
	 * Each time is held as a long; a value of 0 or below is treated as absent and is left out of
	 * the element.
	 */
	private long m_NotBefore;
	private long m_NotOnOrAfter;

	/**
	 * Both lists keep insertion order, which is the order their elements are appended in
	 * createElement, and callers only see them through read-only views.
	 */
	private final Collection<SAMLAudienceRestrictionCondition> m_AudienceRestrictionConditions = new LinkedList<SAMLAudienceRestrictionCondition>();
	private final Collection<SAMLCondition> m_Conditions = new LinkedList<SAMLCondition>();

	public SAMLConditions()
	{
		super("Conditions", SAMLAssertionConstants.SAML_NS);
	}

	private SAMLConditions(Element element)
	{
		super(element);
		setNotBefore(getDateAttributeNS(element, Namespace.NULL, "NotBefore"));
		setNotOnOrAfter(getDateAttributeNS(element, Namespace.NULL, "NotOnOrAfter"));
		setAudienceRestrictionConditions(newCollection(element, SAMLAudienceRestrictionCondition.getFactory()));
	}

	public long getNotBefore()
	{
		return m_NotBefore;
	}

	public long getNotOnOrAfter()
	{
		return m_NotOnOrAfter;
	}

	public Collection<? extends SAMLCondition> getConditions()
	{
		return Collections.unmodifiableCollection(m_Conditions);
	}

	public void setNotBefore(long notBefore)
	{
		m_NotBefore = notBefore;
	}

	public void setNotOnOrAfter(long notOnOrAfter)
	{
		m_NotOnOrAfter = notOnOrAfter;
	}

	public void addCondition(SAMLCondition condition)
	{
		m_Conditions.add(condition);
	}

	public Collection<? extends SAMLAudienceRestrictionCondition> getAudienceRestrictionConditions()
	{
		return Collections.unmodifiableCollection(m_AudienceRestrictionConditions);
	}

	public void addAudienceRestrictionCondition(SAMLAudienceRestrictionCondition condition)
	{
		m_AudienceRestrictionConditions.add(condition);
	}

	public void setAudienceRestrictionConditions(Collection<? extends SAMLAudienceRestrictionCondition> newConditions)
	{
		CollectionUtil.copy(m_AudienceRestrictionConditions, newConditions);
	}

	public void setConditions(Collection<? extends SAMLCondition> newConditions)
	{
		CollectionUtil.copy(m_Conditions, newConditions);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);
			validate(context, getConditions());
			validate(context, getAudienceRestrictionConditions());
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// For example, with NotBefore at 0 and a positive NotOnOrAfter, only the NotOnOrAfter
		// attribute appears in the element.
		if (getNotBefore() > 0)
		{
			XMLUtil.setAttributeNS(element, Namespace.NULL, "NotBefore", XMLDateTime.xmlEncodeTimeDateString(getNotBefore()));
		}
		if (getNotOnOrAfter() > 0)
		{
			XMLUtil.setAttributeNS(element, Namespace.NULL, "NotOnOrAfter", XMLDateTime.xmlEncodeTimeDateString(getNotOnOrAfter()));
		}
		// Audience restrictions always come before the other conditions among the child elements,
		// whatever order they were added in.
		append(element, getAudienceRestrictionConditions());
		append(element, getConditions());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int offset)
	{
		builder = super.buildString(builder, offset);
		// Only the audience restriction conditions appear in this text form; the two times and the
		// other conditions are not printed.
		StringUtil.toString(builder, getAudienceRestrictionConditions(), offset + 1);
		return builder;
	}
}
