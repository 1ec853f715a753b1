/*
 * Groups resource strings under one locale, with an enabled flag, and maps to a ResourceStringSet
 * element in the CFGO namespace. Id and name are passed to ConfigIdBase, while the strings live in
 * a ConfigIdAggregator owned by this set. That aggregator is filled from ResourceString children
 * when read from XML and deep-copied by the copy constructor. The locale becomes "*" whenever none
 * is given. validate checks the stored locale, and once it flags it invalid, getLocale and
 * createElement report "*" instead of the raw value. Lookup by key scans the strings and returns
 * the first match.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LocaleUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefLocale;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigIdAggregator;
import internal.atlaslite.jcce.xml.w3c.ConfigIdBase;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A set of localized resource strings.
 *
 */
public class CFGOResourceStringSet
	extends ConfigIdBase
	implements HasIsEnabled
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	private static final String TAG_NAME = "ResourceStringSet";

	private static final String ATTR_LOCALE = "locale";

	/*************************************************************************/
	// Constants
	/*************************************************************************/

	public static final String LOCALE_DEFAULT = "*";

	/**
	 * Public zero-or-more definition of the ResourceStringSet element in the CFGO namespace.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE =
			new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	/*************************************************************************/
	// Factory
	/*************************************************************************/

	/**
	 * Create a factory instance for creating CFGOResourceStringSet instances.
	 */
	public static XMLBaseFactory<CFGOResourceStringSet> getFactory()
		{
		// Each call returns a new factory bound to the ResourceStringSet tag, whose newInstance
		// reaches the private XML constructor.
		return new XMLBaseFactoryImpl<CFGOResourceStringSet>(CFGOConstants.CFGO_NS, TAG_NAME)
			{
			@Override
			public CFGOResourceStringSet newInstance(Element xmlElement)
				{
				return new CFGOResourceStringSet(xmlElement);
				}
			};
		}

	/*************************************************************************/
	// Members
	/*************************************************************************/

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	/**
	 * Each constructor creates it with this set as owner.
	 */
	private final ConfigIdAggregator<CFGOResourceString> m_resourceStrings;
	/**
	 * Starts as "*" until a constructor calls setLocale; the raw value stays here even after
	 * validation finds it invalid.
	 */
	private String m_locale = LOCALE_DEFAULT;
	/**
	 * Set only by validate through setLocaleInvalid and never cleared by setLocale. A flagged set
	 * keeps reporting "*" from getLocale, even after a new locale is set, until
	 * setLocaleInvalid(false) is called.
	 */
	private boolean m_localeInvalid;

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct
	 */
	public CFGOResourceStringSet(String id, String name, String locale)
		{
		super(id, name, TAG_NAME, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true);
		m_resourceStrings = new ConfigIdAggregator<>(this);
		setLocale(locale);
		}

	/**
	 * Copy Constructor
	 */
	public CFGOResourceStringSet(CFGOResourceStringSet resourceStringSet)
		{
		super(resourceStringSet);

		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,(HasIsEnabledImpl) resourceStringSet.getIsEnabledImpl());
		m_resourceStrings = new ConfigIdAggregator<>(this);

		setLocale(resourceStringSet.getLocale());
		// Each child is copied with the CFGOResourceString copy constructor, so the two sets share
		// no child objects and enabling or rekeying a string in one leaves the other unchanged.
		for(CFGOResourceString resourceString : resourceStringSet.getResourceStrings())
			{
			addResourceString(new CFGOResourceString(resourceString));
			}
		}

	/**
	 * Construct from an XML element
	 */
	private CFGOResourceStringSet(Element xmlElement)
		{
		super(xmlElement);

		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true,xmlElement);
		// newCollection uses the CFGOResourceString factory to turn the element's ResourceString
		// children into instances before the locale is read.
		m_resourceStrings = new ConfigIdAggregator<>
				(
				this,
				newCollection(xmlElement, CFGOResourceString.getFactory())
				);
		// A missing or empty locale attribute becomes "*" through setLocale.
		setLocale(XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_LOCALE));
		}

	/*************************************************************************/
	// Methods
	/*************************************************************************/

	/**
	 * Get the collection of resource string configurations.
	 */
	protected ConfigIdAggregator<CFGOResourceString> getResourceStringsAggregator()
		{
		return m_resourceStrings;
		}

	/**
	 * Get the enabled state implementation.
	 */
	protected XmlHasIsEnabledImpl getIsEnabledImpl()
		{
		return m_isEnabledImpl;
		}

	/**
	 * True if an invalid locale was specified during configuration.
	 */
	protected boolean isLocaleInvalid()
		{
		return m_localeInvalid;
		}

	/**
	 * Set whether an invalid locale was specified during configuration.
	 */
	protected void setLocaleInvalid(boolean localeInvalid)
		{
		m_localeInvalid = localeInvalid;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnabled()
		{
		return getIsEnabledImpl().isEnabled();
		}

	/**
	 * Set the enabled state.
	 */
	public void setEnabled(boolean enabled)
		{
		getIsEnabledImpl().setEnabled(enabled);
		}

	/*************************************************************************/
	// Methods
	/*************************************************************************/

	/**
	 * Get the locale identifier. If no valid locale identifier was specified,
	 * locale will default to all locales.
	 */
	public String getLocale()
		{
		// Example: stored locale "de" is returned as "de" until validate flags it invalid, after
		// which "*" is returned.
		return isLocaleInvalid() ? LOCALE_DEFAULT : m_locale;
		}

	/**
	 * Set the locale identifier
	 */
	public void setLocale(String locale)
		{
		m_locale = locale;
		// Null, and anything else StringUtil.isDefined rejects, is replaced with "*", so m_locale
		// always holds a defined value.
		if(!StringUtil.isDefined(m_locale))
			{
			m_locale = LOCALE_DEFAULT;
			}
		}

	/**
	 * Get all resource strings
	 */
	public Collection<? extends CFGOResourceString> getResourceStrings()
		{
		return getResourceStringsAggregator().getValues();
		}

	/**
	 * Get enabled resource strings
	 */
	public Collection<? extends CFGOResourceString> getEnabledResourceStrings()
		{
		// Filters by each string's own enabled state; disabled strings stay in the set and are
		// still returned by getResourceStrings and getResourceString.
		return ConfigUtil.getEnabledInstances(getResourceStrings());
		}

	/**
	 * Set the collection of resource strings
	 */
	public void setResourceStrings(Collection<? extends CFGOResourceString> resourceStrings)
		{
		getResourceStringsAggregator().setValues(resourceStrings);
		}

	/**
	 * Add a resource string
	 */
	public void addResourceString(CFGOResourceString resourceString)
		{
		getResourceStringsAggregator().addValue(resourceString);
		}

	/**
	 * Add a list of resource strings
	 */
	public void addResourceStrings(Collection<? extends CFGOResourceString> resourceStrings)
		{
		// An empty input adds nothing; otherwise each element goes through addResourceString to
		// the aggregator.
		if(!CollectionUtil.isEmpty(resourceStrings))
			{
			for(CFGOResourceString resourceString : resourceStrings)
				{
				addResourceString(resourceString);
				}
			}
		}

	/**
	 * Get a resource string by key
	 * @return null if no match is found
	 */
	public CFGOResourceString getResourceString(String key)
		{
		// An undefined key returns null without scanning. Otherwise the first string whose key
		// equals the argument wins, enabled or not. A string with a null key never matches,
		// because equals is called on the argument.
		if(StringUtil.isDefined(key))
			{
			for(CFGOResourceString resourceString: getResourceStrings())
				{
				if(key.equals(resourceString.getKey()))
					{
					return resourceString;
					}
				}
			}
		return null;
		}

	/**
	 * Get an enabled resource string by key
	 * @return null if no match is found or if the match is disabled
	 */
	public CFGOResourceString getEnabledResourceString(String key)
		{
		CFGOResourceString resourceString = getResourceString(key);
		// Example: if key "title" belongs to a disabled string, getResourceString returns it but
		// this returns null.
		return resourceString != null && resourceString.isEnabled() ? resourceString : null;
		}

	/*************************************************************************/
	// Validation
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getValidationNameQualifier()
		{
		// Label for validation messages: the id from the superclass when defined, otherwise the
		// locale as getLocale reports it, otherwise "<misconfigured>".
		String id = super.getValidationNameQualifier();
		if(StringUtil.isDefined(id))
			{
			return id;
			}
		else if(StringUtil.isDefined(getLocale()))
			{
			return getLocale();
			}
		else
			{
			return "<misconfigured>";
			}
		}

	/**
	 * Shared by all instances: the enabled attribute defaulting to true, a locale attribute
	 * checked as a locale and defaulting to "*", and zero or more ResourceString children named by
	 * CFGOResourceString's factory.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
			CollectionUtil.finalCollection
			(
			ATTR_DEF_ENABLED_DEFAULT_TRUE,
			new AttrDefLocale(ATTR_LOCALE).defaultValue(LOCALE_DEFAULT),
			new ElementDefStaticChild(CFGOResourceString.getFactory().getQName(), Cardinality.ZEROORMORE)
			);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
		{
		Collection<ValidationItem> result = super.getValidationItems(validationItems);
		// A null result from the superclass is returned unchanged.
		if(null != result)
			{
			result.addAll(VALIDATION_DEFINITIONS);
			}
		return result;
		}

	/*************************************************************************/
	// XML Implementation
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element createElement(Document xmlDocument)
		{
		Element xmlElement = super.createElement(xmlDocument);
		getIsEnabledImpl().append(xmlElement);
		// Uses getLocale, so a set flagged invalid by validate is written with "*" rather than its
		// original value.
		XMLUtil.setAttributeNS(xmlElement, Namespace.NULL, ATTR_LOCALE, getLocale());
		// Each string in the aggregator is appended as a child element after the attributes.
		append(xmlElement, getResourceStringsAggregator());
		return xmlElement;
		}

	/*************************************************************************/
	// Object Implementation
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder buildString(StringBuilder s, int indentLevel)
		{
		s = super.buildString(s, indentLevel);
		StringUtil.toString(s, this.getIsEnabledImpl(), indentLevel+1);
		// Shows getLocale, so a flagged locale appears as "*".
		StringUtil.toString(s, "Locale", this.getLocale(), indentLevel+1);
		StringUtil.toString(s, this.getResourceStringsAggregator(), indentLevel+1);
		return s;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
		{
		// A disabled set is not validated, so its locale is never checked or flagged.
		if(isEnabled())
			{
			try(ValidationMessages vmLocal = validationMessages.pushEntityContext(this))
				{
				super.validate(vmLocal);

				// Check locale string
				if (!LocaleUtil.isValidLocale(m_locale, new StringBuilder()))
					{
					setLocaleInvalid(true);
					// In mitigation mode a bad locale is only a warning and the set falls back to
					// "*"; otherwise it is recorded as an error.
					if (vmLocal.isMitigateErrors())
						{
						vmLocal.addWarning("Invalid local specifier: \"" + m_locale + "\". The default (all locales) will be used.");
						}
					else
						{
						vmLocal.addError("Invalid local specifier: \"" + m_locale + "\".");
						}
					}

				// Validate resource strings
				validate(vmLocal, getResourceStringsAggregator());
				// Runs last so that it sees the locale result and whatever the strings' validation
				// added to vmLocal.
				ConfigUtil.disableIfError(this, vmLocal);
				}
			}
		}

	}
