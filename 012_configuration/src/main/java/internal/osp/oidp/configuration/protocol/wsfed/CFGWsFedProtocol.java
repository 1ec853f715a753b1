/*
 * Configures the WS-Federation protocol of the identity service: an optional identity provider
 * part, an optional service provider part and a signMetadata flag that defaults to true. Either
 * part may be null; the copy constructor, validate and createElement all check for that, and the
 * setters accept null to remove a part. The element constructor reads both parts with the
 * inherited newInstance and reads the flag from its attribute. createElement writes all three
 * back, and getValidationItems declares the flag as a boolean attribute.
 */
package internal.osp.oidp.configuration.protocol.wsfed;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.protocol.CFGProtocolSignableBase;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;WsFedProtocol&gt;: the WS-Federation protocol of the identity service.
 */
public class CFGWsFedProtocol
        extends CFGProtocolSignableBase<CFGWsFedIDP, CFGWsFedSP>
{
    private static final String TAG_NAME = "WsFedProtocol";

    private static final String ATTR_SIGN_METADATA = "signMetadata";

    /**
     * This default of true must agree with the field initializer, the parse default and the
     * default passed in createElement; keep all four in step.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_SIGN_METADATA).defaultValue(true));

    private static final XMLBaseFactory<CFGWsFedProtocol> FACTORY = new CFGFactoryBase<CFGWsFedProtocol>(TAG_NAME)
    {
        @Override
        public CFGWsFedProtocol newInstance(Element element)
        {
            return new CFGWsFedProtocol(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGWsFedProtocol> getFactory()
    {
        return FACTORY;
    }

    private CFGWsFedIDP m_wsFedIDP;
    private CFGWsFedSP m_wsFedSP;
    /**
     * Objects built from an id and display name also start at true, the same value an element
     * without the attribute gets.
     */
    private boolean m_signMetadata = true;

    public CFGWsFedProtocol(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGWsFedProtocol(CFGWsFedProtocol that)
    {
        super(that);
        // Copies each present part into a new instance; a null part stays null rather than being
        // replaced by an empty one.
        m_wsFedIDP = (null != that.m_wsFedIDP) ? new CFGWsFedIDP(that.m_wsFedIDP) : null;
        m_wsFedSP = (null != that.m_wsFedSP) ? new CFGWsFedSP(that.m_wsFedSP) : null;
        m_signMetadata = that.m_signMetadata;
    }

    private CFGWsFedProtocol(Element element)
    {
        super(element);
        m_wsFedIDP = newInstance(element, CFGWsFedIDP.getFactory());
        m_wsFedSP = newInstance(element, CFGWsFedSP.getFactory());
        // An element without signMetadata gets true, the same as the field default.
        m_signMetadata = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SIGN_METADATA, true);
    }

    public CFGWsFedIDP getWsFedIDP()
    {
        return m_wsFedIDP;
    }

    public void setWsFedIDP(CFGWsFedIDP value)
    {
        m_wsFedIDP = value;
    }

    public CFGWsFedSP getWsFedSP()
    {
        return m_wsFedSP;
    }

    public void setWsFedSP(CFGWsFedSP value)
    {
        m_wsFedSP = value;
    }

    public boolean isSignMetadata()
    {
        return m_signMetadata;
    }

    public void setSignMetadata(boolean value)
    {
        m_signMetadata = value;
    }

    @Override
    public String getType()
    {
        return "wsfed";
    }

    @Override
    protected String getDefaultJavaClass()
    {
        // Returned as a string, so this module names the implementation class without a
        // compile-time reference to it.
        return "internal.osp.oidp.service.wsfed.WSFedProtocol";
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public void validate(ValidationMessages messages)
    {
        super.validate(messages);
        if (null != m_wsFedIDP)
        {
            // Wrapping the single child in a one-element set lets it go through the same
            // collection-based validate call that list-holding elements use; a missing part is
            // skipped.
            validate(messages, Collections.singleton(m_wsFedIDP));
        }
        if (null != m_wsFedSP)
        {
            validate(messages, Collections.singleton(m_wsFedSP));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        appendIfNotEmpty(element, m_wsFedIDP);
        appendIfNotEmpty(element, m_wsFedSP);
        // Passes true as the default along with the current value, the same default used when
        // parsing.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGN_METADATA, m_signMetadata, true);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Ws fed idp", m_wsFedIDP, indent + 1);
        StringUtil.toString(sb, "Ws fed sp", m_wsFedSP, indent + 1);
        StringUtil.toString(sb, "Sign metadata", Boolean.valueOf(m_signMetadata), indent + 1);
        return sb;
    }
}
