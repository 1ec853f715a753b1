/*
 * Stores five boolean switches, of which only signAssertions defaults to true, and one optional
 * string, on top of the attribute list kept by CFGSAML2AccessSettings. Each boolean's default
 * appears in four places: the validation definitions, the field initializers, the parsing calls
 * and the element-writing calls. These must agree so that a missing XML attribute and a newly
 * constructed instance mean the same thing. The list of CFGSAML2SPAttribute entries is inherited;
 * this class supplies that list's factory and copy hook and adds lookups over its enabled entries.
 */
package internal.osp.oidp.configuration.protocol.saml2;

import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.oidp.configuration.attr.transform.CFGAttrTransformation;
import internal.osp.oidp.configuration.xml.schema.CFGFactoryBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;SAML2SPAccessSettings&gt;: how the identity service serves a trusted SAML 2 service provider.
 */
public class CFGSAML2SPAccessSettings
        extends CFGSAML2AccessSettings<CFGSAML2SPAccessSettings, CFGSAML2SPAttribute>
{
    private static final String TAG_NAME = "SAML2SPAccessSettings";

    private static final String ATTR_ENCRYPT_ASSERTIONS = "encryptAssertions";

    private static final String ATTR_SIGN_ASSERTIONS = "signAssertions";

    private static final String ATTR_PROXY_REQ_FROM_SPS = "proxyReqFromSPs";

    private static final String ATTR_EXCLUDE_DESTINATION_FROM_AUDIENCES = "excludeDestinationFromAudiences";

    private static final String ATTR_OMIT_DECL_REF = "omitDeclRef";

    private static final String ATTR_SECURITY_TOKEN_MODIFIER_ATTRIBUTE = "securityTokenModifierAttribute";

    /**
     * Declares the XML attributes this element accepts, with their defaults. The same defaults are
     * repeated in the fields, the parsing constructor and createElement, so changing one here
     * means changing all four places.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENCRYPT_ASSERTIONS).defaultValue(false),
            new AttrDefBoolean(ATTR_SIGN_ASSERTIONS).defaultValue(true),
            new AttrDefBoolean(ATTR_PROXY_REQ_FROM_SPS).defaultValue(false),
            new AttrDefBoolean(ATTR_EXCLUDE_DESTINATION_FROM_AUDIENCES).defaultValue(false),
            new AttrDefBoolean(ATTR_OMIT_DECL_REF).defaultValue(false),
            new AttrDefString(ATTR_SECURITY_TOKEN_MODIFIER_ATTRIBUTE));

    private static final XMLBaseFactory<CFGSAML2SPAccessSettings> FACTORY = new CFGFactoryBase<CFGSAML2SPAccessSettings>(TAG_NAME)
    {
        @Override
        public CFGSAML2SPAccessSettings newInstance(Element element)
        {
            return new CFGSAML2SPAccessSettings(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGSAML2SPAccessSettings> getFactory()
    {
        return FACTORY;
    }

    /**
     * The initial values give a default-constructed instance the same settings as an element that
     * carries none of these attributes.
     */
    private boolean m_encryptAssertions = false;
    private boolean m_signAssertions = true;
    private boolean m_proxyReqFromSPs = false;
    private boolean m_excludeDestinationFromAudiences = false;
    private boolean m_omitDeclRef = false;
    /**
     * Has no default, so it stays null unless it is parsed or set.
     */
    private String m_securityTokenModifierAttribute;

    public CFGSAML2SPAccessSettings()
    {
        super(TAG_NAME);
    }

    /**
     * The flags are primitives and the string is immutable, so the copy shares no mutable state
     * that this class adds.
     */
    public CFGSAML2SPAccessSettings(CFGSAML2SPAccessSettings that)
    {
        super(that);
        m_encryptAssertions = that.m_encryptAssertions;
        m_signAssertions = that.m_signAssertions;
        m_proxyReqFromSPs = that.m_proxyReqFromSPs;
        m_excludeDestinationFromAudiences = that.m_excludeDestinationFromAudiences;
        m_omitDeclRef = that.m_omitDeclRef;
        m_securityTokenModifierAttribute = that.m_securityTokenModifierAttribute;
    }

    /**
     * Each boolean is read with the same default that is passed as the last argument: an element
     * without signAssertions yields true, and one without encryptAssertions yields false.
     */
    private CFGSAML2SPAccessSettings(Element element)
    {
        super(element);
        m_encryptAssertions = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_ASSERTIONS, false);
        m_signAssertions = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_SIGN_ASSERTIONS, true);
        m_proxyReqFromSPs = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_PROXY_REQ_FROM_SPS, false);
        m_excludeDestinationFromAudiences = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_EXCLUDE_DESTINATION_FROM_AUDIENCES, false);
        m_omitDeclRef = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_OMIT_DECL_REF, false);
        m_securityTokenModifierAttribute = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_SECURITY_TOKEN_MODIFIER_ATTRIBUTE);
    }

    /**
     * Gives the generic base a way to copy entries of the concrete attribute type, which it cannot
     * construct from its type parameter alone.
     */
    @Override
    protected CFGSAML2SPAttribute newAttribute(CFGSAML2SPAttribute that)
    {
        return new CFGSAML2SPAttribute(that);
    }

    /**
     * Supplies the generic base with the factory for the concrete CFGSAML2SPAttribute type.
     */
    @Override
    protected XMLBaseFactory<CFGSAML2SPAttribute> getAttributeFactory()
    {
        return CFGSAML2SPAttribute.getFactory();
    }

    public boolean getEncryptAssertions()
    {
        return m_encryptAssertions;
    }

    public void setEncryptAssertions(boolean value)
    {
        m_encryptAssertions = value;
    }

    public boolean isSignAssertions()
    {
        return m_signAssertions;
    }

    public void setSignAssertions(boolean value)
    {
        m_signAssertions = value;
    }

    public boolean getProxyReqFromSPs()
    {
        return m_proxyReqFromSPs;
    }

    public void setProxyReqFromSPs(boolean value)
    {
        m_proxyReqFromSPs = value;
    }

    public boolean isExcludeDestinationFromAudiences()
    {
        return m_excludeDestinationFromAudiences;
    }

    public void setExcludeDestinationFromAudiences(boolean value)
    {
        m_excludeDestinationFromAudiences = value;
    }

    public boolean isOmitDeclRef()
    {
        return m_omitDeclRef;
    }

    public void setOmitDeclRef(boolean value)
    {
        m_omitDeclRef = value;
    }

    public String getSecurityTokenModifierAttribute()
    {
        return m_securityTokenModifierAttribute;
    }

    public void setSecurityTokenModifierAttribute(String value)
    {
        m_securityTokenModifierAttribute = value;
    }

    /**
     * Retrieves the transformation applied to the attribute with the given local name;
     * <code>null</code> if none.
     */
    public CFGAttrTransformation getAttrTransformation(String localName)
    {
        // The first enabled entry whose local name matches wins, in list order, and disabled
        // entries are skipped even when the name matches. Example: for entries [mail disabled with
        // transformation T1, mail enabled with T2] and localName mail, the result is T2. A null
        // localName never matches, so the result is then null.
        for (CFGSAML2SPAttribute attribute : getAttributes())
        {
            if (attribute.isEnabled() && null != localName && localName.equals(attribute.getLocalAttrName()))
            {
                // The matching entry may itself hold no transformation, so a null result can mean
                // either no match or a match without a transformation.
                return attribute.getAttrTransformation();
            }
        }
        return null;
    }

    /**
     * Retrieves the local names of the enabled attributes that are encrypted in assertions.
     */
    public Collection<String> getEncryptAttributeNames()
    {
        // Builds a fresh mutable list on each call, in attribute order. A name shared by several
        // entries is added once per entry, and entries whose name StringUtil.isDefined rejects are
        // skipped.
        List<String> names = new ArrayList<>();
        for (CFGSAML2SPAttribute attribute : getAttributes())
        {
            if (attribute.isEnabled() && attribute.isEncrypt() && StringUtil.isDefined(attribute.getLocalAttrName()))
            {
                names.add(attribute.getLocalAttrName());
            }
        }
        return names;
    }

    /**
     * Retrieves the local names of the enabled attributes that the provider may query.
     */
    public Collection<String> getQueryAttributeNames()
    {
        // Uses the same filter as getEncryptAttributeNames, with the query flag in place of
        // encrypt, so an entry with both flags set appears in both lists.
        List<String> names = new ArrayList<>();
        for (CFGSAML2SPAttribute attribute : getAttributes())
        {
            if (attribute.isEnabled() && attribute.isQuery() && StringUtil.isDefined(attribute.getLocalAttrName()))
            {
                names.add(attribute.getLocalAttrName());
            }
        }
        return names;
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        Collection<ValidationItem> result = super.getValidationItems(into);
        // The superclass may return null; in that case no definitions are added and null is passed
        // on to the caller.
        if (null != result)
        {
            result.addAll(VALIDATION_ITEMS);
        }
        return result;
    }

    @Override
    public Element createElement(Document document)
    {
        // Each flag is written with the same default it is parsed with, after the inherited
        // content, and the string is written last.
        Element element = super.createElement(document);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENCRYPT_ASSERTIONS, m_encryptAssertions, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SIGN_ASSERTIONS, m_signAssertions, true);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_PROXY_REQ_FROM_SPS, m_proxyReqFromSPs, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_EXCLUDE_DESTINATION_FROM_AUDIENCES, m_excludeDestinationFromAudiences, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_OMIT_DECL_REF, m_omitDeclRef, false);
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_SECURITY_TOKEN_MODIFIER_ATTRIBUTE, m_securityTokenModifierAttribute);
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        // Each setting is printed one indent level below the element, after the superclass lines.
        StringBuilder sb = super.buildString(builder, indent);
        StringUtil.toString(sb, "Encrypt assertions", Boolean.valueOf(m_encryptAssertions), indent + 1);
        StringUtil.toString(sb, "Sign assertions", Boolean.valueOf(m_signAssertions), indent + 1);
        StringUtil.toString(sb, "Proxy req from sps", Boolean.valueOf(m_proxyReqFromSPs), indent + 1);
        StringUtil.toString(sb, "Exclude destination from audiences", Boolean.valueOf(m_excludeDestinationFromAudiences), indent + 1);
        StringUtil.toString(sb, "Omit decl ref", Boolean.valueOf(m_omitDeclRef), indent + 1);
        StringUtil.toString(sb, "Security token modifier attribute", m_securityTokenModifierAttribute, indent + 1);
        return sb;
    }
}
