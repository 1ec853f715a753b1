/*
 * Holds the settings of the element for the generic OAuth 2 data source. It adds a scopeSeparator
 * attribute to the client settings kept by the shared base. The factory parses elements through
 * the private element constructor, createElement writes them back, and buildString prints them. A
 * single space serves as the separator default in three places that must agree: the field
 * initializer, the parse fallback and the write default. The copy constructor copies the separator
 * string together with the base state.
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
 * Configuration element &lt;OAuth2DataSource&gt;.
 */
public class CFGOAuth2DataSource
        extends CFGOAuth2DataSourceBase<CFGOAuth2DataSource>
{
    private static final String TAG_NAME = "OAuth2DataSource";

    private static final String IMPLEMENTATION_CLASS = "internal.osp.oidp.service.source.oauth2.OAuth2DataSource";

    private static final String ATTR_SCOPE_SEPARATOR = "scopeSeparator";

    /**
     * Declares scopeSeparator as a plain string attribute, which getValidationItems appends after
     * the base's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_SCOPE_SEPARATOR));

    private static final XMLBaseFactory<CFGOAuth2DataSource> FACTORY = new CFGAnnotatedAttrsFactoryBase<CFGOAuth2DataSource>(TAG_NAME, CFGOAuth2DataSource.class)
    {
        @Override
        public CFGOAuth2DataSource newInstance(Element element)
        {
            return new CFGOAuth2DataSource(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGOAuth2DataSource> getFactory()
    {
        return FACTORY;
    }

    /**
     * The initializer gives instances built with the id and display name constructor the
     * single-space default; the element constructor then overwrites it with the parsed value.
     */
    private String m_scopeSeparator = " ";

    public CFGOAuth2DataSource(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGOAuth2DataSource(CFGOAuth2DataSource that)
    {
        super(that);
        m_scopeSeparator = that.m_scopeSeparator;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGOAuth2DataSource(Element element)
    {
        super(element);
        // Passes the same single space as the initializer, so parsed instances and newly built
        // ones start from the same separator.
        m_scopeSeparator = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SCOPE_SEPARATOR, " ");
    }

    /**
     * Retrieves the name of the class that implements this configuration.
     */
    public String getJavaClass()
    {
        return IMPLEMENTATION_CLASS;
    }

    /**
     * Retrieves the scope separator setting.
     */
    public String getScopeSeparator()
    {
        return m_scopeSeparator;
    }

    /**
     * Sets the scope separator setting.
     */
    public void setScopeSeparator(String value)
    {
        // Stores the value without any check, so whatever is set here is what createElement and
        // buildString see later.
        m_scopeSeparator = value;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null result from the base is returned unchanged, with nothing added to it.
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
        // Uses the same single-space default as the parse step, which keeps writing and reading
        // the element symmetric.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SCOPE_SEPARATOR, getScopeSeparator(), " ");
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Scope separator", getScopeSeparator(), indent + 1);
        return sb;
    }
}
