// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.DestinationFileHelper, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where a driver writing to a file puts it: a file name or a directory path.
 */
public class DestinationFileHelper implements CanAppend, HasBuildString
{
	private static final String ATTR_DESTINATIONFILENAME = "destinationFileName";
	private static final String ATTR_DESTINATIONFILEPATH = "destinationFilePath";

	private String m_destinationFileName;
	private String m_destinationFilePath;

	public DestinationFileHelper()
	{
		m_destinationFileName = null;
		m_destinationFilePath = null;
	}

	public DestinationFileHelper(DestinationFileHelper other)
	{
		m_destinationFileName = other.m_destinationFileName;
		m_destinationFilePath = other.m_destinationFilePath;
	}

	/** Reads the settings from the element's attributes; a missing or bad one keeps its default. */
	public DestinationFileHelper(Element element)
	{
		this();
		if (element.hasAttributeNS(null, ATTR_DESTINATIONFILENAME))
			m_destinationFileName = element.getAttributeNS(null, ATTR_DESTINATIONFILENAME);
		if (element.hasAttributeNS(null, ATTR_DESTINATIONFILEPATH))
			m_destinationFilePath = element.getAttributeNS(null, ATTR_DESTINATIONFILEPATH);
	}

	public String getDestinationFileName()
	{
		return m_destinationFileName;
	}

	public void setDestinationFileName(String value)
	{
		m_destinationFileName = value;
	}

	public String getDestinationFilePath()
	{
		return m_destinationFilePath;
	}

	public void setDestinationFilePath(String value)
	{
		m_destinationFilePath = value;
	}

	/** Adds the definitions of the helper's attributes. */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items)
	{
		if (items != null)
		{
			items.add(new AttrDefString(ATTR_DESTINATIONFILENAME));
			items.add(new AttrDefString(ATTR_DESTINATIONFILEPATH));
		}
		return items;
	}

	public void populateMonitorData(Map<String, Object> data)
	{
		data.put("destinationFileName", m_destinationFileName);
		data.put("destinationFilePath", m_destinationFilePath);
	}

	/** Writes the settings that differ from the defaults as attributes of the parent element. */
	public Element append(Node parent)
	{
		Element element = (Element) parent;
		DestinationFileHelper defaults = new DestinationFileHelper();
		if (!Objects.equals(m_destinationFileName, defaults.m_destinationFileName) && m_destinationFileName != null)
			element.setAttributeNS(null, ATTR_DESTINATIONFILENAME, m_destinationFileName);
		if (!Objects.equals(m_destinationFilePath, defaults.m_destinationFilePath) && m_destinationFilePath != null)
			element.setAttributeNS(null, ATTR_DESTINATIONFILEPATH, m_destinationFilePath);
		return element;
	}

	@Override
	public StringBuilder buildString(StringBuilder builder, int depth)
	{
		indent(builder, depth).append("destinationFileName: ").append(m_destinationFileName).append('\n');
		indent(builder, depth).append("destinationFilePath: ").append(m_destinationFilePath).append('\n');
		return builder;
	}

	private static StringBuilder indent(StringBuilder builder, int depth)
	{
		for (int i = 0; i < depth; i++)
			builder.append('\t');
		return builder;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_destinationFileName, m_destinationFilePath);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof DestinationFileHelper))
			return false;
		DestinationFileHelper other = (DestinationFileHelper) obj;
		return Objects.equals(m_destinationFileName, other.m_destinationFileName) && Objects.equals(m_destinationFilePath, other.m_destinationFilePath);
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
