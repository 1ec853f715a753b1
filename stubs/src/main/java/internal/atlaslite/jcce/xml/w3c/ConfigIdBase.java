// Replaces outside code: the library's base class of XML-bound objects identified by an id, written from its callers.
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.interfaces.base.HasDisplayName;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.RuleOneOrMoreAttribute;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML-bound object with an "id" attribute (required) and a "displayName" attribute.
 */
public abstract class ConfigIdBase extends XMLBase implements HasId, HasDisplayName
{
	/** The id attribute. */
	protected static final String ATTR_ID = "id";

	/** The display name attribute. */
	protected static final String ATTR_DISPLAY_NAME = "displayName";

	private String m_id;

	private String m_displayName;

	/**
	 * @param id The id.
	 * @param displayName The display name.
	 * @param localName The element name.
	 * @param namespace The element namespace.
	 */
	protected ConfigIdBase(String id, String displayName, String localName, Namespace namespace)
	{
		super(localName, namespace);
		m_id = id;
		m_displayName = displayName;
	}

	/**
	 * @param other The source.
	 */
	protected ConfigIdBase(ConfigIdBase other)
	{
		super(other);
		m_id = other.m_id;
		m_displayName = other.m_displayName;
	}

	/**
	 * Reads id (or the synonym attribute when id is absent) and display name.
	 *
	 * @param element The element.
	 */
	protected ConfigIdBase(Element element)
	{
		super(element);
		String id = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ID);
		if (id == null && getIdAttrSynonym() != null)
		{
			id = XMLUtil.getAttributeNS(element, Namespace.NULL, getIdAttrSynonym());
		}
		m_id = id;
		m_displayName = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME);
	}

	/**
	 * @return Another attribute name accepted for the id when reading, or null.
	 */
	protected String getIdAttrSynonym()
	{
		return null;
	}

	@Override
	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	@Override
	public String getDisplayName()
	{
		return m_displayName;
	}

	public void setDisplayName(String displayName)
	{
		m_displayName = displayName;
	}

	@Override
	protected String getValidationNameQualifier()
	{
		return m_id != null && !m_id.isEmpty() ? m_id : m_displayName;
	}

	@Override
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		Collection<ValidationItem> result = super.getValidationItems(items);
		if (result != null)
		{
			result.add(new AttrDefString(ATTR_DISPLAY_NAME));
			if (getIdAttrSynonym() == null)
			{
				result.add(new AttrDefString(ATTR_ID, Required.REQUIRED));
			}
			else
			{
				AttrDefString id = new AttrDefString(ATTR_ID);
				AttrDefString synonym = new AttrDefString(getIdAttrSynonym());
				result.add(id);
				result.add(synonym);
				result.add(new RuleOneOrMoreAttribute(Arrays.asList(id, synonym)));
			}
		}
		return result;
	}

	@Override
	public Element createElement(Document document)
	{
		Element element = super.createElement(document);
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ID, getId());
		XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_DISPLAY_NAME, getDisplayName());
		return element;
	}

	@Override
	protected void createJson(JSONHandler handler) throws IOException
	{
		super.createJson(handler);
		if (getId() != null)
		{
			handler.name(ATTR_ID).stringValue(getId());
		}
		if (getDisplayName() != null)
		{
			handler.name(ATTR_DISPLAY_NAME).stringValue(getDisplayName());
		}
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int indent)
	{
		StringBuilder result = super.buildString(sb, indent);
		if (getDisplayName() != null)
		{
			for (int i = 0; i <= indent; i++)
			{
				result.append("  ");
			}
			result.append("Display name: ").append(getDisplayName()).append('\n');
		}
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && Objects.equals(m_id, ((ConfigIdBase) obj).m_id)
			&& Objects.equals(m_displayName, ((ConfigIdBase) obj).m_displayName);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() * 31 + Objects.hashCode(m_id);
	}
}
