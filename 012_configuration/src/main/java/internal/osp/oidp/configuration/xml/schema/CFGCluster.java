/*
 * Models the Cluster configuration element and its nested ClusterCookie element as objects that
 * can be parsed from a DOM element, copied, validated, written back to a DOM element and rendered
 * as indented text. Each class's static factory hands a DOM element to a private constructor that
 * reads the attributes with fallback values, and createElement writes those attributes back with
 * matching defaults. CFGCluster holds at most one CFGClusterCookie child, which it deep-copies,
 * validates and appends only when present; getClusterCookie creates a default child on first use.
 * Static validation item lists declare attribute types and defaults for the base class's checks.
 */
package internal.osp.oidp.configuration.xml.schema;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasIsEnabled;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.AttrDefBoolean;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefInteger;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.TemplateIntPeriodValue;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.osp.framework.configuration.schema.base.CFGOConstants;
import internal.osp.framework.configuration.schema.base.CookieSameSite;
import java.util.concurrent.TimeUnit;

import java.util.Collection;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration element &lt;Cluster&gt;.
 */
public class CFGCluster
        extends XMLBase
        implements HasIsEnabled
{
    private static final String TAG_NAME = "Cluster";

    private static final String ATTR_ENABLED = "enabled";

    /**
     * Declares the enabled attribute as a boolean defaulting to false, the same fallback the
     * parsing constructor and createElement use; the collection is shared by every instance and is
     * appended to in getValidationItems.
     */
    private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
            new AttrDefBoolean(ATTR_ENABLED).defaultValue(false));

    /**
     * Anonymous factory bound to the tag name; its only job is to route a matching DOM element
     * into the private parsing constructor, which is why getFactory is the sole public way to
     * build an instance from XML.
     */
    private static final XMLBaseFactory<CFGCluster> FACTORY = new CFGFactoryBase<CFGCluster>(TAG_NAME)
    {
        @Override
        public CFGCluster newInstance(Element element)
        {
            return new CFGCluster(element);
        }
    };

    /**
     * Retrieves the factory that parses this element.
     */
    public static XMLBaseFactory<CFGCluster> getFactory()
    {
        return FACTORY;
    }

    /**
     * Mirrors the attribute's false default, so a default-constructed instance and one parsed from
     * an element without the attribute agree.
     */
    private boolean m_enabled = false;
    /**
     * May be null; validate, createElement and buildString all check for that, while
     * getClusterCookie replaces null with a fresh default child.
     */
    private CFGClusterCookie m_clusterCookieElement;

    public CFGCluster()
    {
        super(TAG_NAME, CFGOConstants.CFGO_NS);
    }

    /**
     * Creates a copy of another instance.
     */
    public CFGCluster(CFGCluster that)
    {
        super(that);
        m_enabled = that.m_enabled;
        // Copies the child through its own copy constructor so that edits to the copy's cookie
        // settings do not reach the original; a null child stays null.
        m_clusterCookieElement = (null != that.m_clusterCookieElement) ? new CFGClusterCookie(that.m_clusterCookieElement) : null;
    }

    /**
     * Creates an instance from its element.
     */
    private CFGCluster(Element element)
    {
        super(element);
        // An absent enabled attribute yields false.
        m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
        // Builds the ClusterCookie child through the nested class's factory, so the child's
        // attributes are parsed by CFGClusterCookie's private constructor.
        m_clusterCookieElement = newInstance(element, CFGClusterCookie.getFactory());
    }

    /**
     * Indicates the enabled setting.
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Sets the enabled setting.
     */
    public void setEnabled(boolean value)
    {
        m_enabled = value;
    }

    /**
     * Retrieves the cluster cookie element setting.
     */
    public CFGClusterCookie getClusterCookieElement()
    {
        return m_clusterCookieElement;
    }

    /**
     * Sets the cluster cookie element setting.
     */
    public void setClusterCookieElement(CFGClusterCookie value)
    {
        // Accepts null, which drops the child from later validation and serialization.
        m_clusterCookieElement = value;
    }

    /**
     * The maximum clock difference between the cluster's members; unset unless configured.
     */
    private final TemplateIntPeriodValue m_maxClockSkew = new TemplateIntPeriodValue("maxClockSkew", TimeUnit.MILLISECONDS, 500);

    /**
     * Returns the field's own object rather than a copy, so callers that change it change this
     * instance's value, held in milliseconds with 500 as the value given at construction.
     */
    public TemplateIntPeriodValue getMaxClockSkewValue()
    {
        return m_maxClockSkew;
    }

    /**
     * Retrieves the cluster cookie settings; defaults when not configured.
     */
    public CFGClusterCookie getClusterCookie()
    {
        // Lazily creates a default cookie and stores it, so after the first call createElement
        // will append a ClusterCookie element even when the parsed XML had none.
        if (null == getClusterCookieElement())
        {
            setClusterCookieElement(new CFGClusterCookie());
        }
        return getClusterCookieElement();
    }

    @Override
    public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
    {
        // The base class may return null; items are added only to a real collection, which is then
        // returned so subclasses can keep chaining.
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
        // Base validation runs first, then the optional child is validated as a one-element
        // collection.
        super.validate(messages);
        if (null != m_clusterCookieElement)
        {
            validate(messages, Collections.singleton(m_clusterCookieElement));
        }
    }

    @Override
    public Element createElement(Document document)
    {
        Element element = super.createElement(document);
        // Passes false as the default, the same value used when parsing, so a round trip keeps the
        // setting.
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
        if (null != m_clusterCookieElement)
        {
            // The child element is appended after this element's attributes are set; a null child
            // produces no nested element.
            append(element, m_clusterCookieElement);
        }
        return element;
    }

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        StringBuilder sb = super.buildString(builder, indent);
        // Fields are written one indent level deeper than the base output so they nest beneath the
        // element's own header.
        StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
        StringUtil.toString(sb, "Cluster cookie element", m_clusterCookieElement, indent + 1);
        return sb;
    }

    /**
     * Configuration element &lt;ClusterCookie&gt;.
     */
    public static class CFGClusterCookie
            extends XMLBase
            implements HasIsEnabled
    {
        private static final String TAG_NAME = "ClusterCookie";

        private static final String ATTR_ENABLED = "enabled";

        private static final String ATTR_LEGACY_COOKIE_VALUE = "legacyCookie";

        private static final String ATTR_COOKIE_PATH = "cookiePath";

        private static final String ATTR_COOKIE_SAME_SITE = "sameSite";

        private static final String ATTR_HMAC_ALGORITHM = "hmacAlgorithm";

        private static final String ATTR_ENC_SYMMETRIC_KEY_REF_NID = "encKeyRefNId";

        private static final String ATTR_HMACSYMMETRIC_KEY_REF_NID = "hmacKeyRefNId";

        /**
         * Declares six attributes with the same defaults as the field initializers and parsing
         * code: false, UNDEFINED, no default for the path, HMAC_SHA_256 and -1 for both key
         * references, which accept the whole int range.
         */
        private static final Collection<? extends ValidationItem> VALIDATION_ITEMS = CollectionUtil.finalCollection(
                new AttrDefBoolean(ATTR_ENABLED).defaultValue(false),
                new AttrDefEnum(ATTR_LEGACY_COOKIE_VALUE, TernaryValue.UNDEFINED).defaultValue(TernaryValue.UNDEFINED),
                new AttrDefString(ATTR_COOKIE_PATH),
                new AttrDefEnum(ATTR_HMAC_ALGORITHM, HmacAlgorithm.HMAC_SHA_256).defaultValue(HmacAlgorithm.HMAC_SHA_256),
                new AttrDefInteger(ATTR_ENC_SYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1),
                new AttrDefInteger(ATTR_HMACSYMMETRIC_KEY_REF_NID, Integer.MIN_VALUE, Integer.MAX_VALUE).defaultValue(-1));

        private static final XMLBaseFactory<CFGClusterCookie> FACTORY = new CFGFactoryBase<CFGClusterCookie>(TAG_NAME)
        {
            @Override
            public CFGClusterCookie newInstance(Element element)
            {
                return new CFGClusterCookie(element);
            }
        };

        /**
         * Retrieves the factory that parses this element.
         */
        public static XMLBaseFactory<CFGClusterCookie> getFactory()
        {
            return FACTORY;
        }

        /**
         * Field initializers give a default-constructed cookie the same values that parsing uses
         * for absent attributes.
         */
        private boolean m_enabled = false;
        private TernaryValue m_legacyCookieValue = TernaryValue.UNDEFINED;
        private String m_cookiePath = "/";
        /**
         * Left null by the no-argument constructor; parsing fills it with the first constant of
         * CookieSameSite when the attribute is absent.
         */
        private CookieSameSite m_cookieSameSite;
        private HmacAlgorithm m_HMacAlgorithm = HmacAlgorithm.HMAC_SHA_256;
        private int m_encSymmetricKeyRefNId = -1;
        private int m_HMACSymmetricKeyRefNId = -1;

        public CFGClusterCookie()
        {
            super(TAG_NAME, CFGOConstants.CFGO_NS);
        }

        /**
         * Creates a copy of another instance.
         */
        public CFGClusterCookie(CFGClusterCookie that)
        {
            super(that);
            // Every field is an enum, boolean, int or String, so copying the references yields an
            // independent object.
            m_enabled = that.m_enabled;
            m_legacyCookieValue = that.m_legacyCookieValue;
            m_cookiePath = that.m_cookiePath;
            m_cookieSameSite = that.m_cookieSameSite;
            m_HMacAlgorithm = that.m_HMacAlgorithm;
            m_encSymmetricKeyRefNId = that.m_encSymmetricKeyRefNId;
            m_HMACSymmetricKeyRefNId = that.m_HMACSymmetricKeyRefNId;
        }

        /**
         * Creates an instance from its element.
         */
        private CFGClusterCookie(Element element)
        {
            super(element);
            m_enabled = XMLUtil.getBooleanAttributeNS(element, Namespace.NULL, ATTR_ENABLED, false);
            m_legacyCookieValue = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_LEGACY_COOKIE_VALUE, TernaryValue.UNDEFINED);
            // An absent path attribute yields "/", matching the field initializer and the default
            // passed in createElement.
            m_cookiePath = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_COOKIE_PATH, "/");
            // Falls back to CookieSameSite.values()[0], so the fallback is whichever constant is
            // declared first in that enum.
            m_cookieSameSite = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_COOKIE_SAME_SITE, CookieSameSite.values()[0]);
            m_HMacAlgorithm = XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_HMAC_ALGORITHM, HmacAlgorithm.HMAC_SHA_256);
            // Both key references fall back to -1 when the attribute is absent.
            m_encSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_ENC_SYMMETRIC_KEY_REF_NID, -1);
            m_HMACSymmetricKeyRefNId = XMLUtil.getIntegerAttributeNS(element, Namespace.NULL, ATTR_HMACSYMMETRIC_KEY_REF_NID, -1);
        }

        /**
         * Indicates the enabled setting.
         */
        public boolean isEnabled()
        {
            return m_enabled;
        }

        /**
         * Sets the enabled setting.
         */
        public void setEnabled(boolean value)
        {
            m_enabled = value;
        }

        /**
         * Retrieves the legacy cookie value setting.
         */
        public TernaryValue getLegacyCookieValue()
        {
            return m_legacyCookieValue;
        }

        /**
         * Sets the legacy cookie value setting; <code>null</code> restores the default.
         */
        public void setLegacyCookieValue(TernaryValue value)
        {
            // Null is replaced by UNDEFINED, so getLegacyCookieValue never returns null and the
            // two isLegacyCookie checks stay meaningful.
            m_legacyCookieValue = (null != value) ? value : TernaryValue.UNDEFINED;
        }

        /**
         * Retrieves the cookie path setting.
         */
        public String getCookiePath()
        {
            return m_cookiePath;
        }

        /**
         * Sets the cookie path setting.
         */
        public void setCookiePath(String value)
        {
            // Unlike the enum setters, this one stores null as given.
            m_cookiePath = value;
        }

        /**
         * Retrieves the cookie same site setting.
         */
        public CookieSameSite getCookieSameSite()
        {
            return m_cookieSameSite;
        }

        /**
         * Sets the cookie same site setting.
         */
        public void setCookieSameSite(CookieSameSite value)
        {
            m_cookieSameSite = value;
        }

        /**
         * Retrieves the hmac algorithm setting.
         */
        public HmacAlgorithm getHMacAlgorithm()
        {
            return m_HMacAlgorithm;
        }

        /**
         * Sets the hmac algorithm setting; <code>null</code> restores the default.
         */
        public void setHMacAlgorithm(HmacAlgorithm value)
        {
            // Null is replaced by HMAC_SHA_256, keeping the getter non-null.
            m_HMacAlgorithm = (null != value) ? value : HmacAlgorithm.HMAC_SHA_256;
        }

        /**
         * Retrieves the enc symmetric key ref nid setting.
         */
        public int getEncSymmetricKeyRefNId()
        {
            return m_encSymmetricKeyRefNId;
        }

        /**
         * Sets the enc symmetric key ref nid setting.
         */
        public void setEncSymmetricKeyRefNId(int value)
        {
            m_encSymmetricKeyRefNId = value;
        }

        /**
         * Retrieves the hmacsymmetric key ref nid setting.
         */
        public int getHMACSymmetricKeyRefNId()
        {
            return m_HMACSymmetricKeyRefNId;
        }

        /**
         * Sets the hmacsymmetric key ref nid setting.
         */
        public void setHMACSymmetricKeyRefNId(int value)
        {
            m_HMACSymmetricKeyRefNId = value;
        }

        public boolean isLegacyCookieSet()
        {
            // True for TRUE and FALSE; for example FALSE gives true here but false from
            // isLegacyCookie, telling an explicit off apart from an unset value.
            return TernaryValue.UNDEFINED != getLegacyCookieValue();
        }

        public boolean isLegacyCookie()
        {
            // Only TRUE counts; both FALSE and UNDEFINED yield false.
            return TernaryValue.TRUE == getLegacyCookieValue();
        }

        @Override
        public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> into)
        {
            // Same chaining as the outer class: the static items are appended only when the base
            // returns a collection.
            Collection<ValidationItem> result = super.getValidationItems(into);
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
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENABLED, isEnabled(), false);
            // Each attribute is written with the same default that parsing uses, so a parse and
            // write round trip keeps the values; UNDEFINED is the legacy flag's default.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_LEGACY_COOKIE_VALUE, getLegacyCookieValue(), TernaryValue.UNDEFINED);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIE_PATH, getCookiePath(), "/");
            // The same-site setting is written with no default argument, unlike the other
            // attributes.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_COOKIE_SAME_SITE, getCookieSameSite());
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HMAC_ALGORITHM, getHMacAlgorithm(), HmacAlgorithm.HMAC_SHA_256);
            // -1 is passed as the default for both key references, matching the parsing fallback.
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_ENC_SYMMETRIC_KEY_REF_NID, getEncSymmetricKeyRefNId(), -1);
            XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_HMACSYMMETRIC_KEY_REF_NID, getHMACSymmetricKeyRefNId(), -1);
            return element;
        }

        @Override
        public StringBuilder buildString(StringBuilder builder, int indent)
        {
            StringBuilder sb = super.buildString(builder, indent);
            // Every cookie setting is listed one indent level below the base header, with the ints
            // and the boolean boxed for the shared toString helper.
            StringUtil.toString(sb, "Enabled", Boolean.valueOf(isEnabled()), indent + 1);
            StringUtil.toString(sb, "Legacy cookie value", getLegacyCookieValue(), indent + 1);
            StringUtil.toString(sb, "Cookie path", getCookiePath(), indent + 1);
            StringUtil.toString(sb, "Cookie same site", getCookieSameSite(), indent + 1);
            StringUtil.toString(sb, "Hmac algorithm", getHMacAlgorithm(), indent + 1);
            StringUtil.toString(sb, "Enc symmetric key ref nid", Integer.valueOf(getEncSymmetricKeyRefNId()), indent + 1);
            StringUtil.toString(sb, "Hmacsymmetric key ref nid", Integer.valueOf(getHMACSymmetricKeyRefNId()), indent + 1);
            return sb;
        }
    }
}
