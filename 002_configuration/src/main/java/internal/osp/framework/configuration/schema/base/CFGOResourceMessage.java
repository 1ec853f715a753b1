/*
 * Models an XML configuration element that refers to a resource string by ID and carries an
 * ordered list of string parameters, for subclasses that supply their own tag name. Each of the
 * three constructors sets up the enabled-state holder, an empty parameter list and the resource
 * ID, then fills the list through setParameters. The values come from arguments, from another
 * instance, or from the resourceId attribute and Parameter child elements. createElement writes
 * that attribute and those children back out. Validation runs only while enabled and uses a nested
 * context named by the resource ID.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Abstract with only protected constructors, so instances exist only through subclasses, each
 * passing the XML tag name its element uses; the constructors that take values place the element
 * in CFGOConstants.CFGO_NS.
 */
public abstract class CFGOResourceMessage
	extends XMLBase
	implements HasIsEnabled
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	protected static final String ATTR_RESOURCE_ID = "resourceId";
	protected static final String TAG_PARAMETER = "Parameter";

	/*************************************************************************/
	// Members
	/*************************************************************************/

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	private final String m_resourceId;
	/**
	 * A private ArrayList that setParameters fills in place and that getParameters hands out only
	 * as a read-only view, so callers can change it only through setParameters.
	 */
	private final Collection<String> m_parameters;

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct
	 */
	protected CFGOResourceMessage(String resourceId, String xmlTagName)
		{
		// Passes null for the parameter collection, leaving it to setParameters.
		this(resourceId, null, xmlTagName);
		}

	/**
	 * Construct
	 */
	protected CFGOResourceMessage(String resourceId, Collection<? extends String> parameters, String xmlTagName)
		{
		super(xmlTagName, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true);
		// The list must exist before setParameters copies into it two lines below.
		m_parameters = new ArrayList<>();

		m_resourceId = resourceId;
		setParameters(parameters);
		}

	/**
	 * Copy Constructor
	 */
	protected CFGOResourceMessage(CFGOResourceMessage message)
		{
		super(message);
		// The source's holder is cast to HasIsEnabledImpl, which selects the constructor overload
		// taking that type rather than the one defaulting to true.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,(HasIsEnabledImpl) message.getIsEnabledImpl());
		m_parameters = new ArrayList<>();

		m_resourceId = message.getResourceId();
		// This object keeps its own ArrayList, so later changes to the source's parameters do not
		// reach it.
		setParameters(message.getParameters());
		}

	/**
	 * Construct from XML data.
	 */
	protected CFGOResourceMessage(Element xmlElement)
		{
		super(xmlElement);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true,xmlElement);
		m_parameters = new ArrayList<>();

		// Read as an unqualified attribute (Namespace.NULL), while Parameter children are looked
		// up in this element's own namespace.
		m_resourceId = XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_RESOURCE_ID);
		setParameters(XMLUtil.getChildValuesNS(xmlElement, this.getNamespace(), TAG_PARAMETER));
		}

	/*************************************************************************/
	// Methods
	/*************************************************************************/

	/**
	 * Get the enabled state implementation.
	 */
	protected XmlHasIsEnabledImpl getIsEnabledImpl()
		{
		return m_isEnabledImpl;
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
	 * Get the ID of the resource string.
	 */
	public String getResourceId()
		{
		return m_resourceId;
		}

	/**
	 * Get the parameters.
	 */
	public Collection<? extends String> getParameters()
		{
		// A read-only view backed by the live list: callers cannot modify it, but they see later
		// setParameters changes.
		return Collections.unmodifiableCollection(m_parameters);
		}

	/**
	 * Set the parameters.
	 */
	public void setParameters(Collection<? extends String> parameters)
		{
		// Fills the existing final list rather than replacing it, so views returned earlier by
		// getParameters show the new contents.
		CollectionUtil.copy(m_parameters, parameters);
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
		// Validation messages for this element are qualified by its resource ID.
		return getResourceId();
		}

	/**
	 * Built once and shared by all instances: the enabled attribute defaulting to true, a required
	 * resourceId attribute, and any number of Parameter children in the CFGO namespace.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
			CollectionUtil.finalCollection
				(
				ATTR_DEF_ENABLED_DEFAULT_TRUE,
				new AttrDefString(ATTR_RESOURCE_ID,Required.REQUIRED),
				new ElementDefStaticChild(TAG_PARAMETER, CFGOConstants.CFGO_NS, Cardinality.ZEROORMORE)
				);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
		{
		Collection<ValidationItem> result = super.getValidationItems(validationItems);
		// A null result from the superclass is passed back unchanged instead of being extended.
		if(result != null)
			{
			result.addAll(VALIDATION_DEFINITIONS);
			}
		return result;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
		{
		// A disabled message is skipped entirely and adds nothing to validationMessages.
		if(isEnabled())
			{
			// try-with-resources closes the nested context when the block ends, even if validation
			// throws.
			try(ValidationMessages vmLocal = validationMessages.pushNestedEntityContext(this))
				{
				super.validate(vmLocal);
				// Runs after super.validate so that it sees every message the superclass recorded
				// in vmLocal.
				ConfigUtil.disableIfError(this, vmLocal);
				}
			}
		}

	/*************************************************************************/
	// XML
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element createElement(Document xmlDocument)
		{
		Element xmlElement = super.createElement(xmlDocument);
		// Attributes are set before Parameter children are appended; each parameter becomes one
		// child, in list order, so parameters ["a", "b"] give two Parameter children, a before b.
		getIsEnabledImpl().append(xmlElement);
		XMLUtil.setAttributeNS(xmlElement, Namespace.NULL, ATTR_RESOURCE_ID, getResourceId());
		XMLUtil.appendChildrenNS(xmlElement, this.getNamespace(), TAG_PARAMETER, getParameters());
		return xmlElement;
		}

	/*************************************************************************/
	// Object
	/*************************************************************************/

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder buildString(StringBuilder s, int indentLevel)
		{
		s = super.buildString(s, indentLevel);
		// Each member line is indented one level deeper than the superclass output.
		StringUtil.toString(s, this.getIsEnabledImpl(), indentLevel+1);
		StringUtil.toString(s, "Resource identifier", this.getResourceId(), indentLevel+1);
		StringUtil.toStringLabeled(s, "Parameters", this.getParameters(), indentLevel+1);
		return s;
		}

	}
