/*
 * Configures a SAML 2 service provider that the identity service trusts, adding a list of
 * authentication source reference ids to the generic trusted SP settings. The list is stored in
 * the authSourceRefs attribute as whitespace-separated ids. The element constructor splits that
 * attribute when parsing, createElement joins the list with single spaces on output, and
 * getValidationItems declares it as a string attribute. Only the copy constructor, the element
 * constructor and the setter write the list, and getAuthSourceRefIds hands out a read-only view of
 * it.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;
import internal.osp.oidp.configuration.xml.schema.CFGTrustedSP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2TrustedSP&gt;: a service provider the identity service trusts over SAML 2.
 */
public class CFGSAML2TrustedSP
        extends CFGTrustedSP<CFGSAML2SPAccessSettings, CFGSAML2SPAttribute>
{
    private static final String TAG_NAME = "SAML2TrustedSP";

    private static final String ATTR_AUTH_SOURCE_REF_IDS = "authSourceRefs";

    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefString(ATTR_AUTH_SOURCE_REF_IDS));

    private static final XMLBaseFactory<CFGSAML2TrustedSP> FACTORY = new CFGFactoryBase<CFGSAML2TrustedSP>(TAG_NAME)
    {
        @Override
        public CFGSAML2TrustedSP newInstance(Element element)
        {
            return new CFGSAML2TrustedSP(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2TrustedSP> getFactory()
    {
        return FACTORY;
    }

    /**
     * Order is kept and duplicates are stored as given; parsing, the setter and output never
     * remove repeats.
     */
    private final List<String> m_authSourceRefIds = new ArrayList<>();

    public CFGSAML2TrustedSP(String id, String displayName)
    {
        super(id, displayName, TAG_NAME);
    }

    public CFGSAML2TrustedSP(CFGSAML2TrustedSP that)
    {
        super(that);
        // Copies the ids into this object's own list, so a later setAuthSourceRefIds call on
        // either object leaves the other unchanged.
        m_authSourceRefIds.addAll(that.m_authSourceRefIds);
    }

    private CFGSAML2TrustedSP(Element element)
    {
        super(element);
        String authSourceRefIdsValue = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_IDS);
        if (StringUtil.isDefined(authSourceRefIdsValue))
        {
            // Trimming first keeps split from producing an empty leading id: " a  b " becomes "a
            // b" and then ["a", "b"].
            m_authSourceRefIds.addAll(Arrays.asList(authSourceRefIdsValue.trim().split("\\s+")));
        }
    }

    public Collection<String> getAuthSourceRefIds()
    {
        // The view reflects later setter calls, and callers can change the list only through
        // setAuthSourceRefIds.
        return Collections.unmodifiableList(m_authSourceRefIds);
    }

    public void setAuthSourceRefIds(Collection<? extends String> values)
    {
        // Replaces the list rather than appending to it; passing null leaves the list empty.
        m_authSourceRefIds.clear();
        if (null != values)
        {
            m_authSourceRefIds.addAll(values);
        }
    }

    @Override
    protected CFGSAML2SPAccessSettings newAccessSettings(CFGSAML2SPAccessSettings that)
    {
        return (null != that) ? new CFGSAML2SPAccessSettings(that) : new CFGSAML2SPAccessSettings();
    }

    @Override
    protected XMLBaseFactory<CFGSAML2SPAccessSettings> getAccessSettingsFactory()
    {
        return CFGSAML2SPAccessSettings.getFactory();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        if (null != result)
        {
            // Adds the authSourceRefs string attribute definition only when the superclass
            // returned a collection.
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // An empty list yields null instead of an empty string. Otherwise ["a", "b"] becomes "a
        // b", which the element constructor splits back into the same two ids, unless an id itself
        // contains whitespace.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_AUTH_SOURCE_REF_IDS, m_authSourceRefIds.isEmpty() ? null : String.join(" ", m_authSourceRefIds));
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Auth source ref ids", m_authSourceRefIds, indent + 1);
        return sb;
    }
}
