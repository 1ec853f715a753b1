package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasIsEnabledImpl;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class manages the data of configuration log message values.
 */
public class CFGOLogMessage extends XMLBase implements HasIsEnabled
{	
	/**
	 * Tag name used for configuration log message.
	 */
	private static final String TAG_NAME    = "LogMessage";

	/**
	 * Attribute name used for the log message text.
	 */
	private static final String ATTR_MESSAGE = "message";

	/** Factory for creating configuration values from XML elements. */
	private static final XMLBaseFactory<CFGOLogMessage> FACTORY = new
		XMLBaseFactoryImpl<CFGOLogMessage>(CFGOConstants.CFGO_NS, TAG_NAME) 
	{
		@Override
		public CFGOLogMessage newInstance(Element elementContext)
		{
			return new CFGOLogMessage(elementContext);
		}
	};
	
	/**
	 * Gets the factory used to create instances of {@link CFGOLogMessage}.
	 * @return the factory used to create instances of 
	 * {@link CFGOLogMessage}.
	 */
	public static XMLBaseFactory<CFGOLogMessage> getFactory()
	{
		return FACTORY;
	}
	
	/**
	 * Allows at most one LogMessage child element; the qualified name comes from the factory, so
	 * FACTORY must be initialized before this field, which its earlier declaration ensures.
	 */
	public static final ValidationItem ZERO_OR_ONE = 
		new ElementDefStaticChild(getFactory().getQName(), Cardinality.ZEROORONE);

	/**
	 * Keeps the enabled flag and writes it as the enabled attribute; it is built with this object
	 * as owner, so it must be created in every constructor.
	 */
	private final XmlHasIsEnabledImpl	m_isEnabledImpl;
	private final String				m_message;
	
	/**
	 * Constructs an instance of a CFGOLogMessage object.
	 * @param message the log message text.
	 */
	public CFGOLogMessage(String message)
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		
		// A message built in code starts enabled.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true);
		m_message = message;
	}

	/**
	 * Constructs a duplicate instance of a CFGOLogMessage object.
	 * @param that the object to be duplicated.
	 */
	public CFGOLogMessage(CFGOLogMessage that)
	{
		super(that);
				
		// Copies the enabled state of the source instead of resetting it to the default.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, (HasIsEnabledImpl) that.getIsEnabledImpl());
		m_message = that.getMessage();
	}

	/**
	 * Constructs an instance of a CFGOLogMessage object from an XML element.
	 * @param elementContext the source data for the object.
	 */
	private CFGOLogMessage(Element elementContext)
	{
		super(elementContext);
		
		// The element's enabled attribute wins; true is used only when the attribute is absent.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this, true, elementContext);
		// The message attribute is not in a namespace; a missing attribute leaves the message as
		// read, and validate reports it.
		m_message = XMLUtil.getAttributeNS(elementContext, Namespace.NULL, ATTR_MESSAGE);
	}
	
	protected XmlHasIsEnabledImpl getIsEnabledImpl()
	{
		return m_isEnabledImpl;
	}
	
	/**
	 * Indicates whether or not the configuration value is enabled or disabled.
	 * @return <code>true</code> if enabled; <code>false</code> otherwise.
	 */
	@Override
	public boolean isEnabled()
	{
		return getIsEnabledImpl().isEnabled();
	}
	
	/**
	 * Change the enabled state of the object.
	 * @param isEnabled the new enabled state of the object.
	 */
	public void setEnabled(boolean isEnabled)
	{
		getIsEnabledImpl().setEnabled(isEnabled);
	}
	
	/**
	 * Gets the log message.
	 * @return the log message.
	 */
	public String getMessage()
	{
		return m_message;
	}

	/**
	 * The message attribute is required and the enabled attribute defaults to true; the collection
	 * is shared by every instance, so callers only add it to their own collection.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = 
			CollectionUtil.finalCollection(new AttrDefItem[]{ATTR_DEF_ENABLED_DEFAULT_TRUE,
					new AttrDefString(ATTR_MESSAGE, Required.REQUIRED)});
	/**
	 * Gets the items used to validate this instance.
	 * @param	validationItems - the collection to manage the validation items.  If
	 *  the current validation items is not <code>null</code>, the validation items
	 *  are added.  If the current validation items is <code>null</code>, nothing
	 *  is added.
	 *	@return	if <code>validationItems</code> parameter is <code>null</code>, then 
	 *  <code>null</code>.  If <code>validationItems</code> parameter is not
	 *  <code>null</code>, then the same collection as <code>validationItems</code> 
	 *  with the validation items for this type added.
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
	{
		if (validationItems != null)
		{
			validationItems.addAll(VALIDATION_DEFINITIONS);
		}
		
		return validationItems;
	}

	/**
	 * Validates that the control contains valid data.
	 *	@param	validationMessages	the collection to manage the validation results.
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
	{
		// A disabled message is never checked, so a disabled entry with no text produces no error.
		if (isEnabled())
		{
			try(ValidationMessages vmsgsLocal = 
					validationMessages.pushNestedEntityContext(this, getLoggableName()))
			{
				// A null message and an undefined message are both reported the same way.
				if (!StringUtil.isDefined(getMessage()))
				{
					vmsgsLocal.addError("Missing message.");
				}				

				// Disable if errors were produced.
				ConfigUtil.disableIfError(this, vmsgsLocal);
			}
		}
	}

	/**
	 * Creates an XML element to represent the configuration.
	 * @param document the base document for the element.
	 * @return the associated element.
	 */
	@Override
	public Element createElement(Document document)
	{
		Element e = super.createElement(document);

		// <LogMessage>
		getIsEnabledImpl().append(e);
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_MESSAGE, m_message);
		return e;
	}
	
	/**
	 * Builds a string (to be used in a log, for instance) for this configuration
	 *	value.
	 *	@param	stringBuilder	the string builder used to build the string.
	 *	@param	tabOffset	the tab offset to indicate the nested level of the 
	 *		object being viewed.
	 *	@return	the string builder that was passed in to add the content to.
	 *	@see java.lang.Object#toString()
	 */
	@Override
	public StringBuilder buildString(StringBuilder stringBuilder, int tabOffset)
	{
		StringBuilder sbRet = super.buildString(stringBuilder, tabOffset);

		StringUtil.toString(sbRet, getIsEnabledImpl(), tabOffset + 1);
		StringUtil.toString(sbRet, "Message", getMessage(), tabOffset + 1);
		
		return sbRet;
	}
}
