package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.logging.driver.configuration.Filter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilter;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.ConfigXmlCollection;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A collection of stack filter entries together with the filter type (blacklist by default).
 *
 * @see CFGOLoggingDriver
 */
public class CFGOStackFilters
	extends ConfigXmlCollection<CFGOStackFilter>
	implements StackFilter
{
	/** The XML tag for this element. */
	private static final String TAG_NAME = "StackFilters";

	/** The type of the filter entries. */
	private Filter.Type m_filterType;

	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

	/**
	 * Creates an XMLBaseFactory instance for this type.
	 *
	 * @param namespace the namespace for this item.
	 *
	 * @return The <code>XMLBaseFactory</code> instance for this class type.
	 */
	public static XMLBaseFactory<CFGOStackFilters> getFactory(Namespace namespace)
	{
		return (new XMLBaseFactoryImpl<CFGOStackFilters>(namespace, TAG_NAME)
		{
			@Override
			public CFGOStackFilters newInstance(Element element)
			{
				return (new CFGOStackFilters(element));
			}
		});
	}

	/**
	 * Creates a new CFGOStackFilters instance.
	 */
	public CFGOStackFilters()
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);

		setType(null);
	}

	/**
	 * Creates a new CFGOStackFilters object using the values of the specified CFGOStackFilters.
	 *
	 * @param stackFilters The CFGOStackFilters instance from which this instance is to be initially constructed.
	 */
	public CFGOStackFilters(CFGOStackFilters stackFilters)
	{
		super(stackFilters);

		setType(stackFilters.getType());
	}

	/**
	 * Creates a new CFGOStackFilters instance.
	 *
	 * @param element The Element from which to construct this CFGOStackFilters.
	 */
	private CFGOStackFilters(Element element)
	{
		// Items are read by the collection base from the element, using the factory returned by
		// getItemFactory.
		super(element, TAG_NAME, CFGOConstants.CFGO_NS);

		// A missing type attribute means blacklist, the same default that setType applies to null.
		setType(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, "type", Filter.Type.BLACKLIST));
	}

	/** {@inheritDoc} */
	protected XMLBaseFactory<CFGOStackFilter> getItemFactory()
	{
		return (CFGOStackFilter.getFactory());
	}

	public boolean isEmpty()
	{
		// Empty means blacklist with no entries, which filters nothing; a whitelist with no
		// entries still counts, so it is serialized and kept.
		return getType() == Filter.Type.BLACKLIST && getStackFilters().isEmpty();
	}

	public boolean hasStackFilters()
	{
		return (! isEmpty());
	}

	/**
	 * Sets the filter type for these filter entries.
	 *
	 * @param filterType The filter type for these filter entries.
	 */
	public void setType(Filter.Type filterType)
	{
		// Null is stored as blacklist, so getType never returns null.
		m_filterType = (filterType != null) ? filterType : Filter.Type.BLACKLIST;
	}

	/** {@inheritDoc} */
	public Filter.Type getType()
	{
		return (m_filterType);
	}

	/** {@inheritDoc} */
	public Collection<? extends StackFilterEntry> getFilterEntries()
	{
		// Disabled entries are left out here, while getStackFilters returns all of them.
		return (getEnabledStackFilters());
	}

	/**
	 * Gets the stack filters of this collection.
	 *
	 * @return The stack filters of this collection.
	 */
	public Collection<? extends CFGOStackFilter> getStackFilters()
	{
		return (getValues());
	}

	/**
	 * Gets a list of the enabled stack filters.
	 *
	 * @return A list of the enabled stack filters.
	 */
	public Collection<? extends CFGOStackFilter> getEnabledStackFilters()
	{
		return (ConfigUtil.getEnabledInstances(getStackFilters()));
	}

	/**
	 * Removes the specified stack filter from this collection.
	 *
	 * @param stackFilter The stack filters value to remove.
	 *
	 * @return An indicator of whether the item collection was successfully modified.
	 */
	public boolean remove(CFGOStackFilter stackFilter)
	{
		return (removeValue(stackFilter));
	}

	/** {@inheritDoc} */
	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);

		// The type attribute is omitted when it is the blacklist default.
		XMLUtil.setAttributeNS(element, Namespace.NULL, "type", getType(), Filter.Type.BLACKLIST);

		append(element, getStackFilters());

		return (element);
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);

			// Each entry validates itself and may disable itself, so this runs after the
			// collection-level checks.
			validate(context, getStackFilters());
		}
	}

	//Validation
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new ValidationItem[] {
			Filter.ATTR_DEF_TYPE_DEFAULT_BLACKLIST,
			CFGOStackFilter.ELEMENT_DEF_ZERO_OR_MORE });


	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> definitions)
	{
		Collection<ValidationItem> available = super.getValidationItems(definitions);
		if (null != available)
		{
			available.addAll(VALIDATION_DEFINITIONS);
		}

		return (available);
	}

	@Override
	public StringBuilder buildString(StringBuilder stringBuilder, int indentLevel)
	{
		StringBuilder value = super.buildString(stringBuilder, indentLevel);

		StringUtil.toString(value, "Type", getType(), indentLevel + 1);
		StringUtil.toString(value, getStackFilters(), indentLevel + 1);

		return (value);
	}
}
