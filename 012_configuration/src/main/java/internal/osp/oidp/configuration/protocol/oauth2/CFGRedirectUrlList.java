package internal.osp.oidp.configuration.protocol.oauth2;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CFGOUrl;
import internal.osp.framework.configuration.schema.base.CFGOUrlParts;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;RedirectUrlList&gt;: the redirect URIs registered for a client, as URLs and as URL patterns.
 */
public class CFGRedirectUrlList
        extends XMLBase
{
    private static final String TAG_NAME = "RedirectUrlList";

    private static final XMLBaseFactory<CFGRedirectUrlList> FACTORY = new CFGFactoryBase<CFGRedirectUrlList>(TAG_NAME)
    {
        @Override
        public CFGRedirectUrlList newInstance(Element element)
        {
            return new CFGRedirectUrlList(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGRedirectUrlList> getFactory()
    {
        return FACTORY;
    }

    private final List<CFGOUrl> m_urls = new ArrayList<>();
    private final List<CFGOUrlParts> m_urlParts = new ArrayList<>();

    public CFGRedirectUrlList()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    public CFGRedirectUrlList(CFGRedirectUrlList that)
    {
        super(that);
        for (CFGOUrl item : that.m_urls)
        {
            m_urls.add(new CFGOUrl(item));
        }
        for (CFGOUrlParts item : that.m_urlParts)
        {
            m_urlParts.add(new CFGOUrlParts(item));
        }
    }

    private CFGRedirectUrlList(Element element)
    {
        super(element);
        m_urls.addAll(newCollection(element, CFGOUrl.getFactory()));
        m_urlParts.addAll(newCollection(element, CFGOUrlParts.getFactory()));
    }

    public Collection<CFGOUrl> getUrls()
    {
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
     * Retrieves the enabled redirect URLs.
     */
    public Collection<CFGOUrl> getEnabledUrls()
    {
        List<CFGOUrl> result = new ArrayList<>();
        for (CFGOUrl url : m_urls)
        {
            if (url.isEnabled())
            {
                result.add(url);
            }
        }
        return result;
    }

    /**
     * Retrieves the enabled redirect URL patterns.
     */
    public Collection<CFGOUrlParts> getEnabledUrlParts()
    {
        List<CFGOUrlParts> result = new ArrayList<>();
        for (CFGOUrlParts parts : m_urlParts)
        {
            if (parts.isEnabled())
            {
                result.add(parts);
            }
        }
        return result;
    }

    /**
     * Indicates whether exactly one redirect URI is registered (and no pattern), so that a request
     * may leave it out.
     */
    public boolean isSingleRedirectUri()
    {
        return 1 == getEnabledUrls().size() && getEnabledUrlParts().isEmpty();
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        validate(messages, m_urls);
        validate(messages, m_urlParts);
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        append(element, m_urls);
        append(element, m_urlParts);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Urls", m_urls, indent + 1);
        StringUtil.toString(sb, "Url parts", m_urlParts, indent + 1);
        return sb;
    }
}
