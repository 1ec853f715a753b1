/*
 * Holds one attribute value element, a text value plus a type that createElement writes as
 * xsi:type. A value is either built in code from a value and a type, or parsed from DOM through
 * the single shared FACTORY. validate requires a defined value and does not check the type.
 */
package internal.osp.oidp.service.saml.core.assertion;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.saml.WSSAttributeValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SAMLAttributeValue extends XMLBase implements WSSAttributeValue
{
	/**
	 * A single stateless factory is shared by all callers, because this type needs no service or
	 * security properties.
	 */
	private static final XMLBaseFactory<SAMLAttributeValue> FACTORY = new SAMLBaseFactory<SAMLAttributeValue>("AttributeValue")
	{
		@Override
		public SAMLAttributeValue newInstance(Element element)
		{
			return new SAMLAttributeValue(element);
		}
	};

	/**
	 * Gets a factory for building {@link SAMLAttributeValue} objects.
	 * 
	 * @return a factory for creating {@link SAMLAttributeValue} objects.
	 */
	public static XMLBaseFactory<SAMLAttributeValue> getFactory()
	{
		return FACTORY;
	}

	private String m_xsiType;

	private String m_attributeValue;

	public SAMLAttributeValue()
	{
		this(null, null);
	}

	public SAMLAttributeValue(final String value, final String type)
	{
		super("AttributeValue", SAMLAssertionConstants.SAML_NS);
		setValue(value);
		setType(type);
	}

	protected SAMLAttributeValue(Element element)
	{
		super(element);
		// Parsing reads only the element's text content. The type field stays null here, because
		// nothing reads xsi:type back from the element.
		setValue(XMLUtil.getElementTextContent(element));
	}

	@Override
	public String getType()
	{
		return m_xsiType;
	}

	@Override
	public String getValue()
	{
		return m_attributeValue;
	}

	@Override
	public void setType(String type)
	{
		m_xsiType = type;
	}

	@Override
	public void setValue(String value)
	{
		m_attributeValue = value;
	}

	@Override
	public void validate(ValidationMessages messages)
	{
		try (ValidationMessages context = messages.pushContext(this))
		{
			super.validate(context);

			// The value must pass StringUtil.isDefined, so a null value is reported. A value built
			// through the no-argument constructor stays null until setValue is called.
			if (!StringUtil.isDefined(getValue()))
			{
				context.addError("Missing value.");
			}
		}
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		// The type goes into the XML Schema instance namespace as the type attribute, and the
		// value becomes the element's text.
		XMLUtil.setAttributeNS(element, XSI_NS, "type", getType());
		XMLUtil.setText(element, getValue());
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int offset)
	{
		builder = super.buildString(builder, offset);
		StringUtil.toString(builder, "Value", getValue(), offset + 1);
		StringUtil.toString(builder, "Type", getType(), offset + 1);
		return builder;
	}
}
