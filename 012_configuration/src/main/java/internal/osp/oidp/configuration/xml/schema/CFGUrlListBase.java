/*
 * Shared base for configuration elements that hold two ordered child lists, whole URLs and URL
 * patterns, in the configuration namespace under a tag name chosen by the subclass. The lists are
 * filled either by parsing an element's children through each child type's factory or through the
 * add methods. They are then validated, serialized and printed in one fixed order: URLs first,
 * then patterns.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.configuration.ConfigUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the lists of URLs: whole URLs (&lt;Url&gt;) and URL patterns (&lt;UrlParts&gt;).
 */
public abstract class CFGUrlListBase
        extends XMLBase
{
    /**
     * Insertion order is kept and is the order of the written child elements; addUrl drops null
     * arguments.
     */
    private final List<CFGOUrl> m_urls = new ArrayList<>();
    private final List<CFGOUrlParts> m_urlParts = new ArrayList<>();

    protected CFGUrlListBase(String tagName)
    {
        super(tagName, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    protected CFGUrlListBase(CFGUrlListBase that)
    {
        super(that);
        // Each URL and pattern is rebuilt through its own copy constructor, so the copy and the
        // original do not share list entries.
        for (CFGOUrl url : that.m_urls)
        {
            m_urls.add(new CFGOUrl(url));
        }
        for (CFGOUrlParts parts : that.m_urlParts)
        {
            m_urlParts.add(new CFGOUrlParts(parts));
        }
    }

    /**
     * Creates an instance from its element.
     */
    protected CFGUrlListBase(Element element)
    {
        super(element);
        // Both lists are read from the children of the same element, one pass per factory.
        m_urls.addAll(newCollection(element, CFGOUrl.getFactory()));
        m_urlParts.addAll(newCollection(element, CFGOUrlParts.getFactory()));
    }

    public Collection<CFGOUrl> getUrls()
    {
        // Read-only view over the live list, so later additions show up in it; changes go through
        // addUrl.
        return Collections.unmodifiableList(m_urls);
    }

    public void addUrl(CFGOUrl value)
    {
        if (null != value)
        {
            m_urls.add(value);
        }
    }

    public Collection<CFGOUrlParts> getUrlParts()
    {
        return Collections.unmodifiableList(m_urlParts);
    }

    public void addUrlParts(CFGOUrlParts value)
    {
        if (null != value)
        {
            m_urlParts.add(value);
        }
    }

    /**
     * Retrieves the enabled URLs.
     */
    public Collection<CFGOUrl> getEnabledUrls()
    {
        // Filtering is done by ConfigUtil over the internal list itself, not over the read-only
        // view.
        return ConfigUtil.getEnabledInstances(m_urls);
    }

    /**
     * Retrieves the enabled URL patterns.
     */
    public Collection<CFGOUrlParts> getEnabledUrlParts()
    {
        return ConfigUtil.getEnabledInstances(m_urlParts);
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        // Base attributes are validated first, then each URL, then each pattern, all into the same
        // messages object.
        validate(messages, m_urls);
        validate(messages, m_urlParts);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Children are appended to the element the base class built, all URLs before all patterns.
        append(element, m_urls);
        append(element, m_urlParts);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Each list is printed one indent level deeper than the element itself.
        StringUtil.toString(sb, "Urls", m_urls, indent + 1);
        StringUtil.toString(sb, "Url parts", m_urlParts, indent + 1);
        return sb;
    }
}
