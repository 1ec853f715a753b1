/*
 * Keeps a list of target URLs inside a TargetWhitelist element, built on top of CFGWhitelistBase.
 * The nested CFGUrlList is a UrlList element whose content CFGUrlListBase handles; this file only
 * gives it a tag name, a factory and constructors. The URL list is never null. Construction,
 * parsing and setUrlList each replace a missing list with an empty one, so createElement and
 * buildString use it without any check.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.oidp.configuration.xml.schema.ui.CFGWhitelistBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The targets the service may redirect to after authentication.
 */
public class CFGTargetWhitelist
        extends CFGWhitelistBase
{
    private static final String TAG_NAME = "TargetWhitelist";

    private static final XMLBaseFactory<CFGTargetWhitelist> FACTORY = new CFGFactoryBase<CFGTargetWhitelist>(TAG_NAME)
    {
        @Override
        public CFGTargetWhitelist newInstance(Element element)
        {
            return new CFGTargetWhitelist(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGTargetWhitelist> getFactory()
    {
        return FACTORY;
    }

    /**
     * Starts as an empty list, so the never-null rule holds from the moment of construction.
     */
    private CFGUrlList m_urlList = new CFGUrlList();

    public CFGTargetWhitelist()
    {
        super(TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGTargetWhitelist(CFGTargetWhitelist that)
    {
        super(that);
        // Copies the list rather than sharing it with the source.
        m_urlList = new CFGUrlList(that.m_urlList);
    }

    /**
     * Creates an instance from its element.
     */
    private CFGTargetWhitelist(Element element)
    {
        super(element);
        CFGUrlList urlList = newInstance(element, CFGUrlList.getFactory());
        // A missing UrlList child gives an empty list rather than null.
        m_urlList = (null != urlList) ? urlList : new CFGUrlList();
    }

    /**
     * Retrieves the manually configured entries; never <code>null</code>.
     */
    public CFGUrlList getUrlList()
    {
        return m_urlList;
    }

    public void setUrlList(CFGUrlList value)
    {
        // Null is replaced by an empty list, which keeps getUrlList non-null.
        m_urlList = (null != value) ? value : new CFGUrlList();
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Always appended, even when empty, because the list is never null.
        append(element, m_urlList);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Url list", m_urlList, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;UrlList&gt;: whole URLs (&lt;Url&gt;) and URL patterns
     * (&lt;UrlParts&gt;) accepted as targets.
     */
    public static class CFGUrlList
            extends CFGUrlListBase
    {
        /**
         * Hides the outer TAG_NAME; inside this class it names the UrlList child.
         */
        private static final String TAG_NAME = "UrlList";

        private static final XMLBaseFactory<CFGUrlList> FACTORY = new CFGFactoryBase<CFGUrlList>(TAG_NAME)
        {
            @Override
            public CFGUrlList newInstance(Element element)
            {
                return new CFGUrlList(element);
            }
        };

        public static XMLBaseFactory<CFGUrlList> getFactory()
        {
            return FACTORY;
        }

        public CFGUrlList()
        {
            super(TAG_NAME);
        }

        public CFGUrlList(CFGUrlList that)
        {
            super(that);
        }

        private CFGUrlList(Element element)
        {
            super(element);
        }
    }
}
