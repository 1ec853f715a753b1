/*
 * Describes a service provider trusted over WS-Federation. CFGTrustedSP keeps the ID, the display
 * name and the rest of the shared state, and this class adds the endpoint and signing-certificate
 * strings, which it also exposes through HasWsFedProviderParams. Its access settings are
 * CFGWsFedSPAccessSettings, and the overrides newAccessSettings and getAccessSettingsFactory tell
 * the generic base how to copy and parse them. Parsing runs through the static factory to the
 * private element constructor. Writing, validation and the text dump each let the superclass act
 * first and then add the endpoint, followed by the certificate.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGAttribute;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedTrustedSP&gt;: a service provider the identity service trusts over WS-Federation.
 */
public class CFGWsFedTrustedSP
        extends CFGTrustedSP<CFGWsFedSPAccessSettings, CFGAttribute>
        implements HasWsFedProviderParams
{
    private static final String TAG_NAME = "WsFedTrustedSP";

    private static final String ATTR_ENDPOINT = "endpoint";

    private static final String ATTR_SIGNING_CERTIFICATE = "signingCertificate";

    /**
     * Both attributes are declared as strings; the definitions are shared by all instances and
     * appended after the superclass's items.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_ENDPOINT),
            new AttrDefString(ATTR_SIGNING_CERTIFICATE));

    /**
     * Bound to the tag name; each parsed element goes to the private constructor, which code
     * outside the class cannot call otherwise.
     */
    private static final XMLBaseFactory<CFGWsFedTrustedSP> FACTORY = new CFGFactoryBase<CFGWsFedTrustedSP>(TAG_NAME)
    {
        @Override
        public CFGWsFedTrustedSP newInstance(Element element)
        {
            return new CFGWsFedTrustedSP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedTrustedSP> getFactory()
    {
        return FACTORY;
    }

    private String m_endpoint;
    private String m_signingCertificate;

    /**
     * The endpoint and the certificate start unset until the setters give them.
     */
    public CFGWsFedTrustedSP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    /**
     * The superclass state is copied first, then both strings by reference; strings cannot change,
     * so the copy and the source stay independent through later setter calls.
     */
    public CFGWsFedTrustedSP(CFGWsFedTrustedSP that)
    {
        super(that);
        m_endpoint = that.m_endpoint;
        m_signingCertificate = that.m_signingCertificate;
    }

    private CFGWsFedTrustedSP(Element element)
    {
        super(element);
        // Read from attributes without namespace, the same names and namespace that createElement
        // writes.
        m_endpoint = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT);
        m_signingCertificate = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SIGNING_CERTIFICATE);
    }

    public String getEndpoint()
    {
        return m_endpoint;
    }

    public void setEndpoint(String value)
    {
        m_endpoint = value;
    }

    public String getSigningCertificate()
    {
        return m_signingCertificate;
    }

    public void setSigningCertificate(String value)
    {
        m_signingCertificate = value;
    }

    /**
     * A null source gives fresh default settings instead of null, so the base always receives an
     * object.
     */
    @Override
    protected CFGWsFedSPAccessSettings newAccessSettings(CFGWsFedSPAccessSettings that)
    {
        return (null != that) ? new CFGWsFedSPAccessSettings(that) : new CFGWsFedSPAccessSettings();
    }

    /**
     * Supplies the parser for the nested access-settings element; the same factory serves
     * CFGWsFedTrustedSPTemplate.
     */
    @Override
    protected XMLBaseFactory<CFGWsFedSPAccessSettings> getAccessSettingsFactory()
    {
        return CFGWsFedSPAccessSettings.getFactory();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // A null result from the superclass is passed on without adding anything.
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
        // Written after the superclass has built the element: the endpoint first, then the signing
        // certificate, both without namespace.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENDPOINT, m_endpoint);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGNING_CERTIFICATE, m_signingCertificate);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Both lines go one indent level deeper than the superclass output.
        StringUtil.toString(sb, "Endpoint", m_endpoint, indent + 1);
        StringUtil.toString(sb, "Signing certificate", m_signingCertificate, indent + 1);
        return sb;
    }
}
