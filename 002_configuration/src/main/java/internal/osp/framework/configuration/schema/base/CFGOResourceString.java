/*
 * Holds one localized string with an enabled flag: an identifying key, the string value and an
 * encoding type. It reads from and writes to a ResourceString element in the CFGO namespace. The
 * key sits in the key attribute, the encoding in the encoding attribute and the value in the
 * element's text. The setters turn a null value into the empty string and a null encoding into
 * NONE, so neither getter returns null; the key is stored as given. Because the XML constructor is
 * private, code outside the class builds an instance from an element only through the static
 * factory.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.configuration.HasIsEnabledImpl;
import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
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
 * A localized resource string.
 *
 */
public class CFGOResourceString
	extends XMLBase
	implements HasIsEnabled, HasId
	{
	/*************************************************************************/
	// Constants
	/*************************************************************************/

	private static final String TAG_NAME = "ResourceString";

	private static final String ATTR_KEY = "key";
	private static final String ATTR_ENCODING = "encoding";

	/*************************************************************************/
	// Factory
	/*************************************************************************/

	/**
	 * Create a factory instance for creating CFGOResourceString instances.
	 */
	public static XMLBaseFactory<CFGOResourceString> getFactory()
		{
		// Each call returns a new factory bound to the ResourceString tag in the CFGO namespace,
		// whose newInstance reaches the private XML constructor.
		return new XMLBaseFactoryImpl<CFGOResourceString>(CFGOConstants.CFGO_NS, TAG_NAME)
			{
			@Override
			public CFGOResourceString newInstance(Element xmlElement)
				{
				return new CFGOResourceString(xmlElement);
				}
			};
		}

	/*************************************************************************/
	// Members
	/*************************************************************************/

	private final XmlHasIsEnabledImpl m_isEnabledImpl;
	private String m_key;
	private String m_value;
	/**
	 * Initialized to NONE, but every constructor also sets it through setEncoding.
	 */
	private EncodingType m_encoding = EncodingType.NONE;

	/*************************************************************************/
	// Constructors
	/*************************************************************************/

	/**
	 * Construct
	 */
	public CFGOResourceString(String key, String value, EncodingType encoding)
		{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true);

		setKey(key);
		setValue(value);
		setEncoding(encoding);
		}

	/**
	 * Copy Constructor
	 */
	public CFGOResourceString(CFGOResourceString resourceString)
		{
		super(resourceString);

		// The cast selects the overload taking a HasIsEnabledImpl, copying from the source rather
		// than defaulting to enabled.
		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,(HasIsEnabledImpl) resourceString.getIsEnabledImpl());

		setKey(resourceString.getKey());
		setValue(resourceString.getValue());
		// Strings and enum values are immutable, so sharing them with the source leaves the copy
		// independent.
		setEncoding(resourceString.getEncoding());
		}

	/**
	 * Construct from an XML element
	 */
	private CFGOResourceString(Element xmlElement)
		{
		super(xmlElement);

		m_isEnabledImpl = new XmlHasIsEnabledImpl(this,true,xmlElement);

		// A missing encoding attribute falls back to NONE here, and a null result would also
		// become NONE through setEncoding.
		setEncoding(XMLUtil.getEnumAttributeNS(xmlElement, Namespace.NULL, ATTR_ENCODING, EncodingType.NONE));
		setKey(XMLUtil.getAttributeNS(xmlElement, Namespace.NULL, ATTR_KEY));
		// The value comes from the element's text content, not from an attribute.
		setValue(XMLUtil.getText(xmlElement));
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
	 * {@inheritDoc}
	 */
	@Override
	public String getId()
		{
		// The key doubles as the HasId identifier, so setKey also changes what getId returns.
		return getKey();
		}

	/**
	 * Get the identification key
	 */
	public String getKey()
		{
		return m_key;
		}

	/**
	 * Set the identification key
	 */
	public void setKey(String key)
		{
		m_key = key;
		}

	/**
	 * Get the resource string
	 */
	public String getValue()
		{
		return m_value;
		}

	/**
	 * Set the resource string
	 */
	public void setValue(String value)
		{
		// Null becomes the empty string, so getValue never returns null; an empty value is then
		// reported as a warning by validate.
		m_value = value != null ? value : "";
		}

	/**
	 * Set the encoding of resource string (if any).
	 */
	public void setEncoding(EncodingType encoding)
		{
		// Null becomes NONE, so getEncoding never returns null.
		m_encoding = encoding != null ? encoding : EncodingType.NONE;
		}

	/**
	 * Get the encoding of resource string (if any).
	 */
	public EncodingType getEncoding()
		{
		return m_encoding;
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
		StringBuilder sb = new StringBuilder();
		// Picks a label for validation messages. It uses the key when defined. Otherwise it uses
		// the value shortened by toStringEllipsis with a limit of 64, so a long keyless string
		// does not flood the message. Failing both, it uses "<misconfigured>". For example, key
		// "title" yields "title" whatever the value.
		if (StringUtil.isDefined(getKey()))
			{
			sb.append(getKey());
			}
		else if (StringUtil.isDefined(getValue()))
			{
			sb.append(StringUtil.toStringEllipsis(getValue(), 64));
			}
		else
			{
			sb.append("<misconfigured>");
			}
		return sb.toString();
		}

	/**
	 * Shared by all instances: the enabled attribute defaulting to true, a required key attribute,
	 * and an encoding attribute defaulting to NONE.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS =
			CollectionUtil.finalCollection
			(
			ATTR_DEF_ENABLED_DEFAULT_TRUE,
			new AttrDefString(ATTR_KEY,Required.REQUIRED),
			new AttrDefEnum(ATTR_ENCODING, EncodingType.NONE).defaultValue(EncodingType.NONE)
			);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> validationItems)
		{
		Collection<ValidationItem> result = super.getValidationItems(validationItems);
		// A null result from the superclass is returned as is.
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
		// The enabled, encoding and key attributes are written before the value goes in as text,
		// matching what the XML constructor reads.
		getIsEnabledImpl().append(xmlElement);
		XMLUtil.setAttributeNS(xmlElement, Namespace.NULL, ATTR_ENCODING, getEncoding(), EncodingType.NONE);
		XMLUtil.setAttributeNS(xmlElement, Namespace.NULL, ATTR_KEY, getKey());
		XMLUtil.setText(xmlElement, getValue());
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
		// Members are indented one level below the superclass output.
		StringUtil.toString(s, this.getIsEnabledImpl(), indentLevel+1);
		StringUtil.toString(s, "Encoding", this.getEncoding(), indentLevel+1);
		StringUtil.toString(s, "Key", this.getKey(), indentLevel+1);
		StringUtil.toString(s, "Value", this.getValue(), indentLevel+1);
		return s;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(ValidationMessages validationMessages)
		{
		// A disabled string is not validated and adds no messages.
		if (isEnabled())
			{
			try (ValidationMessages vmLocal = validationMessages.pushNestedEntityContext(this))
				{
				super.validate(vmLocal);

				// Since getValue is never null, this catches an empty value; it is only a warning,
				// not an error.
				if (!StringUtil.isDefined(getValue()))
					{
					vmLocal.addWarning("No resource string value.");
					}
				// Comes last so that it sees the superclass messages and the empty-value warning
				// in vmLocal.
				ConfigUtil.disableIfError(this, vmLocal);
				}
			}
		}

	}
