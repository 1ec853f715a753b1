/*
 * Holds a SAML 2.0 Conditions element: a NotBefore/NotOnOrAfter time window, audience
 * restrictions, generic conditions, a one-time-use marker and a proxy restriction. An instance is
 * either built empty or read from a DOM element through the shared factory. It is then edited
 * through the setters and add methods and turned back into XML by createElement. One-time use
 * counts as on only while m_OneTimeUse is non-null, so both constructors set it first.
 */
package internal.osp.oidp.service.saml2.assertion;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SAML2Conditions extends XMLBase
{
	public static XMLBaseFactory<SAML2Conditions> getFactory()
	{
		return FACTORY;
	}

	/**
	 * Single shared factory for Conditions elements; newInstance passes the element to the private
	 * parsing constructor.
	 */
	private static final XMLBaseFactory<SAML2Conditions> FACTORY =
			new SAML2BaseFactory<SAML2Conditions>("Conditions")
	{
		@Override
		public SAML2Conditions newInstance(Element element)
		{
			return new SAML2Conditions(element);
		}
	};

	/**
	 * Owned lists. Callers read them only through unmodifiable views and change them through the
	 * set and add methods.
	 */
	private final Collection<SAML2Condition> m_Conditions =
			new LinkedList<SAML2Condition>();
	private final Collection<SAML2AudienceRestriction> m_AudienceRestrictions =
			new LinkedList<SAML2AudienceRestriction>();
	private long m_NotBefore;
	private long m_NotOnOrAfter;
	private SAML2OneTimeUse m_OneTimeUse;
	private SAML2ProxyRestriction m_ProxyRestriction;

	/**
	 * A new instance starts with one-time use on, because setOneTimeUse() installs a fresh
	 * SAML2OneTimeUse.
	 */
	public SAML2Conditions()
	{
		super("Conditions", SAML2AssertionConstants.SAML_NS);
		setOneTimeUse();
	}

	private SAML2Conditions(Element element)
	{
		super(element);
		// This default is replaced further down by whatever newInstance returns for a OneTimeUse
		// child, so the parsed result decides isOneTimeUse.
		setOneTimeUse();
		setNotBefore(getDateAttributeNS(element, Namespace.NULL, "NotBefore"));
		setNotOnOrAfter(getDateAttributeNS(element, Namespace.NULL, "NotOnOrAfter"));
		setAudienceRestrictions(newCollection(element,
				SAML2AudienceRestriction.getFactory()));
		setConditions(newCollection(element, SAML2Condition.getFactory()));
		setOneTimeUse(newInstance(element, SAML2OneTimeUse.getFactory()));
		setProxyRestriction(newInstance(element, SAML2ProxyRestriction.getFactory()));
	}

	public long getNotBefore()
	{
		return m_NotBefore;
	}

	public long getNotOnOrAfter()
	{
		return m_NotOnOrAfter;
	}

	public void setNotBefore(long notBefore)
	{
		m_NotBefore = notBefore;
	}

	public void setNotOnOrAfter(long notOnOrAfter)
	{
		m_NotOnOrAfter = notOnOrAfter;
	}

	public SAML2ProxyRestriction getProxyRestriction()
	{
		return m_ProxyRestriction;
	}

	public void setProxyRestriction(SAML2ProxyRestriction proxyRestriction)
	{
		m_ProxyRestriction = proxyRestriction;
	}

	public boolean isOneTimeUse()
	{
		// Passing null to setOneTimeUse(SAML2OneTimeUse) is the only way to turn this off.
		return (m_OneTimeUse != null);
	}

	public void setOneTimeUse()
	{
		setOneTimeUse(new SAML2OneTimeUse());
	}

	public void setOneTimeUse(SAML2OneTimeUse oneTimeUse)
	{
		m_OneTimeUse = oneTimeUse;
	}

	public Collection<? extends SAML2AudienceRestriction>
			getAudienceRestrictions()
	{
		// Read-only view of the live list, so later additions show through it.
		return Collections.unmodifiableCollection(m_AudienceRestrictions);
	}

	public void setAudienceRestrictions(
		Collection<? extends SAML2AudienceRestriction> audienceRestrictions)
	{
		// Moves the given elements into the owned list with CollectionUtil.copy, so the caller's
		// collection is not kept.
		CollectionUtil.<SAML2AudienceRestriction>copy(
				m_AudienceRestrictions, audienceRestrictions);
	}

	public void addAudienceRestriction(
			SAML2AudienceRestriction audienceRestriction)
	{
		m_AudienceRestrictions.add(audienceRestriction);
	}

	public Collection<? extends SAML2Condition> getConditions()
	{
		return Collections.unmodifiableCollection(m_Conditions);
	}

	public void setConditions(Collection<? extends SAML2Condition> conditions)
	{
		CollectionUtil.<SAML2Condition>copy(m_Conditions, conditions);
	}

	public void addCondition(SAML2Condition condition)
	{
		m_Conditions.add(condition);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		// try-with-resources closes the pushed context even if validation throws. Only audience
		// restrictions, conditions and the proxy restriction are checked here; the times and
		// one-time use are not.
		try (ValidationMessages m = messages.pushContext(this))
		{
			super.validate(m);
			validate(m, getAudienceRestrictions());
			validate(m, getConditions());
			validate(m, getProxyRestriction());
		}
	}

	@Override
	public Element createElement(Document document)
	{
		// The base class creates the element. The times, audience restrictions, conditions,
		// one-time use and proxy restriction are then added in that order.
		Element element = super.createElement(document);
		XMLUtil.setDateAttributeNS(element, Namespace.NULL, "NotBefore", getNotBefore(), 0L);
		XMLUtil.setDateAttributeNS(element, Namespace.NULL, "NotOnOrAfter", getNotOnOrAfter(), 0L);
		append(element, getAudienceRestrictions());
		// The times, audience restrictions, conditions, one-time use and proxy restriction are
		// all serialized.
		append(element, getConditions());
		// One-time use and proxy restriction are written when present.
		if (m_OneTimeUse != null)
		{
			element.appendChild(m_OneTimeUse.createElement(document));
		}
		if (m_ProxyRestriction != null)
		{
			element.appendChild(m_ProxyRestriction.createElement(document));
		}
		return element;
	}
}
