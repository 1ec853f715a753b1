package internal.osp.framework.configuration.schema.logging;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;
import internal.osp.framework.configuration.schema.base.CFGOConstants;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A stack filter entry, identified by a package name and optionally a class and method name.
 *
 * @see internal.atlaslite.jcce.logging.driver.configuration.StackFilterEntry
 */
public class CFGOStackFilter
	extends XMLBase
	implements StackFilterEntry, HasIsEnabled
{
	/** The XML tag for this element. */
	private static final String TAG_NAME = "StackFilter";

	/** The name of the attribute holding the package name of the filter entry. */
	private static final String ATTR_PACKAGE = "package";

	/** The name of the attribute holding the class name of the filter entry. */
	private static final String ATTR_CLASS = "class";

	/** The name of the attribute holding the method name of the filter entry. */
	private static final String ATTR_METHOD = "method";

	/** The isEnabled-ness of this item. */
	private final XmlHasIsEnabledImpl m_isEnabledImpl;

	/** The name of the package for this stack filter. */
	private String m_packageName;

	/** The name of the class for this stack filter. */
	private String m_className;

	/** The name of the method for this stack filter. */
	private String m_methodName;

	/**
	 * Stack filter entries may appear any number of times inside their collection element.
	 */
	public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_MORE = new ElementDefStaticChild(TAG_NAME, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE);

	/** The factory instance for this element. */
	private static final XMLBaseFactory<CFGOStackFilter> FACTORY =
		new XMLBaseFactoryImpl<CFGOStackFilter>(CFGOConstants.CFGO_NS, TAG_NAME)
		{
			/** {@inheritDoc} */
			@Override
			public CFGOStackFilter newInstance(Element element)
			{
				return (new CFGOStackFilter(element));
			}
		};

	/**
	 * Gets the <code>XMLBaseFactory</code> instance for this object type.
	 *
	 * @return Object factory for instances of this class.
	 */
	public static XMLBaseFactory<CFGOStackFilter> getFactory()
	{
		return (FACTORY);
	}

	/**
	 * Creates a new StackFilter that assumes the specified package name.
	 *
	 * @param packageName The name of the package for this stack filter.
	 */
	public CFGOStackFilter(String packageName)
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);

		// Filters built in code start enabled; the package is the only value set here.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);

		setPackageName(packageName);
	}

	/**
	 * Clone constructor. Performs a deep clone.
	 *
	 * @param stackFilter The CFGOStackFilter object to clone.
	 */
	public CFGOStackFilter(CFGOStackFilter stackFilter)
	{
		super(stackFilter);

		// The enabled state is copied from the source instead of shared, so toggling the clone
		// leaves the original unchanged.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl)stackFilter.getIsEnabledImpl());
		setPackageName(stackFilter.getPackageName());
		setClassName(stackFilter.getClassName());
		setMethodName(stackFilter.getMethodName());
	}

	/**
	 * Creates a new CFGOStackFilter instance.
	 *
	 * @param element The element from which to construct this CFGOStackFilter.
	 */
	private CFGOStackFilter(Element element)
	{
		super(element);

		// Enabled defaults to true unless the element carries its own enabled setting.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, element);

		// Class and method are optional, so they may be null here; package is required by the
		// validation definitions below.
		setPackageName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_PACKAGE));
		setClassName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CLASS));
		setMethodName(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_METHOD));
	}

	/**
	 * Gets the isEnabled implementation for this item.
	 *
	 * @return The isEnabled implementation for this item.
	 */
	protected XmlHasIsEnabledImpl getIsEnabledImpl()
	{
		return (m_isEnabledImpl);
	}

	@Override
	public boolean isEnabled()
	{
		return (getIsEnabledImpl().isEnabled());
	}

    public void setEnabled(boolean newEnabled)
	{
		getIsEnabledImpl().setEnabled(newEnabled);
	}

	/**
	 * Gets the name of the package for this stack filter.
	 *
	 * @return The name of the package for this stack filter.
	 */
	public String getPackageName()
	{
		return (m_packageName);
	}

	/**
	 * Sets the name of the package for this stack filter.
	 *
	 * @param packageName The name of the package for this stack filter.
	 */
	public void setPackageName(String packageName)
	{
		m_packageName = packageName;
	}

	/**
	 * Gets the name of the class for this stack filter.
	 *
	 * @return The name of the class for this stack filter.
	 */
	public String getClassName()
	{
		return (m_className);
	}

	/**
	 * Sets the name of the class for this stack filter.
	 *
	 * @param className The name of the class for this stack filter.
	 */
	public void setClassName(String className)
	{
		m_className = className;
	}

	/**
	 * Gets the name of the method for this stack filter.
	 *
	 * @return The name of the method for this stack filter.
	 */
	public String getMethodName()
	{
		return (m_methodName);
	}

	/**
	 * Sets the name of the method for this stack filter.
	 *
	 * @param methodName The name of the method for this stack filter.
	 */
	public void setMethodName(String methodName)
	{
		m_methodName = methodName;
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);

		// The enabled marker is written before the name attributes, so it comes first on the
		// element.
		getIsEnabledImpl().append(element);

		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PACKAGE, getPackageName());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_CLASS, getClassName());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_METHOD, getMethodName());

		return (element);
	}

	@Override
	protected String getValidationNameQualifier() {
		return ("Stack Filter");
	}

	@Override
	public void validate(ValidationMessages messages) {
		try (ValidationMessages context = messages.pushNestedEntityContext(this)) {
			super.validate(context);

			// A filter that fails validation is switched off instead of rejected, so
			// getEnabledStackFilters leaves it out at runtime.
			ConfigUtil.disableIfError(this, context);
		}
	}

	//Validation
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefString[] {
			new AttrDefString(ATTR_PACKAGE, Required.REQUIRED),
			new AttrDefString(ATTR_CLASS),
			new AttrDefString(ATTR_METHOD) });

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

	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		int hash = super.hashCode();
		// These are hashed case-sensitively although equals ignores case. Two filters differing
		// only in case are equal but may hash differently, which matters for hash-based
		// collections.
		hash = HashCodeUtil.hash(hash, getPackageName());
		hash = HashCodeUtil.hash(hash, getClassName());
		hash = HashCodeUtil.hash(hash, getMethodName());
		return (hash);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return (true);
		}

		if (! super.equals(other))
		{
			return (false);
		}

		if (!(other instanceof CFGOStackFilter))
		{
			return (false);
		}

		CFGOStackFilter otherStackFilter = (CFGOStackFilter)other;

		// Each name is compared ignoring case; two null names also count as matching.
		return (StringUtil.areReferencesEqualIgnoreCase(getPackageName(), otherStackFilter.getPackageName()))
			&& (StringUtil.areReferencesEqualIgnoreCase(getClassName(), otherStackFilter.getClassName()))
			&& (StringUtil.areReferencesEqualIgnoreCase(getMethodName(), otherStackFilter.getMethodName()));
	}

	@Override
	public StringBuilder buildString(StringBuilder buffer, int tab)
	{
		StringBuilder value = super.buildString(buffer, tab);

		StringUtil.toString(value, getIsEnabledImpl(), tab + 1);
		StringUtil.toString(value, "Package", getPackageName(), tab + 1);
		StringUtil.toString(value, "Class", getClassName(), tab + 1);
		StringUtil.toString(value, "Method", getMethodName(), tab + 1);

		return (value);
	}
}
