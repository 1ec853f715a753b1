/*
 * Represents an audience restriction condition as a collection of audience strings held by the
 * ConfigObjectCollection base. getObjectFactory supplies a string factory for Audience elements in
 * the SAML namespace, and newCollection supplies a HashSet to hold the values. The getters and
 * setters forward to the base class's value methods. containsAudience tests one audience, or
 * whether any of several is listed. validate adds an error when no audience is present.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.ConfigObjectCollection;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;

import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Element;

public class SAMLAudienceRestrictionCondition extends ConfigObjectCollection<String>
{
	private static final XMLBaseFactory<SAMLAudienceRestrictionCondition> FACTORY = new SAMLBaseFactory<SAMLAudienceRestrictionCondition>("AudienceRestrictionCondition")
	{
		@Override
		public SAMLAudienceRestrictionCondition newInstance(Element element)
		{
			return new SAMLAudienceRestrictionCondition(element);
		}
	};

	public static XMLBaseFactory<SAMLAudienceRestrictionCondition> getFactory()
	{
		return FACTORY;
	}

	public SAMLAudienceRestrictionCondition()
	{
		super("AudienceRestrictionCondition", SAMLAssertionConstants.SAML_NS);
	}

	protected SAMLAudienceRestrictionCondition(Element element)
	{
		super(element, "AudienceRestrictionCondition", SAMLAssertionConstants.SAML_NS);
	}

	protected ConfigObjectCollection.ObjectFactory<String> getObjectFactory()
	{
		return getStringFactory(SAMLAssertionConstants.SAML_NS, "Audience");
	}

	protected Collection<String> newCollection()
	{
		// Because this is a HashSet, adding the same audience twice keeps only one copy, and
		// iteration order need not match the order the audiences were added.
		return new HashSet<String>();
	}

	public Collection<? extends String> getAudiences()
	{
		return getValues();
	}

	public void setAudiences(Collection<? extends String> audiences)
	{
		setValues(audiences);
	}

	public void addAudience(String audience)
	{
		addValue(audience);
	}

	public boolean containsAudience(String audience)
	{
		// The match is exact and case-sensitive, since it uses the collection's contains.
		return getAudiences().contains(audience);
	}

	/**
	 * Tests whether any of the audiences in <code>audiences</code> is present in this condition.
	 * 
	 * @param audiences
	 *        the audiences to test.
	 * @return <code>true</code> if any of the audiences in <code>audiences</code> is present in this condition, otherwise <code>false</code>.
	 */
	public boolean containsAudience(Collection<? extends String> audiences)
	{
		// A null or empty argument gives false. For example, testing {"a", "b"} against a
		// condition that holds only "b" misses on "a" and returns true on "b".
		if (audiences != null)
		{
			for (String audience : audiences)
			{
				if (containsAudience(audience))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);

			// This check runs after the base class validation, so an empty condition gets this
			// error in addition to any reported by the base class.
			if (getAudiences().isEmpty())
			{
				context.addError("No audience. At least one audience must be provided.");
			}
		}
	}

	protected String getValueLabel()
	{
		return "Audiences";
	}
}
