// Replaces outside code: the library's named configuration value, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.encoding.EncodingType;
import internal.atlaslite.jcce.encoding.EncodingUtil;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A name and a value, written as &lt;NamedValue name="..." encoding="..." secret="..."&gt;value&lt;/NamedValue&gt;.
 * The value is kept plain; in XML it is written in its encoding. Secret values are not shown
 * in descriptions.
 */
public class ConfigNamedValue extends XMLBase implements HasIsEnabled
{
	static final String TAG_NAME = "NamedValue";

	private static final String ATTR_NAME = "name";

	private static final String ATTR_ENCODING = "encoding";

	private static final String ATTR_SECRET = "secret";

	private static final String ATTR_ENABLED = "enabled";

	private final String m_name;

	private final String m_value;

	private final EncodingType m_encoding;

	private final boolean m_secret;

	private final boolean m_enabled;

	/**
	 * @param namespace The element namespace.
	 * @param name The name.
	 * @param value The plain value.
	 * @param encoding How the value is written in XML (null for none).
	 */
	public ConfigNamedValue(Namespace namespace, String name, String value, EncodingType encoding)
	{
		this(namespace, name, value, encoding, false);
	}

	/**
	 * @param secret Whether the value is hidden in descriptions.
	 */
	public ConfigNamedValue(Namespace namespace, String name, String value, EncodingType encoding, boolean secret)
	{
		super(TAG_NAME, namespace);
		m_name = name;
		m_value = value;
		m_encoding = encoding == null ? EncodingType.NONE : encoding;
		m_secret = secret;
		m_enabled = true;
	}

	public ConfigNamedValue(ConfigNamedValue other)
	{
		this(other.getNamespace(), other);
	}

	/**
	 * A copy in another namespace.
	 */
	public ConfigNamedValue(Namespace namespace, ConfigNamedValue other)
	{
		super(TAG_NAME, namespace);
		m_name = other.m_name;
		m_value = other.m_value;
		m_encoding = other.m_encoding;
		m_secret = other.m_secret;
		m_enabled = other.m_enabled;
	}

	ConfigNamedValue(Element element)
	{
		super(element);
		m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
		m_encoding = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_ENCODING, EncodingType.NONE);
		m_secret = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SECRET, false);
		m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, true);
		String text = element.getTextContent() == null ? "" : element.getTextContent();
		String value;
		try
		{
			value = m_encoding == EncodingType.NONE ? text : EncodingUtil.decode(text.trim(), m_encoding, EncodingType.NONE, StandardCharsets.UTF_8);
		}
		catch (RuntimeException e)
		{
			getConstructionMessages().addConstructionError("Value of '" + m_name + "' is not valid " + m_encoding.toXml() + ".");
			value = text;
		}
		m_value = value;
	}

	public String getName()
	{
		return m_name;
	}

	/** @return The plain (decoded) value. */
	public String getValue()
	{
		return m_value;
	}

	public EncodingType getEncoding()
	{
		return m_encoding;
	}

	public boolean isSecret()
	{
		return m_secret;
	}

	@Override
	public boolean isEnabled()
	{
		return m_enabled;
	}

	@Override
	protected String getValidationNameQualifier()
	{
		return m_name;
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		Collection<ValidationItem> result = super.getValidationItems(items);
		if (result != null)
		{
			result.add(new AttrDefString(ATTR_NAME, Required.REQUIRED));
			result.add(new AttrDefEnum(ATTR_ENCODING, EncodingType.NONE).defaultValue(EncodingType.NONE));
			result.add(new AttrDefBoolean(ATTR_SECRET).defaultValue(false));
			result.add(new AttrDefBoolean(ATTR_ENABLED).defaultValue(true));
		}
		return result;
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, getName());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCODING, getEncoding(), EncodingType.NONE);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SECRET, isSecret(), false);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), true);
		if (m_value != null)
		{
			XMLUtil.setText(element, m_encoding == EncodingType.NONE ? m_value
				: EncodingUtil.encode(m_value, m_encoding, EncodingType.NONE, StandardCharsets.UTF_8));
		}
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			sb.append("  ");
		}
		return sb.append(m_name).append(": ").append(m_secret ? "********" : m_value).append(m_enabled ? "" : " (disabled)").append('\n');
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!super.equals(obj))
		{
			return false;
		}
		ConfigNamedValue other = (ConfigNamedValue) obj;
		return Objects.equals(m_name, other.m_name) && Objects.equals(m_value, other.m_value) && m_encoding == other.m_encoding
			&& m_secret == other.m_secret && m_enabled == other.m_enabled;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_name, m_value);
	}
}
