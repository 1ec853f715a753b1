/*
 * Maps a WS-Policy AppliesTo element to a text value and back. The factory parses a DOM element
 * into an instance whose text is read with XMLUtil.getText. createElement writes that text into a
 * new element, and buildString adds it to the debug form. Instances can also be built directly
 * from a string for output.
 */
package internal.osp.oidp.service.wspolicy.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseWithSub;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.service.wspolicy.WSPConstants;
import internal.osp.oidp.service.wstrust.WSTBaseFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSPAppliesTo extends XMLBaseWithSub
{
    private static final String TAG_NAME = "AppliesTo";

    /**
     * One factory instance is shared by every caller. It is built with the WS-Policy namespace and
     * tag, and the two trailing nulls are passed to WSTBaseFactory as given.
     */
    private static final XMLBaseFactory<WSPAppliesTo> FACTORY = new WSTBaseFactory<WSPAppliesTo>(WSPConstants.WSP_NS, TAG_NAME, null, null)
    {
        @Override
        public WSPAppliesTo newInstance(Element element)
        {
            return new WSPAppliesTo(element);
        }
    };

    private String m_strContentText;

    public static XMLBaseFactory<WSPAppliesTo> getFactory()
    {
        return FACTORY;
    }

    public WSPAppliesTo(String textContents)
    {
        super(TAG_NAME, WSPConstants.WSP_NS);

        setContextText(textContents);
    }

    protected WSPAppliesTo(Element element)
    {
        super(element);

        // The text is captured once at parse time, so later changes to the DOM element are not
        // reflected in this object.
        setContextText(XMLUtil.getText(element));
    }

    public String getContextText()
    {
        return m_strContentText;
    }

    public void setContextText(String text)
    {
        m_strContentText = text;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);

        // Runs after the superclass builds the AppliesTo element, so the text goes into the
        // element that is returned.
        XMLUtil.setText(element, getContextText());

        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int depth)
    {
        StringBuilder ret = super.buildString(builder, depth);

        StringUtil.toString(ret, "Context text", getContextText(), depth + 1);

        return ret;
    }
}
