/*
 * Holds the settings of the element for a Graph API data source. It adds one optional
 * graphApiVersion attribute to the OAuth 2 client settings kept by the shared base. The factory
 * builds instances from parsed elements through the private element constructor, and createElement
 * writes the attribute back. getEffectiveGraphApiVersion resolves the version actually used by
 * falling back to a fixed default. The copy constructor carries the version string over as it is.
 */
package internal.osp.oidp.configuration.datasource.oauth2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAnnotatedAttrsFactoryBase;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;FacebookDataSource&gt;.
 */
public class CFGFacebookDataSource
        extends CFGOAuth2DataSourceBase<CFGFacebookDataSource>
{
    private static final String TAG_NAME = "FacebookDataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.facebook.data.FacebookDataSource";

    private static final String ATTR_GRAPH_API_VERSION = "graphApiVersion";

    /**
     * Declares graphApiVersion as a plain string attribute, and getValidationItems appends it
     * after the items collected by the base.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_GRAPH_API_VERSION));

    /**
     * newInstance is the only caller of the private element constructor, so every parsed element
     * becomes an instance through this factory.
     */
    private static final XMLBaseFactory<CFGFacebookDataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGFacebookDataSource>(TAG_NAME, CFGFacebookDataSource.class)
    {
        @Override
        public CFGFacebookDataSource newInstance(Element element)
        {
            return new CFGFacebookDataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGFacebookDataSource> getFactory()
    {
        return FACTORY;
    }

    private String m_graphApiVersion;

    public CFGFacebookDataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGFacebookDataSource(CFGFacebookDataSource that)
    {
        super(that);
        m_graphApiVersion = that.m_graphApiVersion;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGFacebookDataSource(Element element)
    {
        super(element);
        // No fallback is passed here, so the stored setting may be empty and the default is
        // applied later by getEffectiveGraphApiVersion.
        m_graphApiVersion = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_GRAPH_API_VERSION);
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the graph api version setting.
     */
    public String getGraphApiVersion()
    {
        return m_graphApiVersion;
    }

    /**
     * Sets the graph api version setting.
     */
    public void setGraphApiVersion(String value)
    {
        m_graphApiVersion = value;
    }

    /**
     * The Graph API version used when none is configured.
     */
    public static final String DEFAULT_GRAPH_API_VERSION = "v2.12";

    /**
     * Returns the stored setting when StringUtil.isDefined accepts it, otherwise
     * DEFAULT_GRAPH_API_VERSION; for example, after setGraphApiVersion("v3.0") this returns
     * "v3.0", while a setting that isDefined rejects gives "v2.12".
     */
    public String getEffectiveGraphApiVersion()
    {
        return StringUtil.isDefined(getGraphApiVersion()) ? getGraphApiVersion() : DEFAULT_GRAPH_API_VERSION;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The base may return null, in which case no items are added and null is passed on to the
        // caller.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Writes the raw setting rather than the effective version, so the default is never stored
        // in the document as if it had been configured.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_GRAPH_API_VERSION, getGraphApiVersion());
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Printed one indent level deeper than the base's own line, so it lines up with the other
        // settings.
        StringUtil.toString(sb, "Graph api version", getGraphApiVersion(), indent + 1);
        return sb;
    }
}
