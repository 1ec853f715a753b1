// Replaces outside code: internal.atlaslite.jcce.logging.driver.configuration.DestinationFileHelper, written from its callers.
package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where a driver writing to a file puts it: a file name or a directory path.
 */
public class DestinationFileHelper extends DriverSettingsHelper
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
		line(builder, depth, "destinationFileName", m_destinationFileName);
		return line(builder, depth, "destinationFilePath", m_destinationFilePath);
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
}
