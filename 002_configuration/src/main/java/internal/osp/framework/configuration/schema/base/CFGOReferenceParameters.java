package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.ConfigNamedValues;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XmlHasNamedValues;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds a reference's decorator and named values without its ID or type, and is written as a
 * ReferenceParameters element.
 */
public class CFGOReferenceParameters extends XmlHasNamedValues
{
	/**
	 * Tag name used for configuration reference parameters decorator data.
	 */
	private static final String TAG_NAME = "ReferenceParameters";

	private static final String ATTR_DECORATOR = "decorator";
	
	private String m_decorator;
	
	public CFGOReferenceParameters()
	{
		super(TAG_NAME, CFGOConstants.CFGO_NS);
	}
	
	/**
	 * A null reference gives empty parameters. Each group of named values is copied, so later
	 * edits do not reach the reference.
	 */
	public CFGOReferenceParameters(final CFGOReference reference)
	{
		this();
		if(reference != null)
		{
			setDecorator(reference.getDecorator());
			// The raw cast is needed to treat the returned groups as ConfigNamedValues.
			for(final ConfigNamedValues namedValues : (Iterable<ConfigNamedValues>) (Iterable) reference.getAllNamedValuesTypes())
			{
				setNamedValues(new ConfigNamedValues(namedValues));
			}
		}
	}
	
	public CFGOReferenceParameters(final CFGOReferenceParameters that)
	{
		super(that);
		// The decorator is set here because the base copy covers only the named values.
		setDecorator(that.getDecorator());
	}
	
	private CFGOReferenceParameters(final Element elementContext)
	{
		super(elementContext);
		setDecorator(XMLUtil.getAttributeNS(elementContext, Namespace.NULL, ATTR_DECORATOR));
	}

	/**
	 * Determines whether the parameters have any values.
	 * @return <code>true</code> if no parameters exist; otherwise, <code>false</code>.
	 */
	@Override
	public boolean isEmpty()
	{
		// The parameters count as empty only when both the decorator and the named values are
		// absent.
		return !StringUtil.isDefined(getDecorator()) && super.isEmpty();
	}

	/**
	 * Gets the decorator for the reference.
	 * @return the decorator for the reference; can be <code>null</code>.
	 */
	public String getDecorator()
	{
		return m_decorator;
	}
	
	/**
	 * Sets the decorator for the reference.
	 * @param decorator The decorator for the reference; can be <code>null</code>.
	 */
	public void setDecorator(final String decorator)
	{
		m_decorator = decorator;
	}
	
	/**
	 * Creates an XML element to represent the object.
	 * @param document the base document for the element.
	 * @return the associated element.
	 */
	@Override
	public Element createElement(Document document)
	{
		Element e = super.createElement(document);
		XMLUtil.setAttributeNS(e, Namespace.NULL, ATTR_DECORATOR, getDecorator());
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

		StringUtil.toString(sbRet, "Decorator", getDecorator(), tabOffset + 1);
		
		return sbRet;
	}
}
